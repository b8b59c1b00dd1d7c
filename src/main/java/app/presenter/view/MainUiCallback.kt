package app.presenter.view

import ak.smack.AKLoginException

/**
 * What a screen shows for a login result: the main screen, and the launcher through
 * LoginViewCallback. LoginPresenterImpl drives it.
 */
interface MainUiCallback {
    val isLoginSuccessViewVisible: Boolean

    fun showBindDialog(string: String?)

    fun showUpgradeHintDialog(res: String)

    fun showLoginResultDialog(res: String, resultCode: Int)

    fun showLoginResultDialogHasDetailErrorInfo(e: AKLoginException, loginErrorCode: Int)

    fun showVerifyDialog(userKey: String?, show: Boolean, masterName: String)

    fun showToast(t: String)

    fun dismissLoginResultDialog()

    fun showReportView(e: AKLoginException)
}
