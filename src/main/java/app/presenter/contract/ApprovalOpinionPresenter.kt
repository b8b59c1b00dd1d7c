package app.presenter.contract

/**
 * Sends the user's decision on one approval step: accept, reject or forward, with a reason.
 */
interface ApprovalOpinionPresenter {
    /**
     * True when the typed reason is longer than the server takes.
     */
    fun checkReasonOverflow(): Boolean

    fun postOprator()

    fun destory()
}
