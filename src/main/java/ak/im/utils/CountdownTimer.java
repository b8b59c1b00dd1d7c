package ak.im.utils;

import ak.im.listener.CountdownListener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Counts down from the given seconds on the main thread, starting when built: onTick with each
 * remaining second (seconds - 1 down to 1), then onEnd. cancel() stops it and calls onCancel.
 */
public class CountdownTimer extends Handler {
    private static final int TICK = 1;
    private final CountdownListener listener;
    private int remaining;
    private boolean running = true;

    public CountdownTimer(int seconds, CountdownListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
        this.remaining = seconds;
        sendEmptyMessageDelayed(TICK, 1000);
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running || msg.what != TICK) return;
        remaining--;
        if (remaining > 0) {
            listener.onTick(remaining);
            sendEmptyMessageDelayed(TICK, 1000);
        } else {
            running = false;
            listener.onEnd();
        }
    }

    public void cancel() {
        if (!running) return;
        running = false;
        removeMessages(TICK);
        listener.onCancel();
    }
}
