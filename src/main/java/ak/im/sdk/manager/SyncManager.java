package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import java.util.AbstractMap;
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
        UserManager.getInstance().getOneStrangerFormServer(AccountManager2.getInstance().getUsername()); // my own card and directory entry: nickname, phone, region, id, departments
        RoleManager.getInstance().queryRoleFromServer(UserManager.getInstance().getUserMe().getUser_role_id()); // my role's rights ("global_roles")
        int groups = GroupManager.getInstance().syncGroupsListInfo();
        if (groups < 0) return -1;
        Log.i(TAG, "sync all (new login " + newLogin + "): " + contacts + " contacts, " + groups + " groups in "
                + (System.currentTimeMillis() - start) + "ms");
        return contacts + groups;
    }

    /** Records the version of a kind of data that the server reported after a change. */
    public void updateSyncInfo(String key, long versionCode) {
        syncVersions.put(key, versionCode);
        AccountManager2.getInstance().updateSimpleData("sync_" + key, String.valueOf(versionCode));
    }

    /** The codes under which the versions of the sync kinds are handed out (as AkeyChatUtils reads them). */
    private static final Map<String, Integer> SYNC_KIND_CODES = new HashMap<>();

    static {
        SYNC_KIND_CODES.put("groups_list", 5);
        SYNC_KIND_CODES.put("global_roles", 11);
    }

    /** The last versions of the kinds, keyed by their codes (kinds without a code are left out). */
    public android.util.SparseArray<Long> getSyncInfoVersionCode(java.util.List<String> keys) {
        android.util.SparseArray<Long> versions = new android.util.SparseArray<>();
        for (String k : keys) {
            Integer code = SYNC_KIND_CODES.get(k);
            if (code != null) versions.put(code, getSyncInfoVersionCode(k));
        }
        return versions;
    }

    /** The last version recorded of a kind of data; 0 when none was. */
    public long getSyncInfoVersionCode(String key) {
        Long v = syncVersions.get(key);
        if (v != null) return v;
        String s = AccountManager2.getInstance().getSimpleData("sync_" + key);
        try {
            return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The cloud storage of a chat (a user name or a group's session id): used bytes as key, the total
     * as value, both -1 when unlimited. Blocking; throws when the server can't be asked.
     */
    public Map.Entry<Long, Long> queryAkeyCloudCapacity(String sessionId) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("sessionid", sessionId);
        Akeychat.CloudCapacityResponse r = ManagerIQ.request("cloud_capacity", p, Akeychat.CloudCapacityResponse.parser());
        if (r == null || r.getResult().getReturnCode() != 0) {
            throw new Exception(r == null ? "no answer" : r.getResult().getDescription());
        }
        return new AbstractMap.SimpleEntry<>(r.getUsed(), r.getTotal());
    }
}
