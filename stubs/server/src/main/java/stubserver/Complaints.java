package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's server: the reports (complaints) the app submits (app/complain/submit, a multipart
 * form: target, id, need_check, complain_type, content and up to eight pictures "image"), kept in memory.
 * The reports of one user about one target form a record; each new report is noticed to its author under the
 * record's id, which the app's complaint history asks by (complain-history, the texts AES-ECB encrypted under
 * the user's complain-key). A report is withdrawn with an SMS code sent to its author's phone.
 */
final class Complaints {
    /** One report: its fields, and how many pictures came with it. */
    static final class Complaint {
        final String id;
        final Map<String, String> fields = new ConcurrentHashMap<>();
        int images;
        String record = "", author = "", phone = "";
        final long time = System.currentTimeMillis();
        volatile Akeychat.ComplainStatus status = Akeychat.ComplainStatus.unhandled;
        volatile boolean read;

        Complaint(String id) {
            this.id = id;
        }
    }

    static final List<Complaint> all = new CopyOnWriteArrayList<>();
    /** The records: "author|target id" -> record id. */
    private static final Map<String, String> records = new ConcurrentHashMap<>();
    /** The withdrawals waiting for their SMS code: request id -> the reports. */
    private static final Map<String, List<String>> withdrawals = new ConcurrentHashMap<>();
    /** The key each user's report texts are encrypted under (Base64 of 16 bytes). */
    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    /** The report types the app sends; a notice names one by its place here, from 1 (0: one not known). */
    private static final List<String> TYPES = List.of("cheat", "gamble", "porn", "violent", "politic", "tort", "masquerade", "other");

    /** The requests answered here. */
    static final String[] NAMES = {"complain-key", "complain-history", "complain-details", "complain-set-read",
            "complain-cancel-req", "complain-bulk-cancel-req", "complain-cancel-submit"};

    private Complaints() { }

    /** Takes a report; refused without a target, a type or a text. */
    static JsonObject submit(HttpExchange ex, Store store, String author) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return result(1, "a multipart form is needed");
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Complaint c = new Complaint(Long.toString(System.nanoTime(), 36));
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) continue;
            if (headers.contains("filename=")) {
                c.images++;
                continue;
            }
            String value = part.substring(head + 4).replaceAll("\r\n$", "");
            c.fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (c.fields.getOrDefault("id", "").isEmpty() || c.fields.getOrDefault("complain_type", "").isEmpty())
            return result(1, "what is reported and why are needed");
        if (c.fields.getOrDefault("content", "").trim().isEmpty()) return result(2, "describe the complaint");
        Store.Account a = store.accounts.get(author == null ? "" : author);
        if (a != null) {
            String target = c.fields.get("id");
            c.author = a.username;
            c.phone = a.phone;
            c.record = records.computeIfAbsent(a.username + "|" + target, k -> Long.toHexString(System.nanoTime()));
            boolean user = "user".equals(c.fields.get("target"));
            String name = target.contains("@") ? target.substring(0, target.indexOf('@')) : target;
            JsonObject n = new JsonObject();
            n.addProperty("id", c.record);
            n.addProperty("notification_type", "friendsandmucrooms_notification.complain");
            n.addProperty("content_type", "pending");
            n.addProperty("target_type", user ? "user" : "mucroom");
            n.addProperty("receiver", name);
            n.addProperty("target_username", user ? name : "");
            n.addProperty("target_mucroom", user ? "" : name);
            n.addProperty("new_complain_type", String.valueOf(TYPES.indexOf(c.fields.get("complain_type")) + 1)); // the notice names the type by its number
            n.addProperty("requester", a.username);
            n.addProperty("first_phone", a.phone); // where the code to withdraw it goes
            store.notify.accept(a.username, n);
        }
        all.add(c);
        System.out.println("[complaint] " + c.id + " " + c.fields + " images " + c.images);
        JsonObject r = result(0, "success");
        r.addProperty("id", c.id);
        return r;
    }

    /** The answer to request name of user a (its protobuf body data); null for a name not answered here. */
    static MessageLite answer(String name, Store store, Store.Account a, byte[] data) throws Exception {
        switch (name) {
            case "complain-key":
                return Akeychat.ComplainKeyResponse.newBuilder().setResult(AkIqs.ok()).setKey(key(a.username)).build();
            case "complain-history": {
                Akeychat.ComplainHistoryRequest q = Akeychat.ComplainHistoryRequest.parseFrom(data);
                Akeychat.ComplainDetailsResponse.Builder r = Akeychat.ComplainDetailsResponse.newBuilder().setResult(AkIqs.ok()).setDownloadPrefix("");
                List<Complaint> of = new java.util.ArrayList<>();
                for (Complaint c : all) if (c.record.equals(q.getId()) && c.author.equals(a.username)) of.add(0, c);
                for (int i = Math.max(q.getStart(), 1) - 1; i < of.size() && r.getInfoCount() < 20; i++) r.addInfo(info(of.get(i)));
                return r.build();
            }
            case "complain-details": { // one report, or all of a record (oldest first)
                List<Complaint> of = mine(a, Akeychat.ComplainDetailsRequest.parseFrom(data).getId());
                if (of.isEmpty()) throw new AkIqs.Refused("no such report");
                Akeychat.ComplainDetailsResponse.Builder r = Akeychat.ComplainDetailsResponse.newBuilder().setResult(AkIqs.ok()).setDownloadPrefix("");
                for (Complaint c : of) r.addInfo(info(c));
                boolean canceled = of.stream().allMatch(c -> c.status == Akeychat.ComplainStatus.canceled);
                return r.setStatus(canceled ? Akeychat.ComplainStatus.canceled : Akeychat.ComplainStatus.unhandled).build();
            }
            case "complain-set-read":
                for (String id : Akeychat.ComplainSetReadRequest.parseFrom(data).getIdList()) {
                    for (Complaint c : mine(a, id)) c.read = true;
                }
                return Akeychat.ComplainSetReadResponse.newBuilder().setResult(AkIqs.ok()).build();
            case "complain-cancel-req":
            case "complain-bulk-cancel-req": {
                List<String> ids = Akeychat.CancelComplainReqRequest.parseFrom(data).getIdList();
                for (String id : ids) if (mine(a, id).isEmpty()) throw new AkIqs.Refused("no such report: " + id);
                if (a.phone == null || a.phone.isEmpty()) throw new AkIqs.Refused("no phone to send the code to");
                Store.Pending p = store.newPending(a.phone);
                withdrawals.put(p.reqId, new java.util.ArrayList<>(ids));
                return Akeychat.CancelComplainReqResponse.newBuilder().setResult(AkIqs.ok()).setReqid(p.reqId).build();
            }
            case "complain-cancel-submit": {
                Akeychat.CancelComplainSubmitRequest q = Akeychat.CancelComplainSubmitRequest.parseFrom(data);
                Store.Pending p = store.pending.get(q.getReqid());
                List<String> ids = withdrawals.get(q.getReqid());
                if (p == null || ids == null) return canceled(AkIqs.fail(1, "ask for a code first"));
                if (!p.code.equals(q.getCode())) return canceled(AkIqs.fail(2, "wrong code"));
                store.pending.remove(p.reqId);
                withdrawals.remove(p.reqId);
                for (String id : ids) for (Complaint c : mine(a, id)) c.status = Akeychat.ComplainStatus.canceled;
                return canceled(AkIqs.ok());
            }
            default:
                return null;
        }
    }

    private static Akeychat.CanceledComplainResponse canceled(Akeychat.OpBaseResult r) {
        return Akeychat.CanceledComplainResponse.newBuilder().setResult(r).build();
    }

    /** The user's report of that id, or the user's reports of the record of that id. */
    private static List<Complaint> mine(Store.Account a, String id) {
        List<Complaint> of = new java.util.ArrayList<>();
        for (Complaint c : all) if ((c.id.equals(id) || c.record.equals(id)) && c.author.equals(a.username)) of.add(c);
        return of;
    }

    private static String key(String user) {
        return keys.computeIfAbsent(user, u -> {
            byte[] k = new byte[16];
            new java.security.SecureRandom().nextBytes(k);
            return java.util.Base64.getEncoder().encodeToString(k);
        });
    }

    private static Akeychat.ComplainInfo info(Complaint c) throws Exception {
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.util.Base64.getDecoder().decode(key(c.author)), "AES"));
        String text = java.util.Base64.getEncoder().encodeToString(aes.doFinal(c.fields.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8)));
        return Akeychat.ComplainInfo.newBuilder().setId(c.id).setPhone(c.phone).setComplainType(c.fields.getOrDefault("complain_type", ""))
                .setContent(text).setSubmittime(c.time).setStatus(c.status).setReaded(c.read).build();
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
