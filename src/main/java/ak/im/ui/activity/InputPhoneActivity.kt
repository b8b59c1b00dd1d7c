package ak.im.ui.activity

import ak.event.FindBoxFailedEvent
import ak.im.module.AKHttpException
import ak.im.module.RequestSignUpResult
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.network.NetworkUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.R
import ak.im.utils.ViewUtils
import ak.im.listener.AccountTextWatcher
import java.util.concurrent.TimeUnit

/**
 * Screen for entering a phone number, built on BaseInputActivity, whose purpose and result
 * handlers it reuses.
 */
class InputPhoneActivity:BaseInputActivity() {
    var retryTimes = 0
    override fun showErrorMessage(resId: Int) {
        hintError(ak.im.utils.ResourceUtils.getString(this,resId))
    }

    /**
     * A non-empty message also closes the soft keyboard. An empty string leaves the keyboard alone
     * but still makes hintTV visible with blank text.
     */
    override fun hintError(str:String) {
        if (str.isNotEmpty()) {
            iBaseActivity.closeInput()
        }
        findViewById<CustomTextView>(R.id.hintTV)?.run {
            this.text = str
            visible(this)
        }

    }

    /**
     * 处理区号选择结果
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 25 is handled. The chosen country is stored in
        // AccountManager2 before the label is refreshed, so later code reads the new code.
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            data?.run {
                val number = getStringExtra("countryNumber")
                val name = getStringExtra("countryName")
                val region = getStringExtra("countryRegion")

                AccountManager2.getInstance().setCountryDate(number, name, region)
                refreshCountryCode()

            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_phone)
        // With no "register_phone" extra, the button reads as get-verify-code, the input is
        // prefilled from "phone" and the back title is cleared. Otherwise the input is prefilled
        // with the registration number.
        intent.getStringExtra("register_phone").isNullOrEmpty().let {
            if (it) {
                findViewById<LanButton>(R.id.nextStep).text = ak.im.utils.ResourceUtils.getString(
                    context,
                    R.string.get_verify_code
                )
                findViewById<ClearEditText>(R.id.accountInput).setText(intent.getStringExtra("phone"))
                findViewById<CustomTextView>(R.id.tv_title_back).text = ""
            } else findViewById<ClearEditText>(R.id.accountInput)
                .setText(intent.getStringExtra("register_phone"))
        }
        refreshView()
        if (isForSignUp()) {
            // One Intent is shared by both links. Each click overwrites the "purpose" extra before
            // starting, so the clicked link's value is the one sent.
            var intent = Intent(this@InputPhoneActivity, WebViewActivity::class.java)
            findViewById<LinearLayout>(R.id.ll_login_policy).run {
                visible(this)
            }
            findViewById<CustomTextView>(R.id.tv_policy).setOnClickListener {
                intent.putExtra("purpose", "62c151646774c20e")
                startActivity(intent)
            }
            findViewById<CustomTextView>(R.id.tv_privacy).setOnClickListener {
                intent.putExtra(
                    "purpose",
                    "234fr56gce5gc5t5"
                )
                startActivity(intent)
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_login_policy).run {
                gone(this)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun refreshView() {
        // The hint starts hidden. refreshCountryCode must run before the watcher below, because
        // afterTextChanged reads currentCountryCode.
        gone(findViewById(R.id.hintTV))
        refreshCountryCode()
        findViewById<CustomTextView>(R.id.countryCodeTV).setOnClickListener { v ->
            AkeyChatUtils.startSelectCountry(this@InputPhoneActivity)
        }
        findViewById<ClearEditText>(R.id.accountInput).run {
            // AccountTextWatcher is added first, so it sees each edit before the enable check
            // below.
            addTextChangedListener(AccountTextWatcher(this))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // For China the spaces are stripped before the emptiness check, so input of
                    // only spaces disables the button. For any other country, a space still counts
                    // as content and enables it.
                    if (AkeyChatUtils.isChina(currentCountryCode))
                        s?.run {
                            this@InputPhoneActivity.findViewById<LanButton>(R.id.nextStep).isEnabled =
                                toString().replace(" ", "").isNotEmpty()
                        }
                    else this@InputPhoneActivity.findViewById<LanButton>(R.id.nextStep).isEnabled = !s.isNullOrEmpty()
                    // Every edit clears any shown error. The empty string keeps the keyboard open
                    // while typing.
                    hintError("")
                }
            })
        }
        findViewById<LanButton>(R.id.nextStep).setOnClickListener {
            toDo()
        }
        //监听软键盘上的回车键
        val disposable = RxTextView.editorActionEvents(findViewById(R.id.accountInput)) //编辑器事件
            .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
            //去抖
            .subscribe { event ->
                if (event.actionId() == EditorInfo.IME_ACTION_NEXT) {
                    findViewById<LanButton>(R.id.nextStep).performClick()

                }
            }
        // The subscription is handed to the base activity rather than kept here.
        setDisposable(disposable)
    }

    /**
     * It is lateinit and only set by refreshCountryCode. Reading it before the first refresh
     * throws.
     */
    private lateinit var currentCountryCode: String
    private fun refreshCountryCode() {
        // The label is rebuilt from the stored code, for example "1" becomes "+1".
        currentCountryCode = AccountManager2.getInstance().countryCode
        findViewById<CustomTextView>(R.id.countryCodeTV).text =
            StringBuilder().append('+').append(
                currentCountryCode
            ).toString()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Sign-up always asks for consent again after the screen returns, because the box is
        // unchecked on each resume.
        if (isForSignUp()) findViewById<CheckBox>(R.id.check_privacy).isChecked = false
        hintError("")
    }

