/*
 * Shows notifications in four swipeable pages, one for each type string (all, friend, group,
 * complaint), with a tab strip above them, and shows a dialog when a ForbiddenAddFriendEvent is
 * posted. onCreate sets up the window, registers with the event bus and calls initView. initView
 * builds the page adapter and the tab navigator and binds both to the pager, so swipes and tab
 * taps stay in step. The dialog field is shared: the event handler creates it and the button
 * handlers dismiss it.
 */
package ak.im.ui.activity

import ak.im.ui.view.FragmentListAdapter
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.SessionManager
import ak.im.ui.view.ColorFlipPagerTitleView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.os.Bundle
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import ak.im.event.ForbiddenAddFriendEvent
import ak.im.event.SwitchToMainEvent
import app.ui.fragment.NotificationFragment
import kotlinx.android.synthetic.main.activity_notification.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.presenter.view.INotificationListView
import ak.im.R

class NotificationListActivity : SlideBaseActivity(), INotificationListView {
    /**
     * Holds the dialog built by the latest ForbiddenAddFriendEvent; the button handlers
     * dereference it with !!, so they may only run after that handler has assigned it.
     */
    var dialog: AKeyDialog? = null
    fun initView() {
        mIVBack.setOnClickListener { onBackClick(it) }
        mIVDelete.setOnClickListener { onDeleteClick(it) }

        // Inside this with block, this is the fragment list, so the adapter receives the four
        // pages in this order; page index i must match title index i in mDataList below, e.g. the
        // third tab (index 2, group title) opens the group fragment.
        with(java.util.ArrayList<Fragment>()) {
            add(NotificationFragment.newInstance("type_notification_fragment_all"))
            add(NotificationFragment.newInstance("type_notification_fragment_friend"))
            add(NotificationFragment.newInstance("type_notification_fragment_group"))
            add(NotificationFragment.newInstance("type_notification_fragment_complaint"))
            mVPNotificationList.adapter = FragmentListAdapter(supportFragmentManager, this)
        }
        // Tab titles, in the same order and count as the fragments above; getCount and
        // getTitleView both read this list, so adding a page means adding a title here too.
        val  mDataList =listOf(ResourceUtils.getString(context, R.string.notice_all),
                ResourceUtils.getString(context, R.string.notice_friend),
                ResourceUtils.getString(context, R.string.notice_group),
                ResourceUtils.getString(context, R.string.notification_complaint_title))
        // The adapter supplies one shared indicator and one title view per entry of mDataList, so
        // the strip has four tabs.
        val commonNavigator = CommonNavigator(this).apply {
            isAdjustMode = true
            scrollPivotX = 0.65f
            adapter = object : CommonNavigatorAdapter() {
                override fun getCount(): Int {
                    return mDataList!!.size
                }

                // A single underline for the whole strip: MODE_EXACTLY with lineWidth fixes it at
                // 65dp wide and 2dp tall, and the two interpolators set how its edges move while
                // the pager scrolls.
                override fun getIndicator(context: Context): IPagerIndicator {
                    val indicator = LinePagerIndicator(context)
                    with(indicator) {
                        mode = LinePagerIndicator.MODE_EXACTLY
                        lineHeight = UIUtil.dip2px(context, 2.0).toFloat()
                        lineWidth = UIUtil.dip2px(context, 65.0).toFloat()
                        roundRadius = UIUtil.dip2px(context, 1.0).toFloat()
                        startInterpolator = AccelerateInterpolator()
                        endInterpolator = DecelerateInterpolator(2.0f)
                        setColors(ContextCompat.getColor(context, R.color.black_33))
                    }
                    return indicator
                }

                // Each title is gray at 14dp and turns dark at 15dp when selected; tapping it
                // passes its index to onTitleClick so the pager jumps to that page.
                override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                    val colorFlipPagerTitleView = ColorFlipPagerTitleView(context)
                    with(colorFlipPagerTitleView) {
                        text = mDataList!![index]
                        normalColor = ContextCompat.getColor(context, R.color.gray_99)
                        selectedColor = ContextCompat.getColor(context, R.color.black_33)
                        normalTextSize = UIUtil.dip2px(context, 14.0)
                        selectedTextSize = UIUtil.dip2px(context, 15.0)
                        setOnClickListener { onTitleClick(index, it) }
                    }
                    return colorFlipPagerTitleView
                }
            }
        }
        with(mMagicIndicator) {
            navigator = commonNavigator
        }
        // Binding forwards pager scroll and page-change callbacks to the indicator, keeping the
        // underline and the selected title in step with swipes.
        ViewPagerHelper.bind(mMagicIndicator, mVPNotificationList)
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * Passes the notification session to SessionManager for deletion, along with the session type
     * string and the activity; no result is handled here.
     */
    private fun onDeleteClick(view: View) {
        SessionManager.getInstance().deleteSession(NotificationManger.getInstance().notificationWith, "session_type_notification", iBaseActivity, true)
    }

    /**
     * Closes the dialog, opens the main activity and posts SwitchToMainEvent for any subscribers.
     */
    private fun onConfirmDeleteClick(view: View) {
        dialog!!.dismiss()
        AkeyChatUtils.switchToMainActivity(this)
        EventBusUtils.sendEvent(SwitchToMainEvent())
    }

    private fun onCancelDeleteClick(view: View) {
        dialog!!.dismiss()
    }

    private fun onKnowClick(view: View) {
        dialog!!.dismiss()
    }

    private fun onTitleClick(index: Int, view: View) {
        mVPNotificationList.currentItem = index
    }

    /**
     * Both the system back key and the title-bar back button just finish the activity.
     */
    override fun onBackPressed() = finish()

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must come before super.onCreate and setContentView, because Android
        // rejects window features once content is added. Registering before initView lets events
        // arrive as soon as the page is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        EventBusUtils.register(this)
        initView()
    }

    override fun onStart() {
        super.onStart()
        finishWhenUnSe()
    }

    /**
     * Unregisters before super.onDestroy so no event reaches a destroyed activity.
     */
    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread because it builds UI. Any dialog already open is dismissed
     * first, so at most one shows. Empty tips fall back to the forbidden_add_friend text. twoBtn
     * true gives delete and cancel buttons, where delete leads to onConfirmDeleteClick; false
     * gives one acknowledge button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ForbiddenAddFriendEvent) {
        Log.i("NotificationListActivity", "AddFriendFailedEvent " + event.tips)
        dialog?.dismiss()
        dialog = AKeyDialog(this)
        dialog!!.setTip(if (TextUtils.isEmpty(event.tips)) ResourceUtils.getString(context, R.string.forbidden_add_friend) else event.tips)
        if (event.twoBtn) {
            dialog!!.setPositiveButton(ResourceUtils.getString(context, R.string.do_delete)) { onConfirmDeleteClick(it) }
            dialog!!.setNegativeButton(ResourceUtils.getString(context, R.string.cancel)) { onCancelDeleteClick(it) }
        } else {
            dialog!!.setPositiveButton(ResourceUtils.getString(context, R.string.know)) { onKnowClick(it) }
        }
        dialog!!.show()
    }
}
