package app.redpacket

import ak.im.module.ChatMessage

/** A red packet message ready to go out: the open chat with its peer sends it. */
class SendRedPacketEvent(val chatMessage: ChatMessage)
