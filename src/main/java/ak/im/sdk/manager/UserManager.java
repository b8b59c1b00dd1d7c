package ak.im.sdk.manager;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import ak.db.DatabaseHelper;
import ak.im.event.PresenceChangedEvent;
import ak.im.listener.UserSelectListener;
import ak.im.module.User;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

/**
 * The users of the account: the user itself, the contacts (the roster of the XMPP session) and the
 * strangers met in chats and groups. They are kept in memory and in the im_user table of the account
 * database; a pick screen keeps its selection of users here too.
 */
public class UserManager {
    private static final String TAG = "UserManager";
    /** The user name of the app's support (feedback) service. */
    private static final String FEEDBACK_NAME = "operator";
    private static final UserManager instance = new UserManager();

    private final Gson gson = DatabaseHelper.GSON;
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();
    private DatabaseHelper dbHelper;
    private volatile User userMe;
    private final ConcurrentHashMap<String, User> contacters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, User> strangers = new ConcurrentHashMap<>();
    private final ArrayList<Object> selectedUserList = new ArrayList<>();
    private final ArrayList<UserSelectListener> userSelectListeners = new ArrayList<>();
    private final ConcurrentHashMap<String, Presence.Type> desktopPresence = new ConcurrentHashMap<>();
    /** Set on the calling thread when a card could not be asked of the server (not an answer of the server). */
    private final ThreadLocal<Boolean> strangerLookupFailed = new ThreadLocal<>();

    public static UserManager getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ jids

    /** The bare JID of the user name on the current server. */
    public static String getJidByName(String name) {
        if (name == null) return null;
        if (name.contains("@")) return name;
        return name + "@" + AccountManager2.getInstance().getServer().getXmppDomain();
    }

    public static EntityBareJid getEntityJid(String jid) {
        try {
            return JidCreate.entityBareFrom(jid.contains("@") ? jid : getJidByName(jid));
        } catch (Exception e) {
            Log.w(TAG, "bad jid " + jid);
            return null;
        }
    }

    public static DomainBareJid getDomainJid(String domain) {
        try {
            return JidCreate.domainBareFrom(domain);
        } catch (Exception e) {
            Log.w(TAG, "bad domain " + domain);
            return null;
        }
    }

    /** The session key of a feedback chat: the user name part of the JID. */
    public static String getFeedBackWithByJid(String jid) {
        if (jid == null) return "";
        return jid.split("@")[0];
    }

    /**
     * Whether a one-to-one message may go to the user: "C-S-M-P" when it may, else the reason why
     * not ("not-friend" when the user is neither a contact nor known).
     */
    public static String checkSendSingleMessage(String name, String type, String destroy) {
        UserManager um = getInstance();
        if (um.contactersContainsKey(name) || um.strangers.containsKey(name) || um.isMeOrAssistant(name)) {
            return "C-S-M-P";
        }
        return "not-friend";
    }

    public String getUserNameByJid(String jid) {
        if (jid == null) return null;
        return jid.split("@")[0].split("/")[0];
    }

    public boolean isUserMebyJID(String jid) {
        if (jid == null) return false;
        String me = AccountManager2.getInstance().getUsername();
        return me != null && me.equals(getUserNameByJid(jid));
    }

    public boolean isMeOrAssistant(String name) {
        return name != null && (name.equals(AccountManager2.getInstance().getUsername()) || name.startsWith(FEEDBACK_NAME));
    }

    // ------------------------------------------------------------------ me

    public User getUserMe() {
        if (userMe == null) {
            String name = AccountManager2.getInstance().getUsername();
            User u = loadUser(name);
            if (u == null) {
                u = new User();
                u.setName(name);
                u.setJID(name == null ? null : getJidByName(name));
            }
            if (u.getPhone() == null) u.setPhone(AccountManager2.getInstance().getPhone()); // the account's own phone
            userMe = u;
        }
        return userMe;
    }

    public void setUserMe(User user) {
        this.userMe = user;
        saveUser(user, false);
    }

    /** The user me when it is loaded, else null (without loading it). */
    public User getCurrentUserMeObject() {
        return userMe;
    }

    /** The bare JID of the logged-in account. */
    public static String getMyStrJid() {
        String name = AccountManager2.getInstance().getUsername();
        return name == null ? null : getJidByName(name);
    }

    /** The account's own chat (its private cloud): the user me. */
    public User getPrivateCloud() {
        return getUserMe();
    }

    /** Whether the server translates messages with its AI service. */
    public boolean isSupportAiTranslate() {
        return AccountManager2.getInstance().getSettingBool("cfg_ai_translate", false);
    }

    /** Puts the chat with the user at the top of the session list (0 to unstick). */
    public void stickFriendSessionAsync(String name, long stick) {
        User u = contacters.get(name);
        if (u != null) u.setStick(stick); // the session menu reads the friend's stick time
        SessionManager.getInstance().stickSessionAsync(getJidByName(name), stick);
    }

