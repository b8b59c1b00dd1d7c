package ak.im.event

import com.asim.protobuf.Akeychat

/**
 * Wraps one protobuf Akeychat.TranslateMessagesResponse in the read-only property res.
 */
class TranslateResponseHolder(val res: Akeychat.TranslateMessagesResponse)
