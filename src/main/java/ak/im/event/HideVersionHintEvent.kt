/*
 * A class with no members; only its type carries meaning.
 */
package ak.im.event

class HideVersionHintEvent