    /** The stored user me of the account, or null when none has been saved. */
    public User getLocalUserMe(String username) {
        return loadUser(username);
    }

    // ------------------------------------------------------------------ db

    public void initDbhelper(DatabaseHelper helper) {
        this.dbHelper = helper;
        userMe = null;
    }

    private User loadUser(String name) {
        if (dbHelper == null || name == null) return null;
        return dbHelper.queryForObject((c, i) -> gson.fromJson(c.getString(0), User.class),
                "SELECT data FROM im_user WHERE name=?", new String[]{name});
    }

    private void saveUser(User u, boolean contact) {
        if (dbHelper == null || u == null || u.getName() == null) return;
        ContentValues cv = new ContentValues();
        cv.put("name", u.getName());
        cv.put("jid", u.getJID());
        cv.put("nickname", u.getNickName());
        cv.put("remark", u.getRemarkNickName());
        cv.put("data", gson.toJson(u));
        cv.put("is_contact", contact ? 1 : 0);
        cv.put("updated", System.currentTimeMillis());
        dbHelper.replace("im_user", cv);
    }

    /** Loads the contacts kept in the account database into memory. */
    public void initLocalFriends() {
        contacters.clear();
        if (dbHelper == null) return;
        for (User u : dbHelper.queryForList((c, i) -> gson.fromJson(c.getString(0), User.class),
                "SELECT data FROM im_user WHERE is_contact=1", null)) {
            contacters.put(u.getName(), u);
        }
        Log.i(TAG, "local friends " + contacters.size());
    }

    /** Loads the known strangers (users that are not contacts) into memory. */
    public void initLocalStrangers() {
        strangers.clear();
        if (dbHelper == null) return;
        for (User u : dbHelper.queryForList((c, i) -> gson.fromJson(c.getString(0), User.class),
                "SELECT data FROM im_user WHERE is_contact=0", null)) {
            strangers.put(u.getName(), u);
        }
    }

    /** Saves the user in the background, keeping whether it is a contact. */
    public void saveOrUpdateUserInfoInDBWithWorker(User user) {
        if (user == null) return;
        final boolean contact = contacters.containsKey(user.getName());
        dbWorker.execute(() -> saveUser(user, contact));
    }

    // ------------------------------------------------------------------ contacts

    /** Whether the user of this name or JID is a contact. */
    public boolean contactersContainsKey(String name) {
        return name != null && contacters.containsKey(getUserNameByJid(name));
    }

    /** The contact of this user name, or of this phone (a link's auto-add asks by phone), or null. */
    public User getContacterByUserName(String name) {
        if (name == null) return null;
        if (contacters.containsKey(name)) return contacters.get(name);
        for (User u : contacters.values()) if (name.equals(u.getPhone())) return u;
        return null;
    }

    /** The contact with this JID or user name, or null. */
    public User getUserIncontacters(String jidOrName) {
        return getContacterByUserName(getUserNameByJid(jidOrName));
    }

    public int getContactCount() {
        return contacters.size();
    }

    public boolean isMyFriend(String jidOrName) {
        return contactersContainsKey(getUserNameByJid(jidOrName));
    }

    public ArrayList<User> getFriendList() {
        return new ArrayList<>(contacters.values());
    }

    /** The contacts without the support and feedback accounts. */
    public ArrayList<User> getFriendListExceptAKAssistantAndFeedBack() {
        ArrayList<User> list = new ArrayList<>();
        for (User u : contacters.values()) {
            if (!isMeOrAssistant(u.getName())) list.add(u);
        }
        return list;
    }

    public void addOneUserIntoContacters(User user) {
        if (user == null || user.getName() == null) return;
        contacters.put(user.getName(), user);
        strangers.remove(user.getName());
        dbWorker.execute(() -> saveUser(user, true));
    }

    /** The user of the feedback service (support chat). */
    public User loadFeedBackUser() {
        User u = contacters.get(FEEDBACK_NAME);
        if (u == null) u = loadUser(FEEDBACK_NAME);
        if (u == null) {
            u = new User();
            u.setName(FEEDBACK_NAME);
            u.setJID(getJidByName(FEEDBACK_NAME));
            u.setNickName(FEEDBACK_NAME);
        }
        return u;
    }

    public void removeFeedbackUser() {
        contacters.remove(FEEDBACK_NAME);
        if (dbHelper != null) dbHelper.deleteByCondition("im_user", "name=?", new String[]{FEEDBACK_NAME});
    }

    // ------------------------------------------------------------------ users met anywhere

    /** The contact, stranger or stored user with this name; a bare user when none is known. */
    public User getUserInfoByName(String name) {
        if (name == null) return null;
        if (name.equals(AccountManager2.getInstance().getUsername())) return getUserMe();
        User u = contacters.get(name);
        if (u == null) u = strangers.get(name);
        if (u == null) u = loadUser(name);
        if (u == null) {
            u = new User();
            u.setName(name);
            u.setJID(getJidByName(name));
            strangers.put(name, u);
        }
        return u;
    }

