/*
 * Drives the account security settings screen: passcode on and off, app lock mode, auto-close,
 * Bluetooth ABKey scanning, the security phone, the AKey and ABKey device lists and, in the "wxt"
 * flavor, a safety card. A switch change either uploads a setting through AccountManager2 and then
 * saves it, or reloads the stored config and restores the switch. Other actions start a child
 * screen whose result comes back through onActivityResult, keyed by request code (40 to 44 and
 * 56). Background work reaches the screen through EventBus handlers, a broadcast receiver that is
 * live between onResume and onPause, and ASCKeyStateListener callbacks. Most of these paths end in
 * refreshSecurityViews and refreshAKeyLists, which re-read manager state into views that init has
 * already looked up.
 */
package ak.im.ui.activity.settings;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.module.User;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import app.im.task.UnbindAKeyTask2;
import ak.im.ui.activity.ModifyPasswordActivity;
import ak.im.ui.activity.ModifyPwdCalculator;
import ak.im.ui.activity.PwdValidDateActivity;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.ui.view.AKeyDeviceAdapter;
import ak.im.ui.view.AKeyListAdapter;
import ak.im.ui.view.LockModeAdapter;
import ak.im.ui.view.MenuDialog;
import ak.im.ui.view.UniqueFocusLine;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.smack.UnbindPhoneSmsRequester;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.SetLockModeFailedEvent;
import ak.im.event.MineRefreshEvent;
import ak.im.event.OptionFlagHolder;
import ak.im.event.AKeyBindRecreateEvent;
import ak.im.event.SecurityPhoneChangedEvent;
import ak.im.event.TextValue;
import ak.im.event.SecModeHideRestoreEvent;
import ak.im.event.UserRank;

import ak.im.R;
import ak.im.res.ActionConstants;

import app.network.NetworkUtils;
import ak.im.utils.RxTransformers;

import java.util.ArrayList;
import java.util.List;

import ak.im.modules.akey.ASCKeyStatusChecker;
import ak.im.modules.akey.ASCKeyStateListener;
import ak.im.event.AscKeyRefreshEvent;

import ak.im.net.ApiObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.config.FlavorConfig;
import ak.im.modules.akey.KeyManagerHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ASCKeyStateListener so that the ASCKeyStatusChecker created in initAscKey can report
 * the safety-card state straight into this screen.
 */
@SuppressLint("ResourceAsColor")
public class SecuritySettingActivity extends SlideBaseActivity implements ASCKeyStateListener{

    /**
     * Scan progress indicator; its background is cast to AnimationDrawable when the animation
     * starts or stops, so the layout has to give it an animation-list background or the cast
     * throws.
     */
    private ImageView scanProgressImage;

    protected RelativeLayout bindingPhoneLayout;


    private TextView phoneNumberText;
    private ImageView bindingPhoneImage;

    /**
     * Row holding the auto-close switch; refreshSecurityViews sets its visibility from AKey
     * binding, ABKey binding and plain-mode support.
     */
    private View autoCloseLine;

    private AKSwitchBtn secModeHideSwitch;
    private AKSwitchBtn passcodeSwitch;
    private AKSwitchBtn autoCloseSwitch;
    private AKSwitchBtn abkeyScanSwitch;
    private TextView lockModeText;
    private TextView resetAKeyText;
    private TextView titleBackText;
    private TextView akeyListTips;
    private LinearLayout calculatorLayout;

    private UniqueFocusLine calculatorLine;
    /**
     * Set to this in init and handed to AKeyManager dialogs and UnbindAKeyTask2.
     */
    private Context activityContext;

    private AKeyDialog aKeyDialog = null;

