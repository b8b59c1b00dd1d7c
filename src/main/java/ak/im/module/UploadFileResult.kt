package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

/**
 * Answer of an upload: where the file can now be fetched.
 */
class UploadFileResult : BaseResult() {
    @SerializedName("url")
    var url: String? = null
}
