/*
 * Holds one String reason, fixed when the object is built.
 */
package ak.im.event

class ReasonEvent(val reason: String)
