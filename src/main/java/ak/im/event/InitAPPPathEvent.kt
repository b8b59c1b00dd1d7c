/*
 * Data class whose only field is the String come, which equality compares.
 */
package ak.im.event

data class InitAPPPathEvent(val come: String)
