/*
 * Holds any non-null object typed as Any, so readers must cast obj to use it.
 */
package ak.im.event

class ObjectHolder(val obj: Any)
