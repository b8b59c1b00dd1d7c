package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server: its HTTPS side on its loopback address - the discovery node (/discovery, /detect),
 * the server's configuration (/server) and the app server's REST calls that make and reset accounts
 * (app/register_user, app/register_verify_smscode, app/reset_pwd_req, app/reset_pwd_check_smscode,
 * app/new_reset_pwd), the organisation tree, the upgrade rule and the usage report. All answers come from the store.
 */
public class Http {
    private final Store store;
    private final Wallet wallet = new Wallet();
    private final StubServer.Config cfg;
    private final HttpsServer server;

    public Http(Store store, StubServer.Config cfg, File keystore, String password) throws Exception {
        this.store = store;
        this.cfg = cfg;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(cfg.host, cfg.httpsPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()) && isForm(ex)) {
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        System.out.println("[http] " + ex.getRequestMethod() + " " + path + " " + q.keySet());
        if (path.startsWith("/files/")) {
            Files.serve(ex, path);
            return;
        }
        if (path.startsWith("/apollo") || path.startsWith("/configuration/") || path.equals("/notice")) {
            AppConfig.serve(ex, path, cfg); // the app's configuration files
            return;
        }
        JsonObject r;
        switch (path) {
            case "/detect":
                r = result(0, "ok");
                break;
            case "/discovery":
                r = q.containsKey("serverId") ? discovery(q.get("serverId")) : box(q);
                break;
            case "/server":
                r = serverConfig(q.get("serverId"));
                break;
            case "/app/register_user":
                r = "GET".equals(ex.getRequestMethod()) ? signUpRequest(q) : signUp(q);
                break;
            case "/app/register_verify_smscode":
            case "/app/reset_pwd_check_smscode":
                r = verifyCode(q);
                break;
            case "/app/reset_pwd_req":
                r = resetRequest(q);
                break;
            case "/app/new_reset_pwd":
                r = resetPassword(q);
                break;
            case "/app/client_upgrade/get_rule":
                // no newer build of the app is held here: no upgrade rule
                r = result(0, "no upgrade");
                break;
            case "/app/getdepartments":
                // the organisation tree
                send(ex, 200, store.departments.list());
                return;
            case "/app/report":
                r = result(0, "received");
                break;
            case "/app/complain/submit":
                r = Complaints.submit(ex, store, store.accessTokens.get(java.util.Objects.toString(ex.getRequestHeaders().getFirst("X-Access-Token"), "")));
                break;
            case "/app/new_query_workflowdefine":
                r = Workflows.defines();
                break;
            case "/app/workflowcreate":
                r = Workflows.create(q, store.accessTokens.getOrDefault(java.util.Objects.toString(ex.getRequestHeaders().getFirst("X-Access-Token"), ""), ""));
                break;
            case "/app/workflowlist":
                r = Workflows.list(q);
                break;
            case "/app/workflowquery":
                r = Workflows.query(q);
                break;
            case "/app/workflowoperatorprocess":
                r = Workflows.operate(q, store.accessTokens.getOrDefault(java.util.Objects.toString(ex.getRequestHeaders().getFirst("X-Access-Token"), ""), ""));
                break;
            case "/app/applyuser":
            case "/app/queryapplyuserrequest":
                r = Applies.answer(ex, store, q);
                break;
            case "/app/upload":
                r = Emoticons.upload(ex);
                break;
            case "/app/check_box_master":
            case "/app/box_info":
            case "/app/box_member_manager":
            case "/app/box_member_manager_base":
            case "/app/request_other_box_info":
            case "/app/get_record_info":
                r = new Boxes(store, cfg).answer(path, q, store.accessTokens.get(java.util.Objects.toString(ex.getRequestHeaders().getFirst("X-Access-Token"), "")));
                break;
            case "/app/get_server_list":
                r = Invites.serverList(q.get("id"), serves(q.get("id")));
                break;
            case "/app/get_publish_url":
                r = Invites.publishUrl(cfg.host, cfg.httpsPort);
                break;
            case "/app/get_qr_code":
                r = Invites.qrCode(q.get("content"));
                break;
            case "/invite": { // an invitation link opened
                Object[] page = Invites.page(q.getOrDefault("shareinfo", ""));
                byte[] b = ((String) page[1]).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders((Integer) page[0], b.length);
                ex.getResponseBody().write(b);
                ex.close();
                return;
            }
            case "/app/get_openmcu_members": {
                // who is in the conference now (none once it is over)
                r = result(0, "success");
                JsonArray members = new JsonArray();
                store.calls.inRoom(q.getOrDefault("callId", "")).forEach(members::add);
                r.add("members", members);
                break;
            }
            default:
                r = wallet.answer(path.substring(1), q, store.accessTokens.get(java.util.Objects.toString(ex.getRequestHeaders().getFirst("X-Access-Token"), "")));
                if (r != null) break;
                send(ex, 404, result(404, "not served by the stand-in: " + path));
                return;
        }
        send(ex, 200, r);
    }

