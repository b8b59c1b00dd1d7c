package ak.event

/**
 * An XMPP request failed with an error the server describes; des is the text to show.
 */
class DefineXmppErrorEvent(val des: String) : Exception(des)
