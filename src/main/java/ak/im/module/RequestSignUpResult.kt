package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

class RequestSignUpResult : BaseResult() {
    /**
     * Only reqId and userName carry a SerializedName key. The other fields have none.
     */
    @SerializedName("reqid")
    var reqId = ""

    @SerializedName("username")
    var userName = ""
    var phone = ""
    var nickname = ""
    var password = ""
    var passcode = ""
    var email = ""

    /** 0 when the server has sent the verification code by SMS. */
    @SerializedName("smscode")
    private var sMsCode = -1

    fun getsMsCode(): Int = sMsCode
}
