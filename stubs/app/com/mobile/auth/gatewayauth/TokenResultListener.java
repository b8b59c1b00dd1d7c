/*
 * Stand-in for the one-key login SDK's TokenResultListener (com.mobile.auth.gatewayauth, no public
 * artifact): receives a token result as JSON (see TokenRet).
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
