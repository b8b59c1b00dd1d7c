package ak.im.ui.view;

/**
 * An adapter whose rows may or may not be swiped, row by row.
 */
public interface RecvRedPacketHolder {
    boolean getSwipEnableByPosition(int position);
}
