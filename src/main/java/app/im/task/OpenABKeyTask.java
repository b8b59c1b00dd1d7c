/*
 * Checks on a worker thread that the key exists, is connected and grants access, then passes that
 * result to the callback on the main thread.
 */
package app.im.task;

import android.content.Context;

import ak.im.listener.ABKeyResultCallback;
import ak.im.module.ABKey;

/** Opens the Bluetooth key for use: it must be connected and let the app in. */
public class OpenABKeyTask extends BaseAsyncTask<Void, Void, Boolean> {
    private final ABKey abKey;
    private final ABKeyResultCallback callback;

    public OpenABKeyTask(Context context, ABKey abKey, ABKeyResultCallback callback) {
        this.abKey = abKey;
        this.callback = callback;
    }

    public void exec() {
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The checks short-circuit, so a null key gives false without any call. Nothing on the key
        // is changed here.
        return abKey != null && abKey.isConnected() && abKey.isCanAccess();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onResult(ok != null && ok);
    }
}
