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
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(with));
        if (g != null) g.setStick(stick); // the session menu reads the group's stick time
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

    public ArrayList<Group> getAllGroup() {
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

    /** The im_group row of a room the server listed (kept like saveGroup keeps a group); null without a name. */
    public ContentValues generateGroupInfo(com.asim.protobuf.Akeychat.MucRoomInfo info) {
        if (TextUtils.isEmpty(info.getName())) return null;
        Group g = new Group();
        g.setSimpleName(info.getName());
        g.setName(getGroupJid(info.getName()));
        g.setNickName(info.getNickname());
        ContentValues cv = new ContentValues();
        cv.put("name", g.getSimpleName());
        cv.put("jid", g.getName());
        cv.put("nickname", g.getNickName());
        cv.put("data", gson.toJson(g));
        cv.put("updated", System.currentTimeMillis());
        return cv;
    }

    /** The same, on a full reload: the room is taken out of stale, the local rooms not yet listed. */
    public ContentValues generateGroupInfoWithSet(com.asim.protobuf.Akeychat.MucRoomInfo info, java.util.Set<String> stale) {
        synchronized (stale) {
            stale.remove(info.getName());
        }
        return generateGroupInfo(info);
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

    /** Leaves the group: the room, its membership (the others' member lists), its bookmark and the local copy. Returns "success" or the reason. */
    public String quitFromExistGroup(String groupName) throws Exception {
        org.jivesoftware.smackx.muc.MultiUserChat m = muc(groupName);
        if (m.isJoined()) m.leave();
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        m.revokeMembership(conn.getUser().asEntityBareJid());
        BookmarkManager.getBookmarkManager(conn).removeBookmarkedConference(m.getRoom());
        removeGroup(getSimpleNameByGroupname(groupName));
        return "success";
    }

    /**
     * Dissolves the group (its owner's right): the room is destroyed on the server, which tells its members, and taken
     * off the account's bookmarks (a new login would list it again); it is dropped here and the group's screens close.
     * The flag is what the callers' dialogs ticked (notify the members, delete the history). A refused destruction
     * leaves the group as it is.
     */
    public void destroyOneGroup(String jid, boolean notify) {
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(jid);
            m.destroy(null, null);
            try {
                BookmarkManager.getBookmarkManager(XMPPConnectionManager.Companion.getInstance().getConnection()).removeBookmarkedConference(m.getRoom());
            } catch (Exception be) {
                Log.w(TAG, "bookmark of " + jid + " not dropped," + be.getMessage());
            }
        } catch (Exception e) {
            Log.w(TAG, "destroy room failed," + e.getMessage());
            return;
        }
        removeGroup(getSimpleNameByGroupname(jid));
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupEvent(getSimpleNameByGroupname(jid), 3));
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupRefreshEvent()); // the groups list
    }

    /**
     * Takes the membership of the JIDs away (the room refuses a manager's kick of the owner or of another manager);
     * the members are read again and the group's screens reload. Returns "kick_success" or "kick_failed".
     */
    public String kickMemberFromExistGroup(String groupName, org.json.JSONArray jids) {
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(groupName);
            for (int i = 0; i < jids.length(); i++) {
                m.revokeMembership(org.jxmpp.jid.impl.JidCreate.from(jids.getString(i)));
            }
            reloadMembers(groupName);
            return "kick_success";
        } catch (Exception e) {
            Log.w(TAG, "kick failed," + e.getMessage());
            return "kick_failed";
        }
    }

    /** The group's members read again and stored; its screens and the groups list reload. */
    private void reloadMembers(String groupName) {
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(groupName));
        if (g != null) {
            loadMembers(g);
            addGroupIntoRamAndDB(g);
        }
        ak.im.res.BroadcastHelper.sendRefreshGroupInfoBrocast(groupName);
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupRefreshEvent()); // the groups list's member counts
    }

    /**
     * The server's word that the group's members changed (one was added or removed, or set its group nickname): they are
     * read again, and the group's screens redraw them (its chat's member count, its senders' names).
     */
    public void onMembersChanged(String simpleName, String member) {
        if (getGroupBySimpleName(simpleName) == null) return; // a group not (yet) kept here: its sync reads them
        new Thread(() -> {
            reloadMembers(getGroupJid(simpleName));
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.MembersChangedEvent());
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.MemberNickChangedEvent(simpleName, member));
        }, "group-members").start();
    }

    /**
     * The server's notice that I was taken out of the group (mucroom_quit, exit_type "kick") or that it was dissolved
     * (mucroom_destroyed): the group goes from here and from the session's bookmarks, its screens close (GroupEvent 1 or 3)
     * and the groups list reloads.
     */
    public void onGroupNotice(ak.im.module.NotificationBean n) {
        boolean kicked = "friendsandmucrooms_notification.mucroom_quit".equals(n.getNotificationType()) && "kick".equals(n.getExitGroupType());
        if (!kicked && !"friendsandmucrooms_notification.mucroom_destroyed".equals(n.getNotificationType()) || getGroupBySimpleName(n.getMucroom()) == null) return;
        removeGroup(n.getMucroom());
        try {
            BookmarkManager.getBookmarkManager(XMPPConnectionManager.Companion.getInstance().getConnection())
                    .removeBookmarkedConference(org.jxmpp.jid.impl.JidCreate.entityBareFrom(getGroupJid(n.getMucroom())));
        } catch (Exception e) {
            Log.w(TAG, "bookmark of " + n.getMucroom() + " not dropped," + e.getMessage());
        }
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupEvent(n.getMucroom(), kicked ? 1 : 3));
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupRefreshEvent()); // the groups list
    }

    /** Makes the users members and invites them; the members are read again and the group's screens reload. Returns "success" or the reason. */
    public String inviteMemberIntoExistGroup(String groupName, List<String> invitees) {
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(groupName);
            for (String jid : invitees) {
                org.jxmpp.jid.EntityBareJid j = org.jxmpp.jid.impl.JidCreate.entityBareFrom(jid.contains("@") ? jid : UserManager.getJidByName(jid));
                m.grantMembership(j);
                m.invite(j, "");
            }
            reloadMembers(groupName);
            return "success";
        } catch (Exception e) {
            Log.w(TAG, "invite failed," + e.getMessage());
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }

    /** Answers a request to join the room: accepted, the requester becomes a member. Emits "success" or the reason. */
    public io.reactivex.Observable<String> answerJoinGroupRequest(String mucroom, String requester, boolean accept) {
        return io.reactivex.Observable.fromCallable(() -> joinOp("mucroom-join-answer", "group", getSimpleNameByGroupname(mucroom),
                "requester", requester, "accept", String.valueOf(accept)));
    }

    /** Asks the owner of the room to let the account in (the server passes it on as a notice). Returns "success" or the reason. */
    public String sendJoinGroupRequest(String groupName, String reason) {
        return joinOp("mucroom-join-request", "group", getSimpleNameByGroupname(groupName), "reason", reason == null ? "" : reason);
    }

    private static String joinOp(String name, String... kv) {
        try {
            com.asim.protobuf.Akeychat.OpBaseResult r = ManagerIQ.request(name, params(kv), com.asim.protobuf.Akeychat.OpBaseResult.parser());
            return r.getReturnCode() == 0 ? "success" : r.getDescription();
        } catch (Exception e) {
            Log.w(TAG, name + " failed," + e.getMessage());
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }

    /** Sets the account's own alias in the group (the server answers with the new versions). */
    /** Sets my alias in the group; the server's answer, or null when it could not be had. Blocking. */
    public ak.smack.GroupAliasIQ setGroupAlias(String simpleName, String alias) {
        try {
            return (ak.smack.GroupAliasIQ) XMPPConnectionManager.Companion.getInstance()
                    .sendIQDirectly(new ak.smack.GroupAliasIQ(getGroupJid(simpleName), alias));
        } catch (Exception e) {
            Log.w(TAG, "group alias not set," + e.getMessage());
            return null;
        }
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
            for (BookmarkedConference room : rooms) names.add(syncRoom(room));
            for (String simple : new ArrayList<>(groups.keySet())) {
                if (!names.contains(simple)) removeGroup(simple);
            }
            return groups.size();
        } catch (Exception e) {
            Log.w(TAG, "sync groups failed," + e.getMessage());
            return -1;
        }
    }

    /** One bookmarked room: its group with members and settings, entered when the bookmark says so. Returns its simple name. */
    public String syncRoom(BookmarkedConference room) {
        String jid = room.getJid().toString();
        String simple = getSimpleNameByGroupname(jid);
        Group g = groups.get(simple);
        if (g == null) {
            g = new Group();
            g.setName(jid);
            g.setSimpleName(simple);
        }
        if (!TextUtils.isEmpty(room.getName())) g.setNickName(room.getName());
        loadMembers(g);
        addGroupIntoRamAndDB(g);
        loadSettings(simple);
        if (room.isAutoJoin()) joinRoom(jid);
        return simple;
    }

    /** The group's settings as the server keeps them (group-info: the keys of group-info-set), taken as if told anew. */
    private void loadSettings(String simpleName) {
        try {
            org.json.JSONObject s = new org.json.JSONObject(ManagerIQ.request("group-info", params("group", simpleName),
                    com.asim.protobuf.Akeychat.JsonListResponse.parser()).getItems(0));
            for (java.util.Iterator<String> k = s.keys(); k.hasNext(); ) {
                String key = k.next();
                onGroupInfoChanged(simpleName, key, s.getString(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "settings of " + simpleName + " not loaded," + e.getMessage());
        }
    }

    /**
     * The members of the group as its room's affiliation lists name them (XEP-0045): the owner, the managers
     * (admins) and the members; the local copy is kept when the server can't tell.
     */
    private void loadMembers(Group g) {
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(g.getName());
            List<org.jivesoftware.smackx.muc.Affiliate> owners = m.getOwners(), admins = m.getAdmins(), members = m.getMembers();
            g.getMemberMap().clear();
            g.getmGroupManagerMap().clear();
            for (List<org.jivesoftware.smackx.muc.Affiliate> list : java.util.Arrays.asList(owners, admins, members)) {
                for (org.jivesoftware.smackx.muc.Affiliate a : list) {
                    ak.im.module.User user = UserManager.getInstance().getUserInfoByJid(a.getJid().toString());
                    if (TextUtils.isEmpty(user.getNickName())) UserManager.getInstance().getOneStrangerFormServer(user.getName()); // a member not among the contacts: his card
                    ak.im.module.GroupUser u = new ak.im.module.GroupUser(user);
                    u.setmNickname(a.getNick() == null ? null : a.getNick().toString()); // the member's group nickname, as the room keeps it; his sort letter
                    u.setGroupRole(list == owners ? "group_owner" : list == admins ? "group_manager" : "");
                    g.addMember(u);
                    if (list == owners) g.setOwner(u.getName());
                    if (list == admins) g.getmGroupManagerMap().put(u.getName(), u);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "members of " + g.getSimpleName() + " not loaded," + e.getMessage());
        }
    }

    /**
     * Hands the group over to the member (the owner's right): the member becomes its owner and the account one of its
     * members, as the room's affiliations; the local copy is read again. Returns "success" or the reason.
     */
    public String transferGroupOwner(String simpleName, String newOwner) {
        Group g = getGroupBySimpleName(simpleName);
        if (g == null) return "not-in-group";
        try {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(simpleName);
            m.grantOwnership(org.jxmpp.jid.impl.JidCreate.from(UserManager.getJidByName(newOwner)));
            m.grantMembership(org.jxmpp.jid.impl.JidCreate.from(UserManager.getJidByName(AccountManager2.getInstance().getUsername())));
            loadMembers(g);
            addGroupIntoRamAndDB(g);
            return "success";
        } catch (Exception e) {
            Log.w(TAG, "transfer failed," + e.getMessage());
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }

    // ------------------------------------------------------------------ settings and screens' state

    /** The members of the last group receipt screen: list 1 the unread side, list 2 the read side. */
    private List<Object> tmepList1 = new ArrayList<>();
    private List<Object> tmepList2 = new ArrayList<>();

    public List<Object> getTmepList1() {
        return tmepList1;
    }

    public void setTmepList1(List<Object> list) {
        tmepList1 = list == null ? new ArrayList<>() : list;
    }

    public List<Object> getTmepList2() {
        return tmepList2;
    }

    public void setTmepList2(List<Object> list) {
        tmepList2 = list == null ? new ArrayList<>() : list;
    }

    /** Takes the groups found outside the account's list (public groups) as temp groups. */
    public void setmTempGroups(android.util.SparseArray<Group> list) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            Group g = list.valueAt(i);
            if (g != null && g.getSimpleName() != null) tempGroups.put(g.getSimpleName(), g);
        }
    }

    /** Whether the group hides its members from the account (hidden members, and not its owner or a manager). */
    public boolean isLimitedByMemberHideProperty(String simpleName) {
        Group g = getGroupBySimpleName(simpleName);
        return g != null && g.isMemberHide() && !g.isOwnerOrManager(AccountManager2.getInstance().getUsername());
    }

    /**
     * Sets group properties on the server: the keys and their values go as JSON arrays (a key may take
     * more than one value, e.g. a member and a flag). Returns "success" or the server's reason.
     */
    public String updateGroupInfoToServer(Group group, String[] keys, String[] values) {
        if (group == null || keys == null || values == null) return "failed";
        java.util.Map<String, String> p = new java.util.HashMap<>();
        p.put("group", group.getSimpleName());
        p.put("keys", new org.json.JSONArray(java.util.Arrays.asList(keys)).toString());
        p.put("values", new org.json.JSONArray(java.util.Arrays.asList(values)).toString());
        try {
            com.asim.protobuf.Akeychat.OpBaseResult r = ManagerIQ.request("group-info-set", p,
                    com.asim.protobuf.Akeychat.OpBaseResult.parser());
            if (r.getReturnCode() == 0) return "success";
            return TextUtils.isEmpty(r.getDescription()) ? "failed" : r.getDescription();
        } catch (Exception e) {
            Log.w(TAG, "update group info failed," + e.getMessage());
            return "failed";
        }
    }

    public io.reactivex.Observable<String> updateGroupInfoToServerWithRx(Group group, String[] keys, String[] values) {
        return io.reactivex.Observable.fromCallable(() -> updateGroupInfoToServer(group, keys, values));
    }

    /**
     * The server tells the members a setting of a group that its owner or a manager changed (a key of
     * updateGroupInfoToServer): the local group takes it and the group's screens reload it.
     */
    public void onGroupInfoChanged(String simpleName, String key, String value) {
        Group g = getGroupBySimpleName(simpleName);
        if (g == null || key == null || value == null) return;
        boolean on = Boolean.parseBoolean(value);
        switch (key) {
            case "subject": g.setNickName(value); break;
            case "news": g.setNews(value); break;
            case "only_owner_voice": g.setOnlyOwnerVoice(on); break;
            case "akeyidsearchswitch": g.setAllowSearchByAkeyId(on); break;
            case "screenshot_punish": g.setScreenShotPunish(on); break;
            case "read_screenshot_punish": g.setReadScreenShotPunish(on); break;
            case "public_group": g.setPubilcGroup(on); break;
            case "black_board": g.setForbiddenBlackBoard(!on); break; // the switch says the board is allowed
            case "join_direct": g.setAllowJoinDirect(on); break;
            case "remoteDestroyAllowed": g.setAllowRemoteDestroy(on); break;
            case "memberHide": g.setMemberHide(on); break;
            case "forbidden_check_mem_info": g.setForbiddenCheckMemInfo(on); break;
            case "forbidden_burn": g.setForbiddenBurn(on); break;
            case "group_info_prohibited": g.setProhibitedGroupInfo(on); break;
            case "group_info_allow_members_vote": g.setAllowMembersVote(on); break;
            case "group_nickname_prohibited": g.setProhibitedNickname(on); break;
            case "leave_group_remind": g.setLeaveGroupRemind(on); break;
            case "group_allow_send_card": g.setAllowSendCard(on); break;
            case "allow_group_muc": g.setGroupMuc(on); break;
            case "sign_in_switch": g.setOpenOfSign(on); break;
            case "sign_in_public": g.setPublicOfSign(on); break;
            case "sign_in_auto": g.setAutoOfSign(on); break;
            case "sign_in_message": g.setPasswordOfSign(value); break;
            case "group_speak_frequency": g.setSpeakFrenquency(Integer.parseInt(value)); break;
            case "group_info_storage_day_type": g.setStorageDaySetType(Integer.parseInt(value)); break;
            case "group_message_store_day": g.setGroupMessageStoreDay(Integer.parseInt(value)); break;
            default: return;
        }
        saveGroup(g);
        ak.im.res.BroadcastHelper.sendRefreshGroupInfoBrocast(g.getName());
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupUpdateEvent(g)); // the settings screens (speak frequency, storage days)
    }

    /** After leaving a group: the screens of the group close, or the reason is shown. */
    public void handleExitGroupResult(Group group, String result) {
        if ("success".equals(result)) {
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupEvent(group.getSimpleName(), 2));
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupRefreshEvent()); // the groups list
        } else {
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupOpResultEvent(result, result == null ? "failed" : result));
        }
    }

    /** After a join request: the group found for it is no longer needed once the request is out. */
    public void handleRequestJoinGroupResult(ak.im.event.TimedTextHolder t) {
        Log.i(TAG, "join group request " + t.source + ":" + t.text);
        if ("success".equals(t.text) && t.source != null) tempGroups.remove(getSimpleNameByGroupname(t.source));
    }

    /** The sync of the group list, then the list's version is kept. */
    public int syncGroupsListInfo(long version) {
        int n = syncGroupsListInfo();
        if (n >= 0) updateGroupsListSyncInfo(version);
        return n;
    }

    // ------------------------------------------------------------------ votes and reviews of a group

    private static java.util.Map<String, String> params(String... kv) {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** The protobuf messages as a JSON array of their Base64 encodings (one request parameter). */
    private static String protoList(List<? extends com.google.protobuf.MessageLite> items) {
        org.json.JSONArray a = new org.json.JSONArray();
        if (items != null) for (com.google.protobuf.MessageLite m : items) a.put(android.util.Base64.encodeToString(m.toByteArray(), android.util.Base64.NO_WRAP));
        return a.toString();
    }

    /** A refused answer (result code not 0) goes to the caller as an error with the server's description. */
    private static <R extends com.google.protobuf.MessageLite> io.reactivex.Observable<R> groupOp(
            String name, java.util.Map<String, String> p, com.google.protobuf.Parser<R> parser) {
        return ManagerIQ.requestRx(name, p, parser);
    }

    /** The votes (and reviews) read last, by id, for the detail screens. */
    private final ConcurrentHashMap<Long, com.asim.protobuf.Akeychat.MucVoteInfo> votes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, com.asim.protobuf.Akeychat.MucReviewInfo> reviews = new ConcurrentHashMap<>();

    /** Starts a vote in the group: maxOptions 1 is a single choice; visibility says who sees the results. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteCreateResponse> createMucVote(String simpleName, String subject,
            List<String> options, int maxOptions, List<com.asim.protobuf.Akeychat.AttachmentInfo> attachments,
            com.asim.protobuf.Akeychat.VisiblePersonnel visibility) {
        java.util.Map<String, String> p = params("group", simpleName, "subject", subject,
                "options", new org.json.JSONArray(options == null ? new ArrayList<String>() : options).toString(),
                "maxUserOptionCount", String.valueOf(maxOptions), "attachments", protoList(attachments),
                "visiblePersonnel", visibility == null ? "" : visibility.name());
        return groupOp("muc-vote-create", p, com.asim.protobuf.Akeychat.MucVoteCreateResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteResponse> doVote(String simpleName, long voteId,
            List<Integer> optionIndexes, String feedback) {
        return groupOp("muc-vote-do", params("group", simpleName, "voteId", String.valueOf(voteId),
                "optionIndexes", new org.json.JSONArray(optionIndexes == null ? new ArrayList<Integer>() : optionIndexes).toString(),
                "feedback", feedback == null ? "" : feedback), com.asim.protobuf.Akeychat.MucVoteResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteInfoQueryResponse> queryMucVoteInfo(String simpleName, long voteId) {
        return groupOp("muc-vote-info", params("group", simpleName, "voteId", String.valueOf(voteId)),
                com.asim.protobuf.Akeychat.MucVoteInfoQueryResponse.parser())
                .doOnNext(r -> {
                    if (r.hasMucVoteInfo()) votes.put(r.getMucVoteInfo().getMucVoteId(), r.getMucVoteInfo());
                });
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteInfoListResponse> queryMucVoteList(String simpleName) {
        return groupOp("muc-vote-list", params("group", simpleName), com.asim.protobuf.Akeychat.MucVoteInfoListResponse.parser());
    }

    /** The voters of one option of the vote. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteOptionResultResponse> queryMucVoteOptionDetail(String simpleName,
            long voteId, int optionIndex) {
        return groupOp("muc-vote-option", params("group", simpleName, "voteId", String.valueOf(voteId),
                "optionIndex", String.valueOf(optionIndex)), com.asim.protobuf.Akeychat.MucVoteOptionResultResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteCloseResponse> closeMucVote(String simpleName, long voteId) {
        return groupOp("muc-vote-close", params("group", simpleName, "voteId", String.valueOf(voteId)),
                com.asim.protobuf.Akeychat.MucVoteCloseResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucVoteDeleteResponse> deleteMucVote(String simpleName, long voteId) {
        return groupOp("muc-vote-delete", params("group", simpleName, "voteId", String.valueOf(voteId)),
                com.asim.protobuf.Akeychat.MucVoteDeleteResponse.parser());
    }

    /** Keeps the votes of the list for the detail screens. */
    /** Keeps one vote, as its details screen loaded it. */
    public void generateVoteData(com.asim.protobuf.Akeychat.MucVoteInfo vote) {
        if (vote != null) votes.put(vote.getMucVoteId(), vote);
    }

    public void generateVoteData(List<com.asim.protobuf.Akeychat.MucVoteInfo> list) {
        if (list == null) return;
        for (com.asim.protobuf.Akeychat.MucVoteInfo v : list) votes.put(v.getMucVoteId(), v);
    }

    public com.asim.protobuf.Akeychat.MucVoteInfo getMucVoteResultByVoteId(long voteId) {
        return votes.get(voteId);
    }

    public void removeLocalVoteInfo(long voteId) {
        votes.remove(voteId);
    }

    /** Starts a review in the group: each index gets its name and its score range ("min-max"). */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucReviewCreateResponse> createMucReview(String simpleName, String subject,
            List<com.asim.protobuf.Akeychat.AttachmentInfo> attachments, com.asim.protobuf.Akeychat.VisiblePersonnel visibility,
            List<ak.im.module.ReviewIndex> indexes) {
        List<com.asim.protobuf.Akeychat.MucReviewItem> items = new ArrayList<>();
        if (indexes != null) {
            for (ak.im.module.ReviewIndex i : indexes) {
                items.add(com.asim.protobuf.Akeychat.MucReviewItem.newBuilder().setName(i.getIndex())
                        .setMaxScore(i.getMin() + "-" + i.getMax()).build());
            }
        }
        return groupOp("muc-review-create", params("group", simpleName, "subject", subject, "attachments", protoList(attachments),
                "visiblePersonnel", visibility == null ? "" : visibility.name(), "items", protoList(items)),
                com.asim.protobuf.Akeychat.MucReviewCreateResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucReviewResponse> doReview(String simpleName, long reviewId, String feedback,
            List<com.asim.protobuf.Akeychat.MucReviewItem> scores) {
        return groupOp("muc-review-do", params("group", simpleName, "reviewId", String.valueOf(reviewId),
                "feedback", feedback == null ? "" : feedback, "items", protoList(scores)),
                com.asim.protobuf.Akeychat.MucReviewResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucReviewInfoQueryResponse> queryMucReviewInfo(String simpleName, long reviewId) {
        return groupOp("muc-review-info", params("group", simpleName, "reviewId", String.valueOf(reviewId)),
                com.asim.protobuf.Akeychat.MucReviewInfoQueryResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucReviewInfoListResponse> queryMucReviewList(String simpleName) {
        return groupOp("muc-review-list", params("group", simpleName), com.asim.protobuf.Akeychat.MucReviewInfoListResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucReviewCloseResponse> closeMucReview(String simpleName, long reviewId) {
        return groupOp("muc-review-close", params("group", simpleName, "reviewId", String.valueOf(reviewId)),
                com.asim.protobuf.Akeychat.MucReviewCloseResponse.parser());
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.MucReviewDeleteResponse> deleteMucReview(String simpleName, long reviewId) {
        return groupOp("muc-review-delete", params("group", simpleName, "reviewId", String.valueOf(reviewId)),
                com.asim.protobuf.Akeychat.MucReviewDeleteResponse.parser()).doOnNext(r -> reviews.remove(reviewId));
    }

    /** Keeps the review for the detail screens. */
    public void generateReview(com.asim.protobuf.Akeychat.MucReviewInfo info) {
        if (info != null) reviews.put(info.getMucReviewId(), info);
    }

    public com.asim.protobuf.Akeychat.MucReviewInfo getMucReviewResultByVoteId(long reviewId) {
        return reviews.get(reviewId);
    }

    /** The member for a voter's row: the group's member, else the user as known (a member who left). */
    public ak.im.module.GroupUser handleGroupMemberForVoteReviewDetails(ak.im.module.GroupUser member, String name,
                                                                       android.content.Context context) {
        if (member != null) return member;
        ak.im.module.GroupUser u = new ak.im.module.GroupUser(UserManager.getInstance().getUserInfoByName(name));
        u.setInGroup(false);
        return u;
    }

    /** Adds the voter or reviewer to the list: the member, else the user as known (a member who left). */
    public void handleGroupUserForVoteAndReview(List<ak.im.module.GroupUser> list, ak.im.module.GroupUser member, String name, int kind) {
        if (list == null) return;
        list.add(handleGroupMemberForVoteReviewDetails(member, name, null));
    }

    // ------------------------------------------------------------------ other group operations of the screens

    /** Whether the user may destroy messages of the group for everybody. */
    public boolean isAllowRemoteDestroy(String groupName, String userName) {
        Group g = getGroupBySimpleName(groupName);
        return g != null && (g.isAllowRemoteDestroy() || g.isOwnerOrManager(userName));
    }

    /** Whether the account may not speak in the group (it is banned there and not its owner or a manager). */
    public boolean isLimitedInBanMode(String simpleName) {
        Group g = getGroupBySimpleName(simpleName);
        String me = AccountManager2.getInstance().getUsername();
        return g != null && g.getBanSpeakMembers().contains(me) && !g.isOwnerOrManager(me);
    }

    /** Adds the member to (or takes it off) the account's special attention list of the group. */
    private void changeAttention(Group group, String userName, boolean add, String from) {
        if (group == null || userName == null) return;
        new Thread(() -> {
            String r = updateGroupInfoToServer(group, new String[]{"special_attention"}, new String[]{userName, String.valueOf(add)});
            Log.i(TAG, from + " attention " + userName + " " + add + ":" + r);
            if ("success".equals(r)) {
                com.alibaba.fastjson.JSONArray next = new com.alibaba.fastjson.JSONArray();
                if (group.getmAttentionList() != null) next.addAll(group.getmAttentionList());
                next.remove(userName);
                if (add) next.add(userName);
                group.setmAttentionList(next);
                addGroupIntoRamAndDB(group);
            }
            // the screen that asked shows the result: the chat, the group's settings, its member lists
            String hint = "success".equals(r) ? null : ak.im.utils.StringUtils.getStrByResId(ak.im.R.string.modify_failed);
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupMemberOpResultEvent(r, hint, from));
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupOpResultEvent(r, "GroupInfoActivity".equals(from) ? hint : null));
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.CodeHolder(group.getSimpleName()));
        }, "group-attention").start();
    }

    public void addGroupMemebrIntoSpecialAttentionList(Group group, String userName, String from) {
        changeAttention(group, userName, true, from);
    }

    public void cancelGroupMemebrIntoSpecialAttentionList(Group group, String userName, String from) {
        changeAttention(group, userName, false, from);
    }

    /** Marks the group message as one to pay attention to (cancel: no longer); emits 0 when the server took it. */
    public io.reactivex.Observable<Integer> modifyAttentionMsg(ak.im.module.ChatMessage msg, boolean cancel) {
        if (msg == null) return null;
        return groupOp("group-attention-msg", params("group", getSimpleNameByGroupname(msg.getWith()), "uniqueId", msg.getUniqueId(),
                "cancel", String.valueOf(cancel)), com.asim.protobuf.Akeychat.OpBaseResult.parser()).map(r -> {
            if (r.getReturnCode() != 0) throw new Exception(r.getDescription());
            msg.setmAttention(cancel ? null : "attention");
            MessageManager.getInstance().saveIMMessage(msg);
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.ChatMessageFlags(msg, false, false));
            return 0;
        });
    }

    /** Clears the group's messages for every member (the owner's right). */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.OpBaseResult> clearScreenWithRx(String simpleName) {
        return groupOp("group-clear-screen", params("group", simpleName), com.asim.protobuf.Akeychat.OpBaseResult.parser());
    }

    /** Makes a new group with the members of this one (how: "create"). */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.OpBaseResult> copyOneGroupWithRx(String groupName, String how) {
        return groupOp("group-copy", params("group", getSimpleNameByGroupname(groupName), "type", how),
                com.asim.protobuf.Akeychat.OpBaseResult.parser());
    }

    /**
     * Reads a group the account is not in (e.g. named in a notice or a card) from the server into
     * the temp groups. Blocking. Returns the group in a SparseArray keyed by the hash of its simple
     * name, or the reason as a String when the server could not tell.
     */
    public Object queryStrangeGroupFromServer(String simpleName) {
        try {
            String jid = queryGroupInfoRx(simpleName).blockingFirst();
            String simple = getSimpleNameByGroupname(jid);
            Group g = getGroupBySimpleName(simple);
            if (g == null) g = getOneGroupFromTempGroup(simple);
            android.util.SparseArray<Group> found = new android.util.SparseArray<>();
            if (g != null) found.put(simple.hashCode(), g);
            return found;
        } catch (Exception e) {
            Log.w(TAG, "stranger group not read," + e.getMessage());
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }

    /**
     * Enters the room of a bookmarked group after a login (the session is new, whatever the room object
     * remembers of an earlier one); the room sends the messages missed meanwhile (its history).
     */
    private void joinRoom(String jid) {
        try {
            muc(jid).join(org.jxmpp.jid.parts.Resourcepart.from(AccountManager2.getInstance().getUsername()));
        } catch (Exception e) {
            Log.w(TAG, "room " + jid + " not joined," + e.getMessage());
        }
    }

    /** The group that a link asked to join, joined once the session is up. */
    private volatile String autoJoinMUC;

    public void requestAutoJoinMUC(String groupName) {
        autoJoinMUC = groupName;
    }

    public void clearAutoJoinMUCRequest() {
        autoJoinMUC = null;
    }

    /**
     * Joins the group asked for: the room, its bookmark and the local copy; the screen waiting for it
     * (AkeyChatUtils.autoJoinMucObserver) is told the group name.
     */
    public void checkRequestJoinMUC(String groupName) {
        String name = groupName != null ? groupName : autoJoinMUC;
        if (name == null) return;
        io.reactivex.Observable.fromCallable(() -> {
            org.jivesoftware.smackx.muc.MultiUserChat m = muc(name);
            if (!m.isJoined()) m.join(org.jxmpp.jid.parts.Resourcepart.from(AccountManager2.getInstance().getUsername()));
            XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
            BookmarkManager.getBookmarkManager(conn).addBookmarkedConference(name, m.getRoom(), true, null, null);
            Group g = getGroupBySimpleName(name);
            if (g == null) {
                g = new Group();
                g.setName(m.getRoom().toString());
                g.setSimpleName(getSimpleNameByGroupname(name));
            }
            addGroupIntoRamAndDB(g);
            return name;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(n -> {
                    if (ak.im.utils.AkeyChatUtils.autoJoinMucObserver != null) ak.im.utils.AkeyChatUtils.autoJoinMucObserver.onNext(n);
                }, e -> {
                    Log.w(TAG, "auto join failed," + e.getMessage());
                    if (ak.im.utils.AkeyChatUtils.autoJoinMucObserver != null) ak.im.utils.AkeyChatUtils.autoJoinMucObserver.onError(e);
                });
    }

    /**
     * Makes a new group (an instant room under a fresh name), invites the users (JIDs) into it and
     * keeps it with its bookmark and local copy. Blocking; throws when the server refuses.
     */
    public Group createGroup(List<String> memberJids) throws Exception {
        String simple = java.util.UUID.randomUUID().toString().replace("-", "");
        org.jivesoftware.smackx.muc.MultiUserChat m = muc(simple);
        m.create(org.jxmpp.jid.parts.Resourcepart.from(AccountManager2.getInstance().getUsername())).makeInstant();
        if (memberJids != null) for (String jid : memberJids) {
            m.grantMembership(org.jxmpp.jid.impl.JidCreate.entityBareFrom(jid)); // a member of the room, as the list of its members says
            m.invite(org.jxmpp.jid.impl.JidCreate.entityBareFrom(jid), "");
        }
        Group g = new Group();
        g.setName(m.getRoom().toString());
        g.setSimpleName(simple);
        // a new group is named after its first members: the creator and those invited; the name goes to the
        // server and into the bookmark, where the members' logins read it
        StringBuilder name = new StringBuilder(AccountManager2.getInstance().getUsername());
        if (memberJids != null) for (String jid : memberJids) name.append(", ").append(jid.split("@")[0]);
        g.setNickName(name.toString());
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        BookmarkManager.getBookmarkManager(conn).addBookmarkedConference(name.toString(), m.getRoom(), true, null, null);
        updateGroupInfoToServer(g, new String[]{"subject"}, new String[]{name.toString()});
        g.setOwner(AccountManager2.getInstance().getUsername());
        ak.im.module.GroupUser me = new ak.im.module.GroupUser(UserManager.getInstance().getUserMe());
        me.setGroupRole("group_owner");
        g.addMember(me);
        if (memberJids != null) for (String jid : memberJids) g.addMember(new ak.im.module.GroupUser(UserManager.getInstance().getUserInfoByJid(jid)));
        addGroupIntoRamAndDB(g);
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.GroupRefreshEvent()); // the groups list
        return g;
    }
}
