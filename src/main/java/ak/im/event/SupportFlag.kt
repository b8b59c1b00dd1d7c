package ak.im.event

/**
 * An open class holding one Boolean, support, so subclasses can extend it.
 */
open class SupportFlag(val support: Boolean)
