package ak.im.utils;

/** Writes an uncaught exception to the app log, then lets the system handle it. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("CrashHandler", "uncaught in " + t.getName() + ":" + android.util.Log.getStackTraceString(e));
        if (previous != null) previous.uncaughtException(t, e);
    }
}
