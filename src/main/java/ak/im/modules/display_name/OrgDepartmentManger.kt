package ak.im.modules.display_name

import ak.im.module.GroupUser
import ak.im.module.User
import ak.im.sdk.manager.EnterpriseManager

/**
 * The organisation names shown for users: the short department name under a user in lists, and
 * the full department path with the duty held there on the profile screens.
 */
object OrgDepartmentManger {

    /** The organisation is hidden when the enterprise has no departments. */
    @JvmStatic
    fun hideOrg(): Boolean = EnterpriseManager.getInstance().organizationSize == 0

    /** The name of the user's first department, or "" when the user belongs to none. */
    @JvmStatic
    fun getUserSimpleOrgName(user: User?): String {
        if (user == null || hideOrg()) return ""
        val dep = user.newGroup.firstOrNull()
        val org = EnterpriseManager.getInstance()
            .getOrganizationById((dep?.id ?: user.getmDepartment()).toString())
        return org?.mDepartment ?: dep?.name ?: ""
    }

    @JvmStatic
    fun getGroupUserSimpleOrgName(groupUser: GroupUser?): String = getUserSimpleOrgName(groupUser?.user)

    /** Each department of the user as "full path duty", one a line; "" when there is none. */
    @JvmStatic
    fun getDetailOrgNameWithGroupDuty(user: User?): String {
        if (user == null || hideOrg()) return ""
        return user.newGroup.joinToString("\n") {
            val org = EnterpriseManager.getInstance().getOrganizationById(it.id.toString())
            listOfNotNull(org?.detailOrgName ?: it.name, it.duty).filter { s -> s.isNotBlank() }.joinToString(" ")
        }
    }
}
