package ak.im.event

import ak.im.module.ChatMessage

/**
 * The first message of a batch send is done: sign is that message, e the error it met, if any.
 */
class BatchSignEvent(val sign: ChatMessage, val e: Throwable?)
