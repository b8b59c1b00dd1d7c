package ak.event

/**
 * Sending was refused because the group limits how often members speak; time is the limit the
 * server gave.
 */
class SpeakException(val time: Int) : Exception()
