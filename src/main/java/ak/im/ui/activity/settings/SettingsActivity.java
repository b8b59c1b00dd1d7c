/*
 * Builds the settings screen: init wires each row to another screen, a web page, a chat or a local
 * task, and shows or hides rows according to account and app configuration. Two background jobs
 * run from here. Cache clearing checks storage permission, measures folders on the io scheduler,
 * asks the user to confirm, then deletes with a progress dialog. Log upload reports its progress
 * and result back as EventBus events, handled on the main thread. The version row follows update
 * data from a LiveData and a refresh event, and onCreate builds the screen only on a fresh start,
 * recording the outcome in mAbnormalStart for onDestroy.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.DebugActivity;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.activity.AKTestActivity;
import ak.im.ui.activity.ChangeAccountActivity;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ValueConvertUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.VersionRefreshEvent;
import ak.im.event.UploadLogFailedEvent;
import ak.im.event.UploadProgressEvent;
import ak.im.event.CustomServiceChangedEvent;
import ak.im.event.UploadLogSuccessEvent;

import ak.im.R;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.net.ApiObserver;

import ak.im.sdk.manager.MasterKeyManager;

/**
 * 设置Activity
 */
public class SettingsActivity extends SlideBaseActivity {

    private final static String TAG = "SettingsActivity";
    private TextView aboutAsimText;
    /**
     * Assigned only when the upload progress dialog is built, and updated by later
     * UploadProgressEvent calls while logUploadDialog is non-null.
     */
    private NumberProgressBar            progressBar;
    private TextView                     versionText;
    /**
     * Non-null while the log upload dialog is open; success and failure handlers reset it to null
     * so the next upload's first progress event builds a fresh dialog.
     */
    private AKeyDialog                   logUploadDialog;

