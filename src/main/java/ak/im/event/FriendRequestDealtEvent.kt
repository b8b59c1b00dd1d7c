package ak.im.event

/**
 * A friend request with the user with was dealt with.
 */
class FriendRequestDealtEvent(val with: String?)
