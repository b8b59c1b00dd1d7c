/*
 * Holds one non-null String des, fixed at construction and not checked.
 */
package ak.im.event

class DescriptionEvent(val des: String)
