/*
 * Open class holding one Boolean named support, set once when built.
 */
package ak.im.event

open class BurnSupportChangedEvent(val support: Boolean)
