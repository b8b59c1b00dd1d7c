/*
 * Shows a paged list of article messages inside the lazily inflated area supplied by
 * LazyBaseFragment, acting as the ArticleView that an ArticlePresenterImpl drives. Once the stub
 * is inflated, initViews connects pull-to-refresh, a tap on the empty hint and an end-of-list
 * scroll listener to the presenter. It then either fills the list from ChannelManager's cached
 * articles or asks the presenter to load. The presenter calls back into initAdapter for a full
 * load, addData for further pages and setLoadStatus for the adapter's load state. One adapter
 * instance is built and reused across loads until onDetach clears it.
 */
package app.ui.fragment

import ak.im.R
import ak.im.module.IMMessage
import ak.im.sdk.manager.ChannelManager
import ak.im.ui.activity.ActivityHost
import ak.im.ui.view.ArticleListAdapter
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout
import ak.im.utils.gone
import ak.im.utils.visible
import app.presenter.ArticlePresenterImpl
import app.presenter.contract.ArticlePresenter
import app.presenter.view.ArticleView

class ArticleListFragment : LazyBaseFragment(),ArticleView {



    private var recyclerView: RecyclerView?=null
    private var adapter:ArticleListAdapter?=null
    private var presenter: ArticlePresenter?=null
    /**
     * Set in onAttach; initViews runs only when it is non-null, and both dialog methods cast it to
     * ActivityHost.
     */
    private var hostActivity: Activity? = null
    private var emptyHintView:TextView?=null
    private var refreshLayout:PullRefreshLayout?=null
    var mPurpose:String? = null
    var mId:Long = 0
    /**
     * Read from the host intent in initViews; it decides whether the cache may be used and which
     * empty-hint text appears.
     */
    var mName:String? = null


