package ak.im.utils;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;

import android.text.TextUtils;

/**
 * The name shown for a user. A remark the own user gave wins; then the group nickname (for a
 * member of a group); then the user's nickname; then the account name. The "WithOrg" forms put the
 * user's department of the organisation in front.
 */
public class UserNameUtils {

    public static String getUserDisplayNameWithoutOrgGroup(User user) {
        return user == null ? "" : user.getDisplayNameWithoutOrgAndGroup();
    }

    public static String getUserDisplayNameWithOrg(User user) {
        if (user == null) return "";
        if (!TextUtils.isEmpty(user.getRemarkNickName())) return user.getRemarkNickName();
        return user.getGroupAndNickName();
    }

    /**
     * In a group that hides its members' details from ordinary members, they see the user's own
     * nickname, not their remark for the user.
     */
    public static String getUserDisplayNameWithGroupProhibit(User user, Group group) {
        if (user == null) return "";
        if (group != null && group.isProhibitedGroupInfo()
                && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
            return user.getDisplayName2();
        }
        return user.getDisplayName();
    }

    /** The same for a member: the group nickname stays, only the own remark is left out. */
    public static String getUserDisplayNameWithGroupProhibit(GroupUser groupUser, Group group) {
        if (groupUser == null) return "";
        if (group != null && group.isProhibitedGroupInfo()
                && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
            return groupUser.getDisplayNameIgnorRemark();
        }
        return groupUser.getDisplayName();
    }

    public static String getGroupUserDisplayNameWithoutOrgGroup(GroupUser groupUser) {
        return groupUser == null ? "" : groupUser.getDisplayName();
    }

    /** The same for an account name; a user not known here shows the name itself. */
    public static String getUserDisplayNameWithoutOrgGroup(String userName) {
        User user = ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(userName);
        return user == null ? userName : getUserDisplayNameWithoutOrgGroup(user);
    }

    /** The same for a member, by account name and group simple name. */
    public static String getGroupUserDisplayNameWithoutOrgGroup(String userName, String groupSimpleName) {
        Group group = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        GroupUser member = group == null ? null : group.getMemberByName(userName);
        return member == null ? getUserDisplayNameWithoutOrgGroup(userName) : getGroupUserDisplayNameWithoutOrgGroup(member);
    }

    public static String getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(GroupUser groupUser) {
        return groupUser == null ? "" : groupUser.getDisplayNameIgnorRemark();
    }

    public static String getGroupUserDisplayNameWithOrg(GroupUser groupUser, Group group) {
        if (groupUser == null) return "";
        User user = groupUser.getUser();
        String name = getGroupUserDisplayNameWithoutOrgGroup(groupUser);
        if (user == null || TextUtils.isEmpty(user.getmGroup())) return name;
        return user.getmGroup() + " " + name;
    }

    /** The text of the watermark over a chat: the shown name and the account name. */
    public static String getWatermarkName(User user) {
        if (user == null) return "";
        return user.getDisplayName() + " " + getAccount(user.getName());
    }

    public static String getWatermarkName(GroupUser groupUser) {
        if (groupUser == null) return "";
        return groupUser.getDisplayName() + " " + getAccount(groupUser.getName());
    }

    private static String getAccount(String name) {
        if (name == null) return "";
        return name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
    }
}
