/*
 * Holds one String input, set once at construction.
 */
package ak.im.event

class InputEvent(val input: String)
