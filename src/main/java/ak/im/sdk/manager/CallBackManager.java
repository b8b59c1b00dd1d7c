/*
 * Keeps the screens that listen for network changes and a single connectivity receiver, which is
 * registered when the first listener arrives (if BroadcastHelper.get() is not null) and
 * unregistered when the last one leaves. Each broadcast calls onChange on every listener in turn,
 * on the thread that delivers the broadcast.
 */
package ak.im.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.im.res.BroadcastHelper;

/** Tells the registered screens when the network of the device changes. */
public class CallBackManager {
    private static final CallBackManager instance = new CallBackManager();

    /** A screen that wants to know about network changes. */
    public interface NetChangedCallBack {
        void onChange();
    }

    /**
     * Copy-on-write, so the receiver can walk the list while a screen registers or unregisters,
     * even from inside its own onChange.
     */
    private final List<NetChangedCallBack> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Read and written only under the instance lock; it is true while netReceiver is registered.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (NetChangedCallBack cb : callbacks) cb.onChange();
        }
    };

    public static CallBackManager getInstance() {
        return instance;
    }

    public synchronized void registerNetChangedCallBack(NetChangedCallBack cb) {
        // A second registration of the same callback is ignored, so each screen gets one call per
        // broadcast.
        if (cb == null || callbacks.contains(cb)) return;
        callbacks.add(cb);
        if (!receiverRegistered && BroadcastHelper.get() != null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // From API 33 the not-exported flag is passed; older platforms use the two-argument
            // call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                BroadcastHelper.get().registerReceiver(netReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                BroadcastHelper.get().registerReceiver(netReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    public synchronized void unregisterNetChangedCallBack(NetChangedCallBack cb) {
        callbacks.remove(cb);
        // The receiver is kept while any listener remains and is dropped when the last one leaves.
        if (callbacks.isEmpty() && receiverRegistered) {
            BroadcastHelper.get().unregisterReceiver(netReceiver);
            receiverRegistered = false;
        }
    }
}
