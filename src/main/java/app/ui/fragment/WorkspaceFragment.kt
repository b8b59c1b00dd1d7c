/*
 * Shows the workspace apps once LazyBaseFragment has inflated its view stub: the list is built in
 * the inflation callback, and the first load starts there. loadApps queries AccountManager2 on an
 * IO thread and replaces the adapter's categories on the main thread. A click goes to openApp,
 * which chooses the target screen. Channel and bot apps first run a server lookup through
 * openAfter, and their screen opens only when that lookup emits. Both change handlers simply
 * repeat the load.
 */
package app.ui.fragment

import ak.im.R
import ak.im.event.WorkspaceChangedEvent
import ak.im.event.SupportFlag
import ak.im.module.AKExternalApp
import ak.im.module.AKWorkspaceApplicationCategory
import ak.im.net.ApiObserver
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.BotManager
import ak.im.sdk.manager.ChannelManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.WorkspaceCategoryAdapter
import com.asim.protobuf.Akeychat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The workspace tab of the main screen: the apps of the enterprise by category. A web app opens
 * its page, a channel or bot app its info screen, the local approval app the workflow list.
 * The apps are loaded again when the workspace or the workflow support changes.
 */
class WorkspaceFragment : LazyBaseFragment() {
    private var adapter: WorkspaceCategoryAdapter? = null
    private var emptyView: TextView? = null

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_workspace

    override fun onCreateViewAfterViewStubInflated(contentView: View?) {
        // Without a content view or the list, nothing is set up and no load starts.
        val list = contentView?.findViewById<RecyclerView>(R.id.rv_workspace) ?: return
        emptyView = contentView.findViewById(R.id.tv_workspace_empty)
        list.layoutManager = LinearLayoutManager(mContext)
        adapter = WorkspaceCategoryAdapter(mContext, ArrayList()).apply {
            setClickListener { openApp(it.tag as AKExternalApp) }
        }
        list.adapter = adapter
        loadApps()
    }

    private fun loadApps() {
        // The query is skipped only while the stub is not inflated and no adapter exists; if
        // either holds, the load runs and the result is applied with null-safe calls.
        if (!mHasInflated && adapter == null) return
        AccountManager2.getInstance().queryWorkspaceApps()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<ArrayList<AKWorkspaceApplicationCategory>>() {
                    override fun onNext(t: ArrayList<AKWorkspaceApplicationCategory>) {
                        // Each result replaces the whole category list; it is not merged.
                        adapter?.refresh(t)
                        // The empty text follows the returned list, so a workspace without
                        // categories shows it.
                        emptyView?.visibility = if (t.isEmpty()) View.VISIBLE else View.GONE
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // On failure the previous list stays on screen.
                        Log.w(TAG, "load workspace apps failed:" + e.message)
                    }
                })
    }

    private fun openApp(app: AKExternalApp) {
        // A detached fragment ignores the click.
        val host = activity ?: return
        when {
            // isLocalApp is tested first, so a local app opens the workflow list whatever its
            // appType; any type other than 2 or 3 opens the web page at app.url.
            app.isLocalApp -> AkeyChatUtils.startWorkflowSelectActivity(null, null, host)
            app.appType == 2 -> openAfter(ChannelManager.getSingleton().searchChannelFromServer(app.appId, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)) { AkeyChatUtils.startChannelInfoActivity(host, app.appId) }
            app.appType == 3 -> openAfter(BotManager.getSingleton().searchBotFromServer(app.appId, Akeychat.BotQueryRequestType.BotInnerIdType)) { AkeyChatUtils.startBotInfoActivity(host, app.appId) }
            else -> AkeyChatUtils.startWebActivityForWorkSpace(app.url, host)
        }
    }

    /** A channel or bot is looked up on the server first (kept as temporary), as its info screen reads it from there. */
    private fun <T : Any> openAfter(lookUp: Observable<T>, open: () -> Unit) {
        lookUp.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<T>() {
                    // open runs once for each item the lookup emits; if nothing is emitted or the
                    // lookup fails, no screen opens, and errors go only to ApiObserver.
                    override fun onNext(t: T) = open()
                })
    }

    /**
     * Reloads the apps, with the same guard as at creation.
     */
    fun handleWorkspaceChangedEvent(event: WorkspaceChangedEvent) {
        loadApps()
    }

    fun handleWorkflowChangedEvent(event: SupportFlag) {
        loadApps()
    }

    companion object {
        private const val TAG = "WorkspaceFragment"
    }
}