    private fun handleRequestError(e: Throwable) {
        iBaseActivity.closeInput()
        findViewById<LanButton>(R.id.nextStep).isEnabled = true
        // The server message of an AKHttpException is shown as is, and any other error gets a
        // generic failure text. The button is re-enabled so the user can try again.
        if (e is AKHttpException) hintError(e.message!!) else showErrorMessage(R.string.net_err_op_failed)
    }

    @SuppressLint("CheckResult")
    fun toDo() {
        hintError("")
        // Spaces are removed so formatted input such as "138 0000 0000" becomes plain digits
        // before validation.
        val phoneNO = findViewById<ClearEditText>(R.id.accountInput).text.toString().trim()
            .replace(" ", "")
        if (phoneNO.isEmpty()) {
            showErrorMessage(R.string.phone_should_not_be_null)
            return
        }
        val tempCountryCode = AccountManager2.getInstance().countryCode
        val tempPhoneNo = AKTools.removeLeadingZeros(phoneNO)
        // The length check uses phoneNO before leading zeros are removed. For China, exactly 11
        // digits are needed, so 10 or 12 digits stop here.
        if (AkeyChatUtils.isChina(tempCountryCode) && phoneNO.length != 11) {
            showErrorMessage(R.string.illegal_phone_number)
            return
        }
        // In sign-up mode an unchecked privacy box shows the reminder popup and sends no request.
        if (isForSignUp()) {
            val isChecked = findViewById<CheckBox>(R.id.check_privacy).isChecked
            if (!isChecked) {
                showPrivacyPopupwindow()
                return
            }
        }

        val wholePhone = AkeyChatUtils.getWholePhone(tempCountryCode, tempPhoneNo)
        // The button stays disabled until a success or error callback re-enables it, which blocks
        // duplicate submissions.
        findViewById<LanButton>(R.id.nextStep).isEnabled = false

        var isCancelTimer = false
        iBaseActivity.showPGDialog(
            null,
            ak.im.utils.ResourceUtils.getString(context, R.string.querying_pls_wait)
        )
        val id = AccountManager2.getInstance().serverId
        // The server is resolved again before the request. An error code of -1 saves the returned
        // server info first, so the request that follows uses it.
        AKCDiscoverManager.getInstance().getServer(id, 2, { res ->
            if (res.error.code == -1) AccountManager2.getInstance()
                .setAndSaveServerInfo(res.server)
            // Sign-up asks for a request id with both the full and the local number, while reset
            // asks for a request id and SMS code with the full number.
            val observable =
                if (isForSignUp()) AccountManager2.getInstance()
                    .getRequestIdBeforeSign(wholePhone, 0, phoneNO) else AccountManager2.getInstance()
                    .getRequestAndSMSCodeForResetPwd(wholePhone, 0)
            observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    isCancelTimer = true
                    iBaseActivity.dismissPGDialog()
                    findViewById<LanButton>(R.id.nextStep).isEnabled = true
                    iBaseActivity.closeInput()
                    // A sign-up success stores the result with the full number attached. It then
                    // goes to SMS entry when the SMS service is supported, or straight to password
                    // entry when it is not.
                    if (data is RequestSignUpResult) {
                        if (data.returnCode == 0) {
                            data.phone = wholePhone
                            AccountManager2.getInstance().setReqSignUpResult(data)
                            if (AccountManager2.isSupportSmsService()) {
                                AkeyChatUtils.startInputSMSCodeActivity(iBaseActivity, mPurpose)
                            } else {
                                AkeyChatUtils.startInputPasswordActivity(iBaseActivity, mPurpose)
                            }
                        } else {
                            // The "sign_up_user_exist" code maps to a localized message, and any
                            // other description is shown raw.
                            if (data.description == "sign_up_user_exist") showErrorMessage(
                                R.string.message_existed_username
                            ) else hintError(data.description)
                        }
                    } else handleResetPwdResult(data as ResetPwdData)
                }, { e: Throwable ->
                    isCancelTimer = true
                    findViewById<LanButton>(R.id.nextStep).isEnabled = true
                    e.printStackTrace()
                    // A FindBoxFailedEvent of type -1 opens BoxTalkActivitedActivity with the
                    // server's isScan flag. Any other type shows the event's error in a
                    // dismissable alert.
                    if (e is FindBoxFailedEvent) {
                        iBaseActivity.dismissPGDialog()
                        if (e.type == -1) {
                            val intent = Intent(this, BoxTalkActivitedActivity::class.java)
                            intent.putExtra("isScan", AccountManager2.getInstance().server.isScan)
                            startActivity(intent)
                        } else {
                            iBaseActivity.showAlertDialog(e.error)
                            { iBaseActivity.dismissAlertDialog() }
                        }
                    } else {
                        if (NetworkUtils.isNetWorkAvailableInPhysical() && retryTimes < 3) {
                            Log.i("InputPhoneActivity", "toDo() times is $retryTimes")
                            retryTimes++
                            AKCDiscoverManager.getInstance().getServer(
                                id,
                                1,
                                { toDo() },
                                true
                            )
                        } else {
                            // The counter is cleared for the next manual attempt. Certificate
                            // errors, including wrapped ones, get their own alert, and everything
                            // else goes to handleRequestError.
                            retryTimes = 0
                            iBaseActivity.dismissPGDialog()
                            if (AkeyChatUtils.IsOrContainCertificateException(e)) {
                                iBaseActivity.showAlertDialog(
                                    ak.im.utils.ResourceUtils.getString(context, R.string.certificate_verify_failed)
                                )
                                { iBaseActivity.dismissAlertDialog() }
                            } else handleRequestError(e)
                        }
                    }
                })
        })
    }

    /**
     * Shows the given text in an alert that closes when its button is clicked.
     */
    fun queryEnterpriseFail(string: String) {
        iBaseActivity.showAlertDialog(string)
        { onAlertDismissClick(this@InputPhoneActivity) }
    }

    private fun onAlertDismissClick(activity: InputPhoneActivity) {
        activity.iBaseActivity.dismissAlertDialog()
    }

    var privacyPopupwindow: PopupWindow? = null
    fun showPrivacyPopupwindow() {
        val privacy = RelativeLayout(this)
        val view = View.inflate(this, R.layout.popuwindow_privacy_layout, privacy)
        // The popup is built only on the first call and reused after that. The transparent
        // background is set once with it.
        if (privacyPopupwindow == null) {
            privacyPopupwindow = PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            privacyPopupwindow?.isTouchable = true
            privacyPopupwindow?.setBackgroundDrawable(ColorDrawable(0x00000000))
        }
        // The popup is anchored under the privacy checkbox and shifted left by 46dp, which is 54
        // minus 8, in pixels from dp2px.
        privacyPopupwindow?.showAsDropDown(findViewById<CheckBox>(R.id.check_privacy),-ViewUtils.dp2px(54f-8f,this),0,Gravity.START)

        // Hide the hint again after two seconds
        doAsync {
            // The sleep runs on a background thread so the UI is not blocked. Dismissal is posted
            // back to the UI thread.
            Thread.sleep(2000)
            uiThread { privacyPopupwindow?.dismiss() }
        }
    }

    companion object
}
