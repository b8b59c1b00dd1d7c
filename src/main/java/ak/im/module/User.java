/*
 * Holds a person's profile as mutable fields with plain getters and setters, and derives from them
 * what lists show. Names resolve in a chain: getDisplayName prefers the remark name and otherwise
 * defers to getDisplayName2, which takes the nickname and then the account name. getNamepy and
 * getSortLetters build on that result and cache it in namepy and sortLetters, which the nickname
 * and remark setters clear. Identity is the JID alone, for equals and hashCode; clone copies the
 * lists, while the Parcelable form carries only ten fields, read back in the order they were
 * written.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.utils.PinyinUtils;

/**
 * One person of the address book, a friend or a stranger, or the account itself.
 */
public class User implements Parcelable, Cloneable {
    /**
     * View tag key under which a row's avatar view keeps its User.
     */
    public static final int userKeyHash = R.id.user_key_hash;

    /**
     * The account name, last fallback of the display names; getDisplayName2 turns a null name into
     * an empty string.
     */
    private String name;
    /**
     * The JID is the whole identity in equals and hashCode, and its setter is public: a user must
     * not have its JID changed while it sits in a HashSet or is a HashMap key, or it can no longer
     * be found there.
     */
    private String JID;
    private String nickName;
    private String remarkNickName;
    /**
     * Starts as an empty string, unlike the other text fields, which start null.
     */
    private String akeyId = "";
    private String gender;
    private String bindingID;
    private int user_role_id;
    private String phone;
    private String securityPhone;
    private String emailAddress;
    private String region;
    private String remark;
    private String label;
    /**
     * Unlike the other lists this one has no default and its setter keeps null, so readers and
     * clone must allow for null.
     */
    private List<String> labelArray;
    private String headImg;
    private String headImgThumb;
    private String headImgOrignal;
    private long mDepartment;
    private String mGroup;
    private String detailOrgName;
    private String duty;
    private String dutyDepart;
    /**
     * newGroup, fFriendList and fRFriendList start empty and their setters turn null into a new
     * empty list, so they are never null; clone relies on that when it copies them.
     */
    private List<OrgDepBean> newGroup = new ArrayList<>();
    private String groupRole;
    /**
     * Starts true, so a user built with new User() or read from a parcel has push on until it is
     * set otherwise.
     */
    private boolean pushStatus = true;
    private boolean feedBackMaster;
    private String contacFriend;
    private boolean showPhoneNumber;
    private boolean passcodeSwitch;
    private boolean screenShotPunish;
    private String accountStatus;
    private long versionCode;
    private String contactName;
    private List<String> fFriendList = new ArrayList<>();
    private List<String> fRFriendList = new ArrayList<>();
    private String userStatus;
    private long stick;
    private String level61Suo;
    private String publicKey;
    private String appVer;
    private String mPlatform;
    private String bdsId;
    private String thurayaId;
    private String whatsAppId;
    private String weChatNick;
    private String phoneName;
    private String phoneNumber;
    /**
     * namepy and sortLetters are caches filled lazily by their getters; setNickName and
     * setRemarkNickName set both back to null so the next read recomputes them.
     */
    private String namepy;
    private String sortLetters;

    public User() {
    }

    public User(String name) {
        this.name = name;
    }

