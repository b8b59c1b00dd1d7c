/*
 * Loads one workflow's details and keeps the bean in workflow. The view's role and permission
 * questions are answered from it: whether the current account is the creator, an approver or cc,
 * whether it has already acted, and whether it may sign. Signing sends the annotations stored by
 * handleSignatureData, with an optional handwritten signature, through either the parallel or the
 * step-by-step endpoint. Outcomes go to the KvCallback handlers configured beforehand, and each
 * request joins disposables, which onDestroy clears.
 */
package app.presenter

import ak.im.event.RefreshApprovalStaus
import ak.im.listener.KvCallback
import ak.im.module.ApprovalDetailsBean
import ak.im.module.ParallelApprovalPermission
import ak.im.net.AkApiFactory
import ak.im.net.BaseResult
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.WorkflowManager
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.res.BroadcastHelper
import app.presenter.contract.ApprovalPresenter
import app.presenter.view.ApprovalDetailView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.google.gson.internal.LinkedTreeMap
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * The approval details presenter. The form data of an approval (a Gson map) holds its "approvers"
 * and "cc" (account names), its "attachments", for a document approval the signing areas the
 * creator placed ("signatorys", a JSON array of areas by "username"), the approval order
 * ("approval_type": "parallel" or step by step) and the signatures given so far ("signatures",
 * the annotation JSON of each).
 */
class ApprovalPresenterImpl(private val view: ApprovalDetailView) : ApprovalPresenter {

    /**
     * Null until a detail load succeeds; until then the role checks that read it return false.
     */
    private var workflow: ApprovalDetailsBean.WorkflowBean<Any>? = null
    /**
     * Kept until the next handleSignatureData call; a submission made without any annotations
     * sends an empty JSON array.
     */
    private var pendingAnnotations: JSONArray? = null
    private var uploadFailedHandler: KvCallback? = null
    private var uploadSuccessHandler: KvCallback? = null
    private val disposables = CompositeDisposable()

    private fun api() = AkApiFactory(AccountManager2.getInstance().baseURL, true, false).getAKAPI()

    private fun me(): String = AccountManager2.getInstance().username ?: ""

    /**
     * Null when no workflow is loaded, or when its data is not a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun data(): LinkedTreeMap<String, Any>? = workflow?.data as? LinkedTreeMap<String, Any>

    /**
     * Accepts either a list or a single string, so "cc": "bob" gives ["bob"] and a list gives the
     * toString of each element. Any other value, or a missing key, gives an empty list.
     */
    private fun names(key: String): List<String> = when (val v = data()?.get(key)) {
        is List<*> -> v.map { it.toString() }
        is String -> listOf(v)
        else -> emptyList()
    }

