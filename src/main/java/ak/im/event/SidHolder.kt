package ak.im.event

/**
 * Holds one read-only string, sid, and has no other state.
 */
class SidHolder(val sid: String)
