package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's own server, on a loopback address only (127.0.0.1, or --host 127.0.0.N): XMPP (Xmpp) and HTTPS (Http: discovery,
 * server configuration, sign-up REST) sharing one store of accounts (Store).
 *
 *   run [--port-base N] [--users alice:pw,bob:pw:13800000002] [--friends alice:bob] [--server-id ID] [--domain D] [--data DIR] [--box-master alice] [--feedback-master alice] [--box-links box2:pending:Hi] [--untrusted alice]
 *       [--channels news:Daily news] [--articles news:Welcome] [--bots helper:Helper] [--departments 1:Sales,2:East:1] [--staff bob:2:Manager]
 *
 * --untrusted: the accounts whose new devices need the code sent to their phone (TrustedDevices).
 * --app-config key=value,... and --notice TITLE[:LINK]: the app configuration and the system notice the app reads at each start (AppConfig).
 * XMPP listens on N, HTTPS on N+1; the default N is 30148, so that HTTPS is on 30149, the port at which
 * the app looks up a server that the user names by its address ("127.0.0.1"). The certificate of both is made at the first start
 * (DIR/server.p12); DIR/trust.p12 (password "changeit") holds it for clients to trust.
 */
public class StubServer {
    /** The settings of one run. */
    public static class Config {
        /** The loopback address it listens on (127.0.0.N: several stand-ins at once, each the app's default ports). */
        public String host = "127.0.0.1";
        public int xmppPort = 30148;
        public int httpsPort = 30149;
        public String serverId = "local";
        public String domain = "localhost";
        public File data = new File("target/stub-data");
        public final List<String[]> users = new ArrayList<>();
        /** Pairs of accounts that are friends from the start. */
        public final List<String[]> friends = new ArrayList<>();
        /** Channels and bots (name:nick) and the channels' articles (channel:title). */
        public final List<String[]> channels = new ArrayList<>(), bots = new ArrayList<>(), articles = new ArrayList<>();
        /** Departments (id:name[:parent id]) and who is in which (user:department id[:duty]). */
        public final List<String[]> departments = new ArrayList<>(), staff = new ArrayList<>();
        /** The account that administers the box (Boxes); none by default. */
        public String boxMaster = "";
        /** The box's links with other boxes (id:status[:description]; Boxes). */
        public final List<String[]> boxLinks = new ArrayList<>();
    }

    static {
        // Vysper's TLS runs on MINA 2.0.2, whose SSL filter now and then stalls after a TLS 1.3 handshake
        if (System.getProperty("jdk.tls.server.protocols") == null) System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
    }

    static volatile String domain = "localhost";
    static final String PASSWORD = "changeit";

    public final Store store = new Store();
    private final Xmpp xmpp;
    private final Http http;

    public StubServer(Config cfg) throws Exception {
        domain = cfg.domain;
        File keystore = Certificate.ensure(cfg.data, cfg.domain, PASSWORD);
        for (String[] u : cfg.users) store.addAccount(u[0], u[1], u.length > 2 ? u[2] : null);
        xmpp = new Xmpp(store, cfg.domain, cfg.host, cfg.xmppPort, keystore, PASSWORD);
        for (String[] f : cfg.friends) xmpp.befriend(f[0], f[1]);
        for (String[] c : cfg.channels) store.publishers.addChannel(c[0], c[1]);
        for (String[] b : cfg.bots) store.publishers.addBot(b[0], b[1]);
        for (String[] a : cfg.articles) store.publishers.addArticle(a[0], a[1]);
        for (String[] dep : cfg.departments) store.departments.addDepartment(dep);
        for (String[] s : cfg.staff) store.departments.addStaff(s);
        http = new Http(store, cfg, keystore, PASSWORD);
    }

    public void stop() {
        http.stop();
        xmpp.stop();
    }

    public static Config parse(String[] args) {
        Config c = new Config();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port-base":
                    c.xmppPort = Integer.parseInt(v);
                    c.httpsPort = c.xmppPort + 1;
                    break;
                case "--host":
                    c.host = v;
                    break;
                case "--users":
                    for (String u : v.split(",")) if (u.contains(":")) c.users.add(u.split(":"));
                    break;
                case "--friends":
                    for (String f : v.split(",")) if (f.contains(":")) c.friends.add(f.split(":"));
                    break;
                case "--channels":
                case "--bots":
                case "--articles":
                    for (String x : v.split(",")) if (x.contains(":"))
                        (args[i].equals("--channels") ? c.channels : args[i].equals("--bots") ? c.bots : c.articles).add(x.split(":", 2));
                    break;
                case "--departments":
                case "--staff":
                    for (String x : v.split(",")) if (x.contains(":")) (args[i].equals("--departments") ? c.departments : c.staff).add(x.split(":"));
                    break;
                case "--server-id":
                    c.serverId = v;
                    break;
                case "--box-master":
                    c.boxMaster = v;
                    break;
                case "--feedback-master":
                    Feedback.master = v; // the account that answers the feedback service (Feedback)
                    break;
                case "--box-links":
                    for (String x : v.split(",")) if (x.contains(":")) c.boxLinks.add(x.split(":", 3));
                    break;
                case "--app-config":
                    AppConfig.set(v); // the app configuration, key=value,... (AppConfig)
                    break;
                case "--notice":
                    AppConfig.notice = v.split(":", 2)[0]; // the hint configuration's system notice, TITLE[:LINK]
                    AppConfig.link = v.contains(":") ? v.split(":", 2)[1] : "";
                    break;
                case "--sign-requests":
                    for (String x : v.split(",")) if (x.contains(":")) Workflows.signRequest(x.split(":")[0], x.split(":")[1]);
                    break;
                case "--untrusted":
                    TrustedDevices.untrusted.addAll(java.util.Arrays.asList(v.split(",")));
                    break;
                case "--domain":
                    c.domain = v;
                    break;
                case "--data":
                    c.data = new File(v);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        return c;
    }

    public static void main(String[] args) throws Exception {
        Config c = parse(args);
        StubServer s = new StubServer(c);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in server: xmpp " + c.host + ":" + c.xmppPort + " (domain " + c.domain + "), https " + c.host + ":"
                + c.httpsPort + ", server id \"" + c.serverId + "\", accounts " + s.store.accounts.keySet()
                + ", trust store " + new File(c.data, "trust.p12").getAbsolutePath());
        Thread.currentThread().join();
    }
}
