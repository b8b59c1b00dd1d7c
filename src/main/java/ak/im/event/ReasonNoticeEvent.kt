/*
 * Same shape as ReasonEvent, with one read-only String reason, but a distinct type.
 */
package ak.im.event

class ReasonNoticeEvent(val reason: String)
