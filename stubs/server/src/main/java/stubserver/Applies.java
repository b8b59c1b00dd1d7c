package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account applications of the app server (app/applyuser, app/queryapplyuserrequest): a GET
 * with the phone number sends an SMS code (on the console) and gives its request id; the POST, a multipart
 * form, needs that code, the applicant's fields and three photos (ID front, back, the organisation's
 * certificate); it is kept as "applying". The query lists the applications of a phone number and ID number.
 */
public class Applies {
    private static final List<JsonObject> applications = new CopyOnWriteArrayList<>();

    private Applies() { }

    static JsonObject answer(HttpExchange ex, Store store, Map<String, String> q) throws IOException {
        if (ex.getRequestURI().getPath().endsWith("queryapplyuserrequest")) {
            JsonArray items = new JsonArray();
            for (JsonObject a : applications)
                if (a.get("phone").getAsString().equals(q.get("phonenumber")) && a.get("id_card").getAsString().equalsIgnoreCase(q.getOrDefault("id_card", "")))
                    items.add(a);
            JsonObject r = result(0, "success");
            r.add("apply_items", items);
            return r;
        }
        if ("GET".equals(ex.getRequestMethod())) {
            if (q.getOrDefault("phonenumber", "").isEmpty()) return result(1, "a phone number is needed");
            JsonObject r = result(0, "success");
            r.addProperty("reqid", store.newPending(q.get("phonenumber")).reqId);
            return r;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return result(1, "a multipart form is needed");
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> f = new java.util.HashMap<>();
        int photos = 0;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find()) continue;
            if (part.substring(0, head).contains("filename=")) {
                if (part.length() > head + 6) photos++;
                continue;
            }
            f.put(m.group(1), new String(part.substring(head + 4).replaceAll("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        Store.Pending p = store.pending.get(f.getOrDefault("reqid", ""));
        if (p == null || !p.code.equals(f.get("smscode"))) return result(2, "The SMS code is wrong.");
        if (photos < 3) return result(3, "The ID photos and the organisation's certificate are needed.");
        store.pending.remove(p.reqId);
        JsonObject a = new JsonObject();
        a.addProperty("phone", p.phone);
        a.addProperty("id_card", f.getOrDefault("id_card", ""));
        a.addProperty("name", f.getOrDefault("name", ""));
        a.addProperty("status", "applying");
        a.addProperty("request_timestamp", System.currentTimeMillis());
        a.addProperty("suggest", f.getOrDefault("remark", ""));
        applications.add(a);
        System.out.println("[apply] " + a);
        return result(0, "success");
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
