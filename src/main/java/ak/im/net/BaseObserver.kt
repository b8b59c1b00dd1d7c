/*
 * Base RxJava observer for results that carry a return code and description. onSubscribe shows a
 * progress dialog, and onNext or onError dismisses it. onNext sends each value through checkData
 * to onHandleSuccess or onHandleError. Dialogs and toasts appear only when getIBaseActivity
 * returns an activity, and dialogs also need isNeedLoading to be true.
 */
package ak.im.net

import ak.im.R
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import io.reactivex.disposables.Disposable
import ak.im.net.ApiObserver
import retrofit2.HttpException
import java.net.SocketTimeoutException

abstract class BaseObserver<T : BaseResult>(private val baseActivity: IBaseActivity?=null,
                                            private val needLoading:Boolean=false) : ApiObserver<T>() {

    companion object {
        private const val TAG = "BaseObserver"
    }

    open fun getIBaseActivity():IBaseActivity? = baseActivity

    open fun isNeedLoading() = needLoading

    /**
     * Toasts are dropped silently when there is no activity or the text is null, so callers can
     * pass a description without checking it.
     */
    protected open fun showToast(text: String?){
        if (getIBaseActivity()!=null&&text!=null){
            getIBaseActivity()?.showToast(text)
        }
    }

    /**
     * Any nonzero return code counts as a failure, and its description is toasted.
     */
    open fun checkData(data: BaseResult):Boolean{
        var res = true
        if (data.returnCode !=0){
            showToast(data.description)
            res =false
        }
        return res
    }

    override fun onComplete() {
        Log.i(TAG, "onComplete")
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        Log.i(TAG,"error:$e")
        // Without an activity there is no dialog to dismiss and no context for looking up the
        // message, so the error is only logged.
        if (getIBaseActivity()==null) return
        val iBaseActivity = getIBaseActivity()
        if (isNeedLoading()){
            iBaseActivity?.dismissPGDialog()
        }
        if(e is HttpException){
            showToast(ResourceUtils.getString(iBaseActivity!!.getContext(), R.string.check_connection))
        }else if (e is SocketTimeoutException){
            showToast(ResourceUtils.getString(iBaseActivity!!.getContext(),R.string.check_connection))
        }else{
            showToast(ResourceUtils.getString(iBaseActivity!!.getContext(), R.string.check_connection))
        }
    }

    override fun onSubscribe(d: Disposable) {
        super.onSubscribe(d)
        if (isNeedLoading() && getIBaseActivity() != null) {
            val iBaseActivity = getIBaseActivity()
            iBaseActivity?.showPGDialog(R.string.please_wait)
        }
    }

    override fun onNext(value: T) {
        if (isNeedLoading() && getIBaseActivity() != null) {
            val iBaseActivity = getIBaseActivity()
            iBaseActivity?.dismissPGDialog()
        }
        // checkData is open, so a subclass such as BaseErrorCodeObserver can widen the set of
        // return codes that reach onHandleSuccess.
        if (checkData(value))
            onHandleSuccess(value)
        else {
            // 错误代码在子类做处理
            onHandleError(value)
            if (value.description!=null){
                showToast(value.description)
            }
        }
    }

    protected open fun onHandleError(t:T){}

    protected abstract fun onHandleSuccess(t: T)
}
