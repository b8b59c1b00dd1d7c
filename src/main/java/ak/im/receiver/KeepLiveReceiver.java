package ak.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.utils.Log;

/**
 * Fired by the keep-alive alarm while the app is in the background: restarts the core service when
 * it is gone and brings a dropped session back.
 */
public class KeepLiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AKCoreService.serviceAlive) {
            Intent service = new Intent(context, AKCoreService.class);
            service.putExtra("launch-mode", "key.check.self");
            try {
                context.startService(service);
            } catch (Exception e) {
                Log.w("KeepLiveReceiver", "start core service failed," + e.getMessage());
            }
        }
        XMPPConnectionManager manager = XMPPConnectionManager.Companion.getInstance();
        if (manager.getConnection() != null && !manager.isEffective() && !manager.isDoLogin()) {
            manager.reconnect(false);
        }
    }
}
