package ak.im.ui.activity

import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.AuthUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.ybq.android.spinkit.SpinKitView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import h.ViewUtils
import app.presenter.view.LoginViewCallback
import hc.CountdownDisposable
import ak.im.res.ColorRes
import ak.im.res.IdRes2
import ak.im.res.LayoutRes
import ak.im.res.StringRes
import java.lang.ref.WeakReference
import l.ActivityCallback
import p0.LoginPresenter

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity: OldActivity(),LoginViewCallback, ActivityCallback {

    var codeInputListener: TextWatcher? = null
    var oldLoginType = 1
    var softInputOpen: Boolean = false
    var isNetWorkAvailableInPhysical: Boolean = false
    var verify_code: View? = null
    var verify_show: Boolean = false
    var alertDialog: AKeyDialog? = null

    var popuAccountListAdapter: AccountListAdapter? = null
    var privacyPopupwindow: PopupWindow? = null
    internal var confirmDialog: AKeyDialog? = null
    private var authHelper: PhoneNumberAuthHelper? = null
    var timerForCheckOneKeyLogin: CountdownDisposable? = null
    var currentMode: String = ""
    /**
     * Trims each inserted chunk, so spaces typed or pasted at its edges are dropped while inner
     * spaces stay.
     */
    val trimfilter: InputFilter = InputFilter { source, start, end, _, _, _ ->
        source.subSequence(start, end).toString().trim()
    }
    /**
     * Removes only U+0020 spaces. Tabs and other blanks pass through.
     */
    val emptyfilter: InputFilter = InputFilter { source, start, end, _, _, _ ->
        source.subSequence(start, end).toString().replace(" ", "")
    }
    private  fun showLoginResultDialog2(dialogMessage: String) {
        // Each call replaces the field with a new dialog. An outside touch cannot dismiss it, so a
        // button must be used.
        confirmDialog = AKeyDialog(this)
        confirmDialog!!.setCanceledOnTouchOutside(false)
        confirmDialog?.dismiss()
        confirmDialog?.setTip(dialogMessage)
        confirmDialog?.setNegativeButton(ResourceUtils.getString(context, StringRes.feedback_know)) {
        }
        confirmDialog?.setPositiveButton(ResourceUtils.getString(context, StringRes.lng_report)) {
        }

        confirmDialog?.show()
    }

    private var loginPresenter: LoginPresenter? = null
    var currentServer: String = ""
    var currentLoginAkey: String = ""


    fun changeToCodeLogin(type:Int){
        if (type==3){
            ViewUtils.gone(findViewById<CustomTextView>(IdRes2.tv_register_count_new))
        }else{
            ViewUtils.visible(findViewById<CustomTextView>(IdRes2.tv_register_count_new))
        }
        val codeInput = findViewById<ClearEditText>(IdRes2.codeInput)
        codeInput.setText("")
        codeInput.hint = ResourceUtils.getString(context, StringRes.pls_input_sms_code)
        ViewUtils.visible(findViewById<CustomTextView>(IdRes2.get_code_btn))
        findViewById<CustomTextView>(IdRes2.pwd_title).text = ResourceUtils.getString(context, StringRes.code_login_4)
        ViewUtils.gone(findViewById<CustomTextView>(IdRes2.use_code))
        // The password-mode text watcher is detached so that typing a code does not trigger it.
        // changeToPwdLogin attaches it again.
        codeInput.removeTextChangedListener(codeInputListener)
        codeInput.inputType = InputType.TYPE_CLASS_NUMBER
        loginPresenter!!.onlySetLoginCategory(type)
        ViewUtils.gone(findViewById<ImageView>(IdRes2.displayHideSwitch))
        findViewById<CustomTextView>(IdRes2.realLogin).text = "${ResourceUtils.getString(context, StringRes.login)}/${ResourceUtils.getString(context, StringRes.signup_btn)}"
        putPwdWhenChangeLoginType()
        // The four-character cap only applies in code mode. changeToPwdLogin replaces the whole
        // filter array and drops it.
        val filter1 = InputFilter.LengthFilter(4)
        codeInput.setFilters(arrayOf(filter1,trimfilter))
    }
    fun changeToPwdLogin(type:Int){
        findViewById<CustomTextView>(IdRes2.realLogin).text = ResourceUtils.getString(context, StringRes.login)

        // Switching to password mode forgets any pending code. Setting the counter to -1 makes the
        // next getCode start counting from 1.
        AccountManager2.getInstance().loginCode = ""
        AccountManager2.getInstance().getLoginCodeTimes = -1
        ViewUtils.visible(findViewById<CustomTextView>(IdRes2.tv_register_count_new))
        val codeInput = findViewById<ClearEditText>(IdRes2.codeInput)
        codeInput.hint = ResourceUtils.getString(context, StringRes.input_pwd)
        // The stored password is only refilled when the account is not token-based.
        if (!AccountManager2.getInstance().isToken){
            codeInput.setText(AccountManager2.getInstance().password)
        }

        ViewUtils.gone(findViewById<CustomTextView>(IdRes2.get_code_btn))
        ViewUtils.visible(findViewById<ImageView>(IdRes2.displayHideSwitch))
        findViewById<CustomTextView>(IdRes2.pwd_title).text = ResourceUtils.getString(context, StringRes.password)
        ViewUtils.visible(findViewById<CustomTextView>(IdRes2.use_code))
        // 如果之前是验证码登录，替换掉输入过滤器
        codeInput.addTextChangedListener(codeInputListener)
        codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        loginPresenter!!.onlySetLoginCategory(type)

        codeInput.filters = arrayOf(trimfilter)
        putPwdWhenChangeLoginType()

    }

    var popupWindow: PopupWindow? = null
    var feedbackCodeDialog: AKeyDialog? = null

    var needAutoInputReportInfo = false
    var dialog: Dialog? = null

    var isToAkey = false
    var needQueryWritePermission = false

    /**
     * Does nothing until initOneKey has created authHelper.
     */
    fun checkOneKeyLogin() {
        authHelper?.checkEnvAvailable(1)
    }

    override fun clearPwd() {
        findViewById<ClearEditText>(IdRes2.codeInput)?.setText(null)
    }

    fun clearUserCountInfo() {
        val logoutUser = AccountManager2.getInstance()
        try {
            // Only the first account matching both the server id and the login key is deleted.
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
        // Persists the cleared fields. Without this, they would only change in memory.
        logoutUser.saveLoginConfig()
    }
    fun clickScan(v: View) {
        AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_server")
    }

    /**
     * Returns true when no guide is needed, or when the enterprise chooser was just launched. The
     * caller uses this to decide whether to go on.
     */
    fun dealEnterprise(): Boolean {
        val need = judgeNewUIGuide()

        var choose = !need
        val serverId = AccountManager2.getInstance().getServerId()
        // The write-permission query is only needed when the guide applies and a server is already
        // configured.
        needQueryWritePermission = need && !(serverId == null || serverId.length == 0)

        if (serverId == null || serverId.length == 0) {
            // With no server, the password is wiped so that auto login cannot run against a
            // missing server.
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
     * Categories 1 and 3 prefix "00" plus the country code unless the code is "86". For example,
     * code "852" and account "12345678" give "0085212345678". Categories 2 and 4 send the trimmed
     * account as typed. Any other category returns null.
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
        findViewById<RelativeLayout>(IdRes2.login_1_btn).setOnClickListener {
            selectLoginCategory(1)
        }
        findViewById<RelativeLayout>(IdRes2.login_2_btn).setOnClickListener {
            selectLoginCategory(2)
        }
        findViewById<RelativeLayout>(IdRes2.login_3_btn).setOnClickListener {
            selectLoginCategory(3)
        }
        findViewById<RelativeLayout>(IdRes2.login_4_btn).setOnClickListener {
            selectLoginCategory(4)
        }
        // customizedUi runs after the buttons change, both here and in hideLoginTypeBtn.
        customizedUi()
    }
    fun initOneKey(){
        // The result listener reaches this activity only through a WeakReference, so it does not
        // keep the activity strongly reachable.
        authHelper = PhoneNumberAuthHelper.getInstance(this, AuthUtils.getTokenResultListener(WeakReference(this)))
        authHelper!!.reporter.setLoggerEnable(true)
        authHelper!!.setAuthSDKInfo(AuthUtils.authSdkInfo)
        authHelper!!.accelerateLoginPage(AKCAppConfiguration.oneKeyApiOutTime(), object :PreLoginResultListener{
            override fun onTokenFailed(s: String, s1: String) {
                Log.e(TAG, "预取号失败：, $s1,$s")
                getIBaseActivity().dismissPGDialog()
            }

            // A successful pre-fetch cancels the fallback timer and shows the login buttons with
            // one-key login enabled. A failure only removes the progress dialog.
            override fun onTokenSuccess(s: String) {
                Log.e(TAG, "预取号成功: $s")
                getIBaseActivity().dismissPGDialog()
                timerForCheckOneKeyLogin?.dispose()
                showLoginTypeBtn(loginPresenter!!.getLoginCategory(),true)
            }
        })
    }
    fun hideLoginTypeBtn(){
        ViewUtils.gone(findViewById<RelativeLayout>(IdRes2.login_1_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(IdRes2.login_2_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(IdRes2.login_3_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(IdRes2.login_4_btn))
        customizedUi()
    }
    override fun dealGetCodeForLogin(resultCode: Int, msg: String?) {
        // Result code 41 shows no alert and leaves the countdown running. Every other code shows
        // the message and re-enables the button.
        if (resultCode != 41) {
            getIBaseActivity().showAlertDialog(msg) { }
            val codeBtn = findViewById<CustomTextView>(IdRes2.get_code_btn)
            resetVerifyCodeButton(codeBtn)
        }
    }

    override fun gotoSignWithPhone(phone: String) {
        Log.i(TAG,"phone length is ${phone.length}")
        openRegisterActivity(phone)
    }

    fun getCode() {
        if (!validateLoginInput(true)) {
            return
        }
        findViewById<CustomTextView>(IdRes2.pwd_title).text = ResourceUtils.getString(context, StringRes.code_login_4)
        val codeBtn = findViewById<CustomTextView>(IdRes2.get_code_btn)
        // The countdown starts before the request. dealGetCodeForLogin resets the button if the
        // request fails.
        startSmsCountdown(codeBtn)
        // Any value of 0 or below, including the -1 reset, restarts the request count at 1.
        if (AccountManager2.getInstance().getGetLoginCodeTimes() > 0) {
            AccountManager2.getInstance().getLoginCodeTimes = AccountManager2.getInstance().getLoginCodeTimes+1
        } else {
            AccountManager2.getInstance().getLoginCodeTimes = 1
        }
        var parentStateIsFromRegister = false
        // A TextView stored in the button's tag marks a request that came from the register flow.
        if (codeBtn.tag is TextView) {
            parentStateIsFromRegister = true
        }
        loginPresenter?.startLogin("manual_login", 0, parentStateIsFromRegister)
        val codeInput = findViewById<ClearEditText>(IdRes2.codeInput)
        codeInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(codeInput, 0)
    }
    override fun disableLoginView() {
        findViewById<ClearEditText>(IdRes2.accountInput).isEnabled = false
        findViewById<ClearEditText>(IdRes2.codeInput).isEnabled = false
        findViewById<CustomTextView>(IdRes2.realLogin).isEnabled = false
        findViewById<ImageView>(IdRes2.displayHideSwitch).isEnabled = false
        changeLoginBtnColor()
    }


    /**
     * Categories 3 and 4 are the code-based logins. This must stay in step with changeToCodeLogin
     * and getLoginKey.
     */
    override fun isCodeLoginType(): Boolean {
        return loginPresenter!!.getLoginCategory() == 3 || loginPresenter!!.getLoginCategory() == 4
    }

    override fun dismissLoginResultDialog() {
        confirmDialog?.dismiss()
    }
    /**
     * Uses the first account on the current enterprise whose unitId equals the username. The phone
     * number wins over the akey. A phone-user account stops the search but leaves the result as
     * "".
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
     * Hiding the inline spinner shows the modal loading dialog in its place. The dialog is built
     * once and reused. hideLoginAnimation dismisses both.
     */
    fun displayLoginAnimation(visible: Boolean) {
        if (visible) {
            ViewUtils.visible(findViewById<SpinKitView>(IdRes2.loginAnim))
        } else {
            ViewUtils.gone(findViewById<SpinKitView>(IdRes2.loginAnim))
            if (dialog==null){
                dialog = Dialog(this,).apply {
                    setContentView(LayoutRes.loading_anim)
                    setCanceledOnTouchOutside(false)
                }
            }
            dialog?.show()
            dialog?.window?.decorView?.setPadding(0,0,0,0)
            dialog?.window?.setBackgroundDrawableResource(ColorRes.transparent_absolute)
            dialog?.window?.setDimAmount(0.1f)
        }
    }
    override fun hideLoginAnimation() {
        ViewUtils.gone(findViewById<SpinKitView>(IdRes2.loginAnim))
        dialog?.dismiss()
    }

    override fun enableLoginView() {
        findViewById<ClearEditText>(IdRes2.accountInput).isEnabled = true
        findViewById<ClearEditText>(IdRes2.codeInput).isEnabled = true
        findViewById<CustomTextView>(IdRes2.realLogin).isEnabled = true
        findViewById<ImageView>(IdRes2.displayHideSwitch).isEnabled = true
        changeLoginBtnColor()
    }

    /**
     * Re-applies the presenter's current category so the inputs match it.
     */
    override fun displayLoginView() {
        selectLoginCategory(loginPresenter!!.getLoginCategory())
        setCurrentMode(LaunchModeEnum.HAS_INFO)

    }

    override fun getCountryCode(): String {
        return AccountManager2.getInstance().getCountryCode()
    }

    /**
     * Trims every character with code 32 or below from both ends, the same set String.trim()
     * removes: "  ab c\n" gives "ab c". An empty or all-blank field gives "", because sIndex
     * passes eIndex and subSequence(len, len) is empty.
     */
    override fun getPassword(): String {
        val cs = findViewById<ClearEditText>(IdRes2.codeInput).getText().toString()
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
            // Despite the name, true means this character is blank and should be cut.
            currentIsValid = c.toInt() <= 32
            if (!isCut) {
                if (currentIsValid) {
                    ++sIndex
                } else {
                    isCut = true
                    continue
                }
            } else {
                // Scanning from the end stops at the first non-blank character, so blanks inside
                // the text are kept.
                if (!currentIsValid) {
                    break
                }
                --eIndex
            }
        }
        return cs.subSequence(sIndex, eIndex + 1).toString()
    }



    companion object {

        private val TAG = AKeyLauncherActivity::class.java.simpleName
    }

}
