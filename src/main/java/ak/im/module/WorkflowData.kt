/*
 * Gson-parsed result holding an md5, a sameness flag and the workflow list read from
 * WORKFLOW_LIST_KEY; jsonData must be assigned before it is read.
 */
package ak.im.module

import ak.im.net.BaseResult

open class WorkflowData : BaseResult() {
    var resultMd5: String? = null
    var isSame: Boolean = false
    @com.google.gson.annotations.SerializedName(WORKFLOW_LIST_KEY)
    var workflowList: List<BaseWorkflow>? = null
    lateinit var jsonData: String

    /**
     * Leaves out jsonData, so it does not throw while that lateinit field is still unset.
     */
    override fun toString(): String {
        return "WorkflowData(resultMd5=$resultMd5, isSame=$isSame, workflowList=$workflowList)"
    }

    companion object {
        const val MD5_KEY = "result_md5"
        const val IS_SMAE_KEY = "is_same"
        const val RETURN_CODE_KEY = "return_code"
        const val WORKFLOW_LIST_KEY = "workflowdefinelist"
        const val DESCRIPTION_KEY = "description"
    }
}
