package ak.im.module

import com.google.gson.annotations.SerializedName

/**
 * The server's rule for updating the app. upgrade is 0 for no update, 1 for an update the user may
 * skip, 2 for one that must be installed.
 */
class UpdateBean {
    @SerializedName("upgrade")
    var upgrade: Int = 0
    @SerializedName("target_version")
    var targetVersion: String = ""
    @SerializedName("url")
    var url: String? = null
    @SerializedName("release_title")
    var releaseTitle: String = ""
    @SerializedName("release_notes")
    var releaseNotes: String = ""
    @SerializedName("package_size")
    var packageSize: String = ""
    /**
     * Seconds since the epoch, as text.
     */
    @SerializedName("update_time")
    var updateTime: String = "0"
}
