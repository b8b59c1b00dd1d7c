/*
 * Shows one page of approvals and loads more as the list is scrolled to its end, using the last
 * item's workflowid as the cursor for the next request. onResume always reloads from the start.
 * The scroll listener asks for the next page, and the flags loading and complete keep requests
 * from overlapping or running past the last page. A reply either builds or replaces the adapter's
 * data on a refresh, or appends to it. Refreshing the "processing" list also updates
 * ApprovalManger's pending list.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.ApprovalListBean
import ak.im.net.AkApiFactory
import ak.im.net.ApiObserver
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.ApprovalManger
import ak.im.ui.view.ApprovalListAdapter
import ak.im.ui.view.ApprovalListView
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * One page of the approval screen: the approvals of one list type ("processing" and "processed"
 * for the user's own approvals, or a type the caller names), newest first, 20 at a time. An
 * item opens the approval.
 */
class ApprovalListFragment : BaseFragment(), ApprovalListView {

    private var adapter: ApprovalListAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var loading = false
    private var complete = false
    /**
     * With no arguments, or no type in them, the type is an empty string.
     */
    private val type: String get() = arguments?.getString(TYPE_KEY) ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_approval_list, container, false)
        recyclerView = view.findViewById(R.id.rv)
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // This fires only on a downward scroll (dy > 0) once the list cannot scroll
                // further down.
                if (dy > 0 && !rv.canScrollVertically(1)) load(false)
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()
        load(true)
    }

    private fun load(refresh: Boolean) {
        // A request already in flight blocks every new one, even a refresh. Once complete is set,
        // only a refresh may load.
        if (loading || (complete && !refresh)) return
        loading = true
        // A refresh, a missing adapter, or an adapter with at most one item sends an empty cursor,
        // which asks for the first page.
        val first = if (refresh || adapter == null || adapter!!.itemCount <= 1) "" else lastId
        setLoadStatus(1)
        AkApiFactory(AccountManager2.getInstance().baseURL, true, false).getAKAPI()
            .getApprovalList(type, first, PAGE, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiObserver<ApprovalListBean>() {
                override fun onNext(t: ApprovalListBean) {
                    loading = false
                    val list = t.workflowlist
                    // With PAGE at 20, a reply of 20 items leaves complete false, so the next
                    // scroll asks again from the last workflowid. A reply of 7 sets complete, so
                    // scrolling stops loading until the next refresh.
                    complete = list.size < PAGE
                    if (refresh) initAdapter(list) else addData(list)
                    // An empty page leaves lastId unchanged.
                    if (list.isNotEmpty()) lastId = list.last().workflowid
                    if (refresh && type == "processing") ApprovalManger.getInstance().updatePendingList(list)
                    // 1 is passed before each request, 2 after a page shorter than PAGE, and -1
                    // after a full page or an error.
                    setLoadStatus(if (complete) 2 else -1)
                }

                // An error clears loading without touching complete, so the next scroll to the end
                // tries the same cursor again.
                override fun onError(e: Throwable) {
                    loading = false
                    setLoadStatus(-1)
                    showToast(e.message)
                }
            })
    }

    private var lastId = ""

    override fun setLoadStatus(status: Int) {
        adapter?.notifyLoadStatusChanged(status)
    }

    override fun addData(list: List<ApprovalListBean.WorkflowlistBean>) {
        adapter?.addData(list)
    }

    override fun initAdapter(list: List<ApprovalListBean.WorkflowlistBean>) {
        // The adapter and its click handler are made once; later refreshes only replace its data.
        if (adapter == null) {
            adapter = ApprovalListAdapter(context, AccountManager2.getInstance().username, ArrayList(list))
            adapter!!.setClickListener { v ->
                val item = v.tag as? ApprovalListBean.WorkflowlistBean ?: return@setClickListener
                val intent = Intent(context, ApprovalDetailsActivity::class.java)
                intent.putExtra("workflowidBundleKey", item.workflowid)
                intent.putExtra("EXTRA_APPROVAL_TYPE", type)
                startActivity(intent)
            }
            recyclerView?.adapter = adapter
        } else adapter!!.refreshData(list)
    }

    override fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    override fun getIBaseActivity(): IBaseActivity = getSupportActivity().iBaseActivity

    companion object {
        private const val TYPE_KEY = "approval_list_type"
        private const val PAGE = 20

        @JvmStatic
        fun newInstance(type: String): ApprovalListFragment {
            val fragment = ApprovalListFragment()
            fragment.arguments = Bundle().apply { putString(TYPE_KEY, type) }
            return fragment
        }
    }
}
