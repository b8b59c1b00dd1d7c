/*
 * Carries one Boolean, prohibit, fixed when the event is created.
 */
package ak.im.event

class NicknameProhibitEvent(val prohibit: Boolean)
