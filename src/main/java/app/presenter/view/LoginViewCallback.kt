package app.presenter.view

import ak.im.modules.launch.LaunchModeEnum

/**
 * The login screen as the login presenter sees it: its inputs, and the states it is put in while a
 * login runs.
 */
interface LoginViewCallback : MainUiCallback {
    val countryName: String

    fun getLoginKey(): String?

    fun getPassword(): String

    fun getCountryCode(): String

    fun setCountryCode(countryCode: String)

    fun setCurrentAkey(akey: String)

    fun setCurrentMode(currentMode: LaunchModeEnum)

    fun isCodeLoginType(): Boolean

    fun selectLoginCategory(lTmp: Int)

    fun clearPwd()

    fun dealGetCodeForLogin(resultCode: Int, msg: String?)

    fun gotoSignWithPhone(phone: String)

    fun showUpdateDialog(hasUserSetChatPwd: Boolean, isLimitedFromServer: Boolean)

    fun refreshViewWhenStartLogin(autoLogin: Boolean)

    fun refreshViewWhenNetError()

    fun quiteFeedbackRestart()

    fun hideLoginAnimation()

    fun displayLoginView()

    fun enableLoginView()

    fun disableLoginView()
}
