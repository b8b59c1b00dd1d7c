/*
 * Collects an account application form (phone and SMS code, name, gender, ID number, organization
 * name, password, remark and three certificate images) and hands it to an ApplyPresenter created
 * in init. The activity serves as the presenter's ApplyView. The presenter pulls field values
 * through the getters and pushes results back through callbacks such as setIDFrontImage,
 * updateGetSmsCodeText and refreshViewAfterSuccess. Every image slot and the gender field share
 * one popup whose two buttons are relabelled and rebound on each showing, according to a short
 * mode code. Results from the country picker, image pickers and remark editor arrive in
 * onActivityResult and go to the presenter or the views.
 */
package ak.im.ui.activity;

import ak.im.module.AKTextInputFilter;
import ak.im.module.IDNOInputFilter;
import ak.im.module.PasswordInputFilter;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.presenter.view.ApplyView;
import app.presenter.contract.ApplyPresenter;
import app.presenter.AccountApplyPresenterImpl;
import ak.im.R;

import java.io.File;

public class AccountApplyActivity extends SlideBaseActivity implements ApplyView {
    private TextView countryNameText, getSmsCodeText, genderChooseText, applyInfoQueryText
            , addIdFrontText, addIdBackText, addOrgCertifyText, checkExampleText;
    private ImageView pwdToggleIcon, idFrontImage, idBackImage, orgCertifyImage;
    private ApplyPresenter presenter;
    /**
     * Time in ms of the last accepted SMS-code request; onSmsCodeClick drops taps within 2000 ms
     * of it, and since it starts at 0 the first tap always passes.
     */
    private long lastSmsClickTime;
    private final String TAG = AccountApplyActivity.class.getSimpleName();
    private Button commitButton = null;
    private EditText phoneEdit = null, smsCodeEdit = null, nicknameEdit = null, idNoEdit = null, orgNameEdit = null;
    private TextView remarkText = null;
    private EditText pwdEdit = null;

    private final String genderMale = "male";
    private final String genderFemale = "female";

    /**
     * Stays null until a choice is made in the gender popup, then holds genderMale or
     * genderFemale; getGender returns it unchanged, so the presenter can receive null.
     */
    private String gender = null;

    /**
     * Modes for showImagePopup: codeGender shows male/female, codes 2 to 4 show capture/pick for
     * the ID front, ID back and organization image, and codes 5 to 7 show re-choose/view for a
     * slot that already has a file; any value other than 1 to 4 falls into the re-choose/view
     * branch.
     */
    private final short codeGender = 1, codeIdFrontPopup = 2, codeIdBackPopup = 3, codeOrgPopup = 4
            , codeIdFrontPreview = 5, codeIdBackPreview = 6, codeOrgPreview = 7;

    private void onBackClick(View v) {
        finish();
    }

    private void onGenderClick(View v) {
        showImagePopup(codeGender);
    }

    /**
     * Opens the re-choose/view popup when the presenter's ID-front path passes checkPathValid,
     * otherwise the capture/pick popup; onIdBackClick and onOrgClick apply the same rule to their
     * own slots.
     */
    private void onIdFrontClick(View v) {
        if (FileUtil.checkPathValid(presenter.getIDFrontFileName())) {
            showImagePopup(codeIdFrontPreview);
        } else {
            showImagePopup(codeIdFrontPopup);
        }
    }

    private void onIdBackClick(View v) {
        if (FileUtil.checkPathValid(presenter.getIDBackFileName())) {
            showImagePopup(codeIdBackPreview);
        } else {
            showImagePopup(codeIdBackPopup);
        }
    }

    private void onOrgClick(View v) {
        if (FileUtil.checkPathValid(presenter.getOrgNameFileName())) {
            showImagePopup(codeOrgPreview);
        } else {
            showImagePopup(codeOrgPopup);
        }
    }

    private void onGenderTextClick(View v) {
        showImagePopup(codeGender);
    }

    private void onSmsCodeClick(View v) {
        // Example: accepted taps at 10000 ms and 11500 ms differ by 1500, which is below 2000, so
        // the second tap is ignored and lastSmsClickTime stays 10000.
        if (System.currentTimeMillis() - lastSmsClickTime < 2000L) {
            Log.w(TAG, "sorry,i think you find thing,ignore you");
            return;
        }
        smsCodeEdit.requestFocus();
        lastSmsClickTime = System.currentTimeMillis();
        // The number sent here already carries the "00" plus country code prefix for any country
        // code other than 86, as built in getPhoneNumber.
        presenter.getSmsVerifyCode(getPhoneNumber());
    }

