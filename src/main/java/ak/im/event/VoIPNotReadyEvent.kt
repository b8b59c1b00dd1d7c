package ak.im.event

/**
 * A data class keyed by callId; events with equal callIds are equal.
 */
data class VoIPNotReadyEvent(val callId: String)
