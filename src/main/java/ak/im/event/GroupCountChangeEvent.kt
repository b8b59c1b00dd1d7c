/*
 * A data class holding an Int count; instances are equal when their counts match, and no range is
 * checked.
 */
package ak.im.event

data class GroupCountChangeEvent(val count: Int)
