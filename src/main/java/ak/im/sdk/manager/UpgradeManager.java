package ak.im.sdk.manager;

/**
 * The app's upgrade flow, as far as the code names it: the state that an UpgradeStatus event
 * carries. No code in the app posts such an event, so no state is named yet.
 */
public class UpgradeManager {
    public enum UpgradeState {
    }
}
