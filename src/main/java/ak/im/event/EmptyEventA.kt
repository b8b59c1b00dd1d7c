/*
 * Empty final class: instances differ only by identity, not by content.
 */
package ak.im.event

class EmptyEventA
