package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

/**
 * Answer of the password-reset steps (request id and SMS code, code check, new password): the
 * reset request's id; phone is the number the code went to, set by the screens.
 */
class ResetPwdData : BaseResult() {
    @SerializedName("reqid")
    var reqId = ""

    @SerializedName("phone")
    var phone = ""
}
