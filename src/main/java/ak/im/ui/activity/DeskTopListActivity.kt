/*
 * Lists the account's desktop sessions and lets the user end one, toggle push muting while a
 * desktop is active, and open a hint popup. onCreate wires the list and buttons, and refreshList
 * builds the adapter from AccountManager2's desktop status infos, switching between the list and
 * an empty-state layout. onResume rebuilds the notification area each time the screen returns. The
 * ring icon's click sends a property change to the server off the main thread and updates local
 * state only on a "success" reply. Event bus registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package ak.im.ui.activity

import app.adapter.DesktopStatusAdapter
import ak.im.NewManageOnlineDeviceActivity
import ak.im.event.ShowContactsEvent
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.DesktopSessionManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.settings.MessageNoticeSettingActivity
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RoundedBackgroundDrawable
import ak.im.utils.AutoSizeUtils2
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Akeychat

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DeskTopListActivity : SlideBaseActivity() {

    /**
     * Replaced by a new adapter on each refreshList call that finds infos; stays null while the
     * list is empty.
     */
    var deskTopListAdapter: DesktopStatusAdapter? = null

    // 提示或消息铃铛
    private fun updateNotifyViews() {
        // Both conditions must hold to show the ring controls; if either fails, the ring, its hint
        // and the hint icon are hidden and the system notification row is shown instead.
        if (AccountManager2.getInstance().isNormalMessageSwitch() && iBaseActivity.isAllowSendNotification()) {// 正常收发形态
            findViewById<ImageView>(R.id.ring_icon).visible()
            findViewById<CustomTextView>(R.id.ring_hint).visible()
            updateRingIcon()
            findViewById<LinearLayout>(R.id.system_notify_layout).gone()
        } else {// 仅显示消息形态
            findViewById<ImageView>(R.id.ring_icon).gone()
            findViewById<CustomTextView>(R.id.ring_hint).gone()
            findViewById<ImageView>(R.id.ring_hint_icon).gone()
            findViewById<LinearLayout>(R.id.system_notify_layout).visible()
            // Set again on every call that takes this branch, replacing the previous listener.
            findViewById<LinearLayout>(R.id.system_notify_layout).setOnClickListener {
                startActivity(Intent(this, MessageNoticeSettingActivity::class.java))
            }
        }
    }

    /**
     * True shows the muted ring, hint 1 and the hint icon that opens the popup; false shows the
     * normal ring and hint 2 and hides that icon.
     */
    private fun updateRingIcon() {
        if (AccountManager2.getInstance().isClosePushWhenDesktopActive()) {
            findViewById<ImageView>(R.id.ring_icon).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.desktop_ring_no))
            findViewById<CustomTextView>(R.id.ring_hint).text = ResourceUtils.getString(context, R.string.desktop_hint_1)
            findViewById<ImageView>(R.id.ring_hint_icon).visible()
        } else {
            findViewById<ImageView>(R.id.ring_icon).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.desktop_ring))
            findViewById<CustomTextView>(R.id.ring_hint).text = ResourceUtils.getString(context, R.string.desktop_hint_2)
            findViewById<ImageView>(R.id.ring_hint_icon).gone()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(ak.im.R.layout.activity_destop_list)
        EventBusUtils.register(this)

        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }

        // The layout manager is set before refreshList attaches an adapter.
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)

        refreshList()

        findViewById<ImageView>(R.id.ring_hint_icon).setOnClickListener {
            showPrivacyPopupWindow()
        }

        findViewById<ImageView>(R.id.ring_icon).setOnClickListener {
            // The server call runs on a background thread; uiThread hops back to update views.
            doAsync {
            // Both branches send the same property name and differ only in the flag stored
            // locally: a current false becomes true, and a current true becomes false.
            if (!AccountManager2.getInstance().isClosePushWhenDesktopActive()) {
                val result = UserManager.getInstance().setMyPropertiesToServer("close_push_when_desktop_active")
                Log.i("DeskTopListActivity", "updateClosePushWhenDeskTopActive result is ${result}")
                // Any reply other than "success", null included, is only logged, and the flag and
                // icon stay as they were.
                if ("success" == result) uiThread {
                    DesktopSessionManager.getInstance().updateClosePushWhenDeskTopActive(true)
                    updateRingIcon()
                }
            } else {
                val result = UserManager.getInstance().setMyPropertiesToServer("close_push_when_desktop_active")
                Log.i("DeskTopListActivity", "updateClosePushWhenDeskTopActive result is ${result}")
                if ("success" == result) uiThread {
                    DesktopSessionManager.getInstance().updateClosePushWhenDeskTopActive(false)
                    updateRingIcon()
                }
            }
            }
        }

        findViewById<CustomTextView>(R.id.manage_other).setOnClickListener {
            toManager()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventBusUtils.unregister(this)
    }


    override fun onResume() {
        super.onResume()
        // Running here rather than only in onCreate picks up changes made in
        // MessageNoticeSettingActivity or in notification permission when the user returns.
        updateNotifyViews()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ShowContactsEvent) {

    }

    fun refreshList() {
        // With infos present, manage_other is hidden. With none, the empty layout shows, and
        // manage_other appears only if showManageOther is true.
        if (AccountManager2.getInstance().getDesktopStatusInfos().size > 0) {
            findViewById<RecyclerView>(R.id.list).visible()
            // A fresh adapter is built from the current infos, so after a kick the removed session
            // no longer appears.
            deskTopListAdapter = DesktopStatusAdapter(this, AccountManager2.getInstance().getDesktopStatusInfos())
            findViewById<RecyclerView>(R.id.list).setAdapter(deskTopListAdapter)
            findViewById<LinearLayout>(R.id.default_show).gone()
            findViewById<CustomTextView>(R.id.manage_other).gone()
        } else {
            findViewById<RecyclerView>(R.id.list).gone()
            findViewById<LinearLayout>(R.id.default_show).visible()
            if (AccountManager2.getInstance().showManageOther) {
                findViewById<CustomTextView>(R.id.manage_other).visible()
            } else {
                findViewById<CustomTextView>(R.id.manage_other).gone()
            }
        }
    }

    /**
     * Builds a bottom dialog offering to log out the given desktop session or cancel.
     */
    fun showDealDialog(resource: Akeychat.DesktopStatusInfo) {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(ak.im.R.layout.desktop_bottom_dialog, null)
        view.findViewById<TextView>(R.id.login_out).setOnClickListener {
            doAsync {

                // kickDeskTop runs off the main thread; true dismisses and refreshes the list,
                // false only dismisses.
                if (AccountManager2.getInstance().kickDeskTop(resource)) {
                    uiThread {
                        dialog.dismiss()
                        refreshList()
                    }
                } else {
                    uiThread {
                        dialog.dismiss()
                    }
                }
            }
        }

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(view)
        // Touching outside does not close the dialog, so only the two buttons dismiss it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // Window attributes are changed after show(): bottom gravity, transparent background, full
        // width and wrap height.
        val win = dialog.window
        val lp = win?.attributes
        if (lp != null) {
            lp.gravity = Gravity.BOTTOM
        }
        win?.setBackgroundDrawableResource(android.R.color.transparent)
        win?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun showPrivacyPopupWindow() {
        val privacyStateText = TextView(this)
        privacyStateText.text = ResourceUtils.getString(context, R.string.desktop_hint_5)

        val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        privacyStateText.layoutParams = layoutParams
        // Padding values are raw pixels, not dp.
        privacyStateText.setPadding(10, 5, 10, 30)
        privacyStateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.toFloat())
        privacyStateText.setTextColor(Color.WHITE)

        val screenWidth = AutoSizeUtils2.getScreenWidth(this)
        // remained is the space from the hint icon's right edge to the screen edge, e.g. screen
        // 1080, left 900, width 60 gives 120.
        val distanceToLeft = findViewById<ImageView>(R.id.ring_hint_icon).width + findViewById<ImageView>(R.id.ring_hint_icon).left
        val remained = screenWidth - distanceToLeft
        val privacyStateTextBg: RoundedBackgroundDrawable = RoundedBackgroundDrawable(remained)
        privacyStateText.background = privacyStateTextBg

        privacyStateText.maxLines = 3

        val popupWindow = PopupWindow(privacyStateText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.isTouchable = true
        val dw = ColorDrawable(0x0)
        popupWindow.setBackgroundDrawable(dw)

        // The view is not laid out yet, so it is measured unconstrained to get the height used in
        // yoff.
        privacyStateText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val measuredHeight = privacyStateText.measuredHeight

        // Half of 175dp in pixels, applied as a leftward shift, e.g. at density 2 dip(175)=350, so
        // the popup moves 175px left.
        val xoff = dip(175) / 2
        // The negative offset lifts the popup above the anchor by three icon heights plus its own
        // height, e.g. icon 48 and text 120 give -264.
        val yoff = -findViewById<ImageView>(R.id.ring_hint_icon).measuredHeight * 3 - measuredHeight

        popupWindow.isOutsideTouchable = true
        // Together with the transparent background set earlier, this lets a tap outside or the
        // back key dismiss the popup.
        popupWindow.isFocusable = true
        popupWindow.showAsDropDown(findViewById<ImageView>(R.id.ring_hint_icon), -xoff, yoff)
    }

    /**
     * Reached from the manage_other button, which is visible only in the empty state when
     * showManageOther is true.
     */
    fun toManager() {
        startActivity(Intent(this, NewManageOnlineDeviceActivity::class.java))
    }

    companion object
}