    /**
     * Time in ms of the last passcode-driven key operation started from onActivityResult;
     * onAKeyItemClicked drops taps within 1500 ms of it. Example: set at 10000, a tap at 11200 is
     * dropped (1200 < 1500), while one at 11600 goes through.
     */
    private long lastClickTime = 0L;
    private ListView deviceListView = null;
    private ListView abkeyListView = null;
    private AKeyListAdapter aKeyListAdapter = null;
    private AKeyDeviceAdapter abKeyAdapter = null;
    /**
     * Both lists are replaced, not edited, by refreshAKeyLists, and the adapters receive the new
     * list through refreshList.
     */
    private List<AKey> aKeyList = new ArrayList<>();
    private List<ABKey> abKeyList = new ArrayList<>();
    /**
     * Read once from the "recraete_flag" intent extra; when true, a successful binding posts
     * AKeyBindRecreateEvent.
     */
    private boolean recreateFlag;
    /**
     * Created in onSendUnbindSms; dismissed when the SmsCodeEvent arrives or in onDestroy.
     */
    private ProgressDialog progressDialog;
    private TextView ascSnText;
    private ImageView ascImage;
    private LinearLayout ascKeyLayout;
    /**
     * Stays null unless initAscKey runs (the "wxt" flavor), which is why refreshStatus checks it.
     */
    private ASCKeyStatusChecker ascKeyCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is restoring this screen; it is closed instead, and
        // mAbnormalStart tells onDestroy to skip dismissing dialogs that were never created.
        if(savedInstanceState != null) {
            Log.d("SecuritySettingActivity","savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
            return;
        } else {
            mAbnormalStart = false;
        }
        setContentView(R.layout.security_settings);
        if(UserManager.getInstance().getUserMe() == null) finish();
        Intent intent = getIntent();
        if(intent!=null)
            recreateFlag = intent.getBooleanExtra("recraete_flag", false);
        // The default key check and the binding judgement of the working key run before init, so
        // the views are built from state read after these calls.
        AKeyManager.getInstance().checkDefaultASKey(true);
        setupDefaults();
        AKeyManager.getInstance().judgeAKeyBinding(AKeyManager.getInstance().getWorkingAKey());
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onDestroy() {
        // The KeyManagerHolder instance is told to release its state whenever this screen is
        // destroyed, the abnormal-start path included.
        KeyManagerHolder.Companion.getInstance().onDestroy();
        if(!mAbnormalStart) {
            if (aKeyDialog != null) aKeyDialog.dismiss();
            if (progressDialog != null) progressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on an EventBus background thread because the SMS request is made synchronously here;
     * posted by onSendUnbindSms. The result is null on failure, "success" on success, or an error
     * text, and it is forwarded with the request id to the main-thread handler below.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SmsCodeRequestEvent event){
        String err = UnbindPhoneSmsRequester.getSmsCodeForUnBindSecurityPhone();
        if(err == null)
            Log.d("SecuritySettingActivity","get unbind security phone  sms code failed ...");
        else if(err.equals("success"))
            Log.d("SecuritySettingActivity","get unbind security phone  sms code success ");
        else
            Log.d("SecuritySettingActivity","error happen :"+err);
        EventBusUtils.sendEvent(new SmsCodeEvent(err, UnbindPhoneSmsRequester.getResult_reqId()));
    }


    /**
     * Ends the unbind-SMS flow. The progress dialog is always dismissed; then null shows the
     * server-error toast, "success" opens UnBindIngPhoneActivity carrying the request id, and any
     * other text is shown as the toast itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SmsCodeEvent event){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        String err = event.getResult();
        if(err==null){
            getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);
        } else if("success".equals(err)) {
            getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
            Intent intent = new Intent();
            intent.setClass(context, UnBindIngPhoneActivity.class);
            intent.putExtra("unbind_getsms_reqId",event.getReqId());
            startActivity(intent);
        } else {
            Toast.makeText(context,event.getResult(),Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OptionFlagHolder event) {
        // Option 1 carries the state of the switch that hides the security-mode switch; other
        // option values are ignored here.
        if (event.getmOption() == 1) {
            secModeHideSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextValue textValue) {
        // The text field serves as the event type: scan start and stop drive the progress
        // animation, and a Bluetooth close also hides and empties the ABKey list.
        String evtType = textValue.text;
        if("type_abkey_scan_start".equals(evtType)) startScanAnimation();
        else if("type_abkey_scan_stop".equals(evtType)) stopScanAnimation();
        else if("type_abkey_bluetooth_close".equals(evtType)) {
            stopScanAnimation();
            abkeyListView.setVisibility(View.GONE);
            abKeyAdapter.clear(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityPhoneChangedEvent event){
        // A changed security phone affects both the phone row and whether the reset-AKey entry is
        // active.
        updateSecurityPhoneView();
        updateResetAKeyState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetLockModeFailedEvent evt) {
        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
        lockModeText.setText(getLockModeText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AscKeyRefreshEvent event){
        // Re-queries the safety-card state; this does nothing when ascKeyCallback was never
        // created.
        refreshStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineRefreshEvent event){
        // Plain-mode support can change elsewhere, so the visibility of the reset entry is
        // re-evaluated.
        updatePlainModeVisibility();
    }

    private void setupDefaults() {
    }

    /**
     * Opens PasscodeActivity with nEvt as the request code, so its result lands in the matching
     * case of onActivityResult; nVerifyType is passed through as verify_type_key. Request code 41
     * also marks the screen as opening a passcode, e.g. closePasscode calls (41, 0x100) when the
     * passcode is currently off.
     */
    public void showPasscodeInputView(int nEvt, int nVerifyType) {
        Intent it = new Intent(this, PasscodeActivity.class);
        it.putExtra("verify_type_key", nVerifyType);
        if(41 == nEvt) it.putExtra("open_passcode","open");
        startActivityForResult(it, nEvt);
    }

    private void startScanAnimation() {
        scanProgressImage.setVisibility(View.VISIBLE);
        ((AnimationDrawable)scanProgressImage.getBackground()).start();
        Log.e("SecuritySettingActivity", "startScanProgressAnimation");
    }

    private void stopScanAnimation() {
        ((AnimationDrawable)scanProgressImage.getBackground()).stop();
        scanProgressImage.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SecuritySettingActivity", "check-blue-tooth-shield-on resume");
        // Restarts ABKey scanning, listens for key-list and security-state broadcasts while
        // visible, and redraws everything, since child screens started from here may have changed
        // keys, passcode or phone.
        AKeyManager.getInstance().autoScanABKey();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.ACTION_AKEY_LIST_CHANGED);
        filter.addAction(ActionConstants.ACTION_ABKEY_LIST_CHANGED);
        filter.addAction(ActionConstants.ACTION_SECURITY_STATE_CHANGED);
        AkeyChatUtils.registerNewReceiver(this, this.aKeyReceiver, filter);
        refreshSecurityViews();
        refreshAKeyLists();
        updateSecurityPhoneView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is registered once for each time
        // the screen comes to the front.
        unregisterReceiver(this.aKeyReceiver);
    }

    /**
     * Without plain-mode support the phone, passcode, Bluetooth and reset rows are hidden; without
     * SMS service the phone row and reset entry are hidden. init calls updatePlainModeVisibility
     * afterwards, which sets resetAKeyText visibility again from plain-mode support alone.
     */
    private void hideUnsupportedViews() {
        if(!AccountManager2.getInstance().isSupportPlainMode()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            this.autoCloseLine.setVisibility(View.GONE);
            findViewById(R.id.sec_mode_switch_hide_line).setVisibility(View.GONE);
            findViewById(R.id.passcode_layout).setVisibility(View.GONE);
            bindingPhoneLayout.setVisibility(View.GONE);
            findViewById(R.id.abkey_device_list).setVisibility(View.GONE);
            this.resetAKeyText.setVisibility(View.GONE);

            findViewById(R.id.bluetooth_layout).setVisibility(View.GONE);
        }
        if(false == AccountManager2.isSupportSmsService()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            this.resetAKeyText.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view and wires click handlers, so setContentView must already have run.
     * Switch states are set before their listeners are attached in bindSwitchListeners, and the
     * device lists are filled from AKeyManager before their adapters are attached.
     */
    private void init() {
        activityContext = this;
        findViewById(R.id.cancellation).setOnClickListener(this::openCancellation);
        this.autoCloseLine = findViewById(R.id.sec_mode_auto_close_line);
        this.scanProgressImage = findViewById(R.id.abkey_scan_progress);
        this.titleBackText = findViewById(R.id.tv_title_back);
        this.titleBackText.setOnClickListener(this::onBackClicked);
        this.akeyListTips = findViewById(R.id.akey_list_tips);

        this.passcodeSwitch = findViewById(R.id.sec_mode_passcode_btn);
        this.abkeyScanSwitch = findViewById(R.id.abkey_scan_switch);
        this.autoCloseSwitch = findViewById(R.id.sec_mode_auto_close_bt);
        findViewById(R.id.tv_security).setSelected(true);
        this.secModeHideSwitch = findViewById(R.id.sec_mode_switch_hide_tbn);
        this.lockModeText = findViewById(R.id.app_lock_mode_now_text);
        this.calculatorLayout = findViewById(R.id.ll_axt_calculator);
        this.calculatorLine = findViewById(R.id.ui_axt_calculator);
        this.calculatorLine.setOnClickListener(this::openCalculator);
        View line_lock_mode = findViewById(R.id.app_lock_line);
        TextView validDay = findViewById(R.id.tv_pwd_valid_date);
        validDay.setOnClickListener(this::openPwdValidDate);

        resetAKeyText = findViewById(R.id.reset_akey_and_password);
        // Gives the reset entry its default handler; updateResetAKeyState may later replace it
        // with the bind-phone prompt.
        bindResetAKeyClick();
        lockModeText.setText(getLockModeText());
        line_lock_mode.setOnClickListener(this::onLockModeClicked);
        bindSwitchListeners();
        TextView modify_pwd = findViewById(R.id.tv_modify_pwd);
        modify_pwd.setOnClickListener(this::openModifyPassword);

        this.bindingPhoneLayout = findViewById(R.id.binding_phone_layout);
        findViewById(R.id.binding_phonenumber).setSelected(true);
        this.bindingPhoneLayout.setOnClickListener(this::onBindingPhoneClicked);
        phoneNumberText = findViewById(R.id.phonenumber_text);
        bindingPhoneImage = findViewById(R.id.binding_phone_img);
        // The initial list holds all AKey devices; refreshAKeyLists later replaces it with only
        // the available ones.
        this.aKeyList = AKeyManager.getInstance().getAllAKeyDevices();
        this.deviceListView = findViewById(R.id.device_list);
        ascSnText = findViewById(R.id.tv_asc_sn);
        ascImage = findViewById(R.id.img_asc);
        ascKeyLayout = findViewById(R.id.layout_ascKey);
        this.aKeyListAdapter = new AKeyListAdapter(context, aKeyList);
        this.deviceListView.setAdapter(this.aKeyListAdapter);
        this.deviceListView.setOnItemClickListener(this::onAKeyItemClicked);

        this.abKeyList = AKeyManager.getInstance().getAllABKey();
        this.abkeyListView = findViewById(R.id.abkey_device_list);
        this.abKeyAdapter = new AKeyDeviceAdapter(context, this.abKeyList);
        this.abkeyListView.setAdapter(this.abKeyAdapter);
        this.abkeyListView.setOnItemClickListener(this::onABKeyItemClicked);
        hideUnsupportedViews();
        // Safety-card support is set up only in the "wxt" flavor; elsewhere ascKeyLayout gets no
        // click handler and ascKeyCallback stays null.
        if (FlavorConfig.isFlavor("wxt"))
        initAscKey();
        // Runs last, so its plain-mode decision is what finally sets resetAKeyText visibility.
        updatePlainModeVisibility();
    }

    /**
     * The callback reports the safety-card state through the ASCKeyStateListener methods below.
     */
    private void initAscKey() {
        // The click leads to the bind or unbind confirmation; it is the only way into the
        // safety-card flows that call ascKeyCallback without a null check.
        this.ascKeyLayout.setOnClickListener(this::onSafetyCardClicked);
        ascKeyCallback = ASCKeyStatusChecker.newInstance(this);
        // Draws the initial card state straight away through one of the listener callbacks.
        refreshStatus();
    }

    private void refreshStatus() {
        if (ascKeyCallback != null) ascKeyCallback.refreshCurrentStatus();
    }

    /**
     * The next five methods are ASCKeyStateListener callbacks, one per safety-card state. Each one also
     * redraws the AKey list from the current aKeyList.
     */
    @Override
    public void unBindingOnline() {
        this.ascKeyLayout.setVisibility(View.VISIBLE);
        this.ascSnText.setText(ResourceUtils.getString(context, R.string.asck_unbind));
        this.ascImage.setImageResource(R.drawable.ic_sckey_gray);
        aKeyListAdapter.refreshList(aKeyList);
    }

    @Override
    public void unBindingOffline() {
        this.ascKeyLayout.setVisibility(View.GONE);
        aKeyListAdapter.refreshList(aKeyList);
    }

    @Override
    public void bindingOffline() {
        this.ascKeyLayout.setVisibility(View.VISIBLE);
        this.ascSnText.setText(ResourceUtils.getString(context, R.string.asck_insert_safetycard));
        this.ascImage.setImageResource(R.drawable.ic_sckey_green);
        aKeyListAdapter.refreshList(aKeyList);
    }

    @Override
    public void bindingOnLineDiff() {
        this.ascKeyLayout.setVisibility(View.VISIBLE);
        this.ascSnText.setText(ResourceUtils.getString(context, R.string.asck_insert_safetycard));
        this.ascImage.setImageResource(R.drawable.ic_sckey_green);
        aKeyListAdapter.refreshList(aKeyList);
    }

    @Override
    public void bindingOnline() {
        this.ascKeyLayout.setVisibility(View.VISIBLE);
        this.ascSnText.setText(ResourceUtils.getString(context, R.string.asck_open));
        this.ascImage.setImageResource(R.drawable.ic_sckey_green);
        aKeyListAdapter.refreshList(aKeyList);
    }

    /**
     * Each switch receives its stored value before its listener is attached, so setting the
     * initial state cannot start an upload.
     */
    private void bindSwitchListeners() {
        this.autoCloseSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isSecurityAutoClose());
        this.autoCloseSwitch.setOnCheckedChangeListener(this::onAutoCloseChanged);
        this.passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeEnabled());
        this.passcodeSwitch.setOnCheckedChangeListener(this::onPasscodeSwitchChanged);
        this.abkeyScanSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isScanABKey());
        this.abkeyScanSwitch.setOnCheckedChangeListener(this::onAbkeyScanChanged);
        secModeHideSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isSecModeSwitchHide());
        secModeHideSwitch.setOnCheckedChangeListener(this::onSecModeHideChanged);
    }

    /**
     * The new value is written locally first and then uploaded under "securityModeAutoClose";
     * handleAutoCloseResult either persists it or rolls it back.
     */
    private void onAutoCloseChanged(CompoundButton compoundBtn, boolean isChecked) {
        AccountManager2.getInstance().setSecurityAutoClose(this.autoCloseSwitch.isChecked());
        AccountManager2.getInstance().uploadSecurityConfig((result) -> handleAutoCloseResult(result), "securityModeAutoClose");
    }

    /**
     * On success the local value is saved. On failure the stored config is reloaded, dropping the
     * unsaved change, and the switch is reset from the reloaded value.
     */
    private void handleAutoCloseResult(boolean result) {
        if(result) {
            AccountManager2.getInstance().saveSecurityConfig();
        } else {
            AccountManager2.getInstance().loadSecurityConfig();
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
            autoCloseSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isSecurityAutoClose());
        }
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Maps the chosen item to a lock mode. modeNormal (ABKey lock) needs a bound ABKey and
     * scanning turned on; otherwise a hint is shown and nothing changes. modeNormal gives 0 and
     * modeSingle gives 1. modeFace only closes the menu. Any other item, such as the one labelled
     * with the close text, keeps the default 3.
     */
    private void onLockMenuItemClicked(List lockList, MenuDialog menu, AdapterView parent, View view, int position, long id) {
        LockModeAdapter.LockModeItem lockMode = (LockModeAdapter.LockModeItem) lockList.get(position);
        if (lockMode.mode == LockModeAdapter.LockModeItem.modeNormal) {
            if (!AKeyManager.getInstance().isBindABKey()) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.abkey_lock_switch_error));
                menu.dismiss();
                return;
            }
            if (!AccountManager2.getInstance().isScanABKey()) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.abkey_hint_open_scan_switch));
                menu.dismiss();
                return;
            }
        }
        // 3 is what reaches applyLockMode for items not matched below.
        int mode = 3;
        if (lockMode.mode == LockModeAdapter.LockModeItem.modeNormal) {
            mode = 0;
        } else if (lockMode.mode == LockModeAdapter.LockModeItem.modeSingle) {
            mode = 1;
        } else if (lockMode.mode == LockModeAdapter.LockModeItem.modeFace) {
            menu.dismiss();
            return;
        }
        applyLockMode(mode);
        menu.dismiss();
    }

    /**
     * startModifiedLock decides whether it takes over the change, and only when it returns false
     * does this method act itself: mode 0 turns the ABKey lock on and relabels, and mode 1 opens
     * pattern setup. Other modes, e.g. 3, are left entirely to startModifiedLock.
     */
    private void applyLockMode(int targetMode) {
        boolean startFlag = AKeyManager.getInstance().startModifiedLock(targetMode, this);
        Log.i("SecuritySettingActivity","isStart "+startFlag);
        switch (targetMode) {
            case 0:
                if (!startFlag) {
                    AccountManager2.getInstance().openABKeyLockSwitch();
                    this.lockModeText.setText(getLockModeText());
                }
                break;
            case 1:
                if (!startFlag)
                    AKeyManager.startSetPatternActivity(this);
                break;
        }
    }

    /**
     * Label for the stored lock mode: 0 gives the ABKey text, 1 the pattern text, and any other
     * value, e.g. 3, the close text.
     */
    private String getLockModeText() {
        String strText = ResourceUtils.getString(context, R.string.app_lock_close);
        switch (AccountManager2.getInstance().getLockMode()) {
            case 0:
                strText = ResourceUtils.getString(context, R.string.app_lock_abk);
               break;
            case 1:
                strText = ResourceUtils.getString(context, R.string.app_lock_pattern);
               break;
        }
        return strText;
    }

    private void onLockModeClicked(View v) {
        showLockModeMenu();
    }

    /**
     * Builds a three-item menu. onLockMenuItemClicked acts on each item's mode, not its position;
     * the modeFace item, labelled with the cancel text, only closes the menu.
     */
    private void showLockModeMenu() {
        MenuDialog menu = new MenuDialog(this);
        List lockList = new ArrayList();
        ResourceUtils.getString(context, R.string.app_lock_abk);
        String strPattern = ResourceUtils.getString(context, R.string.app_lock_pattern);
        String strClose = ResourceUtils.getString(context, R.string.app_lock_close);
        String strFace = ResourceUtils.getString(context, R.string.cancel);
        lockList.add(new LockModeAdapter.LockModeItem(LockModeAdapter.LockModeItem.modeSingle, strPattern));
        lockList.add(new LockModeAdapter.LockModeItem(LockModeAdapter.LockModeItem.modeGesture, strClose));
        lockList.add(new LockModeAdapter.LockModeItem(LockModeAdapter.LockModeItem.modeFace, strFace));
        menu.setAdapter(new LockModeAdapter(lockList, this));
        menu.setOnItemClickListener((parent, view, position, id) -> {this.onLockMenuItemClicked(lockList, menu, parent, view, position, id);});
        menu.show();
    }

    /**
     * With no user or an empty security phone, the unbound state is shown; otherwise the number is
     * formatted using the country codes matched from it.
     */
    private void updateSecurityPhoneView() {
        User me = UserManager.getInstance().getUserMe();
        if((me == null) || (TextUtils.isEmpty(me.getSecurityPhone()))) {
            phoneNumberText.setText(ResourceUtils.getString(this, R.string.not_bind));
            bindingPhoneImage.setImageResource(R.drawable.ic_user_unselect);
        } else {
            phoneNumberText.setVisibility(View.VISIBLE);
            {
                List<String> countryCodeList = AccountManager2.getInstance().getCountryBeanByPhone(me.getSecurityPhone());
                phoneNumberText.setText(AkeyChatUtils.newShowPhone(me.getSecurityPhone(), countryCodeList));
            }
            bindingPhoneImage.setImageResource(R.drawable.ic_user_selected);
        }
    }

    /**
     * Tapping the row toggles the binding. With a phone bound it asks to confirm an unbind by SMS;
     * without one it opens BindIngPhoneActivity under request 44, whose result stores the new
     * phone.
     */
    private void onBindingPhoneClicked(View v) {
        if(!TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
            View curFocus = getCurrentFocus();
            if(curFocus != null) hideKeyboard(curFocus.getWindowToken());
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.set_unbind_security_phone_tips),
                    this::onSendUnbindSms, this::onCancelUnbind);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, BindIngPhoneActivity.class);
            startActivityForResult(intent, 44);
        }
    }

    /**
     * Starts the unbind SMS request. A non-cancellable progress dialog holds the screen until the
     * SmsCodeEvent handler dismisses it, and the request itself runs in onEventAsync on a
     * background thread.
     */
    private void onSendUnbindSms(View v) {
        getIBaseActivity().dismissAlertDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(ResourceUtils.getString(context, R.string.get_smscode_for_securityPhone));
        progressDialog.setCancelable(false);
        AutoSizeUtils2.cancelAutoSize(this);
        progressDialog.show();
        EventBus.getDefault().post(new SmsCodeRequestEvent());
    }

    private void onCancelUnbind(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * With no window token there is nothing to hide from.
     */
    private void hideKeyboard(IBinder binder) {
        if(binder == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Handles the code returned by verifySecurityCode for request 40: 3 opens the unbind dialog
     * with the entered passcode, 2 shows a connection-failure toast and redraws the screen, 1
     * shows the setup-failed toast, and any other value does nothing.
     */
    private void onVerifyPasscodeResult(String startPwd, int result) {
        switch(result) {
            case 3:
                Log.d("SecuritySettingActivity", "unbind dialog in req verify pwd branch.");
                AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, startPwd, this::onPasscodeDialogResult, 256);
                break;
            case 2:
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.varified_passcode_fail_failedconnection));
                refreshSecurityViews();
                refreshAKeyLists();
                break;
            case 1:
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.setup_passcode_failed));
                break;
        }
    }

    /**
     * The outcome flag is not needed, because both views are re-read from the managers.
     */
    private void onPasscodeDialogResult(boolean result) {
        refreshSecurityViews();
        refreshAKeyLists();
    }

    /**
     * Shared by turning the passcode on and off. If it is on, the switch goes back to its prior
     * state and, with network, the AKey data check for CloseSecurity starts with request code 40;
     * without network only a toast is shown. If it is off, PasscodeActivity opens under request 41
     * to set one.
     */
    private void closePasscode() {
        if (isPasscodeEnabled()) {
            if (NetworkUtils.isNetWorkAvailable()) {
                // The switch keeps its old value until the operation completes;
                // refreshSecurityViews later sets it from isPasscodeEnabled.
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                KeyManagerHolder.Companion.getInstance()
                        .queryUserASKeyDataState(getIBaseActivity(), Akeychat.SecurityOperate.CloseSecurity, 40, SecuritySettingActivity.this);
            } else {
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.close_passcode_network_err));
            }
        } else {
            showPasscodeInputView(41, 0x100);
        }
    }

    /**
     * Callback of UnbindAKeyTask2; both outcomes redraw the screen and re-query the card state.
     */
    private void onPatternSetResult(boolean result) {
        if (result == true) {
            refreshSecurityViews();
            refreshAKeyLists();
            refreshStatus();
        } else {
            refreshSecurityViews();
            refreshAKeyLists();
            refreshStatus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("SecuritySettingActivity", "activity result req code " + requestCode + ", result code " + resultCode);
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            String passcode = data.getStringExtra("passcode");
            switch(requestCode) {
                // Passcode for closing: it is verified first, and onVerifyPasscodeResult picks the
                // next step.
                case 40: {
                    AKeyManager.getInstance()
                            .verifySecurityCode(getIBaseActivity(), "akey.passcode.binding", passcode, Akeychat.SecurityOperate.CloseSecurity, (result) ->
                                    onVerifyPasscodeResult(passcode, result));
                }
                break;
                case 43: {
                    // Unbinds with the entered passcode; the stored click time blocks list taps
                    // for 1500 ms while the task starts.
                    lastClickTime = System.currentTimeMillis();
                    new UnbindAKeyTask2(activityContext, this::onPatternSetResult).exec(new String[]{passcode});
                }
                break;
                // Turns the passcode off (false) through KeyManagerHolder, with work on the io
                // scheduler and results on the main thread. Both outcomes redraw and close the
                // progress dialog; success also shows the returned message.
                case 42:{
                    lastClickTime = System.currentTimeMillis();
                    KeyManagerHolder.Companion.getInstance().openOrClosePassCode(getIBaseActivity(), false, passcode)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ApiObserver<String>() {

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    refreshSecurityViews();
                                    refreshAKeyLists();
                                    getIBaseActivity().dismissPGDialog();
                                }

                                @Override
                                public void onNext(String s) {
                                    refreshSecurityViews();
                                    refreshAKeyLists();
                                    getIBaseActivity().showToast(s);
                                    getIBaseActivity().dismissPGDialog();
                                }
                            });
                }
                break;
                // The passcode entry here only gates the card step; the entered passcode is not
                // used.
                case 56: {
                    verifySafetyCard();
                }
                break;

                // Same flow as case 42 but with true, which turns the passcode on.
                case 41: {
                    lastClickTime = System.currentTimeMillis();
                    KeyManagerHolder.Companion.getInstance()
                            .openOrClosePassCode(getIBaseActivity(), true, passcode)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ApiObserver<String>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    refreshSecurityViews();
                                    refreshAKeyLists();
                                    getIBaseActivity().dismissPGDialog();
                                }

                                @Override
                                public void onNext(String s) {
                                    refreshSecurityViews();
                                    refreshAKeyLists();
                                    getIBaseActivity().showToast(s);
                                    getIBaseActivity().dismissPGDialog();
                                }
                            });
                }
                break;


                // A new security phone from BindIngPhoneActivity is written into the current user
                // and shown unformatted; onResume, which Android runs after this callback, redraws
                // it through updateSecurityPhoneView.
                case 44: {
                    String phone = data.getStringExtra("SecurityPhone");
                    if(phone != null) {
                        User tmp = UserManager.getInstance().getUserMe();
                        tmp.setSecurityPhone(phone);
                        UserManager.getInstance().setUserMe(tmp);
                        phoneNumberText.setVisibility(View.VISIBLE);
                        phoneNumberText.setText(phone);
                        bindingPhoneImage.setImageResource(R.drawable.ic_user_selected);
                    }
                }  break;
                default:break;
            }

        }
    }


    /**
     * Result of the unbind SMS request: null, "success" or an error text, plus the request id. It
     * is a non-static inner class with a private constructor, so only this activity creates it.
     */
    public class SmsCodeEvent {
        private String result;
        private String reqId;

        private SmsCodeEvent(String result, String reqId) {
            this.result = result;
            this.reqId = reqId;
        }

        public String getReqId() {
            return reqId;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Marker event with no data; its subscriber here is onEventAsync.
     */
    public class SmsCodeRequestEvent {

    }

    /**
     * Receives the card data from getSafetyCardDelay, and the binding id becomes "akey.sc_"
     * followed by it, e.g. data "42" gives "akey.sc_42". The UserRank event with 6 is posted for
     * other subscribers, and the card state is re-queried.
     */
    private void bindSafetyCard(String data) {
        String safetyId = "akey.sc_" + data;
        UserManager.getInstance().getUserMe().setBindingID(safetyId);
        EventBus.getDefault().post(new UserRank(UserManager.getInstance().getUserMe(), 6));
        ascKeyCallback.refreshCurrentStatus();
    }


    /**
     * One entry for both binding and unbinding: the message depends on whether a card is bound
     * now, and verifySafetyCard later branches on the same check.
     */
    private void showSafetyCardDialog() {
        String strDlg = ASCKey.Companion.isBindingASCKey() ? ResourceUtils.getString(context, R.string.asck_unbind_safetycard) : ResourceUtils.getString(context, R.string.asck_bind_safetycard);
        getIBaseActivity().showAlertDialog(strDlg, this::onSafetyCardDialogConfirm);
    }

    private boolean isPasscodeEnabled() {
        return AKeyManager.getInstance().isPasscodeSwitchOn();
    }

    /**
     * Guards run in order, and each failure flips the switch back. First a detached AKey is
     * rejected, then a missing binding id or one containing "@". Next comes either a safety-card
     * check, when a card is bound, or a check that the working AKey's name equals the binding id.
     * Only after these does closePasscode open or close the passcode.
     */
    private void onPasscodeSwitchChanged(CompoundButton compoundBtn, boolean isChecked) {
        String strToast;
        if ("detached".equals(AKeyManager.getInstance().getAKeyStatus())) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.akey_detached));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
            return;
        }
        String bindingId =  UserManager.getInstance().getUserMe().getBindingID();
        if(TextUtils.isEmpty(bindingId)  ||  bindingId.contains("@") ){
            strToast = ResourceUtils.getString(context, R.string.no_binding_for_passcode);
            getIBaseActivity().showToast(strToast);
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
            return;
        }

        AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
        if(ASCKey.Companion.isBindingASCKey()) {
            ASCKey.Companion.newInstance()
                    .checkSafetyCard()
                    .compose(RxTransformers.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::onPasscodeCheckResult,
                            this::onPasscodeCheckError);
        } else {
            // Example: binding id "k1" with working key "k2" gives the not-your-key toast, and no
            // working key at all gives the offline toast.
            if (workingAKey == null || !workingAKey.getName().equals(UserManager.getInstance().getUserMe().getBindingID())) {
                if (workingAKey == null) {
                    strToast = ResourceUtils.getString(context, R.string.no_online_for_passcode);
                    Log.w("SecuritySettingActivity", "working key is null");
                } else {
                    strToast = ResourceUtils.getString(context, R.string.none_of_your_akey_for_passcode);
                    Log.w("SecuritySettingActivity", "key:" + workingAKey.getName()
                            + ",binding id:" + UserManager.getInstance().getUserMe().getBindingID());
                }
                getIBaseActivity().showToast(strToast);
                passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
            } else {
                closePasscode();
            }
        }
    }

    /**
     * True means the inserted card is the bound one.
     */
    private void onPasscodeCheckResult(Boolean checked) throws Exception {
        if(checked) {
            closePasscode();
        } else {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.asck_safetycard_different));
            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
        }
    }

    /**
     * The card check failed outright, so its message is shown and the switch restored.
     */
    private void onPasscodeCheckError(Throwable throwable) throws  Exception {
        getIBaseActivity().showToast(throwable.getMessage());
        passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
    }

    /**
     * Turning scanning on needs ABKey support; without it the switch is forced off and nothing is
     * uploaded. Turning scanning off is always uploaded under "autoScanABKey".
     */
    private void onAbkeyScanChanged(CompoundButton compoundBtn, boolean isChecked) {
        if (isChecked && (!AccountManager2.getInstance().isSupportABKey())) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.abkey_scan_switch_error));
            abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
        } else {
            AccountManager2.getInstance().setScanABKey(isChecked);
            AccountManager2.getInstance().uploadSecurityConfig((result) -> onAbkeyUploadResult(isChecked, result), "autoScanABKey");
        }
    }

    /**
     * Same upload-then-confirm pattern as auto-close, under "secModeSwitchHidden".
     */
    private void onSecModeHideChanged(CompoundButton compoundBtn, boolean isChecked){
        AccountManager2.getInstance().setSecModeSwitchHide(isChecked);
        AccountManager2.getInstance().uploadSecurityConfig((result)-> handleSecModeHideResult(result), "secModeSwitchHidden");
    }

    /**
     * With a passcode set, it must be entered first (request 56, whose result calls
     * verifySafetyCard); otherwise the card is verified at once. The dialog is dismissed in both
     * cases.
     */
    private void onSafetyCardDialogConfirm(View v) {
        if(isPasscodeEnabled()) {
            showPasscodeInputView(56, 0x100);
        } else {
            verifySafetyCard();
        }
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * When no card is bound, the card is read and bound through bindSafetyCard. When one is bound,
     * the inserted card is checked and is unbound only if it matches.
     */
    private void verifySafetyCard() {
        boolean bind = ASCKey.Companion.isBindingASCKey();
        if(!bind) {
            ASCKey.Companion.newInstance()
                    .getSafetyCardDelay()
                    .compose(RxTransformers.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::bindSafetyCard, this::onSafetyCardDelayError);
        } else {
            ASCKey.Companion.newInstance()
                    .checkSafetyCard()
                    .compose(RxTransformers.applyObservableAsync())
                    .as(bindAutoDispose())
                    .subscribe(this::onSafetyCardChecked, this::onSafetyCardCheckError);
        }
    }

    /**
     * Re-reads the switches, lock label and scan animation from the managers. The auto-close row
     * ends visible when an AKey is bound and plain mode is supported. It is hidden when no AKey is
     * bound, or when an ABKey is also bound without plain mode. Example: AKey bound, ABKey bound,
     * plain mode on: the second test hides it and the third shows it again. With an AKey, no ABKey
     * and no plain mode, it keeps its previous visibility.
     */
    private void refreshSecurityViews() {
        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeEnabled());
        boolean flag = true;
        if (!AKeyManager.getInstance().isBindAKey()) {
            this.autoCloseLine.setVisibility(View.GONE);
            flag = false;
        }

        if ((!AKeyManager.getInstance().isBindAKey()) || AKeyManager.getInstance().isBindABKey()) {
            this.autoCloseLine.setVisibility(View.GONE);
        }
        if (flag && AccountManager2.getInstance().isSupportPlainMode()) {
            this.autoCloseLine.setVisibility(View.VISIBLE);
        }
        autoCloseSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isSecurityAutoClose());
        abkeyScanSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isScanABKey());
        updateResetAKeyState();
        lockModeText.setText(getLockModeText());
        if (AccountManager2.getInstance().isScanning())
            startScanAnimation();
        else
            stopScanAnimation();
    }

    /**
     * Decides whether and how the reset entry works. With both an AKey and a security phone, a
     * Bluetooth key ("akey.bt") or a set passcode makes it open the reset screen; otherwise it is
     * disabled and light grey. Without them it stays clickable, in light grey, and prompts to bind
     * a phone.
     */
    private void updateResetAKeyState() {
        boolean clickable;
        int textColor;
        if (AKeyManager.getInstance().isBindAKeyAndSecurityPhone()) {
            User user = UserManager.getInstance().getUserMe();
            boolean showSetPasscodeV = (user != null) && user.getPasscodeSwitch();
            String akeyType = AKeyManager.getInstance().getBindedAkeyType();
            if ("akey.bt".equals(akeyType)) {
                clickable = true;
                textColor = getResources().getColor(R.color.gray);
                bindResetAKeyClick();
            } else {
                if (showSetPasscodeV) {
                    clickable = true;
                    textColor = getResources().getColor(R.color.black_33);
                    bindResetAKeyClick();
                } else {
                    Log.w("SecuritySettingActivity", "bind akey is not blue tooth shield and has not set passcode");
                    clickable = false;
                    textColor = getResources().getColor(R.color.lightgray);
                }
            }
        } else {
            clickable = true;
            textColor = getResources().getColor(R.color.lightgray);
            resetAKeyText.setOnClickListener(this::onResetClicked);
        }
        // Applied after any setOnClickListener call, because Android's setOnClickListener makes a
        // view clickable; setting it here keeps the disabled case disabled.
        resetAKeyText.setClickable(clickable);
        resetAKeyText.setTextColor(textColor);
    }

    private void bindResetAKeyClick() {
        resetAKeyText.setOnClickListener(this::onResetAKeyClicked);
    }

    private void onResetClicked(View v) {
        showBindPhoneDialog();
    }

    /**
     * Silently ignored when no AKey is bound.
     */
    private void onResetAKeyClicked(View v) {
        if(!AKeyManager.getInstance().isBindAKey()) {
            return;
        }
        Intent i = new Intent(context, ResetAKeyAndPasswordActivity.class);
        this.context.startActivity(i);
    }

    private void showBindPhoneDialog() {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.setting_lock_phone_dialog),
                ResourceUtils.getString(context, R.string.setting_lock_phone_dialog_ok),
                ResourceUtils.getString(context, R.string.setting_lock_phone_dialog_cancel),
                this::onBindPhoneConfirm,
                this::onBindPhoneCancel);
    }

    /**
     * Opens phone binding only when no phone is bound; with one already bound, the dialog just
     * closes.
     */
    private void onBindPhoneConfirm(View v) {
        if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
            Intent bindingPhoneIntent = new Intent();
            bindingPhoneIntent.setClass(context, BindIngPhoneActivity.class);
            startActivityForResult(bindingPhoneIntent, 44);
        }
        this.getIBaseActivity().dismissAlertDialog();
    }

    private void onBindPhoneCancel(View v){
        this.getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Header colours follow the security mode, with "running_switch_on" giving the secure style.
     * The AKey list shows only available devices and switches to the offline tip when there are
     * none. The ABKey list is re-read only while scanning is on; when scanning is off or the list
     * is empty, it is cleared and hidden.
     */
    private void refreshAKeyLists() {
        View view_head = findViewById(R.id.main_head);
        String strMode = AKeyManager.getInstance().getSecMode();
        if ("running_switch_on".equals(strMode)) {
            view_head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            this.titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            view_head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            this.titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
        this.aKeyList = AKeyManager.getInstance().getAllAvailableAKeyDevices();
        if (this.aKeyList.size() == 0) {
            this.deviceListView.setVisibility(View.GONE);
            this.akeyListTips.setText(ResourceUtils.getString(this, R.string.akey_offline_status));
        } else {
            this.aKeyListAdapter.refreshList(this.aKeyList);
            this.deviceListView.setVisibility(View.VISIBLE);
            this.akeyListTips.setText(ResourceUtils.getString(this, R.string.akey_online_status));
        }

        if (AccountManager2.getInstance().isScanABKey())
            this.abKeyList = AKeyManager.getInstance().getAllABKey();
        if ((!AccountManager2.getInstance().isScanABKey()) || this.abKeyList.size() == 0) {
            this.abKeyAdapter.clear(false);
            this.abkeyListView.setVisibility(View.GONE);
        } else {
            this.abKeyAdapter.refreshList(this.abKeyList);
            this.abkeyListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The clicked AKey comes from the tag on the row's name view, and taps within 1500 ms of the
     * last passcode-driven operation are ignored. A working Bluetooth key opens its settings.
     * Other working keys are bound or unbound by judgeAKeyBinding's verdict: 3 binds, 2 unbinds,
     * and other values do nothing. A key that is not working shows why it cannot be used.
     */
    private void onAKeyItemClicked(AdapterView<?> parent, View view, int position,
                                    long id) {
        View deviceName = view.findViewById(R.id.device_name_txt);
        AKey item = (AKey) deviceName.getTag();
        Log.w("SecuritySettingActivity", "list view tag,key:" + item.getName());
        if (System.currentTimeMillis() - lastClickTime < 1500L)
            return;
        if (item.isWorking()) {
            if ((item.getType() != null) && (item.getType().equals("akey.bt"))) {
                Intent intent = new Intent(this, ABKeySettingActivity.class);
                intent.putExtra("abkey_key", item.getPath());
                this.context.startActivity(intent);
            } else {
                int isBindingSite = AKeyManager.getInstance().judgeAKeyBinding(item);
                switch (isBindingSite) {
                    case 3:
                        AKeyManager.getInstance().showBindingAlertDialog(activityContext, item, (ret)->{
                            onBindingResult(ret);
                        });
                        break;
                    case 2:
                        AKey curkey = AKeyManager.getInstance().getWorkingAKey();
                        String strBindingTyp = curkey == null ? null : curkey.getType();
                        // Unbind path: when the working key is not Bluetooth and no ABKey is
                        // bound, a set passcode is asked for first (request 43); otherwise the
                        // unbind dialog uses the default passcode. The final else belongs to this
                        // outer condition and hands off to ABKey's own unbind dialog.
                        if ((!((strBindingTyp != null) && (strBindingTyp.equals("akey.bt")))) && (!AKeyManager.getInstance().isBindABKey()))
                            if (isPasscodeEnabled()) {
                                showPasscodeInputView(43, 0x1);
                            } else {
                                Log.d("SecuritySettingActivity", "unbind dialog in cast bind switch off else branch.");
                                AKeyManager.getInstance()
                                        .showUnbindingAlertDialog(activityContext, StringUtils.getDefaultPasscode(), (ret) -> {
                                            onUnbindResult(ret);
                                        }, 0x1);
                            }
                        else {
                            ABKey.showUnbindingAlertDialog(activityContext, null, null);
                        }
                        break;
                }
            }
        } else {
            // An offline Bluetooth key with scanning off gets the turn-on-scanning hint instead of
            // the general offline toast.
            if ("akey.bt".equals(item.getType()) && !AccountManager2.getInstance().isScanABKey()) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.abkey_hint_open_scan_switch));
                return;
            }
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.akey_no_office));
        }
    }

    /**
     * Redraws after the unbind dialog whatever its outcome.
     */
    private void onUnbindResult(boolean ret) {
        refreshSecurityViews();
        refreshAKeyLists();
        refreshStatus();
    }

    /**
     * The screen is redrawn whatever the outcome; AKeyBindRecreateEvent is posted only for a
     * successful bind when the screen was opened with the recreate flag set.
     */
    private void onBindingResult(boolean ret) {
        refreshSecurityViews();
        refreshAKeyLists();
        refreshStatus();
        if(ret && recreateFlag) {
            EventBus.getDefault().post(new AKeyBindRecreateEvent());
        }
    }
    /**
     * Rows of the ABKey list carry the key in the name view's tag, read here as an AKey; its path
     * identifies it to ABKeySettingActivity.
     */
    private void onABKeyItemClicked(AdapterView<?> parent, View view, int position,
                                        long id) {
        View deviceName = view.findViewById(R.id.device_name_txt);
        AKey item = (AKey) deviceName.getTag();
        Intent intent = new Intent(this, ABKeySettingActivity.class);
        intent.putExtra("abkey_key", item.getPath());
        this.context.startActivity(intent);
    }

    /**
     * These launchers start their screens without a request code, so nothing returns through
     * onActivityResult.
     */
    private void openCalculator(View v) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyPwdCalculator.class);
        startActivity(intent);
    }

    private void openPwdValidDate(View v) {
        Intent intent = new Intent();
        intent.setClass(context, PwdValidDateActivity.class);
        startActivity(intent);
    }

    private void openModifyPassword(View v) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyPasswordActivity.class);
        startActivity(intent);
    }

    private void openCancellation(View v) {
        Intent intent = new Intent();
        intent.setClass(context, CancellationSettingActivity.class);
        startActivity(intent);
    }

    private void onSafetyCardClicked(View v) {
        showSafetyCardDialog();
    }

    private void onSafetyCardDelayError(Throwable throwable) throws  Exception {
        getIBaseActivity().showToast(throwable.getMessage());
    }

    /**
     * A matching card is unbound: the binding id is cleared, the security mode set to "stop" and
     * the user's passcode switch turned off. Other subscribers and this screen are then refreshed.
     * A different card leaves everything unchanged.
     */
    private void onSafetyCardChecked(Boolean result) throws Exception {
        if(result) {
            UserManager.getInstance().getUserMe().setBindingID("");
            AKeyManager.getInstance().setSecMode("stop");
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            EventBus.getDefault().post(new UserRank(UserManager.getInstance().getUserMe(), 6));
            refreshAKeyLists();
            refreshSecurityViews();
            ascKeyCallback.refreshCurrentStatus();

        } else {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.asck_safetycard_different));
        }
    }

    private void onSafetyCardCheckError(Throwable throwable) throws  Exception {
        getIBaseActivity().showToast(throwable.getMessage());
    }

    /**
     * After a successful upload with scanning on, Bluetooth support and the ABKey worker are
     * started and a scan begins; with scanning off, the worker is stopped, the key closed and the
     * list hidden. Either way the config is then saved. After a failed upload, the stored config
     * is reloaded and the screen redrawn, which puts the switch back.
     */
    private void onAbkeyUploadResult(boolean isChecked, boolean result) {
        if (result) {
            if (isChecked) {
                BaseABKey.permissionSupport();
                AKeyManager.getInstance().initABKeyThreadAndHandler();
                abkeyListView.setVisibility(View.VISIBLE);
                Log.i("SecuritySettingActivity", "check-blue-tooth-shield-upload success");
                AKeyManager.getInstance().autoScanABKey();
            } else {
                stopScanAnimation();
                AKeyManager.getInstance().destroyABKeyThreadAndHandler();
                AKeyManager.getInstance().closeABKey();
                abkeyListView.setVisibility(View.GONE);
                refreshAKeyLists();
            }
            AccountManager2.getInstance().saveSecurityConfig();
        } else { // false
            AccountManager2.getInstance().loadSecurityConfig();
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
            refreshSecurityViews();
            refreshAKeyLists();
        }
    }

    /**
     * On failure the stored config is reloaded, SecModeHideRestoreEvent is sent for other
     * subscribers, and the switch is reset to the reloaded value.
     */
    private void handleSecModeHideResult(boolean result){
        if(result) {
            AccountManager2.getInstance().saveSecurityConfig();
        } else {    // false
            AccountManager2.getInstance().loadSecurityConfig();
            EventBusUtils.sendEvent(new SecModeHideRestoreEvent());
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
            secModeHideSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isSecModeSwitchHide());
        }
    }

    /**
     * The reset entry is shown only when plain mode is supported.
     */
    private void updatePlainModeVisibility() {
        if(AccountManager2.getInstance().isSupportPlainMode()) {
            resetAKeyText.setVisibility(View.VISIBLE);
        } else {
            resetAKeyText.setVisibility(View.GONE);
        }
    }

    // refreshes the key lists when the AKey or ABKey list changes
    private BroadcastReceiver aKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.ACTION_AKEY_LIST_CHANGED.equals(action)) {
                refreshAKeyLists();
            } else if (ActionConstants.ACTION_ABKEY_LIST_CHANGED.equals(action)) {
                refreshAKeyLists();
            }
        }
    };

}
