/*
 * Holds one Long voteID, set once at construction.
 */
package ak.im.event

class VoteIdEvent(val voteID: Long)
