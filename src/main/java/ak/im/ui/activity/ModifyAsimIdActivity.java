/*
 * Changes an Akey id, either the current user's (type 0) or a group's (type 1, with the group key
 * taken from the intent). Confirming checks for empty input, closes at once when a personal id is
 * unchanged, validates the format, then asks for confirmation. A personal change runs
 * SetAkeyIdTask and returns the new id as a RESULT_OK extra. A group change posts an
 * AccountCredentials event; the async subscriber updates the server and posts an
 * AkeyIdModifyEvent, which the main-thread subscriber uses to finish or show an error. Title
 * colours follow the security mode and are refreshed by a broadcast receiver registered in
 * onResume and unregistered in onStop.
 */
package ak.im.ui.activity;

import ak.im.module.AKTextLengthInputFilter;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.SetAkeyIdTask;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ak.im.event.AccountCredentials;
import ak.im.event.AkeyIdModifyEvent;

import ak.im.res.ActionConstants;
import ak.im.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.listener.TaskCallback;

/**
 * 修改Akeyid界面
 */
public class ModifyAsimIdActivity extends SlideBaseActivity {
    private TextView backButton = null;
    private EditText idInput = null;
    private View confirmButton = null;
    /**
     * Set by onConfirmClick and read later by confirmModify, after the confirmation dialog
     * returns.
     */
    private String newId = null;
    /**
     * Holds the current user's JID on the personal path, or the group key from the intent on the
     * group path.
     */
    private String targetId = null;
    private int idType = 0;//0个人，1 群
    private TextView hintView;

    /**
     * For personal ids the pattern is a letter followed by minSize-1 to maxSize-1 characters from
     * letters, digits, '.', '_' and '@'. With bounds 6 and 20, "a1b2c3" passes and "1abcde" fails.
     * Group ids must be 4 to 20 letters or digits with at least one of each, so "ab12" passes and
     * "abcd" fails. hintView always gets the personal range text; it turns gray on success, and
     * red with a toast on failure.
     */
    private boolean checkIdFormat(String str) {
        AKCAppConfiguration config = AKCAppConfiguration.INSTANCE;
        int minSize = config.akeyidMin();
        int maxSize = config.akeyidMax();
        hintView.setText(ResourceUtils.getString(context, R.string.modify_asim_id_hint, minSize + "-" + maxSize));
        String match1;
        String hint;
        if (idType == 1) {
            match1 = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{" + 4 + ",20}$";
            hint = ResourceUtils.getString(this.context, R.string.modify_group_akey_id_hint);
        } else {
            match1 = "^[a-zA-Z][A-Za-z0-9._@]{" + (minSize - 1) + "," + (maxSize - 1) + "}$";
            hint = ResourceUtils.getString(this.context, R.string.modify_asim_id_hint, minSize + "-" + maxSize);
        }
        if (str.matches(match1)) {
            hintView.setTextColor(getResources().getColor(R.color.gray_99));
            return true;
        }
        getIBaseActivity().showToast(hint);
        hintView.setTextColor(getResources().getColor(R.color.red));
        return false;
    }

