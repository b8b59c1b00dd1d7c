package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.BuildConfig
import ak.im.module.AKStrException
import ak.im.module.AccountInfo
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.BadgeManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.AkeyRelativeRootLayout
import ak.im.ui.view.ChannelSingleHolder
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginUtils
import ak.im.utils.ResourceUtils
import ak.smack.AKLoginException
import ak.smack.LoginResultEvent
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import callback.ActivityCallback
import com.alibaba.fastjson.JSON
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import app.presenter.view.LoginViewCallback
import crypto.Md5Util
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import presenter.LoginPresenter
import res.ColorRes
import res.DrawableRes
import res.IdRes2
import res.LayoutIds
import res.PathConfig
import res.StringRes
import viewext.ViewUtils

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {

    private var accountTextWatcher: TextWatcher? = null

    private var selectedIndex = 0

    private var loginStarted = false

    private var viewsInitialized = false

    private var verifyCodeView: View? = null

    private var verifyShow = false

    private var countdownDisposable: Disposable? = null

    private var alertDialog3: AKeyDialog? = null

    private var lastClickTime = 0L

    private var privacyPopupWindow: PopupWindow? = null

    private var accountListAdapter: AccountListAdapter? = null

    private var accountPopupWindow: PopupWindow? = null

    private var noticeDialog: AKeyDialog? = null

    private var needAutoInputReportInfo = false

    private var nextIntent: Intent? = null

    private var loginPresenter: LoginPresenter? = null

    var confirmDialog: AKeyDialog? = null

    private var feedbackCodeDialog: AKeyDialog? = null

    private var loadingDialog2: AKeyDialog? = null

    private var isLoggingIn = false

    private var rootLayout: AkeyRelativeRootLayout? = null

    private var channelHolder: ChannelSingleHolder? = null

    private var tipTextView: TextView? = null

    private var codeTextWatcher: TextWatcher? = null

    private var privacyShown = false

    private var authHelper: PhoneNumberAuthHelper? = null

    private var loginDisposable: Disposable? = null

    private var hasCustomLoginBg = false

    private var loadingDialog: Dialog? = null

    private var autoLoginChecked = false

    /**
     * Built lazily, so no dialog is created unless an update is shown.
     */
    private val updateDialog: UpdateDialog by lazy { UpdateDialog(iBaseActivity) }

    private var guideResIds: IntArray = BuildConfig.GUIDE_RES_ID

    private var isFirstLoad = true

    private var inputAccount = ""

    private var rotateDegree = 180.0f

    private val accountInputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        filterAccountInput(source, start, end, dest, dstart, dend)
    }

    private val codeInputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        filterCodeInput(source, start, end, dest, dstart, dend)
    }

    private var maxCount = 10

    private var inputPhone = ""

    private var inputCode = ""

    private val accountList = ArrayList<AccountInfo>()

    private fun onOneKeyLoginClick(view: View) {
        // Category 3 counts as a phone login in checkLoginInput.
        selectLoginCategory(3)
        OneKeyLoginUtils.startOneLogin(this, authHelper)
    }

    private fun onReportDismissClick(v: View) {
        confirmDialog?.dismiss()
        AccountManager2.getInstance().setOpenReportData(null, true)
    }

    private fun onDelayDismissProgress(l: Long?) {
        iBaseActivity.dismissPGDialog()
    }

    private fun onPrivacyAgreeClick(view: View) {
        // Ticked before logging in; checkLoginInput shows the privacy popup and returns false
        // while this box is unticked.
        findViewById<CheckBox>(IdRes2.check_privacy).isChecked = true
        loginWithPassword(true)
        confirmDialog?.dismiss()
    }

    private fun refreshLoginTypeButton(l: Long?) {
        // Throws if the presenter is null.
        showLoginTypeBtn(loginPresenter!!.loginCategory, false)
    }

    private fun onLoginCancelClick(view: View) {
        // A cancelled one-key login leaves no token behind.
        if (AccountManager2.getInstance().isOneKeyLogin()) {
            AccountManager2.getInstance().oneKeyLoginToken = ""
        }
        confirmDialog?.dismiss()
        // The cancel is passed to the presenter as login result 13 with an empty message.
        loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
    }

    private fun fillAccountFromReport() {
        // The flag is cleared first so the report data fills the account field once per request.
        needAutoInputReportInfo = false
        selectLoginType(1)
        val openReportData = AccountManager2.getInstance().getOpenReportData()
        val accountInput = this.findViewById<ClearEditText>(IdRes2.accountInput)
        accountInput.setText(openReportData.phone)
    }

    private fun onAlertCancelClick(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onRetryLoginClick(e: AKLoginException, view: View) {
        confirmDialog?.dismiss()
        // Without a code from the exception the literal "password" is used
        val code = if (e.codeInput.isNullOrEmpty()) "password" else e.codeInput
        findViewById<ClearEditText>(IdRes2.codeInput).setText(code)
        // A stored password is kept; the code is saved as the password only when none is stored.
        if (TextUtils.isEmpty(AccountManager2.getInstance().getPassword())) {
            AccountManager2.getInstance().setPassword(code)
        }
        loginPresenter?.startLogin(loginPresenter?.loginType, 0, true)
    }

    private fun checkAutoSearchServer() {
        val openReportData = AccountManager2.getInstance().getOpenReportData()
        Log.d(TAG, "openReportData:" + JSON.toJSONString(openReportData))
        // Opens the server search only when report data exists, has not been auto-searched yet,
        // and the password or key is empty.
        if (openReportData != null && !openReportData.hadAutoSearch && isPasswordOrKeyEmpty) {
            val chooseEnterprise = Intent(this, NewChooseEnterpriseActivity::class.java)
            chooseEnterprise.putExtra("purpose", "scan_server")
            startActivity(chooseEnterprise)
        }
    }

    private fun onAlertConfirmClick(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onTipDismissClick(v: View) {
        confirmDialog?.dismiss()
    }

    /** Stops the countdown and enables the "get code" button and the one kept in its tag again. */
    private fun resetSmsCodeButton(view: TextView) {
        // Disposing first stops a pending tick from overwriting the restored text.
        countdownDisposable?.dispose()
        view.text = ResourceUtils.getString(view.context, StringRes.get_verify_code)
        view.isEnabled = true
        // A tag that is null or not a TextView is skipped.
        val tagView = view.tag as? TextView
        if (tagView != null) {
            tagView.text = ResourceUtils.getString(tagView.context, StringRes.get_verify_code)
            tagView.isEnabled = true
        }
    }

    private fun onAlertCloseClick(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onReportDialogClose(view: View) {
        alertDialog3?.dismiss()
    }

    private fun onAlertOkClick(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onUpdateChecked(bean: UpdateBean?) {
        // The update dialog appears only when upgrade is nonzero and only once: hasShownAuto is
        // set after the first init.
        if (bean != null && bean.upgrade != 0) {
            if (!UpdateManager.getInstance().hasShownAuto) {
                updateDialog.init()
                UpdateManager.getInstance().hasShownAuto = true
            }
        }
    }

    /**
     * Returns false after showing the reason when the privacy box is unticked, the login key is
     * empty, or a phone number fails the length checks.
     */
    private fun checkLoginInput(isCode: Boolean = false): Boolean {
        // Hints from an earlier attempt are cleared first so a passing input shows no stale error.
        ViewUtils.gone(findViewById<CustomTextView>(IdRes2.phone_empty_hint))
        findViewById<CustomTextView>(IdRes2.code_wrong_hint).text = ""
        Log.i(TAG, "devlogintype is " + loginPresenter!!.loginCategory)
        if (!findViewById<CheckBox>(IdRes2.check_privacy).isChecked) {
            showPrivacyPopupwindow()
            return false
        }
        // Categories 1 and 3 log in with a phone number
        val isPhoneLogin = loginPresenter!!.loginCategory == 1 || loginPresenter!!.loginCategory == 3
        val loginKey: CharSequence? = getLoginKey()
        if (loginKey.isNullOrEmpty()) {
            if (isPhoneLogin) {
                iBaseActivity.showToast(StringRes.phone_should_not_be_null)
            } else {
                iBaseActivity.showToast(StringRes.account_name_should_not_be_null)
            }
            // An empty key also resets the connection's login type to "default".
            XMPPConnectionManager.setmLoginType("default")
            return false
        }
        if (isPhoneLogin) {
            // Accepts 4 to 15 characters inclusive, so "123" and a 16-digit number are both
            // rejected.
            if (trimmedAccount.length < 4 || trimmedAccount.length > 15) {
                findViewById<CustomTextView>(IdRes2.phone_empty_hint).text =
                    ResourceUtils.getString(activityContext, StringRes.phone_input_alert)
                ViewUtils.visible(findViewById<CustomTextView>(IdRes2.phone_empty_hint))
                return false
            }
            val validPhoneNumberLength: CharSequence = AkeyChatUtils.isValidPhoneNumberLength(
                AccountManager2.getInstance().getCountryCode(), trimmedAccount, false)
            // A non-empty length message from the country-code check only blocks the request when
            // isCode is true; otherwise the number passes.
            if (validPhoneNumberLength.isNotEmpty() && isCode) {
                findViewById<CustomTextView>(IdRes2.phone_empty_hint).text = validPhoneNumberLength
                ViewUtils.visible(findViewById<CustomTextView>(IdRes2.phone_empty_hint))
                return false
            }
        }
        return true
    }

    /** Clears the saved credentials and restarts the app. */
    private fun onRestartClick(view: View) {
        val accountManager = AccountManager2.getInstance()
        accountManager.setPassword(null)
        accountManager.setEncryptedPassword(null)
        // Credentials and login config are cleared and saved before the process is killed, so the
        // relaunched process starts without them.
        accountManager.setLoginByFeedBack(false, true)
        accountManager.saveLoginConfig(false)
        iBaseActivity.dismissAlertDialog()
        val launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(launchIntentForPackage)
        } else {
            Log.e(TAG, "restart failed")
        }
        // The badge is cleared here because nothing after killProcess runs.
        BadgeManager.getSingleton().clearBadge(activityContext)
        // Ends the current process; the relaunch intent has already been started.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Keeps a single verify dialog. If it exists and show is true, only the error text is shown.
     * If it exists and show is false, it is shown again unless it is already showing. Otherwise it
     * is built and the SMS countdown starts.
     */
    private fun showVerifyCodeDialog(show: Boolean, errrorTxt: String?, showReport: Boolean) {
        if (show && loadingDialog2 != null) {
            verifyCodeView!!.findViewById<TextView>(IdRes2.verify_error_text).visibility = if (show) View.VISIBLE else View.GONE
            return
        } else {
            if (loadingDialog2 != null) {
                // verifyShow stops a second show() while the dialog is already up.
                if (!verifyShow) {
                    verifyShow = true
                    loadingDialog2?.show()
                }
                return
            }
        }
        loadingDialog2 = AKeyDialog(this)
        verifyCodeView = LayoutInflater.from(this).inflate(LayoutIds.verify_code, null)
        loadingDialog2?.setCanceledOnTouchOutside(false)
        loadingDialog2?.setTitle(AKApplication.getAppName())
        val codeDetailDialog = verifyCodeView!!.findViewById<EditText>(IdRes2.smsCodeInput)
        val sendBtn = verifyCodeView!!.findViewById<TextView>(IdRes2.obtainSMSCode)
        val verify_error_text = verifyCodeView!!.findViewById<TextView>(IdRes2.verify_error_text)
        val contact_feedback = verifyCodeView!!.findViewById<TextView>(IdRes2.contact_feedback)
        if (showReport && AccountManager2.getInstance().supportFeedback()) {
            val checkReport = checkOpenReportState()
            Log.d(TAG, "checkReport:$checkReport")
            // A report state of 0 or more is handled by another dialog: 0 shows the report alert,
            // any higher value shows the login result with the error text.
            if (checkReport >= 0) {
                // The dialog built above is dropped, so the next call builds a new one instead of
                // reusing a dialog that has no buttons set.
                loadingDialog2 = null
                enableLoginView()
                displayLoginView()
                hideLoginAnimation()
                if (checkReport == 0) {
                    showReportAlert()
                } else {
                    showLoginResultDialog2(errrorTxt)
                }
                return
            }
            val feedback = ResourceUtils.getString(activityContext, StringRes.feedback_code_hint_tag)
            val postMsg = ResourceUtils.getString(activityContext, StringRes.lng_login_need_maindevicecode_feedback, feedback)
            contact_feedback.text = AkeyChatUtils.formatText(postMsg,
                feedback, resources.getColor(ColorRes.main_green)) { onContactFeedbackClick(it) }
            ViewUtils.visible(contact_feedback)
            contact_feedback.movementMethod = LinkMovementMethod.getInstance()
        }
        // The hint text is replaced only when a non-empty error text is given.
        if (errrorTxt != null && errrorTxt.isNotEmpty()) verifyCodeView!!.findViewById<TextView>(IdRes2.verify_code_hint).text = errrorTxt

        sendBtn.setOnClickListener { onObtainSmsCodeClick(verify_error_text, sendBtn, it) }

        verify_error_text.visibility = if (show) View.VISIBLE else View.GONE
        loadingDialog2?.setPositiveButton(ResourceUtils.getString(activityContext, StringRes.know)) {
            onVerifyCodeConfirm(codeDetailDialog, verify_error_text, it)
        }

        loadingDialog2?.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.cancel)) {
            onVerifyCodeCancel(it)
        }
        loadingDialog2?.setOnDismissListener { onVerifyDialogDismiss(it) }
        loadingDialog2?.setContentView(verifyCodeView)
        loadingDialog2?.show()
        verifyShow = true
        this.startSmsCountdown(sendBtn)
    }

    /** Shows the background image from the server's login page URL, or the default one if there is none. */
    private fun loadLoginPageBackground() {
        val server = AccountManager2.getInstance().getServer()
        val loginPageUrl = server?.loginPageUrl
        // With no URL the default background is used and hasCustomLoginBg stays false.
        if (loginPageUrl.isNullOrEmpty()) {
            hasCustomLoginBg = false
            ViewUtils.gone(findViewById<View>(IdRes2.logoLayout))
            ViewUtils.gone(findViewById<CustomTextView>(IdRes2.sloganTV))
            findViewById<ImageView>(IdRes2.launcherBG).setImageResource(DrawableRes.bg_launcher)
            return
        }
        // Loading runs on the io scheduler and results are applied on the main thread.
        Observable.just(loginPageUrl).map<Bitmap> { url ->
            val path = FileUtil.getAKCachePath(this) + Md5Util.MD5Encode(url)
            if (!FileUtil.checkPathValid(path)) {
                val bytesFromHttpsUrl = HttpURLTools.getBytesFromHttpsUrl(url, 600000, null, null)
                if (bytesFromHttpsUrl != null) {
                    ImageUtil.saveFile(bytesFromHttpsUrl, path)
                    FileUtil.readBitmapFromLocalFile(path)
                }
            }
            throw AKStrException("some error")
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({ bitmap ->
                hasCustomLoginBg = true
                ViewUtils.gone(findViewById<View>(IdRes2.logoLayout))
                ViewUtils.gone(findViewById<CustomTextView>(IdRes2.sloganTV))
                findViewById<ImageView>(IdRes2.launcherBG).setImageDrawable(ImageUtil.bitmapToDrawable(bitmap))
            }, { onLoginPageLoadError(it) })
    }

    private fun onContactFeedbackClick(view: View) {
        loadingDialog2?.dismiss()
        // Retries the login the same way as the retry button.
        loginPresenter?.startLogin(loginPresenter?.loginType, 0, true)
    }

    /** Checks that the sdcard path is known and saves it as the root path. */
    private fun checkSdcardPath(): Boolean {
        if (PathConfig.sdcardRoot == null) {
            // Without an sdcard root the caller gets false and the unavailable notice is shown.
            showSdcardUnavailable()
            return false
        }
        if (!FileUtil.checkSdcardCapability()) {
            iBaseActivity.showToast(ResourceUtils.getString(activityContext, StringRes.sdcard_no_enough_space))
            exitApp()
        }
        val rootPath = AccountManager2.getInstance().getRootPath()
        // A saved path is written only when none exists; a different sdcard path is only logged
        // and the saved one is kept.
        if (rootPath == null) {
            Log.d(TAG, "save sdcard path: " + PathConfig.sdcardRoot)
            AccountManager2.getInstance().setRootPath(PathConfig.sdcardRoot)
        } else if (rootPath == PathConfig.sdcardRoot) {
            Log.d(TAG, "sdcard path " + PathConfig.sdcardRoot + " has been saved.")
        } else {
            Log.d(TAG, "sdcard path " + PathConfig.sdcardRoot + " has changed, the saved path is " + rootPath)
        }
        return true
    }

    companion object Companion {

        private val TAG = "AKeyLauncherActivity"
        var mainActivityCreateTime = 0L
    }

}
