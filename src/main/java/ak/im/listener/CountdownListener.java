package ak.im.listener;

/** Ticks of a CountdownTimer: each remaining second, the end, and a cancel. */
public interface CountdownListener {
    void onTick(int seconds);

    void onEnd();

    void onCancel();
}
