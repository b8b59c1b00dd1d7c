/*
 * Base FragmentActivity that passes its lifecycle steps to an IBaseActivity helper, applies the
 * LocaleHelper locale to its base context, and can set FLAG_SECURE when it is created. The
 * helper's create runs in onCreate, initDecorView and start run in onStart, stop runs in onStop,
 * and destroy runs in onDestroy after any open dialogs are dismissed. bindAutoDispose ties Rx
 * subscriptions to ON_DESTROY. setContentView records the content root in contentView for
 * subclasses.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.view.AutoDisposeView;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.DateUtils;
import ak.im.utils.LocaleHelper;
import ak.im.utils.Log;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.uber.autodispose.AutoDisposeConverter;

public class OldActivity extends FragmentActivity implements ActivityHost, AutoDisposeView {
    /**
     * Null until onCreate assigns this activity to it.
     */
    protected Context activityContext = null;
    protected ViewGroup contentView;
    protected AKeyPGDialog loadingDialog = null;
    protected boolean secureFlagSet = false;
    protected AKeyDialog alertDialog = null;
    /**
     * Created during field initialization with this activity, so it exists before
     * attachBaseContext or onCreate runs.
     */
    protected IBaseActivity baseActivityImpl = new IBaseActivityImpl(this);

    @Override
    @MainThread
    @NonNull
    public <X> AutoDisposeConverter<X> bindAutoDispose() {
        // Subscriptions converted with this are disposed when the lifecycle reaches ON_DESTROY.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }

    @Override
    public IBaseActivity getIBaseActivity() {
        return baseActivityImpl;
    }

    /** This activity as a Context once onCreate has run (Kotlin subclasses read it as context). */
    public Context getContext() {
        return activityContext;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Resources res = newBase.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(LocaleHelper.getInstance(newBase).getCurrentLocale());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase=newBase.createConfigurationContext(config);
        } else {
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ActivitySupport", "on activity result--" + getLocalClassName());
        // Sets the application's app-lock flag to false before the default result handling.
        AKApplication.setIsNeedShowAppLock(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        // FLAG_SECURE is added only when the start intent sets "start_mode_key", the app is not a
        // debug build, and AKCAppConfiguration does not report the current server id as secure.
        // secureFlagSet records that it was set.
        if (startIntent != null && startIntent.getBooleanExtra("start_mode_key", false)
                && !AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager2.getInstance().getServerId()))   {

            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            secureFlagSet = true;
        }
        activityContext = this;
        getIBaseActivity().create();
        Log.d(this.toString(), "onCreate on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "onDestroy on " + DateUtils.getCurDateStr());
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // Runs after the dialogs are dismissed and their fields cleared.
        baseActivityImpl.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(this.toString(), "onPause on " + DateUtils.getCurDateStr());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(this.toString(), "onStart on " + DateUtils.getCurDateStr());
        // initDecorView runs before start on every onStart, not only the first.
        baseActivityImpl.initDecorView();
        baseActivityImpl.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(this.toString(), "onStop on " + DateUtils.getCurDateStr());
        baseActivityImpl.stop();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Cached after each layout is set, so contentView follows the most recent setContentView
        // call.
        contentView = (ViewGroup) findViewById(android.R.id.content);
    }
}
