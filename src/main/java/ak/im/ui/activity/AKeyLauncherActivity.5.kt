package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.DatabaseHelper
import ak.db.KeyValueStore
import ak.im.module.AccountInfo
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.GroupMessageDispatcher
import ak.im.sdk.manager.ConfigManager
import ak.im.sdk.manager.ManagerRegistry
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.settings.AboutAPPActivity
import ak.im.ui.view.AkeyRelativeRootLayout
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.AKLoginException
import ak.smack.LoginResultEvent
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupWindow
import h.ViewUtils
import app.presenter.view.LoginViewCallback
import ak.im.res.DrawableRes
import ak.im.res.IdRes2
import ak.im.res.StringRes
import l.ActivityCallback
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import p0.LoginPresenter

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), LoginViewCallback, ActivityCallback {

    private val accountInfos = java.util.ArrayList<AccountInfo>()
    private lateinit var currentLoginAkey: String
    private var popupWindow: PopupWindow? = null

    private var loginPresenter: LoginPresenter? = null
    private var guideLayout: AkeyRelativeRootLayout? = null
    private var bgDotLogoEnabled: Boolean = false
    private var activityStartTime: Long = 0
    internal var confirmDialog: AKeyDialog? = null // the dialog visible to user.

    companion object {
        private val TAG = AKeyLauncherActivity::class.java.simpleName
        var mainActivityCreateTime: Long = 0
    }

    // enter key on the input starts the login
    private fun onInputKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_DOWN triggers the login, so one Enter press does not log in twice. Returning
        // false leaves the event unconsumed.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            doLogin()
        }
        return false
    }

    /**
     * The order of checks matters: 65400 and 12 are handled before dismissOnly, so those codes act
     * even when dismissOnly is true.
     */
    private fun onLoginResultDialogClick(code: Int, dismissOnly: Boolean, view: View?) {
        if (code == 65400) {
            confirmDialog?.dismiss()
            try {
                // A failing version check is caught here, so it cannot escape the dialog's click
                // handler.
                updateDialog.startCheckVersion(true)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else if (code == 12) {
            // This branch leaves the dialog open while the about screen starts.
            val intent = Intent(this, AboutAPPActivity::class.java)
            intent.putExtra("purpose", "check_app_ver")
            startActivity(intent)
        } else if (dismissOnly) {
            confirmDialog?.dismiss()
        } else if (code == 34) {
            iBaseActivity.showPGDialog(StringRes.waiting)
            // Clearing the account info runs off the main thread. The progress dialog is dismissed
            // only after it finishes, back on the UI thread.
            doAsync {
                clearUserCountInfo()
                uiThread { it.iBaseActivity.dismissPGDialog() }
            }
        } else if (28 != code && !LoginResultEvent.isLoginConflictNew(code) && 47 != code) {
            if (code == 48) {
                // Code 48 requests a new code through the same path as tapping the button, so the
                // empty-account check in onGetCodeClick still applies.
                findViewById<CustomTextView>(IdRes2.get_code_btn).performClick()
                confirmDialog?.dismiss()
            } else {
                confirmDialog?.dismiss()
            }
        } else {
            // Codes 28 and 47, and new-style login conflicts, dismiss the dialog and also clear
            // the typed code.
            runOnUiThread { dismissDialogAndClearCode() }
        }
    }

    private fun onCountryCodeClick(view: View?) {
        AkeyChatUtils.startSelectCountry(this)
    }

    private fun dismissDialogAndClearCode() {
        confirmDialog?.dismiss()
        findViewById<ClearEditText>(IdRes2.codeInput).setText("")
    }

    private fun onCountryNameClick(view: View?) {
        AkeyChatUtils.startSelectCountry(this)
    }

    private fun onDialogCloseClick(view: View?) {
        confirmDialog?.dismiss()
    }

    private fun onLoginClickEvent(event: Any?) {
        doLogin()
    }

    private fun onDialogCancelClick(view: View?) {
        confirmDialog?.dismiss()
    }

    private fun onAkeyLoginClick(view: View?) {
        selectLoginCategory(3)
    }

    private fun onCodeErrorDialogClick(code: Int, view: View?) {
        // Only codes 24 and 401 clear the typed code. Every code dismisses the dialog.
        if (24 == code || 401 == code) {
            findViewById<ClearEditText>(IdRes2.codeInput).setText("")
        }
        confirmDialog?.dismiss()
    }

    private fun onGetCodeClick(view: View?) {
        val text = findViewById<ClearEditText>(IdRes2.accountInput).text
        // An empty account shows a hint and returns before any code is requested.
        if (text.isNullOrEmpty()) {
            findViewById<CustomTextView>(IdRes2.phone_empty_hint).text =
                ResourceUtils.getString(context, StringRes.code_login_12)
            ViewUtils.visible(findViewById<CustomTextView>(IdRes2.phone_empty_hint))
            return
        }
        findViewById<ClearEditText>(IdRes2.codeInput).requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<ClearEditText>(IdRes2.codeInput), 0)
        getCode()
    }

    private fun onSwitchToCodeLoginClick(view: View?) {
        // Categories 2 and 4 clear the account field before switching to category 3. Other
        // categories switch the form without touching the account.
        if (loginPresenter!!.loginCategory == 2 || loginPresenter!!.loginCategory == 4) {
            findViewById<ClearEditText>(IdRes2.accountInput).text.clear()
            selectLoginCategory(3)
        } else {
            changeToCodeLogin(3)
        }
        confirmDialog?.dismiss()
    }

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

    private val isPasswordOrKeyEmpty: Boolean
        get() {
            val iCSDefaultConfig = ConfigManager.getInstance()
            val password = iCSDefaultConfig.password
            val loginkey = iCSDefaultConfig.loginKey

            // TextUtils.isEmpty treats null as empty, so a missing password or key also counts.
            return TextUtils.isEmpty(password) || TextUtils.isEmpty(loginkey)
        }

    private fun onLoginErrorDialogClick(type: Int, e: AKLoginException, password: String?, view: View?) {
        confirmDialog?.dismiss()
        if (type == 1) {
            // For type 1 the code field gets the exception's input, or the literal "password" when
            // that is empty. Privacy is ticked so the forced login is not held back by the
            // checkbox.
            findViewById<ClearEditText>(IdRes2.codeInput).setText(if (e.codeInput.isEmpty()) "password" else e.codeInput)
            findViewById<CheckBox>(IdRes2.check_privacy).isChecked = true
            doLogin(true)
        } else {
            // One-key login counts only when the flag is on and a token is present. An empty token
            // falls back to the presenter's own login type.
            val isOneKeyLogin = ConfigManager.getInstance().isOneKeyLogin &&
                    !ConfigManager.getInstance().oneKeyLoginToken.isNullOrEmpty()
            if (isCodeLoginType() && !isOneKeyLogin) {
                // With no code carried by the exception, the user is asked to verify again instead
                // of retrying blindly.
                if (e.codeInput.isNullOrEmpty()) {
                    showCodeVertifyForFeedBack()
                } else {
                    findViewById<ClearEditText>(IdRes2.codeInput).setText(e.codeInput)
                    doLogin(true)
                }
            } else {
                // The password from the failed attempt is written back to config before the retry
                // starts.
                ConfigManager.getInstance().password = password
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
            val sharedPreferences = this.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
            // Returns false when the preference has never been written.
            return sharedPreferences.getBoolean("agree_privacy", false)
        }

    private fun onDialogPositiveClick(view: View?) {
        confirmDialog?.dismiss()
    }

    internal fun initDatabase(): Boolean {
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_INITDB")
        var username = ConfigManager.getInstance().username
        var oldUsername = ConfigManager.getInstance().oldUsername
        // DatabaseHelper must be initialised before getDataBaseHelper is read. All managers below
        // then share that one helper.
        DatabaseHelper.initDBHelper(this, oldUsername, username, 104)
        val dbHelper = DatabaseHelper.getDataBaseHelper()
        // Any throw makes the method return false. Managers initialised before the failure keep
        // the helper they already received.
        try {
            UserManager.getInstance().initDbhelper(dbHelper)
            UserManager.getInstance().initLocalFriends()
            GroupManager.getInstance().initDbHelper(dbHelper)
            GroupManager.getInstance().initGroupLocal()
            GroupMessageDispatcher.getInstance().init(dbHelper)
            MessageManager.getInstance().init(this, dbHelper)
            SessionManager.getInstance().init(dbHelper)
            ConfigManager.getInstance().initDBHelper(dbHelper)
            var instance = ManagerRegistry.getInstance()
            instance.initDbhelper(dbHelper)
            return true
        } catch (e: Throwable) {
            Log.i(TAG, "loadDBHelper failed:" + e.message)
            return false
        }

    }

    private fun onLoginRetryDialogClick(type: Int, e: AKLoginException, password: String?, view: View?) {
        confirmDialog?.dismiss()
        if (type == 1) {
            findViewById<ClearEditText>(IdRes2.codeInput).setText(if (e.codeInput.isEmpty()) "password" else e.codeInput)
            findViewById<CheckBox>(IdRes2.check_privacy).isChecked = true
            doLogin(true)
        } else {
            val isOneKeyLogin = ConfigManager.getInstance().isOneKeyLogin &&
                    !ConfigManager.getInstance().oneKeyLoginToken.isNullOrEmpty()
            if (isCodeLoginType() && !isOneKeyLogin) {
                if (e.codeInput.isNullOrEmpty()) {
                    showCodeVertifyForFeedBack()
                } else {
                    findViewById<ClearEditText>(IdRes2.codeInput).setText(e.codeInput)
                    doLogin(true)
                }
            } else {
                ConfigManager.getInstance().password = password
                val presenter = loginPresenter
                presenter?.startLogin(if (isOneKeyLogin) "one_key_login" else presenter.loginType, 0, true)
            }
        }
    }

    private fun useBgDotLogoLayout(): Boolean {
        if (bgDotLogoEnabled) {
            Log.w(TAG, "use config bg dot display logo layout")
            return false
        } else {
            return false
        }
    }

    private fun checkGuideAndEnterMain(): Boolean {
        // A visible guide blocks entry to main. The caller gets false and the crash flag is kept.
        if (guideLayout != null && guideLayout!!.visibility == View.VISIBLE) {
            Log.w(TAG, "guide view is visible do not intent to main activity")
            return false
        }

        Log.i(TAG, "REMOVE MAYCRASH")
        // The crash flag is removed before the launch intent is handled, so it is cleared once
        // entry to main goes ahead.
        KeyValueStore.KV().remove("maycrash_key")
        handleLaunchIntent()
        return true
    }

    private fun showSlogan() {

        ViewUtils.visible(findViewById<CustomTextView>(IdRes2.sloganTV))
    }

    // fills the login form with the account picked from the saved accounts list
    private fun onAccountItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val accountInfo = accountInfos[position]
        // An account without a country code is treated as "86".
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
            // Without a stored name and region, both come from the lookup for the code: index 0 is
            // the name, index 2 the region.
            val countryDate = AKApplication.getCountryDate(selectedCountryCode)
            countryName = countryDate[0]
            countryRegion = countryDate[2]
        }
        ConfigManager.getInstance().setCountryDate(selectedCountryCode, countryName, countryRegion)
        setCountryCode(selectedCountryCode)
        if (accountInfo.isUserPhone && selectedCountryCode != "86") {
            // The prefix is "00" plus the code. Example: code "44", phone "0044123456" becomes
            // "123456". This edits the AccountInfo held in accountInfos, so a later pick sees the
            // shortened number. Code "86" is never stripped.
            if (accountInfo.phone.startsWith("00" + selectedCountryCode)) {
                accountInfo.phone = accountInfo.phone.substring(("00" + selectedCountryCode).length)
            }
        }
        if (!accountInfo.isUserPhone) {
            // For non-phone accounts the phone field holds the key, which is also stored as the
            // login key below.
            currentLoginAkey = accountInfo.phone
        }
        findViewById<ClearEditText>(IdRes2.accountInput).setText(accountInfo.phone)
        val config = ConfigManager.getInstance()
        config.setPwdSaveValidDate(accountInfo.savePwdTag)
        config.setPwdSetDate(accountInfo.savePwdData)
        config.setAccountPwdTagWithData(accountInfo)
        config.setToken(accountInfo.isToken)
        // A saved password is dropped when it has expired, has no valid-date setting, or the
        // account uses a token. The field then stays empty.
        if (config.isPwdInvalid || config.pwdSaveValidDate == 0 || accountInfo.isToken) {
            accountInfo.pwd = ""
        }
        findViewById<ClearEditText>(IdRes2.codeInput).setText(accountInfo.pwd)
        if (!accountInfo.pwd.isNullOrEmpty()) {
            findViewById<ImageView>(IdRes2.displayHideSwitch).setImageResource(DrawableRes.ic_pwd_hide_gray)
            findViewById<ClearEditText>(IdRes2.codeInput).inputType =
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
        val isPhoneToken = accountInfo.isToken && accountInfo.isUserPhone
        // Category 3 is a phone account with a token, 2 is a non-phone account, 1 is a phone
        // account with a password.
        loginPresenter!!.selectLoginCategory(
            if (isPhoneToken) 3 else if (!accountInfo.isUserPhone) 2 else 1
        )
        if (isPhoneToken) {
            changeToCodeLogin(loginPresenter!!.loginCategory)
        } else {
            changeToPwdLogin(loginPresenter!!.loginCategory)
        }
        // The show/hide switch is hidden on every pick, including after its icon was set above.
        ViewUtils.gone(findViewById<ImageView>(IdRes2.displayHideSwitch))
        popupWindow?.dismiss()
    }

    private fun setCountryCodeVisible(shown: Boolean) {
        //是否显示国家代码
        if (shown) {
            ViewUtils.visible(findViewById<CustomTextView>(IdRes2.countryCodeTV))
            ViewUtils.visible(findViewById<CustomTextView>(IdRes2.divider))
            findViewById<CustomTextView>(IdRes2.countryCodeTV).isEnabled = true

        } else {
            ViewUtils.gone(findViewById<CustomTextView>(IdRes2.countryCodeTV))
            ViewUtils.gone(findViewById<CustomTextView>(IdRes2.divider))
        }
    }

    private fun recordStartTime() {
        activityStartTime = DateUtils.getCurDateLong()
    }

    private fun removeMayCrashFlag(tick: Long?) {
        Log.i(TAG, "REMOVE MAYCRASH")
        KeyValueStore.KV().remove("maycrash_key")
    }

}
