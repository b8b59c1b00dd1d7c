package app.redpacket

import ak.im.net.BaseResult

/**
 * The server's answer to the fortune (wallet summary) request.
 */
class DensityUtils : BaseResult() {
    var data: IpcCallback? = null
}