    /**
     * @Description 清理APP以及RT生成的缓冲数据
     */
    @SuppressLint("CheckResult")
    private void showClearCacheDialog() {
        // A progress dialog is shown while folder sizes are measured. It is dismissed when a size
        // arrives in onNext, on onError, or when storage permission is refused at either stage.
        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        View           mView    = inflater.inflate(R.layout.dialog_progressbar_hor, null);
        AKeyDialog     progressDialog    = new AKeyDialog(context);
        progressDialog.setCanceledOnTouchOutside(false).setView(mView).show();
        // The same observer serves the direct path and the path after a runtime permission grant,
        // so both end in the same confirm dialog.
        ApiObserver<CacheSize> observer = new ApiObserver<CacheSize>() {

            // Hands the existing progress dialog to clearCacheWithProgress, which swaps in a new
            // view and shows it again rather than creating a second dialog.
            private void confirmClear(AKeyDialog dialog, AKeyDialog progressDialog, View view) {
                dialog.dismiss();
                clearCacheWithProgress(progressDialog);
            }

            private static void cancelClear(AKeyDialog dialog, View view) {
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                e.printStackTrace();
                Log.e(TAG, "search cache error when clear cache");
                progressDialog.dismiss();
            }

            @Override
            public void onNext(CacheSize size) {
                // emitCacheSize and emitCacheSizeRetry always emit a non-null CacheSize, so the
                // else branch only logs.
                if (size != null) {
                    progressDialog.dismiss();
                    AKeyDialog dialog = new AKeyDialog(context);
                    // The title shows the sum and the message its two parts; with appSize of 3 MB
                    // and logSize of 1 MB the title reports 4 MB.
                    dialog.setTitle(ResourceUtils.getString(context,
                            R.string.dialog_clearcache_total_size,
                            FileUtil.longSizeToStr(size.totalSize)));
                    String appSize = FileUtil.longSizeToStr(size.appSize);
                    String logSize = FileUtil.longSizeToStr(size.logSize);
                    dialog.setMessage(ResourceUtils.getString(context,
                            R.string.dialog_clearcache_end_tip, appSize, logSize));
                    dialog.setCanceledOnTouchOutside(true)
                            .setPositiveButton(ResourceUtils.getString(context, R.string.confirm),
                                    v -> confirmClear(dialog, progressDialog, v))
                            .setNegativeButton(ResourceUtils.getString(context, R.string.cancel),
                                    v -> cancelClear(dialog, v)).show();
                } else {
                    Log.w(TAG, "search result error when clean cache");
                }
            }
        };
        // Its result only matters when permission is missing: true leads to a runtime request, and
        // false closes the progress dialog without measuring.
        boolean handle = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),
                ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication.getAppName()),
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        boolean has = AkeyChatUtils.judgeThePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (has) {
            // Measuring runs on the io scheduler and results arrive on the main thread, where the
            // observer touches dialogs.
            Observable.create(SettingsActivity::emitCacheSize)
                    .observeOn(AndroidSchedulers.mainThread()).
                    subscribeOn(Schedulers.io()).subscribe(observer);
        } else if (handle) {
            RxPermissions r = getIBaseActivity().getRxPermissions();
            Observable<Boolean> permissionRequest;
            // From API 33 (Android 13), media access is requested through READ_MEDIA_IMAGES and
            // READ_MEDIA_VIDEO instead of READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionRequest = r.request(Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                permissionRequest = r.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // RxPermissions emits a single Boolean for a multi-permission request, true only when
            // every listed permission is granted.
            permissionRequest.subscribe(granted -> onStoragePermissionResult(observer, progressDialog, granted));
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Sums three folders into appSize and measures the log folder on its own, then emits one
     * CacheSize and completes; e.g. cache 2 MB, user root 5 MB, sandbox 1 MB and logs 3 MB give
     * appSize 8 MB and totalSize 11 MB.
     */
    private static void emitCacheSize(ObservableEmitter<CacheSize> e) throws Exception {
        ArrayList<String> ignoreListToDelete = new ArrayList<>();
        // Entries named by this list are left out of the global cache count; the other folders are
        // counted in full with a null list.
        ignoreListToDelete.add("ak-avatarUrl");
        long appSize = MessageManager.calculateFolderSize(FileUtil.getGlobalCachePath(),
                ignoreListToDelete);

        appSize += MessageManager.calculateFolderSize(FileUtil.getUserRootPath(), null);
        appSize += MessageManager.calculateFolderSize(FileUtil.getSandBoxPath(), null);
        long logSize = MessageManager.calculateFolderSize(FileUtil.getGlobalLogPath(), null);
        CacheSize size = new CacheSize();
        size.appSize = appSize;
        size.logSize = logSize;
        size.totalSize = appSize + logSize;
        e.onNext(size);
        e.onComplete();
    }

    /**
     * Same measurement as emitCacheSize, used when the measurement starts after a runtime
     * permission grant.
     */
    private static void emitCacheSizeRetry(ObservableEmitter<CacheSize> e) throws Exception {
        ArrayList<String> ignoreListToDelete = new ArrayList<>();
        ignoreListToDelete.add("ak-avatarUrl");
        long appSize = MessageManager.calculateFolderSize(FileUtil.getGlobalCachePath(),
                ignoreListToDelete);
        appSize += MessageManager.calculateFolderSize(FileUtil.getUserRootPath(), null);
        appSize += MessageManager.calculateFolderSize(FileUtil.getSandBoxPath(), null);
        long logSize = MessageManager.calculateFolderSize(FileUtil.getGlobalLogPath(), null);
        CacheSize size = new CacheSize();
        size.appSize = appSize;
        size.logSize = logSize;
        size.totalSize = appSize + logSize;
        e.onNext(size);
        e.onComplete();
    }

    /**
     * On a grant, it starts measuring with the shared observer, so the user sees the same confirm
     * dialog as on the direct path; a refusal only closes the progress dialog.
     */
    private static void onStoragePermissionResult(ApiObserver<CacheSize> observer, AKeyDialog progressDialog, Boolean granted) throws Exception {
        if (granted) {

                Observable.create(SettingsActivity::emitCacheSizeRetry)
                        .observeOn(AndroidSchedulers.mainThread()).
                        subscribeOn(Schedulers.io()).subscribe(observer);

        } else {
            progressDialog.dismiss();
        }

    }

    private void openChatSettings(View v) {
        Intent intent = new Intent();
        intent.setClass(context, ChatSettingActivity.class);
        startActivity(intent);
    }

    private void openSystemSettings(View v) {
        Intent intent = new Intent();
        intent.setClass(context, SystemSettingActivity.class);
        startActivity(intent);
    }

    private void onCleanCacheClick(View v) {
        showClearCacheDialog();
    }

    private void openChangeAccount(View v) {
        startActivity(new Intent(this, ChangeAccountActivity.class));
    }

    /**
     * Opens a fixed page through an ACTION_VIEW intent, so whichever app handles web links shows
     * it.
     */
    private void openProductIntro(View v) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("http://info.example/about.html"));
        startActivity(intent);
    }

    /**
     * Does nothing when no discover instance is stored for the current server id. Otherwise it
     * passes the text form of the entry selected by getBestAccessServerNetInfo to DebugActivity as
     * the "text" extra.
     */
    private void openServerNetDebug(View v) {
        AKCDiscoverInstance info = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(AccountManager2.getInstance().getServerId());
        if (info != null) {
            Intent intent = new Intent(this, DebugActivity.class);
            String serverNetInfo = info.getServer_net_info().get(info.getBestAccessServerNetInfo()).toString();
            intent.putExtra("text", serverNetInfo);
            startActivity(intent);
        }
    }

    private void openTestPage(View v) {
        startActivity(new Intent(this, AKTestActivity.class));
    }

    /**
     * Shows the installed version with no dot when there is no update data, when getUpgrade is 0,
     * or when needHideUpdatePop says to hide it. Otherwise it shows the target version with a dot
     * on the left.
     */
    private void updateVersionText(UpdateBean updateBean) {
        if (updateBean == null || updateBean.getUpgrade() == 0 || AccountManager2.getInstance().needHideUpdatePop(updateBean)) {
            versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version), AccountManager2.getInstance().getBigVersion()));
            versionText.setCompoundDrawables(null, null, null, null);
        } else {
            String version = updateBean.getTargetVersion();
            versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_new_version),
                    UpdateManager.Companion.getInstance().getBigVersion(version)));
            Drawable drawable = this.getResources().getDrawable(R.drawable.shape_update_dot);
            // setCompoundDrawables draws using the drawable's own bounds, so without setBounds the
            // dot would have zero size and not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            versionText.setCompoundDrawablePadding(ValueConvertUtils.dip2px(8f));
            versionText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    private void openMessageNotice(View v) {
        startActivity(new Intent(this, MessageNoticeSettingActivity.class));
    }

    /**
     * The URL comes from AKCAppConfiguration, read once in init and captured by the click
     * listener.
     */
    private void openInformationOne(String informationOne, View v) {
        AkeyChatUtils.startWebActivity(informationOne, SettingsActivity.this);
    }

    private void openInformationTwo(String informationTwo, View v) {
        AkeyChatUtils.startWebActivity(informationTwo, SettingsActivity.this);
    }

    /**
     * Kept as fields so listeners and event handlers can reach them after init; feedbackView is
     * toggled again by CustomServiceChangedEvent.
     */
    private View backButton;
    private View privacySettingText;
    private View securitySettingText;
    private View chatSettingText;
    private View systemSettingText;
    private View uploadBugView;
    private View feedbackView;
    private void onBackClick(View v) {
        finish();
    }

    /**
     * Delegates the exit confirmation and logout to AkeyChatUtils, passing the exit button label
     * as the text.
     */
    private void onLogoutClick(View v) {
        AkeyChatUtils.handleExitProgress(this, getIBaseActivity(),
                ResourceUtils.getString(context, R.string.settings_exit_btn),
                false);
    }

    private void openAbout(View v) {
        Intent intent = new Intent();
        intent.setClass(context, AboutAPPActivity.class);
        startActivity(intent);
    }

    private void openPrivacySetting(View v) {
        Intent intent = new Intent();
        intent.setClass(context, PrivacySettingActivity.class);
        startActivity(intent);
    }

    /**
     * Opens a single chat with the JID that StringUtils builds from the name "customerservice".
     */
    private void openFeedback(View v) {
        AkeyChatUtils.startChatActivity(SettingsActivity.this, StringUtils.getJidByName("customerservice"), null,
                "single", null);
    }

    private void openSecuritySetting(View v) {
        Intent intent = new Intent();
        intent.setClass(context, SecuritySettingActivity.class);
        startActivity(intent);
    }

    /**
     * Filled only by the emit methods; totalSize is always appSize plus logSize.
     */
    public static class CacheSize {
        long totalSize;
        long appSize;
        long logSize;
    }

    /**
     * Runs on the io scheduler. It deletes the contents of the cache, user root and log folders
     * but keeps the folders themselves, and removes the sandbox path as a whole. Unlike the size
     * count, no entry is skipped here.
     */
    private static void clearAllCaches(ObservableEmitter<String> e) throws Exception {
        File[] appCacheFiles = new File(FileUtil.getGlobalCachePath()).listFiles();
        for (File temp : appCacheFiles) {
            FileUtil.deleteFile(temp);
        }
        File[] appUserFiles = new File(FileUtil.getUserRootPath()).listFiles();
        for (File temp : appUserFiles) {
            FileUtil.deleteFile(temp);
        }
        File[] logFiles = new File(FileUtil.getGlobalLogPath()).listFiles();
        for (File temp : logFiles) {
            FileUtil.deleteFile(temp);
        }
        FileUtil.deleteFile(FileUtil.getSandBoxPath());
        // Clears the master key held in memory after its sandbox files are gone.
        MasterKeyManager.getInstance().setMasterkey(null);
        // Recreates the user data folder for the current username, since the user root was just
        // emptied and later writes expect it.
        FileUtil.initUserDataFolder(AccountManager2.getInstance().getUsername(), false);
        e.onNext("success");
        // keep the finished view visible before the dialog is dismissed
        SystemClock.sleep(2000);
        e.onComplete();
    }

    /**
     * Clears Glide's bitmaps first, on the main thread, before their files are deleted. It then
     * reuses progressDialog with a deleting view until clearAllCaches reports back.
     */
    private void clearCacheWithProgress(AKeyDialog progressDialog) {
        GlideImageManager.getInstance().clearBitmap();

        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        View           mView    = inflater.inflate(R.layout.dialog_progressbar_hor, null);
        TextView title = mView.findViewById(R.id.progressbar_title);
        TextView is_doing_something = mView.findViewById(R.id.progressbar_is_doing_something);
        title.setText(ResourceUtils.getString(context, R.string.clear_cache));
        is_doing_something.setText(ResourceUtils.getString(context, R.string.dialog_processbar_delete));
        progressDialog.setView(mView).setCanceledOnTouchOutside(false).show();
        ApiObserver<String> observer = new ApiObserver<String>() {
            @Override
            public void onComplete() {
                // Runs after the pause in clearAllCaches, so the finished view stays visible
                // before the dialog closes.
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                // Any failure, such as a delete error, closes the dialog and logs; nothing is
                // retried.
                e.printStackTrace();
                progressDialog.dismiss();
                Log.e(TAG, "remove cache error when clear cache");
            }

            @Override
            public void onNext(String success) {
                // Replaces the progress view with the finished layout and lets an outside touch
                // close the dialog early.
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.dialog_clearcache, null);
                progressDialog.setCanceledOnTouchOutside(true).setView(view);
            }
        };
        Observable.create(SettingsActivity::clearAllCaches)
                .observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.io()).subscribe(observer);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, hence before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A non-null state means the system recreated the activity; it is closed without building
        // views, and mAbnormalStart tells onDestroy that no wait dialog was shown.
        if (savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
            return;
        } else {
            mAbnormalStart = false;
        }
        setContentView(R.layout.settings);
        init();
        initData();
    }

    private void initData() {
    }

    private  void init() {
        doNotRefreshTitle = true;
        // Registers for events before any upload can start, so progress and result events are not
        // missed; onDestroy unregisters.
        EventBus.getDefault().register(this);
        backButton = findViewById(R.id.tv_title_back);
        uploadBugView = findViewById(R.id.upload_bug);
        backButton.setOnClickListener(this::onBackClick);
        findViewById(R.id.logout_btn).setOnClickListener(this::onLogoutClick);
        aboutAsimText = (TextView) findViewById(R.id.about_asim_txt);
        aboutAsimText.setText(String.format(ResourceUtils.getString(context, R.string.about), AKApplication.getAppName()));
        findViewById(R.id.ll_about_asim).setOnClickListener(this::openAbout);
        versionText = findViewById(R.id.tv_setting_asim_version);
        versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version), AccountManager2.getInstance().getBigVersion()));
        versionText.setCompoundDrawables(null, null, null, null);
        privacySettingText = findViewById(R.id.privacy_setting_txt);
        privacySettingText.setOnClickListener(this::openPrivacySetting);
        feedbackView = findViewById(R.id.feedback_asim_txt);
        feedbackView.setOnClickListener(this::openFeedback);
        // The feedback row appears only when custom service is supported and normal feedback is
        // not.
        if (AccountManager2.getInstance().isSupportCustomService() && !AccountManager2.getInstance().supportNormalFeedback()) {
            feedbackView.setVisibility(View.VISIBLE);
        } else {
            feedbackView.setVisibility(View.GONE);
        }
        securitySettingText = findViewById(R.id.security_setting_txt);
        securitySettingText.setOnClickListener(this::openSecuritySetting);

        chatSettingText = findViewById(R.id.chat_set_txt);
        chatSettingText.setOnClickListener(this::openChatSettings);

        systemSettingText = findViewById(R.id.system_set_txt);
        systemSettingText.setOnClickListener(this::openSystemSettings);

        findViewById(R.id.clean_cache).setOnClickListener(this::onCleanCacheClick);

        uploadBugView.setVisibility(View.VISIBLE);
        // throttleFirst keeps the first tap and drops further taps within one second, so quick
        // repeats do not start several uploads.
        RxView.clicks(uploadBugView)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new ApiObserver<Object>() {
                    @Override
                    public void onNext(Object value) {
                        // Shows the wait dialog on the UI thread. On success it is dismissed by
                        // the UploadLogSuccessEvent or UploadLogFailedEvent handlers, not by this
                        // observer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getIBaseActivity().showPGDialog(R.string.please_wait);
                            }
                        });
                        // The empty string only triggers the map, so uploadLog runs once on the io
                        // scheduler; any exception it throws reaches onError below.
                        Observable.just("")
                                .map(SettingsActivity::uploadLog)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ApiObserver<Object>() {
                                    @Override
                                    public void onNext(Object o) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Only the error path dismisses the wait dialog here; the
                                        // success path leaves that to the upload events.
                                        Log.i(TAG, "uploadLogFile error is " + e.getMessage());
                                        getIBaseActivity().dismissPGDialog();
                                        e.printStackTrace();
                                    }
                                });
                    }
                });
        findViewById(R.id.changeAccount).setOnClickListener(this::openChangeAccount);
        View aboutBoxtalk = findViewById(R.id.about_boxtalk);
        aboutBoxtalk.setVisibility(View.VISIBLE);
        aboutBoxtalk.setOnClickListener(this::openProductIntro);
        View serverNetDebug = findViewById(R.id.serverNetDebug);
        // Both the server network row and the test row are shown only when the app configuration
        // allows them, and get click listeners only then.
        if (AKCAppConfiguration.INSTANCE.canShowAccessInfo()) {
            serverNetDebug.setVisibility(View.VISIBLE);
            serverNetDebug.setOnClickListener(this::openServerNetDebug);
        } else {
            serverNetDebug.setVisibility(View.GONE);
        }
        View utest = findViewById(R.id.utest);
        if (AKCAppConfiguration.INSTANCE.canShowTest()) {
            utest.setVisibility(View.VISIBLE);
            utest.setOnClickListener(v -> openTestPage(v));
        } else {
            utest.setVisibility(View.GONE);
        }
        // Bound to this activity's lifecycle, so updateVersionText receives each update value only
        // while the activity is active and stops after destroy.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, this::updateVersionText);
        findViewById(R.id.setPush).setOnClickListener(this::openMessageNotice);
        String informationOne = AKCAppConfiguration.INSTANCE.informationOne();
        String informationTwo = AKCAppConfiguration.INSTANCE.informationTwo();
        findViewById(R.id.information_self).setOnClickListener(v -> openInformationOne(informationOne, v));
        findViewById(R.id.information_other).setOnClickListener(v -> openInformationTwo(informationTwo, v));
    }

    /**
     * Returns its input unchanged so the map has a value to emit; it exists to run the upload
     * inside the stream.
     */
    private static Object uploadLog(String s) throws Exception {
        FileUtil.uploadLogFile("manual");
        return s;
    }

    @Override
    public void onDestroy() {
        // After an early finish in onCreate, no wait dialog was ever shown, so dismissing is
        // skipped.
        if (!mAbnormalStart) {
            getIBaseActivity().dismissPGDialog();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Resets the row to the installed version and removes the update dot, as updateVersionText
     * does when no upgrade is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VersionRefreshEvent event) {
        versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version), AccountManager2.getInstance().getBigVersion()));
        versionText.setCompoundDrawables(null, null, null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadLogSuccessEvent event) {
        // Closes the progress dialog if one is open, then the wait dialog, before showing the
        // success hint.
        if (logUploadDialog != null) {
            logUploadDialog.dismiss();
            logUploadDialog = null;
        }
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.up_log_success));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadProgressEvent event) {
        // The first progress event only builds and shows the dialog and does not apply its
        // percent; each later event sets the bar's progress.
        if (logUploadDialog == null) {
            logUploadDialog = new AKeyDialog(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View           myView   = inflater.inflate(R.layout.download_progress_layout, null);
            progressBar = myView.findViewById(R.id.number_progress_bar);
            TextView tvDownloadTitle = myView.findViewById(R.id.download_title);
            tvDownloadTitle.setText(ResourceUtils.getString(context, R.string.up_log_to_qiniu));
            logUploadDialog.setContentView(myView).setCanceledOnTouchOutside(false).show();
        } else {
            progressBar.setProgress(event.getPrecent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadLogFailedEvent event) {
        // Same cleanup as on success, then shows the failure hint; the null reset lets a later
        // upload build a new dialog.
        if (logUploadDialog != null) {
            logUploadDialog.dismiss();
            logUploadDialog = null;
        }
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.up_log_failed));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CustomServiceChangedEvent event) {
        // Recomputes the feedback row's visibility whenever the custom service setting changes.
        if (AccountManager2.getInstance().isSupportCustomService() && !AccountManager2.getInstance().supportNormalFeedback()) {
            feedbackView.setVisibility(View.VISIBLE);
        } else {
            feedbackView.setVisibility(View.GONE);
        }
    }
}
