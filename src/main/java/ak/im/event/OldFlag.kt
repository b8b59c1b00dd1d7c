/*
 * Holds one read-only Boolean, isOld, with no other state.
 */
package ak.im.event

class OldFlag(val isOld: Boolean)
