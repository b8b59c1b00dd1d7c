package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.BeepSettingActivity
import ak.im.modules.launch.LaunchModeEnum
import res.ColorRes
import res.IdRes2
import res.StringRes
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.LoginResultEvent
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.config.FlavorConfig
import app.presenter.view.LoginViewCallback
import viewclicks.RxView
import viewutil.ViewUtils
import id.IpcCallback
import network.NetworkUtils
import presenter.LoginPresenter
import listener.ActivityCallback
import listener.SoftKeyboardListener
import java.util.concurrent.TimeUnit

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback,ActivityCallback {

    /**
     * initView dereferences this with !!, so it must be set before initView runs.
     */
    private var loginPresenter: LoginPresenter? = null
    var confirmDialog: AKeyDialog? = null
    private var loadingDialog2: AKeyDialog? = null

    private var rotationAngle = 0f
    private lateinit var subscriptions: IpcCallback
    private var codeInputListener: TextWatcher? = null


    private fun initView() {
        codeInputListener = object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // The switch is shown on the first edit and never hidden here. Category 3 never
                // shows it.
                if (findViewById<ImageView>(IdRes2.displayHideSwitch).visibility != View.VISIBLE) {
                    //为分类几的时候 不自动显示查看密码的切换按钮
                    if (loginPresenter!!.loginCategory != 3) {
                        ViewUtils.visible(findViewById<ImageView>(IdRes2.displayHideSwitch))
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        }
        Log.i(TAG, "loginCategory is ${AccountManager2.getInstance().loginCategory}")
        // The category must be selected here, before loginPresenter.loginCategory is read below.
        loginPresenter!!.selectLoginCategory(AccountManager2.getInstance().loginCategory)

        // Categories 3 and 4 get no show/hide watcher on the code field.
        val isCodeLogin: Boolean = loginPresenter!!.loginCategory == 3 || loginPresenter!!.loginCategory == 4
        if (!isCodeLogin) {
            findViewById<ClearEditText>(IdRes2.codeInput).addTextChangedListener(codeInputListener)
        }

        findViewById<ClearEditText>(IdRes2.codeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    val s = findViewById<CustomTextView>(IdRes2.realLogin)
                    // The button is enabled only when both fields are non-empty. Both watchers
                    // compute this from both fields, so whichever field changes, the state stays
                    // consistent.
                    var enable = if (findViewById<ClearEditText>(IdRes2.accountInput).text.isNotEmpty()) {
                        findViewById<ClearEditText>(IdRes2.codeInput).text.isNotEmpty()
                    } else {
                        false
                    }
                    s.isEnabled = enable
                    changeLoginBtnColor()
                }
                // Any edit hides the empty-phone hint and clears the wrong-code hint.
                ViewUtils.gone(findViewById<CustomTextView>(IdRes2.phone_empty_hint))
                findViewById<CustomTextView>(IdRes2.code_wrong_hint).text = ""
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        // Assigning filters replaces any set earlier, including ones from the layout.
        findViewById<ClearEditText>(IdRes2.codeInput).filters = arrayOf(
                InputFilter { source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int ->
                    return@InputFilter trimInputFilter(source, start, end, dest, dstart, dend)
                })
        findViewById<ClearEditText>(IdRes2.accountInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<ClearEditText>(IdRes2.accountInput).isFocused)
                    showPopuWindow()
                if (p0 != null) {
                    val s = findViewById<CustomTextView>(IdRes2.realLogin)
                    var enable = if (findViewById<ClearEditText>(IdRes2.accountInput).text.isNotEmpty()) {
                        findViewById<ClearEditText>(IdRes2.codeInput).text.isNotEmpty()
                    } else {
                        false
                    }
                    s.isEnabled = enable
                    changeLoginBtnColor()
                }
                ViewUtils.gone(findViewById<CustomTextView>(IdRes2.phone_empty_hint))
                findViewById<CustomTextView>(IdRes2.code_wrong_hint).text = ""
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        findViewById<LinearLayout>(IdRes2.ll_login_env).showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
        findViewById<CustomTextView>(IdRes2.tv_register_count_new).setOnClickListener {
            onCategory3Select(this,it)
        }

        val str_userPolicy = ResourceUtils.getString(this.activityContext, StringRes.str_user_policy)
        val str_userPrivacy = ResourceUtils.getString(this.activityContext, StringRes.str_user_privacy)
        val str_user_privacy_policy_login_new = ResourceUtils.getString(this.activityContext, StringRes.str_user_privacy_policy_login_new,str_userPolicy, str_userPrivacy)

        val ssb = SpannableString(str_user_privacy_policy_login_new)
        val color = ForegroundColorSpan(resources.getColor(ColorRes.notice_type_unselect))
        // A base colour covers the whole text, and the two link spans are laid over it.
        ssb.setSpan(color, 0, str_user_privacy_policy_login_new.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // This assumes the formatted text contains both names verbatim. Example: a 6-char name
        // found at index 10 gets a span over 10..16.
        val startLink = str_user_privacy_policy_login_new.indexOf(str_userPolicy)
        val endLink = startLink + str_userPolicy.length
        val clickSpan = EventClickSpan(resources.getColor(ColorRes.btn_login_beep))
        ssb.setSpan(clickSpan, startLink, endLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val startLink2 = str_user_privacy_policy_login_new.indexOf(str_userPrivacy)
        val endLink2 = startLink2 + str_userPrivacy.length
        val clickSpan2 = SecondEventClickSpan(resources.getColor(ColorRes.btn_login_beep))
        ssb.setSpan(clickSpan2, startLink2, endLink2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, the click spans receive no taps.
        findViewById<CustomTextView>(IdRes2.new_agree_privacy_txt).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CustomTextView>(IdRes2.new_agree_privacy_txt).text = ssb

        ViewUtils.visible(findViewById<LinearLayout>(IdRes2.beep_choose_server_layout))
        ViewUtils.visible(findViewById<CustomTextView>(IdRes2.app_name))
        ViewUtils.gone(findViewById<ImageView>(IdRes2.launcherBG))
        findViewById<LinearLayout>(IdRes2.beep_choose_server_layout).setOnClickListener {
            onScanServerClicked(this, it)
        }
        findViewById<CustomTextView>(IdRes2.beep_set_btn).setOnClickListener { it ->
            onBeepSettingClicked(this, it)
        }
        noOp()
        // With ID login as the flavor default, category 2 shows login_with_id and every other
        // category shows login_with_phone.
        if (FlavorConfig.defaultUseAkeyIDLogin()) {
            if (AccountManager2.getInstance().loginCategory == 2) {
                findViewById<CustomTextView>(IdRes2.loginX).text = ResourceUtils.getString(this.activityContext,StringRes.login_with_id)
            }
            else {
                findViewById<CustomTextView>(IdRes2.loginX).text = ResourceUtils.getString(this.activityContext,StringRes.login_with_phone)
            }
        }
        findViewById<ClearEditText>(IdRes2.codeInput).setOnKeyListener { view, keyCode, keyEvent ->
            return@setOnKeyListener onEnterKey(this,view, keyCode, keyEvent)
        }
        //添加密码的切换点击事件
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(IdRes2.codeInput), findViewById<ImageView>(IdRes2.displayHideSwitch))

        findViewById<CustomTextView>(IdRes2.countryCodeTV).setOnClickListener{it ->
            onSelectCountryClick(this,it)
        }
        findViewById<CustomTextView>(IdRes2.country_code_name).setOnClickListener{it ->
            onCountryCodeClick(this,it)
        }
        // throttleFirst drops taps within 1000 ms of the first, so a double tap starts one login.
        RxView.clicks(findViewById<CustomTextView>(IdRes2.realLogin))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe { value ->
                    onRefreshRequest(this,value)
                }

        val countryCode = AccountManager2.getInstance().countryCode
        setCountryCode(countryCode)
        // The field is prefilled only when a username is stored. Categories 1 and 3 show the
        // phone, other categories show loginKey.
        var s: String? = if (null != AccountManager2.getInstance().username) {
            if (loginPresenter!!.loginCategory == 1 || loginPresenter!!.loginCategory == 3) {
                var phone: String? = AccountManager2.getInstance().phone
                // For codes other than "86", the stored phone carries a "00" + code prefix, which
                // is removed for display. Example: code "44" and phone "00447700" show as "7700".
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

       findViewById<ClearEditText>(IdRes2.accountInput)?.setText(s)
        if (!TextUtils.isEmpty(s)) {
            // This moves the cursor to the end of the prefilled account.
            findViewById<ClearEditText>(IdRes2.accountInput)?.setSelection(findViewById<ClearEditText>(IdRes2.accountInput).text.length)

            // Only categories 1 and 2 get a saved password filled in. Every other category leaves
            // the code field empty.
            val isCodeAccount: Boolean = AccountManager2.getInstance().loginCategory == 1 ||
                    AccountManager2.getInstance().loginCategory == 2
            if (!isCodeAccount) {
                Log.i(TAG, "dont set pwd,is code login")
            } else {
                if (AccountManager2.getInstance().password != null && AccountManager2.getInstance().password.length != 0) {
                    //如果登录输入框否密码不为空
                    if (!AccountManager2.getInstance().isToken) {
                        findViewById<ClearEditText>(IdRes2.codeInput).setText(AccountManager2.getInstance().password)
                    }
                    AccountManager2.getInstance().setCurrentMd5Pwd(AccountManager2.getInstance().password)
                    ViewUtils.gone(findViewById<ImageView>(IdRes2.displayHideSwitch))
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
                            // With no prefix, phone stays "" and cannot equal the non-empty input.
                            // Matching then relies on s == ai.phone alone.
                            phone = ""
                        }
                        // A match needs the same enterprise as the current server and the input
                        // equal to the stored phone, raw or with the prefix stripped. The first
                        // match ends the loop, even when its password turns out invalid.
                        if (ai.ent.enterpriseId == AccountManager2.getInstance().server.enterpriseId && (s == ai.phone || s == phone)) {
                            //输入框号码和帐号信息帐号一至
                            Log.i(TAG, "pwd is invalid," + AccountManager2.getInstance().isPwdInvalid(ai.savePwdTag, ai.savePwdData))
                            if (AccountManager2.getInstance().isPwdInvalid(ai.savePwdTag, ai.savePwdData)) {
                                Log.i(TAG, "pwd is invalid")
                            } else if (!ai.isToken) {
                                findViewById<ClearEditText>(IdRes2.codeInput).setText(ai.pwd)
                                AccountManager2.getInstance().setCurrentMd5Pwd(ai.pwd)
                                ViewUtils.gone(findViewById<ImageView>(IdRes2.displayHideSwitch))
                            }
                            break
                        }
                    }
                }
            }
        }

        iBaseActivity.registerSoftKeyboardListener(object : SoftKeyboardListener {
            override fun softKeyboardClose() {

                // The server chooser returns only with a physical network and when the mode is not
                // AUTO_LOGIN.
                if (NetworkUtils.isNetWorkAvailableInPhysical() && getCurrentMode() != LaunchModeEnum.AUTO_LOGIN.name) {
                    ViewUtils.visible(findViewById<LinearLayout>(IdRes2.beep_choose_server_layout))
                }
                var rLayoutParams = findViewById<LinearLayout>(IdRes2.ll_login_env).getLayoutParams() as LinearLayout.LayoutParams
                Log.i(TAG,"current top is1 " + rLayoutParams.topMargin  + "***" + ViewUtils.dp2px(rotationAngle, this@AKeyLauncherActivity))
                // This restores the margin saved in softKeyboardOpen. If close arrives before any
                // open, the saved value is 0 and the margin becomes 0.
                rLayoutParams.topMargin = rotationAngle.toInt()
                findViewById<LinearLayout>(IdRes2.ll_login_env).setLayoutParams(rLayoutParams)
                setSoftInputOpen(false)
            }

            override fun softKeyboardOpen() {
                    if (findViewById<LinearLayout>(IdRes2.loginLayout).visibility == View.VISIBLE) {
                        ViewUtils.gone(findViewById<CustomTextView>(IdRes2.loginX))
                    }

                    ViewUtils.gone(findViewById<LinearLayout>(IdRes2.beep_choose_server_layout))
                var rLayoutParams = findViewById<LinearLayout>(IdRes2.ll_login_env).getLayoutParams() as LinearLayout.LayoutParams
                // This saves the current top margin in px so softKeyboardClose can put it back,
                // then pins it to 40dp while the keyboard is open.
                rotationAngle = rLayoutParams.topMargin.toFloat()
                rLayoutParams.topMargin = ViewUtils.dp2px(40f, this@AKeyLauncherActivity)
                findViewById<LinearLayout>(IdRes2.ll_login_env).setLayoutParams(rLayoutParams)
                setSoftInputOpen(true)
            }
        })
        findViewById<CustomTextView>(IdRes2.use_code).setOnClickListener { it ->
            onPhoneLoginClick(this,it)
        }
        findViewById<CustomTextView>(IdRes2.get_code_btn).setOnClickListener { it ->
            onGetCodeClick(this,it)
        }
        findViewById<ClearEditText>(IdRes2.accountInput).setOnFocusChangeListener { view, hasFocus ->
            onAccountFocusChange(this,view,hasFocus)
        }
        findViewById<RelativeLayout>(IdRes2.contact_feedback).setOnClickListener { it ->
            onManualLoginClick(this,it)
        }

        findViewById<CustomTextView>(IdRes2.code_wrong_hint).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // If the hint's tag is a TextView, it mirrors the hint text.
                var tv = findViewById<CustomTextView>(IdRes2.code_wrong_hint).tag
                if (tv != null && tv is TextView) {
                    tv.text = findViewById<CustomTextView>(IdRes2.code_wrong_hint).text
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

    }

    companion object {

        /**
         * initView logs with this, so it must be assigned before initView runs. Reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var TAG: String

        var mainActivityCreateTime: Long = 0

        /**
         * 扫一扫服务器的点击事件
         */
        private fun onScanServerClicked(activity: AKeyLauncherActivity, v: View) {
            // A feedback login while an account is already logged in restarts the app instead of
            // opening enterprise selection.
            if (AccountManager2.getInstance().isLoginByFeedBack && AKApplication.isAppHadLogin()) {//如果是意见反馈在登录状态下，并且有账户登录
                activity.quiteFeedbackRestart()
            } else
                AkeyChatUtils.startChooseEnterpriseActivity(activity,
                        "scan_server")
        }

        private fun onForceLoginConfirmed(activity: AKeyLauncherActivity, v: View) {
            activity.confirmDialog?.let {   it.dismiss() }
            // This is set before performLogin so that attempt sees the confirmation.
            AccountManager2.getInstance().loginConfirmed = true
            activity.performLogin()
        }

        private fun onBeepSettingClicked(activity: AKeyLauncherActivity, view: View) {
            val i = Intent(activity, BeepSettingActivity::class.java)
            activity.startActivity(i)
        }

        private fun onOneKeyLoginReset(activity: AKeyLauncherActivity, view: View) {
            if (AccountManager2.getInstance().isOneKeyLogin) {
                // The stored one-key password is cleared only in one-key mode. The presenter then
                // gets result code 13 with an empty message.
                AccountManager2.getInstance().onekeyLoginPwd = ""
            }
            activity.confirmDialog?.let {  it.dismiss() }
            activity.loginPresenter!!.handleLoginResult(LoginResultEvent(13, ""))
        }
    }
}
