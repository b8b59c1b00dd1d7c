package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server: the answers to the app's own IQs (&lt;query xmlns="ak:iq:NAME"&gt;, Base64
 * protobuf of com.asim.protobuf.Akeychat), each computed from what the store holds and what the request
 * says. A request that can't be answered throws Refused, which goes back as an IQ error.
 */
public class AkIqs {
    /** The answer is an IQ error whose text is {"description": message}. */
    public static class Refused extends Exception {
        public Refused(String description) {
            super(description);
        }
    }

    /** The names answered here. */
    public static final String[] NAMES = {
            // ParamRequest (the managers' ManagerIQ)
            "user-public-set", "private-set", "password-check", "security-config-set", "translate-rcv-lan",
            "auth-device-list", "cancel-user-smscode", "cancel-user-sub", "cancel-user-revoke", "user_search",
            "public-groups", "group_search", "auto-add-friend",
            // typed requests of ak.smack
            "cancel-user-query", "push-status", "notice-sound", "search-setting", "push", "clear-record",
            "group-alias", "security-phone", "security-operation", "muc-signin", "muc-signin-ranking", "muc-signin-record",
            "muc-signin-reset", "translate", "access-token",
            "message-destroy",
    };

    final Store store;
    private final Sessions sessions;
    private final GroupTasks groupTasks = new GroupTasks();
    private final SettingsIqs settingsIqs;
    private final Keys keys = new Keys();

    /** What the XMPP side knows of the sessions: the resources a user is logged in with. */
    public interface Sessions {
        List<String> resourcesOf(String username);

        /** Ends the session of the user's resource (the device is logged out). */
        default void end(String username, String resource) { }

        /** Makes the two users contacts, each in the other's roster (told to their sessions). */
        default void befriend(String a, String b) throws Exception { }

        /** The groups (multi-user chat rooms) there are now. */
        List<GroupInfo> groups();

        /** A message of the server to the user, with these jive properties (kept until the user is online). */
        default void send(String username, Map<String, String> properties) { }
    }

    /** What the app's group list needs of a room. */
    public static class GroupInfo {
        public final String jid;
        public final String name;
        public final int members;
        public final boolean isPublic;

        public GroupInfo(String jid, String name, int members, boolean isPublic) {
            this.jid = jid;
            this.name = name;
            this.members = members;
            this.isPublic = isPublic;
        }
    }

    public AkIqs(Store store, Sessions sessions) {
        this.store = store;
        this.sessions = sessions;
        this.settingsIqs = new SettingsIqs(store);
    }

    /** The answer (protobuf bytes; empty for none) to request NAME of user, whose body is data. */
    public byte[] answer(String name, String user, byte[] data) throws Exception {
        Store.Account a = store.accounts.get(user);
        if (a == null) throw new Refused("no such account: " + user);
        MessageLite r = java.util.Arrays.asList(Calls.NAMES).contains(name) ? store.calls.answer(name, user, params(data)) : answer(name, a, data);
        return r == null ? new byte[0] : r.toByteArray();
    }

