/*
 * Holds a List of String ids, keeping the reference it was given rather than a copy.
 */
package ak.im.event

class IdListEvent(val id: List<String>)
