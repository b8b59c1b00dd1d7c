/*
 * A class with no members and no data; an instance conveys only its type.
 */
package ak.im.event

class AiAutoReplyChangedEvent
