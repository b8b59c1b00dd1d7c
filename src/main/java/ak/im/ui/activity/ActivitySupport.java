/*
 * Base activity for the screens in this package. It applies the stored app locale to the base
 * context, forwards lifecycle steps to an IBaseActivity delegate built in the constructor, and
 * exposes that delegate through getIBaseActivity for dialogs, toasts and popups. onCreate can add
 * FLAG_SECURE to the window, onResume refreshes the title and status bar unless doNotRefreshTitle
 * is set, and bindAutoDispose ties Rx subscriptions to ON_DESTROY. The int overload of
 * setContentView records the content root in mCurrentActivityView.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.view.AutoDisposeView;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.LocaleHelper;
import ak.im.utils.ScreenUtils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.uber.autodispose.AutoDisposeConverter;
import io.reactivex.disposables.Disposable;

public abstract class ActivitySupport extends AppCompatActivity implements ActivityHost,AutoDisposeView{
	protected boolean isOnPaused = false;
	protected Context context = null;
	protected ImageLoader imageLoader;
	/**
	 * Set true only in onCreate, at the moment FLAG_SECURE is added.
	 */
	protected boolean mIsSecurityWindow;
	//是否是非正常模式启动
	protected boolean mAbnormalStart;
	protected int mScreenWidth;
	protected ViewGroup mCurrentActivityView;
	protected Disposable clickDispoable;
	protected boolean doNotRefreshTitle;
	private static final String TAG="ActivitySupport";


	protected IBaseActivity mDelegateIBaseActivity;

	public ActivitySupport()
	{
		imageLoader = ImageLoader.getInstance();
		mIsSecurityWindow = false;
		mAbnormalStart = false;
		// Screen width is read once, at construction, and is not updated after rotation.
		mScreenWidth = ScreenUtils.screenWidth();
		// The delegate is created in the constructor, so it exists before any lifecycle callback
		// forwards to it.
		mDelegateIBaseActivity=new IBaseActivityImpl(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// From API 24 the locale is applied by wrapping newBase in a configuration context; older
		// versions update the shared Resources in place and attach newBase itself. Both paths take
		// the locale from LocaleHelper.
		if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.N) {
			Resources r = newBase.getResources();
			Configuration config = r.getConfiguration();
			config.setLocale(LocaleHelper.getInstance(newBase).getCurrentLocale());
			Context context = newBase.createConfigurationContext(config);
			super.attachBaseContext(context);
		}else{
			Resources r=newBase.getResources();
			Configuration config=r.getConfiguration();
			config.setLocale(LocaleHelper.getInstance(newBase).getCurrentLocale());
			r.updateConfiguration(config, r.getDisplayMetrics());
			super.attachBaseContext(newBase);
		}
	}

	@MainThread
	@Override
	@NonNull
	public <X> AutoDisposeConverter<X> bindAutoDispose() {
		// Subscriptions converted with this are disposed when the activity reaches ON_DESTROY.
		return com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
	}

	protected void finishWhenUnSe()
	{
		// Closes the screen whenever AKeyManager reports that the device is not in a secure state.
		if(!AKeyManager.isSecurity())
		{
			finish();
		}
	}

	@Override
	public IBaseActivity getIBaseActivity() {
		return mDelegateIBaseActivity;
	}

	protected long getRightTime(){
		return ((AKApplication)getApplication()).getRightTime();
	}

	public void hideProgress()
	{
		mDelegateIBaseActivity.dismissPGDialog();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		Log.i(TAG, "on activity result--" + getLocalClassName());
		// Every returned result clears the application's need-show-app-lock flag before normal
		// dispatch.
		AKApplication.setIsNeedShowAppLock(false);
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme,resid,first);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		context = this;
		Window w = getWindow();
		super.onCreate(savedInstanceState);
		final Intent mIntent=getIntent();
		// FLAG_SECURE is added only when start_mode_key is true, the chat type extra is not
		// "feedback", the build is not debug, and the server id is not configured as secure. The
		// nested ifs have no braces, so the delegate's create below runs in every case.
		if(!"feedback".equals(mIntent.getStringExtra("message.prop.chattype"))&&mIntent.getBooleanExtra("start_mode_key",false))
			if(!AKApplication.isAppDebug()){
				if(!AKCAppConfiguration.INSTANCE.isSecure(AccountManager2.getInstance().getServerId())){
					w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
					mIsSecurityWindow = true;
				}
			}
		getIBaseActivity().create();
		Log.d(this.toString(),"onCreate on "+DateUtils.getCurDateStr());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(this.toString(),"onDestroy on "+DateUtils.getCurDateStr());
		// The delegate is torn down after the framework's onDestroy, and clickDispoable is
		// disposed only when it was set.
		mDelegateIBaseActivity.destroy();
		if(clickDispoable!=null)
			clickDispoable.dispose();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(this.toString(),"onPause on "+DateUtils.getCurDateStr());
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Subclasses that manage their own title set doNotRefreshTitle to skip this refresh on
		// each resume.
		if(!doNotRefreshTitle)
			getIBaseActivity().refreshTitleAndStatusBar1();
		Log.d(this.toString(),"onResume on "+DateUtils.getCurDateStr());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(this.toString(),"onStart on "+DateUtils.getCurDateStr());
		// The decor view is initialised before the delegate's start, and this repeats each time
		// the activity becomes visible.
		mDelegateIBaseActivity.initDecorView();
		mDelegateIBaseActivity.start();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(this.toString(),"onStop on "+DateUtils.getCurDateStr());
		mDelegateIBaseActivity.stop();
	}

	@Override public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		// The content root is recorded only through this int overload; other setContentView
		// overloads leave mCurrentActivityView unchanged.
		mCurrentActivityView = (ViewGroup) findViewById(android.R.id.content);
	}


	public void startCreateAnimation(){
		// Fades the whole window in, taking the decor view's alpha from 0 to 1 over 500 ms.
		ObjectAnimator animator = ObjectAnimator.ofFloat(getWindow().getDecorView(),"alpha",0,1);
		animator.setDuration(500);
		animator.start();
	}
}
