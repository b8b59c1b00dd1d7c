package app.presenter.view

import ak.im.ui.activity.ActivityHost

/**
 * The approval opinion screen: the operation chosen, the reason typed and, for a forward, the
 * user picked as the next operator.
 */
interface ApprovalOpinionView : ActivityHost {
    var operate: String

    var nextoperator: String

    fun getReason(): String

    fun getWorkFlowId(): String

    fun showAgreeLayout()

    fun showRejectLayout()

    fun closePage()
}
