package ak.im.ui.activity

import ak.application.AKApplication
import ak.event.BoxOffLineException
import ak.event.BoxOtherException
import ak.event.FindBoxFailedEvent
import ak.im.module.OpenReportData
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtil
import ak.smack.AKLoginException
import ak.smack.LoginResultEvent
import ak.view.AKeyDialog
import ak.im.res.BroadcastHelper
import res.IdRes2
import ak.im.res.LayoutRes
import res.StringRes
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.zerotier.libzt.ZeroTier
import events.OpenWebViewEvent
import events.ChangeSupportFeedbackEvent
import events.ReceiveFeedbackMsgEvent
import events.LoginTypeEvent
import events.EnterpriseChangedEvent
import events.ServerInputEvent
import events.EnterpriseChooseEvent
import events.VerifySuccessEvent
import ak.im.event.ClearPasswordEvent
import events.LoginButtonClickEvent
import ak.im.event.ScanServerEvent
import ak.im.event.LoginViewResetEvent
import events.PendingIntentEvent
import events.AutoInputReportInfoEvent
import utils.ViewUtils
import app.presenter.view.LoginViewCallback
import java.util.Locale
import callback.ActivityCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import presenter.LoginPresenter

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {
    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
        //last main acivity create time
        var mainActivityCreateTime: Long = 0

    }

    private var alertDialog3: AKeyDialog? = null
    private var loginPopupWindow: PopupWindow? = null

    private var feedbackCodeDialog: AKeyDialog? = null

    private var needAutoInputReportInfo: Boolean = false
    private var pendingIntent: Intent? = null
    private var loginPresenter: LoginPresenter? = null

    var currentMode: String = ""

    fun showPrivacyPopupwindow() {
        iBaseActivity.closeInput()
        val view = View.inflate(this, LayoutRes.popuwindow_privacy_layout, RelativeLayout(this))
        if (loginPopupWindow == null) {
            loginPopupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loginPopupWindow?.apply {
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        // The popup is anchored under the privacy checkbox, shifted 46dp to the start. A
        // background wait closes it after 2 seconds.
        loginPopupWindow?.showAsDropDown(findViewById<CheckBox>(IdRes2.check_privacy), -ViewUtils.dp2px(46.0f, this), 0, Gravity.START)
        doAsync {
            Thread.sleep(2000)
            uiThread {
                loginPopupWindow?.dismiss()
            }
        }
    }


    // 显示报告内容
    private var confirmDialog: AKeyDialog? = null


    private var isOneKeyLoginShown: Boolean = false

    private var authHelper: PhoneNumberAuthHelper? = null


    override fun showReportView(e: AKLoginException) {
        var err = e.origErrorCode
        // Only codes 91 to 93 open the report dialog and 94 reports login info. Every other code
        // is ignored here.
        if (err in 91..93) {
            val reportData: OpenReportData = AppConfigManager.getInstance().openReportData
            val dialog = confirmDialog
            // Any earlier report dialog is dismissed before a new one replaces it, so two never
            // stack.
            dialog?.dismiss()
            // The tip text is chosen from the original code, so a 93 that becomes 92 still shows
            // the lng_error_93 text.
            val msg: Int = when (err) {
                91 -> StringRes.lng_error_91
                92 -> StringRes.lng_error_92
                else -> StringRes.lng_error_93
            }
            // 93 is shown as 92 only when the reported phone and server match the current login
            if (err == 93) {
                checkOpenReportState()
                val enterpriseId: String = AppConfigManager.getInstance().server?.enterpriseId ?: ""
                val phoneNumberKey = AkeyChatUtils
                        .getWholePhone(reportData.ccc, reportData.phone)
                // A 93 becomes 92 only when the reported whole phone equals loginKey and the
                // reported serverId equals the enterprise id in lowercase. Any mismatch, or no
                // server (empty id), turns it into 91.
                err = if (phoneNumberKey == loginKey && reportData.serverId == enterpriseId.lowercase(Locale.ROOT)) {
                    92
                } else 91
            }

            this.confirmDialog = AKeyDialog(this)
                    .apply { setCanceledOnTouchOutside(false) }
            // Code 91 offers only a confirm button that cancels the login. 92 adds a report button
            // that retries with the same exception.
            if (err == 91) {
                confirmDialog?.setNegativeButton(ResourceUtil.getString(activityContext, StringRes.lng_report_alert_confirm)) { view -> onLoginCancelClick(view) }
                confirmDialog?.setTip(ResourceUtil.getString(this, StringRes.lng_report_alert_subtitle))
            } else {
                confirmDialog?.setPositiveButton(ResourceUtil.getString(activityContext, StringRes.lng_report)) { view -> onAuthErrorRetryClick(e, view) }
                confirmDialog?.setNegativeButton(ResourceUtil.getString(activityContext, StringRes.lng_report_alert_confirm)) { view -> onTipDismissClick(view) }
                confirmDialog?.setTip(ResourceUtil.getString(this, msg))
            }
            confirmDialog?.show()
        } else if (err == 94) {
            reportLoginInfo()
        }
    }

    override fun showToast(t: String) {
        // The dialog is built once and reused, so each call replaces only its tip.
        if (alertDialog3 == null) {
            alertDialog3 = AKeyDialog(this).apply {
                setCanceledOnTouchOutside(false)
                setPositiveButton(ResourceUtil.getString(activityContext, StringRes.know)) { view -> onReportDialogClose(view) }
            }
        }
        this.alertDialog3?.setTip(t)
        this.alertDialog3?.show()
    }


    override fun showUpdateDialog(hasUserSetChatPwd: Boolean, isLimitedFromServer: Boolean) {

        Log.d("jdo","is after login error: $hasUserSetChatPwd, isManualLogin:$isOneKeyLoginShown, isLimitedFromServer:$isLimitedFromServer")
        // The update check is skipped only for a user with a chat password after one-key login,
        // unless the server limits the version. Any call that gets past this clears the one-key
        // flag.
        if (hasUserSetChatPwd && isOneKeyLoginShown && !isLimitedFromServer) {
            return
        } else {
            isOneKeyLoginShown = false
        }
        if (isLimitedFromServer) {
            // A server limit clears hasShownAuto so the automatic update prompt can appear again.
            UpdateManager.instance.hasShownAuto = false
        }

        // Old observers are removed first because this runs on every server change, and each
        // observe call would otherwise add another callback.
        UpdateManager.instance.updateBeanLiveData.removeObservers(this)
        UpdateManager.instance.updateBeanLiveData.observe(this) { bean -> onUpdateBeanChanged(bean) }
    }

    override fun showVerifyDialog(userKey: String?, show: Boolean, masterName: String) {
        // The feedback flag is true only for the exact key "feedback". A null key gives false.
        showVerifyCodeDialog(show, masterName, userKey != null && userKey == "feedback")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:BoxOffLineException){
        iBaseActivity.showAlertDialog(getString(StringRes.boxtalk_off_line,AppConfigManager.getInstance().server.enterpriseId)){ view -> onBoxOffLineConfirm(view) }
    }

    override fun setCurrentMode(currentMode: LaunchModeEnum) {
        Log.d(TAG, "mode is ${currentMode.name}")
        // The mode name is stored before dispatch, so handlers already see the new mode.
        this.currentMode = currentMode.name
        Log.d(TAG, "jsm set mode is ${currentMode.name}")
        when (currentMode) {
            LaunchModeEnum.HAS_INFO -> handleHasInfoMode()
            LaunchModeEnum.AUTO_LOGIN -> handleAutoLoginMode()
            LaunchModeEnum.NORMAL_LOGIN -> showNormalLogin()
            LaunchModeEnum.NORMAL_ERROR -> handleNormalErrorMode()
            else -> Log.e(TAG, "the current launch Mode not exits! currentMode $currentMode")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event:BoxOtherException){
        iBaseActivity.showAlertDialog(event.error){ view -> onBoxErrorConfirm(view) }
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
        loadLoginBackground()
        // The background reloads for every change, but normal flow resumes only when an enterprise
        // is present.
        if(event.enterprise != null){
            normalOperation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ServerInputEvent) {
        // Empty input falls back to the current enterprise id, so setUserInput always gets a
        // value.
        val input = if (event.input.isEmpty()) {
            AppConfigManager.getInstance().server.enterpriseId
        } else {
            event.input
        }

        AppConfigManager.getInstance().server.setUserInput(input)
        findViewById<ClearEditText>(IdRes2.accountInput).setText("")
        findViewById<ClearEditText>(IdRes2.codeInput).setText("")
        // The back view being visible selects category 1 and may start one-key setup. initOneKey
        // runs only once, while authHelper is null, and its failures are only printed.
        if (findViewById<View>(IdRes2.back).visibility == View.VISIBLE){
            selectLoginCategory(1)
            val appConfigManager = AppConfigManager.getInstance()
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
        // This runs on every server input, which re-registers the update observer.
        showUpdateDialog(false,false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginTypeEvent) {
        // Only the sign-up auto-login type is handled. The log field e is 2 for one-key login and
        // 4 otherwise, and res is 0 in both cases.
        if (event.loginType == "auto_login_after_sign_up") {

            Log.d(TAG, "auto login register")
            setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
            changeToPwdLogin(1)
            findViewById<ClearEditText>(IdRes2.codeInput).setText("")
            loginPresenter?.selectLoginCategory(1)
            AppConfigManager.getInstance().setLoginCategory(1)
            loginPresenter?.startLogin("normal_auto_login")
            if (AppConfigManager.getInstance().isOneKeyLogin) {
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
        // Only intents meant for this activity are kept, and a later one replaces an earlier one.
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

            message = ResourceUtil.getString(activityContext, StringRes.boxtalk_off_line, AppConfigManager.getInstance().serverId)

        }else {
            // The "unUse" error opens the activation screen and returns before the login view is
            // restored.
            if ("unUse" == boxFailedEvent.error) {
                startActivity(Intent(this, BoxTalkActivitedActivity::class.java))
                return
            }
            message = boxFailedEvent.error
            // ZeroTier restarts only if the app has never logged in.
            if (!AKApplication.isAppHadLogin()) {
                Log.d(TAG, "maybe zhe zt has something wrong,so restart")
                ZeroTier.restart()
            }

        }
        // The login view is restored before the alert, so it is usable once the alert closes.
        hideLoginAnimation()
        displayLoginView()
        enableLoginView()
        iBaseActivity.showAlertDialog(message) { view -> onFindBoxFailedConfirm(view) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: EnterpriseChooseEvent) {
        selectLoginCategory(3)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScanServerEvent) {
        if (findViewById<View>(IdRes2.back).visibility == View.VISIBLE) {
            val intent = Intent(this, NewChooseEnterpriseActivity::class.java)
            intent.putExtra("purpose", "scan_server")
            intent.putExtra("must_search", "must_search")
            startActivity(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: VerifySuccessEvent) {
        feedbackCodeDialog?.dismiss()
        // A successful verification closes the code dialog and switches to HAS_INFO.
        setCurrentMode(LaunchModeEnum.HAS_INFO)
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChangeSupportFeedbackEvent) {
        Log.i(TAG, "ChangeSupportFeedbackEvent")

        // The feedback view is refreshed only when a server is set and feedback is not supported.
        if (AppConfigManager.getInstance().server != null && !AppConfigManager.getInstance().supportFeedback()) {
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
        // Types 1 to 3 press login buttons 2 to 4. Any other type does nothing.
        when (event.type) {
            1 -> findViewById<RelativeLayout>(IdRes2.login_2_btn).performClick()
            2 -> findViewById<RelativeLayout>(IdRes2.login_3_btn).performClick()
            3 -> findViewById<RelativeLayout>(IdRes2.login_4_btn).performClick()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OpenWebViewEvent) {
        // Only the top activity opens the web view, so a second live instance opens nothing.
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

    private fun noop() {}

    fun changeLoginBtnColor() {}

    fun customizedUi() {}

    override val countryName: String
        get() = ""

    override val isLoginSuccessViewVisible: Boolean
        get() = false

    fun showCountryName() {}

    override fun showUpgradeHintDialog(res: String) {}

}
