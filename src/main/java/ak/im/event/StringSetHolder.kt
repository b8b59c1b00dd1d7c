package ak.im.event

/**
 * Holds a read-only Set<String> in with; the set may be empty.
 */
class StringSetHolder(val with: Set<String>)
