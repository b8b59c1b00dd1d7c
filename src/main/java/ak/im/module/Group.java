/*
 * Keeps a group chat's state in memory: its name and derived simple name, owner, avatar data,
 * versions and many permission flags with plain accessors. It also holds the members and managers
 * in concurrent maps keyed by bare user name, and a list of members banned from speaking. Every
 * lookup by name first goes through localPart, which drops everything from the first '@', so
 * callers may pass either a user name or a full JID. setName keeps simpleName in step. Members
 * change through addMember and removeMember, while the getters hand out the managers map and the
 * ban list live.
 */
package ak.im.module;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A group chat (MUC room): its settings as the server sent them, and its members keyed by user
 * name.
 */
public class Group {
    private String name;
    private String simpleName;
    private String nickName;
    private String akeyId;
    private String owner;
    private User mOwner;
    private String news;
    private String avatarUrl;
    private Bitmap headImg;
    private String localAvatarPath;
    private long oldVersion;
    private long mVersionCode;
    private long stick;
    private int memberCount;
    private int speakFrenquency;
    private int groupMessageStoreDay;
    private String passwordOfSign;
    private JSONArray mAttentionList;
    private boolean complete;
    /**
     * Notifications default to on for a new group until setPushStatus says otherwise.
     */
    private boolean pushStatus = true;
    private boolean security;
    /**
     * Public and default true, so it can be changed directly as well as through setAllowSendCard.
     */
    public boolean allowSendCard = true;
    private boolean allowMembersVote;
    private boolean allowSearchByAkeyId;
    private boolean allowJoinDirect;
    private boolean allowRemoteDestroy;
    private boolean pubilcGroup;
    private boolean onlyOwnerVoice;
    private boolean onlyAudio;
    private boolean groupMuc;
    private boolean forbiddenBurn;
    private boolean forbiddenCheckMemInfo;
    private boolean forbiddenBlackBoard;
    private boolean prohibitedNickname;
    private boolean prohibitedGroupInfo;
    private boolean leaveGroupRemind;
    private boolean memberHide;
    private boolean screenShotPunish;
    private boolean readScreenShotPunish;
    private boolean openOfSign;
    private boolean publicOfSign;
    private boolean autoOfSign;
    /**
     * addMember keys entries by getName() unchanged while lookups strip to the local part, so
     * members must carry bare user names to be found; a member added under "bob@host" is missed by
     * getMemberByName("bob@host"), which looks up "bob".
     */
    private final ConcurrentHashMap<String, GroupUser> memberMap = new ConcurrentHashMap<>();
    /**
     * No method here adds managers; they arrive through getmGroupManagerMap, and removeMember
     * drops a user from here too.
     */
    private final Map<String, GroupUser> mGroupManagerMap = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList of bare names, unlike the two concurrent maps; banSpeakForMember checks
     * contains first, so a name is listed once.
     */
    private final List<String> banSpeakMembers = new ArrayList<>();

    public Group() {
    }

    /**
     * @param name the room's full JID, e.g. "abc@conference.host"; its local part is the simple name.
     */
    public Group(String name) {
        setName(name);
    }

    private static String localPart(String s) {
        if (s == null) return null;
        int at = s.indexOf('@');
        return at < 0 ? s : s.substring(0, at);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // simpleName follows only non-null names, so setName(null) clears name but leaves the old
        // simpleName; setSimpleName can likewise make the two disagree.
        if (name != null) simpleName = localPart(name);
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public boolean hadSetAkeyId() {
        // Both null and an empty string count as not set, since TextUtils.isEmpty covers both.
        return !TextUtils.isEmpty(akeyId);
    }

    /**
     * The owner's user name.
     */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        // Storing the local part lets isOwner match whether the owner arrived as a JID or a bare
        // name; null stays null.
        this.owner = localPart(owner);
    }

    public User getmOwner() {
        return mOwner;
    }

