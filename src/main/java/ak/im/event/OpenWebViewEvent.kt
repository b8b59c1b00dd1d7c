package ak.im.event

/**
 * Opens the web view for the purpose type.
 */
class OpenWebViewEvent(val type: String)
