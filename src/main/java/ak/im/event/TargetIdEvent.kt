/*
 * Holds one String id, which is "all" when the caller leaves it out.
 */
package ak.im.event

class TargetIdEvent(val id: String="all")
