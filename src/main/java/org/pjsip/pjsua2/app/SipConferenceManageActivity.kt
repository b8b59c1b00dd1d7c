/*
 * Shows the members of the current conference in a RecyclerView, taken from VoIpManager's current
 * call or its current ThreeTeeCall. init picks the source, builds the adapter and registers for
 * EventBus. For a regular call only, it also wires a button that mutes every other member in the
 * room. The two EventBus handlers redraw the list, and a kick event for the same call id closes
 * the screen. onDestroy unregisters.
 */
package org.pjsip.pjsua2.app

import ak.im.event.ToastEvent
import ak.im.module.ThreeTeeCall
import ak.im.R
import ak.im.ui.activity.SlideBaseActivity
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * sip会议管理界面
 */
class SipConferenceManageActivity:SlideBaseActivity() {


    companion object {
        private const val TAG = "SipReferenceManageActivity"

    }

    private var mRecylerView:RecyclerView?= null
    private var mAdapter:SipConfManageAdapter?= null
    private var mBackTxtBtn:TextView?= null

    /**
     * When both calls are null, the screen finishes before creating the adapter or registering for
     * events.
     */
    private fun init(){
        mBackTxtBtn = findViewById<View>(R.id.tv_title_back) as TextView
        mBackTxtBtn?.setOnClickListener { finish() }
        mRecylerView = findViewById<View>(R.id.conference_member) as RecyclerView
        mRecylerView?.layoutManager = LinearLayoutManager(this)
        val call = VoIpManager.getInstance().getmCurrentCall()
        val threeTeeCall: ThreeTeeCall? = VoIpManager.getInstance().currentThreeTeeCall
        if (null==call&&null==threeTeeCall){
            Log.w(TAG,"current call is null")
            finish()
            return
        }
        var isVideo = false
        // A regular call takes priority over a ThreeTeeCall. Its isVideo flag sets the adapter
        // mode, while a ThreeTeeCall always uses video mode.
        if (call!=null){
            mBackTxtBtn?.text = ResourceUtils.getString(context, R.string.audio_conf)
            isVideo = call.isVideo
            mAdapter = SipConfManageAdapter(this,call.callees,isVideo)
        }else
            mAdapter = SipConfManageAdapter(this,threeTeeCall?.list,true)// 三方目前都是视频
        mRecylerView?.adapter = mAdapter
        EventBus.getDefault().register(this)
        if (call!=null){//三方目前没有全体禁言
            val muteViewId = R.id.tv_mute_all
            ViewUtils.visible(findViewById(muteViewId))
            findViewById<View>(muteViewId)!!.setOnClickListener {
                val list = call.callees
                var effectedNum = 0
                // Only members who are in the room and are not the caller are muted. For example,
                // the caller, two in-room members and one absent member give effectedNum 2 and the
                // mute-all toast; zero gives the no-members toast.
                for (m in list){
                    if (!m.isCaller&&m.isInRoom){//自己不需要静音
                        m.isOutAudio = false
                        VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(m.name,m.isOutAudio)
                        effectedNum++
                    }
                }
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                        if (effectedNum>0) StringUtils.getStrByResId(R.string.mute_all_members)
                else StringUtils.getStrByResId(R.string.no_members_to_be_muted)))
                // The flags were changed in place in call.callees, so the whole list is redrawn.
                mAdapter!!.notifyDataSetChanged()
            }
        }else ViewUtils.invisible(findViewById(R.id.tv_mute_all))
    }

    /**
     * 刷新视图:显示会议成员
     */
    private fun refreshView(){
        ViewUtils.visible(findViewById(R.id.sip_conf_view))
        ViewUtils.gone(findViewById(R.id.conf_gone_view))
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
       // Any exception from window setup, layout or init is printed and swallowed, and the
       // activity stays open.
       try {
           requestWindowFeature(Window.FEATURE_NO_TITLE)
           super.onCreate(savedInstanceState)
           setContentView(R.layout.activity_video_reference_manage_layout)
           init()
       }catch (e:Exception){
           e.printStackTrace()
       }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:ThreeTeeCallStatusChanged){
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Each resume shows the conference view, hides the other view and redraws the list.
     */
    override fun onResume() {
        super.onResume()
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:AKSipCallEvent){
        val threeTeeCall = VoIpManager.getInstance().currentThreeTeeCall
        val call = VoIpManager.getInstance().getmCurrentCall()
        // The ThreeTeeCall's roomId is preferred as the id to match. With neither call present,
        // the screen finishes.
        val chkCallId = if (threeTeeCall!=null){//三方
            threeTeeCall.roomId
        } else{
            if (call != null) call.akeyCallId else {
                Log.w(TAG,"illegal state after receive a sip event")
                finish()
                return
            }
        }
        Log.i(TAG,"we recv one event,check fk source:${event.eventSource}")
        // The log treats type 3 as a kick. It closes the screen only when its callId matches
        // chkCallId, and an unmatched one returns without redrawing.
        if (event.type == 3){
            Log.w(TAG,"receive kicked msg,hangup")
            if (chkCallId != event.callId) return
            finish()
            return
        }
        Log.i(TAG,"recv call event:${event.type},$mAdapter")
        mAdapter?.notifyDataSetChanged()
    }




}
