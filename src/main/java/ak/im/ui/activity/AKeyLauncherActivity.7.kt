package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.im.DiscoverActivity
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.CallBackManager
import ak.im.sdk.manager.DailyReportManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.IntentManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginUtils
import ak.im.utils.OneTimeCertData
import ak.im.utils.ResourceUtils
import ak.presenter.impl.IManualLoginPresenterImpl
import ak.push.AKPushManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import ak.im.event.SwitchHolder
import java.util.concurrent.TimeUnit
import listener.ActivityCallback
import app.presenter.view.LoginViewCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import presenter.LoginPresenter
import ak.im.res.AppConstants
import ak.im.res.BroadcastHelper
import res.R
import util.NetworkUtils
import views.ViewUtils

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {
    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
        /**
         * This is set in onCreate to the time the launcher starts.
         */
        var mainActivityCreateTime = 0L
    }



    private var pendingIntent: Intent? = null


    private var guideIds: IntArray = intArrayOf()



    private var abstractLoginPresenter: LoginPresenter? = null

    private var authHelper: PhoneNumberAuthHelper? = null

    private var loginDisposable: hc.b_2? = null

    private var currentMode: String = ""

    fun judgeBoxRoot() {
        // A null or empty boxRoot is replaced by a fixed default host before the check below.
        AccountManager.getInstance().boxRoot = if (AccountManager.getInstance().boxRoot.isNullOrEmpty()) "discovery.service.example" else AccountManager.getInstance().boxRoot
        if (AccountManager.getInstance().boxRoot.isNullOrEmpty())
        {
            startActivity(Intent(this,DiscoverActivity::class.java))
        }
        Log.i(TAG, "judgeBoxRoot:" + AccountManager.getInstance().boxRoot)
    }


    private var currentServer: String = ""
    fun judgeIsAutoInputPwd():Boolean{
        // This returns true when the switch is GONE or INVISIBLE.
        return if (findViewById<ImageView>(R.id.displayHideSwitch).visibility==View.VISIBLE) false else true
    }

    fun judgeNewUIGuide():Boolean{
        val preference=getSharedPreferences("version_code",Context.MODE_PRIVATE)
        // Stored code 0 means first run. The current version code is saved and the splash is shown
        // with no delay. Every later call returns true, because the stored code is not updated
        // here.
        val oldCode=preference.getInt("code",0)
        if (oldCode==0){
            preference.edit().putInt("code",AKApplication.getAppVersionCode()).apply()
            showDelayedSplash(0L)
            return false
        }else{
            return true
        }
    }

    fun normalOperation() {
        val manager = AccountManager.getInstance()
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

        // While guide pages are pending, all login handling is skipped.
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
            // Despite its name, this is true when boxRoot has a value. The branch below therefore
            // shows the input form when the name, the password or the boxRoot is empty.
            val isBoxRootEmpty = !manager.boxRoot.isNullOrEmpty()


            if (isNameEmpty || isPwdEmpty || !isBoxRootEmpty) {
                Log.i(TAG,"start splash, no user")
                ViewUtils.gone(findViewById<CustomTextView>(R.id.errorStateHint))
                setCurrentMode(LaunchModeEnum.HAS_INFO)
                // checkEnvironment runs either way; the update dialog is shown only when a
                // boxRootId is set.
                if (AccountManager.getInstance().boxRootId==0L)
                {
                    checkEnvironment()
                }else{
                    checkEnvironment()
                    showUpdateDialog(false, false)
                }

            } else {
                Log.i(TAG,"start login automatically,userName is :" + userName)
                // When a login is already running, only the mode is updated, so a second login is
                // never started from here.
                val isLoginByFeedback = XMPPConnectionManager.getInstance().isDoLogin
                if (isLoginByFeedback) {
                    Log.w(TAG,"is login do not login again")
                    setCurrentMode(if (AccountManager.getInstance().isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)
                } else {
                    if (!manager.isPwdInvalid) {
                        // abstractLoginPresenter must already be set before this runs; onCreate
                        // creates it before its own call to normalOperation. Category 1 fills the
                        // phone number, and any other category fills the login key.
                        if (abstractLoginPresenter!!.loginCategory == 1) {
                            val phone = manager.phone
                            findViewById<ClearEditText>(R.id.accountInput).setText(phone)
                        } else {
                            findViewById<ClearEditText>(R.id.accountInput).setText(abstractLoginPresenter!!.loginKey)
                        }

                        ViewUtils.gone(findViewById<CustomTextView>(R.id.errorStateHint))
                        Log.e(TAG,"lwx start log auto by akeylauncher")
                        setCurrentMode(if (AccountManager.getInstance().isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)

                        // In feedback login, the form is filled and the mode is set, but no login
                        // request is sent.
                        if (!AccountManager.getInstance().isLoginByFeedBack)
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
        // Request code 25 returns the chosen country. Nothing is stored unless a number is
        // present; name and region may be null.
        if (resultCode == Activity.RESULT_OK && requestCode == 25 && data != null) {
            val number = data.getStringExtra("countryNumber")
            val name = data.getStringExtra("countryName")
            val en = data.getStringExtra("countryRegion")
            if (number != null) {
                Log.d("lwxcode", number)
                AccountManager.getInstance().setCountryDate(number, name, en)
                setCountryCode(number)
            }
        }
    }
    private var netWorkAvailableInPhysical = false
    override fun onChange() {
        AKCAppConfiguration.initHintConfig()
        Log.i(TAG, "net changed")
        if (checkSdcardPath()) {
            checkOneKeyLogin()
            normalOperation()
        } else {
            Log.w(TAG, "error sd-card")
        }
        // The version check runs only when a network is present and no update result is held yet.
        // Repeated network changes then do not check again.
        if (NetworkUtils.isNetWorkAvailableInPhysical() && UpdateManager.getInstance().updateBeanLiveData.value==null){
            Log.d("lyc","检查更新一次")
            getUpdateDialog().startCheckVersion(false)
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
        var timeNow = System.currentTimeMillis()
        val maycrash = KeyValueStore.KV().getString("maycrash_key","")
        Log.i(TAG,"maycrash:$maycrash,hash ${this.hashCode()}")
        if (maycrash.isNotBlank()) {
            val maycrashs = maycrash.split(":")
            val lastTime = maycrashs[0].toLong()
            val lastCount = maycrashs[1].toInt()
            // The stored value must be "millis:count"; a value without a colon or with non-numeric
            // parts throws here during onCreate. A fresh start of "now:1" is written when the
            // stored time is more than 3000 ms ahead of now.
            if (lastTime-timeNow>1000*3L) {
                KeyValueStore.KV().putString("maycrash_key","${timeNow}:1")
            } else {
                // For example, "T:4" becomes "now:5". At "T:10" the launch is reported as a
                // possible crash loop and the counter restarts at "now:1".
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
        // Each launch that lives past this 3-second timer reaches clearMaycrashKey, so the counter
        // above only keeps growing across launches that end before the timer fires.
        dc.z.timer(3L, TimeUnit.SECONDS, ed.b_2.io()).subscribe {
            clearMaycrashKey(it)
        }

        // This must stay ahead of every registration below. onDestroy checks the same condition
        // and skips the unregister and presenter calls, which were never set up on this path.
        if (isPrivacyAgreed().not()) {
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
        AKCDiscoverManager.getInstance().getDiscoverNodes(0).subscribeOn(ed.b_2.io()).subscribe()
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
        // pushMsg stays an empty string when the extra is missing or empty.
        if (!pushData.isNullOrEmpty()) {
            pushMsg = intent.getStringExtra("pushdata")
        }
        pendingIntent = intent.getParcelableExtra("enter_main_activity_purpose_key")
        IntentManager.getSingleton().handleHuaWeiPushEvent(applicationContext, pushMsg)

        var bodyData: String? = ""
        // Any failure while reading the extras gives an empty type. bodyData keeps whatever was
        // read before the failure.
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

        val server = AccountManager.getInstance().server
        EnterpriseManager.getInstance().setmCurrentEnterpriseInfo(
            AccountManager.getInstance().mEnterpriseCfg.currentEnterpriseInfo
        )

        Log.i(
            TAG,
            "+++++++" + AccountManager.getInstance().mEnterpriseCfg.currentEnterpriseInfo
        )


        if (server != null && server.isEffective) {
            loadSplashBackground()
        }

        if (server != null) {
            doAsync { Log.i(TAG, "server:" + server.enterpriseId) }
        }

        // The presenter is created once and reused if it is already set.
        if (null == abstractLoginPresenter)
            abstractLoginPresenter = IManualLoginPresenterImpl(this, getIBaseActivity())
        initView()
        //显示引导页
        guideShown = AKApplication.isNeedShowGuideView()
        if (guideShown) {
            initGuidePages()
        }
        val isFeedbackLoginStatus = AKApplication.isAppHadLogin() && AccountManager.getInstance().isLoginByFeedBack
        Log.debug(TAG,"isFeedbackLoginStatus $isFeedbackLoginStatus," +
                "had login:${AKApplication.isAppHadLogin()}")
        // An already logged-in app that enters main returns here, before EventBus registration and
        // normalOperation. Feedback-login state never takes this exit.
        if (AKApplication.isAppHadLogin() && checkGuideAndEnterMain() && !isFeedbackLoginStatus) {
            return
        }
        EventBusUtils.register(this)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.appInitTime, "from application init and launcher create over")
        judgeBoxRoot()
        // In feedback-login state the automatic login flow is not run at launch.
        if (!isFeedbackLoginStatus) {
            normalOperation()
        }
        DailyReportManager.getInstance().postStatistics()


        if (AppConstants.restorePurposeAlt ==intent.getStringExtra("purpose"))
        {
            AccountManager.getInstance().isFromRestorePurpose = true
            abstractLoginPresenter?.selectLoginCategory(3)
        }


        if (AccountManager.getInstance().chooseLan == 0) {
            val lan = AkeyChatUtils.getLan()
            AccountManager.getInstance().setLanguage(lan)
        }

        initLoginTypeBtn()
        showLoginTypeBtn(abstractLoginPresenter!!.loginCategory, false)
        val manager = AccountManager.getInstance()
        val config = AKCAppConfiguration
        val enterprise: String = if (manager.server == null) "" else manager.server.enterpriseId



        // One-key login is offered only when the enterprise allows it and no account is logged in.
        // Any failure during setup is printed and ignored.
        if (config.canLoginByOneKey(enterprise) && !AKApplication.isAppHadLogin()) {
            try {
                initOneKey()
                authHelper?.checkEnvAvailable(1)
                findViewById<ImageView>(R.id.back).setOnClickListener {
                    onOneKeyLoginClick(this@AKeyLauncherActivity, it)
                }
                if (manager.isOneKeyLogin) {
                    val loginKey = manager.loginKey
                    val pwd = manager.password
                    // With a stored key and password, automatic login wins over one-key login.
                    // This return also skips checkAutoSearchServer at the end of onCreate.
                    if (!loginKey.isNullOrEmpty() && !pwd.isNullOrEmpty()) {
                        Log.i(TAG,"autoLogin,drop one key")
                        return
                    }
                    //调取一键登录，展示loading
                    selectLoginCategory(3)
                    OneKeyLoginUtils.startOneLogin(this, authHelper)
                    getIBaseActivity().showPGDialog("")
                    // If one-key login has not finished within oneKeyApiOutTime milliseconds, this
                    // timer fires on the main thread. It is disposed in onDestroy.
                    loginDisposable = dc.z.timer(
                        config.oneKeyApiOutTime(),
                        TimeUnit.MILLISECONDS,
                        ed.b_2.io()
                    )
                        .observeOn(gc.a_2.mainThread())
                        .subscribe { onDelayDismissProgress(this@AKeyLauncherActivity,it) }
                } else {
                    hideLoginTypeBtn()
                    loginDisposable = dc.z.timer(
                        config.oneKeyApiOutTime(),
                        TimeUnit.MILLISECONDS,
                        ed.b_2.io()
                    )
                        .observeOn(gc.a_2.mainThread())
                        .subscribe { refreshLoginTypeButton(this@AKeyLauncherActivity,it) }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        checkAutoSearchServer()
    }

    private var guideShown = false


    /**
     * The one-key helper is released before the privacy check so that it is cleared on both exit
     * paths of onDestroy.
     */
    override fun onDestroy() {
        authHelper?.quitLoginPage()
        authHelper?.setAuthListener(null)
        authHelper?.accelerateLoginPage(0,null)
        authHelper?.setUIClickListener(null)
        authHelper = null
        if (isPrivacyAgreed().not()) {
            super.onDestroy()
            return
        }
        loginDisposable?.dispose()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        CallBackManager.getInstance().unregisterNetChangedCallBack(this)
        abstractLoginPresenter!!.destroy()
        getUpdateDialog()?.dismissAll()
        hideLoginAnimation()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(holder: SwitchHolder) {
        handleLocalDataLoaded(holder)
    }

    /**
     * Back exits the app through exitApp instead of only finishing this screen, and the event is
     * consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("TAG", "key code back")
            exitApp()
            return true//消费了点击事件
        }
        return super.onKeyDown(keyCode, event)
    }

    private var needAutoInputReportInfo = false
    private var needQueryWritePermission = false
    override fun onResume() {
        super.onResume()
        Log.i(TAG,"testlwx $needQueryWritePermission")
        needQueryWritePermission = true
        val server = AccountManager.getInstance().server

        if (server != null) {
            Log.i(TAG,"serverInfo.enterpriseLogo " + server.getEnterpriseLogo())
            GlideImageManager.getInstance().displayLogoImage(server.enterpriseLogo,R.drawable.ic_default_server,findViewById<ImageView>(R.id.server_name_img))
            // When the server and the displayed text are unchanged, the rest of onResume is
            // skipped, including the mode, country, hint and feedback refresh.
            if (server.enterpriseId == currentServer) {
                if (findViewById<CustomTextView>(R.id.server_name_txt).text == AccountManager.getInstance().server.userInput)
                    return
            }

            findViewById<CustomTextView>(R.id.server_name_txt).setText(server.enterpriseId)



        }


        // An automatic login in progress is not switched back to the input form.
        if (netWorkAvailableInPhysical && currentMode != LaunchModeEnum.AUTO_LOGIN.name)
            setCurrentMode(LaunchModeEnum.HAS_INFO)

        if (!AccountManager.getInstance().countryCode.isNullOrEmpty())
        {
            setCountryCode(AccountManager.getInstance().countryCode)
        }

        ViewUtils.gone(findViewById<CustomTextView>(R.id.phone_empty_hint))
        findViewById<TextView>(R.id.code_wrong_hint).text = ""

        if (AccountManager.getInstance().isLoginByFeedBack && !AccountManager.getInstance().password.isNullOrEmpty())
            ViewUtils.visible(findViewById<RelativeLayout>(R.id.contact_feedback))

        // Hiding the view when feedback is unsupported overrides the visibility set just above.
        if (!AccountManager.getInstance().supportFeedback()) {
            ViewUtils.gone(findViewById<RelativeLayout>(R.id.contact_feedback))
        }


        refreshFeedbackView()

        if (needAutoInputReportInfo) {
            fillAccountFromReport()
        }
    }



    fun onTokenFailed(s: String) {
        authHelper?.hideLoginLoading()
        // The toast is one-shot: the flag is cleared after every token failure, whether or not the
        // toast was shown.
        if (AccountManager.getInstance().showOtherTypeToast)
            getIBaseActivity().showToast(ResourceUtils.getString(
                activityContext,
                R.string.use_other_type))
        AccountManager.getInstance().showOtherTypeToast=false
        authHelper?.quitLoginPage()
        Log.i("OneKeyLogin", "error s is $s")
    }

}
