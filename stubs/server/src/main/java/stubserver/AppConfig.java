package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's configuration host, which the app reads at each start: the app configuration
 * (/apollo/android_app_VERSION.json, /apollodev/... under the app's test switch) is the object the run's
 * --app-config key=value,... makes (true/false and numbers as such, a|b as a list; empty without it); the hint
 * configuration (/configuration/app_banner.json, dev_app_banner.json) is the system notice of --notice
 * TITLE[:LINK] (LINK: the part of the title shown as a link; a tap opens this stand-in's page /notice, which
 * shows the title, in the app's web view), or no notice.
 */
final class AppConfig {
    static final JsonObject app = new JsonObject();
    static String notice = "", link = "";

    private AppConfig() { }

    static void set(String keyValues) {
        for (String kv : keyValues.split(",")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String v = kv.substring(eq + 1);
            app.add(kv.substring(0, eq), v.contains("|") ? list(v.split("\\|")) : value(v));
        }
    }

    private static JsonPrimitive value(String v) {
        if (v.equals("true") || v.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(v));
        try {
            return new JsonPrimitive(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(v);
        }
    }

    private static JsonArray list(String[] vs) {
        JsonArray a = new JsonArray();
        for (String v : vs) a.add(v);
        return a;
    }

    /** The hint configuration: the notice's title, the part shown as a link, and where a tap leads (action 1: in the app). */
    private static JsonObject hint(StubServer.Config cfg) {
        JsonObject h = new JsonObject();
        if (notice.isEmpty()) return h;
        h.addProperty("title", notice);
        h.addProperty("title_link", link.isEmpty() ? notice : link);
        h.addProperty("type", 1);
        h.addProperty("url", "https://" + cfg.host + ":" + cfg.httpsPort + "/notice");
        h.addProperty("action", 1);
        return h;
    }

    static void serve(HttpExchange ex, String path, StubServer.Config cfg) throws IOException {
        String body, type = "application/json";
        int status = 200;
        if (path.matches("/apollo(dev)?/android_app_[^/]+\\.json")) {
            body = app.toString();
        } else if (path.matches("/configuration/(dev_)?app_banner\\.json")) {
            body = hint(cfg).toString();
        } else if (path.equals("/notice") && !notice.isEmpty()) {
            body = "<html><body><p>" + notice.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
            type = "text/html; charset=utf-8";
        } else {
            status = 404;
            body = "{}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
