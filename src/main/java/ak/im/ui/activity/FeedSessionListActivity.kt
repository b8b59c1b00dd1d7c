/*
 * Shows the feedback sessions held in SessionManager's feedbackSessionMap, newest lastMessageTime
 * first, with a search box that filters by phone, akeyId or nickName and a popup that switches AI
 * auto-reply on or off. The adapter keeps a reference to the feedbackSession list, so every
 * refresh path clears and refills that same list on the main thread and then calls
 * notifyDataSetChanged. EventBus is registered in onCreate and unregistered in onDestroy. Incoming
 * events reload the list, close the screen once canDealFeedback is false, or release the wait in
 * setFeedbackAi.
 */
package ak.im.ui.activity

import ak.im.event.ComeHolder
import ak.im.event.AiAutoReplyChangedEvent
import ak.im.event.OldFlag
import ak.im.event.TargetIdEvent
import ak.im.event.FeedbackSupportChangedEvent
import ak.im.event.LabelPair
import ak.im.event.ChatMessageFlags
import ak.im.module.AKSessionBean
import ak.im.R
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.adapter.FeedbackSessionAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_feedback_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.dip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FeedSessionListActivity : SlideBaseActivity() {
    companion object {
        private const val TAG = "FeedSessionListActivity"
    }

    /**
     * The adapter is built over feedbackSession itself, so that list must be changed in place and
     * never replaced with a new one.
     */
    var itemListAdapter: FeedbackSessionAdapter? = null
    var feedbackSession = ArrayList<AKSessionBean>()

    private var feedbackAiView:View?=null
    var popupWindow: PopupWindow? = null
    var setAiSubscribe: Disposable? = null
    @Volatile
    var wait = false

    private fun onBackClick(view: View) {
        //返回
        finish()
    }

    fun init() {
        var chat = false
        // When this extra is true the adapter is put into choose mode, and chooseFinish hands the
        // picked ids back to the caller.
        if (intent.getBooleanExtra("me.akey.boxtalk.ak_share_action",false)) chat = true
        feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
        // The count is taken once at load time and is not updated by later searches or refreshes.
        title_view.text = ResourceUtils.getString(context,R.string.feedback_list_title,feedbackSession.size)
        back.setOnClickListener(this::onBackClick)

        // Sorts newest first. For example, times 100, 300 and 200 come out as 300, 200, 100.
        feedbackSession.sortByDescending { it.lastMessageTime }

        itemListAdapter = FeedbackSessionAdapter(this, feedbackSession)
        if (chat) {
            itemListAdapter!!.isChoose = true
        }
        list.adapter = itemListAdapter
        list.layoutManager = LinearLayoutManager(this)

        beepSearch.hint = ResourceUtils.getString(context,R.string.feedback_list_search_hint)+ResourceUtils.getString(context,R.string.asimid)
        beepSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // The list is rebuilt from the whole map on every edit, so narrowing and widening
                // the search both work.
                feedbackSession.clear()
                var content = beepSearch.text.toString().trim()
                // Input that contains '*' is passed through AkeyChatUtils.replaceAll with the
                // escaped pattern before any matching is done.
                if (content.contains("*")) content = AkeyChatUtils.replaceAll(content,"\\*")
                if (content.isEmpty()) {
                    feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
                } else {
                    for (session in SessionManager.getInstance().feedbackSessionMap.values) {
                        // This local shadows the activity field of the same name, which is why the
                        // add below has to go through this@FeedSessionListActivity.
                        val feedbackSession = session.feedbackSession
                        try {
                            // Matching is a case-insensitive substring test, so "ab" matches a
                            // nickName of "xAbc".
                            if (feedbackSession.phone.contains(content, true) || feedbackSession.akeyId.contains(
                                    content,
                                    true
                                ) || feedbackSession.nickName.contains(content, true)
                            ) {
                                this@FeedSessionListActivity.feedbackSession.add(session)
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e(TAG, "session:$feedbackSession")
                        }
                    }
                }

                feedbackSession.sortByDescending { it.lastMessageTime }
                itemListAdapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        mPullRefreshLayout.setRefreshStyle(4)
        // The spinner is cleared right away, even though refreshData reloads the list in the
        // background and finishes later.
        mPullRefreshLayout.setOnRefreshListener(this::onRefreshLayoutRefresh)
        ai_button.setOnClickListener(this::onAiButtonClick)
        ai_img.isSelected=AccountManager2.getInstance().isAppSessionListAutoReply()
        ai_img.setOnClickListener(this::onAiImgClick)

        // The same rule runs again on AiAutoReplyChangedEvent, so both controls always show or hide together.
        val flag = if (AccountManager2.getInstance().showAiAutoReply()) View.VISIBLE else View.GONE
        ai_img.visibility = flag
        ai_button.visibility = flag
    }

    private fun onRefreshLayoutRefresh() {
        refreshData()
        mPullRefreshLayout.setRefreshing(false)
    }

    private fun onAiButtonClick(view: View){
        showFeedbackAiPopup()
    }

    private fun onAiImgClick(view: View){
        showFeedbackAiPopup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContentView, because window features can't be requested once the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        EventBusUtils.register(this)
        setContentView(R.layout.activity_feedback_list)

        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        // Disposing stops a pending setFeedbackAi result from dismissing the popup or showing a
        // toast after the screen is destroyed.
        setAiSubscribe?.dispose()
        popupWindow?.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AiAutoReplyChangedEvent) {
        val flag = if (AccountManager2.getInstance().showAiAutoReply()) View.VISIBLE else View.GONE
        ai_img.visibility = flag
        ai_button.visibility = flag
    }

    fun refreshData() {
        // In the background this polls until the list is idle (scrollState 0), checking every 100
        // ms up to 100 times, so about 10 s at most. After that it reloads anyway. The reload
        // shows the full map again and drops any active search filter.
        doAsync {
            var calculate = 0
            try {
                // An InterruptedException ends the wait early, and the reload still runs.
                while (list.scrollState != 0 && calculate < 100) {
                    Thread.sleep(100)
                    calculate++
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            runOnUiThread {
                feedbackSession.clear()
                feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
                feedbackSession.sortByDescending { it.lastMessageTime }
                itemListAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun showFeedbackAiPopup(){
        // The view is inflated once and reused for later shows, so its click listeners are
        // attached only once.
        if (feedbackAiView == null) {
            feedbackAiView = layoutInflater.inflate(R.layout.item_feedback_ai,null,false)
            feedbackAiView!!.findViewById<LinearLayout>(R.id.ai_layout).setOnClickListener{onAiReplyClick(it)}
            feedbackAiView!!.findViewById<LinearLayout>(R.id.normal_layout).setOnClickListener{onNormalReplyClick(it)}
        }

        // The two check icons are re-read from the account on every show, so exactly one of them
        // is visible.
        feedbackAiView!!.findViewById<ImageView>(R.id.ai_choose_icon).visibility= if(AccountManager2.getInstance().isAppSessionListAutoReply()) View.VISIBLE else View.GONE
        feedbackAiView!!.findViewById<ImageView>(R.id.normal_choose_icon).visibility = if(!AccountManager2.getInstance().isAppSessionListAutoReply()) View.VISIBLE else View.GONE

        if(popupWindow==null) {
            popupWindow =
                PopupWindow(feedbackAiView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true)
        }
        popupWindow!!.elevation=8f
        // Anchored to the top-end corner of the decor view, offset by 16 dp and 76 dp.
        popupWindow!!.showAtLocation(window.decorView, Gravity.TOP or Gravity.END,dip(16),dip(76))
        popupWindow!!.animationStyle=0
    }

    private fun onAiReplyClick(view: View){
        setFeedbackAi(true)
    }

    private fun onNormalReplyClick(view: View){
        setFeedbackAi(false)
    }

    fun setFeedbackAi(open:Boolean){
        // The flag is set before the request starts, so a TargetIdEvent that arrives early clears
        // it and the loop below ends at once.
        wait = true
        setAiSubscribe = AccountManager2.getInstance().setFeedbackAi("all",open)
            .map {
                Log.i(TAG, "setFeedbackAi:$it")
                if (it.result.returnCode == 0) {
                    // wait up to 30s for the reply event to clear the flag
                    val current = System.currentTimeMillis()
                    // Busy-waits on the io thread until the TargetIdEvent handler clears wait or
                    // 15*2000 = 30000 ms pass. It only runs when returnCode is 0.
                    while (wait && System.currentTimeMillis()-current < 15*2000) {}
                    wait = false
                }

                // Only the result part of the response is passed on to the main-thread subscriber.
                return@map it.result
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                popupWindow?.dismiss()
                // On success the toast depends on which mode was chosen; on failure it shows the
                // server's description.
                if (it.returnCode == 0) iBaseActivity.showToast(if(open)R.string.feedback_hint_5 else R.string.feedback_hint_6) else iBaseActivity.showToast(it.description)
            }) {
                // A thrown error also closes the popup and shows a generic failure string.
                popupWindow?.dismiss()
                it.printStackTrace()
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.add_new_user_failure))
            }
    }

    /**
     * refresh ComeHolder
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ComeHolder) {
        refreshData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChatMessageFlags?) {
        Log.debug(TAG, "RefreshMessageEvent")
        // A null event, or one with a null or empty chatType, is ignored. Only "feedback" messages
        // trigger a reload.
        val chatType = event?.message?.chatType
        if (chatType.isNullOrEmpty()) return
        if ("feedback" == chatType) {
            try {
                refreshData()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LabelPair) {
        Log.debug(TAG, "RefreshMessageEvent")
        // The pair's value is read as a chat type, with the same "feedback" rule as the handler
        // above.
        val chatType = event.value
        if (chatType.isNullOrEmpty()) return
        if ("feedback" == chatType) {
            try {
                refreshData()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OldFlag) {
        Log.i(TAG, "ChangeFeedbackMasterEvent")
        // Closes the screen as soon as the account can no longer handle feedback.
        if (!AccountManager2.getInstance().canDealFeedback()) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedbackSupportChangedEvent) {
        Log.i(TAG, "ChangeSupportFeedbackEvent")
        // Same check as the OldFlag handler, run for a change in feedback support.
        if (!AccountManager2.getInstance().canDealFeedback()) {
            finish()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TargetIdEvent) {
        Log.i(TAG, "RefreshFeedbackAiReplyEvent ${event.id}")

        // Only "all" matches the scope that setFeedbackAi sends, so events for any other id are
        // ignored.
        if (event.id!="all") {
            return
        }
        // Releases the spin loop in setFeedbackAi, then syncs ai_img with the stored auto-reply
        // state.
        wait = false
        ai_img.isSelected = AccountManager2.getInstance().isAppSessionListAutoReply()
        popupWindow?.dismiss()
    }

    /**
     * Returns the chosen ids under "aim_user_list" with RESULT_OK and closes the screen.
     */
    fun chooseFinish(jidList: ArrayList<String>) {
        val intent = Intent()
        intent.putExtra("aim_user_list",jidList)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}