    /**
     * Name priority: remark name, then nickname, then the account name.
     */
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so an empty remark name falls through:
        // remark "", nickname "Bob" and name "u1" give "Bob".
        if (!TextUtils.isEmpty(remarkNickName)) {
            return remarkNickName;
        }
        return getDisplayName2();
    }

    /**
     * The nickname, or the account name when there is none; the remark name is ignored.
     */
    public String getDisplayName2() {
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        // Never null: with no nickname and a null name the result is the empty string.
        return name == null ? "" : name;
    }

    public String getDisplayNameWithoutOrgAndGroup() {
        return getDisplayName();
    }

    public String getDisplayNickName() {
        return getDisplayName2();
    }

    /**
     * The nickname after the user's group within the organisation, when there is one.
     */
    public String getGroupAndNickName() {
        if (TextUtils.isEmpty(mGroup)) {
            return getDisplayName2();
        }
        // For example mGroup "Sales", no nickname and name "u1" give "Sales u1".
        return mGroup + " " + getDisplayName2();
    }

    public String getNamepy() {
        // Built once from the display name and kept; an empty result is not really cached, since
        // the check is isEmpty, so it is recomputed on each call.
        if (TextUtils.isEmpty(namepy)) {
            namepy = PinyinUtils.getPingYin(getDisplayName());
        }
        return namepy;
    }

    /**
     * The first pinyin letter of the display name, upper case, or "#" when it is not a letter.
     */
    public String getSortLetters() {
        if (TextUtils.isEmpty(sortLetters)) {
            String py = getNamepy();
            // Takes the first character of the pinyin and upper-cases it, with "#" when the pinyin
            // is empty.
            String letter = TextUtils.isEmpty(py) ? "#" : py.substring(0, 1).toUpperCase();
            // Only a single letter A to Z is kept: pinyin "zhang" gives "Z", while "3d" gives "3",
            // which fails the pattern and becomes "#".
            sortLetters = letter.matches("[A-Z]") ? letter : "#";
        }
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        // A value set here stays until setNickName or setRemarkNickName clears it; setting null or
        // "" makes the getter compute it again.
        this.sortLetters = sortLetters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        // Clearing both caches makes getNamepy and getSortLetters rebuild them from the new
        // display name on their next call.
        namepy = null;
        sortLetters = null;
    }

    public String getRemarkNickName() {
        return remarkNickName;
    }

    public void setRemarkNickName(String remarkNickName) {
        this.remarkNickName = remarkNickName;
        // The remark name comes first in getDisplayName, so the caches built from it are cleared
        // here too.
        namepy = null;
        sortLetters = null;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBindingID() {
        return bindingID;
    }

    public void setBindingID(String bindingID) {
        this.bindingID = bindingID;
    }

    public int getUser_role_id() {
        return user_role_id;
    }

    public void setUser_role_id(int user_role_id) {
        this.user_role_id = user_role_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(String securityPhone) {
        this.securityPhone = securityPhone;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<String> getLabelArray() {
        return labelArray;
    }

    public void setLabelArray(List<String> labelArray) {
        this.labelArray = labelArray;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getHeadImgThumb() {
        return headImgThumb;
    }

    public void setHeadImgThumb(String headImgThumb) {
        this.headImgThumb = headImgThumb;
    }

    public String getHeadImgOrignal() {
        return headImgOrignal;
    }

    public void setHeadImgOrignal(String headImgOrignal) {
        this.headImgOrignal = headImgOrignal;
    }

    public long getmDepartment() {
        return mDepartment;
    }

    public void setmDepartment(long mDepartment) {
        this.mDepartment = mDepartment;
    }

    public String getmGroup() {
        return mGroup;
    }

    public void setmGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    public String getDetailOrgName() {
        return detailOrgName;
    }

    public void setDetailOrgName(String detailOrgName) {
        this.detailOrgName = detailOrgName;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getDutyDepart() {
        return dutyDepart;
    }

    public void setDutyDepart(String dutyDepart) {
        this.dutyDepart = dutyDepart;
    }

    public List<OrgDepBean> getNewGroup() {
        return newGroup;
    }

    public void setNewGroup(List<OrgDepBean> newGroup) {
        // A null argument becomes an empty list; any other list is stored itself, not copied, so
        // the caller's later changes show through getNewGroup.
        this.newGroup = newGroup == null ? new ArrayList<>() : newGroup;
    }

    public String getGroupRole() {
        return groupRole;
    }

    public void setGroupRole(String groupRole) {
        this.groupRole = groupRole;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    public boolean isFeedBackMaster() {
        return feedBackMaster;
    }

    public void setFeedBackMaster(boolean feedBackMaster) {
        this.feedBackMaster = feedBackMaster;
    }

    public String getContacFriend() {
        return contacFriend;
    }

    public void setContacFriend(String contacFriend) {
        this.contacFriend = contacFriend;
    }

    public boolean isShowPhoneNumber() {
        return showPhoneNumber;
    }

    /**
     * Takes the server's text form: only "true" turns it on.
     */
    public void setShowPhoneNumber(String showPhoneNumber) {
        // Any other text, including null and "TRUE", turns it off.
        this.showPhoneNumber = "true".equals(showPhoneNumber);
    }

    public boolean getPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Names of the friends for whom screenshot punishment is on.
     */
    public List<String> getfFriendList() {
        // Returns the stored list itself, so adding to it changes this user.
        return fFriendList;
    }

    public void setfFriendList(List<String> fFriendList) {
        // Same null rule as setNewGroup: null becomes an empty list, otherwise the given list is
        // kept.
        this.fFriendList = fFriendList == null ? new ArrayList<>() : fFriendList;
    }

    /**
     * Names of the friends for whom read-only screenshot punishment is off.
     */
    public List<String> getfRFriendList() {
        return fRFriendList;
    }

    public void setfRFriendList(List<String> fRFriendList) {
        this.fRFriendList = fRFriendList == null ? new ArrayList<>() : fRFriendList;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    /**
     * When the chat with this user was pinned to the top, 0 when it is not.
     */
    public long getStick() {
        return stick;
    }

    public void setStick(long stick) {
        this.stick = stick;
    }

    public String getLevel61Suo() {
        return level61Suo;
    }

    public void setLevel61Suo(String level61Suo) {
        this.level61Suo = level61Suo;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getmPlatform() {
        return mPlatform;
    }

    public void setmPlatform(String mPlatform) {
        this.mPlatform = mPlatform;
    }

    public String getBdsId() {
        return bdsId;
    }

    public void setBdsId(String bdsId) {
        this.bdsId = bdsId;
    }

    public String getThurayaId() {
        return thurayaId;
    }

    public void setThurayaId(String thurayaId) {
        this.thurayaId = thurayaId;
    }

    public String getWhatsAppId() {
        return whatsAppId;
    }

    public void setWhatsAppId(String whatsAppId) {
        this.whatsAppId = whatsAppId;
    }

    public String getWeChatNick() {
        return weChatNick;
    }

    public void setWeChatNick(String weChatNick) {
        this.weChatNick = weChatNick;
    }

    /**
     * The name this person has in the phone's own contacts.
     */
    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * A field-by-field copy; the lists are copied too, so changing them leaves this user as is.
     */
    @Override
    public User clone() {
        try {
            // super.clone copies every field by reference; strings are immutable and the four
            // lists are replaced below with new lists, so only the list elements stay shared, e.g.
            // the same OrgDepBean objects.
            User u = (User) super.clone();
            // labelArray may be null and stays null in the copy; the other three lists are never
            // null, so they are copied without a check.
            u.labelArray = labelArray == null ? null : new ArrayList<>(labelArray);
            u.newGroup = new ArrayList<>(newGroup);
            u.fFriendList = new ArrayList<>(fFriendList);
            u.fRFriendList = new ArrayList<>(fRFriendList);
            return u;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it is raised as an
            // AssertionError rather than declared.
            throw new AssertionError(e);
        }
    }

    /**
     * Two users are equal when they have the same JID.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User u = (User) o;
        // A user with a null JID equals only itself, even against another user with a null JID and
        // the same name; subclasses count as users here.
        return JID != null && JID.equals(u.JID);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal JIDs give equal hashes, and a null JID hashes to 0.
        return JID == null ? 0 : JID.hashCode();
    }

    @Override
    public String toString() {
        return "User{name=" + name + ",jid=" + JID + ",nick=" + nickName + ",remark-nick=" + remarkNickName
                + ",role=" + user_role_id + "}";
    }

    @Override
    public int describeContents() {
        // 0, as no file descriptors are written.
        return 0;
    }

    /**
     * Only what identifies and shows the user is parceled: names, ids, avatar and role.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR exactly; parcels hold no field
        // names, so a swap would put one string into another field.
        dest.writeString(name);
        dest.writeString(JID);
        dest.writeString(nickName);
        dest.writeString(remarkNickName);
        dest.writeString(akeyId);
        dest.writeString(gender);
        dest.writeString(headImg);
        dest.writeString(headImgThumb);
        dest.writeString(headImgOrignal);
        dest.writeInt(user_role_id);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // Fields not in the parcel keep the new User() defaults: empty lists, labelArray null,
            // pushStatus true and zero or null for the rest, so phone, labels, keys and the name
            // caches do not survive the trip.
            User u = new User();
            u.name = in.readString();
            u.JID = in.readString();
            u.nickName = in.readString();
            u.remarkNickName = in.readString();
            u.akeyId = in.readString();
            u.gender = in.readString();
            u.headImg = in.readString();
            u.headImgThumb = in.readString();
            u.headImgOrignal = in.readString();
            u.user_role_id = in.readInt();
            return u;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
