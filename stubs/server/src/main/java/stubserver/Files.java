package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server's file store (the "seaweedfs" the server names in its configuration): a chat file
 * is put whole under its key (files/COLLECTION/MESSAGE-ID, as the app uploads it) and fetched back by that key,
 * kept in memory.
 */
final class Files {
    private static final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    private Files() { }

    static void serve(HttpExchange ex, String path) throws IOException {
        String key = path.substring(1);
        if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
            stored.put(key, ex.getRequestBody().readAllBytes());
            reply(ex, 200, ("\"" + key + "\"").getBytes()); // the app reads the answer as a JSON string (Response<String>)
            return;
        }
        byte[] b = stored.get(key);
        if (b == null) reply(ex, 404, new byte[0]);
        else reply(ex, 200, b);
    }

    /** Keeps data under key (a file the server itself took in, e.g. an upload). */
    static void put(String key, byte[] data) {
        stored.put(key, data);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
