package app.im.task;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ak.im.listener.FirmwareRequestCompleteListener;
import ak.im.module.FirmwareVersionResult;
import ak.im.sdk.manager.JsonListRequest;
import ak.im.utils.Log;
import app.network.FirmwareVersionRequest;

/**
 * Asks the server whether a newer firmware exists for the device's module and version; the answers
 * go to the listener on the handler's thread (a single null answer when the server can't be asked).
 */
public class FirmwareVersionTask extends Thread {
    private final FirmwareVersionRequest request;
    private Handler handler;
    private volatile FirmwareRequestCompleteListener listener;

    public FirmwareVersionTask(FirmwareVersionRequest request) {
        super("firmware-version");
        this.request = request;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnCompleteListener(FirmwareRequestCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        List<FirmwareVersionResult> results = new ArrayList<>();
        Map<String, String> p = new HashMap<>();
        p.put("module", request.getModule());
        p.put("current_version", request.getCurrent_version());
        try {
            results.addAll(JsonListRequest.list("firmware_version", p, FirmwareVersionResult.class));
        } catch (Exception e) {
            Log.w("FirmwareVersionTask", "firmware version not asked," + e.getMessage());
        }
        if (results.isEmpty()) results.add(null);
        FirmwareRequestCompleteListener l = listener;
        if (l == null) return;
        if (handler != null) handler.post(() -> l.onRequestComplete(results));
        else l.onRequestComplete(results);
    }

    /** The screen that asked is gone: no answer is delivered any more. */
    public void destroy() {
        listener = null;
        interrupt();
    }
}
