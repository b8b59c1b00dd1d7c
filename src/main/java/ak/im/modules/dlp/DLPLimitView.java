package ak.im.modules.dlp;

import ak.im.module.User;

import java.util.List;

/**
 * The screen of the users a DLP rule lets open a file, as DLPLimitPresenterImpl drives it.
 */
public interface DLPLimitView {
    void refreshSelectedUser(List<User> users);

    /** Viewing a rule that lets everyone open the file. */
    void handleShowModeFullAccess();

    /** Viewing a rule limited to the selected users. */
    void handleShowModeLimitUser();

    /** Setting a rule, with no user picked yet: everyone may open the file. */
    void handleConfigModeFullAccess();

    /** Setting a rule limited to the picked users. */
    void handleConfigModeLimitUser();
}
