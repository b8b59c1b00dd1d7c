package ak.im.ui.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.utils.ResourceUtils;
import ak.view.AKSwitchBtn;
import app.im.task.SetMessageNoticeSoundTask;

/**
 * Message notifications: whether the system lets the app post them (the row opens the app's
 * notification settings of the system), and the sound of new messages, kept on the server under
 * "pushsoundswitch".
 */
public class MessageNoticeSettingActivity extends SlideBaseActivity {
    private TextView systemNotifyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_notice_settings);
        findViewById(R.id.tv_title_back).setOnClickListener(v -> finish());
        systemNotifyText = findViewById(R.id.system_notify_txt);
        systemNotifyText.setOnClickListener(this::openSystemNotifySettings);
        AKSwitchBtn soundSwitch = findViewById(R.id.msg_sound_switch);
        soundSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        soundSwitch.setOnCheckedChangeListener(this::onSoundSwitchChanged);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission may have been changed in the system settings meanwhile.
        systemNotifyText.setText(ResourceUtils.getString(context, NoticeManager.getInstance().isAllowSendNotification()
                ? R.string.system_notify_allowed : R.string.check_notify_hint));
    }

    private void openSystemNotifySettings(View v) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /** The task stores the switch once the server took it, and puts it back otherwise. */
    private void onSoundSwitchChanged(CompoundButton button, boolean isChecked) {
        new SetMessageNoticeSoundTask("pushsoundswitch", String.valueOf(isChecked), (AKSwitchBtn) button).execute();
    }
}
