package ak.im.module

/**
 * When an SMS code for a complaint action (keyed by its iq) was asked for and the request id the
 * server gave; a code asked for less than a minute ago is reused instead of asking again.
 */
class ComplaintCodeTime(val time: Long, var req: String, val iq: String)
