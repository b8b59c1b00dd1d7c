package ak.im.sdk.manager;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.Group;
import ak.im.utils.Log;

/**
 * The groups (multi-user chat rooms) of the account, kept in memory by their simple name and in the
 * im_group table. The server keeps the list of the account's rooms as conference bookmarks of the
 * session; the login sync takes the list from there.
 */
public class GroupManager {
    private static final String TAG = "GroupManager";
    private static final GroupManager instance = new GroupManager();

    private final Gson gson = DatabaseHelper.GSON;
    private DatabaseHelper dbHelper;
    private final ConcurrentHashMap<String, Group> groups = new ConcurrentHashMap<>();

    public static GroupManager getInstance() {
        return instance;
    }

    /** The simple name of a group JID or name ("room" of "room@conference.domain"). */
    public String getSimpleNameByGroupname(String groupName) {
        if (groupName == null) return null;
        return groupName.split("@")[0];
    }

    /** The JID of the room of a simple name on the conference service of the server. */
    public static String getGroupJid(String simpleName) {
        if (simpleName == null || simpleName.contains("@")) return simpleName;
        return simpleName + "@conference." + AccountManager2.getInstance().getServer().getXmppDomain();
    }

    /**
     * Whether a message may go to the group: "C-S-M-P" when the account is in it, else
     * "not-in-group".
     */
    public static String checkSendGroupMessage(String simpleName, String type) {
        return getInstance().groups.containsKey(simpleName) ? "C-S-M-P" : "not-in-group";
    }

    public void initDbHelper(DatabaseHelper helper) {
        this.dbHelper = helper;
    }

    /** Loads the groups kept in the account database. */
    public void initGroupLocal() {
        groups.clear();
        if (dbHelper == null) return;
        for (Group g : dbHelper.queryForList((c, i) -> gson.fromJson(c.getString(0), Group.class),
                "SELECT data FROM im_group", null)) {
            if (g != null && g.getSimpleName() != null) groups.put(g.getSimpleName(), g);
        }
        Log.i(TAG, "local groups " + groups.size());
    }

    public Group getGroupBySimpleName(String simpleName) {
        if (simpleName == null) return null;
        return groups.get(getSimpleNameByGroupname(simpleName));
    }

    public boolean groupExists(String nameOrJid) {
        return getGroupBySimpleName(nameOrJid) != null;
    }

    public boolean isGroupExist(String nameOrJid) {
        return groupExists(nameOrJid);
    }

    public List<Group> getAllGroup() {
        return new ArrayList<>(groups.values());
    }

    public void addGroupIntoRamAndDB(Group group) {
        if (group == null) return;
        if (TextUtils.isEmpty(group.getSimpleName())) group.setSimpleName(getSimpleNameByGroupname(group.getName()));
        groups.put(group.getSimpleName(), group);
        saveGroup(group);
    }

    private void saveGroup(Group g) {
        if (dbHelper == null) return;
        ContentValues cv = new ContentValues();
        cv.put("name", g.getSimpleName());
        cv.put("jid", g.getName());
        cv.put("nickname", g.getNickName());
        cv.put("data", gson.toJson(g));
        cv.put("updated", System.currentTimeMillis());
        dbHelper.replace("im_group", cv);
    }

    private void removeGroup(String simpleName) {
        groups.remove(simpleName);
        if (dbHelper != null) dbHelper.deleteByCondition("im_group", "name=?", new String[]{simpleName});
    }

    /**
     * Takes the account's rooms from the conference bookmarks of the session: new rooms are added,
     * rooms no longer listed are dropped. Returns the number of groups, or -1 on failure.
     */
    public int syncGroupsListInfo() {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return -1;
        try {
            List<BookmarkedConference> rooms = BookmarkManager.getBookmarkManager(conn).getBookmarkedConferences();
            List<String> names = new ArrayList<>();
            for (BookmarkedConference room : rooms) {
                String jid = room.getJid().toString();
                String simple = getSimpleNameByGroupname(jid);
                names.add(simple);
                Group g = groups.get(simple);
                if (g == null) {
                    g = new Group();
                    g.setName(jid);
                    g.setSimpleName(simple);
                }
                if (!TextUtils.isEmpty(room.getName())) g.setNickName(room.getName());
                addGroupIntoRamAndDB(g);
            }
            for (String simple : new ArrayList<>(groups.keySet())) {
                if (!names.contains(simple)) removeGroup(simple);
            }
            return groups.size();
        } catch (Exception e) {
            Log.w(TAG, "sync groups failed," + e.getMessage());
            return -1;
        }
    }
}
