package ak.im.event

/**
 * The same event as RefreshApprovalStaus, under the name its receivers use.
 */
typealias RefreshApprovalStatus = RefreshApprovalStaus
