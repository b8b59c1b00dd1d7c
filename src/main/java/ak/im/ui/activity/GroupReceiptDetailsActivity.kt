/*
 * Shows, for one group chat message, which members have and have not read or destroyed it: two
 * grids of up to eight members each, with counts and links to the full lists. onCreate inflates
 * the layout, and init resolves the message (by intent key, from MessageManager's temporary store)
 * and the group (by name), then draws the still-empty lists. Each onResume calls loadReceipts,
 * which runs fetchReceipts on an io thread. fetchReceipts queries the server, splits the returned
 * usernames into unreadList and readList, and collects per-user timestamps. onReceiptsLoaded then
 * stores those timestamps in MessageManager and redraws on the main thread. Between onStart and
 * onStop the activity listens for a group-info broadcast and for ChatMessageFlags events.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.event.ChatMessageFlags
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.GroupManager
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.GroupElementAdapter
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.GridView
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import ak.im.utils.ViewUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupReceiptDetailsActivity : SlideBaseActivity() {
    /**
     * Assigned in init and onNewIntent, but the extras below are read through getIntent() rather
     * than through this field.
     */
    private var intent: Intent?=null
    private var message: ChatMessage? = null
    private var group: Group? = null
    private var unreadCountView: TextView?= null
    private var readMoreView: TextView? = null
    private var unreadMoreView: TextView? = null
    private var readCountView: TextView? = null
    private var unreadGrid: GridView? = null
    private var readGrid: GridView? = null
    /**
     * Null until init finds the message; while it is null, updateViews only logs, and both click
     * handlers take their non-burn branch.
     */
    private var destroyType:String?=null

    /**
     * Recomputed from the list sizes in each updateViews; while false, the matching "more" click
     * does nothing.
     */
    private var hasUnread = false//未读是否有值
    private var hasRead = false //已读是否有值
    /**
     * Holds the group member objects returned by getMemberByName; it is filled on an io thread in
     * fetchReceipts and read on the main thread in updateViews.
     */
    private var unreadList: ArrayList<Any>? = ArrayList()
    private var readList: ArrayList<Any>? = ArrayList()
    /**
     * Maps username to receipt timestamp; only positive timestamps are stored, and the map is
     * handed to MessageManager after each load.
     */
    private val timestamps: HashMap<String, Long> = HashMap()
    /**
     * On refreshGroupInfoAction, re-resolves the group from the intent's aim_group; if the group
     * no longer exists, it shows a group-expired toast and closes the screen.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, i: Intent) {
            val action = i.action
            Log.i("GroupReceiptDetailsActivity", "receive action:$action")
            if (ActionConstants.refreshGroupInfoAction == action) {
                group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")))
                if (group == null) {
                    Log.w("GroupReceiptDetailsActivity", "group is null,return.")
                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.group_expired))
                    finish()
                    return
                }
                Log.i("GroupReceiptDetailsActivity", "refresh read list after receive action:$action")
            }
        }
    }

    private fun closeActivity(v: View) {
        finish()
    }

    /**
     * Binds the views, resolves the message and the group, and draws once; if the group cannot be
     * found, the activity finishes before any drawing.
     */
    private fun init() {
        intent = getIntent()
        unreadCountView = findViewById(R.id.unread_msg_count_tv)
        unreadMoreView = findViewById(R.id.unread_more_tv)
        readMoreView = findViewById(R.id.read_more_tv)
        readCountView = findViewById(R.id.read_msg_count_tv)
        var ctv = findViewById<CustomTextView>(R.id.tv_title_back)
        ctv.text = ResourceUtils.getString(ctv.context,R.string.group_msg_detail)
        ctv.setOnClickListener { closeActivity(it) }
        unreadGrid = findViewById(R.id.unread_msg_grid)
        readGrid = findViewById(R.id.read_msg_grid)
        // A transparent selector, so tapping a grid cell shows no highlight.
        unreadGrid?.selector = ColorDrawable(0)
        readGrid?.selector = ColorDrawable(0)
        if (intent != null) {
            message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"))
        } else {
            Log.w("GroupReceiptDetailsActivity", "intent is null")
        }
        if (message != null) {
            // Example: a message whose status is "on_destroy" gets destroyType "on_destroy"
            // whatever its destroy field holds; otherwise destroy (for example "never_burn") is
            // used as it is.
            destroyType = if ("on_destroy" == message!!.status) "on_destroy" else message!!.destroy
            if ("burn_after_read" == destroyType) {
                // Burn-after-read screens show zero counts straight away, before any fetch has
                // returned.
                unreadCountView!!.text = ResourceUtils.getString(context,R.string.unburn_preson_counts,0)
                readCountView!!.text = ResourceUtils.getString(context,R.string.burn_preson_counts,0)
            }
        }
        unreadMoreView?.setOnClickListener { onUnreadMoreClick(it) }
        readMoreView!!.setOnClickListener { onReadMoreClick(it) }
        // Resolves the group in two steps: the aim_group extra is first converted to a simple
        // name, which is then looked up.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")))
        if (group == null) {
            Log.w("GroupReceiptDetailsActivity", "group is null finish activity.")
            finish()
            return
        }
        updateViews()
    }

    /**
     * Opens the full member list for the unread panel; only aim_group is passed, not the message
     * key.
     */
    private fun onUnreadMoreClick(v: View) {
        if (!hasUnread) {
            return
        }
        val i = Intent(this, UserListActivity::class.java)
        if ("burn_after_read" == destroyType) {
            i.putExtra("purpose", "display_unburn_member")
        } else {
            i.putExtra("purpose", "display_read_member")
        }
        i.putExtra("aim_group", group!!.simpleName)
        startActivity(i)
    }

    /**
     * Unlike the unread panel, this also passes msg_key, so the list screen gets the message's
     * uniqueId.
     */
    private fun onReadMoreClick(v: View) {
        if (!hasRead) {
            return
        }
        val i = Intent(this, UserListActivity::class.java)
        if ("burn_after_read" == destroyType) {
            i.putExtra("purpose", "display_burn_member")
        } else {
            i.putExtra("purpose", "display_unread_member")
        }
        i.putExtra("msg_key", message!!.uniqueId)
        i.putExtra("aim_group", group!!.simpleName)
        startActivity(i)
    }

    /**
     * Hands both full lists to GroupManager, fills each grid with at most the first eight members,
     * dismisses the progress dialog, and sets labels and counts according to destroyType.
     */
    private fun updateViews() {
        hasUnread = unreadList!!.size > 0
        hasRead = readList!!.size > 0
        GroupManager.getInstance().setTmepList1(unreadList)
        GroupManager.getInstance().setTmepList2(readList)
        // subList is only a view of the backing list, so its elements are copied into new lists;
        // without the copy, a later clear() in fetchReceipts would change the list under the
        // adapter, and any access through the old view would throw
        // ConcurrentModificationException.
        val udata = unreadList!!.subList(0, Math.min(unreadList!!.size, 8))
        val rdata = readList!!.subList(0, Math.min(readList!!.size, 8))
        // Example: 13 unread members give a grid of 8 cells, while the count text below still
        // shows 13.
        val uadapter = ArrayList<Any>(udata.size)
        val radapter = ArrayList<Any>(rdata.size)
        for (u in udata) {
            uadapter.add(u)
        }
        for (u in rdata) radapter.add(u)
        unreadGrid!!.adapter = GroupElementAdapter(uadapter, group)
        readGrid!!.adapter = GroupElementAdapter(radapter, group)
        iBaseActivity.dismissPGDialog()
        // All three branches follow the same rule: an empty list hides its layout and shows 0,
        // while a non-empty list shows the layout with its size formatted into that mode's count
        // string.
        when (destroyType) {
            "on_destroy" -> {
                val unread = ResourceUtils.getString(context,R.string.undestroy_person_counts)
                val read = ResourceUtils.getString(context,R.string.destroy_person_counts)
                val unreadMore = ResourceUtils.getString(context,R.string.unread_more)
                val readMore = ResourceUtils.getString(context,R.string.read_more)
                unreadMoreView?.text = unreadMore
                readMoreView?.text = readMore
                if (unreadList == null || unreadList!!.size == 0) {
                    ViewUtils.gone(findViewById(R.id.undo_layout))
                    if (unreadCountView != null) unreadCountView!!.text = String.format(unread, 0)
                } else {
                    ViewUtils.visible(findViewById(R.id.undo_layout))
                    if (unreadCountView != null) {
                        unreadCountView!!.text = String.format(unread, unreadList!!.size)
                    }
                }
                if (readList == null || readList!!.size == 0) {
                    ViewUtils.gone(findViewById(R.id.do_layout))
                    if (readCountView != null) {
                        readCountView!!.text = String.format(read, 0)
                    }
                } else {
                    ViewUtils.visible(findViewById(R.id.do_layout))
                    if (readCountView != null) {
                        readCountView!!.text = String.format(read, readList!!.size)
                    }
                }
            }
            "never_burn" -> {
                val unread1 = ResourceUtils.getString(context,R.string.unread_preson_counts)
                val read1 = ResourceUtils.getString(context,R.string.read_preson_counts)
                val unreadMore1 = ResourceUtils.getString(context,R.string.unread_more)
                val readMore1 = ResourceUtils.getString(context,R.string.read_more)
                unreadMoreView?.text = unreadMore1
                readMoreView?.text = readMore1
                if (unreadList == null || unreadList!!.size == 0) {
                    ViewUtils.gone(findViewById(R.id.undo_layout))
                    if (unreadCountView != null) unreadCountView!!.text = String.format(unread1, 0)
                } else {
                    ViewUtils.visible(findViewById(R.id.undo_layout))
                    if (unreadCountView != null) {
                        unreadCountView!!.text = String.format(unread1, unreadList!!.size)
                    }
                }
                if (readList == null || readList!!.size == 0) {
                    ViewUtils.gone(findViewById(R.id.do_layout))
                    if (readCountView != null) {
                        readCountView!!.text = String.format(read1, 0)
                    }
                } else {
                    ViewUtils.visible(findViewById(R.id.do_layout))
                    if (readCountView != null) {
                        readCountView!!.text = String.format(read1, readList!!.size)
                    }
                }
            }
            "burn_after_read" -> {
                val unburnPersonCounts = ResourceUtils.getString(context,R.string.unburn_preson_counts)
                val burnPersonCounts = ResourceUtils.getString(context,R.string.burn_preson_counts)
                val unburnMore = ResourceUtils.getString(context,R.string.unburn_more)
                val burnMore = ResourceUtils.getString(context,R.string.burn_more)
                unreadMoreView?.text = unburnMore
                readMoreView?.text = burnMore
                if (unreadList == null || unreadList!!.size == 0) {
                    ViewUtils.gone(findViewById(R.id.undo_layout))
                    if (unreadCountView != null) {
                        unreadCountView!!.text = String.format(unburnPersonCounts, 0)
                    }
                } else {
                    ViewUtils.visible(findViewById(R.id.undo_layout))
                    if (unreadCountView != null) {
                        unreadCountView!!.text = String.format(unburnPersonCounts, unreadList!!.size)
                    }
                }
                if (readList == null || readList!!.size == 0) {
                    ViewUtils.gone(findViewById(R.id.do_layout))
                    if (readCountView != null) {
                        readCountView!!.text = String.format(burnPersonCounts, 0)
                    }
                } else {
                    ViewUtils.visible(findViewById(R.id.do_layout))
                    if (readCountView != null) {
                        readCountView!!.text = String.format(burnPersonCounts, readList!!.size)
                    }
                }
            }
            else -> Log.w("GroupReceiptDetailsActivity", "other unknown,message type:$destroyType")
        }
    }

    /**
     * The "query" string only passes through fetchReceipts unchanged; the real results travel in
     * the list and map fields. bindAutoDispose ties the subscription to the activity's lifecycle.
     */
    private fun loadReceipts() {
        Observable.just("query")
                .map { fetchReceipts(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ onReceiptsLoaded(it) }, { onLoadError(it) })
    }

    /**
     * Loads from onResume and from events may overlap on the io pool, and the activity lock keeps
     * one fetch's clear-and-fill from interleaving with another's.
     */
    @Synchronized
    private fun fetchReceipts(query: String): String {
        var ret: JSONArray? = null
        if (message == null || message!!.uniqueId == null || group == null || group!!.simpleName == null) {
            Log.w("GroupReceiptDetailsActivity", "some var is null give up do refresh")
        } else {
            val flag: String
            // Example: status "on_destroy" gives "remotedestroyed"; otherwise destroy
            // "burn_after_read" gives "destroyed"; anything else gives "read".
            flag = if ("on_destroy" == message!!.status) {
                "remotedestroyed"
            } else {//状态为其它情况
                if ("burn_after_read" == message!!.destroy) "destroyed" else "read"
            }
            ret = MessageManager.getInstance().queryMsgStatusFromServer(
                    group!!.simpleName, message!!.uniqueId, flag)
        }
        // A null server result leaves both lists as they were, so the next redraw shows the
        // previous state.
        if (ret != null) {
            // Cleared before refilling, so repeated loads do not duplicate members.
            readList?.clear()
            unreadList?.clear()
            try {
                val len = ret.size
                for (i in 0 until len) {
                    val state = ret.get(i) as JSONObject
                    val name = state.getString("username")
                    val status = state.getString("status")
                    if (state.containsKey("timestamp")) {
                        val timestamp: Long = state.getLongValue("timestamp")
                        if (timestamp > 0L) {
                            timestamps[name] = timestamp
                        }
                    }
                    // Any status outside these two sets is ignored, and usernames with no member
                    // or no user in the group are logged and skipped.
                    if ("unread" == status || "undestroyed" == status || "unremotedestroyed" == status) {
                        if (unreadList == null) unreadList = ArrayList()
                        val u = group!!.getMemberByName(name)
                        if (u == null || u.user == null) {
                            Log.w("GroupReceiptDetailsActivity", "group user is null,name:$name")
                        } else {
                            unreadList?.add(u)
                        }
                    } else if ("read" == status || "destroyed" == status || "remotedestroyed" == status) {
                        if (readList == null) readList = ArrayList()
                        val u = group!!.getMemberByName(name)
                        if (u == null || u.user == null) {
                            Log.w("GroupReceiptDetailsActivity", "group user is null,name:$name")
                        } else {
                            readList?.add(u)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return query
    }

    /**
     * Runs on the main thread; it uses message!!, so it relies on the message having been found.
     */
    private fun onReceiptsLoaded(receipts: String) {
        MessageManager.getInstance().putMsgTimestampData(message!!.uniqueId, timestamps)
        updateViews()
    }

    private fun onLoadError(e: Throwable) {
    }

    /**
     * Only never_burn messages are re-queried on events; the burn and destroy modes keep their
     * last loaded state until the next resume.
     */
    private fun refreshView() {
        if ("never_burn" == destroyType) {
            loadReceipts()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // The no-title feature has to be requested before setContentView, or Android throws;
            // any exception from setup is printed and swallowed, which leaves the screen partly
            // set up.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.group_msg_details_layout)
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the timestamp data that onReceiptsLoaded stored in MessageManager.
        MessageManager.getInstance().clearMsgTimestampData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(cm: ChatMessageFlags) {
        if (cm.message != null && message != null && cm.message.uniqueId == message!!.uniqueId) {
            refreshView()
        } else if (cm.message == null) {
            refreshView()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only replaces the intent; init is not rerun, so the message and group from the first
        // launch remain shown.
        setIntent(intent)
        this.intent = intent
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Re-queries the server on every resume, including the first one after onCreate.
        loadReceipts()
    }

    override fun onStart() {
        super.onStart()
        val refreshFilter = IntentFilter()
        refreshFilter.addAction(ActionConstants.refreshGroupInfoAction)//refreshGroupInfoAction
        // Registered here and undone in onStop, so the broadcast and event subscriptions are
        // active only while the activity is started.
        AkeyChatUtils.registerNewReceiver(this, statusReceiver,refreshFilter)
        EventBusUtils.register(this)
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        EventBusUtils.unregister(this)
        super.onStop()
    }

    companion object
}
