package ak.im.utils

import ak.im.ui.activity.AKeyLauncherActivity
import ak.im.uitls.AKCAppConfiguration
import com.mobile.auth.gatewayauth.TokenResultListener
import java.lang.ref.WeakReference

/** The one-key (SIM number) login of the launcher. */
object AuthUtils {
    /** The key of the one-key login service: a setting of the app configuration only. */
    val authSdkInfo: String?
        get() = AKCAppConfiguration.config["authSdkInfo"]?.toString()

    fun getTokenResultListener(activity: WeakReference<AKeyLauncherActivity>): TokenResultListener =
        object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                activity.get()?.let { a -> a.runOnUiThread { a.onTokenSuccess(ret) } }
            }

            override fun onTokenFailed(ret: String) {
                activity.get()?.let { a -> a.runOnUiThread { a.onTokenFailed(ret) } }
            }
        }
}
