package ak.im.sdk.manager;

import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.Role;
import ak.im.utils.Log;

/** The roles (permission sets) of the enterprise's users, by role id. */
public class RoleManager {
    private static final RoleManager instance = new RoleManager();
    private final ConcurrentHashMap<String, Role> roles = new ConcurrentHashMap<>();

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
        Log.i("RoleManager", "local roles " + roles.size());
    }
}
