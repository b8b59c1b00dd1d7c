/*
 * Runs the launcher and login screen. On create it guards against crash loops and sends users who
 * have not agreed to the privacy terms to StartActivity. It then resolves the server, builds the
 * login form and chooses one of three paths: an automatic login, the form, or a direct hand-off to
 * MainActivity when AKApplication reports an earlier login. setCurrentMode picks the screen's
 * look, mapping the four LaunchModeEnum values to showLoginLayout2, showLoginLayout,
 * showNormalLogin and showErrorState. Clicks and EventBus events drive a LoginPresenter, which
 * onCreate creates as IManualLoginPresenterImpl. The presenter answers through the
 * LoginViewCallback overrides here, and login category 1 to 4 is shared with it: 1 and 3 use a
 * phone number, 2 and 4 a typed account key, and 3 and 4 an SMS code instead of a password.
 */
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
import ak.im.ui.view.ViewListPagerAdapter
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
import ak.im.sdk.manager.CallBackManager.NetChangedCallBack
import com.alibaba.fastjson.JSON
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import app.presenter.view.LoginViewCallback
import ak.im.utils.Md5Util
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ak.presenter.LoginPresenter
import ak.im.res.PathConfig
import ak.im.utils.ViewUtils
import ak.im.module.OpenReportData
import ak.im.module.Server
import ak.im.utils.EventBusUtils
import android.os.Handler
import android.widget.LinearLayout
import android.widget.Toast
import ak.im.event.LoginType
import io.reactivex.Flowable
import ak.im.res.BroadcastHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.net.ApiObserver
import java.util.concurrent.TimeUnit
import ak.im.event.SwitchHolder
import ak.im.event.ToastEvent
import ak.im.modules.launch.LaunchModeEnum
import ak.im.utils.StringUtils
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.text.Spanned
import android.widget.BaseAdapter
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_akey_launcher.*
import kotlinx.android.synthetic.main.launcher_guide.*
import ak.im.utils.gone
import ak.im.utils.visible
import io.reactivex.disposables.CompositeDisposable
import ak.im.R
import ak.im.BeepSettingActivity
import ak.im.uitls.AKTools
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.RelativeLayout
import app.config.FlavorConfig
import com.jakewharton.rxbinding2.view.RxView
import app.network.NetworkUtils
import ak.im.listener.SoftKeyboardListener
import ak.db.DatabaseHelper
import ak.db.KeyValueStore
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.NoticeManager
import ak.im.sdk.manager.ManagerRegistry
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.settings.AboutAPPActivity
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.DateUtils
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AuthUtils
import com.github.ybq.android.spinkit.SpinKitView
import com.mobile.auth.gatewayauth.PreLoginResultListener
import java.lang.ref.WeakReference
import ak.im.DiscoverActivity
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.CallBackManager
import ak.im.sdk.manager.DailyReportManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.IntentManager
import ak.im.utils.OneTimeCertData
import ak.presenter.impl.IManualLoginPresenterImpl
import ak.push.AKPushManager
import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.res.ActionConstants
import ak.im.module.AKSessionBean
import com.mobile.auth.gatewayauth.model.TokenRet
import java.util.HashMap
import ak.im.module.RequestSignUpResult
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ListView
import java.util.ArrayList
import ak.event.BoxOffLineException
import ak.event.BoxOtherException
import ak.event.FindBoxFailedEvent
import com.zerotier.libzt.ZeroTier
import ak.im.event.OpenWebViewEvent
import ak.im.event.ChangeSupportFeedbackEvent
import ak.im.event.ReceiveFeedbackMsgEvent
import ak.im.event.LoginTypeEvent
import ak.im.event.EnterpriseChangedEvent
import ak.im.event.ServerInputEvent
import ak.im.event.EnterpriseChooseEvent
import ak.im.event.VerifySuccessEvent
import ak.im.event.ClearPasswordEvent
import ak.im.event.LoginButtonClickEvent
import ak.im.event.ScanServerEvent
import ak.im.event.LoginViewResetEvent
import ak.im.event.PendingIntentEvent
import ak.im.event.AutoInputReportInfoEvent
import java.util.Locale

/**
 * The handler lint warning is suppressed for the delayed Handler that showDelayedSplash creates to
 * start TransitionActivity.
 */
