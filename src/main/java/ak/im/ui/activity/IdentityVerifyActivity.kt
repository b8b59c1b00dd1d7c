/*
 * Asks the user to re-enter their password before opening ChangePhoneActivity, and offers a
 * password reset by SMS. Pressing Done calls gotoNext, which checks the trimmed password on an IO
 * thread and, on success, hands the returned operation token to the next screen and closes this
 * one. The forget-password link, also reachable from the alert after a rejected password, runs
 * requestResetSmsCode, whose reply opens the SMS code screen or an error dialog. Each request
 * shows a progress dialog that both its success and error handlers dismiss.
 */
package ak.im.ui.activity

import ak.im.module.IQException
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.asim.protobuf.Akeychat

import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.event.FinishEvent
import ak.im.utils.gone
import ak.im.utils.invisible
import app.network.NetworkUtils
import ak.im.R
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IdentityVerifyActivity : SlideBaseActivity() {
    private var titleTV: TextView? = null
    private var otherOpView: ImageView? = null
    /**
     * Hidden at start and shown only by showErrorHint for input and check errors; reset-password
     * replies use dialogs instead.
     */
    private lateinit var mErrorHintTV:TextView
    private lateinit var mEditText:EditText
    /**
     * Trimmed, so a password of only spaces counts as empty in gotoNext.
     */
    fun getPassword(): String {
        return mEditText.text.toString().trim()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before any content is set, since a window feature cannot be requested once the
        // content view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_verify)
        titleTV = find(this, R.id.tv_title_back) as TextView
        mErrorHintTV = find(this, R.id.tv_error_hint) as TextView
        invisible(mErrorHintTV)
        mEditText = find(this, R.id.et_pwd) as EditText
        val otherOp = find(this, R.id.iv_other_op) as ImageView
        otherOpView = otherOp
        gone(otherOp)
        titleTV?.apply {
            text = ResourceUtils.getString(this@IdentityVerifyActivity.context, R.string.identity_verifying)
            setOnClickListener { finish() }
        }
        // Only the IME Done action submits; returning false for other actions leaves them to the
        // keyboard's default handling.
        mEditText.setOnEditorActionListener { v, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                gotoNext(v);
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Registered here and unregistered in onDestroy, so a FinishEvent can close this screen
        // for as long as it exists.
        EventBusUtils.register(this)
        val forgetTV = find(this, R.id.forgetPassword) as TextView
        forgetTV.setOnClickListener { view -> requestResetSmsCode(view) }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FinishEvent) {
        finish()
    }
    private fun requestResetSmsCode(view: View) {
        val phone = AccountManager2.getInstance().phone
        // Without a stored phone number nothing happens: no dialog, request or message.
        if (phone == null || phone.isEmpty()) return
        iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))

        // Runs on an IO thread and delivers on the main thread, so both handlers can update
        // dialogs directly.
        AccountManager2.getInstance().getRequestAndSMSCodeForResetPwd(phone, 0)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resetPwdData -> handleResetPwdResponse(resetPwdData) },
                { throwable -> handleResetPwdError(throwable) }
            )
    }
    private fun handleResetPwdResponse(resetPwdData: ResetPwdData) {
        iBaseActivity.dismissPGDialog()
        // Code 0 stores the reply in AccountManager2 before opening the SMS code screen with the
        // for_reset_pwd tag; every other code ends in an error dialog.
        if (resetPwdData.returnCode == 0) {
            AccountManager2.getInstance().setmReqsetPwdData(resetPwdData)
            AkeyChatUtils.startInputSMSCodeActivity(iBaseActivity, "for_reset_pwd")
        } else if (resetPwdData.returnCode == 1) {
            // Code 1 shows the server's description, falling back to the generic server-error text
            // only when it is null.
            if (resetPwdData.description != null)
                hintError(resetPwdData.description)
            else
                hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
        } else if (resetPwdData.returnCode == 2) {
            hintError(ResourceUtils.getString(context, R.string.check_connection))
        } else if (resetPwdData.returnCode == 3) {
            hintError(ResourceUtils.getString(context, R.string.varified_verf_code_fail))
        } else {
            // Any other code, such as 5, shows the description unless it is null or empty, in
            // which case the generic server-error text appears.
            if (resetPwdData.description.isNullOrEmpty()) {
                hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
            } else {
                hintError(resetPwdData.description)
            }
        }
    }
    private fun handleResetPwdError(throwable: Throwable) {
        iBaseActivity.dismissPGDialog()
        // A failed request is reported as a server error when the device still has a physical
        // network, and as a connection problem otherwise.
        if (NetworkUtils.isNetWorkAvailableInPhysical())
            hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
        else
            hintError(ResourceUtils.getString(context, R.string.check_connection))
        Log.i("ModifyPasswordActivity", "getRequestAndSMSCodeForResetPwd failed .reason is " + throwable.message)
    }
    @SuppressLint("CheckResult")
    fun gotoNext(view: View) {
        val password = getPassword()
        // An empty entry is reported inline, and no request or progress dialog is started.
        if (TextUtils.isEmpty(password)) {
            showErrorHint(ResourceUtils.getString(context, R.string.login_pwd_empty_hint))
            return
        }
        iBaseActivity.showPGDialog(R.string.verifying_password)
        AccountManager2.getInstance().checkPassword(password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> handlePasswordCheck(view, response) },
                { throwable -> handlePasswordCheckError(throwable) }
            )
    }

    private fun handlePasswordCheck(view: View, response: Akeychat.PasswordCheckResponse) {
        iBaseActivity.dismissPGDialog()
        // Only return code 0 lets the user continue; the opToken goes in the token_key extra and
        // this screen is finished so Back does not return to it.
        if (response.result.returnCode == 0) {
            val intent = Intent(this@IdentityVerifyActivity, ChangePhoneActivity::class.java)
            intent.putExtra("token_key", response.opToken)
            startActivity(intent)
            finish()

        } else {
            // On rejection the keyboard is closed and the server's description is shown in an
            // alert that offers a password reset.
            iBaseActivity.closeInput(view)
            showAlert(response.result.description)
        }
    }

    private fun handlePasswordCheckError(throwable: Throwable) {
        iBaseActivity.dismissPGDialog()
        // IQException errors go to the shared AkeyChatUtils handler; any other error is shown
        // inline with its message, or the generic server-error text when it has none.
        if (throwable is IQException) {
            AkeyChatUtils.handleIQException(throwable)
        } else {
            showErrorHint(throwable.message ?: ResourceUtils.getString(context, R.string.server_error_try_later))
        }
    }
    private fun showErrorHint(hint:String){
        mErrorHintTV.text = hint
        visible(mErrorHintTV)
    }
    /**
     * The positive button re-clicks the forgetPassword view, so it runs the same
     * requestResetSmsCode path as tapping the link; the negative button only closes the dialog.
     */
    fun showAlert(str: String) {
        iBaseActivity.showAlertDialog(str,
            ResourceUtils.getString(context, R.string.forget_pwd),
            ResourceUtils.getString(context, R.string.cancel),
            {
                iBaseActivity.dismissAlertDialog()
                (find(this, R.id.forgetPassword) as TextView).performClick()
            }
        ) { iBaseActivity.dismissAlertDialog() }
    }

    /**
     * Unlike showErrorHint, reports through a one-button dialog; every reset-password failure uses
     * it.
     */
    fun hintError(des: String) {
        iBaseActivity.showAlertDialog(des) {
            iBaseActivity.dismissAlertDialog()
        }
    }

    // Toggles the password field between masked and visible input
    fun switchPwd(view: View) {
        // Read before the input type changes so the cursor can be put back at the end of the text
        // afterwards.
        val pwd = getPassword()
        // Only the exact masked class-plus-variation value counts as hidden; any other input type
        // is switched to masked, and the eye icon is updated to match.
        if (mEditText.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            mEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            (view as ImageView).setImageResource(R.drawable.ic_gray_open_eye);
        } else {
            (view as ImageView).setImageResource(R.drawable.ic_gray_close_eye);
            mEditText.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        if (!TextUtils.isEmpty(pwd)) {
            mEditText.setSelection(pwd.length, pwd.length)
        }
    }
}
