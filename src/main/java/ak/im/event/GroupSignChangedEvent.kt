package ak.im.event

/**
 * b tells whether group sign-in is now open.
 */
class GroupSignChangedEvent(val b: Boolean)
