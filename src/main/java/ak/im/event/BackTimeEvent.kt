/*
 * Pairs a Boolean isBack with a Long time, both fixed at construction.
 */
package ak.im.event

class BackTimeEvent(val isBack: Boolean, val time: Long)
