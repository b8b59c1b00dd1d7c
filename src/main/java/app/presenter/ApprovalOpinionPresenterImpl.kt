/*
 * Checks and submits one approval operation from the opinion screen on an IO thread, and delivers
 * the result on the main thread. postOprator first checks the reason length, then refuses to start
 * while an earlier submission is pending. It shows a progress dialog and keeps the observer in
 * request so that destory can cancel it. A "success" reply broadcasts the refresh event and closes
 * the screen; any other reply text is shown as a toast.
 */
package app.presenter

import ak.im.event.RefreshApprovalStaus
import ak.im.net.ApiObserver
import ak.im.R
import ak.im.sdk.manager.WorkflowManager
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import app.presenter.contract.ApprovalOpinionPresenter
import app.presenter.view.ApprovalOpinionView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Sends the operation chosen on the opinion screen for its workflow. Once the server takes it the
 * approval details screen is told to close (RefreshApprovalStaus) and so is this screen.
 */
class ApprovalOpinionPresenterImpl(private val view: ApprovalOpinionView) : ApprovalOpinionPresenter {
    private var request: Disposable? = null

    /**
     * The comparison is strictly greater-than, so a reason of exactly 200 characters passes and
     * 201 fails.
     */
    override fun checkReasonOverflow(): Boolean = view.getReason().length > MAX_REASON_LENGTH

    override fun postOprator() {
        if (checkReasonOverflow()) {
            view.iBaseActivity.showToast(R.string.approval_reason_overflow_hint)
            return
        }
        // An observer that is not yet disposed means a submission is still pending, so a second
        // tap is ignored. A null request or a disposed one lets the new submission through.
        if (request?.isDisposed == false) return
        val operate = view.operate
        // Only a forward names the next operator.
        val nextOperator = if (operate == "forward") view.nextoperator else ""
        val workflowId = view.getWorkFlowId()
        view.iBaseActivity.showPGDialog(R.string.please_wait)
        val observer = object : ApiObserver<String>() {
            override fun onNext(t: String) {
                view.iBaseActivity.dismissPGDialog()
                if (t == "success") {
                    EventBusUtils.sendEvent(RefreshApprovalStaus(workflowId))
                    view.closePage()
                } else {
                    view.iBaseActivity.showToast(t)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                Log.w(TAG, "operate $operate on $workflowId failed:" + e.message)
                view.iBaseActivity.dismissPGDialog()
                view.iBaseActivity.showToast(R.string.net_err_op_failed)
            }
        }
        request = observer
        WorkflowManager.getInstance().operateApproval(workflowId, operate, view.getReason(), nextOperator)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
    }

    override fun destory() {
        request?.dispose()
    }

    companion object {
        private const val TAG = "ApprovalOpinionPresenterImpl"
        private const val MAX_REASON_LENGTH = 200
    }
}
