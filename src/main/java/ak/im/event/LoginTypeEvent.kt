/*
 * Carries the non-null String loginType, fixed when the event is built.
 */
package ak.im.event

class LoginTypeEvent(val loginType: String)
