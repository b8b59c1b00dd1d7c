package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the app's server: its call signalling. One-to-one calls are announced by the IQ voip-invite
 * (the SIP lines then go user to user as messages, which the XMPP side relays); a conference (voice on the
 * MCU, or a video room) is kept here with its members and who is in it now: the IQs mcu-invite, mcu-update
 * (Join/Leave), mcu-kick, mcu-ctrl, and the SIP leg of a member to the MCU (a message to the server's domain
 * with property mcu_call) change it, and the members hear of each change by a message with property ak_voip
 * (JSON "op": mcu_invite, mcu_member, mcu_ctrl, mcu_kick). A user with no session gets a push, which this
 * machine has no gateway for: it is printed on the console.
 */
public class Calls {
    /** The names answered here. */
    public static final String[] NAMES = {"voip-invite", "mcu-invite", "mcu-update", "mcu-kick", "mcu-ctrl"};

    /** Sends a message from the server to a user (bare name), with these properties. */
    public interface Sender {
        void send(String username, Map<String, String> properties);
    }

    /** A conference: who was called, who is in it now. */
    static class Conf {
        final String id;
        final String host;
        String type = Akeychat.McuType.AudioMcu.name();
        String group = "";
        String subject = "";
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> inRoom = new LinkedHashSet<>();

        Conf(String id, String host) {
            this.id = id;
            this.host = host;
            members.add(host);
        }
    }

    private final Store store;
    private final Function<String, List<String>> resourcesOf;
    private final Map<String, Conf> confs = new ConcurrentHashMap<>();
    private final Set<String> ended = ConcurrentHashMap.newKeySet();
    private Sender sender = (u, p) -> { };

    /** resourcesOf: the resources a user is logged in with now. */
    public Calls(Store store, Function<String, List<String>> resourcesOf) {
        this.store = store;
        this.resourcesOf = resourcesOf;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    /** The users now in conference callId (none when it is over). */
    public synchronized List<String> inRoom(String callId) {
        Conf c = confs.get(callId);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.inRoom);
    }

    public synchronized MessageLite answer(String name, String user, Map<String, String> p) throws AkIqs.Refused {
        String callId = p.getOrDefault("callId", "");
        if (callId.isEmpty()) throw new AkIqs.Refused("no callId");
        switch (name) {
            case "voip-invite": {
                String callee = p.getOrDefault("callee", "");
                Akeychat.VoipInviteResponse.Builder b = Akeychat.VoipInviteResponse.newBuilder().setSupportDestkop(true);
                if (!store.accounts.containsKey(callee) || callee.equals(user))
                    return b.setResult(AkIqs.fail(1, "no such user: " + callee)).build();
                if (!online(callee)) {
                    JsonObject push = new JsonObject();
                    push.addProperty("voipSessionId", callId);
                    push.addProperty("caller", user);
                    push(callee, "voip_invite", push);
                }
                return b.setResult(AkIqs.ok()).build();
            }
            case "mcu-invite": {
                if (ended.contains(callId)) return Akeychat.McuInviteResponse.newBuilder().setResult(AkIqs.fail(1, "the conference is over")).build();
                Conf c = confs.computeIfAbsent(callId, id -> new Conf(id, user));
                if (!c.members.contains(user)) return Akeychat.McuInviteResponse.newBuilder().setResult(AkIqs.fail(1, "not a member")).build();
                c.type = p.getOrDefault("type", c.type);
                c.group = p.getOrDefault("group", c.group);
                c.subject = p.getOrDefault("subject", c.subject);
                List<String> invitees = names(p.get("invitees"));
                c.members.addAll(names(p.get("members")));
                c.members.addAll(invitees);
                for (String u : invitees) {
                    if (u.equals(user) || !store.accounts.containsKey(u)) continue;
                    JsonObject n = notice("mcu_invite", c.id);
                    n.addProperty("caller", c.host);
                    JsonArray m = new JsonArray();
                    c.members.forEach(m::add);
                    n.add("members", m);
                    n.addProperty("type", c.type);
                    n.addProperty("group", c.group);
                    n.addProperty("subject", c.subject);
                    tell(u, n);
                    if (!online(u)) {
                        JsonObject push = new JsonObject();
                        push.addProperty("callId", c.id);
                        push.addProperty("caller", c.host);
                        push.addProperty("type", Akeychat.McuType.AudioMcu.name().equals(c.type) ? "Audio" : "Video");
                        push(u, "voip_mcu", push);
                    }
                }
                return Akeychat.McuInviteResponse.newBuilder().setResult(AkIqs.ok()).build();
            }
            case "mcu-update": {
                String who = p.getOrDefault("name", user);
                if ("Join".equals(p.get("action"))) {
                    if (ended.contains(callId)) return AkIqs.fail(1, "the conference is over");
                    Conf c = confs.computeIfAbsent(callId, id -> new Conf(id, who));
                    if (!c.members.contains(who)) return AkIqs.fail(1, "not a member");
                    join(c, who);
                } else {
                    Conf c = confs.get(callId);
                    if (c != null) leave(c, who);
                }
                return AkIqs.ok();
            }
            case "mcu-kick":
            case "mcu-ctrl": {
                Conf c = confs.get(callId);
                String who = p.getOrDefault("name", "");
                if (c == null) return AkIqs.fail(1, "the conference is over");
                if (!c.members.contains(who)) return AkIqs.fail(1, "not a member: " + who);
                // the host may switch and send out anyone; a member only switches itself
                if (!user.equals(c.host) && !(name.equals("mcu-ctrl") && user.equals(who)))
                    return AkIqs.fail(1, "only the host may do that");
                JsonObject n = notice(name.equals("mcu-kick") ? "mcu_kick" : "mcu_ctrl", c.id);
                n.addProperty("name", who);
                if (name.equals("mcu-kick")) {
                    n.addProperty("stop", Boolean.parseBoolean(p.get("stop")));
                } else {
                    n.addProperty("media", p.getOrDefault("media", "audio"));
                    n.addProperty("on", Boolean.parseBoolean(p.get("on")));
                }
                for (String u : c.members) tell(u, n);
                if (name.equals("mcu-kick")) {
                    c.members.remove(who);
                    leave(c, who);
                }
                return AkIqs.ok();
            }
            default:
                throw new AkIqs.Refused("unknown request " + name);
        }
    }

