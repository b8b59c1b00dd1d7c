/*
 * Holds one String str, which callers may leave out because it has a default.
 */
package ak.im.event

class StrEvent(val str: String="")
