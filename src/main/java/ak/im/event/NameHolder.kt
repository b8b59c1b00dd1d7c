/*
 * Holds one read-only name string; an empty value is not rejected.
 */
package ak.im.event

class NameHolder(val name: String)
