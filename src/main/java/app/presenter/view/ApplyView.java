/*
 * Reads the fields of the account application form and updates it: the country, the picked ID and
 * organization certificate images, the SMS code button with its countdown, the commit dialog, and
 * the outcome of committing.
 */
package app.presenter.view;

import android.graphics.Bitmap;

/**
 * The account application form.
 */
public interface ApplyView extends IdNumberView {
    String getPhoneNumber();

    String getCountryCode();

    String getSmsVerifyCode();

    String getPassword();

    String getName();

    String getGender();

    String getOrgName();

    String getRemark();

    void setCountryTxt(String countryName);

    void setIDFrontImage(Bitmap bitmap);

    void setIDBackImage(Bitmap bitmap);

    void setOrgCertifyImage(Bitmap bitmap);

    void enableSMSCodeView();

    void disableSMSCodeView();

    /**
     * remainSecond is the countdown value the get-code button shows.
     */
    void updateGetSmsCodeText(int remainSecond);

    void showCommitDialog();

    void dismissCommitDialog();

    void refreshViewAfterSuccess();

    void refreshViewAfterFailed();

    void intentToQueryActivity(String queryPNum, String queryIDNo);

    void finishActivity();
}
