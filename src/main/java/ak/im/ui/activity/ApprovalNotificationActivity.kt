/*
 * Lists approval notices from ApprovalNotificationManger, 20 at a time. onResume replaces the list
 * with the first page, and a scroll to the end appends the next page. A row tap opens
 * ApprovalDetailsActivity, and the two buttons open ApprovalOpinionActivity with the operator type
 * "accept" or "reject".
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.module.IMMessage
import ak.im.sdk.manager.ApprovalNotificationManger
import ak.im.ui.view.ApprovalListAdapter2
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The approval-notice session: one row per notice, newest first, loaded a page at a time as the
 * list reaches its end. A row opens the approval; its buttons agree or reject with a reason.
 */
class ApprovalNotificationActivity : SlideBaseActivity() {

    private lateinit var adapter: ApprovalListAdapter2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_notification)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
        adapter = ApprovalListAdapter2(this, mutableListOf())
        // The three handlers are the row click, the agree button and the reject button, in that
        // order.
        adapter.setClickListener(::onItemClick, { startOpinion(it, "accept") }, { startOpinion(it, "reject") })
        val list = findViewById<RecyclerView>(R.id.mRVApprovalNotification)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadPage()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen reloads only the first page, so pages appended earlier are
        // dropped.
        adapter.refreshData(ApprovalNotificationManger.getInstance().queryApprovalNoticeList(0, PAGE))
    }

    private fun loadPage() {
        // The number of rows shown is passed as the first argument: 0 in onResume, 20 after one
        // page, 40 after two.
        val page = ApprovalNotificationManger.getInstance().queryApprovalNoticeList(adapter.itemCount, PAGE)
        if (page.isNotEmpty()) adapter.addData(page)
    }

    private fun onItemClick(v: View) {
        // Row tags are ChatMessage, and a message without approvalNoticeInfo opens nothing.
        val info = (v.tag as ChatMessage).approvalNoticeInfo ?: return
        val intent = Intent(this, ApprovalDetailsActivity::class.java)
        intent.putExtra("workflowidBundleKey", info.workflowid)
        // Any status other than "processing" opens the detail screen as "processed".
        intent.putExtra("EXTRA_APPROVAL_TYPE", if (info.status == "processing") "processing" else "processed")
        startActivity(intent)
    }

    private fun startOpinion(v: View, operatorType: String) {
        // Unlike the rows, the buttons carry the ApprovalNoticeInfo itself as their tag.
        val info = v.tag as IMMessage.ApprovalNoticeInfo
        val intent = Intent(this, ApprovalOpinionActivity::class.java)
        intent.putExtra("EXTRA_OPERATOR_TYPE", operatorType)
        intent.putExtra("workflowidBundleKey", info.workflowid)
        startActivity(intent)
    }

    companion object {
        private const val PAGE = 20
    }
}
