/*
 * Shows the current box's ID, license end time, user limit and current user count, with links to
 * member management, adding members and other boxes. On create it registers with EventBus and
 * requests box info from AccountManager2 off the main thread. A result with return_code 0 fills
 * the fields through setData; any other code shows its description as a toast. BoxInfoEvent and
 * MemberAddedEvent both trigger the same reload. refreshPaoPoUI runs after every load attempt and
 * on resume, and shows either the pending connect request count or the number of friend servers.
 */
package ak.im.ui.activity

import ak.im.event.BoxInfoEvent
import ak.im.event.MemberAddedEvent
import ak.im.module.BoxInfoBean
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.CustomTextView
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.utils.ViewUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.schedulers.Schedulers

class BoxTalkManageActivity : BoxTalkManagerBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage)
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener {
            onBackClicked(it)
        }
        findViewById<RelativeLayout>(R.id.manage_member).setOnClickListener { onManageMemberClicked(it) }
        findViewById<RelativeLayout>(R.id.add_member).apply {
            setOnClickListener { onAddMemberClicked(it) }
            visibility = View.VISIBLE
        }
        // Registration is what lets the two @Subscribe methods below reload the box info.
        EventBusUtils.register(this)
        getBoxInfo()
        findViewById<RelativeLayout>(R.id.manage_other_box).setOnClickListener { onManageOtherBoxClicked(it) }
    }

    private fun onBackClicked(it: View) {
        finish()
    }

    private fun onManageMemberClicked(it: View) {
        startActivity(Intent(this, BoxTalkManageListActivity::class.java))
    }

    private fun onAddMemberClicked(it: View) {
        // Assigns the activity's own intent property and then launches it, so the system picks an
        // app to view the login page under the m5MBase address.
        intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("${AccountManager2.getInstance().m5MBase}/app/userLogin")
        }
        startActivity(intent)
    }

    private fun onManageOtherBoxClicked(it: View) {
        startActivity(Intent(this@BoxTalkManageActivity, AddBoxActivity::class.java))
    }

    @SuppressLint("CheckResult")
    fun getBoxInfo() {
        // The request runs on an IO thread, and results come back on the main thread because the
        // handlers write to views.
        AccountManager2.getInstance().boxInfo
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onBoxInfoLoaded(it) }, { onBoxInfoError(it) })
    }

    private fun onBoxInfoLoaded(bean: BoxInfoBean) {
        if (bean.return_code == 0) {
            val server_info = bean.server_info
            setData(server_info)
        } else {
            iBaseActivity.showToast(bean.description)
        }
        refreshPaoPoUI()
    }

    private fun onBoxInfoError(e: Throwable) {
        Log.e("BoxTalkManageActivity", e.message)
        e.printStackTrace()
        // The badge is refreshed on failure too, so its counts stay current even when box info
        // cannot be loaded.
        refreshPaoPoUI()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxInfoEvent) {
        getBoxInfo()
    }

    override fun onResume() {
        super.onResume()
        refreshPaoPoUI()
    }

    fun refreshPaoPoUI() {
        // Pending connect requests take priority: when lastConnectReqCount is 3, the badge shows 3
        // and the friend-server count is not shown.
        if (AccountManager2.lastConnectReqCount > 0) {
            findViewById<CustomTextView>(R.id.req_paopao_txt).apply {
                ViewUtils.visible(this)
                text = AccountManager2.lastConnectReqCount.toString()
            }
            findViewById<CustomTextView>(R.id.other_box_count).text = ResourceUtils.getString(context,R.string.box_content_55)
        } else {
            val size = AccountManager2.getInstance().friendServers.size
            findViewById<CustomTextView>(R.id.other_box_count).text =
                    if (size > 0) ResourceUtils.getString(context,R.string.box_content_56,size) else ResourceUtils.getString(context,R.string.box_connect_2)
            ViewUtils.gone(findViewById<CustomTextView>(R.id.req_paopao_txt))
        }
    }

    @SuppressLint("SetTextI18n")
    fun setData(data: BoxInfoBean.Server_info) {
        findViewById<CustomTextView>(R.id.box_id).text = data.server_id
        var time = ""
        // This one end time skips date formatting and shows the fixed label instead; any other
        // value is formatted.
        if (data.license_endtime != 4102415999000L) {
            try {
                time = DateUtils.formatDate(data.license_endtime)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("BoxTalkManageActivity", "time is error,${e.message}")
            }
        } else {
            time = "永久"
        }
        findViewById<CustomTextView>(R.id.time).text = time
        findViewById<CustomTextView>(R.id.count).text = data.license_max_user_count.toString() + "人"
        findViewById<CustomTextView>(R.id.manage_count).text = data.current_user_count.toString() + "人"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MemberAddedEvent) {
        getBoxInfo()
    }

    companion object

}
