package ak.im.event

/**
 * The callee of callId could not be reached for a VoIP call.
 */
class VoipNotReadyEvent(val callId: String)
