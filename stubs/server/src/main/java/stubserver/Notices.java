package stubserver;

import com.google.gson.JsonObject;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: its friend and group notices. The app takes a friend request, a request to
 * join a group and their answers as messages from notification_friendsandmucrooms@notification.DOMAIN whose
 * body is the notice (JSON: id, notification_type, requester, receiver, operator, reason, mucroom...). Watching
 * the relay between users: a subscribe between two who are no contacts either way is a friend request; the answer to it
 * (subscribed or unsubscribed) accepts or refuses it. Each notice goes to both sides, a new state under the
 * request's id.
 */
final class Notices implements StanzaRelay {
    private static final String TYPE = "friendsandmucrooms_notification.";
    private final StanzaRelay relay;
    private final Entity domain;
    private final RosterManager rosters;
    /** The requests not yet answered: "requester|receiver" (or "requester|room") -> the notice. */
    private final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    /** The friend requests refused: "requester|receiver". */
    private final java.util.Set<String> refused = ConcurrentHashMap.newKeySet();
    /** The notes of the requests on their way: "requester|receiver" -> note. */
    private static final Map<String, String> notes = new ConcurrentHashMap<>();

    private Notices(StanzaRelay relay, Entity domain, RosterManager rosters) {
        this.relay = relay;
        this.domain = domain;
        this.rosters = rosters;
    }

    /**
     * Puts the watching relay in place of the server's relay to its own users. The server takes in the sessions' stanzas,
     * and the relay delivers them, one at a time in the order they came: a session's stanzas are handled in the order it
     * sent them (RFC 6120 10.1).
     */
    static Notices install(ServerRuntimeContext c, RosterManager rosters) throws Exception {
        Field f = StanzaRelayBroker.class.getDeclaredField("internalRelay");
        f.setAccessible(true);
        for (Object queue : List.of(c.getStanzaProcessor(), f.get(c.getStanzaRelay()))) {
            Field e = queue.getClass().getDeclaredField("executor");
            e.setAccessible(true);
            e.set(queue, java.util.concurrent.Executors.newSingleThreadExecutor());
        }
        Notices n = new Notices((StanzaRelay) f.get(c.getStanzaRelay()), c.getServerEnitity(), rosters);
        f.set(c.getStanzaRelay(), n);
        return n;
    }

    @Override
    public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy failure) throws DeliveryException {
        if (PresenceStanza.isOfType(stanza) && stanza.getFrom() != null && stanza.getTo() != null && stanza.getTo().getNode() != null) {
            String type = stanza.getAttributeValue("type"), from = stanza.getFrom().getNode(), to = stanza.getTo().getNode();
            if ("subscribe".equals(type) && pending.containsKey(from + "|" + to)) {
                send(pending.get(from + "|" + to), to); // the request again (the receiver logs in): its notice too
            } else if ("subscribe".equals(type) && strangers(to, from) && strangers(from, to)) {
                JsonObject n = notice("friend_request", from, to, notes.remove(from + "|" + to));
                pending.put(from + "|" + to, n);
                refused.remove(from + "|" + to);
                send(n, from, to);
            } else if ("subscribed".equals(type) && refused.contains(to + "|" + from)) {
                return; // the approval of a request already refused is dropped
            } else if ("subscribed".equals(type) || "unsubscribed".equals(type)) {
                JsonObject n = pending.remove(to + "|" + from);
                if (n != null) {
                    if ("unsubscribed".equals(type)) refused.add(to + "|" + from);
                    n.addProperty("notification_type", TYPE + ("subscribed".equals(type) ? "friend_request_accepted" : "friend_request_rejected"));
                    n.addProperty("operator", from);
                    send(n, to, from);
                }
            }
        }
        relay.relay(receiver, stanza, failure);
    }

    /** A request of requester to join room (simple name), for its owner. */
    void joinRequest(String requester, String owner, String room, String roomName, String reason) {
        JsonObject n = notice("mucroom_request", requester, owner, reason);
        n.addProperty("mucroom", room);
        n.addProperty("mucroom_nickname", roomName);
        pending.put(requester + "|" + room, n);
        send(n, owner);
    }

    /** The owner's answer to the request of requester to join room; false when there was none. */
    boolean joinAnswer(String requester, String room, String operator, boolean accepted) {
        JsonObject n = pending.remove(requester + "|" + room);
        if (n == null) return false;
        n.addProperty("notification_type", TYPE + (accepted ? "mucroom_request_accepted" : "mucroom_request_rejected"));
        n.addProperty("operator", operator);
        send(n, requester, n.get("receiver").getAsString());
        return true;
    }

    /** user told by operator's notice that he is out of the room: taken out (mucroom_quit, exit_type "kick") or it was dissolved (mucroom_destroyed). */
    void outOfRoom(String type, String operator, String user, org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room room) {
        JsonObject n = notice(type, operator, user, null);
        n.addProperty("operator", operator);
        n.addProperty("mucroom", room.getJID().getNode());
        n.addProperty("mucroom_nickname", room.getName() == null ? room.getJID().getNode() : room.getName());
        if (type.equals("mucroom_quit")) n.addProperty("exit_type", "kick");
        send(n, user);
    }

    private boolean strangers(String user, String other) {
        try {
            RosterItem i = rosters.getContact(new EntityImpl(user, domain.getDomain(), null), new EntityImpl(other, domain.getDomain(), null));
            return i == null || !(i.hasFrom() || i.hasTo());
        } catch (Exception e) {
            return true;
        }
    }

    /** A client sent a subscribe (Vysper passes it on without its status): its status is the request's note. */
    static void sent(Stanza subscribe, Entity requester) {
        List<XMLElement> s = subscribe.getInnerElementsNamed("status");
        if (requester == null || subscribe.getTo() == null || s.isEmpty() || s.get(0).getInnerText() == null) return;
        notes.put(requester.getNode() + "|" + subscribe.getTo().getNode(), s.get(0).getInnerText().getText());
    }

    private static JsonObject notice(String type, String requester, String receiver, String reason) {
        JsonObject n = new JsonObject();
        n.addProperty("id", Long.toHexString(System.nanoTime()));
        n.addProperty("notification_type", TYPE + type);
        n.addProperty("requester", requester);
        n.addProperty("receiver", receiver);
        if (reason != null && !reason.isEmpty()) n.addProperty("reason", reason);
        return n;
    }

    /** Another notice of the server (e.g. on a report) to user. */
    void notice(String user, JsonObject n) {
        send(n, user);
    }

    /** The notice as a message of the notification account to each user. */
    private void send(JsonObject notice, String... users) {
        for (String u : users) {
            Entity to = new EntityImpl(u, domain.getDomain(), null);
            Stanza m = new StanzaBuilder("message", "jabber:client")
                    .addAttribute("from", "notification_friendsandmucrooms@notification." + domain.getDomain())
                    .addAttribute("to", to.getFullQualifiedName()).addAttribute("type", "normal")
                    .startInnerElement("body", "jabber:client").addText(notice.toString()).endInnerElement().build();
            try {
                relay.relay(to, m, new IgnoreFailureStrategy());
            } catch (DeliveryException e) {
                System.out.println("[notice] to " + u + " failed: " + e);
            }
        }
    }
}
