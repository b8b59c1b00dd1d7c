package app.redpacket

/**
 * The content of a "tips_redpocket" chat message: who opened (receiver) whose packet (creater),
 * and the uniqueId of the packet's message (messageId).
 */
class RedPacketTipsBody(
    var messageId: String? = null,
    var creater: String? = null,
    var receiver: String? = null
)
