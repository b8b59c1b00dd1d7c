package app.redpacket

import ak.im.modules.redpacket.RedPacketMessageBody
import ak.im.net.BaseResult

/**
 * The server's answer to sending a red packet: the body of the chat message that carries it.
 */
class RedPacketSendResponse : BaseResult() {
    var data: RedPacketMessageBody? = null
}
