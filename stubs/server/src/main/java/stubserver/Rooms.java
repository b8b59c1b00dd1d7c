package stubserver;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCMessageHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCPresenceHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's server: the making of a group (multi-user chat room) as XEP-0045 has it, on top of
 * Vysper's MUC. Vysper makes the room at the first join but does not tell the joiner so (status 201) and has
 * no owner's configuration (muc#owner), both of which a client that creates a room waits for.
 */
final class Rooms {
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";

    private Rooms() { }

    /** Puts the creating presence handler in place of Vysper's and adds the owner's configuration. */
    static void install(MUCModule module, Conference conference, Store store) throws Exception {
        ComponentStanzaProcessor p = (ComponentStanzaProcessor) module.getStanzaProcessor();
        Object lookup = field(ComponentStanzaProcessor.class, "componentStanzaHandlerLookup").get(p);
        Object defaults = field(lookup.getClass(), "defaultHandlers").get(lookup);
        @SuppressWarnings("unchecked")
        List<Object> handlers = (List<Object>) field(org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary.class, "handlerList").get(defaults);
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i).getClass() == MUCPresenceHandler.class) handlers.set(i, new CreatingPresenceHandler(conference));
            if (handlers.get(i).getClass() == MUCMessageHandler.class)
                handlers.set(i, new GroupMessageHandler(conference, (Entity) field(MUCMessageHandler.class, "moduleDomain").get(handlers.get(i))));
        }
        p.addDictionary(new NamespaceHandlerDictionary(MUC_OWNER, new OwnerHandler(conference, store)));
        RoomMembers.install(lookup, conference, store); // the affiliation lists (members of a group)
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Vysper's presence handling, whose answer to the joiner of a room it has just made says so (201). */
    private static class CreatingPresenceHandler extends MUCPresenceHandler {
        private final Conference conference;
        private final ThreadLocal<Boolean> creating = ThreadLocal.withInitial(() -> false);

        CreatingPresenceHandler(Conference conference) {
            super(conference);
            this.conference = conference;
        }

        @Override
        protected Stanza executePresenceLogic(PresenceStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Entity to = stanza.getTo();
            creating.set(stanza.getPresenceType() == null && to != null && conference.findRoom(to.getBareJID()) == null);
            try {
                return super.executePresenceLogic(stanza, context, session);
            } finally {
                if (creating.get()) keep(conference.findRoom(to.getBareJID()));
                creating.set(false);
            }
        }

        /** A group stays when its members are all offline (Vysper drops an empty temporary room, and its history). */
        @SuppressWarnings("unchecked")
        private static void keep(Room room) {
            if (room == null) return;
            try {
                java.util.EnumSet<RoomType> types = (java.util.EnumSet<RoomType>) field(Room.class, "roomTypes").get(room);
                types.remove(RoomType.Temporary);
                types.add(RoomType.Persistent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void relayStanza(Entity receiver, Stanza stanza, ServerRuntimeContext context) {
            super.relayStanza(receiver, creating.get() ? withCreated(stanza) : stanza, context);
        }

        /** The joiner's own presence (status 110) gets status 201 too. */
        private static Stanza withCreated(Stanza stanza) {
            List<XMLFragment> inner = new ArrayList<>();
            boolean changed = false;
            for (XMLFragment f : stanza.getInnerFragments()) {
                if (f instanceof XMLElement && MUC_USER.equals(((XMLElement) f).getNamespaceURI()) && hasStatus((XMLElement) f, "110")) {
                    XMLElement x = (XMLElement) f;
                    List<XMLFragment> children = new ArrayList<>(x.getInnerFragments());
                    children.add(new XMLElement(MUC_USER, "status", null, List.of(new Attribute("code", "201")), List.of()));
                    f = new XMLElement(x.getNamespaceURI(), x.getName(), x.getNamespacePrefix(), x.getAttributes(), children);
                    changed = true;
                }
                inner.add(f);
            }
            return changed ? new Stanza(stanza.getNamespaceURI(), stanza.getName(), stanza.getNamespacePrefix(), stanza.getAttributes(), inner) : stanza;
        }

        private static boolean hasStatus(XMLElement x, String code) {
            for (XMLElement s : x.getInnerElementsNamed("status")) if (code.equals(s.getAttributeValue("code"))) return true;
            return false;
        }
    }

    /**
     * Vysper's message handling, which also takes what the app sends to a group: a chat message to the room
     * (SendTextMsgHandler) goes to the members as a groupchat message (and into the room's history, which a
     * member gets when he joins); the members invited get the room among their group bookmarks.
     */
    private static class GroupMessageHandler extends MUCMessageHandler {
        private final Conference conference;

        GroupMessageHandler(Conference conference, Entity moduleDomain) {
            super(conference, moduleDomain);
            this.conference = conference;
        }

        @Override
        protected Stanza executeMessageLogic(MessageStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Entity to = stanza.getTo();
            Room room = to == null ? null : conference.findRoom(to.getBareJID());
            if (room != null && !to.isResourceSet()) {
                for (XMLElement x : stanza.getInnerElementsNamed("x")) {
                    if (!MUC_USER.equals(x.getNamespaceURI())) continue;
                    for (XMLElement invite : x.getInnerElementsNamed("invite")) {
                        String invitee = invite.getAttributeValue("to");
                        if (invitee != null) Xmpp.bookmark(invitee, room.getJID().getFullQualifiedName(), room.getName());
                    }
                }
                Receipts.seen(room, stanza, stanza.getFrom() != null ? stanza.getFrom() : session == null ? null : session.getInitiatingEntity()); // who read a group message
                if (stanza.getMessageType() == MessageStanzaType.CHAT) {
                    stanza = new MessageStanza(StanzaBuilder.createClone(stanza, true, List.of(new Attribute("type", "groupchat"))).build());
                }
            }
            return super.executeMessageLogic(stanza, context, session);
        }
    }

    /**
     * The owner's configuration of a room: the instant room (an empty submitted form) is taken as it is. Its
     * destruction (destroy), an owner's right, deletes the room and takes it off its members' group bookmarks; the other
     * members are told by a notice.
     */
    private static class OwnerHandler extends DefaultIQHandler {
        private final Conference conference;
        private final Store store;

        OwnerHandler(Conference conference, Store store) {
            this.conference = conference;
            this.store = store;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, MUC_OWNER);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Room room = stanza.getTo() == null ? null : conference.findRoom(stanza.getTo().getBareJID());
            XMLElement query = stanza.getFirstInnerElement();
            if (room != null && query != null && !query.getInnerElementsNamed("destroy").isEmpty()) {
                if (stanza.getFrom() == null || room.getAffiliations().getAffiliation(stanza.getFrom().getBareJID())
                        != org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation.Owner)
                    return org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCHandlerHelper.createErrorReply(stanza,
                            org.apache.vysper.xmpp.stanza.StanzaErrorType.AUTH, org.apache.vysper.xmpp.stanza.StanzaErrorCondition.FORBIDDEN);
                try {
                    for (java.util.Map.Entry<Entity, org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation> m : RoomMembers.all(room).entrySet()) {
                        Xmpp.unbookmark(m.getKey().getBareJID().getFullQualifiedName(), room.getJID().getFullQualifiedName());
                        if (RoomMembers.member(m.getValue()) && !m.getKey().getBareJID().equals(stanza.getFrom().getBareJID()))
                            store.groupIqs.notices.outOfRoom("mucroom_destroyed", stanza.getFrom().getNode(), m.getKey().getNode(), room);
                    }
                } catch (Exception ignored) { // the affiliations can't be read: the bookmarks stay, and no one is told
                }
                conference.deleteRoom(room.getJID());
            }
            return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID()).build();
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID())
                    .startInnerElement("query", MUC_OWNER).endInnerElement().build();
        }
    }
}
