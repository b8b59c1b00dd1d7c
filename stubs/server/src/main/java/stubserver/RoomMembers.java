package stubserver;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCStanzaBuilder;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCIqAdminHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliations;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Role;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.stanzas.MucUserItem;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.stanzas.Status;
import org.apache.vysper.xmpp.protocol.AbstractStanzaHandlerLookup;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server: the affiliation lists of a group's room as XEP-0045 has them (muc#admin get of
 * the owners, admins or members), which Vysper's MUC does not answer; a member of the room reads them to know the
 * group's members on any device, each with the group nickname he set (nick). Changes (muc#admin set) stay with Vysper's
 * handler, but for a member who leaves (his own affiliation none), and are told to the members (GroupIqs.membersChanged);
 * a member taken off the lists (affiliation none or outcast) also leaves the room and its group bookmarks, and one taken
 * off by another is told so by a notice.
 */
final class RoomMembers extends MUCIqAdminHandler {
    static final String MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private final Conference conference;
    private final Store store;

    private RoomMembers(Conference conference, Store store) {
        super(conference);
        this.conference = conference;
        this.store = store;
    }

    /** Puts this handler ahead of Vysper's own for muc#admin in the MUC component's lookup. */
    @SuppressWarnings("unchecked")
    static void install(Object lookup, Conference conference, Store store) throws Exception {
        Field f = AbstractStanzaHandlerLookup.class.getDeclaredField("namespaceDictionaries");
        f.setAccessible(true);
        ((List<HandlerDictionary>) f.get(lookup)).add(0, new NamespaceHandlerDictionary(MUC_ADMIN, new RoomMembers(conference, store)));
    }

    /** All affiliations of the room (Vysper keeps them by JID with no way to list them). */
    @SuppressWarnings("unchecked")
    static Map<Entity, Affiliation> all(Room room) throws Exception {
        Field f = Affiliations.class.getDeclaredField("affiliations");
        f.setAccessible(true);
        return (Map<Entity, Affiliation>) f.get(room.getAffiliations());
    }

    /** Whether the affiliation makes one of the group's members (its owner, a manager or a member). */
    static boolean member(Affiliation a) {
        return a == Affiliation.Owner || a == Affiliation.Admin || a == Affiliation.Member;
    }

    @Override
    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
        Room room = stanza.getTo() == null ? null : conference.findRoom(stanza.getTo().getBareJID());
        Stanza answer = leaves(room, stanza) ? StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID()).build()
                : super.handleSet(stanza, context, session);
        if (answer == null || !"result".equals(answer.getAttributeValue("type")) || room == null) return answer;
        for (XMLElement q : stanza.getInnerElementsNamed("query"))
            for (XMLElement item : q.getInnerElementsNamed("item")) {
                String jid = item.getAttributeValue("jid"), affiliation = item.getAttributeValue("affiliation");
                if (jid == null) continue;
                Entity member = EntityImpl.parseUnchecked(jid).getBareJID();
                if ("none".equals(affiliation) || "outcast".equals(affiliation)) {
                    Xmpp.unbookmark(member.getFullQualifiedName(), room.getJID().getFullQualifiedName());
                    takeOut(room, member, context);
                    if (!member.equals(stanza.getFrom().getBareJID())) store.groupIqs.notices.outOfRoom("mucroom_quit", stanza.getFrom().getNode(), member.getNode(), room);
                }
                store.groupIqs.membersChanged(room.getJID().getNode(), member.getNode());
            }
        return answer;
    }

    /** A member or manager who leaves the group takes his own membership away (which Vysper's handler refuses him): done here. */
    private static boolean leaves(Room room, IQStanza stanza) {
        if (room == null || stanza.getFrom() == null) return false;
        Entity me = stanza.getFrom().getBareJID();
        Affiliation mine = room.getAffiliations().getAffiliation(me);
        for (XMLElement q : stanza.getInnerElementsNamed("query"))
            for (XMLElement item : q.getInnerElementsNamed("item"))
                if ("none".equals(item.getAttributeValue("affiliation")) && item.getAttributeValue("jid") != null
                        && EntityImpl.parseUnchecked(item.getAttributeValue("jid")).getBareJID().equals(me) && member(mine) && mine != Affiliation.Owner) {
                    room.getAffiliations().remove(me);
                    return true;
                }
        return false;
    }

    /** A member taken off the lists is taken out of the room, and told so (XEP-0045 9.8: status 321). */
    private void takeOut(Room room, Entity member, ServerRuntimeContext context) {
        for (Occupant o : new java.util.ArrayList<>(room.getOccupants())) {
            if (!o.getJid().getBareJID().equals(member)) continue;
            room.removeOccupant(o.getJid());
            relayStanza(o.getJid(), MUCStanzaBuilder.createPresenceStanza(new EntityImpl(room.getJID(), o.getNick()), o.getJid(), PresenceStanzaType.UNAVAILABLE,
                    MUC_USER, new MucUserItem(Affiliation.None, Role.None), new Status(Status.StatusCode.REMOVED_BY_AFFILIATION)), context);
        }
    }

    @Override
    protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
        Room room = stanza.getTo() == null ? null : conference.findRoom(stanza.getTo().getBareJID());
        Affiliation mine = room == null || stanza.getFrom() == null ? null : room.getAffiliations().getAffiliation(stanza.getFrom().getBareJID());
        if (!member(mine)) // only its members read the lists
            return org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCHandlerHelper.createErrorReply(stanza, StanzaErrorType.AUTH, StanzaErrorCondition.FORBIDDEN); // from the room, as the asker waits for
        String wanted = "member";
        for (org.apache.vysper.xml.fragment.XMLElement q : stanza.getInnerElementsNamed("query"))
            for (org.apache.vysper.xml.fragment.XMLElement item : q.getInnerElementsNamed("item"))
                if (item.getAttributeValue("affiliation") != null) wanted = item.getAttributeValue("affiliation");
        StanzaBuilder b = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID())
                .startInnerElement("query", MUC_ADMIN);
        try {
            for (Map.Entry<Entity, Affiliation> e : all(room).entrySet()) {
                if (!e.getValue().name().equalsIgnoreCase(wanted)) continue;
                b.startInnerElement("item", MUC_ADMIN).addAttribute("affiliation", wanted)
                        .addAttribute("jid", e.getKey().getBareJID().getFullQualifiedName());
                Store.Account a = store.accounts.get(e.getKey().getNode());
                String nick = a == null ? null : a.groupAliases.get(room.getJID().getFullQualifiedName()); // his group nickname
                if (nick != null && !nick.isEmpty()) b.addAttribute("nick", nick);
                b.endInnerElement();
            }
        } catch (Exception e) {
            return org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCHandlerHelper.createErrorReply(stanza, StanzaErrorType.CANCEL, StanzaErrorCondition.INTERNAL_SERVER_ERROR);
        }
        return b.endInnerElement().build();
    }
}
