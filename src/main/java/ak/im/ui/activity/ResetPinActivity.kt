/*
 * Collects the account password and a new PIN, checks both locally, then sends the password to
 * AccountManager2 for verification. The check runs on the io scheduler with its result handled on
 * the main thread, and a progress dialog covers the wait. Any failure, local or remote, is shown
 * in one shared hint text. The screen also closes whenever a FinishEvent is posted on the
 * EventBus, for which it registers in onCreate and unregisters in onDestroy.
 */
package ak.im.ui.activity

import ak.im.module.AKTextInputFilter
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import ak.im.event.FinishEvent
import ak.im.utils.ViewUtils
import ak.im.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 重置pin
 */
class ResetPinActivity : SlideBaseActivity() {
    private var titleView: TextView? = null

    private lateinit var mPasswordText: EditText
    private lateinit var mPinText: EditText

    private lateinit var mErrorHintTV: TextView
    private var otherOpIcon: ImageView? = null

    private fun getPassword(): String = mPasswordText.text.toString().trim()

    private fun getPin(): String = mPinText.text.toString().trim()

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Only the IME "done" action submits and is reported as handled; returning false for every
     * other action lets the keyboard apply its default behaviour.
     */
    private fun onPinEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when {
            actionId == EditorInfo.IME_ACTION_DONE -> {
                gotoNext(v)
                true
            }
            else -> false
        }
    }

    /**
     * The same hint view holds every error, so a new message replaces the previous one rather than
     * stacking.
     */
    private fun showError(errorContent: String) {
        mErrorHintTV.text = errorContent
        visible(mErrorHintTV)
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty password, then empty
     * PIN, then a PIN shorter than 6. Both values are trimmed first, so " 12345 " counts as 5
     * characters and gets the short hint, while "123456" goes on to the server check.
     */
    fun gotoNext(view: View) {
        val password = getPassword()
        val pin = getPin()

        when {
            TextUtils.isEmpty(password) -> showError(
                ResourceUtils.getString(
                    context,
                    R.string.login_pwd_empty_hint
                )
            )
            TextUtils.isEmpty(pin) -> showError(
                ResourceUtils.getString(
                    context,
                    R.string.pin_code_empty_hint
                )
            )
            pin.length < 6 -> showError(
                ResourceUtils.getString(
                    context,
                    R.string.pin_code_short_hint
                )
            )
            else -> {
                iBaseActivity.showPGDialog(R.string.verifying_password)
                // the account's password is checked by the server: the screen closes when it holds, else says why not
                AccountManager2.getInstance().checkPassword(password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ r ->
                        iBaseActivity.dismissPGDialog()
                        // A returnCode of 0 is the only success; any other code shows the server's
                        // description text.
                        if (r.result.returnCode == 0) finish() else showError(r.result.description)
                    }, { e ->
                        iBaseActivity.dismissPGDialog()
                        // A failure with no message shows an empty hint.
                        showError(e.message ?: "")
                    })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_pin)

        titleView = find<TextView>(R.id.tv_title_back)
        mErrorHintTV = find<TextView>(R.id.tv_error_hint)
        // INVISIBLE rather than GONE keeps the hint's space in the layout, so showing an error
        // later does not shift the fields.
        mErrorHintTV.visibility = View.INVISIBLE
        mPasswordText = find<EditText>(R.id.et_pwd)
        mPinText = find<EditText>(R.id.et_pin)
        // Caps the PIN at 10 characters; with the 6-character minimum in gotoNext, accepted PINs
        // are 6 to 10 long.
        mPinText.filters = arrayOf(InputFilter.LengthFilter(10), AKTextInputFilter.numberAlphaBetFilter())
        otherOpIcon = find<ImageView>(R.id.iv_other_op)
        ViewUtils.gone(otherOpIcon)

        titleView?.text = ResourceUtils.getString(context, R.string.ca_repeat_pin)
        titleView?.setOnClickListener { v -> onBackClick(v) }

        mPinText.setOnEditorActionListener { v, actionId, event -> onPinEditorAction(v, actionId, event) }

        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: FinishEvent) {
        finish()
    }

    /**
     * Only the exact hidden-text type switches to visible; any other input type, including one set
     * in the layout, falls back to hidden on the first tap.
     */
    fun switchPin(view: View) {
        val pin = getPin()
        if (mPinText.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                or InputType.TYPE_CLASS_TEXT) {
            mPinText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            (view as ImageView).setImageResource(R.drawable.ic_gray_open_eye)
        } else {
            (view as ImageView).setImageResource(R.drawable.ic_gray_close_eye)
            mPinText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }

        if (!TextUtils.isEmpty(pin)) {
            // Moves the cursor to the end again, because replacing the input type can move it
            // away.
            mPinText.setSelection(pin.length, pin.length)//设置光标位置在文字的末尾
        }
    }

    /**
     * Same toggle as switchPin, applied to the password field.
     */
    fun switchPwd(view: View) {
        val password = getPassword()
        if (mPasswordText.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                or InputType.TYPE_CLASS_TEXT) {
            mPasswordText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            (view as ImageView).setImageResource(R.drawable.ic_gray_open_eye)
        } else {
            (view as ImageView).setImageResource(R.drawable.ic_gray_close_eye)
            mPasswordText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }

        if (!TextUtils.isEmpty(password)) {
            mPasswordText.setSelection(password.length, password.length)//设置光标位置在文字的末尾
        }
    }
}
