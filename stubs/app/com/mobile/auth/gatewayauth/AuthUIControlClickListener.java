/*
 * Stand-in for the one-key login SDK's AuthUIControlClickListener (com.mobile.auth.gatewayauth, no
 * public artifact): clicks on the controls of the carrier's login page.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
