/*
 * Pairs a String tag with an Int type that is 1 when not given, so TagTypeEvent("x").type is 1.
 */
package ak.im.event

class TagTypeEvent(val tag: String, val type: Int=1)
