package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.stanza.Stanza;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: who read a group message. Each message the app sends to a group (its id the jive
 * property message.prop.id) is kept with its group, its sender and the group's members then; the read_receipt control
 * messages the members' apps send to the group (MessageManager.setReadToServer: message.prop.read.ids) mark them as
 * having read it. message-status (group, uniqueId, flag) answers, to the sender or a member, each member but the sender
 * as {username, status, timestamp}: flag "read" read/unread, flag "destroyed" (burn after reading: the read burns it)
 * destroyed/undestroyed.
 */
final class Receipts {
    static final String[] NAMES = {"message-status"};
    private static final String PROPS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    private static final Map<String, Sent> sent = new ConcurrentHashMap<>();

    private static final class Sent {
        final String group;
        final String sender;
        final Set<String> members = new LinkedHashSet<>();
        /** member -> when the read receipt came. */
        final Map<String, Long> read = new ConcurrentHashMap<>();

        Sent(String group, String sender) {
            this.group = group;
            this.sender = sender;
        }
    }

    private Receipts() { }

    /** A message of user to the room: a read receipt marks its messages read by him; an app message is kept. */
    static void seen(Room room, Stanza stanza, Entity user) {
        if (user == null) return;
        Map<String, String> p = properties(stanza);
        String who = user.getNode(), group = room.getJID().getNode();
        if ("read_receipt".equals(p.get("message.prop.ctrl.msgtype"))) {
            for (String id : p.getOrDefault("message.prop.read.ids", "").split(",")) {
                Sent s = sent.get(id);
                if (s != null && s.group.equals(group) && s.members.contains(who)) s.read.putIfAbsent(who, System.currentTimeMillis());
            }
            return;
        }
        String id = p.get("message.prop.id");
        if (id == null || p.containsKey("message.prop.ctrl.msgtype")) return;
        Sent s = new Sent(group, who);
        try {
            for (Map.Entry<Entity, Affiliation> a : RoomMembers.all(room).entrySet())
                if (RoomMembers.member(a.getValue())) s.members.add(a.getKey().getNode());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Occupant o : room.getOccupants()) s.members.add(o.getJid().getNode());
        sent.putIfAbsent(id, s);
    }

    /** The answer to request name of user, or null when it is not one of these. */
    static MessageLite answer(String name, String user, Map<String, String> p) {
        if (!"message-status".equals(name)) return null;
        Sent s = sent.get(p.getOrDefault("uniqueId", ""));
        String flag = p.getOrDefault("flag", "");
        if (s == null || !s.group.equals(p.get("group")) || !(s.sender.equals(user) || s.members.contains(user)))
            return Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.fail(1, "no such group message")).build();
        if (!flag.equals("read") && !flag.equals("destroyed"))
            return Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.fail(2, "unknown flag " + flag)).build();
        Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok());
        for (String m : s.members) {
            if (m.equals(s.sender)) continue;
            Long at = s.read.get(m);
            JsonObject j = new JsonObject();
            j.addProperty("username", m);
            j.addProperty("status", (at == null ? "un" : "") + flag);
            j.addProperty("timestamp", at == null ? 0 : at);
            b.addItems(j.toString());
        }
        return b.setTotalCount(b.getItemsCount()).build();
    }

    private static Map<String, String> properties(Stanza stanza) {
        Map<String, String> m = new HashMap<>();
        for (XMLElement props : stanza.getInnerElementsNamed("properties")) {
            if (!PROPS.equals(props.getNamespaceURI())) continue;
            for (XMLElement prop : props.getInnerElementsNamed("property")) {
                XMLElement n = prop.getFirstInnerElement();
                java.util.List<XMLElement> v = prop.getInnerElementsNamed("value");
                XMLText name = n == null ? null : n.getInnerText(), value = v.isEmpty() ? null : v.get(0).getInnerText();
                if (name != null) m.put(name.getText(), value == null ? "" : value.getText());
            }
        }
        return m;
    }
}