    private MessageLite answer(String name, Store.Account a, byte[] data) throws Exception {
        switch (name) {
            case "user-public-set": {
                Map<String, String> p = params(data);
                // an ID (17) that another account has, or has as its name (the ID it is found by without one), is refused
                if (p.containsKey("17") && store.accounts.values().stream().anyMatch(o -> o != a && p.get("17").equals(o.publicInfo.getOrDefault("17", o.username))))
                    return Akeychat.UserPublicSetResponse.newBuilder().setResult(fail(1, "This ID is taken by another account.")).build();
                a.publicInfo.putAll(p);
                if (p.containsKey("57")) a.nickname = p.get("57"); // the nickname; 25 the region, 17 the id (kept in publicInfo)
                if (p.containsKey("20")) store.departments.addStaff(new String[]{a.username, p.get("20"), p.get("22"), p.get("21")}); // the user moved: department 20, group 21, duty 22
                return Akeychat.UserPublicSetResponse.newBuilder().setResult(ok()).setVersioncode(++a.versionCode).build();
            }
            case "private-set":
                a.privateSettings.putAll(params(data));
                return privateSet(a);
            case "security-config-set": {
                Map<String, String> p = params(data);
                a.privateSettings.put("security." + p.get("key"), String.valueOf(p.get("value")));
                a.versionCode++;
                return ok();
            }
            case "translate-rcv-lan":
                a.privateSettings.put("translate-rcv-lan", String.valueOf(params(data).get("lan")));
                a.versionCode++;
                return ok();
            case "password-check": {
                if (!a.password.equals(params(data).get("password")))
                    return Akeychat.PasswordCheckResponse.newBuilder().setResult(fail(1, "wrong password")).build();
                a.opToken = store.token();
                return Akeychat.PasswordCheckResponse.newBuilder().setResult(ok()).setOpToken(a.opToken).build();
            }
            case "auth-device-list":
                return settingsIqs.deviceList(a, sessions);
            case "cancel-user-smscode": {
                if (a.phone.isEmpty())
                    return Akeychat.CancelUserSmscodeResponse.newBuilder().setResult(fail(1, "the account has no phone number")).build();
                return Akeychat.CancelUserSmscodeResponse.newBuilder().setResult(ok())
                        .setReqid(store.newPending(a.phone).reqId).build();
            }
            case "cancel-user-sub": {
                Map<String, String> p = params(data);
                Store.Pending pe = store.pending.get(p.get("reqid"));
                if (pe == null || !pe.code.equals(p.get("smscode")))
                    return Akeychat.CancelUserSubResponse.newBuilder().setResult(fail(1, "wrong code")).build();
                store.pending.remove(pe.reqId);
                a.cancelReason = p.getOrDefault("reason", "");
                a.cancelTime = System.currentTimeMillis();
                return Akeychat.CancelUserSubResponse.newBuilder().setResult(ok()).build();
            }
            case "cancel-user-revoke": {
                if (a.cancelTime == 0)
                    return Akeychat.CancelUserApplyCancelResponse.newBuilder().setResult(fail(1, "no cancellation applied for")).build();
                a.cancelTime = 0;
                a.cancelReason = null;
                return Akeychat.CancelUserApplyCancelResponse.newBuilder().setResult(ok()).build();
            }
            case "cancel-user-query": {
                Akeychat.QueryCancelUserResponse.Builder b = Akeychat.QueryCancelUserResponse.newBuilder()
                        .setResult(ok()).setIsApplying(a.cancelTime != 0);
                if (a.cancelTime != 0) b.setApplyReason(a.cancelReason).setApplyTimestamp(a.cancelTime);
                return b.build();
            }
            case "user_search": {
                String key = params(data).getOrDefault("key", "");
                Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(ok());
                for (Store.Account u : store.accounts.values()) {
                    if (key.isEmpty() || !(u.username.contains(key) || u.nickname.contains(key) || u.phone.equals(key) || key.equals(u.publicInfo.get("17")))) continue;
                    JsonObject j = new JsonObject();
                    j.addProperty("name", u.username);
                    j.addProperty("JID", u.username + "@" + StubServer.domain);
                    j.addProperty("nickName", u.nickname);
                    j.addProperty("akeyId", u.publicInfo.getOrDefault("17", u.username));
                    b.addItems(j.toString());
                }
                return b.setTotalCount(b.getItemsCount()).build();
            }
            case "auto-add-friend": { // the user of that phone or name becomes a contact, both ways
                Map<String, String> p = params(data);
                Store.Account f = store.find(p.getOrDefault("phone", p.get("username")));
                if (f == null || f == a) return fail(1, "no such user");
                sessions.befriend(a.username, f.username);
                return ok();
            }
            case "public-groups":
            case "group_search": {
                Map<String, String> p = params(data);
                String key = p.getOrDefault("keyword", p.getOrDefault("key", ""));
                int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
                int size = Integer.parseInt(p.getOrDefault("pageSize", "1000"));
                List<GroupInfo> match = new ArrayList<>();
                for (GroupInfo g : sessions.groups()) {
                    if (g.isPublic && (key.isEmpty() || g.name.contains(key) || g.jid.startsWith(key))) match.add(g);
                }
                match.sort((x, y) -> x.jid.compareTo(y.jid));
                Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(ok())
                        .setTotalCount(match.size());
                for (GroupInfo g : match.subList(Math.min(offset, match.size()), Math.min(offset + size, match.size()))) {
                    JsonObject j = new JsonObject();
                    j.addProperty("name", g.jid);
                    j.addProperty("simpleName", g.jid.substring(0, g.jid.indexOf('@')));
                    j.addProperty("nickName", g.name);
                    j.addProperty("memberCount", g.members);
                    b.addItems(j.toString());
                }
                return b.build();
            }
            case "push-status": {
                Akeychat.PushStatusRequest r = Akeychat.PushStatusRequest.parseFrom(data);
                a.privateSettings.put("push-status." + r.getJid(), r.getOp());
                return privateSet(a);
            }
            case "notice-sound": {
                Akeychat.NoticeSoundRequest r = Akeychat.NoticeSoundRequest.parseFrom(data);
                a.privateSettings.put("notice-sound." + r.getKey(), r.getValue());
                return privateSet(a);
            }
            case "search-setting": {
                Akeychat.SearchSettingRequest r = Akeychat.SearchSettingRequest.parseFrom(data);
                a.privateSettings.put("search-setting", r.getValue());
                a.privateSettings.put("search-setting.phone", String.valueOf(r.getPhoneSearch()));
                return privateSet(a);
            }
            case "push":
                a.privateSettings.put("push", Akeychat.PushRequest.parseFrom(data).getOp());
                return null;
            case "message-destroy": {
                // the sender recalls messages of a one-to-one chat: the peer is told by a control message
                Map<String, String> p = params(data);
                String with = p.getOrDefault("with", ""), ids = p.getOrDefault("uniqueIds", "");
                if (with.isEmpty() || ids.isEmpty() || "group".equals(p.get("chatType"))) throw new Refused("nothing to recall");
                Map<String, String> props = new HashMap<>();
                props.put("message.prop.ctrl.msgtype", "message-destroy");
                props.put("message.prop.destroy.with", a.username + "@" + StubServer.domain);
                props.put("message.prop.destroy.ids", ids);
                sessions.send(with.split("@")[0], props);
                return ok();
            }
            case "clear-record":
                // the server keeps no message history beyond the offline queue, which the XMPP side empties on delivery
                return null;
            case "group-alias": {
                Akeychat.GroupAliasRequest r = Akeychat.GroupAliasRequest.parseFrom(data);
                a.groupAliases.put(r.getMucroomname(), r.getAlias());
                if (store.groupIqs != null) store.groupIqs.membersChanged(r.getMucroomname().split("@")[0], a.username); // the members read it anew
                long v = ++a.versionCode;
                return Akeychat.GroupAliasResponse.newBuilder().setResult("success").setGroupVersionCode(v).setListVersionCode(v).build();
            }
            case "security-phone": {
                Akeychat.SecurityPhoneRequest r = Akeychat.SecurityPhoneRequest.parseFrom(data);
                // without a phone: the code goes to the bound phone, and confirming it unbinds that phone
                String phone = r.getPhone().isEmpty() ? a.privateSettings.getOrDefault("security-phone", "") : r.getPhone();
                if (phone.isEmpty()) throw new Refused("no security phone is bound");
                if (r.getGetCode()) {
                    return Akeychat.SecurityPhoneResponse.newBuilder().setResult(ok())
                            .setReqid(store.newPending(phone).reqId).setPhone(phone).build();
                }
                Store.Pending pe = store.pending.get(r.getReqid());
                if (pe == null || !pe.code.equals(r.getSmsCode()) || !pe.phone.equals(phone))
                    return Akeychat.SecurityPhoneResponse.newBuilder().setResult(fail(1, "wrong code")).build();
                store.pending.remove(pe.reqId);
                a.privateSettings.put("security-phone", r.getPhone());
                return Akeychat.SecurityPhoneResponse.newBuilder().setResult(ok()).setPhone(r.getPhone())
                        .setVersioncode(++a.versionCode).build();
            }
            case "security-operation": {
                // resetting the key or its passcode: codes to the registered and the security phone (one reqid
                // names both), then both codes with that reqid
                Akeychat.SecurityOperationRequest r = Akeychat.SecurityOperationRequest.parseFrom(data);
                String secPhone = a.privateSettings.getOrDefault("security-phone", "");
                if (secPhone.isEmpty()) throw new Refused("no security phone is bound");
                if (!r.getOperation().isEmpty()) {
                    String reqId = store.newPending(a.phone).reqId + "-" + store.newPending(secPhone).reqId;
                    return Akeychat.SecurityOperationResponse.newBuilder().setResult(ok()).setReqid(reqId).build();
                }
                String[] ids = r.getReqid().split("-");
                Store.Pending reg = store.pending.get(ids[0]), sec = ids.length < 2 ? null : store.pending.get(ids[1]);
                if (reg == null || sec == null || !reg.code.equals(r.getRegcode()) || !sec.code.equals(r.getSeccode()))
                    return Akeychat.SecurityOperationResponse.newBuilder().setResult(fail(1, "wrong code")).build();
                store.pending.remove(reg.reqId);
                store.pending.remove(sec.reqId);
                return Akeychat.SecurityOperationResponse.newBuilder().setResult(ok()).setReqid(r.getReqid()).build();
            }
            case "muc-signin": {
                Akeychat.MucSignInRequest r = Akeychat.MucSignInRequest.parseFrom(data);
                List<Long> mine = store.signIns.getOrDefault(r.getMucroomname(), Map.of()).getOrDefault(a.username, List.of());
                if (!mine.isEmpty() && day(mine.get(mine.size() - 1)) == day(System.currentTimeMillis()))
                    return Akeychat.MucSignInResponse.newBuilder().setResult(fail(1, "already signed in today")).build();
                long now = System.currentTimeMillis();
                store.signIn(r.getMucroomname(), a.username, now);
                return Akeychat.MucSignInResponse.newBuilder().setResult(ok()).setSigninTime(now).build();
            }
            case "muc-signin-ranking": {
                Akeychat.MucSignInRankingRequest r = Akeychat.MucSignInRankingRequest.parseFrom(data);
                List<Akeychat.UserMucSignInInfo> list = new ArrayList<>();
                store.signIns.getOrDefault(r.getMucroomname(), Map.of()).forEach((u, times) -> list.add(
                        Akeychat.UserMucSignInInfo.newBuilder().setUsername(u).setContinuousSigninCount(continuous(times))
                                .setAllSigninCount(times.size()).build()));
                boolean byAll = r.getRankingType() == Akeychat.RankingType.AllSignInCountDescType;
                list.sort((x, y) -> byAll ? y.getAllSigninCount() - x.getAllSigninCount()
                        : y.getContinuousSigninCount() - x.getContinuousSigninCount());
                return Akeychat.MucSignInRankingResult.newBuilder().setResult(0).addAllUserRankingList(list).build();
            }
            case "muc-signin-record": {
                Akeychat.MucSignInRecordRequest r = Akeychat.MucSignInRecordRequest.parseFrom(data);
                String who = r.getUsername().isEmpty() ? a.username : r.getUsername();
                List<Long> times = store.signIns.getOrDefault(r.getMucroomname(), Map.of()).getOrDefault(who, List.of());
                Akeychat.MucSignInRecordResponse.Builder b = Akeychat.MucSignInRecordResponse.newBuilder().setResult(ok())
                        .setContinuousSigninCount(continuous(times)).setAllSigninCount(times.size());
                for (long t : times) b.addRecord(Akeychat.MucSignInUserRecord.newBuilder().setSigninTime(t));
                return b.build();
            }
            case "muc-signin-reset": {
                store.signIns.remove(Akeychat.MucSignInResetRequest.parseFrom(data).getMucroomname());
                return Akeychat.MucSignInResetResponse.newBuilder().setResult(ok()).build();
            }
            case "translate":
                return Translations.translate(a, data); // a plain stand-in: no translation service here
            case "access-token": {
                String token = store.token();
                store.accessTokens.put(token, a.username);
                return Akeychat.AccessTokenResponse.newBuilder().setResult(ok()).setToken(token).build();
            }
            default: {
                MessageLite c = Complaints.answer(name, store, a, data); // typed requests: before the ParamRequest ones
                if (c != null) return c;
                MessageLite st = settingsIqs.answer(name, a, params(data), sessions);
                if (st != null) return st;
                MessageLite g = store.groupIqs == null ? null : store.groupIqs.answer(name, a.username, params(data));
                if (g != null) return g;
                MessageLite pb = store.publishers.answer(name, a.username, params(data));
                if (pb != null) return pb;
                MessageLite t = groupTasks.answer(name, a.username, params(data));
                if (t != null) return t;
                MessageLite k = keys.answer(name, a.username, params(data));
                if (k != null) return k;
                MessageLite m = Miyun.answer(name, a.username, params(data));
                if (m != null) return m;
                MessageLite fb = Feedback.answer(name, a.username, params(data));
                if (fb != null) return fb;
                MessageLite em = Emoticons.answer(name, a.username, params(data));
                if (em != null) return em;
                MessageLite tr = Translations.answer(name, a, params(data));
                if (tr != null) return tr;
                MessageLite rc = Receipts.answer(name, a.username, params(data));
                if (rc != null) return rc;
                MessageLite dep = store.departments.answer(name, params(data), store);
                if (dep != null) return dep;
                throw new Refused("unknown request " + name);
            }
        }
    }

    private static Akeychat.PrivateSetResponse privateSet(Store.Account a) {
        return Akeychat.PrivateSetResponse.newBuilder().setResult(ok()).setVersioncode(++a.versionCode).build();
    }

    private static Map<String, String> params(byte[] data) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (Akeychat.Param p : Akeychat.ParamRequest.parseFrom(data).getParamsList()) m.put(p.getKey(), p.getValue());
        return m;
    }

    static Akeychat.OpBaseResult ok() {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("success").build();
    }

    static Akeychat.OpBaseResult fail(int code, String description) {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(code).setDescription(description).build();
    }

    private static long day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    /** Days in a row, up to the last sign-in. */
    private static int continuous(List<Long> times) {
        if (times.isEmpty()) return 0;
        int n = 1;
        for (int i = times.size() - 1; i > 0; i--) {
            if (day(times.get(i)) - day(times.get(i - 1)) == 1) n++;
            else break;
        }
        return n;
    }
}
