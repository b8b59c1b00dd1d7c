package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.protobuf.MessageLite;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;

import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for the app's server: what the settings of a group (group-info-set, kept by GroupTasks) change in
 * its room ("public_group" lists it among the public groups; only its owner or a manager sets them; each new
 * setting goes to the members as a message of the server, ctrl.msgtype "group-info-set"), and the
 * requests to join a group, which go to its owner as notices and are answered by him (mucroom-join-request,
 * mucroom-join-answer).
 */
final class GroupIqs {
    static final String[] NAMES = {"mucroom-join-request", "mucroom-join-answer"};
    private final Conference conference;
    final Notices notices;
    private final String domain;
    private final Store store;
    /** Sends a message of the server to a user with these jive properties (set by the XMPP side). */
    java.util.function.BiConsumer<String, Map<String, String>> send = (user, properties) -> { };

    GroupIqs(Store store, Conference conference, Notices notices, String domain) {
        this.store = store;
        this.conference = conference;
        this.notices = notices;
        this.domain = domain;
    }

    /** The answer to request name of user, or null when it is not one of these (or a setting GroupTasks keeps). */
    MessageLite answer(String name, String user, Map<String, String> p) throws Exception {
        if (!name.equals("group-info-set") && !java.util.Arrays.asList(NAMES).contains(name)) return null;
        String simple = p.getOrDefault("group", "");
        Room room = conference.findRoom(new EntityImpl(simple, "conference." + domain, null));
        Affiliation mine = room == null ? null : room.getAffiliations().getAffiliation(new EntityImpl(user, domain, null));
        boolean manager = mine == Affiliation.Owner || mine == Affiliation.Admin;
        if (name.equals("group-info-set")) { // the owner's or a manager's settings: the public listing; each told to the members
            JsonArray keys = JsonParser.parseString(p.getOrDefault("keys", "[]")).getAsJsonArray(), values = JsonParser.parseString(p.getOrDefault("values", "[]")).getAsJsonArray();
            for (int i = 0; i < keys.size() && i < values.size() && manager && !keys.get(0).getAsString().equals("special_attention"); i++) { // (one's own list: told no one)
                if (keys.get(i).getAsString().equals("public_group")) setPublic(room, Boolean.parseBoolean(values.get(i).getAsString()));
                boolean rename = keys.get(i).getAsString().equals("subject"); // the group's name: the room's, and in its members' bookmarks (a login reads it there)
                if (rename) setName(room, values.get(i).getAsString());
                // the members are told the new setting (a message of the server to each)
                Map<String, String> props = Map.of("message.prop.ctrl.msgtype", "group-info-set", "message.prop.group", simple,
                        "message.prop.group.key", keys.get(i).getAsString(), "message.prop.group.value", values.get(i).getAsString());
                for (String u : store.accounts.keySet()) {
                    if (!isMember(room, u)) continue;
                    send.accept(u, props);
                    if (rename) Xmpp.bookmark(u + "@" + domain, room.getJID().getFullQualifiedName(), room.getName());
                }
            }
            return null;
        }
        if (room == null) return AkIqs.fail(1, "no such group: " + simple);
        switch (name) {
            case "mucroom-join-request": {
                Entity owner = null;
                for (String u : store.accounts.keySet())
                    if (room.getAffiliations().getAffiliation(new EntityImpl(u, domain, null)) == Affiliation.Owner) owner = new EntityImpl(u, domain, null);
                if (owner == null) return AkIqs.fail(3, "the group has no owner");
                notices.joinRequest(user, owner.getNode(), simple, room.getName() == null ? simple : room.getName(), p.get("reason"));
                return AkIqs.ok();
            }
            default: { // mucroom-join-answer
                if (!manager) return AkIqs.fail(2, "only the owner or a manager lets members in");
                boolean accept = Boolean.parseBoolean(p.get("accept"));
                if (!notices.joinAnswer(p.get("requester"), simple, user, accept)) return AkIqs.fail(4, "no such request");
                if (accept) room.getAffiliations().add(new EntityImpl(p.get("requester"), domain, null), Affiliation.Member);
                if (accept) membersChanged(simple, p.get("requester"));
                return AkIqs.ok();
            }
        }
    }

    /** The room's members are told that its members changed (member added, removed, or set a group nickname): ctrl.msgtype "group-members". */
    void membersChanged(String simple, String member) {
        Room room = conference.findRoom(new EntityImpl(simple, "conference." + domain, null));
        if (room == null) return;
        Map<String, String> props = Map.of("message.prop.ctrl.msgtype", "group-members", "message.prop.group", simple, "message.prop.group.member", member);
        for (String u : store.accounts.keySet()) if (isMember(room, u)) send.accept(u, props);
    }

    private boolean isMember(Room room, String user) {
        return RoomMembers.member(room.getAffiliations().getAffiliation(new EntityImpl(user, domain, null)));
    }

    private static void setName(Room room, String name) throws Exception {
        java.lang.reflect.Field f = Room.class.getDeclaredField("name");
        f.setAccessible(true);
        f.set(room, name);
    }

    @SuppressWarnings("unchecked")
    private static void setPublic(Room room, boolean on) throws Exception {
        java.lang.reflect.Field f = Room.class.getDeclaredField("roomTypes");
        f.setAccessible(true);
        EnumSet<RoomType> types = (EnumSet<RoomType>) f.get(room);
        types.remove(on ? RoomType.Hidden : RoomType.Public);
        types.add(on ? RoomType.Public : RoomType.Hidden);
    }
}
