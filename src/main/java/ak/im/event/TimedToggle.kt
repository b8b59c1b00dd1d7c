package ak.im.event

/**
 * Holds a mutable open flag and an Int time, both of which can be reassigned after construction.
 */
class TimedToggle(var open: Boolean, var time: Int)
