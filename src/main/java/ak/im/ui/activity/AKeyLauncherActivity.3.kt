package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.event.SwitchHolder
import event.ToastEventFactory
import ak.im.module.AccountInfo
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.AkeyRelativeRootLayout
import ak.im.ui.view.ChannelSingleHolder
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.OneLoginUtils
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.view.AKeyDialog
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import codec.Md5Util
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import kotlinx.android.synthetic.main.activity_launcher.*
import views.gone
import views.visible
import ipc.IpcCallback
import res.R
import callback.ActivityCallback
import presenter.LoginPresenter
import app.presenter.view.LoginViewCallback

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {

    private var softInputOpen: Boolean = false

    private var popupWindow: PopupWindow? = null

    private var feedbackCodeDialog: AKeyDialog? = null

    private var loginPresenter: LoginPresenter? = null

    private var guideShown: Boolean = false

    private var guideLayout: AkeyRelativeRootLayout? = null

    private var customView: ChannelSingleHolder? = null

    private var hintView: TextView? = null

    private var isOneKeyLoginShown: Boolean = false

    private var authHelper: PhoneNumberAuthHelper? = null

    private val ipcCallback: IpcCallback = IpcCallback()

    private var guideIds: IntArray = intArrayOf()

    private var currentMode: String = ""

    private val accountInfos: ArrayList<AccountInfo> = ArrayList()

    /**
     * 处理监听本地文件加载完成事件
     * @param message SwitchHolder
     */
    private fun handleLocalDataLoaded(message: SwitchHolder) {
        Log.i(TAG, "handle load local data success")
        AccountManager2.getInstance().getServer()?.let {
            // Auto-switch to main only when the server allows it or the user typed in their
            // credentials; otherwise the launcher waits for a tap on the background. Nothing
            // happens at all when there is no server, and loginPresenter must already be set here.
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
        if (!isLoginInputReady())
            return
        //check pwd
        val pwd = getPassword()
        // An empty password aborts with a toast and puts the login type back to "default", so a
        // later login is not treated as manual.
        if (pwd.isNullOrEmpty()) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.passwd_not_null)))
            XMPPConnectionManager.setmLoginType("default")
            return
        }
        //表示密码登录
        isOneKeyLoginShown = true
        AccountManager2.getInstance().supportAutoLogin = judgeIsAutoInputPwd()
        if (isCodeLoginType()) {  //短信登录
            val loginCode = codeInput.text.toString()
            // Only the MD5 of the typed SMS code is handed to the account manager, not the code
            // itself.
            val md5 = Md5Util.MD5Encode(loginCode)
            AccountManager2.getInstance().setLoginCode(md5)
        }
        // Reset to -1 before every manual login attempt, whether by password or by code.
        AccountManager2.getInstance().setGetLoginCodeTimes(-1)
        loginPresenter?.startLogin("manual_login", 0, nativeLogin)
    }

    private fun onDeleteAccountClick(i1: Int, phone: String, adapter: BaseAdapter, view: View) {
        // i1 must be a valid index in both the manager's list and accountInfos, since it is used
        // on both.
        AccountManager2.getInstance().deleteAccount(AccountManager2.getInstance().getAccountInfos()[i1])
        // Clear the inputs only when the deleted entry is the account currently typed in.
        if (accountInfos[i1].phone == phone) {
            accountInput.setText("")
            codeInput.setText("")
        }
        if (accountInfos.size > i1) {
            accountInfos.removeAt(i1)
        }
        // With no accounts left the popup is closed instead of showing an empty list.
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

    private fun showErrorState() {
        errorStateHint.visible()
        showSlogan()
        loginLayout.gone()
        login_type_layout.gone()
        // The background is shown and the logo hidden only when the dot-logo layout is not in use.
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
        // The message is set before the mode changes to NORMAL_ERROR.
        errorStateHint.text = ResourceUtils.getString(context, R.string.have_not_accessiable_sdcard)
        setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
    }

    private fun initGuidePages() {
        val count = guideIds.size
        // The current version is recorded as the old version before the count check, so it is
        // stored even when no guide pages exist.
        AccountManager2.getInstance().setmOldAppVersion(AKApplication.getAppVersionCode())
        // With no guide images the stub is never inflated and the guide counts as not shown.
        if (count < 1) {
            guideShown = false
            Log.w(TAG, "there is nothing guide image do not show image")
            return
        }
        guideLayout = guideStub.inflate() as AkeyRelativeRootLayout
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
        customView = ChannelSingleHolder(views)
        guidePager.setAdapter(customView)
        guidePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                Log.i(TAG, "position:$position,p-offset:$positionOffset,offset-pixels:$positionOffsetPixels")
            }

            @SuppressLint("ObjectAnimatorBinding")
            override fun onPageSelected(position: Int) {
                val imageCount = guideIds.size
                // The hint is one-based, e.g. position 2 of 4 images shows as 3 of 4.
                hintView?.text = ResourceUtils.getString(context, R.string.image_select_cursor, position + 1, imageCount)
                // The start button appears only on the last page and is hidden again on any other
                // page.
                if ((position == imageCount - 1)) {
                    val startUseBtn = findViewById<Button>(R.id.start_use_btn)
                    startUseBtn.visible()
                    startUseBtn.setOnClickListener {
                        // Turned off before the slide-out so the overlay stops taking touches
                        // while it moves away.
                        guideLayout?.consumeTouchEvent(false)
                        // Slides the guide up by its own full height, moving it off the top over
                        // 500 ms.
                        val anim = ObjectAnimator.ofFloat(guideLayout, "translationY", 0f, -guideLayout!!.height.toFloat())
                        anim.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                guideLayout.gone()
                                guideShown = false
                                // After the guide is dismissed, a device that has logged in before
                                // goes on to main; otherwise normal launch continues.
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
        // The server chooser stays hidden while the soft keyboard is open.
        if (softInputOpen) {
            beep_choose_server_layout.gone()
        }
    }

    private fun onFeedbackLoginClick(view: View) {
        // A feedback login on an app that has logged in before restarts instead of starting
        // one-key login.
        if(AccountManager2.getInstance().isLoginByFeedBack&&AKApplication.isAppHadLogin()){
            quiteFeedbackRestart()
        }
        else{
            // Flagged before the one-key flow starts.
            AccountManager2.getInstance().oneKeyLoginRequested = true
            OneLoginUtils.startOneLogin(this, authHelper)
            popupWindow?.dismiss()
        }
    }

    private fun onOpenPhoneSettingClick(view: View) {
        AkeyChatUtils.gotoPhoneSetting()
        getIBaseActivity().dismissAlertDialog()
    }

    private fun onCategory1Click(view: View) {
        // Inputs are cleared when switching category so values typed for one method do not carry
        // over to another.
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
     * Each inserted chunk is trimmed, e.g. pasting " 123 " inserts "123"; spaces typed alone are
     * dropped.
     */
    private fun trimInputFilter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        return source.trim()
    }

    private fun onStartLoginClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
        // NORMAL_LOGIN mode retries as a manual login; any other mode retries as an automatic one.
        loginPresenter?.startLogin(if(currentMode==LaunchModeEnum.NORMAL_LOGIN.name)"manual_login" else "normal_auto_login",1)
    }

    private fun onCategory3Select(view: View) {
        selectLoginCategory(3)
    }

    private fun onCloseAlertClick(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    companion object {
        private val TAG = ""

        var mainActivityCreateTime: Long = 0
    }
}
