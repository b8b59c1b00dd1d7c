package ak.im.listener;

/**
 * Result of MessageManager.newTransform: every forwarded message was handed over, or one failed.
 */
public interface TransformCallback {
    void onSuccess();

    void onFailed();
}
