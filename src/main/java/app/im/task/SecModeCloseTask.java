package app.im.task;

import android.content.Context;

import ak.im.listener.ResultCallback;
import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.Log;

/**
 * Closes the secure mode off the main thread and reports on the main thread whether it is closed.
 * byUser tells whether the user asked for it (else the app closed it on its own, e.g. when sent to
 * the background).
 */
public class SecModeCloseTask extends BaseAsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final ResultCallback callback;
    private final boolean byUser;

    public SecModeCloseTask(Context context, ResultCallback callback, boolean byUser) {
        this.context = context;
        this.callback = callback;
        this.byUser = byUser;
    }

    public void exec() {
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean ok = AKeyManager.getInstance().setSecMode(context, "stop");
        Log.i("SecModeCloseTask", "secure mode closed " + ok + (byUser ? " by user" : ""));
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onResult(ok != null && ok);
    }
}
