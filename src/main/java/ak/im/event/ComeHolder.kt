/*
 * Holds one read-only string in the property come, with no other state.
 */
package ak.im.event

class ComeHolder(val come: String)