    public User getUserInfoByJid(String jid) {
        return getUserInfoByName(getUserNameByJid(jid));
    }

    /** The user only when it is known locally (contact, stranger or stored), else null. */
    public User getUserByNameFromLoacl(String name) {
        if (name == null) return null;
        User u = contacters.get(name);
        if (u == null) u = strangers.get(name);
        if (u == null) u = loadUser(name);
        return u;
    }

    /** The known user; when unknown and create is set, a bare user for the name. */
    public User getUserByName(String name, boolean create) {
        User u = getUserByNameFromLoacl(name);
        if (u == null && create) u = getUserInfoByName(name);
        return u;
    }

    public User getOneStrangerByName(String name, boolean create) {
        User u = strangers.get(name);
        if (u == null && create) {
            u = getUserInfoByName(name);
        }
        return u;
    }

    public void addOneStrangerIntoRam(User user) {
        if (user != null && user.getName() != null && !contacters.containsKey(user.getName())) {
            strangers.put(user.getName(), user);
        }
    }

    /** Sets my remark of the contact with this JID: the name of its roster entry. Returns whether the server took it. */
    public boolean setUserRemarkNickName(String jid, String remark) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        RosterEntry entry = conn == null || jid == null ? null : Roster.getInstanceFor(conn).getEntry(getEntityJid(jid));
        if (entry == null) return false;
        try {
            entry.setName(TextUtils.isEmpty(remark) ? null : remark);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "remark not set," + e.getMessage());
            return false;
        }
    }


    // ------------------------------------------------------------------ more of the users met

    private final ArrayList<User> selectedUsers = new ArrayList<>();
    /** Users asked to become contacts automatically (by phone or user name), sent after login. */
    private final java.util.LinkedHashMap<String, String> autoAddFriendRequests = new java.util.LinkedHashMap<>();

    /** The users picked on the phone-book screen, or null when none were picked. */
    public ArrayList<User> getSelectedUsers() {
        return selectedUsers.isEmpty() ? null : selectedUsers;
    }

    public void clearSelectedUsers() {
        selectedUsers.clear();
    }

    /** The names of the phone's contacts by phone number, as the phone-book screen read them. */
    private final java.util.HashMap<String, String> phoneContacters = new java.util.HashMap<>();

    public java.util.HashMap<String, String> getPhoneContacters() {
        return phoneContacters;
    }

    /** Whether a contact request to the user is already out (the user is in the roster, not yet both ways). */
    public boolean isAddedUser(String name) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null || name == null) return false;
        RosterEntry e = Roster.getInstanceFor(conn).getEntry(getEntityJid(name));
        return e != null && e.isSubscriptionPending();
    }

    /** Forgets the user locally (after the friendship ended). */
    public void delUserLocal(String name) {
        contacters.remove(name);
        strangers.remove(name);
        dbWorker.execute(() -> {
            if (dbHelper != null) dbHelper.deleteByCondition("im_user", "name=?", new String[]{name});
        });
    }

    public ArrayList<User> getUserListByNameList(List<String> names) {
        ArrayList<User> list = new ArrayList<>();
        if (names != null) for (String n : names) list.add(getUserInfoByName(n));
        return list;
    }

    /** The user of a group member: the contact or the stranger met in the group. */
    /**
     * The user; when it is not known yet and queryServer is set, its public info is asked for in the
     * background (sendEvent: announce the change when it arrives).
     */
    public User getUserInfoByName(String name, boolean queryServer, boolean sendEvent) {
        boolean known = name != null && (contacters.containsKey(name) || strangers.containsKey(name));
        User u = getUserInfoByName(name);
        if (!known && queryServer && u != null) {
            new Thread(() -> {
                User s = getOneStrangerFormServer(name);
                if (s != null && sendEvent) ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.PresenceChangedEvent(s.getJID()));
            }, "query-user").start();
        }
        return u;
    }

    public User getUserInfoByNameForGroup(String name) {
        return getUserInfoByName(name);
    }

    /** The known user with the phone, or null. */
    public User getUserByPhone(String phone) {
        if (phone == null) return null;
        for (User u : contacters.values()) if (phone.equals(u.getPhone())) return u;
        for (User u : strangers.values()) if (phone.equals(u.getPhone())) return u;
        return null;
    }

    /** A stranger known only from a search (not stored), or null. */
    public User getOneTempUser(String name) {
        return strangers.get(name);
    }

    public void addOneStrangerOrUpdateInDB(User user) {
        addOneStrangerIntoRam(user);
        if (user != null && !contacters.containsKey(user.getName())) dbWorker.execute(() -> saveUser(user, false));
    }

    public void addOrUpdateStrangerInRamAndDB(User user) {
        addOneStrangerOrUpdateInDB(user);
    }

    public void saveStrangerIntoDB(User user) {
        addOneStrangerOrUpdateInDB(user);
    }

    /** The row that stores a stranger the server told about. */
    public ContentValues generateAStrangerToSave(com.asim.protobuf.Akeychat.StrangerInfo info) {
        User u = new User();
        u.setName(info.getUsername());
        u.setJID(getJidByName(info.getUsername()));
        u.setNickName(info.getNickname());
        ContentValues cv = new ContentValues();
        cv.put("name", u.getName());
        cv.put("jid", u.getJID());
        cv.put("nickname", u.getNickName());
        cv.put("data", gson.toJson(u));
        cv.put("is_contact", 0);
        cv.put("updated", System.currentTimeMillis());
        return cv;
    }

    /** Ends the friendship: the user leaves the roster. */
    public void removeFriendFromRoster(String jid) throws Exception {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) throw new SmackException.NotConnectedException();
        Roster roster = Roster.getInstanceFor(conn);
        RosterEntry e = roster.getEntry(getEntityJid(jid));
        if (e != null) roster.removeEntry(e);
        removeContact(getUserNameByJid(jid));
    }

    /** Sends a subscription presence (subscribe, subscribed, unsubscribe, ...) to the user. */
    public void sendSubscribe(Presence.Type type, String jid) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return;
        try {
            Presence p = new Presence(type);
            p.setTo(getEntityJid(jid));
            conn.sendStanza(p);
        } catch (Exception e) {
            Log.w(TAG, "subscribe " + type + " not sent," + e.getMessage());
        }
    }

    /** Adds the user to the roster (no remark yet), which asks to become contacts (greeting: the request's message). */
    public void createSubscriber(String jid, String nickname, String greeting) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return;
        try {
            Presence p = new Presence(Presence.Type.subscribe); // the server adds the roster entry
            p.setTo(getEntityJid(jid));
            p.setStatus(greeting);
            conn.sendStanza(p);
        } catch (Exception e) {
            Log.w(TAG, "roster entry not created," + e.getMessage());
        }
    }

    /**
     * Answers the request of the user to become contacts: accepted, both sides subscribe to each
     * other; refused, the request is turned down. Emits "success".
     */
    public io.reactivex.Observable<String> answerFriendRequest(String requester, boolean accept) {
        return io.reactivex.Observable.fromCallable(() -> {
            String jid = getJidByName(getUserNameByJid(requester));
            if (accept) {
                sendSubscribe(Presence.Type.subscribed, jid);
                sendSubscribe(Presence.Type.subscribe, jid);
                loadAndUpdateContacter(jid);
            } else {
                sendSubscribe(Presence.Type.unsubscribed, jid);
            }
            return "success";
        });
    }

    /**
     * Loads the public card (vCard) of the user from the server into a User, keeps it as a known
     * user and returns it; null when the server has no such user.
     */
    public User getOneStrangerFormServer(String name) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null || name == null) return null;
        try {
            org.jivesoftware.smackx.vcardtemp.packet.VCard card = org.jivesoftware.smackx.vcardtemp.VCardManager
                    .getInstanceFor(conn).loadVCard(getEntityJid(name));
            if (card == null) return null;
            User u = getUserInfoByName(getUserNameByJid(name));
            if (!TextUtils.isEmpty(card.getNickName())) u.setNickName(card.getNickName());
            if (!TextUtils.isEmpty(card.getPhoneHome("CELL"))) u.setPhone(card.getPhoneHome("CELL")); // on the account's own card only
            for (User d : queryPublicUser(u.getName(), 0, 20, true, null).mUsers) {
                if (!u.getName().equals(d.getName())) continue; // the region, id, departments and duties, as the directory lists the user
                u.setRegion(d.getRegion());
                u.setAkeyId(d.getAkeyId());
                u.setmDepartment(d.getmDepartment());
                u.setDetailOrgName(d.getDetailOrgName());
                u.setmGroup(d.getmGroup());
                u.setDuty(d.getDuty());
                u.setNewGroup(d.getNewGroup());
            }
            addOneStrangerOrUpdateInDB(u);
            return u;
        } catch (Exception e) {
            Log.w(TAG, "card of " + name + " not loaded," + e.getMessage());
            if (!(e instanceof org.jivesoftware.smack.XMPPException.XMPPErrorException)) strangerLookupFailed.set(true);
            return null;
        }
    }

    /**
     * The users the server knows by the name (a name of another server carries its splicer), keyed
     * by the name: empty when there is no such user, null when the server could not be asked.
     */
    public java.util.HashMap<String, User> getStrangerFromServer(String name) {
        if (XMPPConnectionManager.Companion.getInstance().getConnection() == null || name == null) return null;
        java.util.HashMap<String, User> users = new java.util.HashMap<>();
        strangerLookupFailed.remove();
        User u = getOneStrangerFormServer(name);
        if (Boolean.TRUE.equals(strangerLookupFailed.get())) {
            strangerLookupFailed.remove();
            return null;
        }
        if (u != null) users.put(name, u);
        return users;
    }

    /** The lookup of one user: null when the server could not be asked, no users when there is none. */
    public ak.smack.StrangerQueryResult getAStrangerFromServer(String name) {
        java.util.HashMap<String, User> users = getStrangerFromServer(name);
        if (users == null) return null;
        com.asim.protobuf.Akeychat.StrangersResponse answer = com.asim.protobuf.Akeychat.StrangersResponse.newBuilder()
                .setResult(com.asim.protobuf.Akeychat.OpBaseResult.newBuilder().setReturnCode(0)).build();
        return new ak.smack.StrangerQueryResult(users.isEmpty() ? null : new ArrayList<>(users.values()), answer);
    }

    /** Remembers to ask the user (found by phone or name) to become a contact once online. */
    public void requestAutoAddFriend(String phone, String name, String by) {
        autoAddFriendRequests.put("username".equals(by) ? name : phone, by);
    }

    public void clearAutoAddFriendRequest() {
        autoAddFriendRequests.clear();
    }

    /** The user became a contact: it is stored as one (after a request was accepted). */
    public void loadAndUpdateContacter(String jid) {
        addOneUserIntoContacters(getUserInfoByJid(jid));
    }

    /** Whether a message is read-only (it may be shown but not saved or forwarded). */
    public boolean JudgeReadMsgCantSave(ak.im.module.ChatMessage msg) {
        return msg != null && msg.getAttachment() != null && msg.getAttachment().isReadOnly();
    }

    /** The name shown for a user of another box: its id with the box id ("id@box"). */
    public String getShowServerIdWithAkeyIdByUserName(User user) {
        String name = user.getName();
        if (name != null && name.contains("#")) {
            String[] p = name.split("#");
            return (TextUtils.isEmpty(user.getAkeyId()) ? p[0] : user.getAkeyId()) + "@" + p[1];
        }
        return TextUtils.isEmpty(user.getAkeyId()) ? name : user.getAkeyId();
    }

    /** Stores whether pushes of the user are shown (after the server took the change). */
    public void updateContactPushStatus(User user) {
        saveOrUpdateUserInfoInDBWithWorker(user);
    }

    /**
     * The platforms of the user's devices that are online (a resource is PLATFORM.ID), e.g. "android,desktop.osx",
     * or the offline text when none is.
     */
    public String getAvailablePlatform(String jid) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        String offline = ak.im.utils.ResourceUtils.getString(ak.application.AKApplication.appContext, ak.im.R.string.offline);
        if (conn == null || jid == null) return offline;
        StringBuilder sb = new StringBuilder();
        for (Presence p : Roster.getInstanceFor(conn).getAvailablePresences(getEntityJid(jid))) {
            if (p.isAvailable() && p.getFrom() != null && p.getFrom().hasResource()) {
                String resource = p.getFrom().getResourceOrEmpty().toString();
                if (sb.length() > 0) sb.append(',');
                sb.append(resource.contains(".") ? resource.substring(0, resource.lastIndexOf('.')) : resource);
            }
        }
        return sb.length() > 0 ? sb.toString() : offline;
    }

    // ------------------------------------------------------------------ roster

    /**
     * Follows the roster of the session: contacts come from its entries, and a presence change is
     * passed on as a PresenceChangedEvent. The user's own desktop session shows up as a presence of
     * the own JID.
     */
    public void addPresenceListener() {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return;
        Roster roster = Roster.getInstanceFor(conn);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual); // a request is answered from the server's notice
        roster.addSubscribeListener((from, p) -> roster.iAmSubscribedTo(from) ? org.jivesoftware.smack.roster.SubscribeListener.SubscribeAnswer.Approve : null);
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                syncContactsFromRoster(roster);
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                syncContactsFromRoster(roster);
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
                for (Jid j : addresses) removeContact(getUserNameByJid(j.toString()));
            }

            @Override
            public void presenceChanged(Presence presence) {
                String from = presence.getFrom().asBareJid().toString();
                if (isUserMebyJID(from)) desktopPresence.put(presence.getFrom().toString(), presence.getType());
                EventBusUtils.sendEvent(new PresenceChangedEvent(from));
            }
        });
        // the own account is in no roster: the presences of its other sessions come to the connection
        conn.addAsyncStanzaListener(s -> onMyOtherSession((Presence) s), s -> s instanceof Presence && s.getFrom() != null
                && isUserMebyJID(s.getFrom().toString()) && !s.getFrom().equals(conn.getUser()));
    }

    /**
     * A presence of another session of the own account: a desktop client (resource "desktop.osx|win|lnx...")
     * is listed in the account's desktop status while it is online (the sessions screen's desktop bar).
     */
    private void onMyOtherSession(Presence p) {
        String resource = p.getFrom().getResourceOrEmpty().toString();
        if (!resource.startsWith("desktop.")) return;
        desktopPresence.put(p.getFrom().toString(), p.getType());
        List<com.asim.protobuf.Akeychat.DesktopStatusInfo> infos = AccountManager2.getInstance().getDesktopStatusInfos();
        synchronized (infos) {
            infos.removeIf(i -> resource.equals(i.getResource()));
            int name = resource.startsWith("desktop.osx") ? ak.im.R.string.resource_OSX
                    : resource.startsWith("desktop.win") ? ak.im.R.string.resource_windows : ak.im.R.string.resource_Linux;
            if (p.isAvailable()) infos.add(com.asim.protobuf.Akeychat.DesktopStatusInfo.newBuilder().setResource(resource)
                    .setAppDeviceName(ak.im.utils.ResourceUtils.getString(ak.application.AKApplication.appContext, name))
                    .setPlatformVersion(p.getStatus() == null ? "" : p.getStatus())
                    .setDeviceStatus(com.asim.protobuf.Akeychat.DeviceStatus.Online).build());
        }
        EventBusUtils.sendEvent(new ak.im.event.DesktopStatusEvent());
    }

    /** Takes the contacts of the roster; returns how many there are. */
    public int syncContactsFromRoster(Roster roster) {
        try {
            if (!roster.isLoaded()) roster.reloadAndWait();
        } catch (Exception e) {
            Log.w(TAG, "roster reload failed," + e.getMessage());
            return -1;
        }
        List<String> names = new ArrayList<>();
        for (RosterEntry entry : roster.getEntries()) {
            if (entry.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.none) continue; // a request not answered yet
            String name = getUserNameByJid(entry.getJid().toString());
            names.add(name);
            User u = contacters.get(name);
            if (u == null) u = getUserInfoByName(name);
            if (TextUtils.isEmpty(u.getNickName())) getOneStrangerFormServer(name); // its nickname, from the user's card
            u.setRemarkNickName(entry.getName());
            addOneUserIntoContacters(u);
        }
        for (String name : new ArrayList<>(contacters.keySet())) {
            if (!names.contains(name) && !FEEDBACK_NAME.equals(name)) removeContact(name);
        }
        return contacters.size();
    }

    private void removeContact(String name) {
        User u = contacters.remove(name);
        if (u != null) {
            strangers.put(name, u);
            dbWorker.execute(() -> saveUser(u, false));
        }
    }

    /** Whether another session of the own account (the desktop) is online. */
    public boolean isMyDesktopOnLine() {
        for (Presence.Type t : desktopPresence.values()) {
            if (t == Presence.Type.available) return true;
        }
        return false;
    }

    /**
     * Accepts the subscription requests that wait in the roster, so both sides become contacts; sends the
     * auto-add requests kept, whose answers go to AkeyChatUtils.opResultObserver.
     */
    public void checkRequestAddFriend() {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return;
        Roster roster = Roster.getInstanceFor(conn);
        for (RosterEntry entry : roster.getEntries()) {
            if (entry.isSubscriptionPending()) {
                Log.i(TAG, "waiting for " + entry.getJid());
            } else if (entry.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.to) {
                sendSubscribe(Presence.Type.subscribed, entry.getJid().toString()); // accepted my request and asked back while I was away
            }
        }
        for (java.util.Map.Entry<String, String> e : new ArrayList<>(autoAddFriendRequests.entrySet())) {
            java.util.Map<String, String> p = new java.util.HashMap<>();
            p.put(e.getValue(), e.getKey()); // by phone or by user name
            ManagerIQ.requestRx("auto-add-friend", p, com.asim.protobuf.Akeychat.OpBaseResult.parser())
                    .doOnNext(r -> { roster.reloadAndWait(); syncContactsFromRoster(roster); }) // the server's contacts, before its answer is shown
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(ak.im.utils.AkeyChatUtils.opResultObserver);
            autoAddFriendRequests.remove(e.getKey());
        }
    }


    // ------------------------------------------------------------------ public info of the user me

    /** The text the server gets for the field of the user that type names. */
    private String publicValue(User user, int type) {
        switch (type) {
            case 1:
                return user.getHeadImgOrignal() + "|" + user.getHeadImgThumb();
            case 16:
            case 19:
                return String.valueOf(user.isShowPhoneNumber());
            case 17:
                return user.getAkeyId();
            case 25:
                return user.getRegion();
            case 57:
                return user.getNickName();
            default:
                return gson.toJson(user);
        }
    }

    /**
     * Sends the field of the user me that type names (1 avatar, 16/19 phone shown to friends, 17
     * id, ...) to the server. Returns the server's answer, or null when it failed; the error goes to
     * the listener when one is given.
     */
    public com.asim.protobuf.Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, int type, ak.im.listener.ErrorInfoListener listener) {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        p.put(String.valueOf(type), publicValue(user, type));
        try {
            com.asim.protobuf.Akeychat.UserPublicSetResponse r = ManagerIQ.request("user-public-set", p,
                    com.asim.protobuf.Akeychat.UserPublicSetResponse.parser());
            if (r.getResult().getReturnCode() != 0) {
                if (listener != null) listener.setErrorInfo(r.getResult().getReturnCode(), r.getResult().getDescription());
                return null;
            }
            setUserMe(user);
            return r;
        } catch (Exception e) {
            Log.w(TAG, "public info " + type + " not set," + e.getMessage());
            if (listener != null) listener.setErrorInfo(-1, e.getMessage() == null ? "" : e.getMessage());
            return null;
        }
    }

    /**
     * Sends the privacy switch key (its value as kept in the account settings) to the server.
     * Returns "success", or what to tell the user: the server's refusal as JSON with its
     * description, or the error text.
     */
    public String setMyPropertiesToServer(String key) {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        p.put("key", key);
        p.put("value", String.valueOf(AccountManager2.getInstance().getSettingBool(key, false)));
        try {
            com.asim.protobuf.Akeychat.PrivateSetResponse r = ManagerIQ.request("private-set", p,
                    com.asim.protobuf.Akeychat.PrivateSetResponse.parser());
            if (r.getResult().getReturnCode() == 0) return "success";
            com.alibaba.fastjson.JSONObject answer = new com.alibaba.fastjson.JSONObject();
            answer.put("description", r.getResult().getDescription());
            return answer.toJSONString();
        } catch (Exception e) {
            Log.w(TAG, "property " + key + " not set," + e.getMessage());
            return e.getMessage();
        }
    }

    /** Sends several fields at once (keyed by their type numbers); emits the server's answer. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.UserPublicSetResponse> updateUserPublicInfoWithRX(java.util.Map<Integer, Object> fields) {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        for (java.util.Map.Entry<Integer, Object> e : fields.entrySet()) p.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        return ManagerIQ.requestRx("user-public-set", p, com.asim.protobuf.Akeychat.UserPublicSetResponse.parser());
    }

    // ------------------------------------------------------------------ selection of a pick screen

    public ArrayList<Object> getSelectedUserList() {
        return selectedUserList;
    }

    public void addSelectedUserIntoList(Object o) {
        if (o != null && !selectedUserList.contains(o)) selectedUserList.add(o);
    }

    public void removeSelectedUser(Object o) {
        selectedUserList.remove(o);
    }

    public boolean isUserSelected(Object o) {
        if (o instanceof User) {
            for (Object s : selectedUserList) {
                if (s instanceof User && TextUtils.equals(((User) s).getName(), ((User) o).getName())) return true;
            }
            return false;
        }
        return selectedUserList.contains(o);
    }

    public void clearSelectedUserList() {
        selectedUserList.clear();
    }

    public void clearAllSelectedUserInList() {
        selectedUserList.clear();
    }

    public ArrayList<UserSelectListener> getUserSelectListeners() {
        return userSelectListeners;
    }

    public void registerUserSelectListener(UserSelectListener l) {
        if (l != null && !userSelectListeners.contains(l)) userSelectListeners.add(l);
    }

    public void unregisterUserSelectListener(UserSelectListener l) {
        userSelectListeners.remove(l);
    }

    // ------------------------------------------------------------------ users and the organisation from the server

    /** The version of the kind of data last synced (0 when never), as SyncManager records it. */
    public long getSyncInfoVersionCode(String key) {
        return SyncManager.getSingleton().getSyncInfoVersionCode(key);
    }

    private static java.util.Map<String, String> params(String... kv) {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** The users the server knows by these names; each is kept as a known stranger (or updates the contact). */
    public io.reactivex.Observable<List<User>> queryStrangerUser(List<String> names) {
        return io.reactivex.Observable.fromCallable(() -> {
            List<User> users = JsonListRequest.list("user-query", params("names", TextUtils.join(",", names)), User.class);
            for (User u : users) {
                if (u.getName() == null) continue;
                if (contacters.containsKey(u.getName())) saveOrUpdateUserInfoInDBWithWorker(u);
                else addOrUpdateStrangerInRamAndDB(u);
            }
            return users;
        });
    }

    /** The users of another box (its id) by the name, searched the way the type says (QR code, id, phone); null on failure. */
    public ArrayList<User> queryOtherBoxUser(String boxId, String name, com.asim.protobuf.Akeychat.UserSearchType type) {
        try {
            return JsonListRequest.list("user-query", params("box", boxId, "name", name, "searchType", type == null ? "" : type.name()),
                    User.class);
        } catch (Exception e) {
            Log.w(TAG, "user " + name + " of box " + boxId + " not read," + e.getMessage());
            return null;
        }
    }

    /** Strangers met outside the contacts whose public info is to be checked again (by name). */
    private final ConcurrentHashMap<String, User> strangerCheckMap = new ConcurrentHashMap<>();

    public void addStgIntoCheckMap(User user) {
        if (user != null && user.getName() != null) strangerCheckMap.put(user.getName(), user);
    }

    /** The user with the id (an AKey id or the id of a user card), from the server; null when there is none. */
    public User queryUserFromServer(String id) {
        try {
            List<User> users = JsonListRequest.list("user-query", params("id", id), User.class);
            if (users.isEmpty()) return null;
            addOneStrangerIntoRam(users.get(0));
            return users.get(0);
        } catch (Exception e) {
            Log.w(TAG, "user " + id + " not read," + e.getMessage());
            return null;
        }
    }

    /** The approvers above the user in the approval chain (level by level), from the server. */
    public io.reactivex.Observable<List<User>> queryApprovalList(String userName) {
        return io.reactivex.Observable.fromCallable(() -> JsonListRequest.list("approval-users", params("user", userName), User.class));
    }

    /** Whether the support user of the feedback chat is online, busy or away. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.UserStatusType> queryFeedbackUserStatus(String userName) {
        return ManagerIQ.requestRx("feedback-user-status", params("user", userName),
                com.asim.protobuf.Akeychat.FeedbackUserStatusResponse.parser()).map(r -> {
            if (r.hasResult() && r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
            return r.getStatus();
        });
    }

    /** A page of the public users whose name matches the keyword, with the count of all matching. */
    public ak.im.module.AddressBookInfo queryPublicUser(String keyword, int offset, int pageSize, Boolean withOrg, String orgId) {
        try {
            com.asim.protobuf.Akeychat.JsonListResponse r = JsonListRequest.request("public-users", params("keyword",
                    keyword == null ? "" : keyword, "offset", String.valueOf(offset), "pageSize", String.valueOf(pageSize),
                    "withOrg", String.valueOf(withOrg), "orgId", orgId == null ? "" : orgId));
            List<User> users = new ArrayList<>();
            for (String json : r.getItemsList()) {
                User u = DatabaseHelper.GSON.fromJson(json, User.class);
                if (u != null) users.add(u);
            }
            return new ak.im.module.AddressBookInfo(r.getTotalCount(), users);
        } catch (Exception e) {
            Log.w(TAG, "public users not read," + e.getMessage());
            return new ak.im.module.AddressBookInfo(0, new ArrayList<>());
        }
    }

    /** A page of the users of the department (User items; withChildren: after its sub-departments), with the count of all of them. */
    public io.reactivex.Observable<ak.smack.PageResult> queryDepartment(long departmentId, int pageNO, int pageSize, boolean withChildren) {
        return io.reactivex.Observable.fromCallable(() -> {
            com.asim.protobuf.Akeychat.JsonListResponse r = JsonListRequest.request("department-users", params(
                    "departmentId", String.valueOf(departmentId), "pageNO", String.valueOf(pageNO),
                    "pageSize", String.valueOf(pageSize), "withChildren", String.valueOf(withChildren)));
            List<Object> users = new ArrayList<>();
            for (String json : r.getItemsList()) {
                if (json.contains("\"mParentId\"")) { // a sub-department (withChildren): the tree's own node
                    ak.im.module.OrganizationBean o = DatabaseHelper.GSON.fromJson(json, ak.im.module.OrganizationBean.class);
                    ak.im.module.OrganizationBean known = EnterpriseManager.getInstance().getOrganizationById(o.getmId());
                    users.add(known == null ? o : known);
                    continue;
                }
                User u = DatabaseHelper.GSON.fromJson(json, User.class);
                if (u != null) users.add(u);
            }
            return new ak.smack.PageResult(users, r.getTotalCount());
        });
    }

    /** The departments of the enterprise (EnterpriseManager's organisation tree) as tree nodes. */
    public ArrayList<ak.im.module.OrgNode> getAllOrgList() {
        EnterpriseManager em = EnterpriseManager.getInstance();
        if (em.getOrganizationSize() == 0) return null;
        ArrayList<ak.im.module.OrgNode> list = new ArrayList<>();
        for (ak.im.module.OrganizationBean o : em.getOrganizationList()) {
            ak.im.module.OrgNode n = new ak.im.module.OrgNode(o.getmId(), o.getmParentId(), o.mDepartment);
            n.mObj = o;
            list.add(n);
        }
        return list;
    }

    /** The department node of the id, or null when the enterprise has no such department. */
    public ak.im.module.OrgNode getOrgNode(String id) {
        ak.im.module.OrganizationBean o = EnterpriseManager.getInstance().getOrganizationById(id);
        if (o == null) return null;
        ak.im.module.OrgNode n = new ak.im.module.OrgNode(o.getmId(), o.getmParentId(), o.mDepartment);
        n.mObj = o;
        return n;
    }
}
