/*
 * Data class with one String named with, so events with equal strings are equal.
 */
package ak.im.event

data class SessionChangedEvent(val with: String)
