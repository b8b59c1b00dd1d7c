package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

/**
 * Answer of app/workflowcreate: the id of the workflow just started.
 */
class WorkflowCreateResult : BaseResult() {
    @SerializedName("workflowid")
    var workflowId: String = ""
}