    companion object {}

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_article_list
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the fragment is attached to a Context that is not an Activity.
        this.hostActivity = context as Activity
    }


    override fun onCreateViewAfterViewStubInflated(contentView:View?){
        if(hostActivity != null){
            initViews(contentView)
        }else{
            Log.w(TAG,"current host is null")
        }
    }


    private fun initViews(contentView: View?) {
        val intent = activity?.intent
        if(intent != null){
            // Read before the presenter is built, because ArticlePresenterImpl receives mName in
            // its constructor below.
            mName = intent.getStringExtra("12CFF710F2357181")
        }
        refreshLayout = contentView?.findViewById(R.id.pullRefreshLayout)
        refreshLayout?.setRefreshStyle(4)
        refreshLayout?.setOnRefreshListener { this.refreshArticles() }
        recyclerView = contentView?.findViewById(R.id.rv_approval_list)
        emptyHintView = contentView?.findViewById(R.id.empty_hint_tv)
        emptyHintView?.setOnClickListener { loadArticlesOnClick(it) }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // initAdapter installs a LinearLayoutManager when the list has none, and this cast
                // relies on that.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {//变为空闲才进行加载下一页，而不是拖动后就加载下一页
                    if (adapter == null) return

                    // A page is requested only when the last visible position is the adapter's
                    // final item; with 10 items that is position 9.
                    if (layoutManager.findLastVisibleItemPosition() == adapter!!.itemCount-1) {
                        presenter?.loadNextPage()
                    }
                }
            }
        })
        presenter = ArticlePresenterImpl(this,mName)
        val cacheData = ChannelManager.getSingleton().cacheData
        // The cache is used only when it holds at least one article and mName is empty; any
        // non-empty name forces a fresh load through the presenter.
        if(cacheData?.articles != null && cacheData.articles.size>0 && TextUtils.isEmpty(mName)){
            initAdapter(cacheData.articles)
            // Sends the same status value that notifyDataSetChanged passes to the adapter.
            setLoadStatus(2)
        }else{
            Log.w(TAG,"data is null so load it:$cacheData,name:${mName}")
            if(cacheData != null){
                Log.w(TAG,"data is not null,"+(cacheData.articles?.size ?: 0))
            }
            presenter?.loadArticles()
        }
    }


    /**
     * Reloads from the first page; it is reached only through the refresh listener registered in
     * initViews, which also creates the presenter.
     */
    private fun refreshArticles() {
        presenter!!.loadArticles()
    }

    private fun loadArticlesOnClick(view:View) {
        presenter?.loadArticles()
    }

    private fun openArticle(view:View) {
        AkeyChatUtils.startArticleViewActivity(view.tag as IMMessage.ArticleMsgInfo,activity)
    }


    /**
     * Handles a full load: a null or empty list hides the refresh layout and shows the hint, whose
     * text depends on whether mName is empty; otherwise the data goes into a single reused
     * adapter.
     */
    override fun initAdapter(articles: ArrayList<IMMessage.ArticleMsgInfo>?) {
        Log.i(TAG,"init adapter")
        if(articles == null || articles.size == 0){
            Log.w(TAG,"empty articles")
            // 添加图标居上
            val drawable = mContext.resources.getDrawable(R.drawable.no_any_contacts)
            // setCompoundDrawables draws nothing without bounds, so they are first set to the
            // drawable's minimum size.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            emptyHintView?.setCompoundDrawables(null,drawable,null,null)
            emptyHintView.visible()
            if(TextUtils.isEmpty(mName)){
                emptyHintView?.text = ResourceUtils.getString(mContext, R.string.nothing_news)
            }else{
                emptyHintView?.text = ResourceUtils.getString(mContext, R.string.nothing_article)
            }
            // With the refresh layout hidden, the hint's click listener, loadArticlesOnClick, is
            // the way to trigger another load.
            refreshLayout.gone()
        }else{
            Log.i(TAG,"set pull refresh visible")

            emptyHintView.gone()
            refreshLayout.visible()

            // An existing adapter gets its data replaced through refreshData, so the RecyclerView
            // keeps the same adapter object.
            if(adapter == null){
                adapter = ArticleListAdapter(hostActivity, articles)
                adapter?.setClickListener { v->openArticle(v) }
                Log.i(TAG,"adapter is  null")
            }else{
                Log.i(TAG,"adapter is not null")
                adapter?.refreshData(articles)
            }
            val currentAdapter = recyclerView?.adapter
            val lm = recyclerView?.layoutManager
            if(lm == null){
                recyclerView?.layoutManager = LinearLayoutManager(activity)
            }
            // The adapter is attached only when the list has none; later loads rely on refreshData
            // on the adapter already attached.
            if(currentAdapter == null){
                recyclerView?.adapter = adapter
                recyclerView.visible()
            }
            Log.i(TAG,"just check lm and adapter,$lm,$currentAdapter")
            refreshLayout?.setRefreshing(false)
        }
    }

    override fun onDestroy() {
       super.onDestroy()
       presenter?.destroy()
    }

    /**
     * Appends a further page; does nothing until initAdapter has created the adapter.
     */
    override fun addData(articles: ArrayList<IMMessage.ArticleMsgInfo>) {
        adapter?.addData(articles)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the adapter makes the next initAdapter after reattachment build a new one.
        adapter = null
    }

    override fun setLoadStatus(status: Int) {
        adapter?.notifyLoadStatusChanged(status)
    }

    /**
     * Does not call the adapter's own notifyDataSetChanged; it only pushes the same load status
     * that the cache path sets.
     */
    override fun notifyDataSetChanged() {
        adapter?.notifyLoadStatusChanged(2)
    }

    override fun showQueryingDialog() {
        // A null host logs and skips the dialog. A non-null host must implement
        // ActivityHost or the cast throws.
        val ac = hostActivity as ActivityHost? ?: run{Log.w(TAG,"host activity is null");return}
        ac.iBaseActivity.showPGDialog(null, ResourceUtils.getString(mContext, R.string.querying_pls_wait), true)
    }

    override fun dismissQueryingDialog() {
        (hostActivity as ActivityHost).iBaseActivity.dismissPGDialog()
    }

    /**
     * Does nothing while the list view has not been created.
     */
    fun scrollToHead() {
        recyclerView?.smoothScrollToPosition(0)
    }
}
