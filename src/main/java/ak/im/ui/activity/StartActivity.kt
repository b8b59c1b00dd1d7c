/*
 * Shows a privacy-consent popup on first launch and, once consent is given, runs the app's
 * deferred startup work before handing off to the launcher screen. onResume skips straight to the
 * launcher when consent was already saved in the "agree_privacy" preferences, and
 * onWindowFocusChanged builds the popup when consent is still missing. buildPrivacyGuideText
 * supplies the popup's text with four tappable links. Agreeing, or any exception while building
 * the popup, records consent in both AKApplication.privacyAgreeState and the preferences and calls
 * startInstantiate. startInstantiate does its setup on a background thread, then opens the
 * launcher on the UI thread.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.BaseABKey
import ak.im.sdk.manager.AccountManager2
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.AppSetup
import ak.im.utils.CoreServiceStarter
import ak.im.utils.Log
import ak.im.utils.ShareAsimIdHelper
import ak.im.utils.ResourceUtils
import ak.push.AKPushManager
import ak.view.AKeyDialog

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.config.FlavorConfig

import com.bumptech.glide.request.target.ViewTarget

import io.reactivex.plugins.RxJavaPlugins

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.tencent.mmkv.MMKV

import io.reactivex.Observable

import ak.im.utils.EmojiHandler

import io.reactivex.schedulers.Schedulers

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator

import ak.im.res.BroadcastHelper
import ak.im.R

import io.reactivex.functions.Consumer

import ak.im.utils.CrashHandler

import me.jessyan.autosize.AutoSize
import me.jessyan.autosize.AutoSizeConfig
import me.weishu.reflection.Reflection

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import ak.im.utils.ViewUtils

import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

class StartActivity : OldActivity() {
    /**
     * Set once the popup is first requested and never cleared, so later focus changes in this
     * activity instance never build a second popup.
     */
    private var popupShowing = false
    /**
     * Kept so the cancel dialog's positive button can show the same popup again after the cancel
     * handler dismissed it.
     */
    var popup: PopupWindow? = null

    /**
     * Formats the guide string with the app name and four link phrases. Each phrase's span range
     * is found by locating the phrase inside the formatted text with indexOf. The range ends at
     * start plus the phrase length.
     */
    private fun buildPrivacyGuideText(): SpannableStringBuilder {
        val privacyGuideSpannable = SpannableStringBuilder()
        val privacy_userAgreement = ResourceUtils.getString(activityContext, R.string.privacy_user_agreement)
        val privacy_privacy = ResourceUtils.getString(activityContext, R.string.privacy_privacy)
        val information_self = ResourceUtils.getString(activityContext, R.string.information_self)
        val information_other = ResourceUtils.getString(activityContext, R.string.information_other)
        val appName = ResourceUtils.getString(activityContext, R.string.app_name)
        val privacyGuide = ResourceUtils.getString(activityContext, R.string.new_privacy_guide, appName, privacy_userAgreement, privacy_privacy, information_self, information_other)
        privacyGuideSpannable.append(privacyGuide)
        var userAgreementStart = privacyGuide.indexOf(privacy_userAgreement)
        var userAgreementEnd = userAgreementStart + privacy_userAgreement.length
        // The first two links open URLs from FlavorConfig, and the last two open URLs from
        // AKCAppConfiguration. Each link opens its URL through a generic ACTION_VIEW intent and is
        // drawn in blue_3c instead of the default link color.
        privacyGuideSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent: Intent = Intent()
                intent.action = "android.intent.action.VIEW"
                val contentUrl: Uri = Uri.parse(FlavorConfig.defaultUserAgreement)
                intent.data = contentUrl
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }
        }, userAgreementStart, userAgreementEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        var privacyStart = privacyGuide.indexOf(privacy_privacy)
        var privacyEnd = privacyStart + privacy_privacy.length
        privacyGuideSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent: Intent = Intent()
                intent.action = "android.intent.action.VIEW"
                val contentUrl: Uri = Uri.parse(FlavorConfig.defaultPrivacy)
                intent.data = contentUrl
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }
        }, privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        var ap_selfStart = privacyGuide.indexOf(information_self)
        var ap_selfEnd = ap_selfStart + information_self.length
        privacyGuideSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent: Intent = Intent()
                intent.action = "android.intent.action.VIEW"
                val contentUrl: Uri = Uri.parse(AKCAppConfiguration.informationOne())
                intent.data = contentUrl
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }
        }, ap_selfStart, ap_selfEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        var ap_otherStart = privacyGuide.indexOf(information_other)
        var ap_otherEnd = ap_otherStart + information_other.length
        privacyGuideSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent: Intent = Intent()
                intent.action = "android.intent.action.VIEW"
                val contentUrl: Uri = Uri.parse(AKCAppConfiguration.informationTwo())
                intent.data = contentUrl
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.blue_3c)
            }
        }, ap_otherStart, ap_otherEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return privacyGuideSpannable
    }

    /**
     * Turns off sp unit support in AutoSize; this runs on the deferred startup thread.
     */
    private fun setupAutoSize() {
        AutoSizeConfig.getInstance().unitsManager.isSupportSP = false
    }

    /**
     * Priority NORM_PRIORITY - 2 gives 3, so decoding threads run below normal priority. LIFO
     * serves the newest requests first. Only one decoded size per image is kept in the memory
     * cache, and disk cache files are named by MD5. Debug logs are written only in debug builds.
     */
    private fun initImageLoader() {
        var configBuilder = ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
        if (AKApplication.isAppDebug()) {
            configBuilder.writeDebugLogs()
        }
        var config: ImageLoaderConfiguration = configBuilder.build()
        ImageLoader.getInstance().init(config)
    }

    /**
     * Finishing this activity after starting the launcher means Back from the launcher does not
     * return to the consent screen.
     */
    fun gotoLauncher() {
        var intent: Intent = Intent(this, AKeyLauncherActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_start_layout)
        var logo = findViewById<View>(R.id.logoLayout)
        // The logo is hidden so only the background shows under the consent popup.
        ViewUtils.gone(logo)
    }

    /**
     * onResume runs before the window gains focus, so a user who already agreed leaves here before
     * onWindowFocusChanged can show the popup.
     */
    override fun onResume() {
        super.onResume()
        var settings = getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
        val agree = settings.getBoolean("agree_privacy", false)
        if (agree) {
            gotoLauncher()
        }
    }

    /**
     * The popup is shown only after the window has focus, because showAtLocation needs the decor
     * view attached. The decor view's size is also needed for the dim layer's bounds.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // privacyAgreeState 小于0时以本地保存的同意状态为准
        if (hasFocus && (if (AKApplication.privacyAgreeState >= 0) AKApplication.privacyAgreeState != 1 else !getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).getBoolean("agree_privacy", false))
                && !popupShowing) {
            // Set before inflating so a focus change during setup cannot start a second popup.
            popupShowing = true
            try {
                var mPopView = layoutInflater.inflate(
                        R.layout.pop_privacy, null)
                val activity = this
                if (popup == null) {
                    popup = PopupWindow(mPopView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    popup?.let { popup ->
                        popup.isOutsideTouchable = false
                        // Width is a fixed 320 dp converted to pixels; height wraps the content.
                        popup.width = ViewUtils.dp2px(320f, activity)
                        popup.isFocusable = false
                        val rootView = activity.window.decorView.rootView
                        var content =
                                mPopView.findViewById<View>(R.id.tvPrivacyGuide) as TextView
                        content.text = buildPrivacyGuideText()
                        // LinkMovementMethod is needed for the ClickableSpans in the guide text to
                        // receive taps.
                        content.movementMethod = LinkMovementMethod.getInstance()
                        // Cancel does not exit right away. It replaces the popup with a confirm
                        // dialog: the negative button ends the process with status 0, and the
                        // positive button shows the same popup again.
                        mPopView.findViewById<TextView>(R.id.tvCancel)
                                .setOnClickListener {
                                    activity.popup?.dismiss()
                                    val appName = ResourceUtils.getString(activity.activityContext, R.string.app_name)
                                    val content = activity.getString(R.string.privacy_content, appName)
                                    val dialog = AKeyDialog(activity)
                                    dialog.setTitle(activity.getString(R.string.privacy_title1, appName))
                                    dialog.setMessage(content)
                                    dialog.setNegativeButton(ResourceUtils.getString(activity.activityContext, R.string.privacy_cancel_btn)) {
                                        dialog.dismiss()
                                        exitProcess(0)
                                    }
                                    dialog.setPositiveButton(ResourceUtils.getString(activity.activityContext, R.string.privacy_ok_btn)
                                    ) {
                                        dialog.dismiss()
                                        activity.popup?.showAtLocation(rootView, Gravity.CENTER, 0, 0)
                                    }
                                    dialog.setCanceledOnTouchOutside(false)
                                    dialog.show()
                                }
                        // Agreeing sets the in-memory state before calling startInstantiate, then
                        // persists the flag. A later onResume in a fresh start then skips the
                        // popup.
                        mPopView.findViewById<TextView>(R.id.tvAgree)
                                .setOnClickListener {
                                    AKApplication.privacyAgreeState = 1
                                    activity.popup?.dismiss()
                                    activity.startInstantiate()
                                    var settings = getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
                                    settings.edit().putBoolean("agree_privacy", true).apply()
                                }
                        // A dark drawable is added to the decor view's overlay to dim the screen
                        // behind the popup. Alpha 0.4 * 255 gives 102.
                        val decorView = window.decorView.rootView as ViewGroup
                        val dimDrawable = ColorDrawable(ContextCompat.getColor(activity, R.color.black_33))
                        dimDrawable.setBounds(0, 0, decorView.width, decorView.height)
                        dimDrawable.alpha = (0.4f * 255).toInt()
                        decorView.overlay.add(dimDrawable)
                        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0)
                    }
                }
            } catch (e: Throwable) {
                //有异常就跳过隐私提示
                e.printStackTrace()
                // Any failure while building or showing the popup is treated as consent, so
                // startup still proceeds as if the user had tapped agree.
                AKApplication.privacyAgreeState = 1
                startInstantiate()
                val settings = getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
                settings.edit().putBoolean("agree_privacy", true).apply()
            }
        }
    }

    /**
     * Runs on an Anko background thread. It unseals hidden APIs, initializes MMKV, installs the
     * crash handler and initializes broadcasts, the local key and the root path. It then branches
     * on the current process name suffix. Heavier setup is handed to a separate thread through a
     * zero-delay timer. gotoLauncher is posted to the UI thread without waiting for that block, so
     * the launcher may open before it finishes.
     */
    fun startInstantiate() {
        doAsync {
            val processName = AKApplication.getProgressName(AKApplication.app)
            var startCheckTime = System.currentTimeMillis()
            // 解除隐藏API的访问限制
            Reflection.unseal(AKApplication.app)
            MMKV.initialize(AKApplication.app)
            Log.i("StartActivity", "check multi-dex install time,time diff:${(System.currentTimeMillis() - startCheckTime)}")
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
            BroadcastHelper.getInstance().init(AKApplication.app)
            // A process name with a colon is a secondary process. Here only Bugly is initialized
            // early, and execution still continues through the rest of this method.
            if (!TextUtils.isEmpty(processName) && processName!!.contains(":")) {
                Log.w("StartActivity", "other progress do not continue:$processName")
                AKApplication.initBugly()
            }
            AKApplication.initLocalKey(AKApplication.app)
            AKApplication.initRootPath()
            // The core service start runs asynchronously on the io scheduler, so the steps below
            // do not wait for it.
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe {
                        CoreServiceStarter.getInstance().start()
                    }
            // Without a global handler, RxJava errors that no subscriber handles would be
            // rethrown; here they are only logged.
            RxJavaPlugins.setErrorHandler { e -> AkeyChatUtils.logException(e) }
            ViewTarget.setTagId(R.id.glide_tag_id)
            val ark = AKApplication.getCPUArchecture()
            Log.i("StartActivity", "check cpu arch:$ark,android v:${Build.VERSION.SDK_INT},version is :${Build.VERSION.RELEASE}")
            // In the push service process, the process kills itself only when the configured push
            // type equals the literal compared here; otherwise startup continues.
            if (!TextUtils.isEmpty(processName) && processName!!.endsWith(":pushservice")) {
                Log.w("StartActivity", "other progress do not continue:$processName")
                if ("huawei" == AKApplication.getPushType())
                    android.os.Process.killProcess(android.os.Process.myPid())
            }
            if (processName != null && processName.endsWith(":pdfPreview")) {
                AutoSize.initCompatMultiProcess(AKApplication.app)
            }
            if (processName != null && processName.endsWith(":leakcanary")) {
                Log.w("StartActivity", "leack cannary process")
            }

            val bytes = kotlin.ByteArray(4)
            bytes[0] = 255.toByte()
            bytes[1] = 48.toByte()
            bytes[2] = 79.toByte()
            bytes[3] = 240.toByte()
            Log.i("StartActivity", "we get progress name:$processName,check test bytes:${EmojiHandler.bytesToBinaryString(bytes, true)}")
            // The flag is set before the deferred block below has run, so it does not mean that
            // config, logging, push and image loading are ready.
            AKApplication.appInitialized = true
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTimeMillis, "from application init and application create start")
            Log.i("StartActivity", "akcoreservice is running ${AKApplication.isCoreServiceRunning()}")
            AkeyChatUtils.startAKCoreService(AKApplication.app)
            // A zero-second timer on a new thread moves the remaining setup off this thread, so
            // gotoLauncher is not held up by it. AppSetup.getInstance() runs first inside the
            // block, ahead of the other initializers.
            Observable.timer(0, TimeUnit.SECONDS, Schedulers.newThread())
                    .subscribe(Consumer<Long> {
                        AppSetup.getInstance()
                        setupAutoSize()
                        AccountManager2.getInstance().setSupportABKey(BaseABKey.isSupportABKey(AKApplication.app))
                        AKApplication.initAppConfig()
                        AKApplication.initAppDebug() //初始化Debug
                        AKApplication.initAkLogUtil()
                        AKApplication.initBugly()
                        initImageLoader()
                        ShareAsimIdHelper.initSocializeSharePlatform()
                        AKPushManager.getInstance().initPush()
                        AKApplication.printMemoryInfo(AKApplication.app) //打印堆大小信息
                        AKApplication.initZTStack()
                        Log.i("StartActivity", "application is debug :${AKApplication.isAppDebug()}")
                        Log.i("StartActivity", "akeychat version : ${AccountManager2.getInstance().getVersion()},numbercode:${AKApplication.getAppVersionCode()}")
                    })
            // Log level 6 is set on the app's own Log wrapper once the synchronous part of startup
            // is done.
            Log.setLogLevel(6)
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTimeMillis, "from application init and application create over")
            uiThread {
                gotoLauncher()
            }
        }
    }

    companion object
}
