package ak.im.event

/**
 * A friend request was refused. tips is the server's text, if any; twoBtn asks for a
 * delete/cancel choice instead of a single button.
 */
class ForbiddenAddFriendEvent(val tips: String?, val twoBtn: Boolean = false)
