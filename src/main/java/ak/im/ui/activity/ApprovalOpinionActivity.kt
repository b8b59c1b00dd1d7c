/*
 * Shows an approval screen where the user writes an opinion and then accepts, rejects or forwards
 * a workflow step. ApprovalOpinionPresenterImpl does the work. The activity is the presenter's
 * view: it sets operate (and, for a forward, nextoperator) and then calls postOprator. The
 * presenter reads the reason, workflow id and those fields back through the overridden members. A
 * forward first opens a user picker, and it is posted only when a result with request code 16
 * comes back.
 */
package ak.im.ui.activity

import ak.im.utils.AkeyChatUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.jakewharton.rxbinding2.view.RxView
import kotlinx.android.synthetic.main.activity_approval_opinion.*
import app.presenter.contract.ApprovalOpinionPresenter
import app.presenter.ApprovalOpinionPresenterImpl
import ak.im.R
import app.presenter.view.ApprovalOpinionView
import ak.im.utils.visible
import java.util.concurrent.TimeUnit

class ApprovalOpinionActivity : SlideBaseActivity(), ApprovalOpinionView {

    private var presenter: ApprovalOpinionPresenter? = null
    /**
     * Set just before each postOprator call or picker launch, so the presenter always sees the
     * last choice made.
     */
    override lateinit var operate: String
    /**
     * Assigned only in onActivityResult from the picked user; as a lateinit, reading it before a
     * forward has returned throws.
     */
    override lateinit var nextoperator: String
    private var operatorType = ""
    private var workflowId = ""
    /**
     * Read from EXTRA_TURN_OVER_BLOCK and handed unchanged to the user picker; it is empty when
     * the extra is absent.
     */
    private var turnOverBlock = arrayListOf<String>()

    private fun initBackClick() {
        mainHeadBack.setOnClickListener {
            finish()
        }
    }

    private fun init() {
        initBackClick()
        initView()
        operatorType = intent.getStringExtra("EXTRA_OPERATOR_TYPE") ?: ""
        workflowId = intent.getStringExtra("workflowidBundleKey") ?: ""
        turnOverBlock = intent.getStringArrayListExtra("EXTRA_TURN_OVER_BLOCK") ?: arrayListOf()
        presenter = ApprovalOpinionPresenterImpl(this)

        // Any value other than "accept", including a missing extra read as "", gets the reject
        // layout.
        if (operatorType == "accept") {
            showAgreeLayout()
        } else {
            showRejectLayout()
        }

    }

    @SuppressLint("CheckResult")
    private fun initView() {
        // throttleFirst passes the first tap and drops the rest within 500 ms, so a double tap
        // cannot open two pickers.
        RxView.clicks(mBtnTurnOver).throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe {
            // A reason the presenter judges too long stops the forward before the picker opens.
            if (presenter?.checkReasonOverflow() == true) {
                iBaseActivity.showToast(R.string.approval_reason_overflow_hint)
                return@subscribe
            }

            // Set before the picker starts, so the postOprator call made on its result sends
            // "forward".
            operate = "forward"
            AkeyChatUtils.startSelectUserActivity(iBaseActivity, turnOverBlock, true)
        }

        RxView.clicks(btnAgree).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            operate = "accept"
            presenter?.postOprator()
        }

        RxView.clicks(btnReject).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            operate = "reject"
            presenter?.postOprator()
        }
    }

    override fun closePage() {
        finish()
    }

    override fun finish() {
        super.finish()
        // (0, 0) turns off the exit animation, and closePage also ends up here.
        overridePendingTransition(0, 0)
    }

    override fun getReason(): String {
        return mETReason.text.toString().trim()
    }

    override fun getWorkFlowId(): String {
        return workflowId
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Activity.RESULT_OK -> {

            }
            // Keeps the part of the first aim_user_list entry before its first '@', so "u100@host"
            // gives "u100". A null or empty list still posts an empty id, and null data posts
            // nothing.
            16 -> {
                if (null != data) {
                    var startId = ""
                    val list = data.getStringArrayListExtra("aim_user_list")
                    if (null != list && list.size > 0) {
                        startId = list[0].split("@")[0]
                    }
                    nextoperator = startId
                    presenter?.postOprator()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and setContentView, because a window feature cannot be
        // requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_approval_opinion)
        // init runs after setContentView because it uses the layout's views.
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destory()
    }

    override fun showAgreeLayout() {
        // The agree layout shows the reason field, the forward button and the agree button.
        mETReason.visible()
        mETReason.setHint(R.string.agree_et_hint)
        mBtnTurnOver.visible()
        btnAgree.visible()
    }

    override fun showRejectLayout() {
        // The reject layout only swaps the hint and shows the reject button, and leaves other
        // views as the layout defines them.
        mETReason.setHint(R.string.reject_et_hint)
        btnReject.visible()
    }

    companion object {
        private const val TAG = "ApprovalOpinionActivity"
    }

}
