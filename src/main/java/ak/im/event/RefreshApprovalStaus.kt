package ak.im.event

/**
 * A data class keyed by workFlowId; two instances with equal ids compare equal.
 */
data class RefreshApprovalStaus(val workFlowId: String)
