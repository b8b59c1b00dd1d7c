package app.network;

import ak.im.res.BroadcastHelper;
import ak.im.sdk.manager.XMPPConnectionManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app can reach its server.
 */
public class NetworkUtils {

    /**
     * The device has a connected network.
     */
    public static boolean isNetWorkAvailableInPhysical() {
        ConnectivityManager cm = (ConnectivityManager) BroadcastHelper.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device has a network and the XMPP session is up and logged in.
     */
    public static boolean isNetWorkAvailable() {
        return isNetWorkAvailableInPhysical() && XMPPConnectionManager.getInstance().isEffective();
    }
}
