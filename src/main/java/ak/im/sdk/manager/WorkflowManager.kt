package ak.im.sdk.manager

import ak.im.event.RefreshApprovalStaus
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.WorkflowCreateResult
import ak.im.module.WorkflowData
import ak.im.net.AkApi
import ak.im.net.AkApiFactory
import ak.im.R
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The approval workflows of the enterprise: their definitions (forms of fields), loaded from the app
 * server once per process, and the requests to start a workflow and to operate on one (accept,
 * reject, forward).
 */
class WorkflowManager private constructor() {
    private val workflows = LinkedHashMap<String, BaseWorkflow>()

    /** Whether the definitions are loaded; approval sessions are hidden until they are. */
    @Volatile
    var loadSuccess = false
        private set

    private fun api(): AkApi = AkApiFactory(AccountManager2.getInstance().baseURL, true, false).getAKAPI()

    /** Loads the definitions from the server when they are not loaded yet. */
    fun loadWorkflowDefinitions() {
        if (loadSuccess || AccountManager2.getInstance().baseURL.isNullOrEmpty()) return
        api().getNewWorkflowData("")
            .subscribeOn(Schedulers.io())
            .subscribe({ data: WorkflowData ->
                if (data.returnCode == 0) {
                    synchronized(workflows) {
                        workflows.clear()
                        data.workflowList?.forEach { w -> w.id?.let { workflows[it] = w } }
                    }
                    loadSuccess = true
                }
                Log.i(TAG, "workflow definitions " + workflows.size + ", code " + data.returnCode)
            }, { e -> Log.w(TAG, "workflow definitions not loaded," + e.message) })
    }

    fun getBaseWorkflowById(id: String?): BaseWorkflow? {
        if (!loadSuccess) loadWorkflowDefinitions()
        return synchronized(workflows) { workflows[id ?: return null] }
    }

    fun getBaseFieldByWorkflowIdAndFieldId(workflowId: String, fieldId: String): BaseField? =
        getBaseWorkflowById(workflowId)?.fields?.get(fieldId)

    /** Starts a workflow of the definition with the filled-in form (JSON); the answer names the new workflow. */
    fun createWorkflow(workflowDefineId: String, formJson: String, approvalType: String): Observable<WorkflowCreateResult> {
        val data = HashMap<String, String>()
        data["workflowdefineid"] = workflowDefineId
        data["data"] = formJson
        data["approval_type"] = approvalType
        return api().createWorkflowData(data)
    }

    /**
     * Operates on a workflow: accept, reject or forward (to nextOperator) with a reason. Emits
     * "success", or the server's description.
     */
    fun operateApproval(workflowId: String, operate: String, reason: String?, nextOperator: String?): Observable<String> {
        val data = HashMap<String, String>()
        data["workflowid"] = workflowId
        data["operate"] = operate
        data["reason"] = reason ?: ""
        data["nextoperator"] = nextOperator ?: ""
        return api().opeatorProgress(data).map { if (it.returnCode == 0) "success" else it.description }
    }

    /**
     * Operates without an opinion, behind the screen's progress dialog; on success the approval is
     * refreshed everywhere and, with closePage, the screen closes.
     */
    fun doOperateForApproval(workflowId: String, operate: String, window: IBaseActivity, closePage: Boolean) {
        window.showPGDialog(R.string.please_wait)
        operateApproval(workflowId, operate, "", "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                window.dismissPGDialog()
                if (result == "success") {
                    EventBusUtils.sendEvent(RefreshApprovalStaus(workflowId))
                    if (closePage) window.activity?.finish()
                } else {
                    window.showToast(result)
                }
            }, { e ->
                Log.w(TAG, "operate $operate on $workflowId failed," + e.message)
                window.dismissPGDialog()
                window.showToast(R.string.net_err_op_failed)
            })
    }

    companion object {
        private const val TAG = "WorkflowManager"
        private val instance = WorkflowManager()

        @JvmStatic
        fun getInstance(): WorkflowManager = instance
    }
}
