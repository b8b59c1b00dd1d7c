package ak.im.listener

import ak.im.module.ChatMessage
import ak.im.module.Group

/**
 * Result of a CreateGroupTask: the created group, with the message that was sent into it when the
 * task carried one, or a failure.
 */
interface GroupCreateCallback {
    fun onSuccess(group: Group)
    fun onSuccess(group: Group, msg: ChatMessage)
    fun onFailed()
}