    private void onPwdToggleClick(View v) {
        //记录此前的身份密码
        final String pwdBeforeToggle = getPassword();

        // Hidden is recognised only by the exact TEXT|PASSWORD input type; any other type,
        // including the visible variant, is switched back to hidden.
        if (pwdEdit.getInputType() == (InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            pwdToggleIcon.setImageResource(R.drawable.ic_account_apply_display_pwd);
        } else {
            pwdToggleIcon.setImageResource(R.drawable.ic_account_apply_hide_pwd);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        //切换显示和隐藏密码之后，把光标移到密码末尾
        if (!TextUtils.isEmpty(pwdBeforeToggle)) {
            pwdEdit.setSelection(pwdBeforeToggle.length());
        } else {
            Log.w(TAG, "pwd is null");
        }
    }

    private void onRemarkClick(View v) {
        Intent intent = new Intent(this, InputContentActivity.class);
        // Request code 7 ties this launch to the case 7 branch of onActivityResult, which reads
        // the edited text back from the same input_content_key extra; the current remark is passed
        // in so editing starts from it.
        intent.putExtra("purpose", "input_remark");
        intent.putExtra("input_content_key", getRemark());
        startActivityForResult(intent, 7);
    }

    private void onCommitClick(View v) {
        presenter.startCommit();
    }

    private void onCountryClick(View v) {
        AkeyChatUtils.startSelectCountry(this);
    }

    private void onQueryClick(View v) {
        intentToQueryActivity(getPhoneNumber(), getIDNO());
    }

    private void onCheckExampleClick(View v) {
        // Shows a sample certificate image from a fixed remote address through the HTTP image
        // viewer, with no local file involved.
        final String sampleImage = "http://static.example/certify_example.png";
        checkHttpImage(sampleImage);
    }

    private void onPopupDismissClick(View v) {
        getIBaseActivity().dismissPopup();
    }

    //图片类型：1 身份证正面，2 身份证背面，3 机构证明
    private void onPickIdFrontImage(View v) {
        getIBaseActivity().dismissPopup();
        // The slot type is set before the picker starts, so the presenter knows which slot to fill
        // when the picked result returns.
        presenter.setCurrentSetImageType((short) 1);
        AkeyChatUtils.pickImage(this);
    }

    private void onCaptureIdBack(View v) {
        getIBaseActivity().dismissPopup();
        AkeyChatUtils.captureImage(this, presenter.getIDBackFile(), getIBaseActivity());
        presenter.setCurrentSetImageType((short) 2);
    }

    private void onPickIdBackImage(View v) {
        getIBaseActivity().dismissPopup();
        presenter.setCurrentSetImageType((short) 2);
        AkeyChatUtils.pickImage(this);
    }

    private void onCaptureOrg(View v) {
        getIBaseActivity().dismissPopup();
        presenter.setCurrentSetImageType((short) 3);
        AkeyChatUtils.captureImage(this, presenter.getOrgNameFile(), getIBaseActivity());
    }

    private void onPickOrgImage(View v) {
        getIBaseActivity().dismissPopup();
        presenter.setCurrentSetImageType((short) 3);
        AkeyChatUtils.pickImage(this);
    }

    /**
     * Only preview codes 5 to 7 are mapped; each reopens the popup in capture/pick mode for the
     * same slot, and any other code only closes the popup.
     */
    private void onRepeatChooseClick(int type, View v) {
        getIBaseActivity().dismissPopup();
        if (codeIdFrontPreview == type) {
            showImagePopup(codeIdFrontPopup);
        } else if (codeIdBackPreview == type) {
            showImagePopup(codeIdBackPopup);
        } else if (codeOrgPreview == type) {
            showImagePopup(codeOrgPopup);
        }
    }

    private void onCheckCurrentImageClick(int type, View v) {
        // fileName starts empty, but every branch either replaces it with a presenter file name or
        // returns, so checkLocalImage never receives the empty value.
        String fileName = "";
        getIBaseActivity().dismissPopup();
        if (codeIdFrontPreview == type) {
            fileName = presenter.getIDFrontFileName();
        } else if (codeIdBackPreview == type) {
            fileName = presenter.getIDBackFileName();
        } else if (codeOrgPreview == type) {
            fileName = presenter.getOrgNameFileName();
        } else {
            Log.w(TAG, "keep douing");
            return;
        }
        checkLocalImage(fileName);
    }

    private void showImagePopup(int type) {
        // The window and its view are created once and stored in the delegate through initPopup;
        // later calls reuse them and only rebind the two buttons below, so each showing replaces
        // the previous listeners.
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        View popView = getIBaseActivity().getPopupView();
        if (popupWindow == null) {
            popView = getLayoutInflater().inflate(R.layout.account_apply_popup_layout, null, false);
            // The popup fills the screen below the status bar; for example, a 1920 px screen with
            // a 72 px status bar gives a height of 1848 px.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight(this);
            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(popView, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);

            // An empty BitmapDrawable serves as the background so that the outside-touch setting
            // takes effect on PopupWindow.
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            popView.findViewById(R.id.btn_cancel).setOnClickListener(view -> getIBaseActivity().dismissPopup());
            // A tap on the popup's root view, outside the two buttons, also dismisses it.
            popView.setOnClickListener(v -> AccountApplyActivity.this.onPopupDismissClick(v));
        }
        // Closes the soft keyboard so that it does not sit over the popup.
        getIBaseActivity().closeInput();

        final Button one = popView.findViewById(R.id.btn_1);
        final Button two = popView.findViewById(R.id.btn_2);
        //最后点击按钮, 启动相应
        if (type == codeGender) {
            one.setText(ResourceUtils.getString(context, R.string.male));
            two.setText(ResourceUtils.getString(context, R.string.female));
            one.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // Stores the internal value read by getGender, shows the localized label on
                // tv_gander, and clears the prompt text in genderChooseText.
                gender = genderMale;
                ((TextView) (findViewById(R.id.tv_gander))).setText(ResourceUtils.getString(context, R.string.male));
                genderChooseText.setText("");
            });
            two.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                gender = genderFemale;
                ((TextView) (findViewById(R.id.tv_gander))).setText(ResourceUtils.getString(context, R.string.female));
                genderChooseText.setText("");
            });
        } else if (type == codeIdFrontPopup) {
            one.setText(ResourceUtils.getString(context, R.string.shooting));
            two.setText(ResourceUtils.getString(context, R.string.get_picture_from_album));
            one.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // Type 1 is set before the capture launches, so the result is stored in the
                // ID-front slot.
                presenter.setCurrentSetImageType((short) 1);
                AkeyChatUtils.captureImage(this, presenter.getIDFrontFile(), getIBaseActivity());
            });
            two.setOnClickListener(v -> onPickIdFrontImage(v));
        } else if (type == codeIdBackPopup) {
            one.setText(ResourceUtils.getString(context, R.string.shooting));
            two.setText(ResourceUtils.getString(context, R.string.get_picture_from_album));
            one.setOnClickListener(v -> onCaptureIdBack(v));
            two.setOnClickListener(v -> onPickIdBackImage(v));
        } else if (type == codeOrgPopup) {
            one.setText(ResourceUtils.getString(context, R.string.shooting));
            two.setText(ResourceUtils.getString(context, R.string.get_picture_from_album));
            one.setOnClickListener(v -> onCaptureOrg(v));
            two.setOnClickListener(v -> onPickOrgImage(v));
        } else {
            one.setText(ResourceUtils.getString(context, R.string.repeat_choose));
            two.setText(ResourceUtils.getString(context, R.string.check_current_img));
            // type is captured by these lambdas, so the re-choose and view actions know which slot
            // the preview popup was opened for.
            one.setOnClickListener(v -> onRepeatChooseClick(type, v));

            two.setOnClickListener(v -> onCheckCurrentImageClick(type, v));
        }
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        View aboveView = findViewById(R.id.tv_title_back);
        // The popup is anchored at the title back button and shifted up by that button's height,
        // so its top lines up with the top of the button instead of sitting below it.
        popupWindow.showAsDropDown(aboveView, 0, -aboveView.getHeight());
    }

    public void checkHttpImage(String httpUrl) {
        AkeyChatUtils.startImageActivityOpenHttp(this, httpUrl);
    }

    public void checkLocalImage(String fileName) {
        AkeyChatUtils.startImageActivityOpenFile(this, fileName);
    }

    @Override
    public void dismissCommitDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * The SMS text's enabled state changes only in updateGetSmsCodeText; this callback and
     * enableSMSCodeView do nothing.
     */
    @Override
    public void disableSMSCodeView() {
    }

    @Override
    public void enableSMSCodeView() {
    }

    /**
     * Called from onCreate after the layout is set. It binds views, input filters and click
     * handlers, and creates the presenter last; the click handlers and onDestroy rely on that
     * presenter.
     */
    protected void init() {
        findViewById(R.id.tv_title_back).setOnClickListener(this::onBackClick);
        countryNameText = findViewById(R.id.country_name_txt);
        phoneEdit = findViewById(R.id.account_txt);
        smsCodeEdit = findViewById(R.id.verify_code_edit_text);
        getSmsCodeText = findViewById(R.id.get_sms_code_txt);
        genderChooseText = findViewById(R.id.tv_gander_choose);
        genderChooseText.setOnClickListener(this::onGenderClick);
        findViewById(R.id.tv_gander).setOnClickListener(this::onGenderTextClick);
        getSmsCodeText.setOnClickListener(this::onSmsCodeClick);
        nicknameEdit = findViewById(R.id.nickname_edit_txt);
        // The nickname keeps only what chineseWordFilter lets through, capped at 5 characters.
        nicknameEdit.setFilters(new InputFilter[]{AKTextInputFilter.Companion.chineseWordFilter(), new InputFilter.LengthFilter(5)});
        idNoEdit = findViewById(R.id.et_id_no);
        orgNameEdit = findViewById(R.id.et_org_name);
        pwdEdit = findViewById(R.id.pwd_txt);
        // The password passes PasswordInputFilter and is capped at 15 characters.
        final InputFilter[] pwdFilter = new InputFilter[]{new PasswordInputFilter(), new InputFilter.LengthFilter(15)};
        pwdEdit.setFilters(pwdFilter);

        pwdToggleIcon = findViewById(R.id.display_hide_switch);
        pwdToggleIcon.setOnClickListener(this::onPwdToggleClick);

        // The ID number passes IDNOInputFilter and is capped at 18 characters.
        idNoEdit.setFilters(new InputFilter[]{new IDNOInputFilter(), new InputFilter.LengthFilter(18)});

        remarkText = findViewById(R.id.et_remark);
        remarkText.setOnClickListener(this::onRemarkClick);

        commitButton = findViewById(R.id.btn_commit_apply);
        commitButton.setOnClickListener(this::onCommitClick);

        countryNameText.setOnClickListener(this::onCountryClick);

        applyInfoQueryText = findViewById(R.id.tv_apply_info_query);
        applyInfoQueryText.setOnClickListener(this::onQueryClick);

        //上传图片
        addIdFrontText = findViewById(R.id.tv_add_id_front);
        addIdBackText = findViewById(R.id.tv_add_id_back);
        addOrgCertifyText = findViewById(R.id.tv_add_org_certify);
        checkExampleText = findViewById(R.id.tv_check_example);
        checkExampleText.setOnClickListener(this::onCheckExampleClick);
        idFrontImage = findViewById(R.id.iv_id_front);
        idBackImage = findViewById(R.id.iv_id_back);
        orgCertifyImage = findViewById(R.id.iv_org_certify);
        idFrontImage.setOnClickListener(this::onIdFrontClick);
        idBackImage.setOnClickListener(this::onIdBackClick);
        orgCertifyImage.setOnClickListener(this::onOrgClick);
        presenter = new AccountApplyPresenterImpl(this);
    }


    @Override
    public void intentToQueryActivity(String queryPNum, String queryIDNo) {
        Intent intent = new Intent(this, QueryApplyActivity.class);
        intent.putExtra("phone_key", queryPNum);
        intent.putExtra("id_key", queryIDNo);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored for every request code, so a cancelled picker
        // leaves the slots and the remark unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        //响应popView里面的图片抓取
        switch (requestCode) {
            // Country picker result: the name, number and region extras are passed straight to the
            // presenter.
            case 25:
                if (data == null) {
                    Log.w(TAG, "null data-country-select");
                    return;
                }
                String countryName = data.getStringExtra("countryName");
                String countryNumber = data.getStringExtra("countryNumber");
                String countryRegion = data.getStringExtra("countryRegion");
                presenter.handleSelectCountry(countryName, countryNumber, countryRegion);
                break;
            // This result carries a content Uri in data, which goes to the Uri overload of
            // handleSomethingAfterChooseImage.
            case 3:
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                presenter.handleSomethingAfterChooseImage(uri);
                Log.w(TAG, "we get file path");
                break;
            case 4:
                //获取当前设置的图片文件
                File imageFile = presenter.getCurrentSetImageFile();
                if (imageFile == null) {
                    return;
                }
                String imagePath = imageFile.getAbsolutePath();
                presenter.handleSomethingAfterChooseImage(imagePath);
                break;
            case 7:
                if (data == null) {
                    return;
                }
                // Remark editor result from onRemarkClick; the returned text replaces the remark
                // shown.
                String remark = data.getStringExtra("input_content_key");
                remarkText.setText(remark);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_account_apply);
        init();
    }


    @Override
    public void onDestroy() {
        // The presenter is destroyed before the base classes run their own teardown.
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void refreshViewAfterFailed() {
        dismissCommitDialog();
    }

    @Override
    public void refreshViewAfterSuccess() {
        // On success, closes the progress dialog, shows the success toast and closes the screen;
        // the failure path only closes the dialog, so the form stays editable.
        dismissCommitDialog();
        showToastView(ResourceUtils.getString(context, R.string.apply_success));
        finish();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void setCountryTxt(String countryName) {
        countryNameText.setText(countryName);
    }

    @Override
    public void setIDBackImage(Bitmap bitmap) {
        idBackImage.setImageBitmap(bitmap);
        addIdBackText.setVisibility(View.GONE);
    }

    @Override
    public void setIDFrontImage(Bitmap bitmap) {
        idFrontImage.setImageBitmap(bitmap);
        addIdFrontText.setVisibility(View.GONE);
    }

    @Override
    public void setOrgCertifyImage(Bitmap bitmap) {
        orgCertifyImage.setImageBitmap(bitmap);
        addOrgCertifyText.setVisibility(View.GONE);
    }

    @Override
    public void showCommitDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.committing));
    }

    @Override
    public void showToastView(String message) {
        getIBaseActivity().showToast(message);
    }

    @Override
    public void updateGetSmsCodeText(int remainSecond) {
        // Positive seconds show the countdown and disable the text at 60% opacity; zero or less
        // restores the label and full opacity. For example, 45 formats x_s_resend with 45.
        if (remainSecond > 0) {
            getSmsCodeText.setText(String.format(ResourceUtils.getString(context, R.string.x_s_resend), remainSecond));
            getSmsCodeText.setEnabled(false);
            getSmsCodeText.setAlpha(0.6f);
        } else {
            getSmsCodeText.setText(ResourceUtils.getString(context, R.string.get_verify_code));
            getSmsCodeText.setEnabled(true);
            getSmsCodeText.setAlpha(1f);
        }
    }

    @Override
    public String getCountryCode() {
        // Read from the shared AccountManager2 instance on each call; the value is not stored in
        // this activity.
        return AccountManager2.getInstance().getCountryCode();
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getIDNO() {
        return idNoEdit.getText().toString().trim();
    }

    @Override
    public String getName() {
        return nicknameEdit.getText().toString().trim();
    }

    @Override
    public String getOrgName() {
        return orgNameEdit.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return pwdEdit.getText().toString().trim();
    }

    @Override
    public String getPhoneNumber() {
        // Example: with code 86 and input " 12345 " the result is "12345"; with code 1 it is
        // "00112345".
        String countryCode = getCountryCode();
        if ("86".equals(countryCode)) {
            return phoneEdit.getText().toString().trim();
        } else {
            return "00" + countryCode + phoneEdit.getText().toString().trim();
        }
    }

    @Override
    public String getRemark() {
        return remarkText.getText().toString().trim();
    }

    @Override
    public String getSmsVerifyCode() {
        if (!AccountManager2.isSupportSmsService()) {
            //不支持短信服务时使用一个固定值
            return "1024";
        }
        // When SMS service is supported, the trimmed field text is returned, and it may be empty.
        return smsCodeEdit.getText().toString().trim();
    }
}
