/*
 * Shows the signed-in user's privacy switches and sends each change to the server. There are two
 * paths. Receipt switches are stored locally through ManagerRegistry and pushed by a
 * PropertySyncThread, which runs a revert callback on the UI thread if the push does not return
 * "success". The show-phone and screen-shot switches change the current User and send it with
 * UpdateUserTask, which flips the flag and the switch back on failure. EventBus events and a theme
 * broadcast refresh switch states, labels and title colours while the screen is open.
 */
package ak.im.ui.activity.settings;

import ak.im.module.AppAction;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.RoleManager;
import app.im.task.SetSearchPhoneOrAsimIdTask;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import ak.im.event.DefaultTextHolder;
import ak.im.event.IgnoredEvent;
import ak.im.event.OptionStateHolder;
import ak.im.event.ToastEvent;
import ak.im.event.PhoneSearchChangedEvent;
import ak.im.event.AkeyIdChangedEvent;
import ak.im.event.ShowPhoneChangedEvent;
import ak.im.event.RoleChangedEvent;

import ak.im.R;
import ak.im.res.ActionConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivacySettingActivity extends SlideBaseActivity {
    private TextView titleBackView;// 标题与返回栏
    private AKSwitchBtn readReceiptSwitch;
    private AKSwitchBtn destroyReceiptSwitch;
    private AKSwitchBtn showReceiptSwitch;
    private AKSwitchBtn showPhoneSwitch;
    private AKSwitchBtn searchAsimIdSwitch;
    private AKSwitchBtn searchPhoneSwitch;
    private AKSwitchBtn screenShotSwitch;
    private AKeyDialog dialog = null;
    private TextView showPhoneText;
    private TextView searchPhoneText;
    private TextView readReceiptText;
    private TextView akeyIdStatusText;
    private User currentUser;
    private SharedPreferences settingsPrefs;
    private TextView searchAsimText;
    private LinearLayout showPhoneLayout;
    /**
     * Single-method hook that PropertySyncThread runs on the UI thread after a failed property
     * push; each receipt switch supplies a lambda that calls its own revert method.
     */
    public interface ActionCallback {
        public void doSomething();
    }

    /**
     * Sets the switch to the opposite of what AccountManager2 now reports, then writes that state
     * back under the same key, so the switch and the stored flag agree again after a failed push.
     */
    private void revertShowReceiptsSwitch(){
        showReceiptSwitch.setCheckedImmediatelyNoEvent(!AccountManager2.getInstance().getPrivacyShowSwitch());
        ManagerRegistry.Companion.getInstance().setPrivacySwitch(showReceiptSwitch.isChecked(), "showReceiptsLabel");
    }
    /* 允许发送已显示详情回执改变 */
    private void onShowReceiptsChanged(CompoundButton arg0, boolean arg1) {
        // Reads the switch itself rather than arg1; within this listener both hold the new state.
        // The value is stored first, and the background thread then pushes the property by key.
        ManagerRegistry.Companion.getInstance().setPrivacySwitch(showReceiptSwitch.isChecked(), "showReceiptsLabel");
        ActionCallback actionCallback = () -> revertShowReceiptsSwitch();
        new PropertySyncThread(actionCallback,"showReceiptsLabel").start();
    }


    /**
     * Sends one changed flag of the given User to the server off the main thread. option 1 is the
     * show-phone flag and option 2 is the screen-shot punishment flag. Any other value sends
     * nothing, so doInBackground returns false.
     */
    public class UpdateUserTask extends AsyncTask<String, Void, Boolean> {
        private User user;
        private int option;//1 显示号码给好友，2 截屏惩戒

        public UpdateUserTask(User user, int option) {
            this.user = user;
            this.option = option;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The caller must already have set the new flag on user. params[0] must be present; both
         * callers pass "update.info".
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Thread.currentThread().setName("update-user-me");
            Akeychat.UserPublicSetResponse response = null;
            // Each option passes its own fixed code to updatePublicInfo, naming which public field
            // changed.
            if (1 == option) {
                response = UserManager.getInstance().updateUserPublicInfo(user, 16, null);
            } else if (2 == option) {
                response = UserManager.getInstance().updateUserPublicInfo(user, 19, null);
            }
            // A null response counts as failure, and onPostExecute then restores the previous
            // state.
            if (null == response) {
                Log.w("SettingsActivity", "set failed return");
                return false;
            } else {
                // On success the updated object replaces the cached "me" user, so later getUserMe
                // calls see the new flag.
                UserManager.getInstance().setUserMe(user);
                Log.i("SettingsActivity","user me :"+user.toString());
                try {
                    // Any exception from posting the text holder is swallowed, so the task still
                    // reports success.
                    EventBus.getDefault().post(new DefaultTextHolder(params[0]));
                } catch (Exception ex) {
                }
                return true;
            }
        }

        /**
         * On failure it shows a toast and undoes the change. On success it only logs.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                getIBaseActivity().showToast(R.string.add_new_user_failure);
                //设置回原来状态
                if (1 == option) {
                    // The user still holds the value the switch set, so negating it restores the
                    // old one. Example: the switch was turned on, so the flag is true; after a
                    // failure it is set to "false" and the switch goes back off without firing its
                    // listener.
                    boolean openShowPhone = user.isShowPhoneNumber();
                    user.setShowPhoneNumber(!openShowPhone + "");
                    PrivacySettingActivity.this.showPhoneSwitch.setCheckedImmediatelyNoEvent(!openShowPhone);
                } else if (2 == option) {
                    boolean isPunish = user.isScreenShotPunish();
                    user.setScreenShotPunish(!isPunish);
                    PrivacySettingActivity.this.screenShotSwitch.setCheckedImmediatelyNoEvent(!isPunish);
                }
            } else {
                Log.w("SettingsActivity", "other br,type:" + option);
            }
        }
    }

    /**
     * Picks the security or non-security colours for the header and back bar from
     * AKeyManager.isSecurity(). Runs on resume and on each status broadcast.
     */
    private void updateTitleColor() {
        View layout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            layout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector); // 设置返回栏背景
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector); // 设置返回栏背景
        }
    }

    /**
     * Updates the ID-search status text and the box label. If isAkeyIdSwitch() is null, both come
     * from getSearchAsimId(). Otherwise both follow a string comparison with "true", so any other
     * text, such as "TRUE", counts as closed.
     */
    private void updateAkeyIdStatus() {
        AccountManager2 accountManager2 = AccountManager2.getInstance();
        String switchState;
        if (accountManager2.isAkeyIdSwitch() == null) {
            akeyIdStatusText.setText(ResourceUtils.getString(this.context, accountManager2.getSearchAsimId() ? R.string
                    .server_open : R.string.server_close));
            switchState = accountManager2.getSearchAsimId() ? "盒主已开启" : "盒主已关闭";
        } else {
            switchState = (accountManager2.isAkeyIdSwitch().equals("true") ? "盒主已开启" : "盒主已关闭");
        }
        if (accountManager2.isAkeyIdSwitch() != null) {
            akeyIdStatusText.setText(ResourceUtils.getString(this.context, accountManager2.isAkeyIdSwitch().equals("true") ?
                    R.string.server_open : R.string.server_close));
        }
        searchAsimText.setText(switchState);
    }

    /**
     * Reloads the current user and lets their role decide whether read receipts may be turned off.
     * getUserMe() is dereferenced with no null check.
     */
    private void updateReadReceiptState() {
        currentUser = UserManager.getInstance().getUserMe();
        Role role = RoleManager.getInstance().getRoleById(currentUser.getUser_role_id());
        // If the role is not found, the switch keeps whatever state and enablement it already had;
        // only the text colour below is recomputed.
        if (role != null) {
            Log.d("SettingsActivity", "switch is " + role.isAllow_close_receipt());
            if (role.isAllow_close_receipt()) {
                readReceiptSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().getPrivacyRecvAndReadSwitch());
                readReceiptSwitch.setEnabled(true);
            } else {
                // Roles that may not close receipts see the switch forced on and locked.
                readReceiptSwitch.setCheckedImmediatelyNoEvent(true);
                readReceiptSwitch.setEnabled(false);
            }
        } else {
            Log.d("SettingsActivity", "role is null ,id is " + currentUser.getUser_role_id());
        }
        // Dark text for an editable switch, grey for a locked one. The same pattern is used for
        // the phone switches.
        if (readReceiptSwitch.isEnabled()) {
            readReceiptText.setTextColor(getResources().getColor(R.color.darkgray));
        } else {
            readReceiptText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * The user's own search-by-phone choice applies only when the system enables phone search and
     * the user option is defined. Otherwise the switch mirrors the system flag and is disabled.
     * Example: system true and option undefined gives a checked, locked switch.
     */
    private void updatePhoneSearchState() {
        boolean searchByPhone = AccountManager2.getInstance().isSearchUserByPhoneSystem();
        boolean allowSearch = AccountManager2.getInstance().isAllowSearchUserByPhoneDefined();
        Log.d("SettingsActivity", "searchUser:" + searchByPhone + "   allowSearch:" + allowSearch);
        if (searchByPhone && allowSearch) {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().getSearchPhoneNum());
            searchPhoneSwitch.setEnabled(true);
        } else {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(searchByPhone);
            searchPhoneSwitch.setEnabled(false);
        }

        if (searchPhoneSwitch.isEnabled()) {
            searchPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        } else {
            searchPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Finds every view, applies each switch's starting state, and only then attaches its listener,
     * so the starting value never reaches the change handlers. Text views are looked up before the
     * update method that colours them.
     */
    private void init() {
        TextView titleText = (TextView) findViewById(R.id.title_by_oem);
        titleText.setText(AccountManager2.isAsim() ? R.string.add_asim_me : R.string.add_count_me);

        settingsPrefs = this.getSharedPreferences(
                "asim_im_settings_pref", Context.MODE_PRIVATE);
        titleBackView = ((TextView) findViewById(R.id.tv_title_back));// 标题与返回栏
        // The back bar just closes the screen.
        titleBackView.setOnClickListener(view -> onBackClicked(view));

        searchAsimText = (TextView) findViewById(R.id.search_asim_btn_me_box);//盒子号
        akeyIdStatusText = (TextView) findViewById(R.id.content);//是否开启
        updateAkeyIdStatus();
        readReceiptSwitch = (AKSwitchBtn) findViewById(R.id.common_msg_recepits_toggle_btn);
        readReceiptText = (TextView) findViewById(R.id.txtMsg);
        updateReadReceiptState();
        readReceiptSwitch.setOnCheckedChangeListener((arg0, arg1) -> onReadReceiptChanged(arg0, arg1));

        /*阅后即焚回执开关*/
        destroyReceiptSwitch = (AKSwitchBtn) findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        destroyReceiptSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().getPrivacyDestroySwitch());
        destroyReceiptSwitch.setOnCheckedChangeListener((arg0, arg1) -> onDestroyReceiptChanged(arg0, arg1));

        //允许查看回执按钮
        showReceiptSwitch = (AKSwitchBtn) findViewById(R.id.show_recepits_toggle_btn);
        showReceiptSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().getPrivacyShowSwitch());
        showReceiptSwitch.setOnCheckedChangeListener((arg0, arg1) -> onShowReceiptsChanged(arg0, arg1));

        showPhoneLayout = (LinearLayout) findViewById(R.id.show_phone_switch_layout);
        showPhoneSwitch = (AKSwitchBtn) findViewById(R.id.show_phone_switch_btn);
        showPhoneText = (TextView) findViewById(R.id.show_phone_switch_txt);
        searchPhoneText = (TextView) findViewById(R.id.search_user_phone_txt);
        updateShowPhoneState();
        showPhoneSwitch.setOnCheckedChangeListener((arg0, arg1) -> onShowPhoneNumberChanged(arg0, arg1));
        searchAsimIdSwitch = (AKSwitchBtn) findViewById(R.id.search_asim_btn_me);
        // The ID-search switch is always disabled here, so its state comes only from stored values
        // and OptionStateHolder events.
        searchAsimIdSwitch.setEnabled(false);
        searchAsimIdSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().getSearchAsimId());
        searchAsimIdSwitch.setOnCheckedChangeListener((arg0, arg1) -> onSearchAsimIdChanged(arg0, arg1));

        //手机号码查找开关
        searchPhoneSwitch = (AKSwitchBtn) findViewById(R.id.search_phone_btn_me);
        // searchPhoneText was looked up earlier, so it already exists when this colours it.
        updatePhoneSearchState();
        searchPhoneSwitch.setOnCheckedChangeListener((arg0, arg1) -> onSearchPhoneChanged(arg0, arg1));

        //截屏惩罚开关
        screenShotSwitch = (AKSwitchBtn) findViewById(R.id.signalchat_screenshot_toggle_btn);
        screenShotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenShotSwitch.setOnCheckedChangeListener((arg0, arg1) -> onScreenShotPunishChanged(arg0, arg1));
        findViewById(R.id.msgReceipts).setVisibility(View.VISIBLE);
        View screenShotPunish = findViewById(R.id.llScreenPunish);
        // The screen-shot punishment row is shown only when isOldServer returns true for the retry
        // error codes; otherwise it is hidden.
        if (AccountManager2.getInstance().isOldServer(ActionConstants.retryErrorCodes)) {//旧服务器显示截屏惩戒，否则隐藏
            screenShotPunish.setVisibility(View.VISIBLE);
        } else {
            screenShotPunish.setVisibility(View.GONE);
        }
    }


    /**
     * Same locking rule as phone search. The user's own show-phone flag applies only when the
     * system enables it and the user is allowed to change it; otherwise the switch shows the
     * system value and is locked.
     */
    private void updateShowPhoneState() {
        boolean showNumber = AccountManager2.getInstance().isShowNumberToFriendBySystem();
        boolean allowShow = AccountManager2.getInstance().isAllowShowNumberToFriendByUser();
        Log.d("SettingsActivity", "showNumber:" + showNumber + "   allowShow:" + allowShow);
        if (showNumber && allowShow) {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isShowPhoneNumber());
            showPhoneSwitch.setEnabled(true);
        } else {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(showNumber);
            showPhoneSwitch.setEnabled(false);
        }

        if (showPhoneSwitch.isEnabled()) {
            showPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        } else {
            showPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Maps the switch to "on" or "off" and hands it to SetSearchPhoneOrAsimIdTask with false as
     * the third argument. The phone handler uses the same task with true. The switch is passed to
     * the task through setCurrBtn.
     */
    private void onSearchAsimIdChanged(CompoundButton arg0, boolean arg1) {
        String disableAsimId;
        if (searchAsimIdSwitch.isChecked()) {
            disableAsimId = "on";
        } else {
            disableAsimId = "off";
        }
        // getUserMe() supplies the JID and must not be null here.
        SetSearchPhoneOrAsimIdTask disableAsimIdTask = new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(),
                disableAsimId, false, this.context);
        disableAsimIdTask.setCurrBtn(searchAsimIdSwitch);//手机号搜索//安信号搜索
        disableAsimIdTask.execute();
    }

    /**
     * Same flow as the ID handler, with the phone flag set to true. It also logs the app action
     * with the new checked state as text.
     */
    private void onSearchPhoneChanged(CompoundButton arg0, boolean arg1) {
        String disablePhone;
        if (searchPhoneSwitch.isChecked()) {
            disablePhone = "on";
        } else {
            disablePhone = "off";
        }
        SetSearchPhoneOrAsimIdTask disablePhoneTask = new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(),
                disablePhone, true, this.context);
        disablePhoneTask.setCurrBtn(searchPhoneSwitch);//手机号搜索//安信号搜索
        disablePhoneTask.execute();
        AkeyChatUtils.logNormalAppAction(false,"", AppAction.APP_ACTION_41 ,arg1 + "", 0L);
    }

    /* 允许显示手机号 */
    private void onShowPhoneNumberChanged(CompoundButton arg0, boolean arg1) {
        // In off-server mode the change is refused: a dialog is shown and the switch is put back
        // to !arg1 without firing this listener again.
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            showPhoneSwitch.setCheckedImmediatelyNoEvent(!arg1);
            return;
        }
        // The flag is stored as the text "true" or "false" on the cached user object before any
        // server call.
        currentUser = UserManager.getInstance().getUserMe();
        if (showPhoneSwitch.isChecked()) {
            currentUser.setShowPhoneNumber("true");
        } else {
            currentUser.setShowPhoneNumber("false");
        }
        // The server update and action log run only when the user may change this setting;
        // otherwise only the in-memory flag changes.
        if (AccountManager2.getInstance().isAllowShowNumberToFriendByUser()) {
            new UpdateUserTask(currentUser, 1).execute(new String[]{"update.info"});
            AkeyChatUtils.logNormalAppAction(false,"", AppAction.APP_ACTION_40 ,showPhoneSwitch.isChecked() + "", 0L);
        }
    }

    /**
     * Unlike the show-phone handler, this has no off-server check. It always sets the flag and
     * starts UpdateUserTask with option 2, which reverts the flag and switch on failure.
     */
    private void onScreenShotPunishChanged(CompoundButton arg0, boolean arg1) {
        User me = UserManager.getInstance().getUserMe();
        if (screenShotSwitch.isChecked()) {
            me.setScreenShotPunish(true);
        } else {
            me.setScreenShotPunish(false);
        }
        // The log records the flag read back from the user, which equals the switch's new state.
        new UpdateUserTask(me, 2).execute(new String[]{"update.info"});
        AkeyChatUtils.logNormalAppAction(false,"", AppAction.APP_ACTION_42 ,me.isScreenShotPunish() + "", 0L);
    }

    /**
     * 返回时关闭当前界面
     */
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Same revert pattern as for show receipts, under the "sendRecvReadReceipts" key.
     */
    private void revertReadReceiptSwitch(){
        readReceiptSwitch.setCheckedImmediatelyNoEvent(!AccountManager2.getInstance().getPrivacyRecvAndReadSwitch());
        ManagerRegistry.Companion.getInstance().setPrivacySwitch(readReceiptSwitch.isChecked(), "sendRecvReadReceipts");
    }

    /* 允许发送自己读取回执，允许查看阅读回执 */
    private void onReadReceiptChanged(CompoundButton arg0, boolean arg1) {
        // Stores arg1 at once so the switch and stored flag match, then pushes the property. A
        // failed push runs revertReadReceiptSwitch on the UI thread.
        ManagerRegistry.Companion.getInstance().setPrivacySwitch(arg1, "sendRecvReadReceipts");
        ActionCallback actionCallback = () -> revertReadReceiptSwitch();
        new PropertySyncThread(actionCallback,"sendRecvReadReceipts").start();
    }

    /**
     * Same revert pattern, under the "sendDestroyReceipts" key.
     */
    private void revertDestroyReceiptSwitch(){
        destroyReceiptSwitch.setCheckedImmediatelyNoEvent(!AccountManager2.getInstance().getPrivacyDestroySwitch());
        ManagerRegistry.Companion.getInstance().setPrivacySwitch(destroyReceiptSwitch.isChecked(), "sendDestroyReceipts");
    }
    /* 允许发送自己读取消息时长回执 */
    private void onDestroyReceiptChanged(CompoundButton arg0, boolean arg1) {
        // Same store-then-push flow as the read-receipt switch, with its own key and revert
        // method.
        ManagerRegistry.Companion.getInstance().setPrivacySwitch(arg1, "sendDestroyReceipts");
        ActionCallback actionCallback = () -> revertDestroyReceiptSwitch();
        new PropertySyncThread(actionCallback,"sendDestroyReceipts").start();
    }

    /**
     * The no-title window feature must be requested before the content view is set. The subscriber
     * is registered before init, so events from that point reach this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_settings);
        EventBusUtils.register(this);
        init();// 初始化UI内容
        initExtras();
    }

    @Override
    public void onDestroy() {
        // Closes a dialog still showing before the screen goes away; the subscriber is then
        // unregistered to match registration in onCreate.
        if (dialog != null) {
            dialog.dismiss();
        }
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * Empty handler; it only ensures this subscriber has a method for IgnoredEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IgnoredEvent event) {
    }

    /**
     * Recomputes the show-phone switch when its system or user permission changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowPhoneChangedEvent event) {
        updateShowPhoneState();
    }

    /**
     * Registered only between onResume and onPause, and reacts only to the status-update action by
     * recolouring the title.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                updateTitleColor();
            }
        }
    };

    /**
     * Unregisters the receiver registered in onResume; the two must stay paired, or a pause
     * without a prior resume would fail here.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(themeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // Colours are refreshed right away, because broadcasts sent while paused were not
        // received.
        AkeyChatUtils.registerNewReceiver(this, themeReceiver, iFilter);
        updateTitleColor();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdChangedEvent event) {
        updateAkeyIdStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        Log.d("SettingsActivity", "role is changed,update the UI");
        updateReadReceiptState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhoneSearchChangedEvent event) {
        updatePhoneSearchState();
    }

    /**
     * Applies a pushed state to one switch without firing its listener. Options 1 to 7 map to
     * read, destroy, show-phone, show, ID-search, phone-search and screen-shot switches in that
     * order; any other value does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OptionStateHolder optionState) {
        switch (optionState.getmOption()) {
            case 1:
                readReceiptSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                break;
            case 2:
                destroyReceiptSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                break;
            case 3:
                showPhoneSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                break;
            case 4:
                showReceiptSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                break;
            // The ID switch state also drives the status label, so the label is refreshed too.
            case 5:
                searchAsimIdSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                updateAkeyIdStatus();
                break;
            case 6:
                searchPhoneSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                break;
            case 7:
                screenShotSwitch.setCheckedImmediatelyNoEvent(optionState.ismOptionState());
                break;
        }
    }

    private void initExtras() {
    }

    /**
     * Pushes one stored property to the server by key off the main thread. Any result other than
     * "success" ends in the callback on the UI thread; that includes a null key or an empty reply.
     */
    public class PropertySyncThread extends Thread {
        private ActionCallback callback;
        private String propertyKey;
        public  PropertySyncThread(ActionCallback callback,String propertyKey) {
            this.callback = callback;
            this.propertyKey = propertyKey;
        }
        @Override
        public void run() {
            super.run();
            // Stays null when no key is given, so no toast is shown but the revert still runs.
            String isSuccess = null;
            if (null != propertyKey) {
                isSuccess =  UserManager.getInstance().setMyPropertiesToServer(propertyKey);
                // The only exit that skips the revert callback.
                if ("success".equals(isSuccess)) {
                    return;
                }
            }
            // A non-empty reply is shown to the user: the JSON "description" if there is one, else
            // the raw text.
            if(!TextUtils.isEmpty(isSuccess)){
                JSONObject obj = null;
                try {
                    // Text that is not JSON makes parseObject throw; the catch leaves obj null and
                    // the raw text is used.
                    obj = JSON.parseObject(isSuccess);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // A JSON reply with no description shows no toast. Example: {"code":1} just
                // reverts.
                if(null!=obj){
                    String desc=obj.getString("description");
                    if(!TextUtils.isEmpty(desc)){
                        EventBusUtils.sendEvent(new ToastEvent(desc));
                    }
                }else{//返回的不是json
                    EventBusUtils.sendEvent(new ToastEvent(isSuccess));
                }
            }

            // The switch revert touches views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.doSomething();
                }
            });
        }
    }
}
