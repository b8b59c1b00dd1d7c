/*
 * A class with no members; an instance conveys only its type and carries no payload.
 */
package ak.im.event

class FilePasswordCancelEvent
