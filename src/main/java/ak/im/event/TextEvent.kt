/*
 * Holds a single String in the property s, set once.
 */
package ak.im.event

class TextEvent(val s: String)
