/*
 * A class with no members; its type alone is the signal.
 */
package ak.im.event

class MyRoleChangedEvent
