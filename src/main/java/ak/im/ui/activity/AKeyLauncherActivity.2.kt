package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.OpenReportData
import ak.im.module.Server
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ChannelSingleHolder
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.LoginResultEvent
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import e.Md5Util
import ak.im.event.LoginType
import app.presenter.view.LoginViewCallback
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ak.im.res.BroadcastHelper
import ak.im.res.DrawableRes
import ak.im.res.IdRes2
import ak.im.res.StringRes
import l.ActivityCallback
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import p0.LoginPresenter
import v0.ApiObserver
import java.util.concurrent.TimeUnit

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {

    private var verifyShow: Boolean = false
    private var countdownDisposable: Disposable? = null
    private var pendingIntent: Intent? = null
    private var loginPresenter: LoginPresenter? = null
    private var alertDialog2: AKeyDialog? = null
    private var loadingDialog2: AKeyDialog? = null
    private var channelSingleHolder: ChannelSingleHolder? = null
    private var bgDotLogoEnabled = false
    private lateinit var currentMode: String
    private var maxCodeLength: Int = 0

    private fun onLauncherBgError(e: Throwable) {
        findViewById<ImageView>(IdRes2.launcherBG).setImageResource(DrawableRes.bg_launcher)
        AkeyChatUtils.logException(e)
    }

    private fun onResendVerifyCodeClick(hintView: TextView, codeView: TextView) {
        h.ViewUtils.gone(hintView)
        startSmsCountdown(codeView)
        // The login type and code go back to default before logging in again, so a resend does not
        // carry over an earlier trusted code.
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
            // The counter is raised and saved before the match is checked, so every call counts.
            // Returns 1 on a match, 0 only on the first failed check (checkTimes 0 -> 1), and -1
            // on later checks or when there is no data.
            openReportData.checkTimes += 1
            AccountManager2.getInstance().setOpenReportData(openReportData, true)
            // The enterprise id is lower-cased before the comparison. The stored phone must equal
            // the whole phone built from ccc and the phone number.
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

        // With no startup URL, the default background and slogan are shown and nothing is
        // downloaded.
        if (startupUrl == null || startupUrl.isEmpty()) {
            bgDotLogoEnabled = false
            h.ViewUtils.gone(findViewById<View>(IdRes2.logoLayout))
            h.ViewUtils.gone(findViewById<CustomTextView>(IdRes2.sloganTV))
            hideLogoAndSlogan()
            showSlogan()
            findViewById<ImageView>(IdRes2.launcherBG).setImageResource(DrawableRes.bg_launcher)
            return
        }


        Flowable.just(startupUrl)
                .map {
                    // The cache file name is the MD5 of the URL, so each startup URL gets its own
                    // file. The image is downloaded only when no valid file is already there.
                    val bgPath = FileUtil.getAKCachePath(this@AKeyLauncherActivity) + Md5Util.MD5Encode(it)
                    Log.i(TAG, "bg path is $bgPath")
                    if (!FileUtil.checkPathValid(bgPath)) {
                        // The timeout argument is 10 * 60 * 1000 = 600000.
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
                    h.ViewUtils.gone(findViewById<View>(IdRes2.logoLayout))
                    h.ViewUtils.gone(findViewById<LinearLayout>(IdRes2.login_type_layout))
                    h.ViewUtils.gone(findViewById<CustomTextView>(IdRes2.sloganTV))
                    // While the login form is visible, the background is left unchanged so the
                    // loaded image does not replace it.
                    if (findViewById<LinearLayout>(IdRes2.loginLayout).visibility == View.VISIBLE) {
                        Log.w(TAG, "login mode do not refresh splash bg")
                    } else {
                        findViewById<ImageView>(IdRes2.launcherBG).setImageDrawable(ImageUtil.bitmapToDrawable(it))
                    }
                }, {
                    Log.e(TAG, "startUpUrl failed is ${it.message}")
                    // Deletes the cached file after a failure so the next launch downloads it
                    // again instead of reading the same file.
                    val bgPath = FileUtil.getAKCachePath(this@AKeyLauncherActivity) + Md5Util.MD5Encode(startupUrl)
                    if (FileUtil.isFileExist(bgPath)) {
                        FileUtil.deleteFile(bgPath)
                    }
                    AkeyChatUtils.logException(it)
                })
    }

    private fun onTrustVerifyCodeConfirm(verifyCodeInput: EditText, hintView: TextView) {
        // Codes shorter than 4 characters are rejected before any login state changes.
        if (verifyCodeInput.text.toString().length < 4) {
            val string = ResourceUtils.getString(this, StringRes.format_verify_code)
            Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
        } else {
            h.ViewUtils.gone(hintView)
            iBaseActivity.closeInput(verifyCodeInput)
            // The login type and code must be set before loginAfterBindDevice, which starts the
            // login that follows.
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
                        // With no detection result the stream completes empty, so onNext never
                        // runs and the presenter is not called.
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
        // Reports the same result event as onRejectMainTrustDeviceClick.
        loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
    }

    private fun onVerifyDialogDismiss() {
        // Clears the verify mode so the next login attempt starts in default mode.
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
        // Each tick sleeps one second on the io scheduler and then decrements the shared counter
        // from 60. The first value shown is therefore 59, and the buttons re-enable when the
        // counter reaches 0. Calling this again resets the counter to 60.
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
                            sv.text = ResourceUtils.getString(sv.context, StringRes.bonchat_register_send_sms)
                            sv.isEnabled = true
                            tv0?.apply {
                                text = ResourceUtils.getString(context, StringRes.get_verify_code)
                                isEnabled = true
                            }
                            resetVerifyCodeButton(sv)
                        } else {
                            sv.text = ResourceUtils.getString(context, StringRes.get_sms_again, it)
                            tv0?.apply {
                                text = ResourceUtils.getString(this@AKeyLauncherActivity.context, StringRes.get_sms_again, it)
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
        // Both flags are true when the value is empty, so the auto-login branch needs a stored
        // username and password, no login in progress and no online session.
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
        // Puts the cursor at the end of the account text after the category switch.
        findViewById<ClearEditText>(IdRes2.accountInput)!!.setSelection(findViewById<ClearEditText>(IdRes2.accountInput)!!.text.length)
    }

    private fun showReportAlert() {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(this@AKeyLauncherActivity, StringRes.lng_report_alert_title),
                ResourceUtils.getString(this@AKeyLauncherActivity, StringRes.lng_report_alert_subtitle), ResourceUtils.getString(this@AKeyLauncherActivity,
                StringRes.lng_report_alert_confirm), { view -> iBaseActivity.dismissAlertDialog() }, true)
    }

    /**
     * Only the space character is removed. Tabs and other whitespace stay.
     */
    private fun removeSpaces(source: CharSequence): CharSequence = source.toString().replace(" ", "")

    private fun handleLaunchIntent() {
        if (AccountManager2.getInstance().isLoginByFeedBack) {
            // In feedback login, only ACTION_SEND intents are forwarded. Nothing else is opened
            // and this screen stays.
            if (pendingIntent != null && Intent.ACTION_SEND == pendingIntent!!.action) {
                AkeyChatUtils.handleOutsideIntent(pendingIntent, this)
            }
        } else {
            val i = Intent(applicationContext, MainActivity::class.java)
            Log.w(TAG, "check our purpose:$pendingIntent")
            if (pendingIntent != null) {
                // MainActivity gets the pending intent's action, and the whole intent goes in as
                // an extra.
                i.action = pendingIntent!!.action
            }

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.putExtra("enter_main_activity_purpose_key", pendingIntent)
            startActivity(i)
            // A transition of 0, 0 switches to MainActivity without an animation.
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
        h.ViewUtils.gone(findViewById<LinearLayout>(IdRes2.beep_choose_server_layout))
        h.ViewUtils.gone(findViewById<CustomTextView>(IdRes2.beep_set_btn))
        h.ViewUtils.gone(findViewById<CustomTextView>(IdRes2.app_name))
        h.ViewUtils.visible(findViewById<ImageView>(IdRes2.launcherBG))
        h.ViewUtils.gone(findViewById<View>(IdRes2.logoLayout))
        h.ViewUtils.gone(findViewById<CustomTextView>(IdRes2.sloganTV))
        if (bgDotLogoEnabled) {
            refreshSplashBackground()
        }

        h.ViewUtils.gone(findViewById<LinearLayout>(IdRes2.loginLayout))
        h.ViewUtils.gone(findViewById<CustomTextView>(IdRes2.errorStateHint))
        h.ViewUtils.gone(findViewById<LinearLayout>(IdRes2.login_type_layout))
        displayLoginAnimation(true)
    }

    private fun reportLoginInfo() {
        // The report info is read off the main thread. The alert is shown only when it returns
        // false.
        doAsync {
            var userInfo = AccountManager2.getInstance().loginUserInfoForReport

            uiThread {
                if (!userInfo) {
                    showReportAlert()
                }
            }
        }
    }

    private val updateDialog: UpdateDialog by lazy { UpdateDialog(this) }

    private fun onBindMainTrustDeviceClick() {
        // The login type is set before the login call so that the login runs as a main-device
        // bind.
        XMPPConnectionManager.setmLoginType("BindMainTrustDevice")
        loginAfterBindDevice(AccountManager2.getInstance().isFeedbackModel)
        alertDialog2!!.dismiss()
    }

    private fun trimSource(source: CharSequence): CharSequence = source.trim()

    private fun getTrimmedAccount(): String {
        var phone = findViewById<ClearEditText>(IdRes2.accountInput).text.toString()
        var len = phone.length - 1
        var st = 0
        var et = len
        var trimIt = false
        // Drops characters with code 32 or lower from both ends, then removes the inner spaces.
        // For example, "  138 0013 8000\n" becomes "13800138000". Empty or all-blank input gives
        // "".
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
        // The stored main trust device info is cleared after the result is reported.
        AccountManager2.getInstance().mainTrustDeviceInfo = ""
    }

    private fun showDelayedSplash(delayMills: Long) {
        showBack()
        // Returning false leaves the message to the handler's own handleMessage after the callback
        // has started TransitionActivity.
        val myHandler = Handler(Handler.Callback {
            startActivity(Intent(this@AKeyLauncherActivity, TransitionActivity::class.java))
            false
        })
        myHandler.sendEmptyMessageDelayed(0, delayMills)
    }

    private fun onDialogGetCodeClick(phoneView: TextView, codeButton: TextView, wrongHintView: TextView) {
        val phone = phoneView.text
        // Without a phone number, no code request is sent and the login page is left unchanged.
        if (phone == null || phone.isEmpty()) {
            return
        }
        resetVerifyCodeButton(findViewById<CustomTextView>(IdRes2.get_code_btn))
        findViewById<ClearEditText>(IdRes2.accountInput).setText(phoneView.text)
        // the dialog's views are bound to the login page's views so the countdown shows on both
        findViewById<CustomTextView>(IdRes2.get_code_btn).tag = codeButton
        findViewById<CustomTextView>(IdRes2.code_wrong_hint).tag = wrongHintView
        // Reuses the login page's send-code click. startSmsCountdown finds the dialog's button
        // through the tag set above.
        findViewById<CustomTextView>(IdRes2.get_code_btn).performClick()
    }

    private fun onDialogLoginClick(codeView: TextView, phoneView: TextView) {
        val code = codeView.text
        // Login starts only when both the code and the phone are non-empty. The code is copied
        // into the login page's input first.
        if (!(code == null || code.isEmpty())) {
            val phone = phoneView.text
            if (!(phone == null || phone.isEmpty())) {
                findViewById<ClearEditText>(IdRes2.codeInput).setText(codeView.text)
                loginWithPassword(true)
            }
        }
    }

    companion object {
        var mainActivityCreateTime = 0L
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
    }

}
