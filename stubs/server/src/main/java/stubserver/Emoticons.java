package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's server: a user's own emoticons. A picture is uploaded (app/upload, one multipart "file")
 * into the file store and then added by its url (emoticon_add, answered with the new emoticon as JSON); emoticons
 * are deleted by id (emoticon_delete). Kept in memory while the server runs.
 */
final class Emoticons {
    static final String[] NAMES = {"emoticon_add", "emoticon_delete"};

    /** Per account: its emoticons, id -> the emoticon's JSON. */
    private static final Map<String, Map<String, JsonObject>> emoticons = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    private Emoticons() { }

    /** app/upload: the part "file" goes into the file store; the answer names its url there. */
    static JsonObject upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonObject r = new JsonObject();
        byte[] file = b < 0 ? null : part(body, ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        if (file == null) {
            r.addProperty("return_code", 1);
            r.addProperty("description", "no file in the upload");
            return r;
        }
        String key = "files/upload/" + nextId.getAndIncrement();
        Files.put(key, file);
        r.addProperty("return_code", 0);
        r.addProperty("description", "success");
        r.addProperty("url", key);
        return r;
    }

    /** The bytes of the first part of a multipart body (between its headers and the next boundary). */
    private static byte[] part(byte[] body, byte[] boundary) {
        int start = indexOf(body, boundary, 0);
        if (start < 0) return null;
        int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (data < 0) return null;
        data += 4;
        int end = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), data);
        return end < 0 ? null : Arrays.copyOfRange(body, data, end);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The answer to request name of user with parameters p; null when the name is not one of these. */
    static MessageLite answer(String name, String user, Map<String, String> p) {
        Map<String, JsonObject> mine = emoticons.computeIfAbsent(user, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
        switch (name) {
            case "emoticon_add": {
                String url = p.getOrDefault("url", "");
                if (url.isEmpty()) return Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.fail(1, "no url")).build();
                JsonObject e = new JsonObject();
                e.addProperty("id", String.valueOf(nextId.getAndIncrement()));
                e.addProperty("url", url);
                e.addProperty("time", (int) (System.currentTimeMillis() / 1000));
                mine.put(e.get("id").getAsString(), e);
                return Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok()).addItems(e.toString()).setTotalCount(mine.size()).build();
            }
            case "emoticon_delete": {
                String[] ids = p.getOrDefault("ids", "").split(",");
                for (String id : ids) if (!mine.containsKey(id)) return AkIqs.fail(1, "no emoticon " + id);
                for (String id : ids) mine.remove(id);
                return AkIqs.ok();
            }
            default:
                return null;
        }
    }
}
