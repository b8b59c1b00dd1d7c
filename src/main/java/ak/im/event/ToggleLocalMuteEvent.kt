package ak.im.event

/**
 * An open class with no members; subclasses may extend it, and it has no payload of its own.
 */
open class ToggleLocalMuteEvent
