package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

/**
 * The registration of a third-party app that shares into the chat (answer of the app-info query
 * by app_id): its name and logos. A return code other than 0 means the app id is not known.
 */
class ThirdAppInfo : BaseResult() {
    @SerializedName("app_name")
    var appName: String? = null

    @SerializedName("app_logo")
    var appLogo: String? = null

    @SerializedName("small_app_logo")
    var smallAppLogo: String? = null

    override fun toString(): String =
        "ThirdAppInfo(returnCode=$returnCode, description=$description, appName=$appName, appLogo=$appLogo, smallAppLogo=$smallAppLogo)"
}
