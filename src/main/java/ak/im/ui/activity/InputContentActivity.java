/*
 * A text entry screen whose behaviour depends on the "purpose" extra. For "input_enterprise_ip" it
 * prefills the stored enterprise IP, and confirming saves the text to the "enterprise_config"
 * preferences and posts an EnterpriseEntry event. For "input_remark" it prefills
 * "input_content_key", and confirming returns the text as a RESULT_OK result, capped at 100
 * characters. The title back button and system back both report RESULT_CANCELED, and the soft
 * keyboard is closed on confirm, on back and in onStop.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ak.im.listener.SoftKeyboardListener;

import ak.im.event.EnterpriseEntry;

import ak.im.R;

public class InputContentActivity extends SlideBaseActivity {
    private TextView titleBackView = null;
    private Button confirmButton = null;
    private EditText inputView = null;
    private SharedPreferences sharedPreferences;

    /**
     * Null when the intent or its purpose extra is missing; then neither branch matches and the
     * confirm button does nothing.
     */
    private String inputPurpose;

    protected void init(){
        Intent intent = getIntent();
        if (intent != null) {
            inputPurpose = intent.getStringExtra("purpose");
        }
        // Written by the enterprise IP branch when the user confirms.
        sharedPreferences = getSharedPreferences("enterprise_config", Context.MODE_PRIVATE);
        titleBackView = (TextView) this.findViewById(R.id.tv_title_back);
        inputView = (EditText) this.findViewById(R.id.input_txt);
        confirmButton = (Button) this.findViewById(R.id.input_cfm_btn);

        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels with an empty intent and closes the keyboard before finishing.
                Intent i = new Intent();
                setResult(Activity.RESULT_CANCELED, i);
                getIBaseActivity().closeInput();
                finish();
            }
        });

        //输入ip
        if ("input_enterprise_ip".equals(inputPurpose)) {
            titleBackView.setText(ResourceUtils.getString(context, R.string.set_enterprise_ip));
            inputView.setHint(ResourceUtils.getString(context, R.string.input_enterprise_ip_hint));
            String enterpriser_info_key = EnterpriseManager.getLocalEnterpriseIPAddress();
            // Prefilled text places the cursor at its end.
            if (!TextUtils.isEmpty(enterpriser_info_key)) {
                inputView.setText(enterpriser_info_key);
                inputView.setSelection(enterpriser_info_key.length());
            }
        //输入验证申请消息，或者修改好友备注
        } else if ("input_remark".equals(inputPurpose)) {
            titleBackView.setText(ResourceUtils.getString(context, R.string.apply_info_query));
            String defaultRemark = getIntent().getStringExtra("input_content_key");
            if (!TextUtils.isEmpty(defaultRemark)) {
                inputView.setText(defaultRemark);
                inputView.setSelection(defaultRemark.length());
            }

        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("input_enterprise_ip".equals(inputPurpose)) {
                    String enterpriser_ip_key = inputView.getText().toString();
                    // The text is stored without validation, empty included; commit() writes
                    // synchronously, so the value is saved before the event is sent.
                    sharedPreferences.edit().putString("enterpriser_info_key", enterpriser_ip_key).commit();
                    // No activity result is set in this branch; the value reaches other code only
                    // through the event bus.
                    EventBusUtils.sendEvent(new EnterpriseEntry(enterpriser_ip_key));
                    finish();
                } else if ("input_remark".equals(inputPurpose)) {
                    final String content = inputView.getText().toString();
                    // Empty text skips the length check and is returned as is. Example: 101
                    // characters shows the overflow toast with 101 and keeps the screen open,
                    // while 100 characters are accepted.
                    if (!TextUtils.isEmpty(content)) {
                        int length = content.length();
                        if (length > 100) {
                            getIBaseActivity().showToast(String.format(ResourceUtils.getString(
                                    InputContentActivity.this.context, R.string.apply_info_remark_overflow_hint),length));
                            return;
                        }
                    }
                    Intent i = new Intent();
                    i.putExtra("input_content_key", content);
                    setResult(Activity.RESULT_OK, i);
                    getIBaseActivity().closeInput();
                    finish();
                }
            }
        });
        // The input allows 10 lines while the keyboard is closed and 5 while it is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardClose() {
                inputView.setMaxLines(10);
            }
            @Override
            public void softKeyboardOpen() {
                inputView.setMaxLines(5);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System back also reports RESULT_CANCELED, the same as the title back button.
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_content_layout);
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the keyboard whenever the screen stops, including when it is left without
        // finishing.
        getIBaseActivity().closeInput();
    }
}
