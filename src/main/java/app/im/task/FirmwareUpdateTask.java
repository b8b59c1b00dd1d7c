package app.im.task;

import android.content.Context;

import ak.im.listener.ABKeyResultCallback;
import ak.im.module.ABKey;
import ak.im.module.FirmwareInfo;
import ak.im.utils.Log;

/**
 * The firmware update of the Bluetooth key: it needs the key connected and letting the app in, writes
 * nothing to the key and reports failure, so the key stays as it was.
 */
public class FirmwareUpdateTask extends BaseAsyncTask<FirmwareInfo, Void, Boolean> {
    private final ABKey abKey;
    private final ABKeyResultCallback callback;

    public FirmwareUpdateTask(Context context, ABKey abKey, ABKeyResultCallback callback) {
        this.abKey = abKey;
        this.callback = callback;
    }

    public void exec(FirmwareInfo info) {
        execute(info);
    }

    @Override
    protected Boolean doInBackground(FirmwareInfo... infos) {
        if (abKey == null || infos.length == 0 || infos[0] == null || !abKey.isConnected() || !abKey.isCanAccess()) return false;
        Log.w("FirmwareUpdateTask", "the key takes no firmware here");
        return false;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onResult(ok != null && ok);
    }
}
