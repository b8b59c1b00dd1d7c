/*
 * Holds a ChatMessage in msg; it has the same shape as MessageEnvelope.
 */
package ak.im.event

import ak.im.module.ChatMessage

class MessageHolder(val msg: ChatMessage)
