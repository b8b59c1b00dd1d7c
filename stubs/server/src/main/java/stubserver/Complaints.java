package stubserver;

import com.google.gson.JsonObject;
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
 */
final class Complaints {
    /** One report: its fields, and how many pictures came with it. */
    static final class Complaint {
        final String id;
        final Map<String, String> fields = new ConcurrentHashMap<>();
        int images;

        Complaint(String id) {
            this.id = id;
        }
    }

    static final List<Complaint> all = new CopyOnWriteArrayList<>();

    private Complaints() { }

    /** Takes a report; refused without a target, a type or a text. */
    static JsonObject submit(HttpExchange ex) throws IOException {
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
        all.add(c);
        System.out.println("[complaint] " + c.id + " " + c.fields + " images " + c.images);
        JsonObject r = result(0, "success");
        r.addProperty("id", c.id);
        return r;
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
