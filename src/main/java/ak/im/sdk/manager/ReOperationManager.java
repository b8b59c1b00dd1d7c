package ak.im.sdk.manager;

import java.util.ArrayList;
import java.util.List;

import ak.im.utils.Log;

/**
 * Operations that failed for want of a connection and are run again once the session is back
 * (started after each login).
 */
public class ReOperationManager {
    private static final ReOperationManager instance = new ReOperationManager();
    private final List<Runnable> operations = new ArrayList<>();

    public static ReOperationManager getIntance() {
        return instance;
    }

    public synchronized void addToReOperationList(Runnable operation) {
        if (operation != null) operations.add(operation);
    }

    /** Runs the waiting operations once; each runs on its own, so one failure stops no other. */
    public void startReOperationList() {
        List<Runnable> pending;
        synchronized (this) {
            pending = new ArrayList<>(operations);
            operations.clear();
        }
        for (Runnable r : pending) {
            try {
                r.run();
            } catch (Exception e) {
                Log.w("ReOperationManager", "re-operation failed," + e.getMessage());
            }
        }
    }
}
