package ak.event

/**
 * A failure whose text, error, comes from the server and is shown as is.
 */
class NeedShowHintFromServerException(val error: String) : Exception(error)
