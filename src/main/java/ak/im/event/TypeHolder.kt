package ak.im.event

/**
 * Holds one read-only type string and accepts any value.
 */
class TypeHolder(val type: String)
