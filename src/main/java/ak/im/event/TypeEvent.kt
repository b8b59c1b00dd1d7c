/*
 * Holds one Int type, with no check on which values are allowed.
 */
package ak.im.event

class TypeEvent(val type: Int)
