/*
 * Carries an UpgradeManager.UpgradeState with an optional message string.
 */
package ak.im.event;

import ak.im.sdk.manager.UpgradeManager;

public class UpgradeStatus {
    public UpgradeManager.UpgradeState status;
    public String message;

    /**
     * Leaves message null; use the two-argument constructor to attach text.
     */
    public UpgradeStatus(UpgradeManager.UpgradeState s) {
        status = s;
    }

    public UpgradeStatus(UpgradeManager.UpgradeState s, String msg) {
        status = s;
        message = msg;
    }
}
