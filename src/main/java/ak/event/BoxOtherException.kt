package ak.event

/**
 * The box answered with an error other than being off line; error is its text.
 */
class BoxOtherException(val error: String) : Exception(error)
