package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.utils.Log

/**
 * The approval-notice session: its peer ("with", set when the session is opened) and its
 * messages, newest first, a page at a time.
 */
class ApprovalNotificationManger private constructor() {

    var with = ""

    private object InstanceHolder {
        val INSTANCE = ApprovalNotificationManger()
    }

    companion object {
        private val holder: ApprovalNotificationManger by lazy { InstanceHolder.INSTANCE }

        fun getInstance() = holder
    }

    fun queryApprovalNoticeList(frontIndex: Int, offset: Int): MutableList<ChatMessage> {
        val sql = "SELECT * FROM im_msg_his WHERE chatType = ? AND status != ? ORDER BY timestamp DESC LIMIT ? , ?"
        return try {
            MessageManager.getInstance().queryForList(MessageManager.getInstance().chatMessageRowMapper, sql,
                arrayOf("approval_notice", "hide", "" + frontIndex, "" + maxOf(offset, 0))) ?: mutableListOf()
        } catch (e: Exception) {
            Log.e("ApprovalNotificationManger", "query approval notice list excp:" + e.message)
            mutableListOf()
        }
    }
}
