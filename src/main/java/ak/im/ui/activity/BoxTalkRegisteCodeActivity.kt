/*
 * Drives the SMS code step of sign-up. On open it shows the app name, the enterprise id and the
 * phone the code went to, and starts a 60-second countdown that keeps the resend button disabled.
 * Resend refreshes the server info, asks AccountManager2 for a new request, stores the result and
 * restarts the countdown. Continue checks the typed code against the stored request id and opens
 * BoxTalkRegisterPwdActivity when it passes. Network work runs on io threads and view updates run
 * on the main thread, and timerDisposable is the one timer shared by the countdown methods.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import app.network.NetworkUtils
import ak.im.R
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

/**短信验证码Activity**/
class BoxTalkRegisteCodeActivity : SlideBaseActivity() {
    /**
     * Only one countdown subscription is kept, so the old one must be disposed before
     * startCountdown overwrites it.
     */
    private  var timerDisposable: Disposable? = null
    /**
     * This is passed to getRequestIdBeforeSign as the send count. It grows only when a request
     * fails.
     */
    var smsSendCount = 0
    private var countdownSeconds = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_input_code)
        // Either extra may be null. The resend path turns null into empty strings, because
        // requestVerificationCode takes non-null parameters.
        val phone = intent.getStringExtra("phone")
        val purePhone = intent.getStringExtra("purePhone")

        findViewById<CustomTextView>(R.id.app_name).text = ResourceUtils.getString(context, R.string.signup_btn) +
                ResourceUtils.getString(context, R.string.app_name)
        findViewById<CustomTextView>(R.id.enterprise_id).text = ResourceUtils.getString(context, R.string.login_server_id) +
                AccountManager2.getInstance().server.enterpriseId
        findViewById<CustomTextView>(R.id.smsSendHint).text = ResourceUtils.getString(context,
                R.string.sms_code_had_sent_hint,
                "+${AccountManager2.getInstance().countryCode} ${AkeyChatUtils.getNewDisplayPhone(AccountManager2.getInstance().countryCode, phone)}")

        startCountdown()

        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener { v -> onSignContinueClick(v) }
        // Continue starts disabled. The watcher below enables it once the input holds at least one
        // character, and each edit also clears the earlier error text.
        findViewById<CustomTextView>(R.id.sign_continue).isEnabled = false
        findViewById<ClearEditText>(R.id.smsCodeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<CustomTextView>(R.id.sign_continue).isEnabled =
                        findViewById<ClearEditText>(R.id.smsCodeInput).text.isNotEmpty()
                findViewById<CustomTextView>(R.id.phone_error).text = ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<CustomTextView>(R.id.obtainSMSCode).setOnClickListener { v -> onObtainCodeClick(phone, purePhone, v) }
        findViewById<CustomTextView>(R.id.back).setOnClickListener { v -> onBackClick(v) }
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    private fun onObtainCodeClick(phone: String?, purePhone: String?, view: View?) {
        requestVerificationCode(phone ?: "", purePhone ?: "")
    }

    private fun onSignContinueClick(view: View?) {
        val code = findViewById<ClearEditText>(R.id.smsCodeInput).text.toString()
        verifySmsCode(code)
    }


    @SuppressLint("CheckResult")
    private fun requestVerificationCode(phone: String, purePhone: String) {
        // Both hint lines are cleared first, so text from an earlier attempt is not left beside
        // the new result.
        findViewById<CustomTextView>(R.id.request_hint).text = ""
        findViewById<CustomTextView>(R.id.phone_error).text = ""
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // With no physical network, the progress dialog just shown is closed, an alert is shown,
        // and no request is sent.
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            getIBaseActivity().dismissPGDialog()
            getIBaseActivity().showAlertDialog(
                    ResourceUtils.getString(context, R.string.please_check_your_network_configure)) { v: View -> onRequestNetworkAlertDismiss(v) }
            return
        }
        var isCancelTimer: Boolean = false
        // The returned server is saved only when its error code is -1. The sign-up request below
        // runs in either case.
        AKCDiscoverManager.getInstance().getServer(AccountManager2.getInstance().serverId, 2, {
            if (it.error.code == -1)
                AccountManager2.getInstance().setAndSaveServerInfo(it.server)
            AccountManager2.getInstance().getRequestIdBeforeSign(phone, smsSendCount, purePhone)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        isCancelTimer = true
                        getIBaseActivity().dismissPGDialog()
                        if (result.returnCode == 0) {
                            // A returnCode of 0 stores the result with the phone even when sMsCode
                            // is not 0. The send hint is shown only when sMsCode is also 0.
                            if (result.getsMsCode() == 0)//发送验证码成功
                                findViewById<CustomTextView>(R.id.request_hint).text = result.description
                            result.phone = phone
                            AccountManager2.getInstance().setReqSignUpResult(result)
                            // resetSendCodeButton disposes the running timer before startCountdown
                            // replaces it, so two timers never write to the button label.
                            if (AccountManager2.isSupportSmsService()) {
                                resetSendCodeButton()
                                startCountdown()
                                findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = false
                            } else {
                                Log.d("BoxTalkRegisteCodeActivity", "dont support register")
                            }
                        } else {
                            // A nonzero returnCode only shows the description and leaves the
                            // countdown and button as they were.
                            findViewById<CustomTextView>(R.id.phone_error).text = result.description
                        }
                    }) {
                        isCancelTimer = true
                        it.printStackTrace()
                        // On failure the send count grows and resend is enabled at once, so the
                        // user can retry without waiting.
                        smsSendCount++
                        getIBaseActivity().dismissPGDialog()
                        findViewById<CustomTextView>(R.id.phone_error).text = ResourceUtils.getString(context, R.string.net_err_op_failed)
                        findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = true
                    }
        })
    }

    private fun onRequestNetworkAlertDismiss(v: View) {
        getIBaseActivity().dismissAlertDialog()
    }


    @SuppressLint("CheckResult")
    private fun verifySmsCode(code: String) {
        // The network is checked before any dialog is shown or any error text is cleared.
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            getIBaseActivity().dismissPGDialog()
            getIBaseActivity().showAlertDialog(
                    ResourceUtils.getString(context, R.string.please_check_your_network_configure)) { v: View -> onVerifyNetworkAlertDismiss(v) }
            return
        }
        findViewById<CustomTextView>(R.id.phone_error).text = ""
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // Each successful send replaces this stored result, so the code is checked against the
        // latest request id.
        val reqResult = AccountManager2.getInstance().reqSignUpResult
        var isCancelTimer: Boolean = false
        AccountManager2.getInstance().verifySMSCodeForSignUp(reqResult.reqId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    getIBaseActivity().dismissPGDialog()
                    isCancelTimer = true
                    // Continue is enabled again on every outcome. On success this activity
                    // finishes after opening the password screen.
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled = true
                    if (result.returnCode == 0) {
                        Log.d("BoxTalkRegisteCodeActivity", "check code success")
                        startActivity(Intent(this@BoxTalkRegisteCodeActivity,
                            BoxTalkRegisterPwdActivity::class.java))
                        finish()
                    } else {
                        findViewById<CustomTextView>(R.id.phone_error).text = result.description
                    }
                }) {
                    isCancelTimer = true
                    getIBaseActivity().dismissPGDialog()
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled = true
                    Log.e("BoxTalkRegisteCodeActivity", "check code error ,message is ${it.message}")
                    findViewById<CustomTextView>(R.id.phone_error).text =
                            ResourceUtils.getString(context, R.string.net_err_op_failed)
                }
    }

    private fun onVerifyNetworkAlertDismiss(v: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    /**
     * Worked example: countdownSeconds is reset to 60 and interval fires at once. Map then sleeps
     * one second on an io thread and returns 59, so the button shows the get_sms_again text with
     * 59. Later values follow about once a second, down to 0.
     */
    internal fun startCountdown() {
        countdownSeconds = 60
        findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = false
        timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS).
                observeOn(Schedulers.io()).
                map {
                    Thread.sleep(1000L)
                    --countdownSeconds
                }.
                observeOn(AndroidSchedulers.mainThread()).
                subscribe {
                    // At 0 the button gets its normal label back and is enabled.
                    // resetSendCodeButton then disposes the timer, so no negative values are
                    // shown.
                    if (it != 0)
                        findViewById<CustomTextView>(R.id.obtainSMSCode).text =
                                ResourceUtils.getString(context, R.string.get_sms_again, it)
                    else {
                        val view = findViewById<CustomTextView>(R.id.obtainSMSCode)
                        view.text = ResourceUtils.getString(view.context, R.string.get_verify_code)
                        view.isEnabled = true
                        resetSendCodeButton()
                    }
                }
    }

    internal fun resetSendCodeButton() {
        timerDisposable?.dispose()
        val view = findViewById<CustomTextView>(R.id.obtainSMSCode)
        view.text = ResourceUtils.getString(view.context, R.string.get_verify_code)
        view.isEnabled = true
    }

    override fun onDestroy() {
        // Disposing the timer stops its subscriber from touching the views of a destroyed
        // activity.
        timerDisposable?.dispose()
        super.onDestroy()
    }

    companion object

}
