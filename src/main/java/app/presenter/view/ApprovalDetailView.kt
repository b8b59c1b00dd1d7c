package app.presenter.view

import ak.im.module.ApprovalDetailsBean
import com.google.gson.internal.LinkedTreeMap

/**
 * The approval details screen as its presenter drives it: which approval (getWorkFlowId) opened
 * from which list (getType), and the parts it shows once the approval is loaded.
 */
interface ApprovalDetailView {
    fun getType(): String

    fun getWorkFlowId(): String

    fun closePage()

    fun handleAttach(id: String, attachList: List<LinkedTreeMap<String, Any>>?)

    fun initWorkflow(id: String)

    fun setStatusText(status: String)

    fun showApprovalLayout()

    fun showCC(workflowBean: ApprovalDetailsBean.WorkflowBean<*>)

    fun showCustomView(workflowBean: ApprovalDetailsBean.WorkflowBean<*>)

    fun showEmptyView()

    fun showExpediteError(errorHint: String)

    fun showNotifySuccess()

    fun showProposerLayout()

    fun showStatusImage(resId: Int)
}
