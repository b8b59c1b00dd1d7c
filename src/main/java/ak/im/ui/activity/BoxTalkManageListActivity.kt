/*
 * Pages through the box's registered members, ten per request, into listData, which the
 * BoxMemberAdapter shows and LoadMoreListView extends on scroll. currentPage holds the last page
 * requested. getList(0) refreshes the list from the start, while a higher index appends to it.
 * BoxInfoEvent and MemberAddedEvent both reset the list to page 0. Row 0 opens the add screen, and
 * every other row opens the detail screen for the matching member.
 */
package ak.im.ui.activity

import ak.im.module.BoxTalkMember
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.BoxMemberAdapter
import ak.im.ui.view.LoadMoreListView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import io.reactivex.schedulers.Schedulers
import ak.im.event.BoxInfoEvent
import ak.im.event.MemberAddedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_boxtalk_manage_list.*
import app.network.ApiService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.R

class BoxTalkManageListActivity : BoxTalkManagerBaseActivity() {

    companion object {
        private const val TAG = "BoxTalkManageListActivity"
    }

    /**
     * Incremented by onLoad and moved back by getList when a page brings nothing new.
     */
    var currentPage = 0
    var boxTalkMemberAdpater: BoxMemberAdapter? = null
    /**
     * The adapter holds this same list, so notifyDataSetChanged shows changes made to it.
     */
    val listData = ArrayList<BoxTalkMember>()
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_list)
        mIVBack.setOnClickListener { onBackClick(it) }
        EventBusUtils.register(this)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEventMainThread(event: BoxInfoEvent) {
        // Resetting here keeps later load-more requests counting from page 0 again.
        currentPage = 0
        getList(0)
    }

    /**
     * 获取注册列表
     */
    @SuppressLint("CheckResult")
    fun getList(index: Int) {
        val map = HashMap<String, Any>()
        map.put("index", index)
        map.put("len", 10)
        AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java)
            .boxMemberManager(AccountManager2.getInstance().accessToken, "list", map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // Called on both result paths so the list can request another page.
                list.loadComplete()
                val json = it
                Log.d(TAG, "json is " + json)
                if (json.return_code == 0) {
                    // A page-0 response replaces the data instead of appending to it.
                    if (index == 0) {
                        listData.clear()
                    }
                    // Appends only while the server total exceeds what is held. Example: after
                    // pages 0 and 1 (20 items, currentPage 1), onLoad asks for page 2; if
                    // totalCount is 20, nothing is added and currentPage returns to 1.
                    if (json.totalCount > listData.size) {
                        listData.addAll(json.user_list)
                        boxTalkMemberAdpater?.notifyDataSetChanged()
                    } else {
                        if (currentPage > 0) {
                            currentPage--
                        }
                    }
                } else {
                    // On a non-zero return_code the list is left unchanged and only the
                    // description is shown.
                    getIBaseActivity().showToast(json.description)
                }
            }, {
                list.loadComplete()
                Log.e(TAG, it.message)
                it.printStackTrace()
            })
    }

    fun initData() {
        // The response comes back through the main-thread scheduler, so it runs after the adapter
        // below is installed.
        getList(0)
        boxTalkMemberAdpater =
            BoxMemberAdapter(listData, this)
        list.adapter = boxTalkMemberAdpater
        list.setInterface(object : LoadMoreListView.OnLoadListener {

            override fun onLoad() {
                Log.d("xyz", "come in")
                // Pre-increment: the counter moves on and the request uses the next page.
                getList(++currentPage)
            }
        })
        list.setOnItemClickListener { parent, view, position, id ->
            if (position == 0) {
                val intent = Intent(this, BoxTalkManageAddActivity::class.java)
                startActivity(intent)
            } else {
                val member = listData[position - 1]
                startActivity(
                    Intent(this, BoxTalkManageDetailActivity::class.java)
                        .apply { putExtra("member", member) }
                )
            }
        }
    }

    private fun onBackClick(it: View) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEventMainThread(other: MemberAddedEvent) {
        // Reloads the list from the first page.
        currentPage = 0
        getList(0);
    }
}
