/*
 * Runs the password-reset screen: the user enters a phone number, asks for an SMS code, types the
 * code and the new password twice, and submits. requestSmsCode stores the server's reset request
 * in AccountManager2, and checkData, the text watcher and submitFun all read that stored request
 * back, so a code must be requested before a submit can go through. A sixty-second countdown, held
 * in countdownSeconds and countdownDisposable, keeps the code button disabled between requests.
 * submitFun first verifies the code and then, only if that works, sends the new password under the
 * same request id.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.BeepSettingActivity
import ak.im.module.Server
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.BadgeManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RoundImageView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import com.alibaba.fastjson.JSON
import io.reactivex.Flowable
import ak.im.event.ToastEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import ak.im.R
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

class BonchatForgetPwdActivity : SlideBaseActivity() {

    /**
     * Number of failed code requests on this screen. It starts at 0, is raised only in
     * requestSmsCode's error path, and is passed with every later request.
     */
    var smsSendCount: Int = 0
    /**
     * Holds 60 whenever no countdown is running. The text watcher uses that value to decide
     * whether it may touch the code button.
     */
    private var countdownSeconds = 60
    private var countdownDisposable: Disposable? = null

    /**
     * Sets the code button's enabled state only when it differs from the wanted one. An empty txt
     * leaves the current label, so changeCodeBtnColor(false) disables the button without changing
     * its text.
     */
    fun changeCodeBtnColor(canClick: Boolean, txt: String = "") {
        val btn = findViewById<CustomTextView>(R.id.get_code)
        if (btn.isEnabled != canClick) {
            btn.isEnabled = canClick
        }
        if (txt.isNotEmpty()) {
            btn.text = txt
        }
    }

    /**
     * Returns true when anything is missing: no stored reset request or request id, or any of the
     * four fields blank after trimming. submitFun goes on only when this returns false.
     */
    fun checkData(): Boolean {
        val reqData = AccountManager2.getInstance().getmReqsetPwdData()
        val requestId = reqData?.reqId
        val phone = findViewById<ClearEditText>(R.id.phone_input).text.trim()
        val code = findViewById<ClearEditText>(R.id.code_Input).text.trim()
        val pwd1 = findViewById<ClearEditText>(R.id.new_pwd_1).text.trim()
        val pwd2 = findViewById<ClearEditText>(R.id.new_pwd_2).text.trim()
        return requestId.isNullOrEmpty() ||
                phone.isEmpty() || code.isEmpty() || pwd1.isEmpty() || pwd2.isEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request code 25 that carries data is read. The country is stored
        // and the label is redrawn only when countryNumber is present.
        if (resultCode == Activity.RESULT_OK && requestCode == 25 && data != null) {
            val countryNumber = data.getStringExtra("countryNumber")
            val countryName = data.getStringExtra("countryName")
            val countryRegion = data.getStringExtra("countryRegion")
            if (countryNumber != null) {
                Log.d("lwxcode", countryNumber)
                AccountManager2.getInstance().setCountryDate(countryNumber, countryName, countryRegion)
                showCountryName()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonchat_forget_pwd)
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<CustomTextView>(R.id.beep_set_btn).setOnClickListener { startActivity(Intent(this@BonchatForgetPwdActivity, BeepSettingActivity::class.java)) }
        findViewById<CustomTextView>(R.id.country_code_name).setOnClickListener { AkeyChatUtils.startSelectCountry(this@BonchatForgetPwdActivity) }
        // For a feedback login on an app that has already logged in, choosing a server needs a
        // full restart through quiteFeedbackRestart; otherwise the enterprise chooser opens.
        findViewById<LinearLayout>(R.id.beep_choose_server_layout).setOnClickListener {
            if (AccountManager2.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
                quiteFeedbackRestart()
            } else {
                AkeyChatUtils.startChooseEnterpriseActivity(this@BonchatForgetPwdActivity, "scan_server")
            }
        }
        findViewById<CustomTextView>(R.id.get_code).setOnClickListener {
            //发送验证码
            requestSmsCode(getValidPhone())
        }
        findViewById<CustomTextView>(R.id.confirm_btn).setOnClickListener { submitFun() }
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.new_pwd_1), findViewById<ImageView>(R.id.displayHideSwitchS))
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.new_pwd_2), findViewById<ImageView>(R.id.displayHideSwitchC))
        // Sets the country label and a phone passed in by the caller before the watcher is
        // attached, so the code button starts enabled only if that phone is non-empty.
        showCountryName()
        val phone = intent.getStringExtra("phone")
        findViewById<ClearEditText>(R.id.phone_input).setText(phone)
        val phoneLen = findViewById<ClearEditText>(R.id.phone_input).text.length
        changeCodeBtnColor(phoneLen > 0)
        // One watcher is shared by all four inputs. Any edit recomputes whether confirm is
        // allowed: all four fields must be non-empty and a reset request must already be stored.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                var canClick = false
                if (s != null) {
                    canClick = findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty()
                            && findViewById<ClearEditText>(R.id.code_Input).text.isNotEmpty()
                            && findViewById<ClearEditText>(R.id.new_pwd_1).text.isNotEmpty()
                            && findViewById<ClearEditText>(R.id.new_pwd_2).text.isNotEmpty()
                            && AccountManager2.getInstance().getmReqsetPwdData() != null
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = canClick
                    changeBtnColor()
                    // The code button is re-enabled from the phone length only while no countdown
                    // is running. Otherwise typing would unlock it in the middle of the sixty
                    // seconds.
                    if (countdownSeconds == 60) {
                        val phoneLen = findViewById<ClearEditText>(R.id.phone_input).text.length
                        changeCodeBtnColor(phoneLen > 0)
                    }
                }
            }
        }
        findViewById<ClearEditText>(R.id.phone_input).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.code_Input).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.new_pwd_2).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.new_pwd_1).addTextChangedListener(textWatcher)
    }


    /**
     * Each tick sleeps one second on an io thread, lowers countdownSeconds and hands the new value
     * to the main thread. The label reads 59, 58 and so on. At 0 the button is re-enabled with the
     * resend text, and resetCountdown disposes the timer and puts the counter back to 60.
     */
    private fun startCountdown() {
        countdownSeconds = 60
        changeCodeBtnColor(false)
        countdownDisposable = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map {
                    Thread.sleep(1000)
                    --countdownSeconds
                }//进行大量操作后切回主线程
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { aLong ->
                    val btnTxt: String
                    if (aLong == 0) {
                        btnTxt = ResourceUtils.getString(context, R.string.bonchat_register_send_sms_again)
                        changeCodeBtnColor(true, btnTxt)
                        resetCountdown(true)
                    } else {
                        changeCodeBtnColor(false, aLong.toString())
                    }
                }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Reads the current server again on every resume and shows its enterprise id and logo, with a
     * default drawable when there is no logo. The view is left unchanged when there is no server.
     */
    override fun onResume() {
        super.onResume()
        val serverInfo: Server? = AccountManager2.getInstance().server
        if (serverInfo != null) {
            findViewById<CustomTextView>(R.id.server_name_txt).text = serverInfo.enterpriseId
            Log.i(TAG, "serverInfo.enterpriseLogo " + serverInfo.enterpriseLogo)
            GlideImageManager.getInstance().displayLogoImage(serverInfo.enterpriseLogo, R.drawable.ic_default_server, findViewById<RoundImageView>(R.id.server_name_img))
        }
    }

    /**
     * Asks for confirmation first. On accept it clears the stored plain and encrypted passwords,
     * ends feedback login, saves the login config and clears the badge. It then starts the app's
     * launch intent with CLEAR_TOP and kills its own process; the relaunch is started before the
     * kill.
     */
    fun quiteFeedbackRestart() {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.feedback_restart),
                ResourceUtils.getString(context, R.string.know),
                ResourceUtils.getString(context, R.string.cancel),
                {
                    val accountMgr = AccountManager2.getInstance()
                    accountMgr.setPassword(null)
                    accountMgr.setEncryptedPassword(null)
                    AccountManager2.getInstance().setLoginByFeedBack(false, true)
                    accountMgr.saveLoginConfig(false)
                    iBaseActivity.dismissAlertDialog()
                    val startApp = packageManager.getLaunchIntentForPackage(packageName)
                    if (startApp != null) {
                        startApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(startApp)
                    } else {
                        Log.e(TAG, "restart failed")
                    }
                    BadgeManager.getSingleton().clearBadge(context)
                    //重启后结束原进程
                    Process.killProcess(Process.myPid())
                }
        ) { iBaseActivity.dismissAlertDialog() }
    }

    fun showCountryName() {
        AkeyChatUtils.showCountryName(findViewById<CustomTextView>(R.id.country_code_name), null)
    }

    /**
     * Runs only when checkData finds nothing missing and both passwords match and pass the policy.
     * Confirm stays disabled until the chain ends with either a result or an error.
     */
    fun submitFun() {
        if (!checkData()) {
            if (validatePasswords()) {
                findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = false
                changeBtnColor()
                // The same request id is used for verifying the code and for the reset that
                // follows, so both belong to the request created by requestSmsCode.
                val reqId = AccountManager2.getInstance().getmReqsetPwdData().reqId
                AccountManager2.getInstance().verifySMSCodeForResetPwd(reqId, findViewById<ClearEditText>(R.id.code_Input).text.toString().trim())
                        .subscribeOn(Schedulers.io())
                        .flatMap { data->
                            Log.i(TAG, "submitFun check code result is " + JSON.toJSONString(data))
                            // A verified code (returnCode 0) is replaced by the doResetPwd call. A
                            // rejected code is passed through unchanged, so the subscriber below
                            // handles both outcomes through returnCode and description.
                            if (data.returnCode == 0) {
                                AccountManager2.getInstance().doResetPwd(reqId, findViewById<ClearEditText>(R.id.new_pwd_1).text.toString().trim())
                            } else {
                                Flowable.just(data)
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe({ data ->
                            Log.i(TAG, "submitFun set pwd result is " + JSON.toJSONString(data))
                            iBaseActivity.dismissPGDialog()
                            findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = true
                            changeBtnColor()
                            // Any non-zero code, whether from verification or from the reset, is
                            // shown with the server's own description. Only success closes the
                            // screen.
                            if (data.returnCode != 0) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(data.description))
                            } else {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.bonchat_reset_pwd_success)))
                                finish()
                            }
                        }) { throwable ->
                            iBaseActivity.dismissPGDialog()
                            findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = true
                            changeBtnColor()
                            AkeyChatUtils.logException(throwable)
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.net_err_op_failed)))
                        }
            }
        }
    }

    /**
     * Always cancels the running timer. With resetCounter true it also re-enables the button with
     * the resend text. countdownSeconds goes back to 60 in both cases, which the text watcher
     * reads as no countdown.
     */
    private fun resetCountdown(resetCounter: Boolean) {
        countdownDisposable?.dispose()
        if (resetCounter) {
            changeCodeBtnColor(true, ResourceUtils.getString(context, R.string.bonchat_register_send_sms_again))
        }
        countdownSeconds = 60
    }

    private fun getValidPhone(): String {
        // Spaces are removed before the length check. For example, "138 0013 8000" becomes
        // "13800138000", which has 11 digits and falls within 4..15.
        var phone = findViewById<ClearEditText>(R.id.phone_input).text.toString().trim().replace(" ", "")
        if (phone.length in 4..15) {
            val countryNum = AccountManager2.getInstance().countryCode
            // A non-empty string returned here means the length does not fit the selected country.
            // The number is then dropped without a toast from this method; otherwise it is
            // combined with the country code.
            val exception = AkeyChatUtils.isValidPhoneNumberLength(countryNum, phone, true)
            if (exception.isNotEmpty()) {
                phone = ""
            } else {
                phone = AkeyChatUtils.getWholePhone(countryNum, phone)
            }
        } else {
            // Numbers shorter than 4 or longer than 15 digits after trimming give a toast and an
            // empty result.
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.phone_input_alert)))
            phone = ""
        }
        return phone
    }

    private fun validatePasswords(): Boolean {
        return if (findViewById<ClearEditText>(R.id.new_pwd_1).text.toString().trim() == findViewById<ClearEditText>(R.id.new_pwd_2).text.toString().trim()) {
            val pwd = findViewById<ClearEditText>(R.id.new_pwd_1).text.toString().trim()
            // A positive result means the password failed the policy. That value is used as a
            // string resource id for the log line, while the user sees a fixed hint.
            val checkPwdResult = AKTools.checkAKPwd(pwd)
            if (checkPwdResult > 0) {
                Log.w(TAG, "check password filed:" + getString(checkPwdResult))
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.boxtalk_chech_phone_hint)))
                false
            } else true
        } else {
            Log.i(TAG, "password is different")
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.twice_password_is_different)))
            false
        }
    }

    /**
     * 请求重置密码的短信验证码
     */
    @SuppressLint("CheckResult")
    private fun requestSmsCode(phone: String?) {
        // Both null and the empty string returned by getValidPhone end the method here with no
        // dialog shown.
        if (phone.isNullOrEmpty()) {
            Log.i(TAG, "phone is empty")
            return
        }
        iBaseActivity.showPGDialog(R.string.please_wait)
        AccountManager2.getInstance().getRequestAndSMSCodeForResetPwd(phone, smsSendCount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    iBaseActivity.dismissPGDialog()
                    if (data.returnCode == 0) {
                        // The entered phone is attached to the response before it is stored, so
                        // the saved reset request keeps the number the code was sent to.
                        data.phone = phone
                        AccountManager2.getInstance().setmReqsetPwdData(data)
                        // The countdown runs only when SMS service is supported.
                        // resetCountdown(false) first disposes any earlier timer so that two
                        // timers never lower the same counter.
                        if (AccountManager2.isSupportSmsService()) {
                            resetCountdown(false)
                            startCountdown()
                            changeCodeBtnColor(false)
                        } else {
                            Log.d(TAG, "dont support register")
                        }
                    } else if (data.description == "sign_up_user_exist") {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.message_existed_username)))
                    } else {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(data.description))
                    }
                }) { throwable ->
                    AkeyChatUtils.logException(throwable)
                    // Only network or exception failures raise the counter. A request the server
                    // rejects with a non-zero code leaves it unchanged.
                    smsSendCount++
                    iBaseActivity.dismissPGDialog()
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.net_err_op_failed)))
                    // After an error the button is re-enabled with its current label, so the user
                    // can try again at once.
                    changeCodeBtnColor(true)
                }
    }

    fun changeBtnColor() {}

    companion object{
        const val TAG: String="AddBoxActivity"
    }
}
