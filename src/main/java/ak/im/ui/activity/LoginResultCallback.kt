/*
 * Resets AKeyLauncherActivity after a login result by closing the progress and confirm dialogs and
 * clearing the account and code inputs. It works on the constructor's activity, not on the invoke
 * argument.
 */
package ak.im.ui.activity

import ak.im.ui.view.ClearEditText
import ak.im.R

class LoginResultCallback(private val activity: AKeyLauncherActivity) : (AKeyLauncherActivity) -> Unit {
    override fun invoke(p1: AKeyLauncherActivity) {
        activity.getIBaseActivity().dismissPGDialog()
        activity.confirmDialog ?.dismiss()
        activity.findViewById<ClearEditText>(R.id.accountInput).setText("")
        activity.findViewById<ClearEditText>(R.id.codeInput).setText("")
    }
}
