/*
 * Open class holding one read-only Boolean, so other classes may extend it.
 */
package ak.im.event

open class AllowFlag(val allow: Boolean)