    override fun getApprovalDetails() {
        disposables.add(api().getApprovalDetails(view.getWorkFlowId(), true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                val wf = bean.workflow
                if (bean.returnCode != 0 || wf == null) {
                    view.showEmptyView()
                    return@subscribe
                }
                workflow = wf
                view.showCustomView(wf)
                view.showCC(wf)
                view.setStatusText(statusText(wf.status))
                if (wf.status == "processing") {
                    // The approval buttons appear only while the workflow is processing, and only
                    // to an approver who has not acted yet outside a document-signature approval.
                    if (checkIsInApprover() && !isDocApprovalAndSignature() && !hadOperated()) view.showApprovalLayout()
                    if (checkIsCreator()) view.showProposerLayout()
                }
                @Suppress("UNCHECKED_CAST")
                view.handleAttach(wf.workflowdefineid, data()?.get("attachments") as? List<LinkedTreeMap<String, Any>>)
            }, {
                Log.w(TAG, "query approval ${view.getWorkFlowId()} failed:" + it.message)
                view.showEmptyView()
            }))
    }

    /**
     * Known states map to localized strings. Any other status is shown as it came, e.g. "paused"
     * stays "paused", and null becomes an empty string.
     */
    private fun statusText(status: String?): String {
        val res = when (status) {
            "processing" -> R.string.under_approval
            "accepted" -> R.string.workflow_list_accepted
            "rejected" -> R.string.workflow_list_reject
            "canceled" -> R.string.workflow_list_withdraw
            else -> return status ?: ""
        }
        return ResourceUtils.getString(BroadcastHelper.getResource(), res)
    }

    /**
     * The account's own create record does not count, so an account that created the workflow and
     * is also an approver still gets the approval layout.
     */
    private fun hadOperated() = workflow?.opRecord?.any { it.operator == me() && it.operate != "create" } == true

    override fun obtainBaseWorkflow() = workflow

    override fun getCurrentWorkflowBean() = workflow

    override fun isDocApprovalAndSignature() =
        WorkflowManager.getInstance().getBaseWorkflowById(workflow?.workflowdefineid)?.isDocApprovalAndSignature == true

    override fun checkIsCreator() = workflow?.author == me()

    override fun checkIsInApprover() = names("approvers").contains(me()) || names("approver").contains(me())

    override fun checkIsInCC() = names("cc").contains(me())

    override fun checkHadDoSignature() =
        workflow?.opRecord?.any { it.operator == me() && (!it.signatureImgKey.isNullOrEmpty() || it.operate == "accept") } == true

    override fun checkIsParallel() = data()?.get("approval_type") == "parallel"

    /** Step by step, an approver signs only when all approvers before them have signed. */
    override fun checkPermissionForStepByStep(): Boolean {
        // Example: with approvers [a, b, c] and an accept by a, b is the first unsigned approver,
        // so only b gets true. Once all have accepted, firstOrNull yields null and nobody gets
        // true.
        val signed = workflow?.opRecord?.filter { it.operate == "accept" }?.map { it.operator }?.toSet() ?: emptySet()
        return names("approvers").firstOrNull { !signed.contains(it) } == me()
    }

    override fun checkIsDocApprovalAndSignatureComplete() = workflow?.status == "accepted"

    override fun checkSignPermission(): Observable<ParallelApprovalPermission> = api().checkSignPermission(view.getWorkFlowId())

    override fun getSignatureAreaInfo(): String? {
        // Null when no areas are stored or they are not a string. Otherwise it returns the first
        // area whose username is the current account, re-serialized, or null when none matches.
        val areas = data()?.get("signatorys") as? String ?: return null
        return JSON.parseArray(areas).map { it as com.alibaba.fastjson.JSONObject }
            .firstOrNull { it.getString("username") == me() }?.toJSONString()
    }

    override fun expediteApproval(operate: String, mentions: ArrayList<String>?) {
        val params = HashMap<String, String>()
        // Mentions are joined with commas, e.g. [a, b] becomes "a,b"; with none, the parameter is
        // left out.
        if (!mentions.isNullOrEmpty()) params["mention"] = mentions.joinToString(",")
        disposables.add(api().creatorProgress(view.getWorkFlowId(), operate, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.returnCode != 0) {
                    view.showExpediteError(it.description)
                } else if (operate == "cancel") {
                    EventBusUtils.sendEvent(RefreshApprovalStaus(view.getWorkFlowId()))
                    view.closePage()
                } else view.showNotifySuccess()
            }, {
                view.showExpediteError(it.message ?: "")
            }))
    }

    override fun handleSignatureData(annotations: JSONArray) {
        pendingAnnotations = annotations
    }

    /** The handwritten signature goes with the annotations in the one submission. */
    override fun uploadSignature(signature: String) {
        submitSignatureInfoToServer(signature)
    }

    override fun submitSignatureInfoToServer(signature: String?) {
        val params = HashMap<String, String>()
        params["workflowid"] = view.getWorkFlowId()
        params["operate"] = "accept"
        if (signature != null) params["signature"] = signature
        val payload = RequestBody.create(MediaType.parse("application/json"), (pendingAnnotations ?: JSONArray()).toJSONString())
        // The endpoint follows "approval_type": parallel approvals use one endpoint, and every
        // other value uses the step-by-step one.
        val call: Observable<BaseResult> = if (checkIsParallel()) api().submitSignatureData(params, payload)
        else api().submitStepByStepSignatureData(params, payload)
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Both outcomes are reported under the key submit_signature_result: "success"
                // after the refresh event, otherwise the server description or the error message.
                // If no handler is set, the outcome is not reported.
                if (it.returnCode == 0) {
                    EventBusUtils.sendEvent(RefreshApprovalStaus(view.getWorkFlowId()))
                    uploadSuccessHandler?.handleKV("submit_signature_result", "success")
                } else uploadFailedHandler?.handleKV("submit_signature_result", it.description)
            }, {
                uploadFailedHandler?.handleKV("submit_signature_result", it.message ?: "")
            }))
    }

    /** The signatures given so far, one annotation JSON string each. */
    override fun obtainSignatureInfo(): String = JSON.toJSONString(names("signatures"))

    override fun configSignatureUploadFailedHandler(handler: KvCallback) {
        uploadFailedHandler = handler
    }

    override fun configSignatureUploadSuccessHandler(handler: KvCallback) {
        uploadSuccessHandler = handler
    }

    override fun onDestroy() {
        disposables.clear()
    }

    companion object {
        private const val TAG = "ApprovalPresenterImpl"
    }
}
