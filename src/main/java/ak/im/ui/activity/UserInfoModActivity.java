/*
 * Lets the user edit one text value and hands it back to the calling screen as the activity
 * result. The value can be their own nickname with gender and signature, a contact remark, a group
 * name, a group description, a group member alias, or a contact field such as email, chosen by the
 * integer "mod_type" extra. init looks up the views, installs length filters and counters, and
 * wires the confirm buttons, then applyModType shows only the layout for the current type and
 * fills it from intent extras. Confirm handlers validate locally, and all but the custom fields
 * then pass the text to checkNameOnServer, whose callback gets true when the server rejects it; on
 * false they finish with RESULT_OK. A receiver that lives from onResume to onPause recolors the
 * header when the security mode changes.
 */
package ak.im.ui.activity;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Mod types map to layouts in applyModType: 8 is the remark, 6 the group name, 7 the group
 * description, 25 the group alias, 26 to 30 the custom contact fields, and any other value,
 * including the default 0, the nickname screen.
 */
public class UserInfoModActivity extends SlideBaseActivity {
    /**
     * Read once from the "mod_type" extra in applyModType; a missing extra gives 0, which selects
     * the nickname branch.
     */
    private int modType = 0;
    private LinearLayout nickLayout = null;
    private LinearLayout groupNickLayout = null;
    private LinearLayout groupDescripLayout = null;
    private LinearLayout remarkLayout = null;

    private LinearLayout customLayout = null;
    private EditText customInput = null;
    private TextView customHintText = null;

    private LinearLayout modInfoLayout = null;
    private EditText modInfoInput = null;

    private TextView nickLengthText;
    private TextView signLengthText;
    private TextView groupNameLengthText = null;
    private TextView remarkLengthText = null;
    private Button customConfirmButton = null;
    private TextView titleText = null;
    private EditText nicknameInput = null;
    private EditText signatureInput = null;
    private EditText groupNicknameInput = null;
    private EditText groupDescripInput = null;
    private EditText remarkInput = null;
    private RadioGroup genderGroup = null;
    private RadioButton maleRadio = null;

    private RadioButton femaleRadio = null;
    /**
     * Stays empty until a gender radio is checked, and onNicknameConfirm refuses to continue while
     * it is empty; it holds the Akeychat.Sex enum name, "Male" or "Female".
     */
    private String gender = "";
    /**
     * Taken from the "from_name" extra; checkNameOnServer uses it to look up the group, contact or
     * own user that the server check is made for.
     */
    String fromName;

    /**
     * 启动此Activity
     */
    public static void startForResult(Activity activity, int TYPE, String default_content) {
        // The request code equals the mod type, so the caller can tell results apart by type. This
        // helper sets only mod_type and extra_default_content; the non-custom branches of
        // applyModType read other extras, so those fields start empty when launched only through
        // here.
        Intent intent = new Intent(activity, UserInfoModActivity.class);
        intent.putExtra("mod_type", TYPE);
        intent.putExtra("extra_default_content", default_content);
        activity.startActivityForResult(intent,TYPE);
    }

