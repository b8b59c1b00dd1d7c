/*
 * Carries one non-null String, info, fixed when the event is created.
 */
package ak.im.event

class InfoUpdateEvent(val info: String)
