package ak.im.net

import com.google.gson.annotations.SerializedName

/**
 * The common part of the server's JSON answers: return_code 0 is success, description the text to
 * show otherwise. Results with more fields extend it.
 */
open class BaseResult {
    @SerializedName("return_code")
    var returnCode = 0

    @SerializedName("description")
    var description: String = ""
}
