package ak.im.module

import com.asim.protobuf.Akeychat

/**
 * One member's line of a group's sign-in ranking: the server's record and its 1-based rank.
 */
class UserSignInfo(val userMucSignInInfo: Akeychat.UserMucSignInInfo, val position: Int)
