/*
 * Lets the signed-in user view, submit or withdraw an account cancellation request. On creation,
 * init wires the views and calls queryCancelInfo, which either shows the no_info panel directly or
 * asks the server and switches between the has_info and no_info panels. A submission needs a
 * reqid: getCode requests an SMS code, stores the returned reqid and starts a 60-second countdown
 * on the send button, and submitCancellation sends reqid, code and reason, then queries again.
 * Server calls run on the io scheduler and their callbacks run on the main thread. The reqid,
 * countdownDisposable and countdownSeconds fields carry state between these calls.
 */
package ak.im.ui.activity.settings

import ak.im.module.AKTextLengthInputFilter
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.ContentEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.ResourceUtils
import ak.smack.QueryCancelUserIQ
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ScrollView
import com.asim.protobuf.Akeychat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.packet.Stanza
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.utils.ViewUtils
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * 账号注销
 */
class CancellationSettingActivity : SlideBaseActivity() {

    /**
     * Stays empty until an SMS code request succeeds. submitCancellation refuses to send while it
     * is empty, and a successful submission sets it back to empty.
     */
    var reqid = ""
    /**
     * Incremented only in onSmsCodeError, once per failed SMS request.
     */
    var smsSendCount = 0 //发送短信的次数
    /**
     * Holds the running countdown subscription so resetSendCodeButton and onDestroy can stop it;
     * each new countdown overwrites it.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * Reset to 60 by startCountdown and decremented once per tick.
     */
    private var countdownSeconds = 60

