package ak.im.listener;

/** Performs the share chosen in the SharePopup; the index is the position of the chosen target. */
public interface ShareActionHandler {
    void performShare(int target);
}
