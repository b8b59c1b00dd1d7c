/*
 * Wraps one ChatMessage as msg in a plain class compared by identity.
 */
package ak.im.event

import ak.im.module.ChatMessage

class MessageEnvelope(val msg: ChatMessage)
