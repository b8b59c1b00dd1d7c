/*
 * Holds one non-null String name, fixed at construction.
 */
package ak.im.event

class NameEvent(val name: String)
