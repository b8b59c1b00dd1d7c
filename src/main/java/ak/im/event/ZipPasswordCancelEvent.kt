package ak.im.event

/**
 * Carries no data: receivers react to its type alone.
 */
class ZipPasswordCancelEvent
