/*
 * Data class around a jxmpp BareJid, so events are equal when their JIDs are equal.
 */
package ak.im.event

import org.jxmpp.jid.BareJid

data class PresenceChanged(val bareJid: BareJid)
