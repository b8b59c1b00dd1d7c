/*
 * Base activity that wraps each screen in a SwipeBackLayout with an edge gesture that can be
 * turned off. onCreate builds the SwipeBackHelper, which clears the window background and inflates
 * the layout. onPostCreate then attaches that layout to the activity. After that, findViewById
 * searches the layout whenever the normal lookup finds nothing. The class also adds gone/visible
 * helpers for views.
 */
package ak.im.ui.activity

import ak.im.ui.view.CapacityFormatter
import ak.im.ui.view.SwipeBackLayout
import ak.im.R
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.IdRes

open class SlideBaseActivity : BaseActivity(),SwipeBackCallback {

    //隐藏控件
    fun View.gone(){
        this.visibility = View.GONE
    }

    //显示控件
    fun View.visible(){
        this.visibility = View.VISIBLE
    }

    // the same for a view passed in: gone(view), visible(view)
    fun gone(view: View?) = view?.gone()

    fun visible(view: View?) = view?.visible()


    /**
     * Falls back to the swipe layout only for ids the content view lacks. This needs mHelper, so
     * it must not be reached before onCreate assigns it.
     */
    override fun <T : View?> findViewById(@IdRes id: Int): T {
        var view = super.findViewById<T>(id)
        if (view == null) {
            view = mHelper.findViewById<T>(id)
        }
        return view
    }

    override val swipeBackLayout: SwipeBackLayout
        get() = mHelper.swipeBackLayout

    private lateinit var mHelper: SwipeBackHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHelper=SwipeBackHelper(this)
        mHelper.onActivityCreate()
        // On SDK levels above UPSIDE_DOWN_CAKE, the swipe gesture is turned off right after setup.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.setSwipeBackEnable(false)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mHelper.onPostCreate()
    }

    /**
     * convertActivityToTranslucent runs before the layout scrolls out, just as it does on an edge
     * touch.
     */
    override fun scrollToFinishActivity() {
        CapacityFormatter.convertActivityToTranslucent(this)
        swipeBackLayout.scrollToFinishActivity()
    }

    class SwipeBackHelper(private val mActivity: Activity) {

        lateinit var swipeBackLayout: SwipeBackLayout

        fun <T : View?> findViewById(@IdRes id: Int): T? = swipeBackLayout.findViewById(id)

        /**
         * Must run before anything reads swipeBackLayout, because that field is lateinit and is
         * assigned here.
         */
        fun onActivityCreate() {
            mActivity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mActivity.window.decorView.background = null
            swipeBackLayout = LayoutInflater.from(mActivity).inflate(R.layout.base, null) as SwipeBackLayout
            swipeBackLayout.addSwipeListener(object : SwipeBackLayout.SwipeListener {

                override fun onEdgeTouch(oritentationEdgeFlag: Int) {
                    CapacityFormatter.convertActivityToTranslucent(mActivity)
                }

                override fun onScrollStateChange(state: Int, scrollPercent: Float) {
                }

                override fun onScrollOverThreshold() {

                }
            })
        }

        fun onPostCreate() {
            swipeBackLayout.attachToActivity(mActivity)
        }
    }

    override fun setSwipeBackEnable(enableGesture: Boolean) {
        swipeBackLayout.setEnableGesture(enableGesture)
    }
    open fun showToast(msg:String?){
        iBaseActivity.showToast(msg)
    }

}
