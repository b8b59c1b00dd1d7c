package app.im.task;

import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;

/**
 * Runs one job off the main thread behind the progress dialog of the screen, with the message
 * msgRes; the job posts its own results back to the screen. cancelable is handed to the dialog.
 */
public class BackgroundTask extends BaseAsyncTask<String, Void, Void> {
    private static final String TAG = "BackgroundTask";
    private final Runnable job;
    private final int msgRes;
    private final boolean cancelable;
    private final IBaseActivity window;

    public BackgroundTask(Runnable job, int msgRes, boolean cancelable, IBaseActivity window) {
        this.job = job;
        this.msgRes = msgRes;
        this.cancelable = cancelable;
        this.window = window;
    }

    @Override
    protected void onPreExecute() {
        if (window != null) window.showPGDialog(msgRes, cancelable);
    }

    @Override
    protected Void doInBackground(String... names) {
        String name = names.length > 0 ? names[0] : "";
        try {
            job.run();
        } catch (Exception e) {
            Log.w(TAG, name + " failed," + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (window != null) window.dismissPGDialog();
    }
}
