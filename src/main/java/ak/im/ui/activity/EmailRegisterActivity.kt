/*
 * Runs the screen for signing up with an email address after a phone number has been entered,
 * asking the server for a verification code and then checking the code the user types. The
 * get_code button validates the email and calls requestVerifyCode, which stores the server's reply
 * in AccountManager2.reqSignUpResult and starts a countdown that keeps the button disabled. The
 * sign_continue button sends the typed code with that stored reqId through verifySmsCode and opens
 * BoxTalkRegisterPwdActivity on success. One text watcher on both inputs keeps the two buttons'
 * enabled state and colour in step with the form. The countdown subscription is shared state: its
 * disposed flag decides whether typing may re-enable get_code, and onDestroy disposes it.
 */
package ak.im.ui.activity

import ak.im.BeepSettingActivity
import ak.im.event.ToastEvent
import ak.im.event.TypeHolder
import ak.im.R
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.HashMap
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EmailRegisterActivity : SlideBaseActivity() {
    val TAG: String = "EmailRegisterActivity"

    /**
     * Holds the running countdown; null before the first countdown and disposed once the countdown
     * reaches 0 or the screen is destroyed.
     */
    private var countdownSubscription: Disposable? = null
    /**
     * Written by tickCountdown on an io thread and reset on the main thread by startCountdown and
     * resetCodeButton.
     */
    @Volatile
    private var countdownSeconds = 60
    /**
     * Passed to getRequestIdBeforeSign with each code request and raised by one each time a
     * request ends in an error.
     */
    var smsSendCount = 0

    //phone
    var wholePhone = ""
    //purphone
    var purPhone = ""
    /**
     * Continue is allowed only with a non-empty email, a non-empty code and a stored sign-up
     * reply, so no code can be checked before a code request has succeeded.
     */
    private fun isFormValid(): Boolean {
        return   (findViewById<ClearEditText>(R.id.accountInput).getText().length > 0)
            && (findViewById<ClearEditText>(R.id.codeInput).getText().length > 0)&&AccountManager2.getInstance().reqSignUpResult != null
    }

    /**
     * Resets the counter, disables get_code and starts a one-second interval. Example: the first
     * tick makes the counter 59 and the button shows the "send again" text with 59. The ticks
     * count down to 0, and at 0 updateCountdownText restores the button.
     */
    private fun startCountdown() {
        countdownSeconds = 60
        changeCodeBtn(false, "")

        countdownSubscription = Flowable.interval(0, 1, java.util.concurrent.TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map(::tickCountdown)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::updateCountdownText)
    }

    /**
     * Sleeps on the io scheduler before decrementing, and returns the value after the decrement,
     * so the first value shown is 59, not 60.
     */
    private fun tickCountdown(it: Long): Int {
        Thread.sleep(1000)
        return --countdownSeconds
    }

    /**
     * At 0 it re-enables get_code with its normal label and calls resetCodeButton, which ends the
     * countdown. Any other value keeps the button disabled and shows the seconds left.
     */
    private fun updateCountdownText(integer: Int?) {
        if (integer == 0) {
            val stringSend = ResourceUtils.getString(context, R.string.get_verify_code)
            val s = ResourceUtils.getString(context, R.string.get_verify_code)

            changeCodeBtn(true, s)
            resetCodeButton(stringSend)
        } else {
            val reset = ResourceUtils.getString(context, R.string.get_sms_again, integer)
            changeCodeBtn(false, reset)
        }
    }

    private fun resetCodeButton(s: String) {
        // Disposing here stops the timer at 0. A disposed subscription is what the text watcher
        // reads as "no countdown running".
        countdownSubscription?.dispose()
        // Disposing happens before re-enabling, so the text watcher already sees the countdown as
        // stopped.
        changeCodeBtn(true, s)
        countdownSeconds = 60
    }

    /**
     * Needs a stored sign-up reply for its reqId and returns without showing the dialog when there
     * is none.
     */
    @SuppressLint("CheckResult")
    private fun verifySmsCode(smsCodeContent: String) {
        if (AccountManager2.getInstance().reqSignUpResult == null) {
            Log.i(TAG, "reqSignUpResult is null")
            return
        }
        iBaseActivity.showPGDialog(R.string.please_wait)
        val reqSignUpResult = AccountManager2.getInstance().reqSignUpResult
        AccountManager2.getInstance().verifySMSCodeForSignUp(reqSignUpResult.reqId, smsCodeContent).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                iBaseActivity.dismissPGDialog()
                // Continue is enabled again and recoloured on every server reply, so the user can
                // retry after a wrong code.
                findViewById<CustomTextView>(R.id.sign_continue).isEnabled = true
                changeBtnColor()
                // Return code 0 is success: it logs a checkpoint, opens the password step and
                // finishes, leaving reqSignUpResult in AccountManager2 for later steps.
                if (it.returnCode == 0) {
                    val dataM: HashMap<String, String> = HashMap()
                    dataM["e"] = "8"
                    dataM["res"] = "0"
                    dataM["tex"] = " email checkCode success"
                    AKCCheckPoint.aliyunLog(dataM, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)

                    Log.d(TAG, "check code success")
                    startActivity(Intent(this, BoxTalkRegisterPwdActivity::class.java))
                    finish()
                } else {
                    val dataM: HashMap<String, String> = HashMap()
                    dataM["e"] =  "8"
                    dataM["res"] =  it.returnCode.toString()
                    dataM["tex"] = " email checkCode failed," + JSON.toJSONString(it)+",email:"+reqSignUpResult.email
                    AKCCheckPoint.aliyunLog(dataM, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(it.description))
                }
            },
            {
                iBaseActivity.dismissPGDialog()

                val dataM: HashMap<String, String> = HashMap()
                dataM["e"] = "8"
                dataM["res"] = "1"
                dataM["tex"] = " email checkCode error,"+it.message+",email:"+reqSignUpResult.email
                AKCCheckPoint.aliyunLog(dataM, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                findViewById<CustomTextView>(R.id.sign_continue).isEnabled = true
                changeBtnColor()
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.net_err_op_failed)))
            }
        )
    }

    /**
     * Empty input returns false without logging. Non-empty input that fails the configured
     * registration pattern is logged as a checkpoint, and then the pattern's result is returned.
     */
    private fun isValidEmail(emailAddress: String):Boolean{
        if (!TextUtils.isEmpty(emailAddress)) {

            if (!(AKCAppConfiguration.registEmailRegEx().matcher(emailAddress).matches())) {
                val dataM: HashMap<String, String> = HashMap()
                dataM["e"] = "8"
                dataM["res"] = "1"
                dataM["tex"] =  "The format of the email is incorrect，"+emailAddress
                AKCCheckPoint.aliyunLog(dataM, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }

            return AKCAppConfiguration.registEmailRegEx().matcher(emailAddress).matches()

        } else {

            return false
        }
    }

    /**
     * Shows the progress dialog, then runs the code request inside the getServer callback. The
     * request takes the full phone, the phone without the country code, the send count and the
     * email.
     */
    @SuppressLint("CheckResult")
    private fun requestVerifyCode(email:String) {
        iBaseActivity.showPGDialog(R.string.please_wait)
        val instance = AKCDiscoverManager.getInstance()
        instance.getServer(AccountManager2.getInstance().serverId, 2  ,{ response -> val stringObservable = AccountManager2.getInstance().getRequestIdBeforeSign(
            wholePhone, smsSendCount, purPhone,email).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            stringObservable.subscribe (
                { result ->
                    Log.i(TAG, "getcode result is " + JSON.toJSONString(result))
                    iBaseActivity.dismissPGDialog()
                    // Return code 0 stores the reply, with phone and email filled in from this
                    // screen, as the shared sign-up state that isFormValid and verifySmsCode
                    // depend on.
                    when (result.returnCode) {
                        0 -> {
                            result.phone = wholePhone
                            result.email = email
                            AccountManager2.getInstance().reqSignUpResult = result
                            // When the SMS service is not supported, the reply is still stored but
                            // no countdown starts, so get_code stays enabled.
                            if (AccountManager2.isSupportSmsService()) {
                                // Disposes any earlier countdown before a new one starts, so two
                                // intervals never drive the same counter.
                                resetCodeButton("")
                                startCountdown()//倒计时
                                changeCodeBtn(false, "")
                                //设置验证码倒计时
                            } else {
                                Log.d(TAG, "dont support register")
                            }
                        }
                        else -> {
                            val dataM: HashMap<String, String> = HashMap()
                            dataM["e"] = "8"
                            dataM["res"] = "1"
                            dataM["tex"] =  " email getCode failed，" + JSON.toJSONString(result)+",email:"+email
                            AKCCheckPoint.aliyunLog(dataM, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)

                            if ((result.description == "sign_up_user_exist")) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.message_existed_username)))
                            } else {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(result.description))
                            }
                        }
                    }
                },
                {
                    AkeyChatUtils.logException(it)
                    smsSendCount++
                    iBaseActivity.dismissPGDialog()
                    changeCodeBtn(true, "")
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.net_err_op_failed)))
                }
            )
        })
    }

    /**
     * Clickable span over the user-policy words: a tap posts a TypeHolder event with a fixed key
     * for another component to handle.
     */
    class UserPolicySpan(private val color: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            EventBusUtils.sendEvent(TypeHolder("62c151646774c20e"))
        }

        /**
         * Draws the span in the given colour without an underline, replacing the grey that covers
         * the whole hint inside this range.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /**
     * Same as UserPolicySpan, but posts the key for the privacy text.
     */
    class UserPrivacySpan(private val color: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            EventBusUtils.sendEvent(TypeHolder("234fr56gce5gc5t5"))
        }
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /**
     * Builds the agreement hint by inserting the two localized terms into a format string, greys
     * the whole text, then colours each term and makes it clickable.
     */
    private fun setupAgreementText() {
        //用户政策
        val str_user_policy = ResourceUtils.getString(context, R.string.str_user_policy)
        //用户隐私
        val str_user_privacy = ResourceUtils.getString(context, R.string.str_user_privacy)
        //格式化协议提示字符串
        val s= ResourceUtils.getString(context, R.string.bonchat_login_agree_head_hint_new,str_user_policy,str_user_privacy)
        val ss = SpannableString(s)
        //全局颜色设置
        ss.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.notice_type_unselect)
            ), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val colored = resources.getColor(R.color.btn_login_beep)
        //用户政策支持跳转
        val statusStartUserPolic = s.indexOf(str_user_policy)
        ss.setSpan(
            UserPolicySpan(
                colored
            ), statusStartUserPolic, statusStartUserPolic + str_user_policy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        //用户隐私支持跳转
        val statusStartPrivacy = s.indexOf(str_user_privacy)
        ss.setSpan(
            UserPrivacySpan(
                colored
            ), statusStartPrivacy, statusStartPrivacy + str_user_privacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is needed for taps on the ClickableSpans to reach onClick.
        findViewById<CustomTextView>(R.id.new_agree_privacy_txt).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CustomTextView>(R.id.new_agree_privacy_txt).text = ss
    }

    /**
     * Colour follows the enabled state, white when enabled and grey when disabled, so it must be
     * called after each change to isEnabled.
     */
    fun changeBtnColor() {
        findViewById<CustomTextView>(R.id.sign_continue).setTextColor(if (findViewById<CustomTextView>(R.id.sign_continue).isEnabled) ContextCompat.getColor(this, R.color.white) else ContextCompat.getColor(this, R.color.bonchat_enable_gray))
    }

    /**
     * An empty txt changes only the enabled state and leaves the current label, which is how
     * callers toggle the button without overwriting the countdown text.
     */
    fun changeCodeBtn(enable:Boolean, txt:String) {
        val get_code = findViewById<CustomTextView>(R.id.get_code)
        if (get_code.isEnabled != enable) {
            get_code.isEnabled = enable
        }
        if (txt.length > 0) {
            get_code.text = txt
        }
    }

    fun initView() {
        // A missing "phone" extra becomes an empty string, and the full number is built from the
        // account's country code.
        purPhone = intent.getStringExtra("phone") ?:""
        wholePhone = AkeyChatUtils.getWholePhone(AccountManager2.getInstance().countryCode, purPhone)
        findViewById<CustomTextView>(R.id.bind_phone_text).text = ResourceUtils.getString(this, R.string.lng_verify_switch_email_subtitle, String.format("+%1\$s %2\$s", AccountManager2.getInstance().countryCode, purPhone))
        findViewById<CustomTextView>(R.id.loginX).text = ResourceUtils.getString(this, R.string.lng_verify_switch_email)
        findViewById<ImageView>(R.id.back).setOnClickListener({
            finish()
        })

        findViewById<CustomTextView>(R.id.get_code).setOnClickListener {
            val accountStr =  findViewById<ClearEditText>(R.id.accountInput).getText().toString().trim()
            if(isValidEmail(accountStr)) {
                requestVerifyCode(accountStr)
            }else{
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.lng_email_invalid))
            }
        }

        // Continue checks the email again and goes ahead only with a non-empty code and a stored
        // sign-up reply; otherwise the click does nothing.
        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener {
            val smsCodeContent = findViewById<ClearEditText>(R.id.codeInput).getText().toString().trim()
            val accountStr =  findViewById<ClearEditText>(R.id.accountInput).getText().toString().trim()
            if(isValidEmail(accountStr)) {
                if (smsCodeContent.length > 0 && AccountManager2.getInstance().reqSignUpResult != null) {
                    verifySmsCode(smsCodeContent)
                }
            }
        }

        findViewById<CustomTextView>(R.id.beep_set_btn).setOnClickListener {
            startActivity(Intent(this, BeepSettingActivity::class.java))
        }

        // One watcher serves both inputs, so any edit re-evaluates the continue button and, when
        // no countdown runs, enables get_code only while the email field is non-empty.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                p0?.let {
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled = isFormValid()
                    changeBtnColor()
                    // While a countdown runs, its subscription is not disposed, so typing does not
                    // re-enable the code button early.
                    if (countdownSubscription?.isDisposed != false) {
                        changeCodeBtn(( findViewById<ClearEditText>(R.id.accountInput).getText().length > 0), "")
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        }
        findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(watcher)
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(watcher)
        // Returns RESULT_OK with no data to the caller and closes this screen.
        findViewById<CustomTextView>(R.id.has_account).setOnClickListener {
            setResult(Activity.RESULT_OK, null)
            finish()
        }
        setupAgreementText()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_register)
        initView()
    }

    /**
     * Stops the interval so its ticks no longer reach this activity's views after it is destroyed.
     */
    override fun onDestroy() {
        countdownSubscription?.dispose()
        super.onDestroy()
    }
}
