package ak.im.event

/**
 * The server id the user typed; empty means keep the current one.
 */
class ServerInputEvent(val input: String)
