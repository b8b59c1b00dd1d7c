/*
 * Reads the notifications of one type through NotificationManger, with the query on an IO thread
 * and the result on the main thread, bound to this fragment's lifecycle. A load from index 0
 * replaces the adapter's list, and a load from the current item count appends the next page;
 * scrolling to the last row asks for that page. The loading flag lets only one query run at a
 * time. A page-0 request that arrives during a load is remembered and run once the load ends.
 * EventBus events reload page 0 and are only received between onCreateView and onDestroyView.
 */
package app.ui.fragment

import ak.im.R
import ak.im.event.MessageDetails
import ak.im.module.ChatMessage
import ak.im.net.ApiObserver
import ak.im.sdk.manager.NotificationManger
import ak.im.ui.activity.ActivityHost
import ak.im.ui.activity.BaseFragment
import ak.im.ui.activity.NotificationDetailsActivity
import ak.im.utils.Log
import ak.presenter.FriendRequestHandler
import ak.presenter.impl.HandleNotificationImpl
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NotificationListAdapter
import app.presenter.view.IHandleNotificationView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One page of the notification list: the notifications of one kind ("type_notification_fragment_*"),
 * newest first, loaded 20 at a time. Friend and group join requests are answered here or on the
 * details screen.
 */
class NotificationFragment : BaseFragment(), IHandleNotificationView {
    private var type = ""
    private var adapter: NotificationListAdapter? = null
    private var emptyView: TextView? = null
    private var handler: FriendRequestHandler? = null
    /**
     * True while a query runs; it is cleared in onNext and onError, and the next load can only
     * start after that.
     */
    private var loading = false
    /**
     * Set when the last page came back shorter than PAGE_SIZE, which blocks further appends; every
     * page-0 load sets it again.
     */
    private var allLoaded = false
    private var reloadWanted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no argument, type is the empty string and that is passed to the query as is.
        type = arguments?.getString(ARG_TYPE) ?: ""
        val root = inflater.inflate(R.layout.fragment_notification, container, false)
        emptyView = root.findViewById(R.id.tv_notification_empty)
        val list = root.findViewById<RecyclerView>(R.id.rv_notification)
        val layoutManager = LinearLayoutManager(context)
        list.layoutManager = layoutManager
        adapter = NotificationListAdapter(requireContext(), ArrayList()).apply {
            // The click handlers read the ChatMessage from the clicked view's tag and cast it, so
            // each row must carry its message there.
            setItemClickListener { openDetails(it.tag as ChatMessage) }
            setOnAgreeClickListener { handler?.accept(it.tag as ChatMessage) }
            setOnRejectCLickListener { handler?.reject(it.tag as ChatMessage) }
            setOnDeleteClickListener { deleteChatMessage(it.tag as ChatMessage) }
        }
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // For example, with 20 rows the last visible position 19 equals 20 - 1, so
                // loadPage(20) fetches the rows after the first 20. With an empty list,
                // NO_POSITION (-1) equals 0 - 1, so page 0 is read again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastVisibleItemPosition() == (adapter?.itemCount ?: 0) - 1) {
                    loadPage(adapter?.itemCount ?: 0)
                }
            }
        })
        // The answer handler exists only from here on; the agree and reject listeners call it
        // through a null-safe call.
        handler = HandleNotificationImpl(this, requireContext())
        EventBus.getDefault().register(this)
        loadPage(0)
        return root
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun loadPage(frontIndex: Int) {
        if (loading && frontIndex == 0) reloadWanted = true // read again once this load ends: a notice changed meanwhile
        // A next-page request during a load is dropped, not queued; only a later scroll asks for
        // it again.
        if (loading || (frontIndex > 0 && allLoaded)) return
        loading = true
        NotificationManger.getInstance().queryNotificationListWithRx(frontIndex, PAGE_SIZE, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<List<ChatMessage>>() {
                    override fun onNext(t: List<ChatMessage>) {
                        loading = false
                        // For example, 20 rows leave further paging open, while 7 rows end it.
                        allLoaded = t.size < PAGE_SIZE
                        if (frontIndex == 0) {
                            adapter?.refreshData(t.toMutableList())
                        } else {
                            adapter?.addData(t.toMutableList())
                        }
                        // The empty text is based on the adapter's total, so it stays hidden after
                        // an appended page that came back empty.
                        emptyView?.visibility = if ((adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
                        // The delayed reload runs only after this result has been shown, so the
                        // newer page 0 replaces it.
                        if (reloadWanted) reloadAgain()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // A failed load leaves the list and allLoaded unchanged; only the flags
                        // are reset so that a later load can run.
                        loading = false
                        Log.w(TAG, "load notifications failed:" + e.message)
                        if (reloadWanted) reloadAgain()
                    }
                })
    }

    private fun reloadAgain() {
        reloadWanted = false
        loadPage(0)
    }

    private fun openDetails(message: ChatMessage) {
        // The message reaches the details screen through the NotificationManger singleton rather
        // than the Intent, so it is set before the activity starts.
        NotificationManger.getInstance().notificationChatMsg = message
        startActivity(Intent(requireContext(), NotificationDetailsActivity::class.java))
    }

    override fun showLoading() {
        (activity as? ActivityHost)?.iBaseActivity?.showPGDialog(R.string.please_wait)
    }

    override fun handleFriendRequestResult(chatMessage: ChatMessage, type: String) {
        // Only redraws the rows; the fresh status arrives through the events below, which reload
        // page 0.
        adapter?.notifyDataSetChanged()
    }

    /**
     * The answer to a request came back: "success" reloads the list, which then shows the new
     * status; anything else is an error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageDetails) {
        // When the fragment is not resumed, the event is ignored and the progress dialog is not
        // dismissed here.
        if (!isResumed) return
        (activity as? ActivityHost)?.iBaseActivity?.dismissPGDialog()
        if ("success" == event.url) {
            loadPage(0)
        } else if (!event.url.isNullOrEmpty()) {
            showToast(event.url)
        }
    }

    /** A notice came or took a new state (the answer to a request): the list is read again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ak.im.event.ChatMessageFlags) {
        // Only messages of the notification session trigger a reload; a reload during a running
        // load is deferred through reloadWanted.
        if (event.message?.chatType == "session_type_notification") loadPage(0)
    }

    companion object {
        private const val TAG = "NotificationFragment"
        private const val ARG_TYPE = "notification_type"
        private const val PAGE_SIZE = 20

        /**
         * The type goes through the arguments Bundle, so it is read again in onCreateView.
         */
        fun newInstance(type: String): NotificationFragment {
            return NotificationFragment().apply {
                arguments = Bundle().apply { putString(ARG_TYPE, type) }
            }
        }
    }
}
