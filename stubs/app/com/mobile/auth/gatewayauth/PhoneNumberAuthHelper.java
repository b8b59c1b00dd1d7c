/*
 * Stand-in for the carrier one-key login SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth,
 * no public artifact). A sign-in SDK stand-in always refuses: every environment check, pre-fetch
 * and token request fails, so the app falls back to its own login forms. Written from the callers
 * in this project.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {
    /** Result code the stand-in answers with: the one-key service is not available here. */
    public static final String CODE_UNAVAILABLE = "600008";

    private TokenResultListener authListener;
    private AuthUIControlClickListener uiClickListener;
    private final Reporter reporter = new Reporter();

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.authListener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secretInfo) {
    }

    public void setAuthListener(TokenResultListener listener) {
        this.authListener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        this.uiClickListener = listener;
    }

    /** Checks whether one-key login can run on this phone; the stand-in always answers no. */
    public void checkEnvAvailable(int type) {
        fail("one-key login is not available");
    }

    /** Pre-fetches the phone number; the stand-in always fails. */
    public void accelerateLoginPage(long timeout, PreLoginResultListener listener) {
        if (listener != null) listener.onTokenFailed("", failure("pre-login is not available"));
    }

    /** Opens the carrier's login page for a token; the stand-in always fails. */
    public void getLoginToken(Context context, int timeout) {
        fail("login token is not available");
    }

    public void quitLoginPage() {
    }

    public void hideLoginLoading() {
    }

    private void fail(String msg) {
        if (authListener != null) authListener.onTokenFailed(failure(msg));
    }

    private static String failure(String msg) {
        TokenRet ret = new TokenRet();
        ret.setCode(CODE_UNAVAILABLE);
        ret.setMsg(msg);
        return ret.toJsonString();
    }

    /** The SDK's own logger. */
    public static class Reporter {
        private boolean loggerEnable;

        public void setLoggerEnable(boolean enable) {
            loggerEnable = enable;
        }
    }
}
