/*
 * Runs a system settings screen with a font size entry, an entry that opens the language screen,
 * and an inline language picker that saves the chosen language and reapplies it across the app.
 * init wires the views, loads the stored language index into chosenLan and shows the plain
 * settings rows. setLanEditMode switches between those rows and the picker, and fills the picker
 * through initLanguageList when turned on. The selection handlers move a single visible check icon
 * and update chosenLan. onSaveLanClick stores the index, recreates the other open activities and,
 * after one second, posts LanguageChangedEvent and finishes; onResume also restyles the title bar.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.ChangeLanguageActivity;
import ak.im.ui.activity.FontSizeActivity;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.LocaleHelper;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.config.FlavorConfig;

import ak.im.event.LanguageChangedEvent;

import ak.im.net.ApiObserver;

import io.reactivex.Observable;

import ak.im.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class SystemSettingActivity extends SlideBaseActivity {

	/**
	 * Set to true only while the body of onResume runs, and reset to false before it returns.
	 */
	boolean inResume;
	private TextView titleView;
	private TextView fontSizeView;
	private View lanLayout;
	private View lanSettingView;
	private View lanSaveView;


	/**
	 * Slots 0 to 4 hold the check icons for system, cn, hk, en and vn, in the order
	 * initLanguageList fills them; chosenLan indexes this array.
	 */
	View[] lanIconViews = new View[5];
	/**
	 * Must stay within 0 to 4, or the icon lookups in initLanguageList and the select handlers
	 * throw ArrayIndexOutOfBoundsException.
	 */
	int chosenLan = 0;

	private void init() {
		titleView = findViewById(R.id.tv_title_back);
		titleView.setOnClickListener(this::onBackClick);
		fontSizeView = findViewById(R.id.font_size);
		fontSizeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, FontSizeActivity.class);
				startActivity(intent);
			}
		});
		lanLayout = findViewById(R.id.lan_layout);
		lanSettingView = findViewById(R.id.lan_setting);
		lanSaveView = findViewById(R.id.lan_save);
		// Reads the stored index before setLanEditMode, so the picker opens with the saved
		// language marked.
		chosenLan = AccountManager2.getInstance().getChooseLan();
		setLanEditMode(false);
		lanSettingView.setOnClickListener(this::onLanSettingClick);

	}

	private void initLanguageList(int lan) {
		chosenLan = lan;
		findViewById(R.id.lan_system).setOnClickListener(this::onSystemLanSelected);
		lanIconViews[0] = findViewById(R.id.lan_system_icon);
		findViewById(R.id.lan_cn).setOnClickListener(this::onCnLanSelected);
		lanIconViews[1] = findViewById(R.id.lan_cn_icon);
		findViewById(R.id.lan_hk).setOnClickListener(this::onHkLanSelected);
		lanIconViews[2] = findViewById(R.id.lan_hk_icon);
		findViewById(R.id.lan_en).setOnClickListener(this::onEnLanSelected);
		lanIconViews[3] = findViewById(R.id.lan_en_icon);
		View vn = findViewById(R.id.lan_vn);
		// The vn row is hidden outside the enterprise flavor, but its click handler and icon slot
		// 4 are still set up.
		if (!FlavorConfig.isFlavor("enterprise"))
			vn.setVisibility(View.GONE);
		vn.setOnClickListener(this::onVnLanSelected);
		lanIconViews[4] = findViewById(R.id.lan_vn_icon);
		lanIconViews[lan].setVisibility(View.VISIBLE);
		lanSaveView.setOnClickListener(this::onSaveLanClick);
		// Leaves exactly one icon visible, the one at chosenLan, whatever state the icons were in
		// before.
		for (int i = 0; i < lanIconViews.length; i++) {
			if (chosenLan == i)
				lanIconViews[i].setVisibility(View.VISIBLE);
			else
				lanIconViews[i].setVisibility(View.GONE);
		}
	}

	private void onBackClick(View v) {
		// Back first closes an open picker and only finishes the screen when the picker is already
		// hidden.
		if (lanLayout.getVisibility() == View.VISIBLE) {
			setLanEditMode(false);
		} else {
			finish();
		}
	}

	private void onLanSettingClick(View v) {
		startActivity(new Intent(this, ChangeLanguageActivity.class));

	}

	private void onSystemLanSelected(View v) {
		// Hides the old mark before showing the new one; for example, with chosenLan 3 (en),
		// tapping system hides slot 3, shows slot 0 and sets chosenLan to 0.
		lanIconViews[chosenLan].setVisibility(View.GONE);
		lanIconViews[0].setVisibility(View.VISIBLE);
		chosenLan = 0;
	}

	private void onCnLanSelected(View v) {
		lanIconViews[chosenLan].setVisibility(View.GONE);
		lanIconViews[1].setVisibility(View.VISIBLE);
		chosenLan = 1;
	}

	private void onHkLanSelected(View v) {
		lanIconViews[chosenLan].setVisibility(View.GONE);
		lanIconViews[2].setVisibility(View.VISIBLE);
		chosenLan = 2;
	}

	private void onEnLanSelected(View v) {
		lanIconViews[chosenLan].setVisibility(View.GONE);
		lanIconViews[3].setVisibility(View.VISIBLE);
		chosenLan = 3;
	}

	private void onVnLanSelected(View v) {
		lanIconViews[chosenLan].setVisibility(View.GONE);
		lanIconViews[4].setVisibility(View.VISIBLE);
		chosenLan = 4;
	}

	private void onSaveLanClick(View v) {
		getIBaseActivity().showPGDialog(" ");
		// Disabling the save view blocks repeat taps until the screen finishes.
		lanSaveView.setEnabled(false);
		AccountManager2.getInstance().setChooseLan(chosenLan);
		LocaleHelper.getInstance(context).setCurrentLanguage(chosenLan);
		FileUtil.changeLan();
		// Every other live activity is recreated so it picks up the new language; this one is
		// skipped because it finishes after the timer instead.
		for (WeakReference<Activity> ref : AKApplication.getActivityList()) {
			Activity activity = ref.get();
			if (activity == null || activity instanceof SystemSettingActivity) continue;
			activity.recreate();
		}
		// Waits one second, then on the main thread closes the dialog, posts LanguageChangedEvent
		// and finishes.
		Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ApiObserver<Long>() {
					@Override
					public void onNext(Long value) {
						getIBaseActivity().dismissPGDialog();
						EventBusUtils.sendEvent(new LanguageChangedEvent());
						finish();
					}
				});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_settings);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		inResume = true;
		// The job service starts only when battery optimizations are ignored and a password is
		// stored; otherwise the connectivity job is cancelled.
		if (AkeyChatUtils.isIgnoringBatteryOptimizations()) {
			if (!TextUtils.isEmpty(AccountManager2.getInstance().getPassword()))
				AkeyChatUtils.startJobService(getIBaseActivity());
		} else {
			Log.w("SystemSettingActivity", "not ignore battery optimize so cancel job service");
			AkeyChatUtils.cancelConnectivityJobScheduler();
		}
		updateTitleStyle();
		inResume = false;
	}

	// 修改标题栏状态
	private void updateTitleStyle() {
		View headview = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {
			headview.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleView.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			headview.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	private void setLanEditMode(boolean onOff) {
		if (onOff) {
			lanLayout.setVisibility(View.VISIBLE);
			lanSaveView.setVisibility(View.VISIBLE);
			fontSizeView.setVisibility(View.GONE);
			lanSettingView.setVisibility(View.GONE);
			initLanguageList(chosenLan);
			titleView.setText(ResourceUtils.getString(context, R.string.multilingual_title));
		} else {
			lanLayout.setVisibility(View.GONE);
			lanSaveView.setVisibility(View.GONE);
			fontSizeView.setVisibility(View.VISIBLE);
			lanSettingView.setVisibility(View.VISIBLE);
			titleView.setText(ResourceUtils.getString(context, R.string.sys_setting));
		}
	}
}
