/*
 * Field checks return one boolean each, next to checkIDNO, which comes from IdNumberChecker. The
 * SMS code is offered as a plain call and as an Observable, and getRequestId may throw any
 * Throwable. Each of the three photos has a File getter and a file-name getter. doAccountApply
 * returns an Observable of the RestfulResult type that handleApplyResult accepts.
 */
package app.presenter.contract;

import ak.im.module.RestfulResult;

import android.net.Uri;

import app.presenter.ApplyRequest;

import java.io.File;

import io.reactivex.Observable;

/**
 * The account application form: checks the inputs, fetches the SMS code and sends the application
 * with its three photos.
 */
public interface ApplyPresenter extends IdNumberChecker {
    boolean checkAccount();

    boolean checkPassword();

    boolean checkName();

    boolean checkGander();

    boolean checkOrgName();

    boolean checkSmsVerifyCode();

    String getRequestId(String phoneNumber) throws Throwable;

    void getSmsVerifyCode(String phoneNumber);

    Observable<String> getSmsVerifyCodeObservable(String phoneNumber);

    String verifySmsCodeValidity(String reqId, String smsCode);

    void cancelCountDownTimer();

    void handleSelectCountry(String countryName, String countryCode, String countryPos);

    void setCurrentSetImageType(short type);

    short getCurrentSetImageType();

    File getCurrentSetImageFile();

    void handleSomethingAfterChooseImage(Uri imageUri);

    void handleSomethingAfterChooseImage(String imagePath);

    File getIDFrontFile();

    String getIDFrontFileName();

    File getIDBackFile();

    String getIDBackFileName();

    File getOrgNameFile();

    String getOrgNameFileName();

    void startCommit();

    Observable<RestfulResult> doAccountApply(ApplyRequest request);

    void handleApplyResult(RestfulResult ret);

    void destroy();
}
