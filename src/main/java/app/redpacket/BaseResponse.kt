package app.redpacket

import ak.im.net.BaseResult

/**
 * The server's answer to a request for one page of red packet records.
 */
class BaseResponse : BaseResult() {
    var data: PageData? = null
}
