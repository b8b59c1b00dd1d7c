/*
 * Shows a paged list of complaints about one user or group, loaded over XMPP, and lets the user
 * tick several complaints and cancel them in one request. onCreate registers for events, builds
 * the views, then calls initData. initData takes the complaint id, target kind and jid from a
 * stored notification message or from intent extras, then starts the first query. queryData runs
 * off the main thread: it gets and caches a complaint key if none is held, asks for one page of
 * history, decrypts each item's text with that key, then replaces or extends dataList on the UI
 * thread. chosenSet holds the ticked items and sets the cancel button's label.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.NewComplaintBean
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.adapter.NewComplaintListAdapter
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.smack.ComplainHistoryIQ
import ak.smack.ComplainKeyIQ
import android.os.Bundle
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.Base64Util
import com.asim.protobuf.Akeychat
import ak.im.utils.AesEcbCipher
import ak.im.event.NewComplaintBeanReadChangeEvent
import ak.im.event.RefreshComplaintEvent
import ak.im.event.ToastEvent
import kotlinx.android.synthetic.main.activity_new_complaint_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import ak.im.R
import ak.im.utils.ViewUtils

class NewComplaintListActivity : ak.im.ui.activity.SlideBaseActivity() {
    /**
     * Display name copied into every bean that queryData builds; initData sets it before the first
     * query.
     */
    var username = ""
    /**
     * initData uses the user lookup when this equals "user" and treats any other value as a group.
     */
    var target = ""
    var akeyId = ""
    /**
     * Complaint id sent in both IQ requests, taken from the intent extra or from the notification
     * bean.
     */
    var iq = ""
    var jid = ""
    /**
     * queryData sets this to true only when a page held exactly 20 items, so a shorter page stops
     * scroll loading.
     */
    var canLoadMore = true
    /**
     * Keeps the scroll listener from starting a second page request while one is running; cleared
     * on the UI thread when a request finishes.
     */
    private var isLoadingMore = false
    var newComplaintListAdapter: ak.im.ui.adapter.NewComplaintListAdapter? = null
    /**
     * Set only when the screen is opened from a notification message; otherwise
     * changeNewComplaintsCount returns at once.
     */
    var currentMsg: ChatMessage? = null
    /**
     * Beans ticked in bulk-cancel mode; emptied by the cancel button and by a successful bulk
     * cancel.
     */
    val chosenSet = HashSet<NewComplaintBean>()

    /**
     * Expects a bean whose isChoose flag already holds its new state, and adds or removes it to
     * match. It then shows the chosen count on the withdraw button, or the plain withdraw text
     * when nothing is chosen.
     */
    fun changeChosenBeans(bean: NewComplaintBean) {
        if (bean.isChoose) {
            chosenSet.add(bean)
        } else {
            chosenSet.remove(bean)
        }
        if (chosenSet.size == 0) {
            recalled_view.text = ResourceUtils.getString(context, R.string.lng_complain_item_withdraw)
        } else {
            recalled_view.text = ResourceUtils.getString(context, R.string.recalled_num, chosenSet.size)
        }
    }

    /**
     * A complaint of this notification has been read: the notification's count of added
     * complaints goes down by one and the message is stored again.
     */
    fun changeNewComplaintsCount() {
        val msg = currentMsg ?: return
        val count = msg.notificationBean.added_complain_count?.toIntOrNull() ?: return
        // A count that is zero, negative or not a number is left as it is, so the stored value
        // never drops below zero.
        if (count <= 0) return
        msg.notificationBean.added_complain_count = (count - 1).toString()
        MessageManager.getInstance().updateIMMessageAsync(msg)
    }

    fun initView() {
        title_hint.text = ResourceUtils.getString(context, R.string.new_complaint_title)
        //新投诉
        add_view.setOnClickListener {
            AkeyChatUtils.complaintUser(this, jid, target, false)
        }
        //批量撤销
        bulk_view.setOnClickListener {
            // Bulk mode swaps the add and bulk buttons for cancel and withdraw and turns on the
            // adapter's checkboxes; beans still in chosenSet are counted in the label.
            ViewUtils.gone(add_view)
            ViewUtils.gone(bulk_view)
            ViewUtils.visible(cancel_view)
            ViewUtils.visible(recalled_view)
            newComplaintListAdapter?.showCheck = true
            if (chosenSet.size == 0) {
                recalled_view.text = ResourceUtils.getString(context, R.string.lng_complain_item_withdraw)
            } else {
                recalled_view.text = ResourceUtils.getString(context, R.string.recalled_num, chosenSet.size)
            }
            newComplaintListAdapter?.notifyDataSetChanged()
        }
        //取消
        cancel_view.setOnClickListener {
            ViewUtils.visible(add_view)
            ViewUtils.visible(bulk_view)
            ViewUtils.gone(cancel_view)
            ViewUtils.gone(recalled_view)
            // Flags are reset before the set is cleared so those beans are not drawn as ticked
            // after the refresh.
            chosenSet.forEach { it.isChoose = false }
            chosenSet.clear()
            newComplaintListAdapter?.showCheck = false
            newComplaintListAdapter?.notifyDataSetChanged()
        }
        //撤销
        recalled_view.setOnClickListener {
            if (chosenSet.size == 0) return@setOnClickListener
            val strs = ArrayList<String>()
            chosenSet.forEach {
                strs.add(it.id)
            }
            // The whole batch is sent with the phone of the earliest chosen bean; with timestamps
            // 300, 100 and 200, the phone of the 100 bean is used.
            val phone = chosenSet.sortedBy { it.timestamp }[0].phone
            AKTools.cancelComplaint(phone, strs, this, true) {
                // On success the chosen beans are marked canceled in memory and the screen leaves
                // bulk mode without reloading; on failure the selection stays and the server's
                // description is shown.
                if (it.result.returnCode == 0) {
                    ViewUtils.visible(add_view)
                    ViewUtils.visible(bulk_view)
                    ViewUtils.gone(cancel_view)
                    ViewUtils.gone(recalled_view)
                    chosenSet.forEach {
                        //已撤销
                        it.status = Akeychat.ComplainStatus.canceled.number

                        it.isChoose = false
                    }
                    chosenSet.clear()
                    newComplaintListAdapter?.showCheck = false
                    newComplaintListAdapter?.notifyDataSetChanged()
                } else {
                    Log.e(TAG, "BulkCancelComplaintIQ failed ," + it)
                    iBaseActivity.showToast(it.result.description)
                }
            }
        }
        // Starts in normal mode, with add and bulk visible and cancel and withdraw hidden.
        ViewUtils.visible(add_view)
        ViewUtils.visible(bulk_view)
        ViewUtils.gone(cancel_view)
        ViewUtils.gone(recalled_view)
        // The adapter is given dataList, which queryData later fills in place before calling
        // notify.
        newComplaintListAdapter = NewComplaintListAdapter(this, dataList)
        recycle_view.adapter = newComplaintListAdapter
        // 初始化 RV
        recycle_view.layoutManager = LinearLayoutManager(this)
        val decoration = RecyclerViewItemDecoration(this, R.color.white, dip(12))
        recycle_view.addItemDecoration(decoration)
        //设置下拉风格
        mPullRefreshLayout.setRefreshStyle(4)
        // Pulling down reloads from the first item, which replaces the whole list.
        mPullRefreshLayout.setOnRefreshListener {
            queryData(iq, 1)
        }
        recycle_view?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val total = recycle_view.layoutManager!!.itemCount
                val lastVisibleItem = (recycle_view.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Start positions count from 1, so with 20 items loaded the next page is asked for
                // from 21.
                if (canLoadMore && !isLoadingMore && lastVisibleItem == total - 1) {
                    isLoadingMore = true
                    queryData(iq, dataList.size + 1)
                }
            }
        })
    }

    fun initData() {
        // There are two ways in: a message unique id, whose notification gives the complaint id,
        // target and receiver, or the complaint id with target and name passed as extras.
        val bean = intent.getStringExtra("message.prop.id") ?: ""
        iq = intent.getStringExtra("complaint_id") ?: ""
        // With neither value there is nothing to query, so the screen closes.
        if (bean.isEmpty() && iq.isEmpty()) {
            Log.i(TAG, "msgId or iq is null")
            finish()
            return
        }
        if (bean.isEmpty()) {
            target = intent.getStringExtra("complaint_target") ?: ""
            jid = intent.getStringExtra("complaint_name") ?: ""
        } else {
            val msg = MessageManager.getInstance().getOneMessageByUniqueId(bean)
            if (msg == null) {
                finish()
                return
            } else {
                currentMsg = msg
                iq = msg.notificationBean.id
                // A notification without a complaint id also closes the screen.
                if (iq.isEmpty()) {
                    finish()
                    return
                }
                target = msg.notificationBean.target_type
                jid = msg.notificationBean.receiver
            }
        }

        Log.i(TAG, "target is " + target + ",iq is " + iq + ",jid is " + jid)
        var name: String? = ""
        // For a user, akeyId is kept only when the local user has a nickname; for a group, only
        // when the group's akeyId is not empty.
        if ("user" == target) {
            val user = UserManager.getInstance().getUserByNameFromLoacl(StringUtils.getUserNameByJid(jid))
            akeyId = if (user.nickName.isEmpty()) "" else user.akeyId
            name = user.nickName
        } else {
            val g = GroupManager.getInstance().getGroupBySimpleName(jid)
            akeyId = if (g?.akeyId.isNullOrEmpty()) "" else g!!.akeyId
            name = g?.nickName
        }
        Log.debug(TAG, "name is $name")
        username = name ?: ""
        queryData(iq, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_complaint_list)
        back.setOnClickListener {
            this@NewComplaintListActivity.finish()
        }
        // Registration happens before initData starts the first load.
        EventBusUtils.register(this)
        initView()
        initData()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * List shown by the adapter; queryData changes it only on the UI thread.
     */
    val dataList = ArrayList<NewComplaintBean>()
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(evt: RefreshComplaintEvent) {
        Log.i(TAG, "RefreshComplaintEvent")
        queryData(iq, 1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(evt: NewComplaintBeanReadChangeEvent) {
        Log.i(TAG, "NewComplaintBeanReadChangeEvent")
        // Each listed bean whose id is contained in the event's id loses its update flag, and only
        // its row is redrawn.
        dataList.forEachIndexed { index, bean ->
            if (evt.id.contains(bean.id)) {
                bean.update = false
                try {
                    newComplaintListAdapter?.notifyItemChanged(index)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun queryData(iq: String, start: Int) {
        doAsync {
            try {
                // The complaint key is fetched once and kept in AccountManager2, and later queries
                // reuse it. If the key request fails, a toast event is posted and the screen
                // closes.
                if (AccountManager2.getInstance().complaintKey.isNullOrEmpty()) {
                    val result = XMPPConnectionManager.getInstance().sendIQDirectly(ComplainKeyIQ(iq)) as ComplainKeyIQ
                    val resp = result.getmResponse()
                    if (resp.result.returnCode != 0) {
                        Log.e(ComplaintDetailsActivity.TAG, "QueryComplaintKeyIQ failed ," + resp)
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))
                        finish()
                        return@doAsync
                    }
                    AccountManager2.getInstance().complaintKey = resp.key
                }
                val comlaintKey = AccountManager2.getInstance().complaintKey
                // Returns one page of complaint history starting at position start.
                val result = XMPPConnectionManager.getInstance().sendIQDirectly(ComplainHistoryIQ(iq, start)) as ComplainHistoryIQ
                val resp = result.mResponse!!
                if (resp.result.returnCode == 0) {
                    val manager = AccountManager2.getInstance()
                    val baseUrl = manager.getBaseURL(manager.server)
                    val baseUrls = baseUrl.substring(0, baseUrl.length)
                    // Image URL is the server base URL, then the response's download prefix, then
                    // the item's first image file name.
                    val prefix = baseUrls + resp.downloadPrefix
                    // A start of 1 means a full reload rather than a further page.
                    val isFull = (start == 1)
                    val newItems = ArrayList<NewComplaintBean>()
                    resp.infoList.forEach {
                        val imgUrl = prefix + it.firstImageFile
                        val type = AKTools.getStrForComplaint(it.complainType, context)
                        val date = DateUtils.getDate(it.submittime, "yyyy/MM/dd HH:mm:ss")
                        val content = it.handledContent
                        // Content arrives Base64 encoded and AES-ECB encrypted under the
                        // Base64-decoded complaint key; if decoding or decryption throws, the raw
                        // content is shown instead.
                        val explain = try {
                            Log.i(TAG, "" + it.content)
                            String(AesEcbCipher.ecbModeDecryption(Base64Util.decode(it.content, 0), Base64Util.decode(comlaintKey, 0)))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e(NewComplaintDetailsActivity.TAG, "ecbModeDecryption failed ,e is " + e.message)
                            it.content
                        }
                        val id = it.id
                        val status = it.status
                        // An unread item becomes a bean with its update flag set, which the
                        // read-change event clears later.
                        newItems.add(NewComplaintBean(it.phone, it.submittime,
                                id, imgUrl, type, explain, date, content, status.number,
                                !it.readed, comlaintKey!!, username, akeyId))
                    }
                    // A full reload clears the list and redraws it all. A later page is inserted
                    // after the old end: with 20 items held and 15 returned, rows 20 to 34 are
                    // inserted.
                    runOnUiThread {
                        if (isFull) {
                            dataList.clear()
                        }
                        val start = dataList.size
                        dataList.addAll(newItems)
                        if (isFull) {
                            newComplaintListAdapter?.notifyDataSetChanged()
                        } else if (resp.infoList.size > 0) {
                            newComplaintListAdapter?.notifyItemRangeInserted(start, resp.infoList.size)
                        }
                    }
                    // A page of 20 means more may follow; anything shorter marks the end.
                    canLoadMore = resp.infoList.size == 20
                } else {
                    // A server error leaves the list unchanged.
                    Log.e(ak.im.ui.activity.NewComplaintListActivity.TAG, "QueryNewComplaintIQ failed ," + resp)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs after the request ends, whether it succeeded, the server returned an error or
            // an exception was caught. It stops the refresh spinner and allows scroll loading
            // again.
            runOnUiThread {
                mPullRefreshLayout.setRefreshing(false)
                isLoadingMore = false
            }
        }
    }

    companion object {
        val TAG = "NewComplaintListActivity"
    }
}
