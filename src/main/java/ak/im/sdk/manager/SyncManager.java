package ak.im.sdk.manager;

import java.util.HashMap;
import java.util.Map;

import ak.im.utils.Log;

/**
 * The login sync of the server's data, in a fixed order: the contacts, then the groups. Each kind's
 * version is kept, so a later change can be told from the version the server reports.
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    private static final SyncManager singleton = new SyncManager();
    private final Map<String, Long> syncVersions = new HashMap<>();

    public static SyncManager getSingleton() {
        return singleton;
    }

    /** Returns the number of contacts and groups synced, or -1 when a step failed. */
    public int syncAll(boolean newLogin) {
        long start = System.currentTimeMillis();
        org.jivesoftware.smack.XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return -1;
        int contacts = UserManager.getInstance().syncContactsFromRoster(org.jivesoftware.smack.roster.Roster.getInstanceFor(conn));
        if (contacts < 0) return -1;
        int groups = GroupManager.getInstance().syncGroupsListInfo();
        if (groups < 0) return -1;
        Log.i(TAG, "sync all (new login " + newLogin + "): " + contacts + " contacts, " + groups + " groups in "
                + (System.currentTimeMillis() - start) + "ms");
        return contacts + groups;
    }

    /** Records the version of a kind of data that the server reported after a change. */
    public void updateSyncInfo(String key, long versionCode) {
        syncVersions.put(key, versionCode);
    }
}
