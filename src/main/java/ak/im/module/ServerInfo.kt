package ak.im.module

/**
 * One row of the list of other boxes (servers) this box is connected with, or a header of it.
 * status is the connection state (OtherBoxAdapter's DONE, PENDING, REQUEST); infoType tells a
 * box row (1) from a header (0, 2); layoutType places a box row in its group (1 first, 2 last,
 * 3 only, 0 between).
 */
class ServerInfo(
    var server_id: String,
    var description: String?,
    var allow_self_add_friend: Boolean,
    var allow_other_add_friend: Boolean,
    var status: String,
    var infoType: Int,
    var layoutType: Int
) {
    override fun toString(): String =
        "ServerInfo(server_id=$server_id, status=$status, infoType=$infoType, layoutType=$layoutType)"
}
