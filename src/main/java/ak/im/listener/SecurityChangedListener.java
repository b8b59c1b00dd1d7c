package ak.im.listener;

/** Told when the secure mode of the app is switched, so the screen can redraw its security state. */
public interface SecurityChangedListener {
    void callback();
}
