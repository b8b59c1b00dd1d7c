/*
 * Same shape as AllowFlag: an open class holding one read-only Boolean, but a separate type.
 */
package ak.im.event

open class AllowFlagEvent(val allow: Boolean)
