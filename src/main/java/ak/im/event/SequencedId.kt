package ak.im.event

/**
 * Pairs a string id with a Long seqo; it is a plain class with identity equality.
 */
class SequencedId(val id: String, val seqo: Long)
