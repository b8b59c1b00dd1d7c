/*
 * Wraps a single ChatMessage; equality is by instance identity, not by message content.
 */
package ak.im.event

import ak.im.module.ChatMessage

class ChatMessageHolder(val chatMessage: ChatMessage)
