package ak.im.sdk.manager

import ak.im.event.ApprovalCountEvent
import ak.im.module.ApprovalListBean
import ak.im.utils.EventBusUtils

/**
 * The approvals waiting for this user ("processing"), as last loaded: their number is the badge of
 * the approval screen's first tab, refreshed through ApprovalCountEvent.
 */
class ApprovalManger private constructor() {

    private val pendingList = ArrayList<ApprovalListBean.WorkflowlistBean>()

    fun getListSize() = pendingList.size

    fun updatePendingList(list: List<ApprovalListBean.WorkflowlistBean>) {
        pendingList.clear()
        pendingList.addAll(list.filter { it.status == "processing" })
        EventBusUtils.sendEvent(ApprovalCountEvent())
    }

    private object InstanceHolder {
        val INSTANCE = ApprovalManger()
    }

    companion object {
        private val instance: ApprovalManger = InstanceHolder.INSTANCE

        fun getInstance() = instance
    }
}
