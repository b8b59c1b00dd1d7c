package app.presenter.contract

import ak.im.listener.KvCallback
import ak.im.module.ApprovalDetailsBean
import ak.im.module.ParallelApprovalPermission
import com.alibaba.fastjson.JSONArray
import io.reactivex.Observable

/**
 * The approval details screen's logic: loading the approval, the user's part in it (creator,
 * approver, copied), hurrying or withdrawing it, and the signatures of a document approval.
 */
interface ApprovalPresenter {
    fun getApprovalDetails()

    fun obtainBaseWorkflow(): ApprovalDetailsBean.WorkflowBean<Any>?

    fun getCurrentWorkflowBean(): ApprovalDetailsBean.WorkflowBean<Any>?

    fun isDocApprovalAndSignature(): Boolean

    fun checkIsCreator(): Boolean

    fun checkIsInApprover(): Boolean

    fun checkIsInCC(): Boolean

    fun checkHadDoSignature(): Boolean

    fun checkIsParallel(): Boolean

    fun checkPermissionForStepByStep(): Boolean

    fun checkIsDocApprovalAndSignatureComplete(): Boolean

    fun checkSignPermission(): Observable<ParallelApprovalPermission>

    fun getSignatureAreaInfo(): String?

    fun expediteApproval(operate: String, mentions: ArrayList<String>?)

    fun handleSignatureData(annotations: JSONArray)

    fun uploadSignature(signature: String)

    fun submitSignatureInfoToServer(signature: String?)

    fun obtainSignatureInfo(): String

    fun configSignatureUploadFailedHandler(handler: KvCallback)

    fun configSignatureUploadSuccessHandler(handler: KvCallback)

    fun onDestroy()
}
