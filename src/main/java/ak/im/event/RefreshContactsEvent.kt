/*
 * Carries one integer, type, fixed at construction and read-only afterwards.
 */
package ak.im.event

class RefreshContactsEvent(val type: Int)
