package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: the requests of the settings screens (part 10) that AkIqs does not answer.
 * role_query: the roles the box's administrator set up; this box has one, role 0, which every account holds
 * and which allows all that a role can allow.
 * The trusted devices of an account: each resource it logged in with, from its first login on; the first of
 * them is the main device. A device forced offline loses its session; a revoked one is forgotten too.
 * A new phone number: asked for with the token of a password check, taken with the SMS code sent to it.
 * The desktop sessions of an account: its resources of desktop clients ("desktop.osx/win/lnx..."), listed and ended.
 * A chat's cloud capacity: without a quota in the file store, no limit.
 */

public class SettingsIqs {
    public static final String[] NAMES = {"role_query", "auth-device-offline", "auth-device-cancel", "phone-change-req",
            "phone-change-sub", "online_sessions", "delete_online_sessions", "desktop-kick", "cloud_capacity"};

    private final Store store;

    public SettingsIqs(Store store) {
        this.store = store;
    }

    /** Per account: its devices (resource -> time of the first login), in the order they came. */
    private final Map<String, Map<String, Long>> devices = new ConcurrentHashMap<>();

    /** The account's trusted devices, the ones logged in now among them. */
    public Akeychat.AuthDeviceListResponse deviceList(Store.Account a, AkIqs.Sessions sessions) {
        List<String> online = sessions.resourcesOf(a.username);
        Map<String, Long> known = known(a, online);
        Akeychat.AuthDeviceListResponse.Builder b = Akeychat.AuthDeviceListResponse.newBuilder().setResult(AkIqs.ok());
        boolean first = true;
        for (Map.Entry<String, Long> d : known.entrySet()) {
            b.addAuthDeviceList(Akeychat.AuthDeviceInfo.newBuilder().setDeviceid(d.getKey()).setDevicename(d.getKey())
                    .setCurrentlogintime(d.getValue()).setIsOnline(online.contains(d.getKey())).setIp("127.0.0.1")
                    .setAuthDeviceType(first ? Akeychat.AuthDeviceType.MainTrustDevice : Akeychat.AuthDeviceType.TrustDevice));
            first = false;
        }
        return b.build();
    }

    private Map<String, Long> known(Store.Account a, List<String> online) {
        Map<String, Long> known = devices.computeIfAbsent(a.username, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        for (String r : online) known.putIfAbsent(r, System.currentTimeMillis());
        return known;
    }

    /** The answer to request name of account a with parameters p; null when the name is not one of these. */
    public MessageLite answer(String name, Store.Account a, Map<String, String> p, AkIqs.Sessions sessions) {
        switch (name) {
            case "phone-change-req": {
                String phone = p.getOrDefault("phone", "");
                if (a.opToken == null || !a.opToken.equals(p.get("token")))
                    return Akeychat.SecurityPhoneResponse.newBuilder().setResult(AkIqs.fail(1, "verify the password first")).build();
                if (phone.isEmpty() || store.find(phone) != null)
                    return Akeychat.SecurityPhoneResponse.newBuilder().setResult(AkIqs.fail(2, "phone number already in use")).build();
                return Akeychat.SecurityPhoneResponse.newBuilder().setResult(AkIqs.ok()).setPhone(phone)
                        .setReqid(store.newPending(phone).reqId).build();
            }
            case "phone-change-sub": {
                Store.Pending pe = store.pending.get(p.getOrDefault("reqid", ""));
                if (pe == null || !pe.code.equals(p.get("smscode")))
                    return Akeychat.PhoneNumberChangeSubResponse.newBuilder().setResult(AkIqs.fail(1, "wrong code")).build();
                store.pending.remove(pe.reqId);
                a.phone = p.getOrDefault("phone", pe.phone);
                a.opToken = null;
                return Akeychat.PhoneNumberChangeSubResponse.newBuilder().setResult(AkIqs.ok()).build();
            }
            case "auth-device-offline": {
                String id = p.getOrDefault("id", "");
                if (!sessions.resourcesOf(a.username).contains(id))
                    return Akeychat.OfflienTrustDeviceResponse.newBuilder().setResult(AkIqs.fail(1, "the device is not online")).build();
                sessions.end(a.username, id);
                return Akeychat.OfflienTrustDeviceResponse.newBuilder().setResult(AkIqs.ok()).build();
            }
            case "auth-device-cancel": {
                String id = p.getOrDefault("id", "");
                if (known(a, sessions.resourcesOf(a.username)).remove(id) == null)
                    return Akeychat.CancelAuthDeviceResponse.newBuilder().setResult(AkIqs.fail(1, "no such device")).build();
                if (sessions.resourcesOf(a.username).contains(id)) sessions.end(a.username, id);
                return Akeychat.CancelAuthDeviceResponse.newBuilder().setResult(AkIqs.ok()).build();
            }
            case "online_sessions": {
                // the account's desktop sessions: its resources of the desktop clients ("desktop.PLATFORM...")
                Map<String, Long> known = known(a, sessions.resourcesOf(a.username));
                Akeychat.OnlineSessionsResponse.Builder b = Akeychat.OnlineSessionsResponse.newBuilder().setResult(AkIqs.ok());
                for (String r : desktops(a, sessions)) {
                    b.addSessions(Akeychat.OnlineSessionItem.newBuilder().setResource(r).setDevicename("Desktop").setIp("127.0.0.1")
                            .setLastlogintime(known.getOrDefault(r, 0L)));
                }
                return b.setTotalCount(b.getSessionsCount()).build();
            }
            case "delete_online_sessions":
            case "desktop-kick": {
                // one desktop session (by its resource), or without one all of them
                String id = p.getOrDefault("desktop-kick".equals(name) ? "resource" : "sessionid", "");
                List<String> desktops = desktops(a, sessions);
                if (!id.isEmpty() && !desktops.contains(id)) return AkIqs.fail(1, "no such session");
                for (String r : desktops) if (id.isEmpty() || r.equals(id)) sessions.end(a.username, r);
                return AkIqs.ok();
            }
            case "cloud_capacity": {
                // a chat's cloud space: the file store here keeps no quota, so it has no limit (-1, -1)
                String id = p.getOrDefault("sessionid", "");
                if (id.isEmpty() || !store.accounts.containsKey(id) && sessions.groups().stream().noneMatch(g -> g.jid.startsWith(id)))
                    return Akeychat.CloudCapacityResponse.newBuilder().setResult(AkIqs.fail(1, "no such chat")).build();
                return Akeychat.CloudCapacityResponse.newBuilder().setResult(AkIqs.ok()).setUsed(-1).setTotal(-1).build();
            }
            case "role_query": {
                Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok());
                if ("0".equals(p.getOrDefault("role_id", "0"))) b.addItems(defaultRole().toString()).setTotalCount(1);
                return b.build();
            }
            default:
                return null;
        }
    }

    private static List<String> desktops(Store.Account a, AkIqs.Sessions sessions) {
        List<String> list = new java.util.ArrayList<>(sessions.resourcesOf(a.username));
        list.removeIf(r -> !r.startsWith("desktop."));
        return list;
    }

    private static JsonObject defaultRole() {
        JsonObject r = new JsonObject();
        r.addProperty("id", 0);
        for (String allow : new String[]{"allow_group_send", "allow_remote_destroy", "allow_delete_message",
                "allow_delete_friend", "allow_create_group", "allow_close_receipt", "allow_app_set_storage_day",
                "allow_send_voice_message", "share_invitation_code"}) {
            r.addProperty(allow, true);
        }
        r.addProperty("add_friend_rule", 0);
        return r;
    }
}
