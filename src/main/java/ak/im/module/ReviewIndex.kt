package ak.im.module

/**
 * One scoring index typed when a group review is launched: its name and the lowest and highest
 * score (digits or single letters).
 */
data class ReviewIndex(val index: String, val min: String, val max: String)
