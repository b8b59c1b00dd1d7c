package ak.im.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/** Waiting for a result that another thread signals. */
public class LockUtils {

    /** Waits up to timeoutMillis for notifyThread; false when the time ran out. */
    public static boolean waitThread(Lock lock, Condition condition, long timeoutMillis) {
        lock.lock();
        try {
            return condition.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            lock.unlock();
        }
    }

    public static void notifyThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
