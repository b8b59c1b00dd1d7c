/*
 * Shows the user's income, expense, balance, points and coupon figures. They are requested from
 * the Wealedger API when the view is inflated, when the page resumes and on pull-to-refresh. A
 * response with returnCode 0 is saved as JSON through AccountManager2 before display. Any failure
 * falls back to that saved copy; if it cannot be read or parsed, zeros are shown. Work runs on the
 * io scheduler and results are bound to views on the main thread.
 */
package app.ui.fragment

import ak.im.R
import ak.im.module.AKStrException
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.FortuneDetailActivity
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.baoyz.widget.PullRefreshLayout
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_fortune.*
import ak.im.net.WealedgerApiFactory
import app.redpacket.FortuneResponse
import app.redpacket.FortuneData
import java.text.NumberFormat

class FortuneFragment:LazyBaseFragment(){

    private var emptyView:TextView?=null
    private var refreshLayout:PullRefreshLayout?=null
    private var pointsLayout:View?=null

    /**
     * Formats the amount like the locale currency string but without the currency symbol,
     * e.g. "$1,234.50" becomes "1,234.50".
     */
    private fun formatCurrency(number:Double):String{
        val currencyFormat = NumberFormat.getCurrencyInstance()
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.minimumFractionDigits = currencyFormat.minimumFractionDigits
        numberFormat.maximumFractionDigits = currencyFormat.maximumFractionDigits
        return numberFormat.format(number)
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_fortune
    }

    @SuppressLint("CheckResult")
    private fun loadFortuneData(){
        WealedgerApiFactory.getWealedgerAPI().obtainFortuneData()
            .map(this::checkResponse)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe(Consumer { onFortuneLoaded(it) }, Consumer { onFortuneLoadError(it) })
    }

    /**
     * Runs inside map on the io thread, so the cache write happens off the main thread. Throwing
     * AKStrException with the server's description turns a non-zero returnCode into the
     * onFortuneLoadError path.
     */
    private fun checkResponse(it:FortuneResponse):FortuneResponse{
        if(it.returnCode == 0){
            // The key must match the one read in onFortuneLoadError, or the fallback will not find
            // the saved data.
            AccountManager2.getInstance().updateSimpleData("78CC74F866BFC94E",Gson().toJson(it.data))
            return it
        }else{
            throw AKStrException(it.description)
        }
    }

    private fun onFortuneLoaded(g:FortuneResponse){
        refreshLayout?.setRefreshing(false)
        bindFortuneData(g.data!!)
    }

    /**
     * The error is not inspected, so network and server failures take the same cache path.
     * Observable.just evaluates getSimpleData at once on the calling thread; subscribeOn only
     * moves the emission, and the Gson parse in map runs on the main thread because it follows
     * observeOn.
     */
    private fun onFortuneLoadError(e:Throwable){
        //读取缓存
        Observable.just(AccountManager2.getInstance().getSimpleData(arrayListOf("78CC74F866BFC94E")))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map{Gson().fromJson<FortuneData>(it[0], FortuneData::class.java)}
            .`as`(bindAutoDispose())
            .subscribe(Consumer { onCachedFortuneLoaded(it) }, Consumer{onCachedFortuneError(it)})
    }

    private fun onCachedFortuneLoaded(f:FortuneData){
        refreshLayout?.setRefreshing(false)
        bindFortuneData(f)
    }

    /**
     * Any failure reading or parsing the saved entry ends here, for example a missing entry that
     * parses to null, and then every bound figure shows zero.
     */
    private fun onCachedFortuneError(e:Throwable){
        refreshLayout?.setRefreshing(false)
        //无缓存
        bindFortuneData(FortuneData(0.0,0.0,0.0,0.0,0.0))
    }

    private fun reloadFortune(){
        loadFortuneData()
    }

    private fun openFortuneDetail(view:View){
        startActivity(Intent(activity,FortuneDetailActivity::class.java))
    }

    private fun bindFortuneData(data:FortuneData){
        incomeTV?.text = formatCurrency(data.income)
        expenseTV?.text = formatCurrency(data.expend)
        totalTV?.text = formatCurrency(data.balance)
        // Points and coupon go through a string resource with the raw value instead of
        // formatCurrency.
        pointsTV?.text = ResourceUtils.getString(mContext, R.string.x_yuan, data.integral)
        couponTV?.text = ResourceUtils.getString(mContext, R.string.x_yuan, data.coupon)
    }

    override fun onCreateViewAfterViewStubInflated(contentView: View?) {
        emptyView = contentView?.findViewById(R.id.mTVEmpty)
        refreshLayout = contentView?.findViewById(R.id.pullRefreshLayout)
        pointsLayout = contentView?.findViewById(R.id.mLLPoints)
        refreshLayout?.setOnRefreshListener { this.reloadFortune() }
        refreshLayout?.setRefreshStyle(4)
        // onResume also calls loadFortuneData, even before the stub is inflated; the safe calls in
        // bindFortuneData leave missing views untouched.
        loadFortuneData()
        pointsLayout?.setOnClickListener { openFortuneDetail(it) }
    }


    override fun onResume() {
        super.onResume()
        loadFortuneData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
