package ak.im.event

/**
 * Holds one read-only string, with, and has no other state.
 */
class WithHolder(val with: String)
