/*
 * Calls lookBatteryLevel on the key from a worker thread and passes the boolean result to the
 * callback on the main thread.
 */
package app.im.task;

import android.content.Context;

import ak.im.listener.ABKeyResultCallback;
import ak.im.module.ABKey;
import ak.im.utils.Log;

/** Makes the Bluetooth key show itself (its look-for command), off the main thread. */
public class LookForABKeyTask extends BaseAsyncTask<Void, Void, Boolean> {
    private final ABKey abKey;
    private final ABKeyResultCallback callback;

    public LookForABKeyTask(Context context, ABKey abKey, ABKeyResultCallback callback) {
        this.abKey = abKey;
        this.callback = callback;
    }

    public void exec() {
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // A null key, a false answer or an exception each result in false.
            return abKey != null && abKey.lookBatteryLevel();
        } catch (Exception e) {
            Log.w("LookForABKeyTask", "look for failed," + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Unboxing is null-safe. With no callback, the result is dropped.
        if (callback != null) callback.onResult(ok != null && ok);
    }
}
