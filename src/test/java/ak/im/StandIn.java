package ak.im;

import java.io.File;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The server stand-in (stubs/server/run) for the tests that need the server: started once per test
 * JVM on a loopback address of its own (system property standin.host; surefire's fork N, system property
 * standin.fork, takes the address N - 1 above it), with the accounts alice/pw1 (phone 13800000001) and bob/pw2 (13800000002), friends (or those of the system
 * properties standin.users and standin.friends, in the form of the stand-in's options; standin.boxmaster names the box's master; standin.more: more options, split at spaces).
 */
public final class StandIn {
    /** Its loopback address, what the user types on the server screen to reach it (the app's default ports). */
    public static final String ADDRESS = address(System.getProperty("standin.host", "127.0.0.2"), Integer.getInteger("standin.fork", 1));
    /** Its console (standin.log names the one of a stand-in started by hand, for run-app's SMS codes). */
    public static final File LOG = new File(System.getProperty("standin.log", System.getProperty("java.io.tmpdir") + "/stand-in-" + ADDRESS + ".log"));
    private static Process process;

    static {
        // the app's configuration files from this stand-in (AKCAppConfiguration.configHost)
        System.setProperty("app.config.host", ADDRESS + ":30149");
    }

    private StandIn() { }

    private static String address(String first, int fork) {
        int last = first.lastIndexOf('.') + 1;
        return first.substring(0, last) + (Integer.parseInt(first.substring(last)) + fork - 1);
    }

    public static synchronized void start() throws Exception {
        if (process != null) return;
        ProcessBuilder b = new ProcessBuilder("bash", "stubs/server/run", "--host", ADDRESS,
                "--users", System.getProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002"),
                "--friends", System.getProperty("standin.friends", "alice:bob"),
                "--box-master", System.getProperty("standin.boxmaster", "")).redirectErrorStream(true)
                .redirectOutput(LOG);
        for (String more : System.getProperty("standin.more", "").split(" ")) if (!more.isEmpty()) b.command().add(more);
        // one on this address left by an earlier test JVM (still going down, or its JVM killed) would hold the ports
        ProcessHandle.allProcesses().filter(p -> (p.info().commandLine().orElse("") + " ").contains("stubserver.StubServer --host " + ADDRESS + " "))
                .forEach(p -> { p.destroyForcibly(); p.onExit().join(); });
        // one stand-in starts at a time: the first makes the certificate (stubs/server/target/stub-data) that all share
        new File("stubs/server/target").mkdirs();
        try (java.nio.channels.FileChannel lock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get("stubs/server/target/start.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE); java.nio.channels.FileLock held = lock.lock()) {
            process = b.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly().onExit().join()));
            long end = System.currentTimeMillis() + 180000;
            while (!new String(java.nio.file.Files.readAllBytes(LOG.toPath())).contains("stand-in server:")) { // it prints this once it listens
                if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stand-in did not start, see " + LOG);
                Thread.sleep(300);
            }
        }
    }

    /** A plain XMPP client of the account (a second app can't run in one JVM); resource null: the server's pick. */
    public static XMPPTCPConnection client(String user, String password, String resource) throws Exception {
        XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").setHost(ADDRESS)
                .setPort(30148).setUsernameAndPassword(user, String.format("%032x", new java.math.BigInteger(1,
                        java.security.MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")))))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
        XMPPTCPConnection c = new XMPPTCPConnection((resource == null ? b : b.setResource(resource)).build());
        c.setReplyTimeout(30000); // a busy machine is slow to finish TLS
        return c;
    }

    /**
     * The group (an instant room) that the client's account makes as the app does, with the member granted and invited,
     * and its first text.
     */
    public static org.jivesoftware.smackx.muc.MultiUserChat group(XMPPTCPConnection owner, String name, String member, String text) throws Exception {
        org.jivesoftware.smackx.muc.MultiUserChat room = org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(owner)
                .getMultiUserChat(org.jxmpp.jid.impl.JidCreate.entityBareFrom(name + "@conference.localhost"));
        room.create(org.jxmpp.jid.parts.Resourcepart.from(owner.getUser().getLocalpart().toString())).makeInstant();
        room.grantMembership(org.jxmpp.jid.impl.JidCreate.from(member + "@localhost"));
        room.invite(org.jxmpp.jid.impl.JidCreate.entityBareFrom(member + "@localhost"), "");
        room.sendMessage(text);
        return room;
    }

    /** A fresh app from its launcher: consent, intro, the stand-in's address, up to the login form. */
    public static AppDriver loginForm() throws Exception {
        start();
        return new AppDriver().act("start").act("click tvAgree").act("until TransitionActivity").act("click join_server_btn")
                .act("type edit_enterprise_name " + ADDRESS).act("click sure").act("until accountInput");
    }

    /** A fresh app from its launcher: consent, intro, the stand-in's address, then the account's login. */
    public static AppDriver login(String user, String password) throws Exception {
        return loginForm().act("type accountInput " + user).act("type codeInput " + password).act("click check_privacy")
                .act("click realLogin").act("until MainActivity");
    }

    /** Logged in, with the app's security mode on through the phone's own key (the chat screens need it). */
    public static AppDriver secureLogin(String user, String password) throws Exception {
        return login(user, password).act("click akey_dialog_positive").act("until SecuritySettingActivity")
                .act("click \"ASKey\"").act("click \"OK\"").act("back").act("click aukey_online_img");
    }

    /** The last SMS code the stand-in "sent" to phone (it has no SMS gateway: it prints the codes in its log). */
    public static String smsCode(String phone) throws Exception {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\[sms\\] .*for " + phone + "\\b.*: (\\d+)");
        String code = null;
        for (long end = System.currentTimeMillis() + 20000; code == null && System.currentTimeMillis() < end; Thread.sleep(300)) { // the "SMS" takes its time
            for (String line : java.nio.file.Files.readAllLines(LOG.toPath())) {
                java.util.regex.Matcher m = p.matcher(line);
                if (m.find()) code = m.group(1);
            }
        }
        if (code == null) throw new IllegalStateException("no SMS code for " + phone);
        return code;
    }
}
