package ak.im.ui.view;

/**
 * An adapter whose rows may or may not be swiped, row by row.
 */
public interface SwipeEnableAdapter {
    boolean getSwipEnableByPosition(int position);
}
