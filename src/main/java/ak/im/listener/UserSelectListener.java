package ak.im.listener;

/**
 * Registered with UserManager by every screen of a multi-screen user pick; told each change of the
 * shared selection, and told to close when the pick is finished elsewhere.
 */
public interface UserSelectListener {
    void callback(Object obj, boolean isSelected);

    void finishActivityAndClearSelectedData();
}
