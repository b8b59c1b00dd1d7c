package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the app's server: the data it keeps (in memory, for as long as it runs). Accounts are
 * also handed to the XMPP server (through the listener), which keeps the rosters and the messages.
 */
public class Store {
    /** One account. password is what the app sends at login: the MD5 (lower-case hex) of the password. */
    public static class Account {
        public String username;
        public String password;
        public String nickname = "";
        public String phone = "";
        public String email = "";
        public final Map<String, String> publicInfo = new ConcurrentHashMap<>();
        public final Map<String, String> privateSettings = new ConcurrentHashMap<>();
        public final Map<String, String> groupAliases = new ConcurrentHashMap<>();
        public long versionCode = 1;
        public String opToken;
        public String cancelReason;
        public long cancelTime;
    }

    /** A sign-up or reset request, waiting for its SMS code. */
    public static class Pending {
        public String reqId;
        public String phone;
        public String code;
        public boolean verified;
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /** Sends a notice to a user as the server's notification account (set by the XMPP side). */
    public volatile java.util.function.BiConsumer<String, com.google.gson.JsonObject> notify = (user, notice) -> { };
    /** The access tokens of the app's REST calls: token -> user it was handed to at login. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Sign-ins of group members: room -> user -> sign-in times (ms). */
    public final Map<String, Map<String, List<Long>>> signIns = new ConcurrentHashMap<>();
    /** The calls and conferences (made by the XMPP side, which carries their signalling). */
    public volatile Calls calls;
    /** The groups' settings and join requests (made by the XMPP side, which holds the rooms). */
    volatile GroupIqs groupIqs;
    /** The channels and bots, and who follows them. */
    final Publishers publishers = new Publishers();
    /** The organisation tree: departments and who is in which. */
    final Departments departments = new Departments();
    private final SecureRandom random = new SecureRandom();
    private Consumer<Account> onNewAccount = a -> { };

    public void setOnNewAccount(Consumer<Account> listener) {
        onNewAccount = listener;
    }

    /** Makes an account from a plain password; false when the name is taken. */
    public synchronized boolean addAccount(String username, String plainOrMd5, String phone) {
        if (username == null || username.isEmpty() || accounts.containsKey(username)) return false;
        Account a = new Account();
        a.username = username;
        a.password = isMd5(plainOrMd5) ? plainOrMd5 : md5(plainOrMd5);
        a.nickname = username;
        a.phone = phone == null ? "" : phone;
        accounts.put(username, a);
        onNewAccount.accept(a);
        return true;
    }

    /** The account of a user name, or of a phone number (the app logs in by either). */
    public Account find(String nameOrPhone) {
        if (nameOrPhone == null) return null;
        Account a = accounts.get(nameOrPhone);
        if (a != null) return a;
        for (Account x : accounts.values()) if (nameOrPhone.equals(x.phone)) return x;
        return null;
    }

    public Pending newPending(String phone) {
        Pending p = new Pending();
        p.reqId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        p.phone = phone;
        p.code = String.format("%06d", random.nextInt(1000000));
        pending.put(p.reqId, p);
        // no SMS gateway on this machine: the code is shown on the server's console
        System.out.println("[sms] code for " + phone + " (request " + p.reqId + "): " + p.code);
        return p;
    }

    public String token() {
        return new BigInteger(128, random).toString(16);
    }

    public void signIn(String room, String user, long time) {
        signIns.computeIfAbsent(room, r -> new ConcurrentHashMap<>())
                .computeIfAbsent(user, u -> new ArrayList<>()).add(time);
    }

    static boolean isMd5(String s) {
        return s != null && s.matches("[0-9a-f]{32}");
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