    /**
     * The ids this server answers to: its own, and its address (the app looks a server up by address
     * directly when the id the user typed has a dot, e.g. "127.0.0.1:15223").
     */
    private boolean serves(String serverId) {
        if (serverId == null) return false;
        String host = serverId.contains(":") ? serverId.substring(0, serverId.lastIndexOf(':')) : serverId;
        String port = serverId.contains(":") ? serverId.substring(serverId.lastIndexOf(':') + 1) : String.valueOf(cfg.httpsPort);
        return cfg.serverId.equals(serverId)
                || ((cfg.host.equals(host) || "localhost".equals(host)) && String.valueOf(cfg.httpsPort).equals(port));
    }

    /** A discovery node's answer for a server id: where the server can be reached. */
    private JsonObject discovery(String serverId) {
        if (!serves(serverId)) return result(300004, "unknown server id " + serverId);
        JsonObject ob = new JsonObject();
        ob.addProperty("server_id", serverId);
        ob.addProperty("network_type", "public");
        ob.addProperty("box_online", true);
        ob.addProperty("box_use", false);
        ob.addProperty("overload", false);
        JsonObject net = new JsonObject();
        net.addProperty("node_id", "local");
        net.addProperty("node_type", "main");
        net.addProperty("net_type", "public");
        net.addProperty("server_id", serverId);
        net.addProperty("public_ip", cfg.host);
        net.addProperty("private_ip", cfg.host);
        net.addProperty("discovery_port", String.valueOf(cfg.httpsPort));
        net.addProperty("detect_port", String.valueOf(cfg.httpsPort));
        net.addProperty("boxnet_private_network_id", 0);
        net.addProperty("reset_duration", 0);
        JsonArray list = new JsonArray();
        list.add(net);
        ob.add("server_net_info", list);
        JsonObject r = result(0, "success");
        r.add("return_ob", ob);
        return r;
    }

    /** The discovery address check of the address screen: which server answers here, and that it is on. */
    private JsonObject box(Map<String, String> q) {
        JsonObject ob = new JsonObject();
        ob.addProperty("server_id", cfg.serverId);
        ob.addProperty("network_type", "public");
        JsonObject net = new JsonObject();
        net.addProperty("is_online", true);
        ob.add("server_net_info", net);
        JsonObject r = result(0, "success");
        r.add("return_ob", ob);
        return r;
    }

    /** The server's configuration (ak.im.module.Server). */
    private JsonObject serverConfig(String serverId) {
        if (!serves(serverId)) return result(300004, "unknown server id " + serverId);
        JsonObject s = new JsonObject();
        // the id it was asked by, so the app's later look-ups by this id come back here
        s.addProperty("enterpriseId", serverId);
        s.addProperty("enterpriseName", cfg.serverId);
        s.addProperty("svrUrltype", "https://");
        s.addProperty("appSrvHost", cfg.host);
        s.addProperty("appSrvPort", cfg.httpsPort);
        s.addProperty("xmppDomain", cfg.domain);
        s.addProperty("xmppIP", cfg.host);
        s.addProperty("xmppPort", cfg.xmppPort);
        s.addProperty("cloudFS", "seaweedfs"); // its file store: Files
        s.add("downloadPrefixList", new JsonArray());
        s.addProperty("box_master", cfg.boxMaster);
        s.addProperty("support_feedback", !Feedback.master.isEmpty()); // the feedback service and who answers it (Feedback)
        s.addProperty("feedback_master", Feedback.master);
        s.addProperty("ai_reply", !Feedback.master.isEmpty()); // its sessions may be answered by the AI (feedback-ai)
        s.addProperty("support_register_user", true);
        s.addProperty("support_sms_service", true); // the codes go to the console (Store.newPending)
        s.addProperty("old_server", true); // the app asks only an old server for a pending account cancellation (cancel-user-query)
        s.addProperty("autoSwitchUI", true); // after an automatic login the launcher goes on to the main screen
        s.addProperty("workspace", store.publishers.any()); // a workspace tab with the channels and bots (Publishers, workspace-apps)
        s.addProperty("audioMcu", true); // voice conferences on its MCU, which the groups that allow them start (Calls)
        s.addProperty("support_red_packet", true); // red packets in group chats, paid from the wallet (Wallet)
        s.addProperty("support_dlp", true); // files sent carry a DLP level, devices, areas and users
        s.addProperty("server_areas", "North,South"); // the areas a DLP rule may name
        s.addProperty("ai_translate", true); // messages are translated by the server's (stand-in) translation service: Translations
        s.add("support_translate_lan", Translations.languages()); // the languages it translates into, [{key, nativeName}]
        s.addProperty("support_news", !cfg.articles.isEmpty()); // the main screen's news page: the followed channels' articles (Publishers)
        JsonObject r = result(0, "success");
        r.add("return_ob", s);
        return r;
    }

