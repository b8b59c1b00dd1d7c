package ak.event

/**
 * The box (the enterprise's own server) cannot be reached.
 */
class BoxOffLineException : Exception()
