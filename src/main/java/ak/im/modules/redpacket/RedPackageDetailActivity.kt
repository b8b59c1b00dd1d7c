/*
 * Shows the detail screen for one red packet message. A caller passes the message body and an
 * optional group id through start, and onCreate sets up a full-screen window, inflates the layout
 * and runs init. init reads the extras, wires the header, button and list, then, when the body
 * carries a wallet id, requests the packet detail off the main thread, bound to this activity's
 * lifecycle through bindAutoDispose. The response fills the title, sender line, status texts,
 * background image and receiver list, with a null or empty group choosing the one-to-one layout
 * and any other value the group layout.
 */
package ak.im.modules.redpacket

import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.MainActivity
import ak.im.ui.activity.SlideBaseActivity
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils
import kotlinx.android.synthetic.main.activity_red_package_detail.*
import ak.im.net.BaseObserver
import ak.im.net.WealedgerApiFactory
import app.redpacket.ReceiveDetailAdapter
import app.redpacket.RedPacketDetailResponse
import ak.im.R
import ak.im.utils.RxTransformers
import ak.im.utils.UserNameUtils

class RedPackageDetailActivity : SlideBaseActivity() {
    /**
     * Copied from the message body in loadIntentExtras; when it is null or empty, init skips the
     * request and the screen keeps only its static views.
     */
    private var walletId: String? = null
    private var redPacketBody: RedPacketMessageBody? = null
    private var adapter: ReceiveDetailAdapter? = null
    /**
     * Group id from the launching intent; null means a one-to-one chat, and the value is also
     * handed to the adapter and to the sender name lookup.
     */
    private var group: String? = null

    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        mRVRedPackageDetail.layoutManager = linearLayoutManager
        // The adapter captures group when it is built, so this must run after loadIntentExtras,
        // which init guarantees by its call order.
        adapter = ReceiveDetailAdapter(this, group)
        mRVRedPackageDetail.adapter = adapter
    }

    private fun initHeadView() {
        getIBaseActivity().let {
            mainHeadBack.setOnClickListener { finish() }
            mainHeadBack.setOnClickListener { finish() }
            // Pushes the header below the status bar, since onCreate requests a full-screen
            // layout; the cast requires the header to sit inside a LinearLayout.
            val lp = mainHeadView.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = ScreenUtils.getStatusBarHeight(this)
            it.setLeftTextDrawableLeft(mainHeadBack, R.drawable.ic_back_white)
        }

    }

    /**
     * Header and button wiring do not depend on the extras, but initRecyclerView does, so
     * loadIntentExtras has to stay ahead of it.
     */
    private fun init() {
        initHeadView()
        loadIntentExtras()
        initView()
        initRecyclerView()

        if(TextUtils.isEmpty(walletId)){
            return
        }

        WealedgerApiFactory
                .getWealedgerAPI()
                .getPocketDetail(walletId!!)
                .compose(RxTransformers.applyObservableAsync<RedPacketDetailResponse>())
                .`as`(bindAutoDispose())
                .subscribe(object : BaseObserver<RedPacketDetailResponse>() {
                    override fun onHandleSuccess(t: RedPacketDetailResponse) {
                        val redpacketOfName: String? = if (group == null)
                            UserNameUtils.getUserDisplayNameWithoutOrgGroup(t.data.from)
                        else UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(t.data.from, group)
                        val type = redPacketBody?.groupRedpocketType
                        mTVRedPackageTitle.text = t.data.title
                        if (group.isNullOrEmpty()) {
                            Log.i(TAG, "mGroup is null or empty, we think the chat type is single chat")
                            // 如果领取了
                            mTVRedPackageFrom.text = ResourceUtils.getString(context, R.string.ylt_red_packet_of_somebody, redpacketOfName)
                            // A positive spanTime selects the amount string; zero or negative
                            // selects the not-opened string, both formatting money as a Float.
                            if (t.data.spanTime > 0) {
                                mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.x_yuan, t.data.money.toFloat())
                            } else  {
                                mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_not_open, t.data.money.toFloat())
                            }
                        } else {
                            Log.i(TAG, "mGroup is $group, we think the chat type is single chat")
                            ViewUtils.visible(mLLGroupRedPacketStatus)
                            // Only the exact value "ave" picks the identical-amount label; any
                            // other value, including a null body, gets the random label.
                            val mode = if (redPacketBody?.groupRedpocketType == "ave")
                                ResourceUtils.getString(context, R.string.ylt_identical_red_packet)
                            else ResourceUtils.getString(context, R.string.ylt_random_red_packet)
                            mTVRedPackageFrom.text = ResourceUtils.getString(context, R.string.ylt_red_packet_of_somebody_mode, redpacketOfName, mode)
                            // 如果领取了
                            if (t.data.spanTime > 0) {
                                mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_over)
                                // Both timestamps use the same pattern, and the gap between
                                // creation and last update is shown together with num.
                                val startTime = DateUtils.str2Date(t.data.createTime, "yyyy-MM-dd HH:mm:ss")
                                val endTime = DateUtils.str2Date(t.data.updateTime, "yyyy-MM-dd HH:mm:ss")
                                mTVGroupRedPacketStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_group_time, t.data.num, DateUtils.getTimeDifference(startTime, endTime))
                            } else {
                                // Shows toMoney against money, and num against the number of
                                // entries in the returned list, for example 3 of 5.
                                mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_group_sum, t.data.toMoney.toFloat(), t.data.money.toFloat())
                                mTVGroupRedPacketStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_group_number, t.data.num, t.data.list.size)
                            }
                        }
                        // A positive spanTime uses the x3 theme image, otherwise x2;
                        // ic_red_packet_detail_bg serves as the placeholder while loading.
                        val bg =  if (t.data.spanTime > 0)
                            t.data.theme.url.x3
                        else {
                            t.data.theme.url.x2
                        }

                        GlideImageManager.getInstance().displayForViewBackground(bg, R.drawable.ic_red_packet_detail_bg, this@RedPackageDetailActivity.bg, ImageView.ScaleType.CENTER_CROP)

                        // Receivers are added after all header texts are set; the safe call does
                        // nothing if initRecyclerView has not built the adapter.
                        adapter?.addAll(t.data.list)
                    }
                })
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        // Opens MainActivity at fragment index 1.
        mBtnMyFortune.setOnClickListener { MainActivity.startFragment(this@RedPackageDetailActivity, 1) }
    }

    private fun loadIntentExtras() {
       val intent = intent
       // Both values come from the nested bundle that start writes under the same keys; without
       // that bundle all three fields stay null and no request is made.
       redPacketBody = intent?.getBundleExtra("red_package_bundle_extra")?.getParcelable("red_package_body_extra")
       group = intent?.getBundleExtra("red_package_bundle_extra")?.getString("group_bundle_extra")
       walletId = redPacketBody?.walletid
    }

    fun closePage() {
        finish()
    }

    override fun finish() {
        super.finish()
        // Zero resource ids turn off the exit animation for every finish, including calls through
        // closePage.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        doNotRefreshTitle = true
        getIBaseActivity().requestFullScreenAndLayoutStable(false)
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_red_package_detail)
        init()
    }

    companion object {
        private val TAG = "RedPackageDetailActivity"

        @JvmStatic
        fun start(activity: Activity, group: String?, redPacketMessageBody: RedPacketMessageBody) {
            val intent = Intent(activity, RedPackageDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("red_package_body_extra", redPacketMessageBody)
            bundle.putString("group_bundle_extra", group)
            intent.putExtra("red_package_bundle_extra", bundle)
            activity.startActivity(intent)
        }
    }
}
