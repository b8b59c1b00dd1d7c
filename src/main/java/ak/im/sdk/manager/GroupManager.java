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
import ak.im.module.User;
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

    /** Puts the chat of the group at the top of the session list (0 to unstick). */
    public void stickGroupSessionAsync(String with, long stick) {
        SessionManager.getInstance().stickSessionAsync(getGroupJid(getSimpleNameByGroupname(with)), stick);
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


    // ------------------------------------------------------------------ rooms (multi-user chat of the session)

    private final ConcurrentHashMap<String, Group> tempGroups = new ConcurrentHashMap<>();

    private org.jivesoftware.smackx.muc.MultiUserChat muc(String nameOrJid) throws Exception {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) throw new org.jivesoftware.smack.SmackException.NotConnectedException();
        return org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(conn)
                .getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(getGroupJid(getSimpleNameByGroupname(nameOrJid))));
    }

    /** A group seen in a search or a link but not joined, or null. */
    public Group getOneGroupFromTempGroup(String nameOrJid) {
        return nameOrJid == null ? null : tempGroups.get(getSimpleNameByGroupname(nameOrJid));
    }

    public boolean groupExistsInGroupmanagerBySimplename(String simpleName) {
        return simpleName != null && groups.containsKey(simpleName);
    }

    public boolean isMemberInGroupByName(String userName, String groupName) {
        Group g = getGroupBySimpleName(groupName);
        return g != null && g.getMemberByName(userName) != null;
    }

    /** Whether the user is a member of any of the account's groups. */
    public boolean isSomeBodyInGroups(String userName) {
        for (Group g : groups.values()) if (g.getMemberByName(userName) != null) return true;
        return false;
    }

    /** The name a member shows in the group: its remark or nickname, else its user name. */
    public String getDisplayNickForGroupMember(Group group, String userName, android.content.Context context) {
        User u = UserManager.getInstance().getUserInfoByName(userName);
        if (u != null && !TextUtils.isEmpty(u.getRemarkNickName())) return u.getRemarkNickName();
        if (u != null && !TextUtils.isEmpty(u.getNickName())) return u.getNickName();
        return userName;
    }

    /** Stores the group with its members. */
    public void updateGroupMembersInfoInDB(Group group) {
        addGroupIntoRamAndDB(group);
    }

    public long getGroupListVersionCode() {
        return AccountManager2.getInstance().getMMKV().getLong("group_list_version", 0L);
    }

    public void updateGroupsListSyncInfo(long version) {
        AccountManager2.getInstance().getMMKV().putLong("group_list_version", version);
    }

    /** Leaves the group: the room, its bookmark and the local copy. Returns "success" or the reason. */
    public String quitFromExistGroup(String groupName) throws Exception {
        org.jivesoftware.smackx.muc.MultiUserChat m = muc(groupName);
        if (m.isJoined()) m.leave();
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        BookmarkManager.getBookmarkManager(conn).removeBookmarkedConference(m.getRoom());
        removeGroup(getSimpleNameByGroupname(groupName));
        return "success";
    }

    /** Destroys the room (the owner's right) or only drops it here when remote is false. */
    public void destroyOneGroup(String jid, boolean remote) {
        try {
            if (remote) muc(jid).destroy(null, null);
        } catch (Exception e) {
            Log.w(TAG, "destroy room failed," + e.getMessage());
        }
        removeGroup(getSimpleNameByGroupname(jid));
    }

    /** Takes the membership of the JIDs away. Returns "success" or "kick_failed". */
    public String kickMemberFromExistGroup(String groupName, org.json.JSONArray jids) {
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(groupName);
            for (int i = 0; i < jids.length(); i++) {
                m.revokeMembership(org.jxmpp.jid.impl.JidCreate.from(jids.getString(i)));
            }
            return "success";
        } catch (Exception e) {
            Log.w(TAG, "kick failed," + e.getMessage());
            return "kick_failed";
        }
    }

    /** Makes the users members and invites them. Returns "success" or the reason. */
    public String inviteMemberIntoExistGroup(String groupName, List<String> invitees) {
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(groupName);
            for (String jid : invitees) {
                org.jxmpp.jid.EntityBareJid j = org.jxmpp.jid.impl.JidCreate.entityBareFrom(jid.contains("@") ? jid : UserManager.getJidByName(jid));
                m.grantMembership(j);
                m.invite(j, "");
            }
            return "success";
        } catch (Exception e) {
            Log.w(TAG, "invite failed," + e.getMessage());
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }

    /** Answers a request to join the room: accepted, the requester becomes a member. Emits "success" or the reason. */
    public io.reactivex.Observable<String> answerJoinGroupRequest(String mucroom, String requester, boolean accept) {
        return io.reactivex.Observable.fromCallable(() -> {
            if (!accept) return "success";
            List<String> one = new ArrayList<>();
            one.add(requester);
            return inviteMemberIntoExistGroup(mucroom, one);
        });
    }

    /** Asks the owner of the room to let the account in. Returns "success" or the reason. */
    public String sendJoinGroupRequest(String groupName, String reason) {
        try {
            muc(groupName).requestVoice();
            return "success";
        } catch (Exception e) {
            Log.w(TAG, "join request failed," + e.getMessage());
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }

    /** Sets the account's own alias in the group (the server answers with the new versions). */
    public ak.smack.GroupAliasResult setGroupAlias(String simpleName, String alias) throws Exception {
        return (ak.smack.GroupAliasResult) XMPPConnectionManager.Companion.getInstance()
                .sendIQDirectly(new ak.smack.GroupAliasResult(getGroupJid(simpleName), alias));
    }

    /** Reads the room from the server into the temp groups; emits the group name. */
    /**
     * A page of the public groups whose name matches keyword (all when null): Group items, with the
     * count of all matching.
     */
    public io.reactivex.Observable<ak.smack.PageResult> queryPublicGroup(String keyword, int offset, int pageSize) {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        p.put("keyword", keyword == null ? "" : keyword);
        p.put("offset", String.valueOf(offset));
        p.put("pageSize", String.valueOf(pageSize));
        return ManagerIQ.requestRx("public-groups", p, com.asim.protobuf.Akeychat.JsonListResponse.parser()).map(r -> {
            if (r.hasResult() && r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
            List<Object> items = new ArrayList<>();
            for (String json : r.getItemsList()) {
                Group g = gson.fromJson(json, Group.class);
                if (g != null) items.add(g);
            }
            return new ak.smack.PageResult(items, r.getTotalCount());
        });
    }

    public io.reactivex.Observable<String> queryGroupInfoRx(String nameOrJid) {
        return io.reactivex.Observable.fromCallable(() -> {
            XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
            if (conn == null) throw new org.jivesoftware.smack.SmackException.NotConnectedException();
            String jid = getGroupJid(getSimpleNameByGroupname(nameOrJid));
            org.jivesoftware.smackx.muc.RoomInfo info = org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(conn)
                    .getRoomInfo(org.jxmpp.jid.impl.JidCreate.entityBareFrom(jid));
            Group g = getGroupBySimpleName(jid);
            if (g == null) {
                g = new Group();
                g.setName(jid);
                g.setSimpleName(getSimpleNameByGroupname(jid));
            }
            if (!TextUtils.isEmpty(info.getName())) g.setNickName(info.getName());
            if (info.getOccupantsCount() >= 0) g.setMemberCount(info.getOccupantsCount());
            if (!groups.containsKey(g.getSimpleName())) tempGroups.put(g.getSimpleName(), g);
            return g.getName();
        });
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
