package ak.im.event

import org.jxmpp.jid.BareJid
import org.jxmpp.jid.impl.JidCreate

/**
 * The presence (online state) of bareJid changed.
 */
class PresenceChangedEvent(val bareJid: BareJid) {
    constructor(jid: String) : this(JidCreate.bareFrom(jid))
}
