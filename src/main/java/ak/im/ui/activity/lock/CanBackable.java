package ak.im.ui.activity.lock;

/**
 * A lock screen whose back key can be allowed or refused: the password fragment shown over it
 * allows back while it is up and puts the previous state back when it closes.
 */
public interface CanBackable {
    boolean isCanBack();

    void setCanBack(boolean canBack);
}
