/*
 * Shows a list of servers: a fixed first row, the account's friend servers, and rows fetched from
 * two network calls that are spliced in right after the first row. initData builds the local rows
 * and a new adapter, then calls requestOtherBoxInfo; its callbacks always chain into
 * getRecordInfo, which finishes tempList, inserts it into datas and closes the progress dialog.
 * The search button snapshots datas into forSearchList, and each text change filters that snapshot
 * back into datas. onResume clears the pending request count, a BoxListRefreshEvent rebuilds
 * everything, and deleteAll removes all entries after the user confirms.
 */
package ak.im.ui.activity

import app.adapter.OtherBoxAdapter
import app.network.ApiService
import ak.im.event.CountEvent
import ak.im.event.BoxListRefreshEvent
import ak.im.R
import ak.im.module.ServerInfo
import ak.im.module.ServerInfoReturn
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.schedulers.Schedulers
import ak.im.utils.gone
import ak.im.utils.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_add_server.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddBoxActivity() : SlideBaseActivity() {

    /**
     * Replaced with a new OtherBoxAdapter on every initData call and whenever search mode starts.
     */
    var adapter: OtherBoxAdapter? = null
    /**
     * The list handed to each new adapter; later changes to it are made in place and followed by
     * notifyDataSetChanged.
     */
    var datas: ArrayList<ServerInfo> = ArrayList()
    /**
     * Gathers rows from both network calls, together with one heading row, before they are spliced
     * into datas at index 1.
     */
    var tempList: ArrayList<ServerInfo> = ArrayList()
    /**
     * A snapshot of datas taken when search mode starts; searchLocal filters this list, never
     * datas.
     */
    var forSearchList: ArrayList<ServerInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before any content is added, so this
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_server)
        // Paired with the unregister call in onDestroy so the event handler below stops firing
        // after the activity is gone.
        EventBusUtils.register(this)
        initData()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxListRefreshEvent) {
        // A refresh rebuilds the local rows and repeats both network calls.
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, not just the first one.
        clearReqCount()
        AccountManager2.pendingServerInfo = null
    }

    /**
     * The lock is held only while the requests are set up; their callbacks run later on the main
     * thread, outside the lock.
     */
    @Synchronized
    fun initData() {
        datas.clear()

        val am = AccountManager2.instance
        // This row must stay at index 0, because getRecordInfo inserts the fetched rows at index
        // 1, before the friend-server heading.
        datas.add(ServerInfo("", "", false, false, OtherBoxAdapter.DONE, 2, 0))
        // The heading row is added only when at least one friend server exists.
        if (am.friendServers.size > 0) {
            datas.add(ServerInfo("", ResourceUtils.getString(context,
                    R.string.box_content_10), false, false, OtherBoxAdapter.DONE, 0, 0))
        } else {
            falseHasData()
        }
        // 1 = first, 2 = last, 3 = only entry, 0 = in between
        for ((index, server) in am.friendServers.elements().iterator().withIndex()) {
            // With three servers the types are 1, 0 and 2; with a single server the type is 3.
            val layoutType = if (am.friendServers.size == 1) 3
            else if (index == 0) 1
            else if (index == am.friendServers.size - 1) 2
            else 0
            datas.add(ServerInfo(server.id, "", server.allowSelfAddFriend, server.allowOtherAddFriend,
                    OtherBoxAdapter.DONE, 1, layoutType))
        }

        // Making a new adapter each time drops any adapter built by a previous call or by search
        // mode.
        adapter = OtherBoxAdapter(this, datas)
        adapter!!.setHasStableIds(true)
        content_list.adapter = adapter
        content_list.layoutManager = LinearLayoutManager(this)
        // This dialog is dismissed only in getRecordInfo's callbacks, so every path of the request
        // below must reach getRecordInfo.
        iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
        // tempList is cleared only here; getRecordInfo only appends to it.
        tempList.clear()
        // Observed on the main thread, so tempList is only touched there. getRecordInfo also
        // observes on the main thread before touching the adapter.
        AkeyChatUtils.boxtalkBaseApi()
                .create(ApiService::class.java)
                .requestOtherBoxInfo(am.accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sir: ServerInfoReturn ->
                    if (sir.returnCode == 0) {
                        // The wait-deal map is reset and refilled only when the response code is
                        // 0, keyed by server_id, so a duplicate id keeps the last entry.
                        AccountManager2.instance.currentWaitDealServerInfo.clear()
                        if (sir.list != null && sir.list.size > 0) {
                            // The heading is added only when the list is non-empty, so
                            // getRecordInfo can tell from an empty tempList that no heading exists
                            // yet.
                            tempList.add(ServerInfo("", ResourceUtils.getString(context,
                                    R.string.box_content_5), false, false, OtherBoxAdapter.DONE, 0, 0))
                            sir.list.forEach { serverInfo: ServerInfo ->
                                AccountManager2.instance.currentWaitDealServerInfo[serverInfo.server_id] = serverInfo
                                // Every row is reset to type 0 here; getRecordInfo later sets the
                                // first and last positions.
                                serverInfo.layoutType = 0
                                serverInfo.infoType = 1
                                tempList.add(serverInfo)
                            }
                        }
                    } else {
                        // A non-zero code adds no rows, but the chain still continues.
                        Log.i(TAG, "it code is " + sir.returnCode + ",description is " + sir.description)
                    }
                    getRecordInfo()
                }
                ) { t: Throwable ->
                    falseData()
                    t.printStackTrace()
                    getRecordInfo()
                    Log.i(TAG, "requestOtherBoxInfo failed,reason is " + t.message)
                }
        // Runs right after the request is subscribed, before any response arrives.
        no_result.gone()
    }

    //获取接收的盒子和拒绝接收的盒子
    fun getRecordInfo(){
        // Appends the record rows to whatever requestOtherBoxInfo gathered, assigns the boundary
        // layout types, and splices the result into datas.
        AkeyChatUtils.baseApi(true).create(ApiService::class.java).getRecordInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sir: ServerInfoReturn ->
                    iBaseActivity.dismissPGDialog()
                    if (sir.returnCode == 0) {
                        // The heading is added only if the first request contributed none.
                        if (tempList.size == 0 && sir.list.size > 0) {
                            tempList.add(ServerInfo("", ResourceUtils.getString(context,
                                    R.string.box_content_5), false, false, OtherBoxAdapter.DONE, 0, 0))
                        }
                        sir.list.forEach { serverInfo: ServerInfo ->
                            serverInfo.layoutType = 0
                            serverInfo.infoType = 1
                            tempList.add(serverInfo)
                        }
                        // Index 0 is the heading. With a heading plus three rows (size 4), index 1
                        // becomes 1, index 3 becomes 2 and index 2 stays 0; with a heading plus
                        // one row (size 2), index 1 becomes 3.
                        if (tempList.size > 2) {
                            tempList[1].layoutType = 1
                            tempList[tempList.lastIndex].layoutType = 2
                        } else if (tempList.size == 2) {
                            tempList[1].layoutType = 3
                        }
                        // Rows go in after the fixed first row. The insert is skipped if datas is
                        // empty, for example after search mode has cleared it.
                        if (datas.isNotEmpty()) datas.addAll(1, tempList)
                        adapter?.notifyDataSetChanged()
                    } else {
                        // On a non-zero code nothing is spliced, so rows already gathered by the
                        // first request are not shown.
                        Log.i(DealAddBoxActivity.TAG, "agreeOrRefuse failed,reason is " + sir.description + ",code is " + sir.returnCode)
                    }
                }, { t: Throwable ->
                    iBaseActivity.dismissPGDialog()
                    // The error path still shows whatever the first request gathered, using the
                    // same layout rules.
                    if (tempList.size > 2) {
                        tempList[1].layoutType = 1
                        tempList[tempList.lastIndex].layoutType = 2
                    } else if (tempList.size == 2) {
                        tempList[1].layoutType = 3
                    }
                    if (datas.isNotEmpty()) datas.addAll(1, tempList)
                    adapter?.notifyDataSetChanged()
                    t.printStackTrace()
                    Log.i(DealAddBoxActivity.TAG, "changeBtn failed,reason is " + t.message)
                })
    }

    fun falseHasData() {}

    fun falseData() {}

    fun initView() {
        // Entering search snapshots the current rows and shows an empty list until text is typed.
        search.setOnClickListener {
            forSearchList.clear()
            forSearchList.addAll(datas)
            datas.clear()
            adapter = OtherBoxAdapter(this, datas)
            content_list.adapter = adapter
            search.gone()
            title_hint.gone()
            search_input.visible()
            // The back button is rebound: in search mode, the first press leaves search and
            // rebuilds the list.
            back.setOnClickListener {
                // This restores finish() first, so the next press closes the activity.
                back.setOnClickListener { finish() }
                iBaseActivity.closeInput()
                search_input.setText("")
                search_input.gone()
                title_hint.visible()
                search.visible()
                // The list is rebuilt from scratch rather than restored from forSearchList.
                initData()
            }
        }
        // Every edit reruns the filter on the snapshot.
        search_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchLocal()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        back.setOnClickListener { finish() }
    }

    fun searchLocal() {
        // Empty text clears the list instead of showing every row.
        if (!search_input.text.isNullOrEmpty()) {
            // The match is a case-sensitive substring test on server_id.
            var filterLocal = forSearchList.filter { item ->
                item.server_id.contains(search_input.text)
            }
            // With no match, the empty result is copied into datas and the no-result view is
            // shown.
            if (filterLocal.isEmpty()) {
                no_result.visible()
            } else {
                no_result.gone()
                // matching servers plus entries without a server id, except info type 2
                filterLocal = forSearchList.filter { item ->
                    (item.server_id.contains(search_input.text) || item.server_id.isNullOrEmpty()) && item.infoType != 2
                }
            }
            datas.clear()
            datas.addAll(filterLocal)
        } else {
            datas.clear()
        }
        adapter?.notifyDataSetChanged()
    }

    @SuppressLint("CheckResult")
    fun clearReqCount() {
        Log.i(TAG, "last_connect_req_count is " + AccountManager2.lastConnectReqCount)
        // The server call is made only when there is a pending count to clear.
        if (AccountManager2.lastConnectReqCount != 0) {
            AkeyChatUtils.baseApi(true).create(ApiService::class.java).clearReq("all")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ sir ->
                        if (sir.returnCode == 0) {
                            // The count is reset only on success, so a failed call is tried again
                            // on the next onResume.
                            AccountManager2.lastConnectReqCount = 0
                            // Posts a zero count so other subscribers can update their badges.
                            EventBusUtils.sendEvent(CountEvent(0))
                        } else {
                            Log.i(TAG, "response is " + sir.description)
                        }
                    }) { t ->
                        Log.i(TAG, "clearReqCount failed ,reason is " + t.message)
                    }
        }
    }

    fun deleteAll() {
        // Shows a confirm/cancel dialog; only the confirm listener sends the delete request.
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context,R.string.box_content_47),
                ResourceUtils.getString(context,R.string.box_content_48), ResourceUtils.getString(context,R.string.relieve),
                ResourceUtils.getString(context,R.string.cancel),
                R.color.cancel_read, R.color.blue_3c, View.OnClickListener {
            iBaseActivity.dismissAlertDialog()
            iBaseActivity.showPGDialog(ResourceUtils.getString(context,R.string.waiting))
            // The "all" argument asks for every entry to be deleted in one call.
            AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java).deleteOtherBox(AccountManager2.instance.accessToken, "all")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ serverInfoReturn: ServerInfoReturn ->
                        iBaseActivity.dismissPGDialog()
                        if (serverInfoReturn.returnCode == 0) {
                            iBaseActivity.showToast(ResourceUtils.getString(context,R.string.delete_success))
                            // Local friend servers are cleared before initData, so the rebuilt
                            // list has no friend-server rows and no heading for them.
                            AccountManager2.instance.friendServers.clear()
                            initData()
                        } else {
                            iBaseActivity.showToast(serverInfoReturn.description)
                            Log.i(DealAddBoxActivity.TAG, "deleteAllBox failed" +
                                    ",reason is " + serverInfoReturn.description
                                    + ",code is " + serverInfoReturn.returnCode)
                        }
                    }, { throwable: Throwable ->
                        iBaseActivity.dismissPGDialog()
                        // Failures show a generic toast and leave local data untouched.
                        iBaseActivity.showToast(ResourceUtils.getString(context,R.string.delete_failed))
                        throwable.printStackTrace()
                        Log.i(DealAddBoxActivity.TAG, "deleteAllBox failed ,reason is " + throwable.message)
                    })
        }, View.OnClickListener { iBaseActivity.dismissAlertDialog() })
    }

    companion object TagHolder {
        /**
         * Used as the log tag for this activity's own messages.
         */
        val TAG: String = "AddBoxActivity"
    }
}
