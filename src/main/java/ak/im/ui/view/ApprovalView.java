package ak.im.ui.view;

/**
 * A screen with tabs over pages: told when the shown page changes from one index to another.
 */
public interface ApprovalView {
    void doChange(int from, int to);
}
