/*
 * Holds one Long reviewID, fixed at construction.
 */
package ak.im.event

class ReviewIdEvent(val reviewID: Long)
