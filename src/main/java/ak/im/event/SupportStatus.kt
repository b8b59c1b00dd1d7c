package ak.im.event

/**
 * An open class with one Boolean, support; like SupportFlag, it can be subclassed.
 */
open class SupportStatus(val support: Boolean)
