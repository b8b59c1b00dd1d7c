package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName as c_2

class RequestSignUpResult : BaseResult() {
    /**
     * Only reqId and userName carry a c_2 key. The other fields have none.
     */
    @c_2("reqid")
    var reqId = ""

    @c_2("username")
    var userName = ""
    var phone = ""
    var nickname = ""
    var password = ""
    var passcode = ""
    var email = ""

    /** 0 when the server has sent the verification code by SMS. */
    @c_2("smscode")
    private var sMsCode = -1

    fun getsMsCode(): Int = sMsCode
}
