/*
 * Drives phone-number sign-up: the user picks a country and a server, asks for an SMS code, types
 * it in, and moves on to BeepInputDataActivity once the server accepts it. requestSmsCode stores
 * the sign-up request result in AccountManager2.reqSignUpResult. That shared value, the two input
 * fields and the privacy boxes together decide whether sign_continue is enabled. The countdown
 * field and countdownTimer pace repeat code requests, and a countdown of 60 means no countdown is
 * running. Server and country state live in AccountManager2 and are read again in onResume and
 * after the country picker returns, while EventBus subscriptions made in onCreate can close this
 * screen or open web pages.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.BeepInputDataActivity
import ak.im.BeepSettingActivity
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import ak.im.event.InputEvent
import ak.im.event.LoginType
import ak.im.event.TypeHolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_beep_register.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.res.BroadcastHelper
import ak.im.R
import ak.im.utils.ViewUtils
import java.util.concurrent.TimeUnit

class BeepRegisterActivity : SlideBaseActivity(){
    /**
     * Counts failed code requests (incremented only in the error callback of requestSmsCode) and
     * is passed to getRequestIdBeforeSign on the next request.
     */
    var smsSendCount = 0
    /**
     * Set by refreshServerInfo; both requestSmsCode and verifySmsCode refuse to contact the server
     * while it is false and show pls_choose_a_server instead.
     */
    var hasServer = false
    /**
     * Subscription of the running countdown; disposed by resetCountdown and onDestroy so no tick
     * reaches the views after the screen is gone.
     */
    private var countdownTimer: Disposable? = null
    /**
     * Created lazily on the first call to showPrivacyPopupwindow and reused afterwards.
     */
    var privacyPopupwindow: PopupWindow? = null

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_register)
        // Must be balanced by the unregister call in onDestroy; until then the three
        // onEventMainThread handlers receive events on the main thread.
        EventBusUtils.register(this)
        initView()
    }

    private fun initView() {
        beep_set_btn.setOnClickListener {
            startActivity(Intent(this, BeepSettingActivity::class.java))
        }
        get_code.setOnClickListener {
            val activity = this@BeepRegisterActivity
            // isCountryDateSet returns false, so this branch is skipped and the country already
            // stored in AccountManager2 is used.
            val isDataSet = activity.isCountryDateSet()
            if (isDataSet) {
                AccountManager2.getInstance().setCountryDate(activity.tempCountryDate[0], activity.tempCountryDate[1], activity.tempCountryDate[2])
            }
            // getPhoneNumber returns an empty string after writing its own error text, so no
            // request is sent for an empty or malformed number.
            activity.getPhoneNumber().let {
                if (it.isNotEmpty()) {
                    activity.requestSmsCode(it)
                }
            }
        }
        sign_continue.setOnClickListener {
            val phone = getPhoneNumber()
            val verifyCode = codeInput.text.toString().trim()
            // reqSignUpResult is non-null only after a successful requestSmsCode, so the code can
            // be checked only after a request id has been obtained.
            if (!(phone.isEmpty() || verifyCode.isEmpty() || AccountManager2.getInstance().reqSignUpResult == null)) {
                verifySmsCode(verifyCode)
            }
        }
        accountInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.apply {
                    sign_continue.isEnabled = isInputValid()
                    changeBtnColor()
                    // Only while no countdown is running (countdown back at 60) does the code
                    // button follow the phone field: it is enabled when the field is non-empty,
                    // and the empty text keeps its current label.
                    if (countdown == 60) {
                        changeCodeBtn(accountInput.text.isNotEmpty(), "")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        codeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.apply {
                    sign_continue.isEnabled = isInputValid()
                    changeBtnColor()
                    // Same rule as the phone field watcher; typing the code never re-enables the
                    // code button during a countdown.
                    if (countdown == 60) {
                        changeCodeBtn(accountInput.text.isNotEmpty(), "")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        has_account.setOnClickListener {
            finish()
        }

        // One Intent is shared by both links; each click overwrites the purpose extra before
        // starting WebViewActivity, so the last link clicked decides the page.
        val i = Intent(this@BeepRegisterActivity, WebViewActivity::class.java)
        tv_policy.setOnClickListener {
            i.putExtra("purpose", "62c151646774c20e")
            startActivity(i)
        }
        tv_privacy.setOnClickListener {
            i.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(i)
        }

        back.setOnClickListener { finish() }
        countryCodeTV.setOnClickListener { AkeyChatUtils.startSelectCountry(this) }
        change_sign_method.setOnClickListener { showChangeMethod() }

    }

    private fun updatePrivacyViews() {
        // For country code "1" both boxes are shown and cleared, so the user must tick both again
        // before isInputValid passes; for any other code they are hidden and left ticked.
        if (AccountManager2.getInstance().countryCode != "1") {
            gone(check_privacy_b)
            check_privacy_b.isChecked = true
            gone(check_privacy)
            check_privacy.isChecked = true
            gone(new_agree_privacy_txt_b)
        } else {
            visible(check_privacy_b)
            check_privacy_b.isChecked = false
            visible(check_privacy)
            check_privacy.isChecked = false
            visible(new_agree_privacy_txt_b)
        }
    }

    private fun isInputValid(): Boolean {
        // Enabled only when both fields are non-empty, a sign-up request id exists and
        // isPrivacyUnchecked is false.
        return !(accountInput.text.isEmpty() || codeInput.text.isEmpty() || AccountManager2.getInstance().reqSignUpResult == null || isPrivacyUnchecked())
    }

    // Seconds left before another SMS code may be requested; 60 means no countdown is running.
    @Volatile
    private var countdown = 60


    private fun startCountdown() {
        // Setting 60 first means each tick below counts down from 60: the first value shown is 59,
        // and the value 0 ends the countdown.
        countdown = 60
        changeCodeBtn(false, "")
        countdownTimer = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io()).map {
                    Thread.sleep(1000)
                    --countdown
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // At 0 the button gets the get_verify_code label again and resetCountdown
                    // disposes this subscription and restores 60; any other value shows
                    // get_sms_again with the seconds left and keeps the button disabled.
                    if (it == 0) {
                        val txt = ResourceUtils.getString(context, R.string.get_verify_code)
                        changeCodeBtn(true, txt)
                        resetCountdown(txt)
                    } else {
                        val txt = ResourceUtils.getString(context, R.string.get_sms_again, it)
                        changeCodeBtn(false, txt)
                    }
                }
    }

    /**
     * Name of the last enterprise drawn; refreshServerInfo redraws the logo and label only when
     * the server's name differs from this, and the InputEvent handler clears it to force a redraw.
     */
    private var enterpriseName = ""
    private fun refreshServerInfo() {
        AccountManager2.getInstance().server.apply {
            val serverId = AccountManager2.getInstance().serverId
            // True only when a server object exists and serverId is non-null and non-empty.
            hasServer = !(this == null || serverId == null || serverId.isEmpty())
            if (hasServer && this != null && this.enterpriseName != this@BeepRegisterActivity.enterpriseName) {
                GlideImageManager.getInstance().displayImage(this.enterpriseLogo, R.drawable.ic_default_server, findViewById<ImageView>(R.id.server_name_img))
                // The label prefers the user's own input and falls back to enterpriseId when that
                // is null or empty.
                server_name_txt.text = if (this.userInput.isNullOrEmpty()) this.enterpriseId else this.userInput
                this@BeepRegisterActivity.enterpriseName = this.enterpriseName
            }
        }
    }

    private fun resetCountdown(txt: String = "") {
        // Disposing before restoring 60 stops a pending tick from decrementing the freshly reset
        // value.
        countdownTimer?.apply {
            dispose()
        }
        changeCodeBtn(true, txt)
        countdown = 60
    }

    @SuppressLint("CheckResult")
    private fun verifySmsCode(verifyCode: String) {
        // Precondition: the caller has already checked that reqSignUpResult is non-null, since its
        // reqId is read below without a null check.
        if (!hasServer) {
            error_code.text = ResourceUtils.getString(context, R.string.pls_choose_a_server)
            return
        }
        error_code.text = ""
        errorCode.setBackgroundResource(R.color.gray_d8)
        getIBaseActivity().showPGDialog(R.string.please_wait)
        val reqResult = AccountManager2.getInstance().reqSignUpResult
        AccountManager2.getInstance().verifySMSCodeForSignUp(reqResult.reqId, verifyCode)

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ signUpResult ->
                    getIBaseActivity().dismissPGDialog()
                    // Both the success and error paths re-enable the continue button and dismiss
                    // the progress dialog, so a failed check can be retried.
                    sign_continue.isEnabled = true
                    changeBtnColor()
                    // returnCode 0 means the code was accepted; any other code shows the server's
                    // description text under the code field with a red underline.
                    if (signUpResult.returnCode == 0) {
                        Log.d("BeepRegisterActivity", "check code success")
                        startActivity(Intent(this, BeepInputDataActivity::class.java))
                    } else {
                        error_code.text = signUpResult.description
                        errorCode.setBackgroundResource(R.color.red_f4)
                    }
                }, {
                    getIBaseActivity().dismissPGDialog()
                    sign_continue.isEnabled = true
                    changeBtnColor()
                    // Transport failures show a generic network message rather than a server
                    // description.
                    error_code.text = ResourceUtils.getString(context, R.string.net_err_op_failed)
                    errorCode.setBackgroundResource(R.color.red_f4)
                })

    }

    /**
     * Holds country number, name and region in that order; it is filled only when isCountryDateSet
     * is true.
     */
    val tempCountryDate = arrayOf("", "", "")
    private fun isCountryDateSet(): Boolean {
        // Returns false, so the click handler and onActivityResult both take the path that stores
        // the country straight into AccountManager2.
        return false
    }

    @SuppressLint("CheckResult")
    private fun requestSmsCode(completePhone: String) {
        if (!hasServer) {
            error_code_phone.text = ResourceUtils.getString(context, R.string.pls_choose_a_server)
            return
        }
        error_code_phone.text = ""
        errorPhone.setBackgroundResource(R.color.gray_d8)
        getIBaseActivity().showPGDialog(R.string.please_wait)

        // Look up the selected server first, then ask it for a sign-up request id and SMS code.
        AKCDiscoverManager.getInstance().getServer(AccountManager2.getInstance().serverId, 2, {
            AccountManager2.getInstance().getRequestIdBeforeSign(completePhone, smsSendCount,
                    accountInput.text.toString().trim().replace(" ", ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i("BeepRegisterActivity", "getcode result is " + JSON.toJSONString(it))
                        getIBaseActivity().dismissPGDialog()
                        // On success the phone is attached to the result and stored as
                        // reqSignUpResult, which enables sign_continue once a code is typed; the
                        // countdown is restarted only when AccountManager2 reports SMS support.
                        if (it.returnCode == 0) {
                            if (change_sign_method.visibility != View.VISIBLE) {
                                visible(change_sign_method)
                            }

                            it.phone = completePhone
                            AccountManager2.getInstance().reqSignUpResult = it
                            if (AccountManager2.isSupportSmsService()) {
                                // resetCountdown disposes any countdown still running before
                                // startCountdown subscribes a new one, so two timers never
                                // decrement the same counter.
                                resetCountdown()
                                startCountdown()
                                changeCodeBtn(false, "")
                            } else {
                                Log.d("BeepRegisterActivity", "dont support register")
                            }
                        } else {
                            // The server text "sign_up_user_exist" is mapped to a localized
                            // message; any other description is shown as received.
                            if (it.description == "sign_up_user_exist") {
                                error_code_phone.text = ResourceUtils.getString(context, R.string.message_existed_username)
                                errorPhone.setBackgroundResource(R.color.red_f4)
                            } else {
                                error_code_phone.text = it.description
                                errorPhone.setBackgroundResource(R.color.red_f4)
                            }
                        }
                    }, { ex ->
                        AkeyChatUtils.logException(ex)
                        // Only transport errors raise smsSendCount; a non-zero returnCode leaves
                        // it unchanged.
                        smsSendCount++
                        getIBaseActivity().dismissPGDialog()
                        // The code button is re-enabled so the user can retry immediately.
                        changeCodeBtn(true, "")
                        error_code_phone.text = ResourceUtils.getString(context, R.string.net_err_op_failed)
                        errorPhone.setBackgroundResource(R.color.red_f4)
                    })


        })


    }

    private fun getPhoneNumber(): String {
        error_code_phone.text = ""
        val input = accountInput.text.toString().trim().replace(" ", "")
        var completePhone = ""
        val countryCode = AccountManager2.getInstance().countryCode
        // Returns an empty string for invalid input, which both click handlers treat as "do
        // nothing".
        if (input.isEmpty()) {
            error_code_phone.text = ResourceUtils.getString(context, R.string.phone_should_not_be_null)
            return completePhone
        }
        // For China the number must be exactly 11 characters after spaces are removed, e.g. "138
        // 0013 8000" becomes "13800138000" and passes; other countries have no length check here.
        if (AkeyChatUtils.isChina(countryCode)) {
            if (input.length != 11) {
                error_code_phone.text = ResourceUtils.getString(context, R.string.illegal_phone_number)
                return completePhone
            }
        }
        // Leading zeros are stripped before getWholePhone combines the number with the country
        // code.
        completePhone = AkeyChatUtils.getWholePhone(countryCode, AKTools.removeLeadingZeros(input))
        return completePhone
    }

    private fun isPrivacyUnchecked(): Boolean {
        // The boxes are required only for country code "1", and both must be ticked; for any other
        // code this is always false.
        return AccountManager2.getInstance().countryCode == "1" && (!check_privacy.isChecked || !check_privacy_b.isChecked)
    }

    fun changeBtnColor() {
        sign_continue.setTextColor(
                if (sign_continue.isEnabled)
                    ContextCompat.getColor(this, R.color.white)
                else
                    ContextCompat.getColor(this, R.color.bonchat_enable_gray))
    }

    /**
     * Enabled state is written only when it changes, and an empty txt leaves the current label
     * untouched.
     */
    fun changeCodeBtn(reqEnable: Boolean, txt: String) {
        get_code.apply {
            if (isEnabled != reqEnable) {
                isEnabled = reqEnable
            }
            if (txt.isNotEmpty()) text = txt
        }
    }

    fun showChangeMethod() {
        Log.i("BeepRegisterActivity", "test")
        val dialog = Dialog(this)
        val contentView = layoutInflater.inflate(R.layout.change_verification_dialog, null)
        contentView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        contentView.findViewById<TextView>(R.id.to_email).setOnClickListener {
            dialog.dismiss()
            val i = Intent(this, EmailRegisterActivity::class.java)
            i.putExtra("phone", AKTools.removeLeadingZeros(accountInput.text.toString().trim().replace(" ", "")))
            // Request code 0x8 ties this to onActivityResult, which finishes this screen when the
            // email flow returns RESULT_OK.
            startActivityForResult(i, 0x8)
        }
        dialog.setContentView(contentView)
        dialog.window?.let {
            it.setBackgroundDrawableResource(R.color.transparent_absolute)
            val meTrics = resources.displayMetrics
            // Margin of 15dp converted to pixels; e.g. at density 2 on a 1080px-wide screen, val20
            // is 30 and the dialog is 1080 - 60 = 1020px wide.
            val val20 = (15 * meTrics.density).toInt()
            val lp = it.attributes
            lp.apply {
                width = meTrics.widthPixels - val20 * 2
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER
            }
            it.attributes = lp
        }
        dialog.show()
    }

    fun showPrivacyPopupwindow(v: View) {
        getIBaseActivity().closeInput()
        // A new view is inflated on every call, but the PopupWindow below is built from it only
        // the first time.
        val contentView = View.inflate(this, R.layout.popuwindow_privacy_layout, RelativeLayout(this@BeepRegisterActivity))
        if (privacyPopupwindow == null) {
            privacyPopupwindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            privacyPopupwindow?.apply {
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

        }
        privacyPopupwindow?.apply {
            // Drops the hint below v, shifted 46dp toward the start edge.
            showAsDropDown(v, -ViewUtils.dp2px(46f, this@BeepRegisterActivity), 0,Gravity.START)
        }
        // Hide the hint again after two seconds.
        doAsync {
            // Sleeps on a background thread and then dismisses on the UI thread; the dismiss goes
            // through the field, so it is skipped if the field is null.
            Thread.sleep(2000)
            uiThread {
                privacyPopupwindow?.dismiss()
            }
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: LoginType) {
        // Any LoginType event closes the sign-up screen.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so a server chosen in BeepSettingActivity is picked
        // up here.
        refreshServerInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InputEvent) {
        AccountManager2.getInstance().server.userInput = event.input
        // Clearing the cached name makes the next refreshServerInfo redraw the label with the new
        // userInput.
        enterpriseName = ""
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TypeHolder) {
        // Only the topmost activity reacts, so the same event does not open a page from screens
        // further back in the stack.
        if (AKApplication.getTopActivity() != this) return
        Intent(BroadcastHelper.get(), WebViewActivity::class.java).also {
            it.putExtra("purpose", event.type)
            startActivity(it)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The email sign-up flow (request 0x8) completed, so this screen is no longer
                // needed.
                0x8 -> finish()
                0x19 -> {
                    data?.apply {
                        // The 0x19 result carries the picked country as three string extras;
                        // nothing is stored when countryNumber is missing.
                        val countryCode = getStringExtra("countryNumber")
                        val countryName = getStringExtra("countryName")
                        val region = getStringExtra("countryRegion")
                        Log.d("lwxcode", countryCode)
                        if (countryCode != null) {
                            Log.d("lwxcode", countryCode)
                            var currentSelect: Array<String>? = null
                            if (isCountryDateSet()) {
                                tempCountryDate[0] = countryCode
                                // These not-null assertions run only in the isCountryDateSet
                                // branch, which is not taken while it returns false.
                                tempCountryDate[1] = countryName!!
                                tempCountryDate[2] = region!!
                                currentSelect = tempCountryDate
                            } else {
                                AccountManager2.getInstance().setCountryDate(countryCode, countryName, region)
                            }
                            // currentSelect stays null unless the temporary array was filled, and
                            // updatePrivacyViews then applies the country-"1" checkbox rule to the
                            // new country.
                            AkeyChatUtils.showCountryName(countryCodeTV, currentSelect)
                            updatePrivacyViews()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no later tick writes to views of a destroyed activity.
        countdownTimer?.dispose()
        EventBusUtils.unregister(this)
    }



}