    public void setmOwner(User mOwner) {
        this.mOwner = mOwner;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(Bitmap headImg) {
        this.headImg = headImg;
    }

    /**
     * Path of the avatar composed from the members' avatars, when there is one.
     */
    public String getLocalAvatarPath() {
        return localAvatarPath;
    }

    public void setLocalAvatarPath(String localAvatarPath) {
        this.localAvatarPath = localAvatarPath;
    }

    /**
     * Version of the member list the composed avatar was made from.
     */
    public long getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(long oldVersion) {
        this.oldVersion = oldVersion;
    }

    /**
     * The MD5 of the group's name in hex, a file-name safe key for the group.
     */
    public String getMD5Name() {
        try {
            // String.valueOf turns a null name into the text "null", so a nameless group still
            // hashes; the 16-byte digest becomes 32 hex characters.
            byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(name).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Masking with 0xff gives the unsigned byte, and %02x pads it to two digits, e.g.
                // 10 gives "0a" and -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exceptions of getInstance and getBytes land here; the key falls back to
            // the simple name, not a hash, and reads "null" when that is unset.
            return String.valueOf(simpleName);
        }
    }

    public long getmVersionCode() {
        return mVersionCode;
    }

    public void setmVersionCode(long mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public long getStick() {
        return stick;
    }

    public void setStick(long stick) {
        this.stick = stick;
    }

    /**
     * The member count the server announced, for groups whose members are not loaded.
     */
    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getRealGroupMemberCount() {
        // Counts the members loaded into memberMap, which can differ from the announced
        // getMemberCount while members are not loaded.
        return memberMap.size();
    }

    public int getSpeakFrenquency() {
        return speakFrenquency;
    }

    public void setSpeakFrenquency(int speakFrenquency) {
        this.speakFrenquency = speakFrenquency;
    }

    public int getGroupMessageStoreDay() {
        return groupMessageStoreDay;
    }

    public void setGroupMessageStoreDay(int groupMessageStoreDay) {
        this.groupMessageStoreDay = groupMessageStoreDay;
    }

    /** Who set the message retention days: 0 the server's setting, 1 the group's own. */
    private int storageDaySetType;

    public int getStorageDaySetType() {
        return storageDaySetType;
    }

    public void setStorageDaySetType(int storageDaySetType) {
        this.storageDaySetType = storageDaySetType;
    }

    public String getPasswordOfSign() {
        return passwordOfSign;
    }

    public void setPasswordOfSign(String passwordOfSign) {
        this.passwordOfSign = passwordOfSign;
    }

    /**
     * Names of the members I follow in this group.
     */
    public JSONArray getmAttentionList() {
        return mAttentionList;
    }

    public void setmAttentionList(JSONArray mAttentionList) {
        this.mAttentionList = mAttentionList;
    }

    public boolean isMemberInAttentionList(String name) {
        // False while no attention list is set; the name is cut to its local part first, so the
        // list must hold bare names to match.
        return mAttentionList != null && mAttentionList.contains(localPart(name));
    }

    /**
     * True once the whole group, members included, has been loaded.
     */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public boolean isAllowSendCard() {
        return allowSendCard;
    }

    public void setAllowSendCard(boolean allowSendCard) {
        this.allowSendCard = allowSendCard;
    }

    public boolean getAllowMembersVote() {
        return allowMembersVote;
    }

    public void setAllowMembersVote(boolean allowMembersVote) {
        this.allowMembersVote = allowMembersVote;
    }

    public boolean getAllowSearchByAkeyId() {
        return allowSearchByAkeyId;
    }

    public void setAllowSearchByAkeyId(boolean allowSearchByAkeyId) {
        this.allowSearchByAkeyId = allowSearchByAkeyId;
    }

    public boolean isAllowJoinDirect() {
        return allowJoinDirect;
    }

    public void setAllowJoinDirect(boolean allowJoinDirect) {
        this.allowJoinDirect = allowJoinDirect;
    }

    public boolean isAllowRemoteDestroy() {
        return allowRemoteDestroy;
    }

    public void setAllowRemoteDestroy(boolean allowRemoteDestroy) {
        this.allowRemoteDestroy = allowRemoteDestroy;
    }

    public boolean isPubilcGroup() {
        return pubilcGroup;
    }

    public void setPubilcGroup(boolean pubilcGroup) {
        this.pubilcGroup = pubilcGroup;
    }

    /**
     * Only the owner and managers may speak by voice.
     */
    public boolean isOnlyOwnerVoice() {
        return onlyOwnerVoice;
    }

    public void setOnlyOwnerVoice(boolean onlyOwnerVoice) {
        this.onlyOwnerVoice = onlyOwnerVoice;
    }

    /**
     * Members may only send voice messages.
     */
    public boolean isOnlyAudio() {
        return onlyAudio;
    }

    public void setOnlyAudio(boolean onlyAudio) {
        this.onlyAudio = onlyAudio;
    }

    /**
     * The group's voice conference is on.
     */
    public boolean isGroupMuc() {
        return groupMuc;
    }

    public void setGroupMuc(boolean groupMuc) {
        this.groupMuc = groupMuc;
    }

    public boolean isForbiddenBurn() {
        return forbiddenBurn;
    }

    public void setForbiddenBurn(boolean forbiddenBurn) {
        this.forbiddenBurn = forbiddenBurn;
    }

    public boolean isForbiddenCheckMemInfo() {
        return forbiddenCheckMemInfo;
    }

    public void setForbiddenCheckMemInfo(boolean forbiddenCheckMemInfo) {
        this.forbiddenCheckMemInfo = forbiddenCheckMemInfo;
    }

    public boolean isForbiddenBlackBoard() {
        return forbiddenBlackBoard;
    }

    public void setForbiddenBlackBoard(boolean forbiddenBlackBoard) {
        this.forbiddenBlackBoard = forbiddenBlackBoard;
    }

    public boolean isProhibitedNickname() {
        return prohibitedNickname;
    }

    public void setProhibitedNickname(boolean prohibitedNickname) {
        this.prohibitedNickname = prohibitedNickname;
    }

    public boolean isProhibitedGroupInfo() {
        return prohibitedGroupInfo;
    }

    public void setProhibitedGroupInfo(boolean prohibitedGroupInfo) {
        this.prohibitedGroupInfo = prohibitedGroupInfo;
    }

    public boolean isLeaveGroupRemind() {
        return leaveGroupRemind;
    }

    public void setLeaveGroupRemind(boolean leaveGroupRemind) {
        this.leaveGroupRemind = leaveGroupRemind;
    }

    public boolean isMemberHide() {
        return memberHide;
    }

    public void setMemberHide(boolean memberHide) {
        this.memberHide = memberHide;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public boolean isReadScreenShotPunish() {
        return readScreenShotPunish;
    }

    public void setReadScreenShotPunish(boolean readScreenShotPunish) {
        this.readScreenShotPunish = readScreenShotPunish;
    }

    public boolean isOpenOfSign() {
        return openOfSign;
    }

    public void setOpenOfSign(boolean openOfSign) {
        this.openOfSign = openOfSign;
    }

    public boolean isPublicOfSign() {
        return publicOfSign;
    }

    public void setPublicOfSign(boolean publicOfSign) {
        this.publicOfSign = publicOfSign;
    }

    public boolean isAutoOfSign() {
        return autoOfSign;
    }

    public void setAutoOfSign(boolean autoOfSign) {
        this.autoOfSign = autoOfSign;
    }

    /**
     * Members keyed by user name.
     */
    public ConcurrentHashMap<String, GroupUser> getMemberMap() {
        return memberMap;
    }

    public void addMember(GroupUser member) {
        // A null member, or one without a name, is ignored, and a second member with the same name
        // replaces the first.
        if (member != null && member.getName() != null) memberMap.put(member.getName(), member);
    }

    public void removeMember(String name) {
        // The user leaves both the member map and the manager map, so a removed manager stops
        // counting in isManager; the ban list is left as is.
        memberMap.remove(localPart(name));
        mGroupManagerMap.remove(localPart(name));
    }

    /**
     * Managers keyed by user name.
     */
    public Map<String, GroupUser> getmGroupManagerMap() {
        return mGroupManagerMap;
    }

    /**
     * @param name a user name or a JID
     */
    public GroupUser getMemberByName(String name) {
        // The null guard matters: localPart(null) is null, and ConcurrentHashMap.get(null) throws
        // NullPointerException.
        if (name == null) return null;
        return memberMap.get(localPart(name));
    }

    public GroupUser getMemberByJID(String jid) {
        // Same lookup as by name, since localPart strips a JID's domain either way.
        return getMemberByName(jid);
    }

    public boolean isMemberInGroup(String name) {
        return getMemberByName(name) != null;
    }

    public User getUserByJid(String jid) {
        GroupUser m = getMemberByJID(jid);
        // Null when no loaded member matches the JID.
        return m == null ? null : m.getUser();
    }

    public User getUserByName(String name) {
        GroupUser m = getMemberByName(name);
        return m == null ? null : m.getUser();
    }

    /**
     * Whether this account is a member of the group.
     */
    public boolean isJoined() {
        // Compares the account's user name with the loaded members only, so it is false while
        // memberMap lacks that name, e.g. before members are loaded.
        return isMemberInGroup(ak.im.sdk.manager.AccountManager2.getInstance().getUsername());
    }

    public ArrayList<String> getMemberListName() {
        // Returns a new list copied from the keys, so changing it leaves the group untouched; the
        // order follows the map, not join time.
        return new ArrayList<>(memberMap.keySet());
    }

    public Set<String> getMemberNamesSet() {
        return new HashSet<>(memberMap.keySet());
    }

    /**
     * The members whose names are not in names.
     */
    public ArrayList<GroupUser> getSomeGroupUser(List<String> names) {
        // Integer.MAX_VALUE as max means no practical limit.
        return getSomeGroupUser(names, Integer.MAX_VALUE);
    }

    /**
     * At most max members whose names are not in names.
     */
    public ArrayList<GroupUser> getSomeGroupUser(List<String> names, int max) {
        ArrayList<GroupUser> result = new ArrayList<>();
        for (GroupUser gu : memberMap.values()) {
            // The size check runs before each add, so the result never exceeds max, and a max of 0
            // or less gives an empty list. Example: with 5 members, names [a] and max 3, it
            // returns 3 of the other 4, chosen by map iteration order.
            if (result.size() >= max) break;
            // A null names list excludes no one; names are compared with gu.getName() as is,
            // without localPart, so a JID in names doesn't match a bare member name.
            if (names == null || !names.contains(gu.getName())) result.add(gu);
        }
        return result;
    }

    /**
     * @param name a user name or a JID
     */
    public boolean isOwner(String name) {
        // False when no owner is set; a null name gives a null local part, which equals no owner.
        return owner != null && owner.equals(localPart(name));
    }

    public boolean isManager(String name) {
        // name is checked for null first because ConcurrentHashMap.containsKey(null) throws
        // NullPointerException.
        return name != null && mGroupManagerMap.containsKey(localPart(name));
    }

    /**
     * @param name a user name or a JID
     */
    public boolean isOwnerOrManager(String name) {
        // The owner counts even when missing from the managers map.
        return isOwner(name) || isManager(name);
    }

    /**
     * Names of the members who may not speak.
     */
    public List<String> getBanSpeakMembers() {
        // Hands out the live list; names added through it skip the duplicate check and local-part
        // handling of banSpeakForMember.
        return banSpeakMembers;
    }

    public boolean isMemberBanSpeak(String name) {
        return name != null && banSpeakMembers.contains(localPart(name));
    }

    public void banSpeakForMember(String name) {
        String n = localPart(name);
        // A null name is skipped, and a name already listed is not added twice, e.g. banning
        // "bob@host" then "bob" stores "bob" once.
        if (n != null && !banSpeakMembers.contains(n)) banSpeakMembers.add(n);
    }

    public void cancelBanSpeakForMember(String name) {
        // Removes the first matching bare name only; a name not listed leaves the list unchanged.
        banSpeakMembers.remove(localPart(name));
    }

    @Override
    public String toString() {
        // members shows the loaded count, not the announced memberCount.
        return "Group{" + name + ",nick=" + nickName + ",owner=" + owner + ",members=" + memberMap.size() + "}";
    }
}
