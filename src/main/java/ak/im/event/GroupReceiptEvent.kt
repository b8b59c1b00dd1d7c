/*
 * Data class with one Boolean, so two events with the same value are equal.
 */
package ak.im.event

data class GroupReceiptEvent(val support: Boolean)
