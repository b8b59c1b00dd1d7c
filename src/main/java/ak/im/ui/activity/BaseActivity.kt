/*
 * Base for the app's screens. It forces the chosen locale onto each screen's context, can block
 * screenshots, and logs every lifecycle step. It forwards lifecycle calls to an IBaseActivityImpl
 * helper exposed as iBaseActivity: create after super.onCreate, initDecorView then start on each
 * onStart, stop on onStop and destroy on onDestroy. Subclasses also get an AutoDispose converter
 * tied to ON_DESTROY, a holder for one Disposable, and two view look-ups.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.AutoDisposeView
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.DateUtils
import ak.im.utils.LocaleHelper
import ak.im.utils.Log
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.disposables.Disposable
import com.uber.autodispose.AutoDisposeConverter

open class BaseActivity : AppCompatActivity(), ActivityHost, AutoDisposeView {

    /**
     * Created once with this activity; both getters below return this same object.
     */
    private var baseActivityImpl: IBaseActivity = IBaseActivityImpl(this)
    override fun getIBaseActivity(): IBaseActivity = baseActivityImpl
    /**
     * JvmName gives the Java getter the name iBaseActivity(), which avoids a clash with
     * getIBaseActivity() above.
     */
    val iBaseActivity: IBaseActivity @JvmName("iBaseActivity") get() = baseActivityImpl
    @JvmField
    protected var context: Context? = null //上下文
    @JvmField
    protected var mAbnormalStart = false
    private var secureFlag: Boolean = false //是否设置了认为截屏的flag
    /**
     * Captured from toString at construction; onCreate and onStart log under it, while the other
     * steps call toString again.
     */
    private var logTag: String = toString()
    private lateinit var contentContainer: ViewGroup

    /** A screen's subscription to its clicks or search input; disposed with the screen (as in ActivitySupport). */
    @JvmField
    protected var clickDispoable: io.reactivex.disposables.Disposable? = null

    /** Set by a screen that keeps its own title and status bar on resume. */
    @JvmField
    protected var doNotRefreshTitle: Boolean = false

    private var disposable: Disposable? = null

    /**
     * The configuration taken from newBase's resources is changed in place. From API 24 a new
     * context is built from it; below that the resources are updated directly and newBase itself
     * is used.
     */
    override fun attachBaseContext(newBase: Context) {
        val resources = newBase.resources
        //更新语言
        val configuration = resources.configuration
        configuration.setLocale(LocaleHelper.getInstance(newBase).currentLocale)
        val context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase.createConfigurationContext(configuration)
        } else {
            resources.updateConfiguration(configuration, resources.displayMetrics)
            newBase
        }
        super.attachBaseContext(context)
    }

    @MainThread
    override fun <X> bindAutoDispose(): AutoDisposeConverter<X> {
        // Streams converted with this are disposed when the screen reaches ON_DESTROY; it must be
        // called on the main thread.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))
    }

    protected fun getDisposable(): Disposable? {
        return disposable
    }

    protected fun setDisposable(disposable: Disposable?) {
        this.disposable = disposable
    }

    protected fun setSkipRefresh(skipRefresh: Boolean) {
        this.doNotRefreshTitle = skipRefresh
    }

    //查找资源
    fun <T : View> Activity.find(@IdRes id: Int): T = findViewById<View>(id)!! as T

    /** The same look-up in the form find(activity, id) (the caller casts). */
    @JvmName("findIn")
    fun find(activity: Activity, @IdRes id: Int): View = activity.findViewById(id)

    /** Closes the screen when the app is not in its secure (safety-card) mode. */
    protected fun finishWhenUnSe() {
        if (!ak.im.sdk.manager.AKeyManager.isSecurity()) finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(logTag, "on activity result--" + this.localClassName)
        // Every returned result clears the app-lock flag before the subclass handles it.
        AKApplication.setIsNeedShowAppLock(false)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // context is set before super.onCreate runs.
        context = this
        val window = window
        super.onCreate(savedInstanceState)
        val intent = intent
        // FLAG_SECURE is added only when the intent carries start_mode_key true, the build is not
        // a debug build, and the current server is not configured as secure.
        if (intent != null && intent.getBooleanExtra("start_mode_key", false)) {
            if (!AKApplication.isAppDebug()) {
                if (!AKCAppConfiguration.isSecure(AccountManager2.getInstance().serverId)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    secureFlag = true
                }
            }
        }
        iBaseActivity.create()

        Log.d(logTag, "onCreate on " + DateUtils.getCurDateStr()!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(toString(), "onDestroy on " + DateUtils.getCurDateStr()!!)
        baseActivityImpl.destroy()
        // The screen's click subscription is disposed last, after the helper is destroyed.
        clickDispoable?.dispose()
    }

    override fun onPause() {
        super.onPause()
        Log.d(toString(), "onPause on " + DateUtils.getCurDateStr()!!)
    }

    override fun onResume() {
        super.onResume()
        // setSkipRefresh toggles this check.
        if (!doNotRefreshTitle) {
            iBaseActivity.refreshTitleAndStatusBar1()
        }
        Log.d(toString(), "onResume on " + DateUtils.getCurDateStr()!!)
    }

    override fun onStart() {
        super.onStart()
        Log.d(logTag, "onStart on " + DateUtils.getCurDateStr()!!)
        // The decor view is set up on every start, before the helper's start.
        baseActivityImpl.initDecorView()
        baseActivityImpl.start()
    }

    override fun onStop() {
        super.onStop()
        Log.d(toString(), "onStop on " + DateUtils.getCurDateStr()!!)
        baseActivityImpl.stop()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // contentContainer is lateinit and is filled only by this overload, so screens using
        // another setContentView leave it unset.
        contentContainer = findViewById<View>(android.R.id.content) as ViewGroup
    }

    companion object
}
