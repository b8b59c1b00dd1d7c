/*
 * Open class holding one Boolean prohibit, set at construction and never changed.
 */
package ak.im.event

open class ProhibitFlag(val prohibit: Boolean)
