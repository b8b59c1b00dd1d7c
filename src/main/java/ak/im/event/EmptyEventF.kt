package ak.im.event

/**
 * Has no fields and is final, unlike EmptyEventD and EmptyEventE, which are open.
 */
class EmptyEventF
