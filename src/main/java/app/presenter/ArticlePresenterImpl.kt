/*
 * Pages through articles, using the count of articles already loaded as the offset. Each query
 * runs on an IO thread and results reach the view on the main thread. At most one query is tracked
 * in request: loadArticles cancels it and starts over from offset 0, while loadNextPage does
 * nothing until it finishes.
 */
package app.presenter

import ak.im.module.IMMessage
import ak.im.net.ApiObserver
import ak.im.sdk.manager.ChannelManager
import ak.im.utils.Log
import app.presenter.contract.ArticlePresenter
import app.presenter.view.ArticleView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The article list of one channel (channelName), or of all followed channels when it is empty.
 * Pages of PAGE_SIZE articles are appended until a page comes back short; the footer shows 1
 * while loading and 2 once everything is loaded.
 */
class ArticlePresenterImpl(private val view: ArticleView, private val channelName: String?) : ArticlePresenter {
    private var loaded = 0
    private var allLoaded = false
    private var request: ApiObserver<ArrayList<IMMessage.ArticleMsgInfo>>? = null

    override fun loadArticles() {
        request?.dispose()
        request = null
        loaded = 0
        allLoaded = false
        view.showQueryingDialog()
        load(true)
    }

    override fun loadNextPage() {
        // Ignored while a query is pending, or after a short page has ended the list.
        if (request != null || allLoaded) return
        view.setLoadStatus(1)
        load(false)
    }

    private fun load(firstPage: Boolean) {
        val observer = object : ApiObserver<ArrayList<IMMessage.ArticleMsgInfo>>() {
            override fun onNext(t: ArrayList<IMMessage.ArticleMsgInfo>) {
                request = null
                if (firstPage) view.dismissQueryingDialog()
                loaded += t.size
                // Example: pages of 20, 20 and 7 articles are queried at offsets 0, 20 and 40, and
                // the third page ends the list with 47 loaded.
                allLoaded = t.size < PAGE_SIZE
                if (firstPage) view.initAdapter(t) else view.addData(t)
                if (allLoaded) view.notifyDataSetChanged() else view.setLoadStatus(-1)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                request = null
                Log.w(TAG, "load articles of ${channelName ?: "all"} failed:" + e.message)
                // A failed first page gives the adapter null. A failed later page keeps the loaded
                // data and resets the footer with -1, so that page can be asked for again.
                if (firstPage) {
                    view.dismissQueryingDialog()
                    view.initAdapter(null)
                } else {
                    view.setLoadStatus(-1)
                }
            }
        }
        request = observer
        ChannelManager.getSingleton().queryArticles(if (channelName.isNullOrEmpty()) null else channelName, loaded, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
    }

    override fun destroy() {
        request?.dispose()
        request = null
    }

    companion object {
        private const val TAG = "ArticlePresenter"
        private const val PAGE_SIZE = 20
    }
}
