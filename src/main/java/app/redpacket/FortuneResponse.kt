package app.redpacket

import ak.im.net.BaseResult

/**
 * The server's answer to the fortune (wallet summary) request.
 */
class FortuneResponse : BaseResult() {
    var data: FortuneData? = null
}
