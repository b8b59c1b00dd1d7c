/*
 * Holds a List of CallParty objects and an id that callers may leave out, in which case a default
 * is used.
 */
package ak.im.event

import org.pjsip.pjsua2.app.CallParty

class RemoveCallPartiesEvent(val needRemove: List<CallParty>, val id: String="")
