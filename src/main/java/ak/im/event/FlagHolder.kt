/*
 * Holds a single read-only Boolean in the property b and nothing else.
 */
package ak.im.event

class FlagHolder(val b: Boolean)
