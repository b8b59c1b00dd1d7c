/*
 * Holds one String groupSimpleName, fixed at construction and not validated.
 */
package ak.im.event

class GroupNameEvent(val groupSimpleName: String)
