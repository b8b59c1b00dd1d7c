package ak.im.utils

import ak.im.sdk.manager.AccountManager2
import ak.im.uitls.AKCAppConfiguration
import android.app.Activity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

object OneKeyLoginUtils {

    /** Opens the one-key login page; its result comes to the listener that AuthUtils made. */
    fun startOneLogin(activity: Activity, authHelper: PhoneNumberAuthHelper?) {
        if (authHelper == null) return
        AccountManager2.getInstance().oneKeyLoginPending = true
        authHelper.getLoginToken(activity, AKCAppConfiguration.oneKeyApiOutTime().toInt())
    }
}
