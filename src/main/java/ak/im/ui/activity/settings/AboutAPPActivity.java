/*
 * Shows the about screen: app name, version, agreement line, hotline, a flavor-specific record
 * number and links to web pages, rating and feedback. UpdateManager's LiveData drives the version
 * label, and showUpdateInfo marks a newer version with a dot. If the check was started from this
 * screen, showUpdateInfo also opens the update dialog once. A check starts when the version row is
 * tapped, or after a one-second timer when the activity is launched with purpose "check_app_ver".
 * A HideVersionHintEvent resets the label. onDestroy disposes the timer, dismisses the dialog and
 * unregisters from the event bus joined in onCreate.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.FeedBackActivity;
import ak.im.module.Server;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ValueConvertUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.HideVersionHintEvent;

import ak.im.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.FlavorConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class AboutAPPActivity extends SlideBaseActivity {
    private TextView titleBack = null;
    private TextView appNameText = null;
    private TextView versionText = null;
    private TextView appVerText = null;
    private View termsView;

    private boolean checkVersionOnStart = false;
    /**
     * Set by checkUpdate and cleared once the dialog opens. While set, an update is shown even if
     * the account would otherwise hide the popup.
     */
    private boolean autoCheckPending = false;

    private UpdateDialog updateDialog;

    private Disposable checkVersionTimerDisposable;

    /**
     * Counts taps on the version text; it goes back to zero after the fifth tap shows the full
     * version.
     */
    private int clickCount = 0;

    private void showUpdateInfo(UpdateBean result) {
        // Three conditions must all hold: a non-null result, a non-zero upgrade value, and either
        // the account does not hide this popup or a check started here is pending. For example, a
        // hidden popup with no pending check falls through to the plain label.
        if(result!=null && result.getUpgrade()!=0 && (!AccountManager2.getInstance().needHideUpdatePop(result) || autoCheckPending)) {
            versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_new_version),
                    UpdateManager.Companion.getInstance().getBigVersion(result.getTargetVersion())));
            Drawable drawable=getResources().getDrawable(R.drawable.shape_update_dot);
            // setCompoundDrawables draws only within the drawable's bounds, so without setBounds
            // the dot would have no size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            versionText.setCompoundDrawablePadding(ValueConvertUtils.dip2px(8.0F));
            versionText.setCompoundDrawables(drawable, null, null, null);
            if (autoCheckPending) {
                // Reuses the dialog that checkUpdate created, and creates one only if none exists
                // yet.
                if(updateDialog==null)
                    updateDialog=new UpdateDialog(getIBaseActivity());
                updateDialog.init(true, true);
                // The flag is cleared right away, so later LiveData values only update the label
                // and do not reopen the dialog.
                autoCheckPending = false;
                UpdateManager.Companion.getInstance().setHasShownAuto(true);
            }
        } else {
            versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version),
                    AccountManager2.getInstance().getBigVersion()));
            versionText.setCompoundDrawables(null, null, null, null);
        }
    }

    private void openBeianWeb(View v) {
        AkeyChatUtils.startOutsideWeb("https://beian.miit.gov.cn", this);
    }

    private void checkUpdate() {
        // The dialog is created lazily and shared with showUpdateInfo and onDestroy.
        if (updateDialog == null)
            updateDialog = new UpdateDialog(getIBaseActivity());
        updateDialog.startCheckVersion(true, "");
        // The flag is set here so that the next update value from LiveData opens the dialog.
        autoCheckPending = true;
    }

    @SuppressLint("CheckResult")
    private void init() {
        termsView=findViewById(R.id.service_terms);
        titleBack = (TextView) findViewById(R.id.tv_title_back);
        appNameText = (TextView) findViewById(R.id.asim_name_tv);
        versionText = (TextView) findViewById(R.id.tv_about_asim_version);
        versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version),
                AccountManager2.getInstance().getBigVersion()));
        versionText.setCompoundDrawables(null, null, null, null);
        appNameText.setText(AKApplication.getAppName());
        // In project mode, a suffix string is appended to the displayed name.
        if (AccountManager2.getInstance().isProjectMode()) {
            String old_name = appNameText.getText().toString().trim();
            appNameText.setText(old_name + ResourceUtils.getString(context, R.string.x_project_mode_x));
        }

        titleBack.setOnClickListener(view -> this.onBackClick(view));
        View tv_about_asim_version_container = findViewById(R.id.ll_update_ver);
        // The row is hidden when in-app upgrade is not allowed, but its click listener is still
        // attached.
        if (!AKCAppConfiguration.INSTANCE.canInAppUpgrade())
            tv_about_asim_version_container.setVisibility(View.GONE);
        tv_about_asim_version_container.setOnClickListener(view -> this.onUpdateClick(view));
        findViewById(R.id.feature_introduce_txt).setOnClickListener(view -> this.openFeatureIntro(view));
        TextView tv_agreement = (TextView) findViewById(R.id.tv_agreement);
        Server server = AccountManager2.getInstance().getServer();
        // The agreement text is filled only when a server is known, using the current year from
        // DateUtils.getRightTime and the provider name.
        if (server != null) {
            Object[] objects = { String.valueOf(DateUtils.getYear(DateUtils.getRightTime())),
                    server.getProviderName() };
            tv_agreement.setText(ResourceUtils.getString(context, R.string.agreement_bases, objects));
        }
        termsView.setOnClickListener(view -> this.openServiceTerms(view));

        findViewById(R.id.tv_privacy).setOnClickListener(view -> this.openPrivacy(view));

        appVerText = (TextView) findViewById(R.id.app_ver_txt);
        // These suffixes are computed once here and captured by the click lambda: "-D" for debug
        // builds and "-hw" for the two flavors listed.
        String isDebug = AKApplication.isAppDebug() ? "-D" : "";
        String isHuawei = FlavorConfig.isFlavor("enterprise") || FlavorConfig.isFlavor("carrot") ? "-hw" : "";
        String en_name = ResourceUtils.getString(context, R.string.app_en_name_in_version);
        String verName = AccountManager2.getInstance().getVersion();
        String shortVerName = AccountManager2.getInstance().getBigVersion();
        int verCode = AKApplication.getAppVersionCode();
        appVerText.setOnClickListener(view -> this.updateVersionClick(en_name, shortVerName, verName, verCode, isDebug, isHuawei, view));
        appVerText.setText(en_name + " " + shortVerName);

        String pupose = getIntent().getStringExtra("purpose");
        if ("check_app_ver".equals(pupose)) {
            checkVersionOnStart = true;
            // Waits one second on the io scheduler, then calls back on the main thread. The
            // Disposable is kept so that onDestroy can cancel a timer that has not yet fired.
            checkVersionTimerDisposable = Observable.timer(1, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(l -> this.onCheckVersionTimer(l));
        }

        // Observing with this activity as owner delivers values only while it is active and stops
        // on destroy.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, upBean -> showUpdateInfo(upBean));

        findViewById(R.id.to_rate).setOnClickListener(view -> showRateDialog(view));
    }

    private void goToMarketFromDialog(Dialog dialog, View view) {
        // Each dialog action dismisses the dialog first, then navigates.
        dialog.dismiss();
        AkeyChatUtils.goToMarket(this);
    }
    private void openFeedbackFromDialog(Dialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent(this, FeedBackActivity.class));
    }
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
    private void showRateDialog(View view) {
        final Dialog dialog =new Dialog(this);
        Window window=dialog.getWindow();
        // A transparent window background lets the inflated layout's own shape show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View contentView=getLayoutInflater().inflate(R.layout.rate_layout_dialog,null);
        contentView.findViewById(R.id.good).setOnClickListener(view2 -> this.goToMarketFromDialog(dialog, view2));
        contentView.findViewById(R.id.bad).setOnClickListener(view2 -> this.openFeedbackFromDialog(dialog, view2));
        contentView.findViewById(R.id.cancel).setOnClickListener(view2 -> dismissDialog(dialog, view2));

        dialog.setContentView(contentView);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any content is set, so it is called ahead of super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        init();
        TextView custom_phone = (TextView) findViewById(R.id.custom_phone);
        String custom_phone_str = AKCAppConfiguration.INSTANCE.hotline();
        // An empty hotline hides the view; otherwise the number is inserted into the formatted
        // string.
        if (custom_phone_str.length() == 0) {
            custom_phone.setVisibility(View.GONE);
        } else {
            custom_phone.setText(ResourceUtils.getString(context, R.string.custom_phone, custom_phone_str));
        }

        TextView tv_record_number = findViewById(R.id.record_number);
        // An empty default is kept when no flavor matches; the view is then hidden, though its
        // click listener is still set.
        String ICP = "";
        if (FlavorConfig.isFlavor("enterprise")) {
            ICP = "ICP 备案号：浙ICP备15007747号-52A";
        } else if (FlavorConfig.isFlavor("boxtalk")) {
            ICP = "ICP 备案号：浙ICP备15007747号-53A";
        } else if (FlavorConfig.isFlavor("gov")) {
            ICP = "ICP 备案号：浙ICP备15007747号-54A";
        } else if (FlavorConfig.isFlavor("anxintong")) {
            ICP = "ICP 备案号：浙ICP备15007747号-55A";
        } else if (FlavorConfig.isFlavor("carrot")) {
            ICP = "ICP 备案号：浙ICP备15007747号-56A";
        } else if (FlavorConfig.isFlavor("zenchat")) {
            ICP = "ICP 备案号：浙ICP备2024058909号-3A";
        }
        tv_record_number.setText(ICP);
        if (TextUtils.isEmpty(ICP)) {
            tv_record_number.setVisibility(View.GONE);
        }
        tv_record_number.setOnClickListener(view -> this.openBeianWeb(view));

        // Paired with unregister in onDestroy; events arrive on the main thread.
        EventBusUtils.register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HideVersionHintEvent event) {
        // Same plain label and cleared dot as the else branch of showUpdateInfo.
        versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version), AccountManager2.getInstance().getBigVersion()));
        versionText.setCompoundDrawables(null, null, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the timer stops checkUpdate from running after the activity is gone.
        if (checkVersionTimerDisposable != null) {
            checkVersionTimerDisposable.dispose();
        }
        if (updateDialog != null) {
            updateDialog.dismissAll();
        }
        EventBusUtils.unregister(this);
    }

    private void onBackClick(View view) {
        AboutAPPActivity.this.finish();
    }

    private void onUpdateClick(View view) {
        checkUpdate();
    }

    private void openFeatureIntro(View view) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // The three web links differ only in the fixed purpose value passed to WebViewActivity.
        intent.putExtra("purpose", "0a9605c6e4f5d5b4");
        startActivity(intent);
    }

    private void openServiceTerms(View view) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("purpose", "62c151646774c20e");
        startActivity(intent);
    }

    private void openPrivacy(View view) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("purpose", "234fr56gce5gc5t5");
        startActivity(intent);
    }

    // After several taps, shows the full version with build code and flavor suffixes
    private void updateVersionClick(String en_name, String shortVerName, String verName, int verCode, String isDebug, String isHuawei, View view) {
        // Taps one to four raise clickCount from 0 to 4 and keep the short label. The fifth tap,
        // with clickCount at 4, shows the name, then verName, "-", verCode, and then the "-D" and
        // "-hw" suffixes when set. It then resets the count to 0.
        if (clickCount < 4) {
            clickCount += 1;
            appVerText.setText(en_name + " " + shortVerName);
        } else {
            appVerText.setVisibility(View.VISIBLE);
            appVerText.setText(en_name + " " + verName + "-" + verCode + isDebug + isHuawei);
            clickCount = 0;
        }
    }

    /**
     * Ignores the tick value and starts the same check as tapping the version row.
     */
    private void onCheckVersionTimer(Long l) throws Exception {
        checkUpdate();
    }
}
