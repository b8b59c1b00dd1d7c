/*
 * Drives a screen where the signed-in user replaces their phone number, using a country picker, a
 * phone field and an SMS code field. getSMSCodeFromServer validates the number and asks
 * AccountManager2 for a change request with the token from the intent. It stores the returned
 * reqId and starts a 60-second countdown that holds the resend button disabled. doVerify then
 * sends reqId, code, number, region and country code. On success it saves the country data and
 * posts FinishEvent, which this activity also receives and uses to close itself.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.AKTextInputFilter
import ak.im.module.IQException
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import com.asim.protobuf.Akeychat
import ak.im.event.FinishEvent
import ak.im.net.ApiObserver
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.Observable
import ak.im.R
import io.reactivex.schedulers.Schedulers
import ak.im.utils.ViewUtils
import java.util.concurrent.TimeUnit

class ChangePhoneActivity : SlideBaseActivity() {
    /**
     * Set from every reply to the SMS request and cleared to empty when that request fails;
     * doVerify stops while it is uninitialized or empty.
     */
    private lateinit var reqId: String
    /**
     * Length of the countdown, and also the number of ticks it emits.
     */
    private val timeoutSeconds: Long = 60
    private var titleBackView: TextView? = null
    private var countryView: TextView? = null
    private lateinit var phoneEditText: EditText
    private lateinit var errorHintView: TextView
    private lateinit var smsEditText: EditText
    private lateinit var getSmsCodeView: TextView//获取SMS 验证码
    private var otherOpView: ImageView? = null

    /**
     * The current* country values are what gets sent to the server and saved on success; the
     * select* values mirror them and preselect the entry in the picker.
     */
    private lateinit var currentCountryCode: String
    private lateinit var currentCountryName: String
    private lateinit var currentCountryRegion: String
    private var timerRunning: Boolean = false
    private var selectCountryCode = ""
    private var selectCountryName = ""
    private var selectCountryRegion = ""
    /**
     * Strips leading zeros, and for any code other than China prefixes the country code through
     * getWholePhone; this full form is compared with the security phone and sent with the SMS
     * request.
     */
    private fun getPhone(): String {
        var phone = AKTools.removeLeadingZeros(phoneEditText.text.toString().trim())
        if (!AkeyChatUtils.isChina(currentCountryCode)) {
            phone = AkeyChatUtils.getWholePhone(currentCountryCode, phone)
        }
        return phone
    }

    private fun getSmsCode(): String {
        return smsEditText.text.toString().trim()
    }

    /**
     * True only when server config exists and its allow_cc_list_type equals "partial"; with no
     * server config it is false.
     */
    private fun isPartialCountryList(): Boolean {
        return if (AccountManager2.getInstance().server != null) "partial" == AccountManager2.getInstance().server.allow_cc_list_type else false
    }

    private fun onCountrySelectClick(mThis: ChangePhoneActivity, @Suppress("UNUSED_PARAMETER")v: View) {
        AkeyChatUtils.startSelectCountry(mThis,selectCountryCode,selectCountryName,mThis.isPartialCountryList())
    }
    private fun onBackClick(mThis: ChangePhoneActivity, @Suppress("UNUSED_PARAMETER") view:View) {
        mThis.finish()
    }

    /**
     * Only the IME Done action triggers verification and consumes the event; other actions return
     * false, so default handling still runs.
     */
    private fun onSmsEditorAction(mThis: ChangePhoneActivity, view: TextView, actionId: Int, @Suppress("UNUSED_PARAMETER")event: KeyEvent?): Boolean {
        var implemented = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            mThis.doVerify(view)
            implemented = true
        }
        return implemented
    }
    /**
     * Shows the message both as a toast and in the inline hint, which onCreate leaves invisible
     * until the first error.
     */
    private fun showError(errorMsg: String) {
        getIBaseActivity().showToast(errorMsg)
        errorHintView.text = errorMsg
        errorHintView.visibility = View.VISIBLE
    }
    /**
     * One observer shared by every countdown; each tick hands the remaining seconds to
     * setTimerContent.
     */
    private var timerObserver: ApiObserver<Long> = object : ApiObserver<Long>() {
        override fun onNext(it: Long) {
            setTimerContent(it)
        }
    }

    private fun startCountdown() {
        // Disposes the observer before subscribing again, so a countdown in progress does not keep
        // driving the button.
        timerObserver.dispose()
        timerRunning = true
        val mThis = this
        // Emits 0 to 59, the first tick at once and then one per second; the map turns these into
        // 59 down to 0 (first tick 60-0-1=59), so the last tick is 0 and re-enables the button.
        Observable.intervalRange(0L, timeoutSeconds, 0L, 1L, TimeUnit.SECONDS)
                .map { mThis.timeoutSeconds - it - 1 }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerObserver)
    }
    private fun isSameAsSecurityPhone(): Boolean =
            (UserManager.getInstance().userMe.securityPhone == getPhone())

    /**
     * A value of 0 restores the "get code" label and enables the button; any other value disables
     * it and shows the seconds in the resend label.
     */
    fun setTimerContent(it: Long) {
        if (it == 0L) {
            getSmsCodeView.isEnabled = true
            getSmsCodeView.text = ResourceUtils.getString(context, R.string.get_verify_code)
            timerRunning = false
        } else {
            getSmsCodeView.isEnabled = false
            timerRunning = true
            getSmsCodeView.text = ResourceUtils.getString(context, R.string.get_sms_again, it)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 25 is applied; any missing extra becomes an empty
        // string, and both the current and the select country fields are updated.
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            if (data == null) {
                Log.w("ChangePhoneActivity", "null data-country-select")
                return
            }
            val countryName = data.getStringExtra("countryName") ?: ""
            val countryNumber = data.getStringExtra("countryNumber") ?: ""
            val countryRegion = data.getStringExtra("countryRegion") ?: ""
            currentCountryCode = countryNumber
            currentCountryName = countryName
            currentCountryRegion = countryRegion
            countryView?.text = ResourceUtils.getString(context, R.string.country_code_format, countryName, countryNumber)
            selectCountryName = countryName
            selectCountryCode = countryNumber
            selectCountryRegion = countryRegion
        }
    }
    /**
     * A nonzero returnCode shows the server description. Zero stores the chosen country as the
     * account's country data, then posts FinishEvent.
     */
    private fun handleChangePhoneResponse(mThis: ChangePhoneActivity, ret: Akeychat.PhoneNumberChangeSubResponse) {
        val errorBean = ret.result
        mThis.getIBaseActivity().dismissPGDialog()
        if (errorBean.returnCode != 0) {
            mThis.showError(errorBean.description)
        } else {
            AccountManager2.getInstance().setCountryDate(mThis.currentCountryCode,
                    mThis.currentCountryName,
                    mThis.currentCountryRegion)
            EventBusUtils.sendEvent(FinishEvent())
        }
    }
    /**
     * The progress dialog is dismissed on both paths; an IQException goes to the shared handler
     * instead of the inline hint.
     */
    private fun handleChangePhoneError(mThis: ChangePhoneActivity, throwable: Throwable) {
        mThis.getIBaseActivity().dismissPGDialog()
        if (throwable is IQException) {
            AkeyChatUtils.handleIQException(throwable)
        } else {
            mThis.showError(throwable.message ?: throwable.toString())
        }
    }
    /**
     * Checks phone, SMS code, token and reqId in that order, and the first failure shows its hint
     * and stops. The number sent is the raw trimmed input, not getPhone's full form.
     */
    fun doVerify(@Suppress("UNUSED_PARAMETER") v: View) {
        val phone = getPhone()
        val smsCode = getSmsCode()
        if (TextUtils.isEmpty(phone)) {
            showError(ResourceUtils.getString(context, R.string.phone_code_empty_hint))
            return
        }
        if (TextUtils.isEmpty(smsCode)) {
            showError(ResourceUtils.getString(context, R.string.sms_code_empty_hint))
            return
        }
        if (TextUtils.isEmpty(token)) {
            showError(ResourceUtils.getString(context, R.string.error_sms_code_input_again))
            return
        }
        // The isInitialized check is needed because reading the lateinit reqId before any SMS
        // request would throw UninitializedPropertyAccessException.
        if (!::reqId.isInitialized || reqId.isEmpty()) {
            showError(ResourceUtils.getString(context, R.string.pls_get_sms_ver_code))
            return
        }
        getIBaseActivity().showPGDialog(R.string.verifying)
        val mThis = this
        AccountManager2.getInstance().changePhone(reqId, smsCode,
                phoneEditText.text.toString().trim(),
                currentCountryRegion, currentCountryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {mThis.handleChangePhoneResponse(mThis,it)},
                        {mThis.handleChangePhoneError(mThis,it)})
    }

    @SuppressLint("CheckResult")
    fun getSMSCodeFromServer(v: View) {
        // 检查手机号是否有效
        val phoneText = getPhone()
        if (TextUtils.isEmpty(phoneText)) {
            showError(ResourceUtils.getString(v.context, R.string.phone_code_empty_hint))
            return
        }

        val phone = phoneEditText.text.toString().trim()

        // Validation uses the raw trimmed input together with the country code; a non-empty result
        // is the error text to show.
        val desc = AkeyChatUtils.isValidPhoneNumberLength(currentCountryCode, phone, false)
        if (desc.isNotEmpty()) {
            showError(desc)
            return
        }

        // Compares the full number from getPhone with userMe.securityPhone, so reusing the
        // security phone is refused before any request is made.
        if (isSameAsSecurityPhone()) {
            showError(ResourceUtils.getString(v.context, R.string.user_phone_same_with_security_phone))
            return
        }
        // The raw input must be 4 to 15 characters long; for example, a 3-digit entry is rejected
        // here.
        if (phone.length < 4 || phone.length > 15) {
            showError(ResourceUtils.getString(v.context, R.string.phone_input_alert))
            return
        }
        // Disabled while the request is in flight and re-enabled on both outcomes; on success, the
        // countdown's first tick disables it again.
        getSmsCodeView.isEnabled = false
        val mThis = this
        AccountManager2.getInstance().requestChangePhone(phoneText, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    val errorBean = it.result
                    // reqId is stored whatever the returnCode is, so a rejected request can still
                    // leave a non-empty reqId.
                    val reqId = it.reqid
                    mThis.reqId = reqId
                    mThis.getSmsCodeView.isEnabled = true
                    if (errorBean.returnCode == 0) {
                       mThis.startCountdown()
                    } else if (errorBean.returnCode == 100102) {
                        mThis.getIBaseActivity().showToast(R.string.input_login_password_again)
                        mThis.finish()
                    } else {
                        mThis.showError(errorBean.description)
                    }
                }, {
                    // Clearing reqId on failure makes a later doVerify show the "get SMS code"
                    // hint instead of sending a request.
                    mThis.reqId = ""
                    mThis.getSmsCodeView.isEnabled = true
                    if (it is IQException) {
                        AkeyChatUtils.handleIQException(it)
                    } else {
                        mThis.showError(it.message ?: it.toString())
                    }
                })
    }
    /**
     * Read from the "token_key" extra, or empty when absent; both server calls use it, and
     * doVerify refuses an empty token.
     */
    private lateinit var token:String

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra("token_key") ?: ""
        setContentView(R.layout.activity_change_phone)
        titleBackView = find(R.id.tv_title_back)
        countryView = find(R.id.tv_country)
        phoneEditText = find(R.id.et_phone)
        errorHintView = find(R.id.tv_error_hint)
        smsEditText = find(R.id.et_sms_code)
        getSmsCodeView = find(R.id.tv_sms_code)
        otherOpView = find(R.id.iv_other_op)
        ViewUtils.gone(otherOpView)
        ViewUtils.invisible(errorHintView)

        currentCountryCode = AccountManager2.getInstance().countryCode
        // When the account has no stored name, it falls back to index 0 of
        // AKApplication.getCountryDate for the account's country code; region uses index 2 the
        // same way.
        currentCountryName = if (AccountManager2.getInstance().countryName.isNullOrEmpty()) AKApplication.getCountryDate(currentCountryCode)[0] as String else AccountManager2.getInstance().countryName
        currentCountryRegion = if (AccountManager2.getInstance().countryRegion.isNullOrEmpty()) AKApplication.getCountryDate(currentCountryCode)[2] as String else AccountManager2.getInstance().countryRegion
        selectCountryCode = this@ChangePhoneActivity.currentCountryCode
        selectCountryName = this@ChangePhoneActivity.currentCountryName
        selectCountryRegion = this@ChangePhoneActivity.currentCountryRegion
        countryView?.let {
            it.text = ResourceUtils.getString(it.context, R.string.country_code_format,
                    this@ChangePhoneActivity.currentCountryName,this@ChangePhoneActivity.currentCountryCode)
            val mThis = this@ChangePhoneActivity
            it.setOnClickListener {
                mThis.onCountrySelectClick(mThis,it)
            }
        }

        titleBackView?.text = ResourceUtils.getString(context, R.string.change_phone)
        titleBackView?.let {
            val mThis = this
            it.setOnClickListener { mThis.onBackClick(mThis, it) }
        }

        // Limits the SMS field to digits and at most 6 characters.
        smsEditText.filters = arrayOf<InputFilter>(AKTextInputFilter.numberFilter(), InputFilter.LengthFilter(6))
        val mThis = this
        smsEditText.setOnEditorActionListener { view, actionId, event -> mThis.onSmsEditorAction(mThis, view, actionId, event) }
        // Registered here and unregistered in onDestroy, so FinishEvent reaches this activity only
        // while it exists.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FinishEvent) {
        finish()
    }

    companion object
}
