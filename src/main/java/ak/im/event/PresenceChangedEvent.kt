package ak.im.event

import org.jxmpp.jid.BareJid

/**
 * The presence (online state) of bareJid changed.
 */
class PresenceChangedEvent(val bareJid: BareJid)