@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, NetChangedCallBack {

    private var accountTextWatcher: TextWatcher? = null

    private var selectedIndex = 0

    private var loginStarted = false

    private var viewsInitialized = false

    /**
     * Content view of the trusted-device verify dialog in loadingDialog2. It is inflated when that
     * dialog is built and read again later to toggle verify_error_text.
     */
    private var verifyCodeView: View? = null

    /**
     * True while loadingDialog2 is on screen. It is set on show and cleared by the dialog's
     * dismiss listener, so a repeated showVerifyCodeDialog call does not show the same dialog
     * twice.
     */
    private var verifyShow = false

    /**
     * The running SMS countdown. startSmsCountdown disposes it before starting a new one, and it
     * is also disposed on reset and in onDestroy, so at most one countdown updates the buttons.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Dialog reused by showToast. It is built on the first call, and later calls only replace its
     * tip text before showing it again.
     */
    private var alertDialog3: AKeyDialog? = null

    private var lastClickTime = 0L

    private var privacyPopupWindow: PopupWindow? = null

    /**
     * Adapter over accountInfos for the saved-account drop-down. showPopuWindow rebuilds it each
     * time the list is shown.
     */
    private var accountListAdapter: AccountListAdapter? = null

    private var accountPopupWindow: PopupWindow? = null

    private var noticeDialog: AKeyDialog? = null

    /**
     * Set by AutoInputReportInfoEvent and read in onResume. There fillAccountFromReport clears it,
     * so the report phone is written into the form only once.
     */
    private var needAutoInputReportInfo = false

    private var nextIntent: Intent? = null

    /**
     * Reads through to abstractLoginPresenter, which onCreate sets before initView runs. The many
     * !! uses below depend on that order.
     */
    private val loginPresenter: LoginPresenter? get() = abstractLoginPresenter

    // 显示报告内容
    // the dialog visible to user.
    var confirmDialog: AKeyDialog? = null

    /**
     * Feedback code dialog. showCodeVertifyForFeedBack dismisses the previous one before building
     * a new one, and VerifySuccessEvent dismisses it.
     */
    private var feedbackCodeDialog: AKeyDialog? = null

    /**
     * Trusted-device verify dialog. Null means no dialog exists, because its dismiss listener sets
     * it back to null, and showVerifyCodeDialog relies on that to decide whether to build a new
     * one.
     */
    private var loadingDialog2: AKeyDialog? = null

    private var isLoggingIn = false

    private var rootLayout: AkeyRelativeRootLayout? = null

    private var channelHolder: ViewListPagerAdapter? = null

    private var tipTextView: TextView? = null

    private var codeTextWatcher: TextWatcher? = null

    private var privacyShown = false

    /**
     * One-key login helper created by initOneKey. onDestroy detaches its listeners and sets it to
     * null, so every use goes through ?. or follows a fresh initOneKey.
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    /**
     * Timer started in onCreate for the one-key timeout. It either closes the progress dialog or
     * shows the type buttons again, and onDestroy disposes it.
     */
    private var loginDisposable: Disposable? = null

    private var hasCustomLoginBg = false

    private var loadingDialog: Dialog? = null

    private var autoLoginChecked = false

    /**
     * Built on first use. Only paths that show or check for updates create the dialog.
     */
    private val updateDialog: UpdateDialog by lazy { UpdateDialog(iBaseActivity) }

    /**
     * Image resources for the first-run guide pages. An empty array makes initGuidePages return
     * without inflating the guide.
     */
    private var guideResIds: IntArray = BuildConfig.GUIDE_RES_ID

    private var isFirstLoad = true

    private var inputAccount = ""

    private var rotateDegree = 180.0f

    /**
     * Trims leading and trailing whitespace from each inserted chunk. selectLoginCategory installs
     * it with a 15-character limit for the phone categories.
     */
    private val accountInputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        trimInputFilter(source, start, end, dest, dstart, dend)
    }

    private val codeInputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        removeSpaces(source)
    }

    private var maxCount = 10

    private var inputPhone = ""

    private var inputCode = ""

    private val accountList = ArrayList<AccountInfo>()

    private fun onOneKeyLoginClick(view: View) {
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
        findViewById<CheckBox>(R.id.check_privacy).isChecked = true
        loginWithPassword(true)
        confirmDialog?.dismiss()
    }

    private fun refreshLoginTypeButton(l: Long?) {
        showLoginTypeBtn(loginPresenter!!.loginCategory, false)
    }

    private fun onLoginCancelClick(view: View) {
        if (AccountManager2.getInstance().isOneKeyLogin()) {
            AccountManager2.getInstance().oneKeyLoginToken = ""
        }
        confirmDialog?.dismiss()
        loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
    }

    private fun fillAccountFromReport() {
        needAutoInputReportInfo = false
        selectLoginType(1)
        val openReportData = AccountManager2.getInstance().getOpenReportData()
        val accountInput = this.findViewById<ClearEditText>(R.id.accountInput)
        accountInput.setText(openReportData.phone)
    }

    private fun onAlertCancelClick(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onRetryLoginClick(e: AKLoginException, view: View) {
        confirmDialog?.dismiss()
        // Without a code from the exception the literal "password" is used
        val code = if (e.codeInput.isNullOrEmpty()) "password" else e.codeInput
        findViewById<ClearEditText>(R.id.codeInput).setText(code)
        if (TextUtils.isEmpty(AccountManager2.getInstance().getPassword())) {
            AccountManager2.getInstance().setPassword(code)
        }
        loginPresenter?.startLogin(loginPresenter?.loginType, 0, true)
    }

    private fun checkAutoSearchServer() {
        val openReportData = AccountManager2.getInstance().getOpenReportData()
        Log.d(TAG, "openReportData:" + JSON.toJSONString(openReportData))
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
    private fun resetVerifyCodeButton(view: TextView) {
        countdownDisposable?.dispose()
        view.text = ResourceUtils.getString(view.context, R.string.get_verify_code)
        view.isEnabled = true
        val tagView = view.tag as? TextView
        if (tagView != null) {
            tagView.text = ResourceUtils.getString(tagView.context, R.string.get_verify_code)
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
        if (bean != null && bean.upgrade != 0) {
            if (!UpdateManager.getInstance().hasShownAuto) {
                updateDialog.init()
                UpdateManager.getInstance().hasShownAuto = true
            }
        }
    }

    private fun checkLoginInput(isCode: Boolean = false): Boolean {
        ViewUtils.gone(findViewById<CustomTextView>(R.id.phone_empty_hint))
        findViewById<CustomTextView>(R.id.code_wrong_hint).text = ""
        Log.i(TAG, "devlogintype is " + loginPresenter!!.loginCategory)
        if (!findViewById<CheckBox>(R.id.check_privacy).isChecked) {
            showPrivacyPopupwindow()
            return false
        }
        // Categories 1 and 3 log in with a phone number
        val isPhoneLogin = loginPresenter!!.loginCategory == 1 || loginPresenter!!.loginCategory == 3
        val loginKey: CharSequence? = getLoginKey()
        if (loginKey.isNullOrEmpty()) {
            if (isPhoneLogin) {
                iBaseActivity.showToast(R.string.phone_should_not_be_null)
            } else {
                iBaseActivity.showToast(R.string.account_name_should_not_be_null)
            }
            XMPPConnectionManager.setmLoginType("default")
            return false
        }
        if (isPhoneLogin) {
            if (getTrimmedAccount().length < 4 || getTrimmedAccount().length > 15) {
                findViewById<CustomTextView>(R.id.phone_empty_hint).text =
                    ResourceUtils.getString(activityContext, R.string.phone_input_alert)
                ViewUtils.visible(findViewById<CustomTextView>(R.id.phone_empty_hint))
                return false
            }
            val validPhoneNumberLength: CharSequence = AkeyChatUtils.isValidPhoneNumberLength(
                AccountManager2.getInstance().getCountryCode(), getTrimmedAccount(), false)
            if (validPhoneNumberLength.isNotEmpty() && isCode) {
                findViewById<CustomTextView>(R.id.phone_empty_hint).text = validPhoneNumberLength
                ViewUtils.visible(findViewById<CustomTextView>(R.id.phone_empty_hint))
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
        BadgeManager.getSingleton().clearBadge(activityContext)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun showVerifyCodeDialog(show: Boolean, errrorTxt: String?, showReport: Boolean) {
        if (show && loadingDialog2 != null) {
            verifyCodeView!!.findViewById<TextView>(R.id.verify_error_text).visibility = if (show) View.VISIBLE else View.GONE
            return
        } else {
            if (loadingDialog2 != null) {
                if (!verifyShow) {
                    verifyShow = true
                    loadingDialog2?.show()
                }
                return
            }
        }
        loadingDialog2 = AKeyDialog(this)
        verifyCodeView = LayoutInflater.from(this).inflate(R.layout.verify_code, null)
        loadingDialog2?.setCanceledOnTouchOutside(false)
        loadingDialog2?.setTitle(AKApplication.getAppName())
        val codeDetailDialog = verifyCodeView!!.findViewById<EditText>(R.id.smsCodeInput)
        val sendBtn = verifyCodeView!!.findViewById<TextView>(R.id.obtainSMSCode)
        val verify_error_text = verifyCodeView!!.findViewById<TextView>(R.id.verify_error_text)
        val contact_feedback = verifyCodeView!!.findViewById<TextView>(R.id.contact_feedback)
        if (showReport && AccountManager2.getInstance().supportFeedback()) {
            val checkReport = checkOpenReportState()
            Log.d(TAG, "checkReport:$checkReport")
            if (checkReport >= 0) {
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
            val feedback = ResourceUtils.getString(activityContext, R.string.feedback_code_hint_tag)
            val postMsg = ResourceUtils.getString(activityContext, R.string.lng_login_need_maindevicecode_feedback, feedback)
            contact_feedback.text = AkeyChatUtils.formatText(postMsg,
                feedback, resources.getColor(R.color.main_green)) { onContactFeedbackClick(it) }
            ViewUtils.visible(contact_feedback)
            contact_feedback.movementMethod = LinkMovementMethod.getInstance()
        }
        if (errrorTxt != null && errrorTxt.isNotEmpty()) verifyCodeView!!.findViewById<TextView>(R.id.verify_code_hint).text = errrorTxt

        sendBtn.setOnClickListener { onResendVerifyCodeClick(verify_error_text, sendBtn) }

        verify_error_text.visibility = if (show) View.VISIBLE else View.GONE
        loadingDialog2?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.know)) {
            onTrustVerifyCodeConfirm(codeDetailDialog, verify_error_text)
        }

        loadingDialog2?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.cancel)) {
            onVerifyDialogCancelClick()
        }
        loadingDialog2?.setOnDismissListener { onVerifyDialogDismiss() }
        loadingDialog2?.setContentView(verifyCodeView)
        loadingDialog2?.show()
        verifyShow = true
        this.startSmsCountdown(sendBtn)
    }

    /** Shows the background image from the server's login page URL, or the default one if there is none. */
    private fun loadLoginBackground() {
        val server = AccountManager2.getInstance().getServer()
        val loginPageUrl = server?.loginPageUrl
        if (loginPageUrl.isNullOrEmpty()) {
            hasCustomLoginBg = false
            ViewUtils.gone(findViewById<View>(R.id.logoLayout))
            ViewUtils.gone(findViewById<CustomTextView>(R.id.sloganTV))
            findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
            return
        }
        Observable.just(loginPageUrl).map<Bitmap> { url ->
            val path = FileUtil.getAKCachePath(this) + Md5Util.MD5Encode(url)
            if (!FileUtil.checkPathValid(path)) {
                val bytesFromHttpsUrl = HttpURLTools.getBytesFromHttpsUrl(url, 600000, null, null)
                if (bytesFromHttpsUrl != null) {
                    ImageUtil.saveFile(bytesFromHttpsUrl, path)
                }
            }
            FileUtil.readBitmapFromLocalFile(path) ?: throw AKStrException("some error")
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({ bitmap ->
                hasCustomLoginBg = true
                ViewUtils.gone(findViewById<View>(R.id.logoLayout))
                ViewUtils.gone(findViewById<CustomTextView>(R.id.sloganTV))
                findViewById<ImageView>(R.id.launcherBG).setImageDrawable(ImageUtil.bitmapToDrawable(bitmap))
            }, { onLauncherBgError(it) })
    }

    private fun onContactFeedbackClick(view: View) {
        loadingDialog2?.dismiss()
        loginPresenter?.startLogin(loginPresenter?.loginType, 0, true)
    }

    /** Checks that the sdcard path is known and saves it as the root path. */
    private fun checkSdcardPath(): Boolean {
        if (PathConfig.sdcardRoot == null) {
            showSdcardError()
            return false
        }
        if (!FileUtil.checkSdcardCapability()) {
            iBaseActivity.showToast(ResourceUtils.getString(activityContext, R.string.sdcard_no_enough_space))
            exitApp()
            return false
        }
        val rootPath = AccountManager2.getInstance().getRootPath()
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

    companion object {

        private val TAG = "AKeyLauncherActivity"
        /**
         * This is set in onCreate to the time the launcher starts.
         */
        //last main acivity create time
        var mainActivityCreateTime = 0L

        /**
         * 扫一扫服务器的点击事件
         */
        private fun onScanServerClicked(activity: AKeyLauncherActivity, v: View) {
            if (AccountManager2.getInstance().isLoginByFeedBack && AKApplication.isAppHadLogin()) {//如果是意见反馈在登录状态下，并且有账户登录
                activity.quiteFeedbackRestart()
            } else
                AkeyChatUtils.startChooseEnterpriseActivity(activity,
                        "scan_server")
        }

        private fun onForceLoginConfirmed(activity: AKeyLauncherActivity, v: View) {
            activity.confirmDialog?.let {   it.dismiss() }
            // This is set before loginWithPassword so that attempt sees the confirmation.
            AccountManager2.getInstance().loginConfirmed = true
            activity.loginWithPassword()
        }

        private fun onBeepSettingClicked(activity: AKeyLauncherActivity, view: View) {
            val i = Intent(activity, BeepSettingActivity::class.java)
            activity.startActivity(i)
        }

        private fun onOneKeyLoginReset(activity: AKeyLauncherActivity, view: View) {
            if (AccountManager2.getInstance().isOneKeyLogin) {
                AccountManager2.getInstance().onekeyLoginPwd = ""
            }
            activity.confirmDialog?.let {  it.dismiss() }
            activity.loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
        }
    }

    /**
     * Intent forwarded to MainActivity by handleLaunchIntent. It comes from the launch intent's
     * enter_main_activity_purpose_key extra or from a PendingIntentEvent aimed at this class.
     */
    private var pendingIntent: Intent? = null

    //    提示是否绑定设备
    private var alertDialog2: AKeyDialog? = null

    private var channelSingleHolder: ViewListPagerAdapter? = null

    /**
     * Set once the server's startup image has loaded. showLoginLayout reloads that image only
     * while this is true.
     */
    private var bgDotLogoEnabled = false

    /**
     * Name of the last LaunchModeEnum passed to setCurrentMode. onStartLoginClick, onResume and
     * the keyboard listener compare it with the AUTO_LOGIN and NORMAL_LOGIN names.
     */
    var currentMode: String = ""

    /**
     * Seconds left in the SMS countdown. startSmsCountdown resets it to 60, and each tick
     * decrements it on an io thread.
     */
    private var maxCodeLength: Int = 0

    private fun onLauncherBgError(e: Throwable) {
        findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
        AkeyChatUtils.logException(e)
    }

    private fun onResendVerifyCodeClick(hintView: TextView, codeView: TextView) {
        ViewUtils.gone(hintView)
        startSmsCountdown(codeView)
        XMPPConnectionManager.setmLoginType("default")
        XMPPConnectionManager.setmVerifyCode("")
        loginAfterBindDevice()
    }

    private fun checkOpenReportState(): Int {
        var result = -1
        var openReportData: OpenReportData? = AccountManager2.getInstance().openReportData
        if (openReportData != null) {
            var phone = openReportData.phone
            var serverId = openReportData.serverId
            var server: Server = AccountManager2.getInstance().server
            var ccc = openReportData.ccc
            openReportData.checkTimes += 1
            AccountManager2.getInstance().setOpenReportData(openReportData, true)
            if (server.enterpriseId.toLowerCase() == serverId && AccountManager2.getInstance().phone == AkeyChatUtils.getWholePhone(ccc, phone)) {
                result = 1
            } else if (openReportData.checkTimes < 2) {
                result = 0
            }
        }
        return result
    }

    private fun loadSplashBackground() {
        val startupUrl = AccountManager2.getInstance().server?.startupPageUrl

        if (startupUrl == null || startupUrl.isEmpty()) {
            bgDotLogoEnabled = false
            ViewUtils.gone(findViewById<View>(R.id.logoLayout))
            ViewUtils.gone(findViewById<CustomTextView>(R.id.sloganTV))
            hideLogoAndSlogan()
            showSlogan()
            findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
            return
        }


        Flowable.just(startupUrl)
                .map {
                    val bgPath = FileUtil.getAKCachePath(this@AKeyLauncherActivity) + Md5Util.MD5Encode(it)
                    Log.i(TAG, "bg path is $bgPath")
                    if (!FileUtil.checkPathValid(bgPath)) {
                        val imageBytes = HttpURLTools.getBytesFromHttpsUrl(it, 10 * 60 * 1000, null, null)
                        ImageUtil.saveFile(imageBytes, bgPath)
                    }
                    FileUtil.readBitmapFromLocalFile(bgPath)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({
                    bgDotLogoEnabled = true
                    ViewUtils.gone(findViewById<View>(R.id.logoLayout))
                    ViewUtils.gone(findViewById<LinearLayout>(R.id.login_type_layout))
                    ViewUtils.gone(findViewById<CustomTextView>(R.id.sloganTV))
                    if (findViewById<LinearLayout>(R.id.loginLayout).visibility == View.VISIBLE) {
                        Log.w(TAG, "login mode do not refresh splash bg")
                    } else {
                        findViewById<ImageView>(R.id.launcherBG).setImageDrawable(ImageUtil.bitmapToDrawable(it))
                    }
                }, {
                    Log.e(TAG, "startUpUrl failed is ${it.message}")
                    val bgPath = FileUtil.getAKCachePath(this@AKeyLauncherActivity) + Md5Util.MD5Encode(startupUrl)
                    if (FileUtil.isFileExist(bgPath)) {
                        FileUtil.deleteFile(bgPath)
                    }
                    AkeyChatUtils.logException(it)
                })
    }

    private fun onTrustVerifyCodeConfirm(verifyCodeInput: EditText, hintView: TextView) {
        if (verifyCodeInput.text.toString().length < 4) {
            val string = ResourceUtils.getString(this, R.string.format_verify_code)
            Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
        } else {
            ViewUtils.gone(hintView)
            iBaseActivity.closeInput(verifyCodeInput)
            XMPPConnectionManager.setmLoginType("TrustVerifyCode")
            XMPPConnectionManager.setmVerifyCode(verifyCodeInput.text.toString())
            loginAfterBindDevice()
        }
    }

    private fun checkEnvironment() {
        Observable.just("start-check")
                .flatMap {
                    val ret = AkeyChatUtils.getEnvironmentDetectResult(applicationContext)
                    if (ret == null) {
                        Log.w(TAG, "nothing detected")
                        Observable.empty<LoginResultEvent>()
                    } else {
                        Observable.just(ret)
                    }
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiObserver<LoginResultEvent>() {

                    override fun onNext(t: LoginResultEvent) {
                        loginPresenter!!.handleLoginResult(t)
                    }

                })
    }

    private fun onVerifyDialogCancelClick() {
        loadingDialog2?.dismiss()
        loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
    }

    private fun onVerifyDialogDismiss() {
        verifyShow = false
        XMPPConnectionManager.setmLoginType("default")
        XMPPConnectionManager.setmVerifyCode("")
        loadingDialog2 = null
    }

    private fun dismissAlert() {
        iBaseActivity.dismissAlertDialog()
    }

    private fun startSmsCountdown(sv: TextView) {
        maxCodeLength = 60
        // a second text view may be bound through the tag and shows the same countdown
        var tv0: TextView? = null
        if (sv.tag != null && sv.tag is TextView) {
            tv0 = sv.tag as TextView
        }
        sv.isEnabled = false
        tv0?.isEnabled = false
        countdownDisposable?.dispose()
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map {
                    Thread.sleep(1000)
                    --maxCodeLength
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        if (it != null && it == 0) {
                            sv.text = ResourceUtils.getString(sv.context, R.string.bonchat_register_send_sms)
                            sv.isEnabled = true
                            tv0?.apply {
                                text = ResourceUtils.getString(context, R.string.get_verify_code)
                                isEnabled = true
                            }
                            resetVerifyCodeButton(sv)
                        } else {
                            sv.text = ResourceUtils.getString(context, R.string.get_sms_again, it)
                            tv0?.apply {
                                text = ResourceUtils.getString(this@AKeyLauncherActivity.context, R.string.get_sms_again, it)
                            }
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                })
    }

    private fun loginAfterBindDevice(autoLogin: Boolean = false) {
        val username = AccountManager2.getInstance().username
        val password = AccountManager2.getInstance().password
        val hasUsername = TextUtils.isEmpty(username)
        val hasPassword = TextUtils.isEmpty(password)


        if (!hasUsername && !hasPassword && !XMPPConnectionManager.getInstance().isDoLogin && !AccountManager2.getInstance().isOnline) {
            Log.d(TAG, "autologin after bind device")
            EventBusUtils.sendEvent(LoginType("normal_auto_login"))
        } else {
            Log.d(TAG, "manual login after bind device")
            if (AccountManager2.getInstance().isOneKeyLogin) {
                loginPresenter?.startLogin("one_key_login", 0, autoLogin)
            } else {
                loginWithPassword(autoLogin)
            }

        }
    }

    private fun selectLoginType(pageNum: Int) {
        loginPresenter!!.selectLoginCategory(pageNum)
        findViewById<ClearEditText>(R.id.accountInput)!!.setSelection(findViewById<ClearEditText>(R.id.accountInput)!!.text.length)
    }

    private fun showReportAlert() {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(this@AKeyLauncherActivity, R.string.lng_report_alert_title),
                ResourceUtils.getString(this@AKeyLauncherActivity, R.string.lng_report_alert_subtitle), ResourceUtils.getString(this@AKeyLauncherActivity,
                R.string.lng_report_alert_confirm), { view -> iBaseActivity.dismissAlertDialog() }, true)
    }

    private fun removeSpaces(source: CharSequence): CharSequence = source.toString().replace(" ", "")

    private fun handleLaunchIntent() {
        if (AccountManager2.getInstance().isLoginByFeedBack) {
            if (pendingIntent != null && Intent.ACTION_SEND == pendingIntent!!.action) {
                AkeyChatUtils.handleOutsideIntent(pendingIntent, this)
            }
        } else {
            val i = Intent(applicationContext, MainActivity::class.java)
            Log.w(TAG, "check our purpose:$pendingIntent")
            if (pendingIntent != null) {
                i.action = pendingIntent!!.action
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.putExtra("enter_main_activity_purpose_key", pendingIntent)
            startActivity(i)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    private fun exitApp() {
        (application as AKApplication)
                .doPreparedWorkBeforeExit(2, null)
        finish()
        BroadcastHelper.sendStopService(false, false, true)
    }

    private fun showLoginLayout() {
        ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.beep_set_btn))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.app_name))
        ViewUtils.visible(findViewById<ImageView>(R.id.launcherBG))
        ViewUtils.gone(findViewById<View>(R.id.logoLayout))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.sloganTV))
        if (bgDotLogoEnabled) {
            loadSplashBackground()
        }

        ViewUtils.gone(findViewById<LinearLayout>(R.id.loginLayout))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.errorStateHint))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.login_type_layout))
        displayLoginAnimation(true)
    }

    private fun reportLoginInfo() {
        doAsync {
            var userInfo = AccountManager2.getInstance().loginUserInfoForReport

            uiThread {
                if (!userInfo) {
                    showReportAlert()
                }
            }
        }
    }

    private fun onBindMainTrustDeviceClick() {
        XMPPConnectionManager.setmLoginType("BindMainTrustDevice")
        loginAfterBindDevice(AccountManager2.getInstance().isFeedbackModel)
        alertDialog2!!.dismiss()
    }

    private fun trimSource(source: CharSequence): CharSequence = source.trim()

    private fun getTrimmedAccount(): String {
        var phone = findViewById<ClearEditText>(R.id.accountInput).text.toString()
        var len = phone.length - 1
        var st = 0
        var et = len
        var trimIt = false
        while (st <= et) {
            val curChar = if (trimIt) et else st
            val toTrim = phone[curChar].toInt() <= 32
            if (!trimIt) {
                if (!toTrim) {
                    trimIt = true
                } else {
                    st++
                }
            } else {
                if (!toTrim) {
                    break
                }
                et--
            }
        }

        phone = phone.subSequence(st, et + 1).toString()
        phone = phone.replace(" ", "")
        return phone
    }

    private fun onRejectMainTrustDeviceClick() {
        alertDialog2!!.dismiss()
        loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
        AccountManager2.getInstance().mainTrustDeviceInfo = ""
    }

    private fun showDelayedSplash(delayMills: Long) {
        showBack()
        val myHandler = Handler(Handler.Callback {
            startActivity(Intent(this@AKeyLauncherActivity, TransitionActivity::class.java))
            false
        })
        myHandler.sendEmptyMessageDelayed(0, delayMills)
    }

    private fun onDialogGetCodeClick(phoneView: TextView, codeButton: TextView, wrongHintView: TextView) {
        val phone = phoneView.text
        if (phone == null || phone.isEmpty()) {
            return
        }
        resetVerifyCodeButton(findViewById<CustomTextView>(R.id.get_code_btn))
        findViewById<ClearEditText>(R.id.accountInput).setText(phoneView.text)
        // the dialog's views are bound to the login page's views so the countdown shows on both
        findViewById<CustomTextView>(R.id.get_code_btn).tag = codeButton
        findViewById<CustomTextView>(R.id.code_wrong_hint).tag = wrongHintView
        findViewById<CustomTextView>(R.id.get_code_btn).performClick()
    }

    private fun onDialogLoginClick(codeView: TextView, phoneView: TextView) {
        val code = codeView.text
        if (!(code == null || code.isEmpty())) {
            val phone = phoneView.text
            if (!(phone == null || phone.isEmpty())) {
                findViewById<ClearEditText>(R.id.codeInput).setText(codeView.text)
                loginWithPassword(true)
            }
        }
    }

    /**
     * Tracks the soft keyboard through the listener registered in initView. showLoginLayout2 reads
     * it to keep the server chooser hidden while typing.
     */
    private var softInputOpen: Boolean = false

    /**
     * Saved-account drop-down under the account field. showPopuWindow dismisses the old one before
     * showing another, so only one is on screen.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * True while the first-run guide should be shown. normalOperation returns early while it is
     * set and guide images exist, and the guide's start button clears it.
     */
    private var guideShown: Boolean = false

    /**
     * Inflated guide overlay. checkGuideAndEnterMain refuses to leave for MainActivity while it is
     * visible.
     */
    private var guideLayout: AkeyRelativeRootLayout? = null

    private var customView: ViewListPagerAdapter? = null

    private var hintView: TextView? = null

    /**
     * Set by loginWithPassword. showUpdateDialog uses it to skip one update prompt after a manual
     * login, then clears it.
     */
    private var isOneKeyLoginShown: Boolean = false

    private val ipcCallback: CompositeDisposable = CompositeDisposable()

    private val guideIds: IntArray get() = guideResIds

    /**
     * Filtered copies of the saved accounts shown in the drop-down. Positions in the adapter index
     * into this list, as used by onAccountItemClick and onDeleteAccountClick.
     */
    private val accountInfos: ArrayList<AccountInfo> = ArrayList()

    /**
     * 处理监听本地文件加载完成事件
     * @param message SwitchHolder
     */
    private fun handleLocalDataLoaded(message: SwitchHolder) {
        // Runs when local data has loaded (SwitchHolder event). With auto switch on, or after a
        // manual login, it goes straight on to MainActivity. Otherwise it stops the spinner and
        // waits for a tap on the background. Without a server it does nothing.
        Log.i(TAG, "handle load local data success")
        AccountManager2.getInstance().getServer()?.let {
            if (it.isAutoSwitchUI() || loginPresenter!!.getLoginType() == "manual_login") {
                checkGuideAndEnterMain()
            } else {
                hideLoginAnimation()
                Log.w(TAG, "you need switch ui manually")
                launcherBG.setOnClickListener { checkGuideAndEnterMain() }
            }
        }
    }

    private fun clearTagsOnDismiss(di: DialogInterface) {
        get_code_btn.setTag(null)
        countryCodeTV.setTag(null)
        code_wrong_hint.setTag(null)
    }

    private fun onLauncherBgClicked(view: View) {
        checkGuideAndEnterMain()
    }

    private fun onDismissDialogClick(view: View) {
        feedbackCodeDialog?.dismiss()
    }

    /**
     * @param nativeLogin 默认false
     */
    private fun loginWithPassword(nativeLogin: Boolean = false) {
        if (!checkLoginInput())
            return
        //check pwd
        val pwd = getPassword()
        if (pwd.isNullOrEmpty()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.passwd_not_null)))
            XMPPConnectionManager.setmLoginType("default")
            return
        }
        //表示密码登录
        isOneKeyLoginShown = true
        // judgeIsAutoInputPwd is true when the visibility switch is hidden, which the fill paths
        // in initView, onAccountItemClick and putPwdWhenChangeLoginType arrange when they insert a
        // saved password.
        AccountManager2.getInstance().supportAutoLogin = judgeIsAutoInputPwd()
        if (isCodeLoginType()) {  //短信登录
            val loginCode = codeInput.text.toString()
            val md5 = Md5Util.MD5Encode(loginCode)
            AccountManager2.getInstance().setLoginCode(md5)
        }
        AccountManager2.getInstance().setGetLoginCodeTimes(-1)
        loginPresenter?.startLogin("manual_login", 0, nativeLogin)
    }

    /**
     * Confirm action of the delete dialog from showDialog. It removes the saved account from
     * AccountManager2 and clears the form if that entry equals the typed phone. It then drops the
     * row, closing the list when no rows remain.
     */
    private fun onDeleteAccountClick(i1: Int, phone: String, adapter: BaseAdapter, view: View) {
        // i1 is an index in accountInfos; the matching saved account is looked up in the
        // manager's list.
        val target = accountInfos[i1]
        val original = AccountManager2.getInstance().getAccountInfos().firstOrNull {
            it.ent.enterpriseId == target.ent.enterpriseId && it.isUserPhone == target.isUserPhone &&
                    (it.phone == target.phone || it.phone == "00" + target.countryCode + target.phone)
        }
        if (original != null) AccountManager2.getInstance().deleteAccount(original)
        // This is read before the row is removed, so it still refers to the deleted entry.
        if (accountInfos[i1].phone == phone) {
            accountInput.setText("")
            codeInput.setText("")
        }
        if (accountInfos.size > i1) {
            accountInfos.removeAt(i1)
        }
        if (accountInfos.size == 0) { //表示全部删除完了
            popupWindow?.dismiss()
        } else
            adapter.notifyDataSetChanged()
        getIBaseActivity().dismissAlertDialog()
    }

    private fun onCancelAlertClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    private fun openRegisterActivity(phone: String) {
        val intent = Intent(this, BoxTalkRegisterActivity::class.java)
        intent.putExtra("purpose", "for_sign_up")
        intent.putExtra("register_phone", phone)
        startActivity(intent)
    }

    /**
     * NORMAL_ERROR look: the error hint and slogan show and the form, type buttons, chooser and
     * register entry hide. useBgDotLogoLayout returns false, so the background is made visible and
     * the logo hidden.
     */
    private fun showErrorState() {
        errorStateHint.visible()
        showSlogan()
        loginLayout.gone()
        login_type_layout.gone()
        if (!useBgDotLogoLayout()) {
            launcherBG.visible()
            logoLayout.gone()
        }
        beep_choose_server_layout.gone()
        beep_set_btn.gone()
        app_name.gone()
        tv_register_count_new.gone()
    }

    private fun hideLogoAndSlogan() {
        logoLayout.gone()
        sloganTV.gone()
    }

    private fun showSdcardError() {
        errorStateHint.text = ResourceUtils.getString(context, R.string.have_not_accessiable_sdcard)
        setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
    }

    /**
     * Builds the first-run guide over the launcher. The app version code is saved before the image
     * check, so it is saved even when there are no images. Each image becomes a full-size page. On
     * the last page a start button appears, and its tap slides the overlay up over 500 ms before
     * entering main (logged-in app) or running normalOperation.
     */
    private fun initGuidePages() {
        val count = guideIds.size
        AccountManager2.getInstance().setmOldAppVersion(AKApplication.getAppVersionCode())
        if (count < 1) {
            guideShown = false
            Log.w(TAG, "there is nothing guide image do not show image")
            return
        }
        guideLayout = guideStub.inflate() as AkeyRelativeRootLayout
        // The overlay swallows touches while it is on screen. The start button releases it before
        // the slide starts.
        guideLayout?.consumeTouchEvent(true)
        hintView = findViewById(R.id.app_bottom_indicator)
        val mApkPath = application.packageResourcePath
        Log.i(TAG, "we get installed apk path:$mApkPath")
        val views = ArrayList<ImageView>(count)
        for (i in 0 until count) {
            val imageView = ImageView(this)
            imageView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.setImageResource(guideIds[i])
            views.add(imageView)
        }
        customView = ViewListPagerAdapter(views)
        guidePager.setAdapter(customView)
        guidePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                Log.i(TAG, "position:$position,p-offset:$positionOffset,offset-pixels:$positionOffsetPixels")
            }

            @SuppressLint("ObjectAnimatorBinding")
            override fun onPageSelected(position: Int) {
                val imageCount = guideIds.size
                // The indicator gets position + 1 and the page count. Example: the middle of three
                // pages shows 2 and 3.
                hintView?.text = ResourceUtils.getString(context, R.string.image_select_cursor, position + 1, imageCount)
                if ((position == imageCount - 1)) {
                    val startUseBtn = findViewById<Button>(R.id.start_use_btn)
                    startUseBtn.visible()
                    startUseBtn.setOnClickListener {
                        guideLayout?.consumeTouchEvent(false)
                        // Animates from 0 to minus the overlay height, moving it fully above the
                        // screen. Afterwards it is set to gone.
                        val anim = ObjectAnimator.ofFloat(guideLayout, "translationY", 0f, -guideLayout!!.height.toFloat())
                        anim.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                guideLayout.gone()
                                guideShown = false
                                if (AKApplication.isAppHadLogin())
                                    checkGuideAndEnterMain()
                                else
                                    normalOperation()
                            }
                        })
                        anim.setDuration(500).start()
                    }
                } else {
                    findViewById<Button>(R.id.start_use_btn).gone()
                }

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * HAS_INFO look: the login background loads and the form, type buttons, server chooser,
     * settings button and title show, while the new server selector hides. The chooser is hidden
     * again while the keyboard is open.
     */
    private fun showLoginLayout2() {
        loadLoginBackground()
        logoLayout.gone()
        sloganTV.gone()
        loginLayout.visible()
        login_type_layout.visible()
        Log.i(TAG, "server isSupportRegisterUser:" + AccountManager2.isSupportRegisterUser())
        beep_choose_server_layout.visible()
        beep_set_btn.visible()
        app_name.visible()
        newServerSelectLayout.gone()
        if (softInputOpen) {
            beep_choose_server_layout.gone()
        }
    }

    /**
     * With a feedback login on an app that had logged in, a restart is offered instead of starting
     * one-key login.
     */
    private fun onFeedbackLoginClick(view: View) {
        if(AccountManager2.getInstance().isLoginByFeedBack&&AKApplication.isAppHadLogin()){
            quiteFeedbackRestart()
        }
        else{
            AccountManager2.getInstance().oneKeyLoginRequested = true
            OneKeyLoginUtils.startOneLogin(this, authHelper)
            popupWindow?.dismiss()
        }
    }

    private fun onOpenPhoneSettingClick(view: View) {
        AkeyChatUtils.gotoPhoneSetting()
        getIBaseActivity().dismissAlertDialog()
    }

    /**
     * Type button handler: it hides its own button, shows the other two, clears both fields and
     * switches category. onCategory2Click follows the same pattern for category 2.
     */
    private fun onCategory1Click(view: View) {
        view.gone()
        login_3_btn.visible()
        login_4_btn.visible()
        accountInput.text.clear()
        codeInput.text.clear()
        selectLoginCategory(1)
        popupWindow?.dismiss()
    }

    private fun onDismissAlertClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    private fun onCategory2Click(view: View) {
        view.gone()
        codeInput.text.clear()
        accountInput.text.clear()
        login_2_btn.visible()
        login_4_btn.visible()
        selectLoginCategory(2)
        popupWindow?.dismiss()
    }

    private fun onConfirmLoginClick(view: View) {
        loginWithPassword()
        getIBaseActivity().dismissAlertDialog()
    }

    private fun onCategory3Click(view: View) {
        selectLoginCategory(3)
        popupWindow?.dismiss()
    }

    private fun onCancelDialogClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    /**
     * Ignores the range arguments and trims the whole inserted source. The returned text replaces
     * the chunk being inserted.
     */
    private fun trimInputFilter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        return source.trim()
    }

    /**
     * Search-again button of the result-1004 dialog. It restarts as manual_login when the current
     * mode is NORMAL_LOGIN, otherwise as normal_auto_login, passing 1 as the second argument.
     */
    private fun onStartLoginClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
        loginPresenter?.startLogin(if(currentMode==LaunchModeEnum.NORMAL_LOGIN.name)"manual_login" else "normal_auto_login",1)
    }

    private fun onCategory3Select(view: View) {
        selectLoginCategory(3)
    }

    private fun onCloseAlertClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    private var rotationAngle = 0f

    private lateinit var subscriptions: CompositeDisposable

    private var codeInputListener: TextWatcher? = null

    /**
     * Wires the login form. It adds watchers that enable realLogin only when both fields have
     * text, builds the privacy text with two clickable spans, sets click handlers and the keyboard
     * listener, and fills the account and password from AccountManager2. It calls the presenter
     * through !!, so it must run after abstractLoginPresenter is set.
     */
    private fun initView() {
        codeInputListener = object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<ImageView>(R.id.displayHideSwitch).visibility != View.VISIBLE) {
                    //为分类几的时候 不自动显示查看密码的切换按钮
                    if (loginPresenter!!.loginCategory != 3) {
                        ViewUtils.visible(findViewById<ImageView>(R.id.displayHideSwitch))
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        }
        Log.i(TAG, "loginCategory is ${AccountManager2.getInstance().loginCategory}")
        // The presenter takes the saved category before anything below reads loginCategory.
        loginPresenter!!.selectLoginCategory(AccountManager2.getInstance().loginCategory)

        // Code logins (3 and 4) never show the visibility switch, so codeInputListener is only
        // added for password logins.
        val isCodeLogin: Boolean = loginPresenter!!.loginCategory == 3 || loginPresenter!!.loginCategory == 4
        if (!isCodeLogin) {
            findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(codeInputListener)
        }

        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    val s = findViewById<CustomTextView>(R.id.realLogin)
                    var enable = if (findViewById<ClearEditText>(R.id.accountInput).text.isNotEmpty()) {
                        findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
                    } else {
                        false
                    }
                    s.isEnabled = enable
                    changeLoginBtnColor()
                }
                ViewUtils.gone(findViewById<CustomTextView>(R.id.phone_empty_hint))
                findViewById<CustomTextView>(R.id.code_wrong_hint).text = ""
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        // Replaces any earlier filters on the code field with a single trim filter.
        // changeToCodeLogin and changeToPwdLogin install their own filters later.
        findViewById<ClearEditText>(R.id.codeInput).filters = arrayOf(
                InputFilter { source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int ->
                    return@InputFilter trimInputFilter(source, start, end, dest, dstart, dend)
                })
        findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // The drop-down only opens for typing the user does while the field has focus, not
                // for text set by code elsewhere.
                if (findViewById<ClearEditText>(R.id.accountInput).isFocused)
                    showPopuWindow()
                if (p0 != null) {
                    val s = findViewById<CustomTextView>(R.id.realLogin)
                    var enable = if (findViewById<ClearEditText>(R.id.accountInput).text.isNotEmpty()) {
                        findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
                    } else {
                        false
                    }
                    s.isEnabled = enable
                    changeLoginBtnColor()
                }
                ViewUtils.gone(findViewById<CustomTextView>(R.id.phone_empty_hint))
                findViewById<CustomTextView>(R.id.code_wrong_hint).text = ""
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        findViewById<LinearLayout>(R.id.ll_login_env).showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
        findViewById<CustomTextView>(R.id.tv_register_count_new).setOnClickListener {
            onCategory3Select(it)
        }

        val str_userPolicy = ResourceUtils.getString(this.activityContext, R.string.str_user_policy)
        val str_userPrivacy = ResourceUtils.getString(this.activityContext, R.string.str_user_privacy)
        val str_user_privacy_policy_login_new = ResourceUtils.getString(this.activityContext, R.string.str_user_privacy_policy_login_new,str_userPolicy, str_userPrivacy)

        // The whole sentence first gets the unselected colour. The two link spans then recolour
        // and make clickable only their own parts.
        val ssb = SpannableString(str_user_privacy_policy_login_new)
        val color = ForegroundColorSpan(resources.getColor(R.color.notice_type_unselect))
        ssb.setSpan(color, 0, str_user_privacy_policy_login_new.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // indexOf finds the first occurrence of each link text, and each span covers exactly that
        // text. Example: in "Read X and Y" the span for X covers 5 to 6 and the span for Y covers
        // 11 to 12.
        val startLink = str_user_privacy_policy_login_new.indexOf(str_userPolicy)
        val endLink = startLink + str_userPolicy.length
        val clickSpan = EventClickSpan(resources.getColor(R.color.btn_login_beep))
        ssb.setSpan(clickSpan, startLink, endLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val startLink2 = str_user_privacy_policy_login_new.indexOf(str_userPrivacy)
        val endLink2 = startLink2 + str_userPrivacy.length
        val clickSpan2 = SecondEventClickSpan(resources.getColor(R.color.btn_login_beep))
        ssb.setSpan(clickSpan2, startLink2, endLink2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<CustomTextView>(R.id.new_agree_privacy_txt).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CustomTextView>(R.id.new_agree_privacy_txt).text = ssb

        ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.visible(findViewById<CustomTextView>(R.id.app_name))
        ViewUtils.gone(findViewById<ImageView>(R.id.launcherBG))
        findViewById<LinearLayout>(R.id.beep_choose_server_layout).setOnClickListener {
            onScanServerClicked(this, it)
        }
        findViewById<CustomTextView>(R.id.beep_set_btn).setOnClickListener { it ->
            onBeepSettingClicked(this, it)
        }
        noOp()
        if (FlavorConfig.defaultUseAkeyIDLogin()) {
            if (AccountManager2.getInstance().loginCategory == 2) {
                findViewById<CustomTextView>(R.id.loginX).text = ResourceUtils.getString(this.activityContext,R.string.login_with_id)
            }
            else {
                findViewById<CustomTextView>(R.id.loginX).text = ResourceUtils.getString(this.activityContext,R.string.login_with_phone)
            }
        }
        findViewById<ClearEditText>(R.id.codeInput).setOnKeyListener { view, keyCode, keyEvent ->
            return@setOnKeyListener onInputKey(view, keyCode, keyEvent)
        }
        //添加密码的切换点击事件
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.codeInput), findViewById<ImageView>(R.id.displayHideSwitch))

        findViewById<CustomTextView>(R.id.countryCodeTV).setOnClickListener{it ->
            onCountryCodeClick(it)
        }
        findViewById<CustomTextView>(R.id.country_code_name).setOnClickListener{it ->
            onCountryNameClick(it)
        }
        // throttleFirst drops further clicks for one second after a click, so a double tap starts
        // only one login.
        RxView.clicks(findViewById<CustomTextView>(R.id.realLogin))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe { value ->
                    onLoginClickEvent(value)
                }

        val countryCode = AccountManager2.getInstance().countryCode
        setCountryCode(countryCode)
        // The field shows the saved account: the phone for categories 1 and 3, or the login key
        // for others. For codes other than 86 the 00 plus code prefix is removed. Example: code 44
        // and saved phone 00447700 show 7700. With no saved username nothing is shown.
        var s: String? = if (null != AccountManager2.getInstance().username) {
            if (loginPresenter!!.loginCategory == 1 || loginPresenter!!.loginCategory == 3) {
                var phone: String? = AccountManager2.getInstance().phone
                if (AccountManager2.getInstance().countryCode != "86") {
                    val prefix = "00$countryCode"
                    if (null != phone && phone.startsWith(prefix)) {
                        phone = phone.substring(prefix.length)
                    }
                }
                phone
            } else {
                AccountManager2.getInstance().loginKey
            }
        } else {
            null
        }

       findViewById<ClearEditText>(R.id.accountInput)?.setText(s)
        if (!TextUtils.isEmpty(s)) {
            findViewById<ClearEditText>(R.id.accountInput)?.setSelection(findViewById<ClearEditText>(R.id.accountInput).text.length)

            // isCodeAccount is true for categories 1 and 2, the password ones, so only those get a
            // saved password filled in.
            val isCodeAccount: Boolean = AccountManager2.getInstance().loginCategory == 1 ||
                    AccountManager2.getInstance().loginCategory == 2
            if (!isCodeAccount) {
                Log.i(TAG, "dont set pwd,is code login")
            } else {
                // The current saved password is used unless it is a token. Hiding the switch marks
                // the field as auto filled for judgeIsAutoInputPwd.
                if (AccountManager2.getInstance().password != null && AccountManager2.getInstance().password.length != 0) {
                    //如果登录输入框否密码不为空
                    if (!AccountManager2.getInstance().isToken) {
                        findViewById<ClearEditText>(R.id.codeInput).setText(AccountManager2.getInstance().password)
                    }
                    AccountManager2.getInstance().setCurrentMd5Pwd(AccountManager2.getInstance().password)
                    ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
                } else if (AccountManager2.getInstance().server != null && AccountManager2.getInstance().server.enterpriseId != null) {
                    var prefix = ""
                    if (countryCode.length != 0 && countryCode != "86") {
                        prefix = "00$countryCode"
                    }
                    var accountInfos = AccountManager2.getInstance().accountInfos
                    for (ai in accountInfos) {
                        var phone: String
                        if (prefix.length > 0) {
                            phone = if (ai.phone.startsWith(prefix)) {
                                val substr = prefix.length
                                ai.phone.substring(substr)
                            } else {
                                ai.phone
                            }
                        } else {
                            // With code 86 or no code, phone stays empty, so only the full saved
                            // phone can match.
                            phone = ""
                        }
                        if (ai.ent.enterpriseId == AccountManager2.getInstance().server.enterpriseId && (s == ai.phone || s == phone)) {
                            //输入框号码和帐号信息帐号一至
                            Log.i(TAG, "pwd is invalid," + AccountManager2.getInstance().isPwdInvalid(ai.savePwdTag, ai.savePwdData))
                            if (AccountManager2.getInstance().isPwdInvalid(ai.savePwdTag, ai.savePwdData)) {
                                Log.i(TAG, "pwd is invalid")
                            } else if (!ai.isToken) {
                                findViewById<ClearEditText>(R.id.codeInput).setText(ai.pwd)
                                AccountManager2.getInstance().setCurrentMd5Pwd(ai.pwd)
                                ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
                            }
                            break
                        }
                    }
                }
            }
        }

        iBaseActivity.registerSoftKeyboardListener(object : SoftKeyboardListener {
            override fun softKeyboardClose() {

                // The chooser returns on keyboard close only with a physical network and outside
                // AUTO_LOGIN mode.
                if (NetworkUtils.isNetWorkAvailableInPhysical() && currentMode != LaunchModeEnum.AUTO_LOGIN.name) {
                    ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
                }
                var rLayoutParams = findViewById<LinearLayout>(R.id.ll_login_env).getLayoutParams() as LinearLayout.LayoutParams
                Log.i(TAG,"current top is1 " + rLayoutParams.topMargin  + "***" + ViewUtils.dp2px(rotationAngle, this@AKeyLauncherActivity))
                // Restores the top margin saved when the keyboard opened.
                rLayoutParams.topMargin = rotationAngle.toInt()
                findViewById<LinearLayout>(R.id.ll_login_env).setLayoutParams(rLayoutParams)
                softInputOpen = false
            }

            override fun softKeyboardOpen() {
                    if (findViewById<LinearLayout>(R.id.loginLayout).visibility == View.VISIBLE) {
                        ViewUtils.gone(findViewById<CustomTextView>(R.id.loginX))
                    }

                    ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
                var rLayoutParams = findViewById<LinearLayout>(R.id.ll_login_env).getLayoutParams() as LinearLayout.LayoutParams
                // Saves the current top margin before setting it to 40 dp, so softKeyboardClose
                // can put it back.
                rotationAngle = rLayoutParams.topMargin.toFloat()
                rLayoutParams.topMargin = ViewUtils.dp2px(40f, this@AKeyLauncherActivity)
                findViewById<LinearLayout>(R.id.ll_login_env).setLayoutParams(rLayoutParams)
                softInputOpen = true
            }
        })
        findViewById<CustomTextView>(R.id.use_code).setOnClickListener { it ->
            onCategory3Click(it)
        }
        findViewById<CustomTextView>(R.id.get_code_btn).setOnClickListener { it ->
            onGetCodeClick(it)
        }
        findViewById<ClearEditText>(R.id.accountInput).setOnFocusChangeListener { view, hasFocus ->
            onAccountFocusChange(view,hasFocus)
        }
        findViewById<RelativeLayout>(R.id.contact_feedback).setOnClickListener { it ->
            onManualLoginClick(it)
        }

        // Copies the error hint into a dialog's hint view while one is bound through the tag by
        // onDialogGetCodeClick.
        findViewById<CustomTextView>(R.id.code_wrong_hint).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                var tv = findViewById<CustomTextView>(R.id.code_wrong_hint).tag
                if (tv != null && tv is TextView) {
                    tv.text = findViewById<CustomTextView>(R.id.code_wrong_hint).text
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

    }

    var currentLoginAkey: String = ""

    private var activityStartTime: Long = 0

    // enter key on the input starts the login
    private fun onInputKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            loginWithPassword()
        }
        // Returns false so the key event still reaches the field.
        return false
    }

    /**
     * Positive button of the generic result dialog, handled by result code in this order. 65400
     * checks for an update and 12 opens the about page with check_app_ver. needSearchAgain only
     * closes the dialog, and 34 clears the saved account in the background. 48 requests a new
     * code, while 28, 47 and login conflicts close the dialog and clear the code field.
     */
    private fun onLoginResultDialogClick(code: Int, dismissOnly: Boolean, view: View?) {
        if (code == 65400) {
            confirmDialog?.dismiss()
            try {
                updateDialog.startCheckVersion(true)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else if (code == 12) {
            val intent = Intent(this, AboutAPPActivity::class.java)
            intent.putExtra("purpose", "check_app_ver")
            startActivity(intent)
        } else if (dismissOnly) {
            confirmDialog?.dismiss()
        } else if (code == 34) {
            iBaseActivity.showPGDialog(R.string.waiting)
            // clearUserCountInfo runs off the main thread while a waiting dialog shows, and the
            // dialog is closed back on the UI thread.
            doAsync {
                clearUserCountInfo()
                uiThread { it.iBaseActivity.dismissPGDialog() }
            }
        } else if (28 != code && !LoginResultEvent.isLoginConflictNew(code) && 47 != code) {
            if (code == 48) {
                findViewById<CustomTextView>(R.id.get_code_btn).performClick()
                confirmDialog?.dismiss()
            } else {
                confirmDialog?.dismiss()
            }
        } else {
            runOnUiThread { dismissDialogAndClearCode() }
        }
    }

    private fun onCountryCodeClick(view: View?) {
        AkeyChatUtils.startSelectCountry(this)
    }

    private fun dismissDialogAndClearCode() {
        confirmDialog?.dismiss()
        findViewById<ClearEditText>(R.id.codeInput).setText("")
    }

    private fun onCountryNameClick(view: View?) {
        AkeyChatUtils.startSelectCountry(this)
    }

    private fun onDialogCloseClick(view: View?) {
        confirmDialog?.dismiss()
    }

    private fun onLoginClickEvent(event: Any?) {
        loginWithPassword()
    }

    private fun onDialogCancelClick(view: View?) {
        confirmDialog?.dismiss()
    }

    private fun onAkeyLoginClick(view: View?) {
        selectLoginCategory(3)
    }

    /**
     * Cancel of the retryable error dialog. For codes 24 and 401 the password field is also
     * cleared.
     */
    private fun onCodeErrorDialogClick(code: Int, view: View?) {
        if (24 == code || 401 == code) {
            findViewById<ClearEditText>(R.id.codeInput).setText("")
        }
        confirmDialog?.dismiss()
    }

    /**
     * An empty account shows a hint and stops. Otherwise the code field gets focus and the
     * keyboard opens before getCode runs its own checks.
     */
    private fun onGetCodeClick(view: View?) {
        val text = findViewById<ClearEditText>(R.id.accountInput).text
        if (text.isNullOrEmpty()) {
            findViewById<CustomTextView>(R.id.phone_empty_hint).text =
                ResourceUtils.getString(context, R.string.code_login_12)
            ViewUtils.visible(findViewById<CustomTextView>(R.id.phone_empty_hint))
            return
        }
        findViewById<ClearEditText>(R.id.codeInput).requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<ClearEditText>(R.id.codeInput), 0)
        getCode()
    }

    /**
     * Switch button of the retryable error dialog. From an account-key category the account is
     * cleared and category 3 selected; from a phone category the form only changes to code login.
     */
    private fun onSwitchToCodeLoginClick(view: View?) {
        if (loginPresenter!!.loginCategory == 2 || loginPresenter!!.loginCategory == 4) {
            findViewById<ClearEditText>(R.id.accountInput).text.clear()
            selectLoginCategory(3)
        } else {
            changeToCodeLogin(3)
        }
        confirmDialog?.dismiss()
    }

    /**
     * Focus shows the saved-account list and losing focus closes it.
     */
    private fun onAccountFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            showPopuWindow()
        } else {
            popupWindow?.dismiss()
        }
    }

    private fun onDialogConfirmClick(view: View?) {
        confirmDialog?.dismiss()
    }

    private fun onManualLoginClick(view: View?) {
        loginPresenter?.startLogin("manual_login", 0, true)
    }

    private fun onDialogNegativeClick(view: View?) {
        confirmDialog?.dismiss()
    }

    /**
     * True when either the saved password or the saved login key is missing. checkAutoSearchServer
     * uses it to decide on an automatic server search.
     */
    private val isPasswordOrKeyEmpty: Boolean
        get() {
            val iCSDefaultConfig = AccountManager2.getInstance()
            val password = iCSDefaultConfig.password
            val loginkey = iCSDefaultConfig.loginKey

            return TextUtils.isEmpty(password) || TextUtils.isEmpty(loginkey)
        }

    /**
     * Positive button for errors 80 and 81. type is the checkOpenReportState result. With 1, the
     * exception's code (or the literal "password") is filled in, the privacy box is ticked and
     * login retries. Otherwise code logins without a one-key token either ask for a feedback code
     * or retry with the code they have, and other logins restore the old password and retry with
     * the current type.
     */
    private fun onLoginErrorDialogClick(type: Int, e: AKLoginException, password: String?, view: View?) {
        confirmDialog?.dismiss()
        if (type == 1) {
            findViewById<ClearEditText>(R.id.codeInput).setText(if (e.codeInput.isEmpty()) "password" else e.codeInput)
            findViewById<CheckBox>(R.id.check_privacy).isChecked = true
            loginWithPassword(true)
        } else {
            val isOneKeyLogin = AccountManager2.getInstance().isOneKeyLogin &&
                    !AccountManager2.getInstance().oneKeyLoginToken.isNullOrEmpty()
            if (isCodeLoginType() && !isOneKeyLogin) {
                if (e.codeInput.isNullOrEmpty()) {
                    showCodeVertifyForFeedBack()
                } else {
                    findViewById<ClearEditText>(R.id.codeInput).setText(e.codeInput)
                    loginWithPassword(true)
                }
            } else {
                AccountManager2.getInstance().password = password
                val presenter = loginPresenter
                presenter?.startLogin(if (isOneKeyLogin) "one_key_login" else presenter.loginType, 0, true)
            }
        }
    }

    /**
     * 返回true为已读取，否则反之
     */
    private val isPrivacyAgreed: Boolean
        get() {
            // Read from the agree_privacy preferences file. It is false when the value was never
            // written.
            val sharedPreferences = this.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean("agree_privacy", false)
        }

    private fun onDialogPositiveClick(view: View?) {
        confirmDialog?.dismiss()
    }

    /**
     * Opens the database for the old and current user names, then passes the helper to each
     * manager in turn. The first exception is logged and the method returns false, so managers
     * after the failing one are not initialised.
     */
    internal fun initDatabase(): Boolean {
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_INITDB")
        var username = AccountManager2.getInstance().username
        var oldUsername = AccountManager2.getInstance().oldUsername
        DatabaseHelper.initDBHelper(this, oldUsername, username, 104)
        val dbHelper = DatabaseHelper.getDataBaseHelper()
        try {
            UserManager.getInstance().initDbhelper(dbHelper)
            UserManager.getInstance().initLocalFriends()
            GroupManager.getInstance().initDbHelper(dbHelper)
            GroupManager.getInstance().initGroupLocal()
            NoticeManager.getInstance().init(dbHelper)
            MessageManager.getInstance().init(this, dbHelper)
            SessionManager.getInstance().init(dbHelper)
            AccountManager2.getInstance().initDBHelper(dbHelper)
            var instance = ManagerRegistry.getInstance()
            instance.initDbhelper(dbHelper)
            return true
        } catch (e: Throwable) {
            Log.i(TAG, "loadDBHelper failed:" + e.message)
            return false
        }

    }

    /**
     * Same steps as onLoginErrorDialogClick. It is wired to the report or feedback button added
     * for errors 64 to 66.
     */
    private fun onLoginRetryDialogClick(type: Int, e: AKLoginException, password: String?, view: View?) {
        confirmDialog?.dismiss()
        if (type == 1) {
            findViewById<ClearEditText>(R.id.codeInput).setText(if (e.codeInput.isEmpty()) "password" else e.codeInput)
            findViewById<CheckBox>(R.id.check_privacy).isChecked = true
            loginWithPassword(true)
        } else {
            val isOneKeyLogin = AccountManager2.getInstance().isOneKeyLogin &&
                    !AccountManager2.getInstance().oneKeyLoginToken.isNullOrEmpty()
            if (isCodeLoginType() && !isOneKeyLogin) {
                if (e.codeInput.isNullOrEmpty()) {
                    showCodeVertifyForFeedBack()
                } else {
                    findViewById<ClearEditText>(R.id.codeInput).setText(e.codeInput)
                    loginWithPassword(true)
                }
            } else {
                AccountManager2.getInstance().password = password
                val presenter = loginPresenter
                presenter?.startLogin(if (isOneKeyLogin) "one_key_login" else presenter.loginType, 0, true)
            }
        }
    }

    /**
     * Both branches return false; the flag only decides whether a warning is logged.
     */
    private fun useBgDotLogoLayout(): Boolean {
        if (bgDotLogoEnabled) {
            Log.w(TAG, "use config bg dot display logo layout")
            return false
        } else {
            return false
        }
    }

    /**
     * Leaves for MainActivity unless the guide is visible, in which case it returns false. The
     * crash-loop key is removed before handleLaunchIntent runs.
     */
    private fun checkGuideAndEnterMain(): Boolean {
        if (guideLayout != null && guideLayout!!.visibility == View.VISIBLE) {
            Log.w(TAG, "guide view is visible do not intent to main activity")
            return false
        }

        Log.i(TAG, "REMOVE MAYCRASH")
        KeyValueStore.KV().remove("maycrash_key")
        handleLaunchIntent()
        return true
    }

    private fun showSlogan() {

        ViewUtils.visible(findViewById<CustomTextView>(R.id.sloganTV))
    }

    // fills the login form with the account picked from the saved accounts list
    private fun onAccountItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val accountInfo = accountInfos[position]
        // Accounts without a country code default to 86. Name and region come from the account, or
        // else from entries 0 and 2 of AKApplication.getCountryDate.
        val selectedCountryCode = if (TextUtils.isEmpty(accountInfo.countryCode)) {
            "86"
        } else {
            accountInfo.countryCode
        }
        Log.i("devcode", "selectedCountryCode is " + selectedCountryCode + "+" + accountInfo.countryCode + "+")
        val countryName: String
        val countryRegion: String
        if (!accountInfo.countryName.isNullOrEmpty() && !accountInfo.countryRegion.isNullOrEmpty()) {
            countryName = accountInfo.countryName
            countryRegion = accountInfo.countryRegion
        } else {
            val countryDate = AKApplication.getCountryDate(selectedCountryCode)
            countryName = countryDate[0]
            countryRegion = countryDate[2]
        }
        AccountManager2.getInstance().setCountryDate(selectedCountryCode, countryName, countryRegion)
        setCountryCode(selectedCountryCode)
        // Removes the 00 plus code prefix so the field shows the local number. Example: 00447700
        // with code 44 becomes 7700. accountInfos holds JSON copies, so the saved list is not
        // changed.
        if (accountInfo.isUserPhone && selectedCountryCode != "86") {
            if (accountInfo.phone.startsWith("00" + selectedCountryCode)) {
                accountInfo.phone = accountInfo.phone.substring(("00" + selectedCountryCode).length)
            }
        }
        if (!accountInfo.isUserPhone) {
            currentLoginAkey = accountInfo.phone
        }
        findViewById<ClearEditText>(R.id.accountInput).setText(accountInfo.phone)
        val config = AccountManager2.getInstance()
        config.setPwdSaveValidDate(accountInfo.savePwdTag)
        config.setPwdSetDate(accountInfo.savePwdData)
        config.setAccountPwdTagWithData(accountInfo)
        config.setToken(accountInfo.isToken)
        // An expired password, one with pwdSaveValidDate 0, or a token is not put into the field.
        if (config.isPwdInvalid || config.pwdSaveValidDate == 0 || accountInfo.isToken) {
            accountInfo.pwd = ""
        }
        findViewById<ClearEditText>(R.id.codeInput).setText(accountInfo.pwd)
        if (!accountInfo.pwd.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.displayHideSwitch).setImageResource(R.drawable.ic_pwd_hide_gray)
            findViewById<ClearEditText>(R.id.codeInput).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        config.setCurrentMd5Pwd(accountInfo.pwd)
        config.setUsername(accountInfo.uName)
        if (accountInfo.isUserPhone) {
            config.setPhone(accountInfo.phone)
        } else {
            config.setPhone("")
            config.setLoginKey(accountInfo.phone)
        }
        // Phone accounts holding a token log in by code (3), key accounts use 2, and phone
        // accounts with a password use 1.
        val isPhoneToken = accountInfo.isToken && accountInfo.isUserPhone
        loginPresenter!!.selectLoginCategory(
            if (isPhoneToken) 3 else if (!accountInfo.isUserPhone) 2 else 1
        )
        if (isPhoneToken) {
            changeToCodeLogin(loginPresenter!!.loginCategory)
        } else {
            changeToPwdLogin(loginPresenter!!.loginCategory)
        }
        // Hiding the switch makes a filled password count as auto input for judgeIsAutoInputPwd.
        ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
        popupWindow?.dismiss()
    }

    private fun setCountryCodeVisible(shown: Boolean) {
        //是否显示国家代码
        if (shown) {
            ViewUtils.visible(findViewById<CustomTextView>(R.id.countryCodeTV))
            ViewUtils.visible(findViewById<CustomTextView>(R.id.divider))
            findViewById<CustomTextView>(R.id.countryCodeTV).isEnabled = true

        } else {
            ViewUtils.gone(findViewById<CustomTextView>(R.id.countryCodeTV))
            ViewUtils.gone(findViewById<CustomTextView>(R.id.divider))
        }
    }

    private fun recordStartTime() {
        activityStartTime = DateUtils.getCurDateLong()
    }

    /**
     * Timer callback set in onCreate. It removes the crash-loop record once the launcher has been
     * running for 3 seconds.
     */
    private fun removeMayCrashFlag(tick: Long?) {
        Log.i(TAG, "REMOVE MAYCRASH")
        KeyValueStore.KV().remove("maycrash_key")
    }

    var oldLoginType = 1

    var isNetWorkAvailableInPhysical: Boolean = false

    var verify_code: View? = null

    var verify_show: Boolean = false

    var alertDialog: AKeyDialog? = null

    var popuAccountListAdapter: AccountListAdapter? = null

    var privacyPopupwindow: PopupWindow? = null

    var timerForCheckOneKeyLogin: Disposable? = null

    /**
     * Trims each inserted chunk. The code field always has it: alone in password mode, and with a
     * 4-character limit in code mode.
     */
    val trimfilter: InputFilter = InputFilter { source, start, end, _, _, _ ->
        source.subSequence(start, end).toString().trim()
    }

    val emptyfilter: InputFilter = InputFilter { source, start, end, _, _, _ ->
        source.subSequence(start, end).toString().replace(" ", "")
    }

    /**
     * Builds a new dialog that cannot be closed by touching outside and shows dialogMessage with a
     * know button and a report button.
     */
    private  fun showLoginResultDialog2(dialogMessage: String?) {
        confirmDialog = AKeyDialog(this)
        confirmDialog!!.setCanceledOnTouchOutside(false)
        confirmDialog?.dismiss()
        confirmDialog?.setTip(dialogMessage)
        confirmDialog?.setNegativeButton(ResourceUtils.getString(context, R.string.feedback_know)) {
        }
        confirmDialog?.setPositiveButton(ResourceUtils.getString(context, R.string.lng_report)) {
        }

        confirmDialog?.show()
    }

    var currentServer: String = ""

    /**
     * Turns the second field into an SMS code field. It is cleared, set to numeric with at most 4
     * trimmed characters, and the get-code button shows. The password switch and its watcher go
     * away, and the button reads login/sign up. The register entry hides for category 3. The
     * presenter only records the category, then a saved password is looked up.
     */
    fun changeToCodeLogin(type:Int){
        if (type==3){
            ViewUtils.gone(findViewById<CustomTextView>(R.id.tv_register_count_new))
        }else{
            ViewUtils.visible(findViewById<CustomTextView>(R.id.tv_register_count_new))
        }
        val codeInput = findViewById<ClearEditText>(R.id.codeInput)
        codeInput.setText("")
        codeInput.hint = ResourceUtils.getString(context, R.string.pls_input_sms_code)
        ViewUtils.visible(findViewById<CustomTextView>(R.id.get_code_btn))
        findViewById<CustomTextView>(R.id.pwd_title).text = ResourceUtils.getString(context, R.string.code_login_4)
        ViewUtils.gone(findViewById<CustomTextView>(R.id.use_code))
        codeInput.removeTextChangedListener(codeInputListener)
        codeInput.inputType = InputType.TYPE_CLASS_NUMBER
        loginPresenter!!.onlySetLoginCategory(type)
        ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
        findViewById<CustomTextView>(R.id.realLogin).text = "${ResourceUtils.getString(context, R.string.login)}/${ResourceUtils.getString(context, R.string.signup_btn)}"
        putPwdWhenChangeLoginType()
        val filter1 = InputFilter.LengthFilter(4)
        codeInput.setFilters(arrayOf(filter1,trimfilter))
    }

    /**
     * Reverse of changeToCodeLogin. It clears the stored login code and request count and refills
     * the saved password unless it is a token. It then shows the switch, adds its watcher and
     * makes the field a text password field with only the trim filter.
     */
    fun changeToPwdLogin(type:Int){
        findViewById<CustomTextView>(R.id.realLogin).text = ResourceUtils.getString(context, R.string.login)

        AccountManager2.getInstance().loginCode = ""
        AccountManager2.getInstance().getLoginCodeTimes = -1
        ViewUtils.visible(findViewById<CustomTextView>(R.id.tv_register_count_new))
        val codeInput = findViewById<ClearEditText>(R.id.codeInput)
        codeInput.hint = ResourceUtils.getString(context, R.string.input_pwd)
        if (!AccountManager2.getInstance().isToken){
            codeInput.setText(AccountManager2.getInstance().password)
        }

        ViewUtils.gone(findViewById<CustomTextView>(R.id.get_code_btn))
        ViewUtils.visible(findViewById<ImageView>(R.id.displayHideSwitch))
        findViewById<CustomTextView>(R.id.pwd_title).text = ResourceUtils.getString(context, R.string.password)
        ViewUtils.visible(findViewById<CustomTextView>(R.id.use_code))
        // 如果之前是验证码登录，替换掉输入过滤器
        codeInput.addTextChangedListener(codeInputListener)
        codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        loginPresenter!!.onlySetLoginCategory(type)

        codeInput.filters = arrayOf(trimfilter)
        putPwdWhenChangeLoginType()

    }

    /**
     * Loading dialog built on first use by displayLoginAnimation(false) and dismissed by
     * hideLoginAnimation.
     */
    var dialog: Dialog? = null

    var isToAkey = false

    var needQueryWritePermission = false

    fun checkOneKeyLogin() {
        authHelper?.checkEnvAvailable(1)
    }

    override fun clearPwd() {
        findViewById<ClearEditText>(R.id.codeInput)?.setText(null)
    }

    /**
     * Deletes the first saved account matching this server and login key. Any exception while
     * deleting is swallowed, so the password, key and phone are still cleared and saved.
     */
    fun clearUserCountInfo() {
        val logoutUser = AccountManager2.getInstance()
        try {
            for (accountInfo in logoutUser.getAccountInfos()) {
                if (logoutUser.getServer() != null && logoutUser.getServerId() == accountInfo.ent.enterpriseId
                    && accountInfo.getPhone() == logoutUser.getLoginKey()
                ) {
                    logoutUser.deleteAccount(accountInfo)

                    break
                }
            }
        } catch (e: Throwable) {
        }

        logoutUser.setPassword("")
        logoutUser.setLoginKey("")
        logoutUser.setPhone("")
        logoutUser.clearPhoneAndLoginKey()
        logoutUser.saveLoginConfig()
    }

    fun clickScan(v: View) {
        AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_server")
    }

    /**
     * judgeNewUIGuide returns false only on the first run, when it also stores the version and
     * starts the transition. Without a server id the password and server are cleared, and on later
     * runs the chooser opens with must_search. It returns true on the first run or when the
     * chooser opened.
     */
    fun dealEnterprise(): Boolean {
        val need = judgeNewUIGuide()

        var choose = !need
        val serverId = AccountManager2.getInstance().getServerId()
        needQueryWritePermission = need && !(serverId == null || serverId.length == 0)

        if (serverId == null || serverId.length == 0) {
            AccountManager2.getInstance().setPassword("")
            Log.i(TAG, "serverId is null or empty ,stop auto login")
            AccountManager2.getInstance().clearServerAndEnterprise()
            if (need) {
                showBack()
                val intent = Intent(this@AKeyLauncherActivity, NewChooseEnterpriseActivity::class.java)
                intent.putExtra("purpose", "scan_server")
                intent.putExtra("must_search", "must_search")
                startActivity(intent)
                choose = true
            }
        }
        return choose
    }

    /**
     * Builds the key sent to the presenter. Categories 1 and 3 prefix 00 and the country code
     * unless the code is 86; 2 and 4 send the trimmed field. Example: code 44 and field 7700 give
     * 00447700, while code 86 and 13800 give 13800. Unknown categories give null.
     */
    override fun getLoginKey(): String? {
        when(loginPresenter!!.getLoginCategory()){
            4->{
                return getTrimmedAccount()
            }
            3->{
                val countryCode = AccountManager2.getInstance().getCountryCode()
                return if ("86" == countryCode) getTrimmedAccount() else "00" + countryCode + getTrimmedAccount()
            }
            2->{
                return getTrimmedAccount()
            }
            1->{
                val countryCode = AccountManager2.getInstance().getCountryCode()
                return if ("86" == countryCode) getTrimmedAccount() else "00" + countryCode + getTrimmedAccount()
            }
            else->{
                Log.w(TAG,"unsupported  login type")
                return null
            }
        }
    }

    fun initLoginTypeBtn(){
        findViewById<RelativeLayout>(R.id.login_1_btn).setOnClickListener {
            selectLoginCategory(1)
        }
        findViewById<RelativeLayout>(R.id.login_2_btn).setOnClickListener {
            selectLoginCategory(2)
        }
        findViewById<RelativeLayout>(R.id.login_3_btn).setOnClickListener {
            selectLoginCategory(3)
        }
        findViewById<RelativeLayout>(R.id.login_4_btn).setOnClickListener {
            selectLoginCategory(4)
        }
        customizedUi()
    }

    /**
     * Creates the one-key helper with a weak reference to this activity for token results, then
     * prefetches the number within the configured timeout. Success shows login_1_btn through
     * showLoginTypeBtn, and both outcomes close the progress dialog.
     */
    fun initOneKey(){
        authHelper = PhoneNumberAuthHelper.getInstance(this, AuthUtils.getTokenResultListener(WeakReference(this)))
        authHelper!!.reporter.setLoggerEnable(true)
        authHelper!!.setAuthSDKInfo(AuthUtils.authSdkInfo)
        authHelper!!.accelerateLoginPage(AKCAppConfiguration.oneKeyApiOutTime(), object :PreLoginResultListener{
            override fun onTokenFailed(s: String, s1: String) {
                Log.e(TAG, "预取号失败：, $s1,$s")
                getIBaseActivity().dismissPGDialog()
            }

            override fun onTokenSuccess(s: String) {
                Log.e(TAG, "预取号成功: $s")
                getIBaseActivity().dismissPGDialog()
                timerForCheckOneKeyLogin?.dispose()
                showLoginTypeBtn(loginPresenter!!.getLoginCategory(),true)
            }
        })
    }

    fun hideLoginTypeBtn(){
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_1_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_2_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_3_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_4_btn))
        customizedUi()
    }

    /**
     * Any result other than 41 shows msg and resets the get-code button, so the user can request
     * again at once.
     */
    override fun dealGetCodeForLogin(resultCode: Int, msg: String?) {
        if (resultCode != 41) {
            getIBaseActivity().showAlertDialog(msg) { }
            val codeBtn = findViewById<CustomTextView>(R.id.get_code_btn)
            resetVerifyCodeButton(codeBtn)
        }
    }

    override fun gotoSignWithPhone(phone: String) {
        Log.i(TAG,"phone length is ${phone.length}")
        openRegisterActivity(phone)
    }

    /**
     * Requests an SMS code by starting a manual_login after checkLoginInput(true) passes.
     * getLoginCodeTimes counts the requests: 1 on the first (including after the -1 reset), then
     * one more each time. The flag passed is true when the button is bound to a dialog copy
     * through its tag.
     */
    fun getCode() {
        if (!checkLoginInput(true)) {
            return
        }
        findViewById<CustomTextView>(R.id.pwd_title).text = ResourceUtils.getString(context, R.string.code_login_4)
        val codeBtn = findViewById<CustomTextView>(R.id.get_code_btn)
        startSmsCountdown(codeBtn)
        if (AccountManager2.getInstance().getGetLoginCodeTimes() > 0) {
            AccountManager2.getInstance().getLoginCodeTimes = AccountManager2.getInstance().getLoginCodeTimes+1
        } else {
            AccountManager2.getInstance().getLoginCodeTimes = 1
        }
        var parentStateIsFromRegister = false
        if (codeBtn.tag is TextView) {
            parentStateIsFromRegister = true
        }
        loginPresenter?.startLogin("manual_login", 0, parentStateIsFromRegister)
        val codeInput = findViewById<ClearEditText>(R.id.codeInput)
        codeInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(codeInput, 0)
    }

    override fun disableLoginView() {
        findViewById<ClearEditText>(R.id.accountInput).isEnabled = false
        findViewById<ClearEditText>(R.id.codeInput).isEnabled = false
        findViewById<CustomTextView>(R.id.realLogin).isEnabled = false
        findViewById<ImageView>(R.id.displayHideSwitch).isEnabled = false
        changeLoginBtnColor()
    }

    override fun isCodeLoginType(): Boolean {
        return loginPresenter!!.getLoginCategory() == 3 || loginPresenter!!.getLoginCategory() == 4
    }

    override fun dismissLoginResultDialog() {
        confirmDialog?.dismiss()
    }

    /**
     * Finds the saved account of this server whose unitId equals the saved username. For a key
     * account it returns the phone, or the akey when the phone is empty. The search stops at that
     * account either way, so a phone account yields an empty string.
     */
    fun getAkey(): String {
        val logoutUser = AccountManager2.getInstance()

        var akey = ""
        for (accountInfo in logoutUser.getAccountInfos()) {
            if (logoutUser.server != null && logoutUser.server.enterpriseId == accountInfo.ent.enterpriseId) {
                if (logoutUser.username != null && !logoutUser.username.isEmpty() && logoutUser.username == accountInfo.unitId) {
                    if (!accountInfo.isUserPhone){
                        akey = if (accountInfo.phone == null || accountInfo.phone.isEmpty()) {
                            accountInfo.akey
                        } else {
                            accountInfo.phone
                        }
                    }
                    break
                }
            }
        }
        return akey
    }

    /**
     * true shows the inline spinner. false hides it and shows a transparent loading dialog
     * instead, built once and dimmed to 0.1.
     */
    fun displayLoginAnimation(visible: Boolean) {
        if (visible) {
            ViewUtils.visible(findViewById<SpinKitView>(R.id.loginAnim))
        } else {
            ViewUtils.gone(findViewById<SpinKitView>(R.id.loginAnim))
            if (dialog==null){
                dialog = Dialog(this,).apply {
                    setContentView(R.layout.loading_anim)
                    setCanceledOnTouchOutside(false)
                }
            }
            dialog?.show()
            dialog?.window?.decorView?.setPadding(0,0,0,0)
            dialog?.window?.setBackgroundDrawableResource(R.color.transparent_absolute)
            dialog?.window?.setDimAmount(0.1f)
        }
    }

    override fun hideLoginAnimation() {
        ViewUtils.gone(findViewById<SpinKitView>(R.id.loginAnim))
        dialog?.dismiss()
    }

    override fun enableLoginView() {
        findViewById<ClearEditText>(R.id.accountInput).isEnabled = true
        findViewById<ClearEditText>(R.id.codeInput).isEnabled = true
        findViewById<CustomTextView>(R.id.realLogin).isEnabled = true
        findViewById<ImageView>(R.id.displayHideSwitch).isEnabled = true
        changeLoginBtnColor()
    }

    override fun displayLoginView() {
        selectLoginCategory(loginPresenter!!.getLoginCategory())
        setCurrentMode(LaunchModeEnum.HAS_INFO)

    }

    override fun getCountryCode(): String {
        return AccountManager2.getInstance().getCountryCode()
    }

    /**
     * Trims characters with codes up to 32 from both ends, as String.trim does, and keeps inner
     * spaces. Example: " a b " gives "a b", and an empty field gives "".
     */
    override fun getPassword(): String {
        val cs = findViewById<ClearEditText>(R.id.codeInput).getText().toString()
        var sIndex = 0
        var eIndex = cs.length - 1
        var isCut = false
        while (sIndex <= eIndex) {
            var c: Char
            if (!isCut) {
                c = cs[sIndex]
            } else {
                c = cs[eIndex]
            }
            // characters up to ' ' are trimmed from both ends
            val currentIsValid: Boolean
            currentIsValid = c.toInt() <= 32
            if (!isCut) {
                if (currentIsValid) {
                    ++sIndex
                } else {
                    isCut = true
                    continue
                }
            } else {
                if (!currentIsValid) {
                    break
                }
                --eIndex
            }
        }
        return cs.subSequence(sIndex, eIndex + 1).toString()
    }

    private var abstractLoginPresenter: LoginPresenter? = null

    /**
     * Fills an empty box root with a default value before logging it.
     */
    fun judgeBoxRoot() {
        AccountManager2.getInstance().boxRoot = if (AccountManager2.getInstance().boxRoot.isNullOrEmpty()) "discovery.service.example" else AccountManager2.getInstance().boxRoot
        if (AccountManager2.getInstance().boxRoot.isNullOrEmpty())
        {
            startActivity(Intent(this,DiscoverActivity::class.java))
        }
        Log.i(TAG, "judgeBoxRoot:" + AccountManager2.getInstance().boxRoot)
    }

    fun judgeIsAutoInputPwd():Boolean{
        return if (findViewById<ImageView>(R.id.displayHideSwitch).visibility==View.VISIBLE) false else true
    }

    /**
     * The first run is detected when version_code has no code entry. It stores the current version
     * code, starts the transition screen with no delay and returns false. Later runs return true.
     */
    fun judgeNewUIGuide():Boolean{
        val preference=getSharedPreferences("version_code",Context.MODE_PRIVATE)
        val oldCode=preference.getInt("code",0)
        if (oldCode==0){
            preference.edit().putInt("code",AKApplication.getAppVersionCode()).apply()
            showDelayedSplash(0L)
            return false
        }else{
            return true
        }
    }

    /**
     * Decides the start screen. Without a physical network it shows NORMAL_ERROR, and while the
     * guide is shown it waits. Missing name, password or box root shows the form and runs the
     * environment check. With all of them an auto login starts, unless a login is already running
     * or the password is invalid, which shows the form with the password cleared.
     */
    fun normalOperation() {
        val manager = AccountManager2.getInstance()
        netWorkAvailableInPhysical = NetworkUtils.isNetWorkAvailableInPhysical()

        if (!netWorkAvailableInPhysical) {
            findViewById<CustomTextView>(R.id.errorStateHint).setText(
                ResourceUtils.getString(activityContext, R.string.have_not_accessiable_network)
            )
            setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
            return
        }
        val complete = AKApplication.isAppHadLogin()
        Log.w(TAG,"is complete $complete ")

        if (guideShown && guideIds.isNotEmpty()) {
            Log.w(TAG,"show guide view")
            return
        } else {
            manager.saveLoginConfig(false)
            val userName = manager.username
            val pwd = manager.password
            val isNameEmpty = TextUtils.isEmpty(userName)
            val isPwdEmpty = TextUtils.isEmpty(pwd)
            manager.setAccount()
            // isBoxRootEmpty holds true when a box root is set, so !isBoxRootEmpty below means
            // none is set.
            val isBoxRootEmpty = !manager.boxRoot.isNullOrEmpty()


            if (isNameEmpty || isPwdEmpty || !isBoxRootEmpty) {
                Log.i(TAG,"start splash, no user")
                ViewUtils.gone(findViewById<CustomTextView>(R.id.errorStateHint))
                setCurrentMode(LaunchModeEnum.HAS_INFO)
                // Both branches run checkEnvironment. Only a non-zero boxRootId also starts
                // observing update results.
                if (AccountManager2.getInstance().boxRootId==0L)
                {
                    checkEnvironment()
                }else{
                    checkEnvironment()
                    showUpdateDialog(false, false)
                }

            } else {
                Log.i(TAG,"start login automatically,userName is :" + userName)
                val isLoginByFeedback = XMPPConnectionManager.getInstance().isDoLogin
                // This flag is the connection's login-in-progress state. When it is set only the
                // mode changes, so no second login starts.
                if (isLoginByFeedback) {
                    Log.w(TAG,"is login do not login again")
                    setCurrentMode(if (AccountManager2.getInstance().isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)
                } else {
                    if (!manager.isPwdInvalid) {
                        if (abstractLoginPresenter!!.loginCategory == 1) {
                            val phone = manager.phone
                            findViewById<ClearEditText>(R.id.accountInput).setText(phone)
                        } else {
                            findViewById<ClearEditText>(R.id.accountInput).setText(abstractLoginPresenter!!.loginKey)
                        }

                        ViewUtils.gone(findViewById<CustomTextView>(R.id.errorStateHint))
                        Log.e(TAG,"lwx start log auto by akeylauncher")
                        setCurrentMode(if (AccountManager2.getInstance().isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)

                        // In feedback login the form is filled and the mode set, but no auto login
                        // starts.
                        if (!AccountManager2.getInstance().isLoginByFeedBack)
                            abstractLoginPresenter!!.startLogin("normal_auto_login")
                    } else {
                        Log.i(TAG,"is gass or invalid pwd")
                        setCurrentMode(LaunchModeEnum.HAS_INFO)
                        clearPwd()
                        showUpdateDialog(false, false)
                    }
                }
            }
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 25 is the country picker's result. The number, name and region are saved and
        // shown, and a result without a number is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 25 && data != null) {
            val number = data.getStringExtra("countryNumber")
            val name = data.getStringExtra("countryName")
            val en = data.getStringExtra("countryRegion")
            if (number != null) {
                Log.d("lwxcode", number)
                AccountManager2.getInstance().setCountryDate(number, name, en)
                setCountryCode(number)
            }
        }
    }

    private var netWorkAvailableInPhysical = false

    /**
     * Network change callback. It re-reads the hint config and, if storage checks pass, re-checks
     * one-key and reruns normalOperation. With a network and no update result yet, it checks for
     * an update.
     */
    override fun onChange() {
        AKCAppConfiguration.initHintConfig()
        Log.i(TAG, "net changed")
        if (checkSdcardPath()) {
            checkOneKeyLogin()
            normalOperation()
        } else {
            Log.w(TAG, "error sd-card")
        }
        if (NetworkUtils.isNetWorkAvailableInPhysical() && UpdateManager.getInstance().updateBeanLiveData.value==null){
            Log.d("lyc","检查更新一次")
            updateDialog.startCheckVersion(false)
        }
    }

    @SuppressLint("CheckResult")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BroadcastHelper.getInstance().init(AKApplication.appContext)
        // Handle the splash screen transition.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            installSplashScreen()
        }
        // Crash-loop guard. maycrash_key holds "time:count" and is removed 3 seconds after start,
        // so finding it means an earlier start ended sooner. If the first check holds, the count
        // restarts at 1; otherwise it rises by one. At 10 an always-crash report is sent and the
        // count restarts. Example: "T:9" becomes "now:10", and the next early end reports.
        var timeNow = System.currentTimeMillis()
        val maycrash = KeyValueStore.KV().getString("maycrash_key","")
        Log.i(TAG,"maycrash:$maycrash,hash ${this.hashCode()}")
        if (maycrash.isNotBlank()) {
            val maycrashs = maycrash.split(":")
            val lastTime = maycrashs[0].toLong()
            val lastCount = maycrashs[1].toInt()
            if (lastTime-timeNow>1000*3L) {
                KeyValueStore.KV().putString("maycrash_key","${timeNow}:1")
            } else {
                val continueCheck = lastCount < 10
                Log.i(TAG,"CONTINUECHECK:$continueCheck")
                if (continueCheck) {
                    KeyValueStore.KV().putString("maycrash_key","${timeNow}:${lastCount+1}")
                } else {
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportExceptionAlwayscrash.value, "may always crash")
                    KeyValueStore.KV().putString("maycrash_key","${timeNow}:1")
                }
            }
        } else {
            Log.i(TAG,"SET MAYCRASH")
            KeyValueStore.KV().putString("maycrash_key","${timeNow}:1")
        }
        Observable.timer(3L, TimeUnit.SECONDS, Schedulers.io()).subscribe {
            removeMayCrashFlag(it)
        }

        // Without privacy consent the user goes to StartActivity and nothing below runs. onDestroy
        // checks the same flag to skip the teardown of things set up below.
        if (isPrivacyAgreed.not()) {
            startActivity(Intent(this, StartActivity::class.java))
            finish()
            return
        }

        AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_LAUNCH")?.apply {
            val times = mapOf("t" to "0","tt" to total2().toString())
            AKCCheckPoint.aliyunLog(
                times,
                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.value
            )
        }
        OneTimeCertData.load()
        with(AKCAppConfiguration){
            initConfig()
            initHintConfig()
        }
        AKCDiscoverManager.getInstance().getDiscoverNodes(0).subscribeOn(Schedulers.io()).subscribe()
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.appInitTime, "from application init and launcher create start")
        mainActivityCreateTime = System.currentTimeMillis()
        CallBackManager.getInstance().registerNetChangedCallBack(this)
        setContentView(R.layout.activity_akey_launcher)
        findViewById<CustomTextView>(R.id.app_name).setText(
            ResourceUtils.getString(activityContext, R.string.login) + (if (!FileUtil.currentLanguageIsChinese(this)) "\n" else "") + ResourceUtils.getString(
                activityContext,
                R.string.app_name
            )
        )
        findViewById<CustomTextView>(R.id.server_name_txt).addTextChangedListener(ServerNameTextWatcher())
        val pushData = intent.getStringExtra("pushdata")
        var pushMsg: String? = ""
        if (!pushData.isNullOrEmpty()) {
            pushMsg = intent.getStringExtra("pushdata")
        }
        // Kept for handleLaunchIntent, which forwards it to MainActivity.
        pendingIntent = intent.getParcelableExtra("enter_main_activity_purpose_key")
        IntentManager.getSingleton().handleHuaWeiPushEvent(applicationContext, pushMsg)

        var bodyData: String? = ""
        // For one push type the message type and body come from AKPushManager.getXMessage;
        // otherwise they come from intent extras. Any exception leaves the type empty.
        val biodPid: String? = try {
            if (AKPushManager.getInstance().pushType == "xiaomi") {
                val extra=AKPushManager.getInstance().getXMessage(intent)
                val type = extra["asim_message_type"]  //type of asim push
                bodyData = extra["asim_message_body"]
                type
            }else {
                val type = intent.getStringExtra("asim_message_type")
                bodyData = intent.getStringExtra("asim_message_body")
                type
            }
        } catch (t: Throwable) {
            ""
        }


        AKPushManager.getInstance().handleOppoPushEvent(this,biodPid,bodyData)
        dealEnterprise()

        Log.i(TAG,
            "intent_main :" + intent + ",purpose:" + pendingIntent + ",this:" + this.hashCode() + ",getintent:" + intent.toUri(
                Intent.URI_INTENT_SCHEME
            )
        )

        val server = AccountManager2.getInstance().server
        EnterpriseManager.getInstance().setmCurrentEnterpriseInfo(
            AccountManager2.getInstance().getmEnterpriseCfg().currentEnterpriseInfo
        )

        Log.i(
            TAG,
            "+++++++" + AccountManager2.getInstance().getmEnterpriseCfg().currentEnterpriseInfo
        )


        // The startup image loads only for an effective server. normalOperation later chooses the
        // actual screen mode.
        if (server != null && server.isEffective) {
            loadSplashBackground()
        }

        if (server != null) {
            doAsync { Log.i(TAG, "server:" + server.enterpriseId) }
        }

        if (null == abstractLoginPresenter)
            // The presenter must exist before initView, which calls it through !!.
            abstractLoginPresenter = IManualLoginPresenterImpl(this, getIBaseActivity())
        initView()
        //显示引导页
        guideShown = AKApplication.isNeedShowGuideView()
        if (guideShown) {
            initGuidePages()
        }
        val isFeedbackLoginStatus = AKApplication.isAppHadLogin() && AccountManager2.getInstance().isLoginByFeedBack
        Log.debug(TAG,"isFeedbackLoginStatus $isFeedbackLoginStatus," +
                "had login:${AKApplication.isAppHadLogin()}")
        // checkGuideAndEnterMain only runs when the app had logged in, and it may start
        // MainActivity before the feedback test. Returning here skips EventBus registration and
        // everything below. In feedback login handleLaunchIntent only handles a shared intent, so
        // setup continues.
        if (AKApplication.isAppHadLogin() && checkGuideAndEnterMain() && !isFeedbackLoginStatus) {
            return
        }
        EventBusUtils.register(this)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.appInitTime, "from application init and launcher create over")
        judgeBoxRoot()
        if (!isFeedbackLoginStatus) {
            normalOperation()
        }
        DailyReportManager.getInstance().postStatistics()


        // A restore launch marks the manager and switches the presenter to code login (category
        // 3).
        if (ActionConstants.restorePurposeAlt ==intent.getStringExtra("purpose"))
        {
            AccountManager2.getInstance().isFromRestorePurpose = true
            abstractLoginPresenter?.selectLoginCategory(3)
        }


        if (AccountManager2.getInstance().chooseLan == 0) {
            val lan = AkeyChatUtils.getLan()
            AccountManager2.getInstance().setLanguage(lan)
        }

        initLoginTypeBtn()
        showLoginTypeBtn(abstractLoginPresenter!!.loginCategory, false)
        val manager = AccountManager2.getInstance()
        val config = AKCAppConfiguration
        val enterprise: String = if (manager.server == null) "" else manager.server.enterpriseId



        // One-key login is set up only for enterprises that allow it and before any login. A saved
        // key and password skip it, leaving the auto login to run. A one-key account opens the
        // page with a progress dialog that the timeout closes. Otherwise the type buttons hide
        // until the prefetch succeeds or the timeout shows them without login_1_btn.
        if (config.canLoginByOneKey(enterprise) && !AKApplication.isAppHadLogin()) {
            try {
                initOneKey()
                authHelper?.checkEnvAvailable(1)
                findViewById<ImageView>(R.id.back).setOnClickListener {
                    onOneKeyLoginClick(it)
                }
                if (manager.isOneKeyLogin) {
                    val loginKey = manager.loginKey
                    val pwd = manager.password
                    if (!loginKey.isNullOrEmpty() && !pwd.isNullOrEmpty()) {
                        Log.i(TAG,"autoLogin,drop one key")
                        // Returning here also skips checkAutoSearchServer.
                        return
                    }
                    //调取一键登录，展示loading
                    selectLoginCategory(3)
                    OneKeyLoginUtils.startOneLogin(this, authHelper)
                    getIBaseActivity().showPGDialog("")
                    loginDisposable = Observable.timer(
                        config.oneKeyApiOutTime(),
                        TimeUnit.MILLISECONDS,
                        Schedulers.io()
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onDelayDismissProgress(it) }
                } else {
                    hideLoginTypeBtn()
                    loginDisposable = Observable.timer(
                        config.oneKeyApiOutTime(),
                        TimeUnit.MILLISECONDS,
                        Schedulers.io()
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { refreshLoginTypeButton(it) }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        checkAutoSearchServer()
    }

    /**
     * The one-key helper is released in every case. The rest is skipped when privacy was never
     * agreed, since onCreate returned before registering for events or starting timers.
     */
    override fun onDestroy() {
        authHelper?.quitLoginPage()
        authHelper?.setAuthListener(null)
        authHelper?.accelerateLoginPage(0,null)
        authHelper?.setUIClickListener(null)
        authHelper = null
        if (isPrivacyAgreed.not()) {
            super.onDestroy()
            return
        }
        loginDisposable?.dispose()
        countdownDisposable?.dispose()
        timerForCheckOneKeyLogin?.dispose()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        CallBackManager.getInstance().unregisterNetChangedCallBack(this)
        abstractLoginPresenter!!.destroy()
        updateDialog.dismissAll()
        hideLoginAnimation()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(holder: SwitchHolder) {
        handleLocalDataLoaded(holder)
    }

    /**
     * Back exits the whole app through exitApp instead of only closing this screen, and the event
     * is consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("TAG", "key code back")
            exitApp()
            return true//消费了点击事件
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Refreshes the server logo and name, country code, hints and feedback entry each time the
     * screen returns. When the server id equals currentServer and the name already shows the user
     * input, it returns before all updates after the logo.
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG,"testlwx $needQueryWritePermission")
        needQueryWritePermission = true
        val server = AccountManager2.getInstance().server

        if (server != null) {
            Log.i(TAG,"serverInfo.enterpriseLogo " + server.getEnterpriseLogo())
            GlideImageManager.getInstance().displayLogoImage(server.enterpriseLogo,R.drawable.ic_default_server,findViewById<ImageView>(R.id.server_name_img))
            if (server.enterpriseId == currentServer) {
                if (findViewById<CustomTextView>(R.id.server_name_txt).text == AccountManager2.getInstance().server.userInput)
                    return
            }

            findViewById<CustomTextView>(R.id.server_name_txt).setText(server.enterpriseId)



        }


        if (netWorkAvailableInPhysical && currentMode != LaunchModeEnum.AUTO_LOGIN.name)
            setCurrentMode(LaunchModeEnum.HAS_INFO)

        if (!AccountManager2.getInstance().countryCode.isNullOrEmpty())
        {
            setCountryCode(AccountManager2.getInstance().countryCode)
        }

        ViewUtils.gone(findViewById<CustomTextView>(R.id.phone_empty_hint))
        findViewById<TextView>(R.id.code_wrong_hint).text = ""

        if (AccountManager2.getInstance().isLoginByFeedBack && !AccountManager2.getInstance().password.isNullOrEmpty())
            ViewUtils.visible(findViewById<RelativeLayout>(R.id.contact_feedback))

        if (!AccountManager2.getInstance().supportFeedback()) {
            ViewUtils.gone(findViewById<RelativeLayout>(R.id.contact_feedback))
        }


        refreshFeedbackView()

        if (needAutoInputReportInfo) {
            fillAccountFromReport()
        }
    }

    /**
     * One-key token failure. The other-type toast shows only while its flag is set, and the flag
     * is cleared right after, so it appears once. The page then closes.
     */
    fun onTokenFailed(s: String) {
        authHelper?.hideLoginLoading()
        if (AccountManager2.getInstance().showOtherTypeToast)
            getIBaseActivity().showToast(ResourceUtils.getString(
                activityContext,
                R.string.use_other_type))
        AccountManager2.getInstance().showOtherTypeToast=false
        authHelper?.quitLoginPage()
        Log.i("OneKeyLogin", "error s is $s")
    }

    private var accountInputWatcher: TextWatcher? = null

    /**
     * Handles token callbacks by their code string. 600000 stores the token, closes the page and
     * starts one_key_login on category 3. 600001 records a check point and closes progress, 600024
     * does nothing, and other codes are recorded with their value. Parse errors are printed.
     */
    fun onTokenSuccess(s: String) {
        AccountManager2.getInstance().oneKeyLoginPending = false
        authHelper?.hideLoginLoading()
        try {
            val tokenRet = TokenRet.fromJson(s)
            if ("600001" == tokenRet.code) {
                val aliyunLogInfo = HashMap<String, String>()
                aliyunLogInfo["e"] = "0"
                aliyunLogInfo["res"] = "0"
                AKCCheckPoint.aliyunLog(aliyunLogInfo, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                getIBaseActivity().dismissPGDialog()
                timerForCheckOneKeyLogin?.dispose()
            } else if ("600024" == tokenRet.code) {

            } else if ("600000" == tokenRet.code) {
                AccountManager2.getInstance().oneKeyLoginToken = tokenRet.token
                authHelper?.quitLoginPage()
                selectLoginType(3)
                loginPresenter?.startLogin("one_key_login")
            } else {
                val aliyunLogInfo = HashMap<String, String>()
                aliyunLogInfo["e"] = "0"
                aliyunLogInfo["res"] = tokenRet.code.toString()
                AKCCheckPoint.aliyunLog(aliyunLogInfo, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ak.im.utils.Log.i("OneKeyLogin", "success s is $s")
    }

    /**
     * For password categories 1 and 2, fills the code field with the saved password of the first
     * account of this server whose akey or phone equals the typed account. Token accounts are
     * skipped, and an empty account or missing server fills nothing.
     */
    fun putPwdWhenChangeLoginType() {
        val account = getTrimmedAccount()
        val infos = AccountManager2.getInstance().accountInfos
        for (info in infos) {
            if (null == AccountManager2.getInstance().server) {
                continue
            }
            if (AccountManager2.getInstance().server.enterpriseId != info.ent.enterpriseId) {
                continue
            }

            if (loginPresenter!!.loginCategory != 1 && loginPresenter!!.loginCategory != 2) {
                continue
            }

            ak.im.utils.Log.i("lwxtoken1", info.phone + " is token " + info.isToken)

            if (account.isEmpty() || info.isToken) {
                continue
            }

            ak.im.utils.Log.i("lwxtoken", info.phone + " is token " + info.isToken)

            if (account == info.akey || account == info.phone) {
                codeInput!!.setText(info.pwd)
                break
            }
        }
    }

    /**
     * Asks before restarting. Confirming runs onRestartClick, which clears the credentials and
     * kills the process.
     */
    override fun quiteFeedbackRestart() {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(activityContext, R.string.feedback_restart),
                ResourceUtils.getString(activityContext, R.string.know),
                ResourceUtils.getString(activityContext, R.string.cancel), {
            onRestartClick(it)
        }, { this.onAlertCancelClick(it) })
    }

    /**
     * The feedback entry shows only with a saved password, feedback support and feedback login.
     * The unread dot shows when the app had logged in and the operator's feedback session has
     * unread messages.
     */
    fun refreshFeedbackView() {
        if (!AccountManager2.getInstance().password.isNullOrEmpty()
                && AccountManager2.getInstance().supportFeedback()
                && AccountManager2.getInstance().isLoginByFeedBack) {
            contact_feedback.visible()
            if (AccountManager2.getInstance().isLoginByFeedBack && AKApplication.isAppHadLogin()) {
                val curSession: AKSessionBean? = SessionManager.getInstance().feedbackSessionMap[UserManager.getFeedBackWithByJid(UserManager.getFeedBackWithByJid("operator"))]
                if (curSession != null && curSession.feedbackSession != null && curSession.unread > 0) {
                    pop.visible()
                    return
                }
            }
            pop.gone()
        } else {
            contact_feedback.gone()
        }
    }

    override fun refreshViewWhenNetError() {
        errorStateHint.text = ResourceUtils.getString(activityContext, R.string.have_not_accessiable_network)
        setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
    }

    override fun refreshViewWhenStartLogin(autoLogin: Boolean) {
        if (autoLogin) {
            setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
        } else {
            setCurrentMode(LaunchModeEnum.NORMAL_LOGIN)
        }
    }

    /**
     * Applies a category to the whole form. 1 switches to password mode; 3 and 4 switch to code
     * mode and are then handled as 1 and 2 for the account field. The field gets a 20-character
     * limit and the symbol watcher for 2, or trim and 15-character filters for 1, with matching
     * hints, input type and country code. It is then refilled with the saved phone or key before
     * the saved password lookup.
     */
    override fun selectLoginCategory(lTmp: Int) {
        var l = lTmp
        Log.i(TAG, "selectLoginCategory $l")

        if (l == 1) {
            changeToPwdLogin(l)
        }

        if (3 == l || 4 == l) {
            login_2_btn.visible()
            login_3_btn.visible()
            login_4_btn.gone()
            changeToCodeLogin(l)
            l = if (3 == l) {
                1
            } else {
                2
            }
        }
        // Built once and reused. Only category 2 adds it, and category 1 removes it, so it never
        // stays on a phone field.
        if (null == accountInputWatcher) {
            accountInputWatcher = object : TextWatcher {
                var beforeChar = ""
                var startIndex: Int = 0
                var length = 0
                var oldLength = 0
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    beforeChar = s.toString()
                    startIndex = start
                    oldLength = count
                    length = after
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    if (accountInput!!.isFocused) {
                        showPopuWindow()
                    }
                    if (s == null) return
                    // Only growing edits are checked, over the after chars inserted at startIndex.
                    // Any new character that is not a letter or digit, apart from @, _ and .,
                    // restores the previous text. Example: typing "a.b" stays, while "a#" is
                    // reverted.
                    if (s.toString().length > beforeChar.length) {
                        val inputs = s.subSequence(startIndex, startIndex + length).toString()
                        var newInputsString = inputs
                        if (newInputsString.contains("@")
                                || newInputsString.contains("_")
                                || newInputsString.contains(".")) {
                            newInputsString = newInputsString.replace("@", "").replace("_", "").replace(".", "")
                        }
                        for (item in newInputsString) {
                            if (!item.isLowerCase() && !item.isUpperCase() && !item.isDigit()) {
                                accountInput.setText(beforeChar)
                                accountInput.setSelection(accountInput.length())
                                return
                            }
                        }
                    }
                }

            }
        }
        if (l == 2) {
            changeToPwdLogin(l)
            accountInput.filters = arrayOf(InputFilter.LengthFilter(20))
            accountInput.addTextChangedListener(accountInputWatcher)
        } else {
            accountInput!!.filters = arrayOf(accountInputFilter, InputFilter.LengthFilter(15))
        }



        if (1 == l) {
            count_title!!.text = ResourceUtils.getString(activityContext, R.string.mobile_no)
            accountInput!!.hint = ResourceUtils.getString(this, R.string.input_username)
            accountInput.removeTextChangedListener(accountInputWatcher)
            accountInput.setText(accountInput.text)
            if (accountInput.text.toString().isNotEmpty()) {
                // The cursor goes one before the end, for example position 3 for four characters.
                accountInput.setSelection(accountInput.text.length - 1)
            }
            setCountryCodeVisible(true)
            accountInput.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else {
            count_title!!.text = ResourceUtils.getString(activityContext, R.string.asimid)
            accountInput!!.inputType = InputType.TYPE_CLASS_TEXT
            accountInput.setEms(20)
            accountInput.hint = ResourceUtils.getString(this, R.string.pls_input_id)
            accountInput.setText(accountInput.text.toString().replace(" ", ""))
            setCountryCodeVisible(false)
        }


        if (l == 1) {
            setAccountInputForPhone()
        } else if (l == 2) {
            // A key chosen earlier wins; otherwise getAkey looks one up from the saved username.
            if (null == currentLoginAkey || currentLoginAkey.isEmpty()) {
                accountInput?.setText(getAkey())
            } else {
                accountInput?.setText(currentLoginAkey)
            }
        }

        putPwdWhenChangeLoginType()
        customizedUi()
        noOp()
    }

    /**
     * Shows the saved phone without the 00 plus code prefix for codes other than 86. Example:
     * 00447700 with code 44 shows 7700.
     */
    fun setAccountInputForPhone() {
        val inputText = if (AccountManager2.getInstance().countryCode != "86") {
            if (AccountManager2.getInstance().phone.startsWith("00" + AccountManager2.getInstance().countryCode))
                AccountManager2.getInstance().phone.substring(("00" + AccountManager2.getInstance().countryCode).length)
            else
                AccountManager2.getInstance().phone
        } else {
            AccountManager2.getInstance().phone
        }
        accountInput?.setText(inputText)
    }

    /**
     * Shows a plus sign and the code, for example +44, and copies it into a dialog view bound
     * through the tag.
     */
    override fun setCountryCode(countryCode: String) {
        Log.debug(TAG, "setCountryCode :$countryCode")
        countryCodeTV?.text = "+$countryCode"
        showCountryName()
        countryCodeTV?.run {
            if (tag != null && tag is TextView) {
                (tag as TextView).text = this.text
            }
        }


    }

    override fun setCurrentAkey(akey: String) {
        currentLoginAkey = akey
    }

    fun showBack() {

        if (AKCAppConfiguration.canLoginByOneKey(
                        if (AccountManager2.getInstance().server == null) "" else
                            AccountManager2.getInstance().server.enterpriseId
                )) {
            back.visible()
        }
    }

    /**
     * Switches to the code form through login_4_btn, then shows a dialog whose account is fixed
     * from the form. Get code asks the presenter for a code and disables itself. Verify stores the
     * account as currentLoginAkey and asks the presenter to check the code, and VerifySuccessEvent
     * closes the dialog. The hint view hides itself while empty.
     */
    fun showCodeVertifyForFeedBack() {
        login_4_btn.performClick()
        feedbackCodeDialog?.dismiss()
        feedbackCodeDialog = AKeyDialog(this)
        val contentView = layoutInflater.inflate(R.layout.feedback_code_login, null)
        val feedback_account = contentView.findViewById<TextView>(R.id.accountInput)
        val get_code_btn = contentView.findViewById<TextView>(R.id.get_code_btn)
        val feedback_code_input = contentView.findViewById<TextView>(R.id.codeInput)
        val countryCode = contentView.findViewById<TextView>(R.id.countryCodeTV)
        feedback_account.text = accountInput!!.text
        feedback_account.isEnabled = false
        countryCode.text = countryCodeTV!!.text
        val wrong_hint = contentView.findViewById<TextView>(R.id.wrong_hint)
        wrong_hint.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                wrong_hint.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

        })

        get_code_btn.setOnClickListener { view: View ->
            verify_code = view
            wrong_hint.text = null
            get_code_btn.isEnabled = false
            loginPresenter?.getVerifyCode(feedback_account.text.toString().trim())
        }

        feedbackCodeDialog?.setContentView(contentView)
        feedbackCodeDialog?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.feedback_verify)) { _: View ->
            currentLoginAkey = feedback_account.text.toString().trim()
            loginPresenter?.verifyFeedbackCode(currentLoginAkey, feedback_code_input.text.toString().trim())
        }
        feedbackCodeDialog?.setOnDismissListener { _ ->
            verify_code = null
            verify_show = false
        }
        feedbackCodeDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.cancel)) {
            onDismissDialogClick(it)
        }

        feedbackCodeDialog?.setCanceledOnTouchOutside(false)
        feedbackCodeDialog?.show()
        feedbackCodeDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun showBindDialog(string: String?) {

        if (null == alertDialog2) {
            alertDialog2 = AKeyDialog(this)
            alertDialog2!!.setCanceledOnTouchOutside(false)
            alertDialog2!!.setPositiveButton(ResourceUtils.getString(activityContext, R.string.login_failed_hint_15)) { onBindMainTrustDeviceClick() }
            alertDialog2!!.setNegativeButton(ResourceUtils.getString(activityContext, R.string.login_failed_hint_14)) { onRejectMainTrustDeviceClick() }
        }
        alertDialog2!!.setTip(string)
        alertDialog2!!.show()
    }

    /**
     * Captures the typed account without spaces before confirming, so onDeleteAccountClick can
     * clear the form when that account is deleted.
     */
    fun showDialog(adapter: BaseAdapter, position: Int) {
        val data = (findViewById(R.id.accountInput) as ClearEditText).text
                .toString()
                .replace(" ", "")

        getIBaseActivity()
                .showAlertDialog(ResourceUtils.getString(activityContext, R.string.account_delete_dialog)
                        , ResourceUtils.getString(activityContext, R.string.delete),
                        ResourceUtils.getString(activityContext, R.string.cancel),
                        { view -> onDeleteAccountClick(position, data, adapter, view) },
                        { view -> onCancelAlertClick(view) })

    }

    /**
     * Shows the presenter's result text, with the code choosing the dialog. For one-key login
     * every code except 62 clears the one-key token, and every code except 1005 also records a
     * check point. 44 only sets the code error hint. 1001 offers phone settings, 21 retries, 1004
     * searches again and 62 offers recovery. 1005 opens the register password page and other codes
     * get a generic dialog, after which 45 also clicks login_2_btn.
     */
    override fun showLoginResultDialog(res: String, resultCode: Int) {
        if (AccountManager2.getInstance().isOneKeyLogin && 62 != resultCode) {
            if (1005 != resultCode) {
                val map = HashMap<String, String>().apply {
                    put("e", "1")
                    put("res", resultCode.toString())
                    put("tex", res)
                }
                AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
            AccountManager2.getInstance().oneKeyToken = ""
        }
        if (44 == resultCode) {
            (findViewById(R.id.code_wrong_hint) as CustomTextView).setText(res)
            return
        }
        if (resultCode == 1001) {
            getIBaseActivity().showAlertDialog(res
                    , ResourceUtils.getString(activityContext, R.string.go_setting),
                    ResourceUtils.getString(activityContext, R.string.cancel),
                    { view -> onOpenPhoneSettingClick(view) },
                    { view -> onDismissAlertClick(view) })
        } else if (resultCode == 21) {
            getIBaseActivity().showAlertDialog(res
                    , ResourceUtils.getString(activityContext, R.string.research),
                    ResourceUtils.getString(activityContext, R.string.cancel),
                    { view -> onConfirmLoginClick(view) },
                    { view -> onCancelDialogClick(view) })
        } else if (1004 == resultCode) {
            getIBaseActivity().showAlertDialog(res,
                    ResourceUtils.getString(activityContext, R.string.search_again),
                    ResourceUtils.getString(activityContext, R.string.cancel),
                    { view -> onStartLoginClick(view) },
                    { view -> onCloseAlertClick(view) }
            )
        } else if (62 == resultCode) {
            confirmDialog?.dismiss()
            confirmDialog = AKeyDialog(this).apply { setCanceledOnTouchOutside(false) }
            confirmDialog?.setPositiveButton(
                    ResourceUtils.getString(activityContext, R.string.recover_account)
            ) { view -> onForceLoginConfirmed(this, view) }
            confirmDialog?.setNegativeButton(
                    ResourceUtils.getString(activityContext, R.string.cancel)
            ) { view -> onOneKeyLoginReset(this, view) }
            confirmDialog?.setTip(res)
            confirmDialog?.show()
        } else {
            var needSearchAgain = false
            if (1005 == resultCode) {
                val jsonObject = JSON.parseObject(res)
                val rsget = RequestSignUpResult()
                // check throws IllegalStateException when no phone is saved, before anything is
                // parsed from the result.
                check(!TextUtils.isEmpty(AccountManager2.getInstance().phone)) { "check AppConfigManager.getInstance().phone" }
                val reqId = jsonObject.getString("reqid")
                rsget.reqId = reqId
                val userName = jsonObject.getString("username")
                rsget.userName = userName
                val phone = AccountManager2.getInstance().phone
                rsget.phone = phone
                AccountManager2.getInstance().setReqSignUpResult(rsget)
                startActivity(Intent(this, BoxTalkRegisterPwdActivity::class.java))
            } else {
                // For 22 and 23 the generic dialog's button only closes it, through the
                // needSearchAgain flag in onLoginResultDialogClick.
                if (resultCode == 23 || resultCode == 22) {
                    needSearchAgain = true
                }
                if (resultCode == 23) {
                    loadingDialog2?.dismiss()
                }
                // 22, 23 and 34 use know, 48 uses the code request text, and others use ensure.
                // Only 48 adds a cancel button.
                val positiveText = when {
                    resultCode == 22 || resultCode == 23 || resultCode == 34 ->
                        ResourceUtils.getString(activityContext, R.string.know)
                    resultCode != 48 ->
                        ResourceUtils.getString(activityContext, R.string.ensure)
                    else ->
                        ResourceUtils.getString(activityContext, R.string.code_login_13)
                }
                confirmDialog?.dismiss()
                confirmDialog = AKeyDialog(this).apply { setCanceledOnTouchOutside(false) }
                confirmDialog?.setPositiveButton(positiveText) { view -> onLoginResultDialogClick(resultCode, needSearchAgain, view) }
                if (resultCode == 48) {
                    confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.cancel)) { view -> onDialogNegativeClick(view) }
                }
                confirmDialog?.setTitle(AKApplication.getAppName())
                confirmDialog?.setMessage(res)
                confirmDialog?.show()
            }
        }
        if (resultCode == 45) {
            findViewById<View>(R.id.login_2_btn).performClick()
        }
    }

    /**
     * Builds the dialog for a detailed login error. 31 and 32 only inform, also resetting the code
     * button in code mode. 401, 5 and 24 offer a switch to code login, and 4 shows the detail
     * text. origErrorCode 80 or 81 clears the saved password and offers report or feedback. 64 to
     * 66 with feedback support do the same on top of whichever dialog was built above.
     */
    override fun showLoginResultDialogHasDetailErrorInfo(e: AKLoginException, loginErrorCode: Int) {
        if (AccountManager2.getInstance().isOneKeyLogin) {
            val map = HashMap<String, String>().apply {
                put("e", "1")
                put("res", loginErrorCode.toString())
            }
            AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
        }
        val needRetry = 32 == loginErrorCode || 31 == loginErrorCode
        val willRetry = 401 == loginErrorCode || 5 == loginErrorCode || 24 == loginErrorCode
        val codeType = loginPresenter!!.loginCategory == 4 || loginPresenter!!.loginCategory == 3
        if (needRetry && codeType) {
            resetVerifyCodeButton(findViewById(R.id.get_code_btn) as CustomTextView)
        }
        confirmDialog = AKeyDialog(this@AKeyLauncherActivity).apply { setCanceledOnTouchOutside(false) }
        if (needRetry) {
            if (e.remark.isNullOrEmpty()) {
                confirmDialog?.setTip(e.des)
            } else {
                confirmDialog?.setTitle(e.des)
                confirmDialog?.setMessage(ResourceUtils.getString(activityContext, R.string.cancel_commit_reason) + ":" + e.remark)
            }
            confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.know)) { view -> onDialogCloseClick(view) }
        } else if (willRetry) {
            confirmDialog?.setTitle(AKApplication.getAppName())
            confirmDialog?.setMessage(e.des)
            confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.cancel)) { view -> onCodeErrorDialogClick(loginErrorCode, view) }
            confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.code_login_8)) { view -> onSwitchToCodeLoginClick(view) }
        } else if (4 == loginErrorCode) {
            confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.know)) { view -> onDialogConfirmClick(view) }
            if (AKLoginException.getStr(e) == null || AKLoginException.getStr(e).isEmpty()) {
                confirmDialog?.setTip(e.des)
            } else {
                confirmDialog?.setTitle(e.des)
                confirmDialog?.setMessage(AKLoginException.getStr(e))
            }
        } else {
            val origErrCode = e.origErrorCode
            if (80 == origErrCode || 81 == origErrCode) {
                val oldPwd = AccountManager2.getInstance().getPassword()
                if (!isCodeLoginType()) {
                    // The old password is put back into an empty field before the saved copy is
                    // cleared.
                    if ((findViewById(R.id.codeInput) as ClearEditText).text.isNullOrEmpty()) {
                        (findViewById(R.id.codeInput) as ClearEditText).setText(oldPwd)
                    }
                }
                AccountManager2.getInstance().setPassword(null)
                AccountManager2.getInstance().clearPwdInSharedPref()
                confirmDialog?.dismiss()
                confirmDialog = AKeyDialog(this).apply { setCanceledOnTouchOutside(false) }
                confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.cancel)) { view -> onDialogCancelClick(view) }
                val checkReport = checkOpenReportState()
                // checkReport 0 shows the report alert in place of this dialog and returns before
                // show.
                if (checkReport == 0) {
                    showReportAlert()
                    return
                }
                if (AccountManager2.getInstance().supportFeedback()) {
                    confirmDialog?.setPositiveButton(
                            if (checkReport == 1) {
                                ResourceUtils.getString(activityContext, R.string.lng_report)
                            } else {
                                ResourceUtils.getString(activityContext, R.string.feedback_contact)
                            }

                    ) { view -> onLoginErrorDialogClick(checkReport, e, oldPwd, view) }
                }
                confirmDialog?.setTip(e.des)
                confirmDialog?.show()
            } else {
                confirmDialog?.setTip(e.des)
                confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.know)) { view -> onDialogConfirmClick(view) }
            }
        }
        // This block adds buttons to the dialog built in the branches above, so its buttons
        // replace or join theirs.
        if (e.origErrorCode in 64..66
                && AccountManager2.getInstance().supportFeedback()) {
            val oldPwd = AccountManager2.getInstance().getPassword()
            if (!isCodeLoginType()) {
                if ((findViewById(R.id.codeInput) as ClearEditText).text.isNullOrEmpty()) {
                    (findViewById(R.id.codeInput) as ClearEditText).setText(oldPwd)
                }
            }
            AccountManager2.getInstance().setPassword(null)
            AccountManager2.getInstance().clearPwdInSharedPref()
            Log.i(TAG, "clear pwd ,one token is ***,old pass ***," + e.codeInput)
            confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.feedback_know))
            { view -> onReportDismissClick(view) }
            val checkReport = checkOpenReportState()
            Log.d(TAG, "checkReport:$checkReport")
            if (checkReport == 0) {
                showReportAlert()
                return
            }
            confirmDialog?.setPositiveButton(
                    if (checkReport == 1) {
                        ResourceUtils.getString(activityContext, R.string.lng_report)
                    } else {
                        ResourceUtils.getString(activityContext, R.string.feedback_contact)
                    }
            ) { view -> onLoginRetryDialogClick(checkReport, e, oldPwd, view) }

        }
        confirmDialog?.show()
    }

    /**
     * login_1_btn shows only when show is true. The other three show except the one tied to the
     * category: 1 hides 2, 2 hides 3 and 3 hides 4.
     */
    fun showLoginTypeBtn(type: Int, show: Boolean) {
        if (show) {
            ViewUtils.visible(findViewById(R.id.login_1_btn) as RelativeLayout)
        } else {
            ViewUtils.gone(findViewById(R.id.login_1_btn) as RelativeLayout)
        }
        ViewUtils.visible(findViewById(R.id.login_2_btn) as RelativeLayout)
        ViewUtils.visible(findViewById(R.id.login_3_btn) as RelativeLayout)
        ViewUtils.visible(findViewById(R.id.login_4_btn) as RelativeLayout)
        when (type) {
            1 -> ViewUtils.gone(findViewById(R.id.login_2_btn) as RelativeLayout)
            2 -> ViewUtils.gone(findViewById(R.id.login_3_btn) as RelativeLayout)
            3 -> ViewUtils.gone(findViewById(R.id.login_4_btn) as RelativeLayout)
        }
        customizedUi()
    }

    fun showNormalLogin() {
        disableLoginView()
        getIBaseActivity().closeInput()
        displayLoginAnimation(true)
    }

    /**
     * Builds the saved-account drop-down for this server. Each account is copied through JSON, so
     * stripping the 00 plus code prefix does not touch the saved list. Phone categories list phone
     * accounts and others list key accounts, each kept only if it starts with the typed text, and
     * an empty field lists all. Nothing shows without a server id or a match, and more than 5
     * entries cap the height at 900 px.
     */
    fun showPopuWindow() {
        var phone = (findViewById(R.id.accountInput) as ClearEditText).text?.let { (findViewById(R.id.accountInput) as ClearEditText).text.toString() }
                ?: ""
        val serverId = AccountManager2.getInstance().getServerId()
        if (serverId.isNullOrEmpty()) return
        popupWindow?.dismiss()
        accountInfos.clear()
        for (info in AccountManager2.getInstance().getAccountInfos()) {
            val dup = JSON.parseObject(JSON.toJSONString(info), AccountInfo::class.java)
            if (AccountManager2.getInstance().getServer() != null) {
                if (AccountManager2.getInstance().getServer().getEnterpriseId() == dup.getEnt().getEnterpriseId()) {
                    if (loginPresenter!!.loginCategory == 1 || loginPresenter!!.loginCategory == 3) {
                        if (dup.isUserPhone) {
                            val countryCode = dup.countryCode
                            if (countryCode != null && !countryCode.isEmpty()) {
                                if ("86" != dup.countryCode) {
                                    if (dup.phone.startsWith("00" + dup.countryCode)) {
                                        var phone = dup.phone
                                        phone = phone.substring(("00" + dup.countryCode).length)
                                        dup.phone = (phone)
                                    }
                                }
                            }
                            if (dup.phone.startsWith(phone)) accountInfos.add(dup)
                        }
                    } else {
                        if (!dup.isUserPhone) {
                            if (dup.phone.startsWith(phone)) accountInfos.add(dup)
                        }
                    }
                }
            }
        }
        if (accountInfos.size == 0) {
            return
        }
        val root: View = View.inflate(this, R.layout.popu_account, LinearLayout(this))
        accountListAdapter = AccountListAdapter(accountInfos, this)
        ((root.findViewById(R.id.account_list) as ListView)).run {
            adapter = accountListAdapter
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onAccountItemClick(parent, view, position, id)
            }
        }
        val rawHeight = if (accountInfos.size > 5) 900 else ViewGroup.LayoutParams.WRAP_CONTENT
        val rawWidth = ViewUtils.dp2px(274f, this)
        popupWindow = PopupWindow(root, rawWidth, rawHeight).apply {
            isTouchable = true
        }
        popupWindow?.run {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            elevation = 20F
            // Each close records the time through recordStartTime.
            setOnDismissListener { recordStartTime() }

            try {
                showAsDropDown(findViewById(R.id.popu_line) as LinearLayout,
                        0,
                        0,
                        Gravity.END)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Log.e(TAG, "showAsDropDown failed is ${throwable.message}")
            }
            animationStyle = 0
        }
    }

    private var loginPopupWindow: PopupWindow? = null

    /**
     * Closes the keyboard and shows the hint beside the privacy box, 46 dp to the left. A
     * background wait of 2 seconds then dismisses it on the UI thread.
     */
    fun showPrivacyPopupwindow() {
        iBaseActivity.closeInput()
        val view = View.inflate(this, R.layout.popuwindow_privacy_layout, RelativeLayout(this))
        if (loginPopupWindow == null) {
            loginPopupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loginPopupWindow?.apply {
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        loginPopupWindow?.showAsDropDown(findViewById<CheckBox>(R.id.check_privacy), -ViewUtils.dp2px(46.0f, this), 0, Gravity.START)
        doAsync {
            Thread.sleep(2000)
            uiThread {
                loginPopupWindow?.dismiss()
            }
        }
    }

    /**
     * Handles report errors 91 to 93 with a new dialog, and 94 through reportLoginInfo. 93 becomes
     * 92 when the report's whole phone equals getLoginKey and its server id the lower-cased
     * enterprise id, else 91. msg is still chosen from the original code. 91 offers only a button
     * that cancels the login, while 92 and 93 also offer a retry with the exception's code.
     */
    override fun showReportView(e: AKLoginException) {
        var err = e.origErrorCode
        if (err in 91..93) {
            val reportData: OpenReportData = AccountManager2.getInstance().openReportData
            val dialog = confirmDialog
            dialog?.dismiss()
            val msg: Int = when (err) {
                91 -> R.string.lng_error_91
                92 -> R.string.lng_error_92
                else -> R.string.lng_error_93
            }
            // 93 is shown as 92 only when the reported phone and server match the current login
            if (err == 93) {
                checkOpenReportState()
                val enterpriseId: String = AccountManager2.getInstance().server?.enterpriseId ?: ""
                val phoneNumberKey = AkeyChatUtils
                        .getWholePhone(reportData.ccc, reportData.phone)
                err = if (phoneNumberKey == getLoginKey() && reportData.serverId == enterpriseId.lowercase(Locale.ROOT)) {
                    92
                } else 91
            }

            this.confirmDialog = AKeyDialog(this)
                    .apply { setCanceledOnTouchOutside(false) }
            if (err == 91) {
                confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.lng_report_alert_confirm)) { view -> onLoginCancelClick(view) }
                confirmDialog?.setTip(ResourceUtils.getString(this, R.string.lng_report_alert_subtitle))
            } else {
                confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, R.string.lng_report)) { view -> onRetryLoginClick(e, view) }
                confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, R.string.lng_report_alert_confirm)) { view -> onTipDismissClick(view) }
                confirmDialog?.setTip(ResourceUtils.getString(this, msg))
            }
            confirmDialog?.show()
        } else if (err == 94) {
            reportLoginInfo()
        }
    }

    /**
     * Shows t in the reusable modal dialog rather than a toast.
     */
    override fun showToast(t: String) {
        if (alertDialog3 == null) {
            alertDialog3 = AKeyDialog(this).apply {
                setCanceledOnTouchOutside(false)
                setPositiveButton(ResourceUtils.getString(activityContext, R.string.know)) { view -> onReportDialogClose(view) }
            }
        }
        this.alertDialog3?.setTip(t)
        this.alertDialog3?.show()
    }

    /**
     * Skips once after a manual login when hasUserSetChatPwd is true and the server did not limit;
     * any other call clears the manual flag. A limited call allows the automatic dialog again.
     * Observers are removed before one is added, so each result reaches onUpdateChecked only once.
     */
    override fun showUpdateDialog(hasUserSetChatPwd: Boolean, isLimitedFromServer: Boolean) {

        Log.d("jdo","is after login error: $hasUserSetChatPwd, isManualLogin:$isOneKeyLoginShown, isLimitedFromServer:$isLimitedFromServer")
        if (hasUserSetChatPwd && isOneKeyLoginShown && !isLimitedFromServer) {
            return
        } else {
            isOneKeyLoginShown = false
        }
        if (isLimitedFromServer) {
            UpdateManager.instance.hasShownAuto = false
        }

        UpdateManager.instance.updateBeanLiveData.removeObservers(this)
        UpdateManager.instance.updateBeanLiveData.observe(this) { bean -> onUpdateChecked(bean) }
    }

    override fun showVerifyDialog(userKey: String?, show: Boolean, masterName: String) {
        // The feedback report part of the dialog is enabled only when the user key equals
        // "feedback".
        showVerifyCodeDialog(show, masterName, userKey != null && userKey == "feedback")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:BoxOffLineException){
        iBaseActivity.showAlertDialog(getString(R.string.boxtalk_off_line,AccountManager2.getInstance().server.enterpriseId)){ view -> onAlertOkClick(view) }
    }

    /**
     * Records the mode name, then applies the matching look. Other enum values are only logged.
     */
    override fun setCurrentMode(currentMode: LaunchModeEnum) {
        Log.d(TAG, "mode is ${currentMode.name}")
        this.currentMode = currentMode.name
        Log.d(TAG, "jsm set mode is ${currentMode.name}")
        when (currentMode) {
            LaunchModeEnum.HAS_INFO -> showLoginLayout2()
            LaunchModeEnum.AUTO_LOGIN -> showLoginLayout()
            LaunchModeEnum.NORMAL_LOGIN -> showNormalLogin()
            LaunchModeEnum.NORMAL_ERROR -> showErrorState()
            else -> Log.e(TAG, "the current launch Mode not exits! currentMode $currentMode")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:BoxOtherException){
        iBaseActivity.showAlertDialog(event.error){ view -> onAlertConfirmClick(view) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:LoginViewResetEvent){
        enableLoginView()
        displayLoginView()
        hideLoginAnimation()
        refreshFeedbackView()
        AkeyChatUtils.checkReportAfterLogin(iBaseActivity,false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EnterpriseChangedEvent) {
        // The login background reloads on any enterprise change. The start screen is decided again
        // only when an enterprise is set.
        loadLoginBackground()
        if(event.enterprise != null){
            normalOperation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ServerInputEvent) {
        // Empty input falls back to the enterprise id. Both fields are cleared, and where the back
        // button shows, category 1 is selected and the one-key helper is created if missing.
        val input = if (event.input.isEmpty()) {
            AccountManager2.getInstance().server.enterpriseId
        } else {
            event.input
        }

        AccountManager2.getInstance().server.setUserInput(input)
        findViewById<ClearEditText>(R.id.accountInput).setText("")
        findViewById<ClearEditText>(R.id.codeInput).setText("")
        if (findViewById<View>(R.id.back).visibility == View.VISIBLE){
            selectLoginCategory(1)
            val appConfigManager = AccountManager2.getInstance()
            if (AKCAppConfiguration.canLoginByOneKey(
                            if (appConfigManager.server != null) appConfigManager.server.enterpriseId else "")) {
                try {
                    if (authHelper == null) {
                        initOneKey()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        showUpdateDialog(false,false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginTypeEvent) {
        // After sign-up the app logs in automatically with category 1 in password mode and the
        // field cleared. The check point records which kind of account signed up.
        if (event.loginType == "auto_login_after_sign_up") {

            Log.d(TAG, "auto login register")
            setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
            changeToPwdLogin(1)
            findViewById<ClearEditText>(R.id.codeInput).setText("")
            loginPresenter?.selectLoginCategory(1)
            AccountManager2.getInstance().setLoginCategory(1)
            loginPresenter?.startLogin("normal_auto_login")
            if (AccountManager2.getInstance().isOneKeyLogin) {
                val logParams = HashMap<String, String>()
                logParams["e"] = "2"
                logParams["res"] = "0"
                AKCCheckPoint.aliyunLog(logParams, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            } else {
                val logParams = HashMap<String, String>()
                logParams["e"] = "4"
                logParams["res"] = "0"
                AKCCheckPoint.aliyunLog(logParams, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginResultEvent) {
        loginPresenter?.handleLoginResult(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PendingIntentEvent) {
        if (event.clazz == AKeyLauncherActivity::class.java) {
            pendingIntent = event.intent
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearPasswordEvent) {
        clearPwd()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(boxFailedEvent: FindBoxFailedEvent) {
        val message: String
        if (boxFailedEvent.type == 1) {

            message = ResourceUtils.getString(activityContext, R.string.boxtalk_off_line, AccountManager2.getInstance().serverId)

        }else {
            if ("unUse" == boxFailedEvent.error) {
                startActivity(Intent(this, BoxTalkActivitedActivity::class.java))
                return
            }
            message = boxFailedEvent.error
            if (!AKApplication.isAppHadLogin()) {
                Log.d(TAG, "maybe zhe zt has something wrong,so restart")
                ZeroTier.restart()
            }

        }
        hideLoginAnimation()
        displayLoginView()
        enableLoginView()
        iBaseActivity.showAlertDialog(message) { view -> onAlertCloseClick(view) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: EnterpriseChooseEvent) {
        selectLoginCategory(3)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScanServerEvent) {
        if (findViewById<View>(R.id.back).visibility == View.VISIBLE) {
            val intent = Intent(this, NewChooseEnterpriseActivity::class.java)
            intent.putExtra("purpose", "scan_server")
            intent.putExtra("must_search", "must_search")
            startActivity(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: VerifySuccessEvent) {
        feedbackCodeDialog?.dismiss()
        setCurrentMode(LaunchModeEnum.HAS_INFO)
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChangeSupportFeedbackEvent) {
        Log.i(TAG, "ChangeSupportFeedbackEvent")

        if (AccountManager2.getInstance().server != null && !AccountManager2.getInstance().supportFeedback()) {
            refreshFeedbackView()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ReceiveFeedbackMsgEvent) {
        Log.i(TAG, "ReceiveFeedbackMsgEvent")
        refreshFeedbackView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginButtonClickEvent) {
        // Event types 1, 2 and 3 click buttons 2, 3 and 4, so login_1_btn is not reachable this
        // way.
        when (event.type) {
            1 -> findViewById<RelativeLayout>(R.id.login_2_btn).performClick()
            2 -> findViewById<RelativeLayout>(R.id.login_3_btn).performClick()
            3 -> findViewById<RelativeLayout>(R.id.login_4_btn).performClick()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OpenWebViewEvent) {
        // Only the top activity opens the web view, so events arriving while another screen is in
        // front are ignored here.
        if (AKApplication.getTopActivity() != this) {
            return
        }
        val intent = Intent(BroadcastHelper.get(), WebViewActivity::class.java)
        intent.putExtra("purpose", event.type)
        startActivity(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AutoInputReportInfoEvent) {
        needAutoInputReportInfo = true
    }

    private fun noOp() {}

    fun changeLoginBtnColor() {}

    fun customizedUi() {}

    override val countryName: String
        get() = ""

    override val isLoginSuccessViewVisible: Boolean
        get() = false

    fun showCountryName() {}

    override fun showUpgradeHintDialog(res: String) {}

}
