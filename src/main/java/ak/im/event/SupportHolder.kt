package ak.im.event

/**
 * An open class with the same shape as SupportFlag: a single read-only Boolean, support.
 */
open class SupportHolder(val support: Boolean)
