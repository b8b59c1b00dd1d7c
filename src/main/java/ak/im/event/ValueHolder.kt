package ak.im.event

/**
 * Holds a single read-only String in the property b.
 */
class ValueHolder(val b: String)
