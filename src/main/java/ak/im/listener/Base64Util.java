package ak.im.listener;

import java.util.List;

import ak.im.module.IpcCallback;

/** Takes the results of a firmware version request once the request has completed. */
public interface Base64Util {
    void onRequestComplete(List<IpcCallback> results);
}
