/*
 * Treats a result as successful when its return code is 0 or 536871617; otherwise it toasts the
 * description. The activity and loading flag live in its own fields, exposed through overridden
 * getters instead of the parent's constructor.
 */
package ak.im.net

import ak.im.ui.activity.IBaseActivity

abstract class BaseErrorCodeObserver<T:BaseResult>(private val iBaseActivity: IBaseActivity? = null,
                                                   private val needLoading: Boolean = false):BaseObserver<T>(){

    companion object {
        private const val TAG2 = "BaseErrorCodeObserver"
    }

    override fun getIBaseActivity(): IBaseActivity?{
        return iBaseActivity
    }

    override fun isNeedLoading()=needLoading

    override fun checkData(data: BaseResult):Boolean{
        return when(data.returnCode) {
            0,536871617->true
            else ->{
                showToast(data.description)
                false
            }
        }
    }

}
