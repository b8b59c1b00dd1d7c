/*
 * Represents one member of a group chat: a User plus the group nickname, role, membership flags
 * and a cached pinyin and sort letter for alphabetical lists. The User is either given directly or
 * looked up by name from UserManager the first time getUser runs, and most accessors go through
 * getUser. A Parcel carries only the user, nickname and role, so pinyin, sort letter and flags
 * return to their defaults after a round trip. Two members are equal when their users share a JID.
 */
package ak.im.module;

import ak.im.sdk.manager.UserManager;
import ak.im.utils.PinyinUtils;
import ak.im.utils.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupUser implements Parcelable {
    public static final String USER_NAME = "username";
    public static final String NICKNAME = "nickname";

    /**
     * Name used for the lazy lookup when built with the two-argument constructor.
     */
    private String uName;

    protected User user = null;
    private String mNickname = "";
    private String mPinYin = null;
    private String groupRole = "";
    private boolean isInGroup = true;//是否在群内

    private String mSortLetter;
    private boolean isSignOut = false;

    public GroupUser(User user) {
        this.user = user;
    }

    /**
     * The passed User is discarded; only target is kept and getUser resolves it on first use.
     */
    public GroupUser(User user, String target) {
        this.user = null;
        uName = target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // getUser here may trigger the lookup; CREATOR reads user, nickname, role in this same
        // order.
        dest.writeParcelable(getUser(), flags);
        dest.writeString(mNickname);
        dest.writeString(groupRole);
    }

    public static final Parcelable.Creator<GroupUser> CREATOR = new Parcelable.Creator<GroupUser>() {
        @Override
        public GroupUser createFromParcel(Parcel in) {
            // refreshPY is not called, so the rebuilt member reports "#" for pinyin and sort
            // letter until a nickname or pinyin is set.
            GroupUser u = new GroupUser((User) in.readParcelable(User.class.getClassLoader()));
            u.mNickname = in.readString();
            u.groupRole = in.readString();
            return u;
        }

        @Override
        public GroupUser[] newArray(int size) {
            return new GroupUser[size];
        }
    };

    @SuppressWarnings("EqualsHashCode")
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        GroupUser u = (GroupUser) o;
        User me = getUser();
        User other = u.getUser();
        // Without both users only the same instance is equal; otherwise the JID alone decides, so
        // two members of one user with different nicknames are equal.
        if (me == null || other == null) return this == o;
        return me.getJID().equals(other.getJID());
    }

    public String getAvatarUrl() {
        if (getUser() != null) {
            return getUser().getHeadImgThumb();
        }
        return null;
    }

    @Deprecated
    public String getDisplayName() {
        if (getUser() != null) {
            // Order of preference: the user's remark name, then the group nickname, then the
            // user's nickname, then the empty string.
            String remarkNickName = getUser().getRemarkNickName();
            if (!StringUtils.isEmptyString(remarkNickName)) {
                return getDisplayName2(remarkNickName);
            }
        }
        return getDisplayNameIgnorRemark();
    }

    @Deprecated
    public String getDisplayNameIgnorRemark() {
        User userNick = getUser();
        if (StringUtils.isEmptyString(mNickname)) {
            if (userNick != null) {
                return getDisplayName2(getUser().getNickName());
            } else {
                return getDisplayName2("");
            }
        } else {
            return getDisplayName2(mNickname);
        }
    }

    public String getGender() {
        if (getUser() != null) {
            return getUser().getGender();
        }
        // "Male" is returned when no user can be found.
        return "Male";
    }

    public String getGroupRole() {
        return groupRole;
    }

    public String getJID() {
        if (getUser() == null) {
            // Prints a stack trace and returns null rather than throwing, so callers must check
            // for null.
            new Exception("user is null ,pls check it").printStackTrace();
            return null;
        }
        return getUser().getJID();
    }

    @Deprecated
    public String getMainName() {
        User user = getUser();
        if (user != null) {
            String remarkNickName = getUser().getRemarkNickName();
            if (!StringUtils.isEmptyString(remarkNickName)) {
                return remarkNickName;
            }
        }
        // Same order as getDisplayName, except the last step uses the user's getDisplayName2.
        if (StringUtils.isEmptyString(mNickname)) {

            if (user != null) {
                return getUser().getDisplayName2();
            } else {
                return "";
            }
        } else {
            return mNickname;
        }
    }

    public String getName() {
        if (getUser() != null) {
            return getUser().getName();
        }
        return "";
    }

    public String getNamepy() {
        // "#" stands in while no pinyin has been computed.
        if (StringUtils.isEmptyString(mPinYin)) {
            return "#";
        }
        return mPinYin;
    }

    public String getSortLetters() {
        if (StringUtils.isEmptyString(mSortLetter)) {
            return "#";
        }
        return mSortLetter;
    }

    public User getUser() {
        if (user != null) {
            return user;
        }
        // The result is cached, so the lookup runs only until it yields a user; a null result is
        // tried again on the next call.
        user = UserManager.getInstance().getUserInfoByNameForGroup(uName);
        return user;
    }

    public String getUserNickname() {
        if (getUser() == null) {
            return "";
        }
        return getUser().getNickName();
    }

    public String getmNickname() {
        return mNickname;
    }

    public boolean isInGroup() {
        return isInGroup;
    }

    public boolean isSignOut() {
        return isSignOut;
    }

    /**
     * Unlike setmNickname, this neither trims nor refreshes the pinyin and sort letter.
     */
    public void loadNickname(String nickname) {
        this.mNickname = nickname;
    }

    public void refreshPY() {
        // Pinyin comes from the display name, or the user's own pinyin when that name is empty;
        // the sort letter is its upper-cased first letter if A to Z, else "#", so "lisi" gives
        // "L".
        if (StringUtils.isEmptyString(getDisplayName())) {
            mPinYin = getUser() != null ? getUser().getNamepy() : null;
        } else {
            mPinYin = PinyinUtils.getPingYin(getDisplayName());
        }
        if (StringUtils.isEmptyString(mPinYin)) {
            mSortLetter = "#";
            return;
        }
        mSortLetter = mPinYin.substring(0, 1).toUpperCase();
        if (!mSortLetter.matches("[A-Z]")) {
            mSortLetter = "#";
        }
    }

    public void setGroupRole(String groupRole) {
        this.groupRole = groupRole;
    }

    public void setInGroup(boolean isInGroup) {
        this.isInGroup = isInGroup;
    }

    public void setSignOut(boolean isSignOut) {
        this.isSignOut = isSignOut;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setmNickname(String nickname) {
        // A null nickname keeps the old one, but the pinyin is refreshed anyway.
        if (nickname != null) {
            this.mNickname = nickname.trim();
        }
        refreshPY();
    }

    @Override
    public String toString() {
        return "GroupUser: " + user + ",nickname:" + mNickname + ",role:" + groupRole;
    }

    public void updatePinYin(String pinyin) {
        // Empty input changes nothing, and an empty conversion updates the pinyin but leaves the
        // previous sort letter.
        if (!StringUtils.isEmptyString(pinyin)) {
            mPinYin = PinyinUtils.getPingYin(pinyin);
            if (!StringUtils.isEmptyString(mPinYin)) {
                mSortLetter = mPinYin.substring(0, 1).toUpperCase();
                if (!mSortLetter.matches("[A-Z]")) {
                    mSortLetter = "#";
                }
            }
        }
    }

    @Override
    public GroupUser clone() {
        // Copies only the user and nickname, which also refreshes pinyin; role and flags take
        // their defaults, and super.clone is not used.
        GroupUser gu = new GroupUser(getUser());
        gu.setmNickname(mNickname);
        return gu;
    }

    /**
     * Returns its argument unchanged.
     */
    private String getDisplayName2(String name) {
        return name;
    }
}