    private void modifyAsimId(final String modifyAsimId) {
        new SetAkeyIdTask(targetId, modifyAsimId, this.context, new TaskCallback() {
            @Override
            public void fail(int code, String error) {
                // A failure with code 0 is silent; any other code toasts the error text.
                if (code != 0) {
                    Toast.makeText(ModifyAsimIdActivity.this.context, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void success() {
                Intent modifyAsimIdIntent = new Intent();
                // The caller receives the new id under the "modify_asim_id" key.
                modifyAsimIdIntent.putExtra("modify_asim_id", modifyAsimId);
                setResult(Activity.RESULT_OK, modifyAsimIdIntent);
                finish();
            }
        }).execute();
    }

    private void init() {
        // Registration comes first so both subscribers are active before any group change is sent.
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (null != intent) {
            idType = intent.getIntExtra("set_akey_id_type_key", 0);
        }
        hintView = findViewById(R.id.asimid_hint);
        AKCAppConfiguration config = AKCAppConfiguration.INSTANCE;
        int minSize = config.akeyidMin();
        int maxSize = config.akeyidMax();
        if (idType == 0) {
            targetId = UserManager.getInstance().getUserMe().getJID();
            hintView.setText(ResourceUtils.getString(context, R.string.modify_asim_id_hint, minSize + "-" + maxSize));
        } else if (idType == 1) {
            targetId = intent.getStringExtra("set_akey_id_group_key");
        }
        backButton = findViewById(R.id.title_back_me_btn);
        idInput = findViewById(R.id.modify_asim_id_txt);
        TextView tvHint = findViewById(R.id.tv_et_hint);
        if (idType == 0) {
            backButton.setText(ResourceUtils.getString(context, R.string.asimid));
            User user = UserManager.getInstance().getUserMe();
            if (user != null && !TextUtils.isEmpty(user.getAkeyId())) {
                idInput.setText(user.getAkeyId());
                idInput.setSelection(user.getAkeyId().length());
            }
            // Caps the personal input at the configured maximum. The group input below is capped
            // at 20, matching the group pattern's upper bound.
            idInput.setFilters(new InputFilter[]{new AKTextLengthInputFilter(maxSize, ResourceUtils.getString(context, R.string.code_login_11, maxSize))});
            tvHint.setText(ResourceUtils.getString(context, R.string.asimid_modify_hint));
            hintView.setVisibility(View.VISIBLE);
        } else if (idType == 1) {
            backButton.setText(ResourceUtils.getString(context, R.string.group_akey_id));
            idInput.setHint(ResourceUtils.getString(context, R.string.modify_group_akey_id_hint));
            // Under Android's InputType, PASSWORD (0x80) OR VISIBLE_PASSWORD (0x90) gives 0x90, so
            // the effective variation is visible password and the typed text stays readable.
            idInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            idInput.setFilters(new InputFilter[]{new AKTextLengthInputFilter(20, ResourceUtils.getString(context, R.string.code_login_11, 20))});
            tvHint.setText(ResourceUtils.getString(context, R.string.group_id_modify_hint));
        }
        confirmButton = findViewById(R.id.modify_asim_cfm_btn);
        backButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        // Posted so focus moves to the confirm button after the view is attached, rather than
        // staying on the input.
        confirmButton.post(this::requestConfirmFocus);
    }

    private void onCancelClick(View v) {
        Intent cancelIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, cancelIntent);
        finish();
    }

    private void confirmModify(View v) {
        getIBaseActivity().dismissAlertDialog();
        if (idType == 1) {
            // The progress dialog stays up until onEventMainThread reports a failure or the
            // activity is destroyed. AccountCredentials carries the group key as username and the
            // new id as password.
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.setting_group_akey_id));
            EventBusUtils.sendEvent(new AccountCredentials(targetId, newId));
        } else {
            modifyAsimId(newId);
        }
    }

    private void onConfirmClick(View v) {
        View currFocus = getCurrentFocus();
        getIBaseActivity().closeInput(currFocus);
        String etTitle, alertDialogTitle;
        if (idType == 1) {
            etTitle = ResourceUtils.getString(context, R.string.group_akey_id);
            alertDialogTitle = ResourceUtils.getString(context, R.string.set_group_akey_id);
        } else {
            etTitle = ResourceUtils.getString(context, R.string.asimid);
            alertDialogTitle = ResourceUtils.getString(context, R.string.set_asimId_tips);
        }
        if (AkeyChatUtils.isEmpty(idInput, etTitle))
            return;
        // The text is used untrimmed, so surrounding spaces cause the format check to fail.
        newId = idInput.getText().toString();
        // On the personal path, if the input equals the current user's Akey id, the screen closes
        // without a request and without setting a result.
        if (idType == 0 && newId.equals(UserManager.getInstance().getUserMe().getAkeyId())) {
            finish();
            return;
        }
        if (!checkIdFormat(newId))
            return;
        getIBaseActivity().showAlertDialog(alertDialogTitle, this::confirmModify);
    }

    private void requestConfirmFocus() {
        confirmButton.requestFocus();
    }

    @Override
    public void onBackPressed() {
        Intent cancelIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, cancelIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_asimid_layout);
        init();
    }

    @Override
    protected void onDestroy() {
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(AccountCredentials credentials) {
        Group group = GroupManager.getInstance().getGroupBySimpleName(credentials.username);
        String modifyRes = GroupManager.getInstance().updateGroupInfoToServer(group, new String[]{"akeyid"}, new String[]{credentials.password});
        EventBus.getDefault().post(new AkeyIdModifyEvent(modifyRes, credentials.password, credentials.username));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdModifyEvent event) {
        String modifyRes = event.status;
        // Success finishes without setting a result. On failure, the toast appears only for
        // results longer than 4 characters, so a 4-character status such as "fail" is not shown.
        if ("success".equals(modifyRes)) {
            finish();
        } else {
            getIBaseActivity().dismissPGDialog();
            if (modifyRes != null && modifyRes.length() > 4)
                getIBaseActivity().showToast(event.status);
        }
    }

    private void updateTitleColors() {
        View headLayout = findViewById(R.id.main_head_modify);
        // Secure colours are used only when the security mode equals "running_switch_on".
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // Registered on every resume and unregistered in onStop, so the pair stays balanced across
        // the activity's visible periods.
        AkeyChatUtils.registerNewReceiver(this, refreshReceiver, intentFilter);
        updateTitleColors();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                updateTitleColors();
            }

        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
    }
}
