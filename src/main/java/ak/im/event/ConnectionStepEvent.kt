package ak.im.event

/**
 * Names a step of the connection, such as "start_online".
 */
class ConnectionStepEvent(val step: String)
