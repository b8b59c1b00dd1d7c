package ak.im.module

/**
 * Answer of the box master's member management (list, add, delete, cancel): a page of members
 * with the number of all of them; on a refused add, errorfield names the field at fault.
 */
class BoxMemberListBean {
    var return_code = 0
    var description = ""
    var totalCount = 0
    var user_list: MutableList<BoxTalkMember> = ArrayList()
    var errorfield = ""

    override fun toString(): String =
        "BoxMemberListBean(return_code=$return_code, description=$description, totalCount=$totalCount, user_list=$user_list, errorfield=$errorfield)"
}
