/*
 * Same shape as ChatMessageHolder: an immutable wrapper around one ChatMessage, compared by
 * identity.
 */
package ak.im.event

import ak.im.module.ChatMessage

class ChatMessageWrapper(val chatMessage: ChatMessage)
