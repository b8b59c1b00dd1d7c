/*
 * Holds one Int count with no range check, so zero or negative values are accepted.
 */
package ak.im.event

class CountEvent(val count: Int)
