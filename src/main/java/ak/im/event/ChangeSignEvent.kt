package ak.im.event

/**
 * b tells whether group sign-in is now open.
 */
class ChangeSignEvent(val b: Boolean)
