/*
 * Holds a single read-only Boolean in the property b.
 */
package ak.im.event

class EnabledFlag(val b: Boolean)
