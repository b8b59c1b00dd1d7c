package ak.im.module

/**
 * One scoring index of a group review as a reviewer fills it: the item's id and name (index), its
 * score range ("min-max", e.g. "1-10" or "A-E") and the score given ("" while none is).
 */
data class ReviewIndexItem(val id: Long, val index: String, val maxScore: String, var curScore: String)
