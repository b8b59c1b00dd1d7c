/*
 * Data class holding one Boolean support, so equality and copy come from the data class.
 */
package ak.im.event

data class SupportCustomServiceChangeEvent(val support: Boolean)
