/*
 * Holds a single non-null String id, with no format check.
 */
package ak.im.event

class IdEvent(val id: String)
