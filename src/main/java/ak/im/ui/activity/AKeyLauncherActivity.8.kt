package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.AKSessionBean
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.AccountListAdapter
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.model.TokenRet
import app.presenter.view.LoginViewCallback
import h.gone
import h.visible
import ak.im.res.IdRes2
import ak.im.res.LayoutRes
import ak.im.res.StringRes
import hc.b_2
import java.util.HashMap
import kotlinx.android.synthetic.main.alauncher_an_3.*
import l.ActivityCallback
import p0.LoginPresenter

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {

    companion object {
        private val TAG = AKeyLauncherActivity::class.java.simpleName
        var mainActivityCreateTime: Long = 0
    }

    var needQueryWritePermission = false
    var oldLoginType = -1
    var currentMode = ""
    var currentLoginAkey = ""
    var currentServer = ""

    var netWorkAvailableInPhysical = false
    private var loginPresenter: LoginPresenter? = null

    var popuAccountListAdapter: AccountListAdapter? = null

    private var authHelper: PhoneNumberAuthHelper? = null
    private var accountInputWatcher: TextWatcher? = null
    var alertDialog: AKeyDialog? = null
    var dialog: Dialog? = null
    var popupWindow: PopupWindow? = null
    var privacyPopupwindow: PopupWindow? = null
    var softInputOpen = false
    var verify_show = false


    /**
     * The pending flag is cleared before parsing, so it is reset even when the JSON fails to
     * parse; parse errors are only printed and the final log line still runs.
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
                // Only this code keeps a token; it is saved to AccountManager2 before the page
                // closes and startLogin runs.
                AccountManager2.getInstance().oneKeyLoginToken = tokenRet.token
                authHelper?.quitLoginPage()
                selectLoginType(3)
                loginPresenter?.startLogin("one_key_login")
            } else {
                val aliyunLogInfo = HashMap<String, String>()
                aliyunLogInfo["e"] = "0"
                aliyunLogInfo["res"] = tokenRet.token.toString()
                AKCCheckPoint.aliyunLog(aliyunLogInfo, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ak.im.utils.Log.i("OneKeyLogin", "success s is $s")
    }

    /**
     * Fills the code field with the saved pwd of the first account that matches the current
     * enterprise and account text (akey or phone). It runs only for category 1 or 2, skips token
     * accounts, and never fills when the account is empty.
     */
    fun putPwdWhenChangeLoginType() {
        val account = trimmedAccount
        val infos = AccountManager2.getInstance().accountInfos
        for (info in infos) {
            if (null == AccountManager2.getInstance().server) {
                continue
            }
            if (AccountManager2.getInstance().server.enterpriseId != info.ent.enterpriseId) {
                continue
            }

            // Not null-safe: loginPresenter must be set before this runs.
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

    override fun quiteFeedbackRestart() {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(activityContext, StringRes.feedback_restart),
                ResourceUtils.getString(activityContext, StringRes.know),
                ResourceUtils.getString(activityContext, StringRes.cancel), {
            restartApp(it)
        }, { this.onAlertRetryClick(it) })
    }



    fun refreshFeedbackView() {
        // The feedback entry shows only when a password is stored, feedback is supported and login
        // is by feedback. The dot shows only when the app has logged in and the feedback session
        // has unread messages; otherwise it is hidden.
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
        errorStateHint.text = ResourceUtils.getString(activityContext, StringRes.have_not_accessiable_network)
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
     * Categories 3 and 4 are code login. They show the code buttons and are then handled as 1
     * (phone) and 2 (id), so 3 ends in phone mode and 4 in id mode.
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
        // Built once and reused, so the add and remove calls below always act on the same
        // instance.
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
                    // The popup is refreshed on every change while focused, before any check.
                    if (accountInput!!.isFocused) {
                        showPopuWindow()
                    }
                    if (s == null) return
                    // Only growth is checked: the inserted span [start, start + after) must be
                    // letters or digits once "@", "_" and "." are removed. For example, typing
                    // "a#" into "bob" puts "bob" back. Unicode cased letters and digits also pass.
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
                                // This setText fires the watcher again, but the text is now
                                // shorter than the captured one, so the check is skipped and no
                                // loop forms.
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
            // Id mode allows 20 characters. Phone mode allows 15 and also applies
            // accountInputFilter, which must be initialised before any category other than 2
            // arrives.
            accountInput.filters = arrayOf(InputFilter.LengthFilter(20))
            accountInput.addTextChangedListener(accountInputWatcher)
        } else {
            accountInput!!.filters = arrayOf(accountInputFilter, InputFilter.LengthFilter(15))
        }



        if (1 == l) {
            count_title!!.text = ResourceUtils.getString(activityContext, StringRes.mobile_no)
            accountInput!!.hint = ResourceUtils.getString(this, StringRes.input_username)
            // Phone mode drops the id watcher. Re-setting the text passes it through the new
            // filters, so it is cut to 15 characters.
            accountInput.removeTextChangedListener(accountInputWatcher)
            accountInput.setText(accountInput.text)
            if (accountInput.text.toString().isNotEmpty()) {
                // The cursor goes one place before the end, not at the end.
                accountInput.setSelection(accountInput.text.length - 1)
            }
            setCountryCodeVisible(true)
            accountInput.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else {
            count_title!!.text = ResourceUtils.getString(activityContext, StringRes.asimid)
            accountInput!!.inputType = InputType.TYPE_CLASS_TEXT
            accountInput.setEms(20)
            accountInput.hint = ResourceUtils.getString(this, StringRes.pls_input_id)
            // Spaces are removed when switching to id mode.
            accountInput.setText(accountInput.text.toString().replace(" ", ""))
            setCountryCodeVisible(false)
        }


        if (l == 1) {
            setAccountInputForPhone()
        } else if (l == 2) {
            // With no akey given through setCurrentAkey, it falls back to akey.
            if (null == currentLoginAkey || currentLoginAkey.isEmpty()) {
                accountInput?.setText(akey)
            } else {
                accountInput?.setText(currentLoginAkey)
            }
        }

        // Runs after the account text is final, because the saved password is matched against it.
        putPwdWhenChangeLoginType()
        customizedUi()
        noOp()
    }

    fun setAccountInputForPhone() {
        // For codes other than "86", a leading "00" plus the code is stripped. For example, code
        // "852" and phone "0085212345678" give "12345678". For "86" the phone is used as stored.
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


    override fun setCountryCode(countryCode: String) {
        Log.debug(TAG, "setCountryCode :$countryCode")
        // The same text is mirrored into the TextView kept in this view's tag, if there is one.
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

        // With no server, "" is passed as the enterprise id.
        if (AKCAppConfiguration.canLoginByOneKey(
                        if (AccountManager2.getInstance().server == null) "" else
                            AccountManager2.getInstance().server.enterpriseId
                )) {
            back.visible()
        }
    }


    var needAutoInputReportInfo = false
    var codeInputListener: TextWatcher? = null


    private lateinit var accountInputFilter: InputFilter

    fun showCodeVertifyForFeedBack() {
        // Clicked before the dialog is built. Any earlier dialog is dismissed so only one stays
        // open.
        login_4_btn.performClick()
        feedbackCodeDialog?.dismiss()
        feedbackCodeDialog = AKeyDialog(this)
        val contentView = layoutInflater.inflate(LayoutRes.feedback_code_login, null)
        val feedback_account = contentView.findViewById<TextView>(IdRes2.accountInput)
        val get_code_btn = contentView.findViewById<TextView>(IdRes2.get_code_btn)
        val feedback_code_input = contentView.findViewById<TextView>(IdRes2.codeInput)
        val countryCode = contentView.findViewById<TextView>(IdRes2.countryCodeTV)
        // The account is copied from the main form and locked, so codes are requested and verified
        // for that account only.
        feedback_account.text = accountInput!!.text
        feedback_account.isEnabled = false
        countryCode.text = countryCodeTV!!.text
        val wrong_hint = contentView.findViewById<TextView>(IdRes2.wrong_hint)
        wrong_hint.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The hint hides itself whenever its text is empty.
            override fun afterTextChanged(s: Editable?) {
                wrong_hint.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

        })

        // The button is disabled and the hint cleared until the request reports back through
        // verify_code.
        get_code_btn.setOnClickListener { view: View ->
            verify_code = view
            wrong_hint.text = null
            get_code_btn.isEnabled = false
            loginPresenter?.getVerifyCode(feedback_account.text.toString().trim())
        }

        feedbackCodeDialog?.setContentView(contentView)
        feedbackCodeDialog?.setPositiveButton(ResourceUtils.getString(activityContext, StringRes.feedback_verify)) { _: View ->
            currentLoginAkey = feedback_account.text.toString().trim()
            loginPresenter?.verifyFeedbackCode(currentLoginAkey, feedback_code_input.text.toString().trim())
        }
        // On dismiss, the stored button and the show flag are reset.
        feedbackCodeDialog?.setOnDismissListener { _ ->
            verify_code = null
            verify_show = false
        }
        feedbackCodeDialog?.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.cancel)) {
            onDismissDialogClick(it)
        }

        feedbackCodeDialog?.setCanceledOnTouchOutside(false)
        feedbackCodeDialog?.show()
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    //    提示是否绑定设备
    private var alertDialog2: AKeyDialog? = null

    var timerForCheckOneKeyLogin: b_2? = null
    var toAkey = false
    var feedbackCodeDialog: AKeyDialog? = null
    var verify_code: View? = null
    override fun showBindDialog(string: String?) {

        // Built once with fixed buttons; only the tip text changes between calls.
        if (null == alertDialog2) {
            alertDialog2 = AKeyDialog(this)
            alertDialog2!!.setCanceledOnTouchOutside(false)
            alertDialog2!!.setPositiveButton(ResourceUtils.getString(activityContext, StringRes.login_failed_hint_15)) { retryBindDevice() }
            alertDialog2!!.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.login_failed_hint_14)) { rebindDevice() }
        }
        alertDialog2!!.setTip(string)
        alertDialog2!!.show()
    }
}
