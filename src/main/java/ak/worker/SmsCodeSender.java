package ak.worker;

import java.util.ArrayList;
import java.util.List;

import ak.im.utils.CountdownTimer;
import ak.im.utils.Log;

/**
 * Keeps the countdowns of a screen's SMS code requests (the wait before a code can be asked for
 * again); destroy() stops those still running when the screen closes.
 */
public class SmsCodeSender {
    private static final String TAG = "SmsCodeSender";
    private final List<CountdownTimer> timers = new ArrayList<>();
    private String name;

    public void initilize(String name) {
        this.name = name;
        Log.i(TAG, name + " ready");
    }

    /** The countdown of a code just sent; it runs until it ends or destroy() is called. */
    public synchronized void addHandler(CountdownTimer timer) {
        timers.add(timer);
    }

    public synchronized void destroy() {
        for (CountdownTimer timer : timers) timer.cancel();
        timers.clear();
        Log.i(TAG, name + " destroyed");
    }
}
