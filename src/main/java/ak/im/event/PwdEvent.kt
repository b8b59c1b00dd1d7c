/*
 * Holds one String pwd in a read-only property.
 */
package ak.im.event

class PwdEvent(val pwd: String)
