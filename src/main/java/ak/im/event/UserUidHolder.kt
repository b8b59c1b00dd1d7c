/*
 * Holds one String uid, fixed at construction.
 */
package ak.im.event

class UserUidHolder(val uid: String)
