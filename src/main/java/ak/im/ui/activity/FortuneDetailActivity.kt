/*
 * Shows a paged list from the Wealedger API's obtainPocketList in a RecyclerView. It loads the
 * next page when scrolling stops on the last item, and starts again from page zero on
 * pull-to-refresh or a tap on the hint view. loadPageData makes the request on an IO thread, and
 * extractData turns a failed response into an exception. Results reach onPageLoaded or onLoadError
 * on the main thread. The page counters are shared by the scroll listener and these callbacks.
 */
package ak.im.ui.activity

import ak.im.module.AKStrException
import ak.im.ui.adapter.FortuneDetailsAdapter
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.net.WealedgerApiFactory
import com.baoyz.widget.PullRefreshLayout
import ak.im.R
import app.redpacket.BaseResponse
import app.redpacket.PageData
import io.reactivex.schedulers.Schedulers
import ak.im.utils.ViewUtils

class FortuneDetailActivity : SlideBaseActivity(){
    companion object {
    }
    private lateinit var titleView: TextView
    private lateinit var adapter:FortuneDetailsAdapter
    /**
     * Page requested by the next non-reset load; only advanced by onPageLoaded.
     */
    private var nextPage:Int = 0
    private var lastPage:Int = 0
    /**
     * Starting at -1 against lastPage 0 keeps isLastPage false until the first response sets real
     * values.
     */
    private var currentPage:Int = -1

    private fun init(){
        titleView = findViewById<View>(R.id.tv_title_back) as TextView
        titleView.setOnClickListener { finish() }
        titleView.text = ResourceUtils.getString(titleView.context, R.string.points_details)

        findViewById<CustomTextView>(R.id.hintTV).setOnClickListener { loadPageData(true) }

        adapter = FortuneDetailsAdapter(this)
        findViewById<RecyclerView>(R.id.detailsRV)?.let {
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val layoutManager1 = recyclerView.layoutManager
                    val layoutManager = (layoutManager1 as LinearLayoutManager)
                    // determine if we need to load next page
                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        val lastVisiblePosition  = layoutManager.findLastVisibleItemPosition()
                        // Fires only when the idle list shows its final adapter position, so
                        // mid-list pauses load nothing.
                        if (lastVisiblePosition == adapter.itemCount -1 && !isLastPage()) {//进行分页加载
                            adapter.notifyLoading()
                            loadPageData(false)
                        }
                    }
                }
            })
            it.setAdapter(adapter)
            it.layoutManager = LinearLayoutManager(this)
            // 替换RecyclerView 的分隔线
            val divider = RecyclerViewItemDecoration.Builder.defaultBuilder(this).build()
            it.addItemDecoration(RecyclerViewItemDecoration(this, divider))
        }
        loadPageData(false)


    }

    /**
     * For example, currentPage 3 with totalPage 3 gives true and stops further scroll loads.
     */
    private fun isLastPage() = currentPage >= lastPage

    @SuppressLint("CheckResult")
    private fun loadPageData(reset: Boolean) {
        // A reset restarts at page 0; otherwise the nextPage left by the last successful response
        // is used.
        if(reset) nextPage = 0
        WealedgerApiFactory.getWealedgerAPI()
            .obtainPocketList(nextPage)
            .subscribeOn(Schedulers.io())
            .map(this::extractData)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({onPageLoaded(reset,it)},{onLoadError(it)})
    }

    private fun extractData(it: BaseResponse): PageData {
        // A non-zero returnCode becomes an AKStrException, whose description onLoadError shows as
        // a toast.
        if(it.returnCode != 0) throw AKStrException(it.description)
        return it.data!!
    }

    private fun onPageLoaded(reset:Boolean, o: PageData) {
        currentPage = o.currentPage
        lastPage = o.totalPage
        findViewById<PullRefreshLayout>(R.id.pullRefreshLayout).setRefreshing(false)
        // For example, page 2 of 5 sets nextPage to 3; page 5 of 5 leaves it and marks loading
        // complete.
        if(o.currentPage < o.totalPage){
            nextPage = currentPage+1
        }else{
            adapter.notifyLoadComplete()
        }
        // An empty page only shows the hint when nothing is listed yet; otherwise it still goes to
        // the adapter below.
        if(o.list.size==0){
            if(adapter.itemCount==0){
                ViewUtils.visible(findViewById<CustomTextView>(R.id.hintTV))
                ViewUtils.gone(findViewById<RecyclerView>(R.id.detailsRV))
                return
            }
        }

        ViewUtils.visible(findViewById<RecyclerView>(R.id.detailsRV))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.hintTV))
        if(reset){
            adapter.resetAllItems(o.list)
        }else{
            adapter.addNewPage(o.list)
        }
    }

    private fun onLoadError(e: Throwable) {
        // Existing items stay visible on error; the hint replaces the list only when it is empty.
        if(adapter.itemCount == 0){ // 没有任何数据
            ViewUtils.visible(findViewById<CustomTextView>(R.id.hintTV))
            ViewUtils.gone(findViewById<RecyclerView>(R.id.detailsRV))
        }
        findViewById<PullRefreshLayout>(R.id.pullRefreshLayout).setRefreshing(false)
        if(e is AKStrException)
            iBaseActivity.showToast(e.des)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fortune_detail)
        findViewById<PullRefreshLayout>(R.id.pullRefreshLayout).setOnRefreshListener {
            loadPageData(true)
        }
        // Runs after setContentView because init looks up views and starts the first load.
        init()
    }

}
