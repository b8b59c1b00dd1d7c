/*
 * Open class holding one Int precent with no range check, so a value such as 150 or -1 is kept as
 * given.
 */
package ak.im.event

open class ProgressPercent(val precent: Int)