    /**
     * Unlike onCancelUserResponse, this path does not query the cancellation status again.
     */
    private fun onCancelUserError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.add_new_user_failure))
    }

    private fun onSmsCodeResponse(response: Akeychat.CancelUserSmscodeResponse) {
        iBaseActivity.dismissPGDialog()
        // Only a zero returnCode counts as success. A non-zero code shows the server's description
        // and keeps any earlier reqid.
        if (response.result.returnCode == 0) {
            reqid = response.reqid
            // Disposing any earlier countdown first means two intervals never decrement
            // countdownSeconds at the same time.
            resetSendCodeButton()
            startCountdown()
        } else {
            iBaseActivity.showToast(response.result.description)
        }
    }

    private fun onSmsCodeError(e: Throwable) {
        ++smsSendCount
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.server_excp_sms_send_fail_retry_later))
    }

    //region Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancellation_settings)
        // init looks up views by id, so it must run after setContentView.
        init()
    }

    override fun onDestroy() {
        // Stops the interval so that no tick touches views after the activity is destroyed.
        countdownDisposable?.dispose()
        super.onDestroy()
    }

    //endregion

    //region Event Handlers
    private fun onBackClick(view: View) {
        finish()
    }

    private fun onSendCodeClick(view: View) {
        getCode()
    }

    private fun onConfirmClick(view: View) {
        // The code is sent exactly as typed. The confirm button is enabled only while this field
        // is non-empty.
        submitCancellation(findViewById<ContentEditText>(R.id.input_code).text.toString())
    }

    private fun onCancelClick(view: View) {
        // The dialog's confirm callback calls onCancelConfirmed, which withdraws the pending
        // request and closes the dialog.
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.cancel_setting_one)) { view1 ->
            onCancelConfirmed(
                view1
            )
        }
    }

    private fun onCancelConfirmed(view: View) {
        cancelCancellation()
        iBaseActivity.dismissAlertDialog()
    }

    //endregion

    //region UI Setup
    private fun startCountdown() {
        countdownSeconds = 60
        // The send button stays disabled until onCountdownTick sees zero or resetSendCodeButton
        // runs.
        findViewById<CustomTextView>(R.id.send_verification_code).isEnabled = false
        // The interval emits at once and then every second. Each emission is mapped by tick on an
        // io thread, and the result is shown on the main thread.
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map { tick(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onCountdownTick(it)
            }
    }

    private fun tick(it: Long): Int {
        // Because of this sleep, the first value shown is 59, about a second after the start.
        // Sixty ticks later the value reaches 0.
        Thread.sleep(1000)
        return --countdownSeconds
    }

    private fun onCountdownTick(integer: Int?) {
        // A null or non-zero value puts the remaining seconds into the label. Zero restores the
        // label, re-enables the button, and disposes the interval through resetSendCodeButton.
        if (integer == null || integer != 0) {
            findViewById<CustomTextView>(R.id.send_verification_code).text =
                ResourceUtils.getString(context, R.string.get_sms_again, integer)
        } else {
            findViewById<CustomTextView>(R.id.send_verification_code).apply {
                text = ResourceUtils.getString(context, R.string.get_verify_code)
                isEnabled = true
            }
            resetSendCodeButton()
        }
    }

    fun init() {
        // This runs before the listeners are attached, but its server path only updates views
        // later, in a main-thread callback.
        queryCancelInfo()
        val userMe = UserManager.getInstance().userMe
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            onBackClick(
                it
            )
        }
        findViewById<CustomTextView>(R.id.send_verification_code).setOnClickListener {
            onSendCodeClick(
                it
            )
        }
        findViewById<CustomTextView>(R.id.phone).text =
            AkeyChatUtils.newShowPhone(
                userMe.phone, listOf("", AccountManager2.getInstance().countryCode)
            )
        findViewById<ContentEditText>(R.id.input_code).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // The state is read from the code field itself, not from s, so any non-empty
                    // input enables the button.
                    findViewById<LanButton>(R.id.cancellation_btn).isEnabled =
                        findViewById<ContentEditText>(R.id.input_code).text.isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        findViewById<LanButton>(R.id.cancellation_btn).setOnClickListener { onConfirmClick(it) }
        findViewById<CustomTextView>(R.id.cancel_btn).setOnClickListener { onCancelClick(it) }
        // The reason is limited to 20 characters. The filter's message string is formatted with
        // the same limit.
        findViewById<ContentEditText>(R.id.reason).filters = arrayOf<InputFilter>(
            AKTextLengthInputFilter(
                20, ResourceUtils.getString(context, R.string.code_login_11, 20)
            )
        )
    }

    private fun getCode() {
        iBaseActivity.showPGDialog(R.string.please_wait)
        AccountManager2.getInstance().QueryCancleUserSms()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onSmsCodeResponse(response) },
                { e -> onSmsCodeError(e) }
            )
    }

    private fun queryCancelInfo() {
        // When isOldServer returns false for retryErrorCodes, no query is sent and the no_info
        // panel is shown. The server is asked only when it returns true.
        if (!AccountManager2.getInstance().isOldServer(ActionConstants.retryErrorCodes)) {
            ViewUtils.gone(findViewById<ScrollView>(R.id.has_info))
            ViewUtils.visible(findViewById<ScrollView>(R.id.no_info))

        } else {
            iBaseActivity.showPGDialog(R.string.please_wait)
            AccountManager2.getInstance().QueryCancelUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { stanza -> onQueryCancelInfo(stanza) },
                    { e -> onQueryCancelInfoError(e) }
                )
        }
    }

    private fun onQueryCancelInfo(stanza: Stanza) {
        iBaseActivity.dismissPGDialog()
        // The cast requires the emitted stanza to be a QueryCancelUserIQ. Any other stanza type
        // throws ClassCastException here.
        val iq = stanza as QueryCancelUserIQ
        // Error code "501" ends the screen with a toast before the response body is read.
        if ("501" == iq.errorCode) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.cancel_setting_seven))
            finish()
        } else {
            val response = iq.getmResponse()
            if (response.result.returnCode == 0) {
                // A pending request clears both input fields and shows the has_info panel with the
                // stored reason and time.
                if (response.isApplying) {
                    findViewById<ContentEditText>(R.id.reason).setText("")
                    findViewById<ContentEditText>(R.id.input_code).setText("")
                    ViewUtils.visible(findViewById<ScrollView>(R.id.has_info))
                    ViewUtils.gone(findViewById<ScrollView>(R.id.no_info))
                    // When the reason is null or empty, its label and title are hidden. The text
                    // is still assigned just below.
                    if (response.applyReason == null || response.applyReason.isEmpty()) {
                        ViewUtils.gone(findViewById<CustomTextView>(R.id.reason_has))
                        ViewUtils.gone(findViewById<CustomTextView>(R.id.reason_title))
                    } else {
                        ViewUtils.visible(findViewById<CustomTextView>(R.id.reason_has))
                        ViewUtils.visible(findViewById<CustomTextView>(R.id.reason_title))
                    }
                    findViewById<CustomTextView>(R.id.reason_has).text = response.applyReason
                    try {
                        // Date(Long) treats applyTimestamp as milliseconds since the epoch. If
                        // formatting throws, the raw number is shown instead.
                        val date = DateUtils.date2Str(
                            Date(response.applyTimestamp),
                            "yyyy-MM-dd HH:mm"
                        )
                        findViewById<CustomTextView>(R.id.time).text = date
                    } catch (ex: Exception) {
                        findViewById<CustomTextView>(R.id.time).text =
                            response.applyTimestamp.toString()
                    }
                } else {
                    ViewUtils.gone(findViewById<ScrollView>(R.id.has_info))
                    ViewUtils.visible(findViewById<ScrollView>(R.id.no_info))
                }
            } else {
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.search_failed))
                finish()
            }
        }
    }

    private fun onQueryCancelInfoError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        var message: String
        // A message containing "404" gets the same text as the "501" case. A null, empty or other
        // message gets search_failed. Every path closes the screen.
        if (e.message != null && e.message!!.isNotEmpty()) {
            message = if (e.message!!.contains("404")) {
                ResourceUtils.getString(context, R.string.cancel_setting_seven)
            } else {
                ResourceUtils.getString(context, R.string.search_failed)
            }
        } else {
            message = ResourceUtils.getString(context, R.string.search_failed)
        }
        iBaseActivity.showToast(message)
        finish()
    }

    private fun cancelCancellation() {
        iBaseActivity.showPGDialog(R.string.please_wait)
        // Withdraws the user's pending cancellation request. The response decides whether the
        // panels switch.
        AccountManager2.getInstance().CancelCancelUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onCancelCancellationResponse(response) },
                { e -> onCancelCancellationError(e) })

    }

    private fun onCancelCancellationError(e: Throwable) {
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.cancel_failed))
        iBaseActivity.dismissPGDialog()
    }

    private fun onCancelCancellationResponse(response: Akeychat.CancelUserApplyCancelResponse) {
        iBaseActivity.dismissPGDialog()
        if (response.result.returnCode == 0) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.cancel_success))
            // The panels are switched only when returnCode is zero.
            ViewUtils.gone(findViewById<ScrollView>(R.id.has_info))
            ViewUtils.visible(findViewById<ScrollView>(R.id.no_info))
        } else {
            iBaseActivity.showToast(response.result.description)
        }
    }

    private fun resetSendCodeButton() {
        // Called after a successful SMS request (just before a new countdown), when the countdown
        // reaches zero, and after a successful submission.
        countdownDisposable?.dispose()
        //发送验证码按钮文字、状态
        findViewById<CustomTextView>(R.id.send_verification_code).apply {
            text = ResourceUtils.getString(context, R.string.get_verify_code)
            isEnabled = true
        }
    }

    private fun submitCancellation(code: String) {
        var reason = ""

        if (findViewById<ContentEditText>(R.id.reason).text.toString().isNotEmpty()) {
            reason = findViewById<ContentEditText>(R.id.reason).text.toString()
        }
        // Without a reqid from getCode, a toast asks the user to get an SMS code first, and
        // nothing is sent.
        if (reqid.isEmpty()) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.pls_get_sms_ver_code))
            return
        }
        AccountManager2.getInstance().cancleUser(reqid, code, reason)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onCancelUserResponse(response) },
                { e -> onCancelUserError(e) }
            )
    }

    private fun onCancelUserResponse(response: Akeychat.CancelUserSubResponse) {
        // On failure the server's description is shown and reqid is kept. On success reqid is
        // cleared, so the next submit is refused until a new SMS code is requested.
        if (response.result.returnCode != 0) {
            iBaseActivity.showToast(response.result.description)
        } else {
            resetSendCodeButton()
            reqid = ""
        }
        // Runs whatever the result, so the panels reflect the server's current request state.
        queryCancelInfo()
    }
    //endregion

    companion object
}
