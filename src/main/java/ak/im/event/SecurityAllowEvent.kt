package ak.im.event

/**
 * allow tells whether sending files is allowed now.
 */
class SecurityAllowEvent(val allow: Boolean)
