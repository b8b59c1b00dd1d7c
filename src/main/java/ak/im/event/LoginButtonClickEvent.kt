package ak.im.event

/**
 * Presses login button type + 1 (types 1 to 3).
 */
class LoginButtonClickEvent(val type: Int)