    /**
     * A SIP line of user to the MCU (conference callId): INVITE joins (200 back; a stranger to the
     * conference gets 403), BYE and CANCEL leave. Returns the answer line, or null for none.
     */
    public synchronized String mcuLine(String user, String callId, String line) {
        String method = line.trim().split(" ")[0];
        if ("INVITE".equals(method)) {
            if (ended.contains(callId)) return "404 " + callId;
            Conf c = confs.computeIfAbsent(callId, id -> new Conf(id, user));
            if (!c.members.contains(user)) return "403 " + callId;
            join(c, user);
            return "200 " + callId;
        }
        if ("BYE".equals(method) || "CANCEL".equals(method)) {
            Conf c = confs.get(callId);
            if (c != null) leave(c, user);
        }
        return null;
    }

    private void join(Conf c, String who) {
        if (!c.inRoom.add(who)) return;
        member(c, who, true);
    }

    private void leave(Conf c, String who) {
        if (!c.inRoom.remove(who)) return;
        member(c, who, false);
        // the conference is over once nobody is left in it
        if (c.inRoom.isEmpty()) {
            confs.remove(c.id);
            ended.add(c.id);
        }
    }

    private void member(Conf c, String who, boolean in) {
        JsonObject n = notice("mcu_member", c.id);
        n.addProperty("name", who);
        n.addProperty("in", in);
        for (String u : c.members) if (!u.equals(who)) tell(u, n);
    }

    private static JsonObject notice(String op, String callId) {
        JsonObject n = new JsonObject();
        n.addProperty("op", op);
        n.addProperty("callId", callId);
        return n;
    }

    private void tell(String user, JsonObject notice) {
        sender.send(user, Map.of("ak_voip", notice.toString()));
    }

    private boolean online(String user) {
        return !resourcesOf.apply(user).isEmpty();
    }

    private static void push(String user, String type, JsonObject body) {
        // no push gateway on this machine: what it would carry is shown on the console
        System.out.println("[push] to " + user + ": asim_message_type=" + type + " asim_message_body=" + body);
    }

    private static List<String> names(String csv) {
        List<String> list = new ArrayList<>();
        if (csv == null) return list;
        for (String s : csv.split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
        return list;
    }
}
