package app.im.task;

import java.util.concurrent.Callable;

import ak.im.utils.Log;

/**
 * One step of the login sync, run on the calling thread. The step returns a result code: 0 or more
 * is success, a negative code (or an exception) is failure.
 */
public class SyncTask {
    private static final String TAG = "SyncTask";
    private final Callable<Integer> job;
    private final String name;
    private int result = -1;

    public SyncTask(Callable<Integer> job, String name) {
        this.job = job;
        this.name = name;
    }

    public void execute() {
        long start = System.currentTimeMillis();
        try {
            Integer r = job.call();
            result = r == null ? -1 : r;
        } catch (Exception e) {
            Log.w(TAG, name + " failed," + e.getMessage());
            result = -1;
        }
        Log.i(TAG, name + " done with " + result + " in " + (System.currentTimeMillis() - start) + "ms");
    }

    public boolean isSuccess() {
        return result >= 0;
    }
}
