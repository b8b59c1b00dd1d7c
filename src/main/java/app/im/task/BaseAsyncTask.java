package app.im.task;

import android.os.AsyncTask;

/**
 * The base of the app's background tasks: doInBackground runs off the main thread, onPreExecute and
 * onPostExecute on it.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /** Starts the task with its parameters (e.g. the passcode that was entered). */
    @SafeVarargs
    public final void exec(Params... params) {
        execute(params);
    }
}
