/*
 * Open class with no state, so subclasses can extend it.
 */
package ak.im.event

open class UnstableChatEndedEvent
