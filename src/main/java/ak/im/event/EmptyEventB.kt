/*
 * Empty final class with no state, so only its type tells it apart.
 */
package ak.im.event

class EmptyEventB
