package ak.event

/**
 * The box could not be found. type 1 means it is off line; otherwise error tells why.
 */
class FindBoxFailedEvent(val type: Int, val error: String) : Exception(error)
