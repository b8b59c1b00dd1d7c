package ak.im.event

/**
 * Names a step of the connection, such as "start_online".
 */
class Callback1(val step: String)
