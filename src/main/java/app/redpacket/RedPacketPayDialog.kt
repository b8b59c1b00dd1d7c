/*
 * Shows a fixed-size, centred popup where the user enters a payment password for a given sum, with
 * the account balance taken from PayDialogParams. Creating an instance shows the popup at once:
 * init runs initPopup, which builds the EasyPopup, fills its views through setupViews and shows it
 * over the activity's window. containerView is the popup's content view, so every view lookup
 * depends on popup being assigned first. A completed password goes to doPay, and the caller
 * reports the outcome through handleResult.
 */
package app.redpacket

import ak.im.ui.view.CustomTextView
import ak.im.ui.view.PasswordView
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zyyoona7.popup.EasyPopup
import com.noober.background.view.BLButton
import kotlinx.android.extensions.LayoutContainer
import ak.im.R
import ak.im.utils.ViewUtils

/**
 * The constructor is private, so instances come only from newInstance. Building one also displays
 * the popup.
 */
class RedPacketPayDialog private constructor(
    private val mActivity: Activity,
    private val mSum: String,
    private val checkRedPocket: PayDialogParams,
    private val doPay: (String) -> Unit
) :
    PayDialog,
    LayoutContainer {
    companion object {
        @JvmStatic
        fun newInstance(
            activity: Activity,
            sum: String,
            checkRedPocket: PayDialogParams,
            doPay: (String) -> Unit
        ): RedPacketPayDialog {
            return RedPacketPayDialog(activity, sum, checkRedPocket, doPay)
        }
    }

    /**
     * Stays null until initPopup assigns it. dismiss, handleResult and containerView use safe
     * calls, so they do nothing while it is null.
     */
    private var popup: EasyPopup? = null


    /**
     * popup is declared above this block, so its null initializer runs first. If this block were
     * moved above that declaration, the initializer would run afterwards and reset the built popup
     * to null.
     */
    init {
        initPopup()
    }

    private fun showPayStatus() {
        // Only visibility changes here. A returnCode of 0 reveals the continue-pay layout, and any
        // other code reveals the stop-pay layout.
        if (checkRedPocket.returnCode == 0) {
            ViewUtils.visible(containerView?.findViewById<ConstraintLayout>(R.id.mLayoutContinuePay))
            val balance = containerView!!.findViewById<CustomTextView>(
                R.id.mTVBalance
            ).text
        } else {
            ViewUtils.visible(containerView?.findViewById<ConstraintLayout>(R.id.mLayoutStopPay))
        }
    }

    private fun hideKeyboard(binder: IBinder?) {
        // A null token, for a view with no window, skips the keyboard call.
        if (binder != null) {
            (mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as? InputMethodManager)?.hideSoftInputFromWindow(
                binder,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }


    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        // Runs after popup is assigned, so the containerView dereferences below find a content
        // view.
        showPayStatus()
        containerView!!.findViewById<ImageView>(R.id.mIVClosePay).setOnClickListener {
            popup?.dismiss()
        }
        containerView!!.findViewById<BLButton>(R.id.mBtnConfirm).setOnClickListener {
            popup?.dismiss()
        }
        containerView!!.findViewById<PasswordView>(R.id.mETPWD).setPasswordListener(object :
            PasswordView.PasswordListener {
            override fun passwordChange(text: String?) {

            }

            // Hides the keyboard, then passes the entered password to doPay. The popup stays open
            // until handleResult(true) or dismiss.
            override fun passwordComplete() {
                hideKeyboard(containerView!!.findViewById<PasswordView>(R.id.mETPWD).windowToken)
                doPay(containerView!!.findViewById<PasswordView>(R.id.mETPWD).password)
            }

            override fun keyEnterPress(text: String?, flag: Boolean) {

            }

        })
        // mSum must parse as a float. Otherwise toFloat throws, and construction fails before the
        // popup is shown.
        containerView!!.findViewById<CustomTextView>(R.id.mTVSum)
            .setText(ResourceUtils.getString(mActivity, R.string.x_yuan, mSum.toFloat()))
        // The value is null when data or dcnAmount is null, and that null is passed to the format
        // unchanged.
        val balance = checkRedPocket.data?.dcnAmount?.toFloat()
        val balanceString = ResourceUtils.getString(mActivity, R.string.ylt_account_balance, balance)
        containerView!!.findViewById<CustomTextView>(R.id.mTVBalance).setText(balanceString)
        // The same balance text goes to both status layouts, so whichever one showPayStatus
        // revealed shows it.
        containerView!!.findViewById<CustomTextView>(R.id.mTVBalancePoor).setText(balanceString)
    }

    private fun initPopup() {
        // The size is given in dp and converted by dp2px before being passed to setSize.
        val width = ViewUtils.dp2px(288f, mActivity)
        val height = ViewUtils.dp2px(500f, mActivity)
        val dimColor =
            ContextCompat.getColor(mActivity, R.color.black_33)

        // Dims the background with black_33 at 0.5. The real-size and dismiss listeners do
        // nothing.
        popup = EasyPopup
            .create(mActivity)
            .setContentView(R.layout.pop_send_red_package)
            .setSize(width, height)
            .setOutsideTouchable(false)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setDimColor(dimColor)
            .setDimValue(0.5f)
            .setOnRealWHAlreadyListener { _, _, _, _, _ -> }
            .setOnDismissListener {
            }
            .apply()
        // Must follow apply() so containerView is non-null, and precede showAtLocation so the
        // texts are set when the popup appears.
        setupViews()
        val rootView = mActivity.window.decorView.rootView
        // Centred on the activity's root view with zero offsets.
        popup?.showAtLocation(
            rootView,
            Gravity.CENTER,
            0,
            0
        )
    }

    override fun dismiss() {
        popup?.dismiss()
    }

    override val containerView: View? get() = popup?.contentView

    /**
     * A false result leaves the popup open and the entered password unchanged.
     */
    override fun handleResult(result: Boolean) {
        if (result) {
            popup?.dismiss()
        }
    }
}
