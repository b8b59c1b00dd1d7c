package ak.im.sdk.manager;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.Role;
import ak.im.utils.Log;

/**
 * The roles (permission sets) of the enterprise's users, by role id. They are kept for the account
 * and asked from the server when a role is not known yet.
 */
public class RoleManager {
    private static final String TAG = "RoleManager";
    private static final RoleManager instance = new RoleManager();
    private final ConcurrentHashMap<String, Role> roles = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> asking = new ConcurrentHashMap<>();

    public static RoleManager getInstance() {
        return instance;
    }

    /** Loads the roles kept for the account. */
    public void initLocalRoles() {
        roles.clear();
        String json = AccountManager2.getInstance().getSimpleData("roles");
        if (json != null && !json.isEmpty()) {
            Role[] list = DatabaseHelper.GSON.fromJson(json, Role[].class);
            if (list != null) for (Role r : list) roles.put(String.valueOf(r.getId()), r);
        }
        Log.i(TAG, "local roles " + roles.size());
    }

    /** The role when it is known; null otherwise. */
    public Role getRoleById(int id) {
        return roles.get(String.valueOf(id));
    }

    /**
     * The role from the account's store; one that is not there yet is asked from the server in the
     * background, and null is returned until it has come.
     */
    public Role getRoleByIdFromDam(int id) {
        Role r = getRoleById(id);
        if (r == null && asking.put(id, true) == null) {
            new Thread(() -> {
                queryRoleFromServer(id);
                asking.remove(id);
            }, "query-role").start();
        }
        return r;
    }

    void queryRoleFromServer(int id) {
        Map<String, String> p = new HashMap<>();
        p.put("role_id", String.valueOf(id));
        try {
            Akeychat.JsonListResponse resp = ManagerIQ.request("role_query", p, Akeychat.JsonListResponse.parser());
            if (resp == null || resp.getResult().getReturnCode() != 0) return;
            for (String json : resp.getItemsList()) {
                Role role = DatabaseHelper.GSON.fromJson(json, Role.class);
                if (role != null) roles.put(String.valueOf(role.getId()), role);
            }
            AccountManager2.getInstance().updateSimpleData("roles", DatabaseHelper.GSON.toJson(roles.values()));
        } catch (Exception e) {
            Log.w(TAG, "role " + id + " not queried," + e.getMessage());
        }
    }

    /** The role of the user of this device. */
    public Role getUserMeRole() {
        return getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
    }

    /** Whether users of the role show an identification (its badge image). */
    public boolean isOpenIdentification(Role role) {
        return role != null && !TextUtils.isEmpty(role.getHead_shot_url());
    }

    /**
     * What the user of this device may do with a user of the role: 0 or 2 ask to be friends, 1 chat
     * directly (or ask automatically), 3 no chat at all. A role that is not known allows asking.
     */
    public int getRoleResult(Role role) {
        return role == null ? 0 : role.getAdd_friend_rule();
    }

    public int getRoleResult(int roleId) {
        return getRoleResult(getRoleByIdFromDam(roleId));
    }
}
