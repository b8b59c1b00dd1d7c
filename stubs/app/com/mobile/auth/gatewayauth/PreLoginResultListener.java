/*
 * Stand-in for the one-key login SDK's PreLoginResultListener (com.mobile.auth.gatewayauth, no
 * public artifact): the result of pre-fetching the phone number.
 */
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