    /** Sign-up, step 1: a request id, and an SMS code sent to the phone. */
    private JsonObject signUpRequest(Map<String, String> q) {
        String phone = q.getOrDefault("phone", "");
        if (phone.isEmpty()) return result(1, "phone number needed");
        if (store.find(phone) != null) return result(2, "phone number already in use");
        Store.Pending p = store.newPending(phone);
        JsonObject r = result(0, "success");
        r.addProperty("reqid", p.reqId);
        r.addProperty("phone", phone);
        // the account's name, given by the server: its phone number's digits
        r.addProperty("username", phone.replaceAll("[^0-9A-Za-z]", ""));
        r.addProperty("smscode", 0);
        return r;
    }

    private JsonObject verifyCode(Map<String, String> q) {
        Store.Pending p = store.pending.get(q.getOrDefault("reqid", ""));
        if (p == null) return result(1, "unknown request");
        if (!p.code.equals(q.get("smscode"))) return result(2, "wrong code");
        p.verified = true;
        JsonObject r = result(0, "success");
        r.addProperty("reqid", p.reqId);
        r.addProperty("phone", p.phone);
        return r;
    }

    /** Sign-up, last step: the account of a verified request. */
    private JsonObject signUp(Map<String, String> q) {
        Store.Pending p = store.pending.get(q.getOrDefault("reqid", ""));
        if (p == null || !p.verified) return result(1, "the phone number is not verified");
        String name = q.getOrDefault("username", "");
        if (name.isEmpty() || !name.matches("[A-Za-z0-9_.-]+")) return result(29, "not a valid account name");
        if (!store.addAccount(name, q.getOrDefault("password", ""), p.phone)) return result(3, "account name taken");
        store.pending.remove(p.reqId);
        Store.Account a = store.accounts.get(name);
        if (!q.getOrDefault("nickname", "").isEmpty()) a.nickname = q.get("nickname");
        a.email = q.getOrDefault("email", "");
        JsonObject r = result(0, "success");
        r.addProperty("username", name);
        return r;
    }

    /** Password reset: a request id (step 1), then an SMS code to the account's phone (step 2). */
    private JsonObject resetRequest(Map<String, String> q) {
        if (!q.containsKey("phone")) {
            Store.Pending p = new Store.Pending();
            p.reqId = store.token();
            store.pending.put(p.reqId, p);
            JsonObject r = result(0, "success");
            r.addProperty("reqid", p.reqId);
            return r;
        }
        String phone = q.get("phone");
        if (store.find(phone) == null) return result(1, "no account with this phone number");
        store.pending.remove(q.getOrDefault("reqid", ""));
        Store.Pending p = store.newPending(phone);
        JsonObject r = result(0, "success");
        r.addProperty("reqid", p.reqId);
        r.addProperty("phone", phone);
        return r;
    }

    private JsonObject resetPassword(Map<String, String> q) {
        Store.Pending p = store.pending.get(q.getOrDefault("reqid", ""));
        if (p == null || !p.verified) return result(1, "the phone number is not verified");
        Store.Account a = store.find(p.phone);
        if (a == null) return result(1, "no account with this phone number");
        String pw = q.getOrDefault("password", "");
        a.password = Store.isMd5(pw) ? pw : Store.md5(pw);
        store.pending.remove(p.reqId);
        JsonObject r = result(0, "success");
        r.addProperty("reqid", p.reqId);
        r.addProperty("phone", p.phone);
        return r;
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }

    private static boolean isForm(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("Content-Type");
        return t != null && t.startsWith("application/x-www-form-urlencoded");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, com.google.gson.JsonElement body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
