/*
 * Lists the translation languages from AccountManager2 and lets the user set rcvTranslateLan. Each
 * row is identified by the hashCode of its language key, and the row whose hash matches the stored
 * language is marked selected while the list is built. Tapping another row sends that row's tag to
 * the server. Only a "success" reply moves the selection flag, refreshes both rows and posts
 * TranslateLanChangedEvent; any other reply text is shown as a toast. A separate row opens
 * ChangeLanguageActivity, and its label shows the name for chooseLan.
 */
package ak.im.ui.activity

import ak.im.event.ToastEvent
import ak.im.event.TranslateLanChangedEvent
import ak.im.module.LanItemClick
import ak.im.module.LanItemData
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.uitls.AKTools
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.adapter.LanItemAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip

class LanguageManagerActivity : SlideBaseActivity() ,LanItemClick{
    override fun getContext(): Context {
     return this
    }

    /**
     * Row data in the same order as supportTranslateLanList, so adapter positions index it
     * directly.
     */
    val lanDatas = arrayListOf<LanItemData>()
    var lanListAdapter : LanItemAdapter? = null
    /**
     * Index of the selected row. onCreate first sets it to the language hash. If no row matches,
     * it keeps that value, for example 3241, so the first tap on any row goes ahead and the range
     * check skips clearing an old row.
     */
    var chosedPosition = 0
    /**
     * Hash of the current language key, compared with each row's code.
     */
    var currentChoose = 0

    // 语言码与当前选中的一致时记下其位置
    private fun markIfCurrent(code: Int, position: Int): Boolean {
        // Called once per row while the list is built. A match both returns the row's initial
        // selected flag and records its index.
        return if(currentChoose == code){
            this.chosedPosition = position
            true
        }else{
            false
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        //设置全屏
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_lan)
        findViewById<LinearLayout>(R.id.root_layout).setBackgroundResource(R.color.white)
        doNotRefreshTitle = true
        findViewById<ImageView>(R.id.back).setOnClickListener(::onBackClick)

        currentChoose = AccountManager2.getInstance().rcvTranslateLan.hashCode()
        chosedPosition = currentChoose
        Log.i("ChangeLanguageActivity","currentChoose:"+currentChoose)
        initData()


    }


    @SuppressLint("CheckResult")
    private fun initData(){
        val supportLans = AccountManager2.getInstance().supportTranslateLanList
        for((index,value) in supportLans.withIndex()) {
            val lanName = value.key
            val lanTextName = value.nativeName
            // Each row holds the key's hash as its code, the localized name, the native name, the
            // selected flag, and the key as the tag sent to the server.
            lanDatas.add(LanItemData(lanName.hashCode(),AKTools.getTranslateLanCurrentName(this,lanName),lanTextName,markIfCurrent(lanName.hashCode(),index),lanName))
        }
        lanListAdapter = LanItemAdapter(this, lanDatas)
        findViewById<RecyclerView>(R.id.lan_list).let {
            it.adapter = lanListAdapter
            it.layoutManager = LinearLayoutManager(this)
            val itemDecoration = RecyclerViewItemDecoration(this, R.color.white_ee, dip(1))
            findViewById<RecyclerView>(R.id.lan_list).addItemDecoration(itemDecoration)

        }

        findViewById<LinearLayout>(R.id.set_lan_layout).setOnClickListener(::onSetLanClick)
        findViewById<CustomTextView>(R.id.chose_lan).text = AKTools.getChoseLanName(this,AccountManager2.getInstance().chooseLan)
    }

    @SuppressLint("CheckResult")
    override fun onItemClick(position: Int) {
        //点击条目进入的事件,改变选中的状态
        Log.i("ChangeLanguageActivity","position:$position,chosedPosition:$chosedPosition,lan size:${lanDatas.size}")
        // Ignores taps on the row already selected and on positions past the end of the list.
        if(position != chosedPosition && position < lanDatas.size) {
            val itemData = lanDatas[position]
            //发通知给服务器
            iBaseActivity.showPGDialog(ResourceUtils.getString(this, R.string.waiting))
            // bindAutoDispose ties this request to the activity's lifecycle.
            AccountManager2.getInstance().changeRcvTranslateLanToServer(itemData.tag).`as`(bindAutoDispose()).subscribe({
                onLanguageChanged(itemData,position,it)
            },{

                onLanguageChangeError(it)
            })
        }

    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View){
        finish()
    }

    private fun onSetLanClick(view: View){
        startActivity(Intent(this,ChangeLanguageActivity::class.java))
    }

    private fun onLanguageChanged(itemData: LanItemData, position: Int, it: String) {
        iBaseActivity.dismissPGDialog()
        // The server reply is a plain string, and only an exact "success" counts. The old row is
        // cleared only when chosedPosition is a valid index.
        if("success" == it){

            itemData.status = true
            if(chosedPosition >= 0 && chosedPosition < lanDatas.size) {
                lanDatas[chosedPosition].status = false
                lanListAdapter?.notifyItemChanged(chosedPosition)
            }
            lanListAdapter?.notifyItemChanged(position)
            chosedPosition = position
            currentChoose = itemData.code
            EventBusUtils.sendEvent(TranslateLanChangedEvent())

        }else{
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(it))

        }

    }


    /**
     * A request error shows a fixed failure toast and leaves the selection unchanged.
     */
    private fun onLanguageChangeError(it: Throwable) {
        iBaseActivity.dismissPGDialog()
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(this,R.string.add_new_user_failure)))
    }

    companion object
}
