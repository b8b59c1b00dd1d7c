/*
 * Holds one ChatMessage reference in msg and does no checks on it.
 */
package ak.im.event

import ak.im.module.ChatMessage

class ChatMessageEvent(val msg: ChatMessage)
