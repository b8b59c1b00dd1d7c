package app.redpacket

import ak.im.module.ChatMessage

/** A red packet tips message was stored: the open chat with its peer shows it. */
class MessageEvent(val chatMessage: ChatMessage)
