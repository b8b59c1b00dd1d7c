/*
 * Defers inflating a subclass's layout until the fragment is visible to the user. onCreateView
 * inflates a base layout holding a ViewStub pointed at getViewStubLayoutResource, and the stub is
 * inflated there if the fragment is already visible, or later in setUserVisibleHint. After
 * inflation the subclass's onCreateViewAfterViewStubInflated runs, then the base layout's first
 * child is shown or hidden according to AKeyManager.isSecurity(). mHasInflated guards against a
 * second inflation and is reset in onDestroyView and onDetach so that a recreated view inflates
 * again.
 */
package app.ui.fragment

import ak.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.ui.activity.BaseFragment
import ak.im.utils.Log
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import ak.im.event.SecurityChangedEvent
import ak.im.utils.gone
import ak.im.utils.visible

/**
 * 基于ViewStub惰性加载布局的Fragment基类
 */
abstract class LazyBaseFragment:BaseFragment(){
    /**
     * Includes hashCode so that log lines from separate instances can be told apart.
     */
    var TAG = "LazyBaseFragment:${hashCode()}"
    private var viewStub:ViewStub? = null
    private var contentView:View? = null
    private var rootView:View? = null
    var mHasInflated = false

    abstract fun onCreateViewAfterViewStubInflated(contentView:View?):Unit
    internal abstract fun getViewStubLayoutResource():Int


    /**
     * Only the first child of the base layout is toggled; onResume and handleSecurityChangedEvent
     * call this again to keep it in step with AKeyManager.
     */
    private fun updateSecurityVisibility(){
        //只有inflate过才需要进行可见性调整
        if(!mHasInflated)return
        val tmpRoot = rootView as ViewGroup
        if(AKeyManager.isSecurity()){
            tmpRoot.getChildAt(0).visible()
        }else{
            tmpRoot.getChildAt(0).gone()
        }

    }

    @CallSuper
    private fun onViewStubInflated(rootView: View?){
        mHasInflated = true
        Log.i(TAG,"after view stub inflate")
        updateSecurityVisibility()
    }

    /**
     * Throws if called before inflation or if the id is absent, because of the non-null assertion.
     */
    fun <T:View>find(@IdRes id:Int):T{
        return contentView?.findViewById<T>(id)!!
    }

    /**
     * Has no effect before inflation, since updateSecurityVisibility returns early.
     */
    fun handleSecurityChangedEvent(event:SecurityChangedEvent){
        updateSecurityVisibility()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        val view = inflater.inflate(R.layout.base_fragment_layout,container,false)
        viewStub = view.findViewById(R.id.fragmentViewStub)

        viewStub?.layoutResource = getViewStubLayoutResource()
        Log.i(TAG,"check on create view,visible:${userVisibleHint},hasInflate:$mHasInflated")
        rootView = view
        //可见且尚未inflate时才加载布局
        if(userVisibleHint && !mHasInflated){
            // ViewStub.inflate replaces the stub in its parent and cannot be repeated, which is
            // why mHasInflated must be checked first.
            this.contentView = viewStub?.inflate()
            onCreateViewAfterViewStubInflated(contentView)
            onViewStubInflated(view)//会更新可见性
        }

        return view
    }


    override fun onDetach() {
        super.onDetach()
        Log.i(TAG,"lazy fragment on detach")
        mHasInflated = false
    }

    override fun onResume() {
        super.onResume()
        updateSecurityVisibility()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.i(TAG,"set user visible hint:$isVisibleToUser,inflate:$mHasInflated")
        Exception("check invoke-stack-$isVisibleToUser")
        //防止出现重复视图
        if(isVisibleToUser && viewStub != null && !mHasInflated && activity != null){
            this.contentView  = viewStub?.inflate()
            onCreateViewAfterViewStubInflated(contentView)
            onViewStubInflated(view)//进行可见性调整
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The old stub was used up by inflation, so clearing the flag lets the next onCreateView
        // inflate into its new stub.
        mHasInflated = false
        viewStub = null
        contentView = null
        rootView = null
    }

}