    @Override
    protected void onCreate(Bundle arguments) {
        // A window feature must be requested before content is set, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(arguments);
        setContentView(R.layout.user_info_modify);
        // init needs the inflated layout for findViewById, so it runs after setContentView.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIBaseActivity().closeInput();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver only listens while this screen
        // is in the foreground and is registered again on every resume.
        unregisterReceiver(secModeReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        //系统安全模式更新广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, secModeReceiver, intentFilter);
        // Refreshes the header on each resume, which covers any security mode change broadcast
        // while the receiver was unregistered.
        updateTitleTheme();
    }

    protected void init() {
        titleText = (TextView) findViewById(R.id.tv_title_back);

        nickLayout = (LinearLayout) findViewById(R.id.mod_nick_layout);
        groupNickLayout = (LinearLayout) findViewById(R.id.mod_group_nick_layout);
        groupDescripLayout = (LinearLayout) findViewById(R.id.mod_group_descrip_layout);
        remarkLayout = (LinearLayout) findViewById(R.id.mod_nicknameremark_layout);
        modInfoLayout = findViewById(R.id.mod_info_layout);
        customLayout = findViewById(R.id.ll_custom_new);

        Button nick_cfm_btn = (Button) findViewById(R.id.nickname_cfm_btn);
        Button group_nick_cfm_btn = (Button) findViewById(R.id.group_nickname_cfm_btn);
        Button group_descrip_cfm_btn = (Button) findViewById(R.id.group_descrip_cfm_btn);
        Button nicknameRemarkCfmBtn = (Button) findViewById(R.id.nicknameremark_cfm_btn);
        Button modCfmBtn = findViewById(R.id.mod_cfm_btn);

        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        nickLengthText = (TextView) findViewById(R.id.nick_length);
        signLengthText = (TextView) findViewById(R.id.sign_length);
        signatureInput = (EditText) findViewById(R.id.et_signature);

        groupNicknameInput = (EditText) findViewById(R.id.group_nickname_input);
        groupNameLengthText = (TextView) findViewById(R.id.group_name_length_limit);
        groupDescripInput = (EditText) findViewById(R.id.group_descrip_input);
        remarkInput = (EditText) findViewById(R.id.nicknameremark_input);
        remarkLengthText = (TextView) findViewById(R.id.remark_length_limit);
        modInfoInput = findViewById(R.id.mod_info_input);

        genderGroup = (RadioGroup) findViewById(R.id.gender_radio_grp);
        maleRadio = (RadioButton) findViewById(R.id.gender_radio_male);
        femaleRadio = (RadioButton) findViewById(R.id.gender_radio_female);

        customHintText = findViewById(R.id.tv_custom_hint);
        customInput = findViewById(R.id.et_custom);
        // Strips leading and trailing spaces as the user types. The setText call fires this
        // watcher again, but the second pass sees trimmed text, so it stops; the cursor is then
        // moved to the end. The counter shows the resulting length, e.g. "abc" gives "3/128".
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputNickOrGroupName = nicknameInput.getText().toString();
                if (!TextUtils.isEmpty(inputNickOrGroupName)) {

                    if (inputNickOrGroupName.startsWith(" ") || inputNickOrGroupName.endsWith(" ")) {
                        nicknameInput.setText(inputNickOrGroupName.trim());
                        nicknameInput.setSelection(nicknameInput.getText().length());
                    }
                }
                nickLengthText.setText(nicknameInput.getText().length() + "/" + 128);
            }
        });


        // Limits the description to 2000 chars. The new length is the current length minus the
        // replaced span (dend - dstart) plus the inserted text. Example: 1995 chars and a paste of
        // 10 with nothing selected gives 2005, so a toast shows and only the first 2000 - 1995 = 5
        // pasted chars are kept; if no room is left, "" blocks the insert.
        groupDescripInput.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int count = 0;
                if (!TextUtils.isEmpty(source)) {
                    count = groupDescripInput.getText().toString().length() - (dend - dstart) + source.length();

                    if (count > 2000) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11,
                                2000));
                        count = 2000 - (groupDescripInput.getText().toString().length() - (dend - dstart));
                        if (count > 0)
                            return source.toString().substring(0, count);
                        else
                            return "";
                    }
                }
                return source;
            }
        }});

        // Group name input uses filterGroupNickInput for its 128 limit.
        groupNicknameInput.setFilters(new InputFilter[]{this::filterGroupNickInput});

        groupNicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counter such as "12/128" refreshed after every edit.
                groupNameLengthText.setText(String.format("%d/%d",
                        groupNicknameInput.getText().length(), 128));
            }
        });
        // Remark limit of 128. The count is the whole current text plus the insertion, without
        // subtracting a replaced selection. Over the limit, a toast shows and the insertion is cut
        // by StringUtils.getInputContent; otherwise the source is returned as is.
        remarkInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    int count = remarkInput.getText().toString().length() + source.length();
                    if (count > 128) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 128));
                        //截取空间长度不足部分
                        source = StringUtils.getInputContent(remarkInput.getText().toString(), source.toString(), 128);
                    }
                    return source;
                }
                return source;
            }
        }});

        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                remarkLengthText.setText(String.format("%d/%d", remarkInput.getText().length(), 128));
            }
        });

        // The hint is formatted with the same 128 limit the filter enforces.
        nicknameInput.setHint(ResourceUtils.getString(context, R.string.boxtalk_input_name, 128));
        // Measures the trimmed current text minus the replaced span. If that alone already reaches
        // 128, the insertion is rejected with a toast. If only the total goes over, it is cut
        // without a toast. Example: 120 chars plus a paste of 20 gives 140, so the paste is
        // shortened; at 128 chars any typed char returns "".
        nicknameInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    int length = nicknameInput.getText().toString().trim().length() - (dend - dstart);
                    int count = length + source.length();
                    if (length >= 128) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 128));
                        return "";
                    } else if (count > 128) {
                        //截取空间长度不足部分
                        source = StringUtils.getInputContent(nicknameInput.getText().toString(), source.toString(), 128);
                    }
                }

                return source;
            }
        }});
        signatureInput.setHint(ResourceUtils.getString(context, R.string.please_input_signature));
        // Signature limit of 200, counted like the remark filter as the current length plus the
        // insertion, with the cut done by getInputContent.
        signatureInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    int count = signatureInput.getText().toString().length() + source.length();
                    if (count > 200) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 200));
                        //截取空间长度不足部分
                        source = StringUtils.getInputContent(signatureInput.getText().toString(), source.toString(), 200);
                    }
                }
                return source;
            }
        }});
        signatureInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counter such as "15/200" refreshed after every edit.
                signLengthText.setText(signatureInput.getText().length() + "/" + 200);
            }
        });


        // The custom confirm button is only given a listener in setupCustomInput, because only the
        // custom modes show it.
        customConfirmButton = (Button) findViewById(R.id.btn_custom_confirm);
        // This listener must exist before applyModType calls genderGroup.check, since
        // RadioGroup.check fires it and that is how the gender field gets its first value.
        genderGroup.setOnCheckedChangeListener((group, checkedId) -> onGenderChanged(group, checkedId));
        nicknameRemarkCfmBtn.setOnClickListener(v -> onRemarkConfirm(v));
        group_nick_cfm_btn.setOnClickListener(v -> onGroupNickConfirm(v));
        group_descrip_cfm_btn.setOnClickListener(v -> onAnnouncementConfirm(v));
        nick_cfm_btn.setOnClickListener(v -> onNicknameConfirm(v));
        modCfmBtn.setOnClickListener(v -> onGroupAliasConfirm(v));

        // Runs last because it fills views and relies on the listeners set above.
        applyModType();
    }

    private void applyModType() {
        fromName = getIntent().getStringExtra("from_name");
        modType = getIntent().getIntExtra("mod_type", 0);
        // Remark mode: prefill from "nicknameremark", measure the length from the field after
        // setText so a null extra shows 0/128, and put the cursor at the end.
        if (modType == 8) {
            String remark_nicknameStr = getIntent().getStringExtra("nicknameremark");

            remarkInput.setText(remark_nicknameStr);
            CharSequence text = remarkInput.getText();
            int length = text == null ? 0 : text.length();
            remarkLengthText.setText(String.format("%d/%d", length, 128));
            if (text != null) {
                remarkInput.setSelection(text.length());
            }

            titleText.setText(ResourceUtils.getString(context, R.string.remark));
            titleText.setOnClickListener(v -> onRemarkCancel(v));
            showOnlyLayout(remarkLayout);
        } else if (modType == 6) {
            String group_nick = getIntent().getStringExtra("group_name");

            groupNicknameInput.setText(group_nick);
            groupNameLengthText.setText(String.format("%d/%d",
                    group_nick == null ? 0 : group_nick.length(), 128));
            CharSequence text = groupNicknameInput.getText();
            if (text != null) {
                groupNicknameInput.setSelection(text.length());
            }
            titleText.setText(ResourceUtils.getString(context, R.string.group_nick));
            titleText.setOnClickListener(v -> onGroupNameCancel(v));
            showOnlyLayout(groupNickLayout);
        } else if (modType == 7) {
            String group_desc = getIntent().getStringExtra("group_description");
            groupDescripInput.setText(group_desc);
            groupDescripInput.setMaxLines(15);
            if (group_desc != null) {
                groupDescripInput.setSelection(groupDescripInput.getText().length());
            }
            titleText.setText(ResourceUtils.getString(context, R.string.group_description));
            titleText.setOnClickListener(v -> onGroupDescripCancel(v));
            showOnlyLayout(groupDescripLayout);
        } else if (modType == 25) {
            String group_alias = getIntent().getStringExtra("group_alias");
            modInfoInput.setHint(ResourceUtils.getString(context, R.string.input_group_alias_hint, 128));
            modInfoInput.setFilters(new InputFilter[]{this::filterGroupAliasInput});
            if (group_alias != null) {
                modInfoInput.setText(group_alias);
                CharSequence text = modInfoInput.getText();
                if (text != null) {
                    modInfoInput.setSelection(text.length());
                }
            }
            titleText.setText(ResourceUtils.getString(context, R.string.set_group_nickname));
            titleText.setOnClickListener(v -> onGroupAliasCancel(v));
            showOnlyLayout(modInfoLayout);
        } else if (isCustomMode()) {
            initCustomMode();
            showOnlyLayout(customLayout);
        } else {
            String nickname = getIntent().getStringExtra("nickname");
            String gender = getIntent().getStringExtra("gender");

            titleText.setText(ResourceUtils.getString(context, R.string.my_info_title_nick));
            titleText.setOnClickListener(v -> onNicknameCancel(v));
            nicknameInput.setText(nickname);
            CharSequence text = nicknameInput.getText();
            if (text != null) {
                nicknameInput.setSelection(text.length());
            }
            if (TextUtils.isEmpty(gender) || gender.equals("Female"))
                genderGroup.check(femaleRadio.getId());
            else if (gender.equals("Male"))
                genderGroup.check(maleRadio.getId());
            //使用签名传递
            String remark = getIntent().getStringExtra("remark");
            signatureInput.setText(remark);
            text = signatureInput.getText();
            if (text != null) {
                int textLength = text.length();
                // The cursor is placed at the end of the signature, capped at position 300.
                int position = Math.min(300, textLength);
                signatureInput.setSelection(position, position);
            }
            showOnlyLayout(nickLayout);
        }
    }

    /**
     * True exactly for types 26, 27, 28, 29 and 30; the list is rebuilt on each call.
     */
    private boolean isCustomMode() {
        List<Integer> modArr = new ArrayList<>();
        modArr.add(26);
        modArr.add(27);
        modArr.add(28);
        modArr.add(29);
        modArr.add(30);
        return modArr.contains(modType);
    }

    /**
     * Dismiss callback for the banned-word alert; the view argument is unused and only matches the
     * callback shape.
     */
    private void onNickBanDismiss(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onSignBanDismiss(View v) {
        getIBaseActivity().dismissAlertDialog();
    }
    /**
     * Counts the whole current group name plus the insertion. Up to 128 is accepted unchanged.
     * Above it, a toast shows and the insertion is cut by getInputContent. Example: 125 chars plus
     * 5 typed gives 130, so the cut applies. Empty input, such as a deletion, passes through.
     */
    private CharSequence filterGroupNickInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!TextUtils.isEmpty(source)) {
            int count = groupNicknameInput.getText().toString().length() + source.length();
            if (count <= 128) {

                return source;
            }

            getIBaseActivity().showToast(ResourceUtils.getString(context,
                    R.string.code_login_11, 128));
            source = StringUtils.getInputContent(groupNicknameInput.getText().toString(), source.toString(), 128);
        }
        return source;
    }

    private void onAliasBanDismiss(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Only the two known radio ids change the field; any other id leaves it unchanged.
     */
    private void onGenderChanged(RadioGroup group, int checkedId) {
        if (checkedId == maleRadio.getId())
            gender = Akeychat.Sex.Male.toString();
        else if (checkedId == femaleRadio.getId())
            gender = Akeychat.Sex.Female.toString();
    }

    /**
     * Even on cancel, the trimmed nickname and the current gender are put in the result, with
     * RESULT_CANCELED.
     */
    private void onNicknameCancel(View v) {
        Intent data = new Intent();
        data.putExtra("nickname", nicknameInput.getText().toString().trim());
        data.putExtra("gender", gender);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * Cancels with an empty result intent, so no remark is returned.
     */
    private void onRemarkCancel(View v) {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Returns the description as it currently stands, under RESULT_CANCELED.
     */
    private void onGroupDescripCancel(View v) {
        Intent data = new Intent();
        data.putExtra("group_description", groupDescripInput.getText().toString());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * Returns the current group name, under RESULT_CANCELED.
     */
    private void onGroupNameCancel(View v) {
        Intent data = new Intent();
        data.putExtra("group_name", groupNicknameInput.getText().toString());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * Same rule as filterGroupNickInput, applied to the alias field: whole text plus insertion, at
     * most 128.
     */
    private CharSequence filterGroupAliasInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!TextUtils.isEmpty(source)) {
            int count = modInfoInput.getText().toString().length() + source.length();

            if (count <= 128) {
                return source;
            } else {
                getIBaseActivity().showToast(ResourceUtils.getString(context,
                        R.string.code_login_11, 128));
                source = StringUtils.getInputContent(modInfoInput.getText().toString(), source.toString(), 128);
            }

        }
        return source;
    }

    private void onGroupAliasCancel(View v) {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * The view argument is unused and only matches the button callback shape.
     */
    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs three gates in order: a gender must be chosen, then checkNicknameValid, then a
     * two-stage server check on the nickname and then the signature. The nickname is sent trimmed
     * and the signature as typed.
     */
    private void onNicknameConfirm(View v) {
        if (TextUtils.isEmpty(gender)) {
            // 提示选择性别
            AKeyDialog dialog = new AKeyDialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), view -> dismissDialog(dialog, view));
            dialog.setTip(ResourceUtils.getString(context, R.string.pls_choose_gander));
            dialog.show();
            return;
        }

        if (checkNicknameValid()) {
            final String nickname = nicknameInput.getText().toString().trim();
            final String remark = signatureInput.getText().toString();
            JSONArray json = new JSONArray();
            json.add(nickname);
            checkNameOnServer(json, "mx_userNickname", name -> onNicknameChecked(remark, nickname, name));
        }
    }

    /**
     * Final stage of the nickname flow. True from the server means the signature was rejected;
     * otherwise nickname, gender and signature are returned with RESULT_OK. The "" return only
     * satisfies the Function1 type.
     */
    private String onSignatureChecked(String nickname, String remark, Boolean checked) {
        if (checked) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_sign));
        } else {
            Intent data = new Intent();
            data.putExtra("nickname", nickname);
            data.putExtra("gender", gender);
            data.putExtra("remark", remark);
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        return "";
    }

    /**
     * The signature is sent for checking only after the nickname passes, so a rejected nickname
     * never reaches the signature check.
     */
    private String onNicknameChecked(String remark, String nickname, Boolean checked) {
        if (checked) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_name));
        } else {
            JSONArray json = new JSONArray();
            json.add(remark);
            checkNameOnServer(json, "mx_userSignature",name -> onSignatureChecked(nickname, remark, name));
        }

        return "";
    }

    /**
     * The boolean from checkGroupAlias is ignored, because the outcome arrives later through
     * onGroupNickChecked.
     */
    private void onGroupAliasConfirm(View v) {
        checkGroupAlias();
    }

    private void onGroupNickConfirm(View v) {
        // The connection must be usable before any check; otherwise only a toast shows.
        if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
            if (checkGroupNickValid()) {
                final String groupName = groupNicknameInput.getText().toString();
                JSONArray json = new JSONArray();
                json.add(groupName);
                checkNameOnServer(json, "mx_groupNickname",name -> onGroupNameChecked(groupName, name));
            }
        } else {
            getIBaseActivity().showToast(R.string.message_server_unavailable);
        }
    }

    /**
     * On a pass, the group name is returned untrimmed with RESULT_OK.
     */
    private String onGroupNameChecked(String groupName, Boolean name) {
        if (name) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_gname));
        } else {
            Intent data = new Intent();
            data.putExtra("group_name", groupName);
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        return "";
    }

    /**
     * Has no connection or emptiness check, so an empty description is also sent. Over 2000, the
     * toast appends the real length, e.g. the message followed by "2005".
     */
    private void onAnnouncementConfirm(View v) {
        final String groupDescription = groupDescripInput.getText().toString();
        if (groupDescription.length() <= 2000) {
            JSONArray json = new JSONArray();
            json.add(groupDescription);
            checkNameOnServer(json, "mx_groupAnnouncement",name -> onAnnouncementChecked(groupDescription, name));
        } else {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_desc_too_long) + groupDescription.length());
        }
    }

    /**
     * On a pass, the description is returned with RESULT_OK.
     */
    private String onAnnouncementChecked(String groupDescription, Boolean name) {

        if (name) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_announcement));
        } else {
            Intent data = new Intent();
            data.putExtra("group_description", groupDescription);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return "";
    }

    /**
     * checkRemarkValid tests only the length, so an empty remark also goes to the server.
     */
    private void onRemarkConfirm(View v) {
        if (checkRemarkValid()) {
            final String remark = remarkInput.getText().toString();
            JSONArray json = new JSONArray();
            json.add(remark);
            checkNameOnServer(json, "mx_contactRemark",name -> onRemarkChecked(remark, name));
        }
    }

    /**
     * On a pass, the remark is returned under "nicknameremark".
     */
    private String onRemarkChecked(String remark, Boolean name) {
        if (name) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_remark));
        } else {
            Intent data = new Intent();
            data.putExtra("nicknameremark", remark);
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        return "";
    }

    /**
     * Returns false at the first failure. The order is empty nickname, nickname over 128
     * (untrimmed), trimmed signature over 200, then the configured banned-word list for nicknames.
     */
    private boolean checkNicknameValid() {
        boolean result = !AkeyChatUtils.isEmpty(nicknameInput,
                ResourceUtils.getString(context, R.string.nickname));
        if (result) {
            String nickname = nicknameInput.getText().toString();
            if (nickname.length() > 128) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.nickname_invalid,
                        128));
                return false;
            }

            String signature = signatureInput.getText().toString().trim();
            if (signature.length() > 200) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.signature_invalid,
                        200));
                return false;
            }

            //加入昵称屏蔽词
            if (AKCAppConfiguration.INSTANCE.isNickBan(nicknameInput.getText().toString())) {
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                        ResourceUtils.getString(context, R.string.ensure), this::onSignBanDismiss, true);
                return false;
            }
        }

        return result;
    }

    /**
     * Only the length is checked; any remark up to 128 chars, including an empty one, is valid.
     */
    private boolean checkRemarkValid() {
        String remark = remarkInput.getText().toString();
        if (remark.length() > 128) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.remarknickname_invalid,
                    128));
            return false;
        }

        return true;
    }

    /**
     * Group name must be non-empty, at most 128 chars and free of banned words; each failure shows
     * its own message.
     */
    private boolean checkGroupNickValid() {
        boolean result = !AkeyChatUtils.isEmpty(groupNicknameInput,
                ResourceUtils.getString(context, R.string.group_nick));
        if (result) {
            String gnickname = groupNicknameInput.getText().toString();
            if (gnickname.length() > 128) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_nick_invalid,
                        128));
                return false;
            }

            //加入昵称屏蔽词
            if (AKCAppConfiguration.INSTANCE.isNickBan(gnickname)) {
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                        ResourceUtils.getString(context, R.string.ensure), this::onNickBanDismiss, true);
                return false;
            }
        }
        return result;
    }

    /**
     * Does nothing outside type 25. The true return only means that no local check failed or that
     * no check ran; acceptance is decided asynchronously in onGroupNickChecked.
     */
    private boolean checkGroupAlias() {
        String alias = modInfoInput.getText().toString();

        if (modType == 25) {
            if (alias.length() > 128) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_alias_limit_hint, 128));
                return false;
            }

            //加入昵称屏蔽词
            if (AKCAppConfiguration.INSTANCE.isNickBan(alias)) {
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                        ResourceUtils.getString(context, R.string.ensure), this::onAliasBanDismiss, true);
                return false;
            }

            // 在服务器上验证是否合法
            final String finalAlias = alias;
            JSONArray json = new JSONArray();
            json.add(alias);
            checkNameOnServer(json, "mx_groupMemberNickname", failed -> onGroupNickChecked(finalAlias, failed));
        }
        return true;
    }

    /**
     * The alias is checked untrimmed but returned trimmed.
     */
    private String onGroupNickChecked(String finalAlias, Boolean failed) {
        if (failed) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_gnickname));
        } else {

            Intent data = new Intent();
            data.putExtra("group_alias", finalAlias.trim());
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return "";
    }

    /**
     * Resolves the context object on every call: a group named fromName first, then a contact,
     * then the own user if the names match; if none match, null is passed. The name argument is
     * the field key, e.g. "mx_userNickname". The callback receives true when the text is rejected.
     */
    private void checkNameOnServer(JSONArray json, String name,Function1<Boolean, String> failedConsumer ) {
        Object user = GroupManager.getInstance().getGroupBySimpleName(fromName);
        if(user == null) {
            user = UserManager.getInstance().getUserIncontacters(fromName);
            if(user == null) {
                User userMe = UserManager.getInstance().getUserMe();
                if(userMe.getName().equals(fromName)) {
                    user = userMe;
                }
            }
        }
        AkeyChatUtils.checkNickName(this.bindAutoDispose(), this.bindAutoDispose(), json, name, user,false, failedConsumer);
    }

    /**
     * The default branch cannot be reached from applyModType, because isCustomMode admits only 26
     * to 30; if it were, the title and hint would stay empty.
     */
    private void initCustomMode() {
        String defaultContent = getIntent().getStringExtra("extra_default_content");
        String hint = "";
        String title = "";
        switch (modType) {
            case 26:
                title = ResourceUtils.getString(context, R.string.title_email);
                hint = ResourceUtils.getString(context, R.string.title_email);
                break;
            case 27:
                title = ResourceUtils.getString(context, R.string.title_wechat_nick);
                hint = ResourceUtils.getString(context, R.string.hint_nick);
                break;
            case 28:
                title = ResourceUtils.getString(context, R.string.title_bds);
                hint = ResourceUtils.getString(context, R.string.hint_number);
                break;
            case 29:
                title = ResourceUtils.getString(context, R.string.title_thuraya);
                hint = ResourceUtils.getString(context, R.string.hint_number);
                break;
            case 30:
                title = ResourceUtils.getString(context, R.string.title_whatsapp);
                hint = ResourceUtils.getString(context, R.string.hint_number);
                break;
            default:
                Log.e("UserInfoModActivity", "the mode type is not exits!");
                break;
        }
        setupCustomInput(defaultContent, title, hint);
    }

    /**
     * Cancels with an empty result intent.
     */
    private void onCustomCancel(View v) {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Requires a usable connection, then returns the trimmed text under "extra_default_content".
     * No server check is made for these fields.
     */
    private void onCustomConfirm(View v) {
        if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
            if (checkCustomInput()) {
                Intent data = new Intent();
                String customInputText = customInput.getText().toString().trim();
                data.putExtra("extra_default_content", customInputText);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            getIBaseActivity().showToast(R.string.message_server_unavailable);
        }
    }

    /**
     * Over 100 chars (untrimmed) marks the input invalid but still runs the email branch. In email
     * mode, trimmed input starting with "osscenter:" stores the rest, after those 10 chars, via
     * setOssCenterHost and returns false, so the screen stays open. For "osscenter:abc" the stored
     * host is "abc". Otherwise an empty or pattern-matching email keeps the earlier result.
     */
    private boolean checkCustomInput() {
        boolean result = true;
        String customStr = customInput.getText().toString();
        if (customStr.length() > 100) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_et_limit, titleText.getText().toString(),
                    100));
            result = false;
        }
        if (modType == 26) {
            String email = customInput.getText().toString().trim();
            if (email.indexOf("osscenter:") == 0) {
                String hosturl = email.substring(10);
                AccountManager2.getInstance().setOssCenterHost(hosturl);
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.set_test_oss_center_success));
                return false;
            }
            boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            if ((TextUtils.isEmpty(email) || isEmail)) {
                return result;
            } else {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_et_email));
                return false;
            }
        }
        return result;
    }

    /**
     * Email mode gets a hint with the 100 limit, and the other modes a generic hint. Prefill
     * happens only for non-empty content, with the cursor at its end.
     */
    private void setupCustomInput(String customStr, String title, String hint) {
        customInput.setHint(modType == 26 ? ResourceUtils.getString(context, R.string.please_input_email,
                100) : ResourceUtils.getString(context, R.string.et_hint_input));
        titleText.setText(title);
        customHintText.setText(hint);
        if (!TextUtils.isEmpty(customStr)) {
            customInput.setText(customStr);
            customInput.setSelection(customStr.length(), customStr.length());
        }

        titleText.setOnClickListener(v -> onCustomCancel(v));
        customConfirmButton.setOnClickListener(v -> onCustomConfirm(v));
    }

    /**
     * Hides all six layouts, then shows the given one, so exactly one editor is visible when it is
     * one of them.
     */
    private void showOnlyLayout(ViewGroup layout) {
        LinearLayout[] arr = {nickLayout, groupNickLayout, groupDescripLayout, remarkLayout, modInfoLayout, customLayout};
        ArrayList<LinearLayout> toHideLayouts = new ArrayList<>(Arrays.asList(arr));
        for (ViewGroup hideLayout : toHideLayouts) {
            hideLayout.setVisibility(View.GONE);
        }

        layout.setVisibility(View.VISIBLE);
    }
    //系统安全模式更新广播
    private BroadcastReceiver secModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ActionConstants.aukeyStatusUpdateAction.equals(action)){
                updateTitleTheme();
            }
        }
    };
    //根据安全模式切换头部主题
    private void updateTitleTheme(){
        View main_head = findViewById(R.id.main_head);
        String secMode = AKeyManager.getInstance().getSecMode();
        if("running_switch_on".equals(secMode)){
            main_head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleText.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            main_head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleText.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }
}
