package stubserver;

import org.apache.vysper.xmpp.server.SessionContext;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's trusted devices at login. An account named with --untrusted logs in only on the
 * devices it verified (the device is the resource its client binds, the app's device id): a new device is refused
 * at binding with "19:" and a code "sent" to the account's phone (on the console, as Store.newPending does: there is
 * no SMS gateway). The login that gives that code in the password's place (its MD5, as a code login does) makes its
 * device trusted; a login giving neither the password nor that code while it waits is refused with "20:".
 */
public final class TrustedDevices {
    /** The accounts whose new devices need the code (--untrusted). */
    static final Set<String> untrusted = ConcurrentHashMap.newKeySet();
    /** account -> its verified devices. */
    private static final Map<String, Set<String>> trusted = new ConcurrentHashMap<>();
    /** account -> the MD5 of the code sent for its new device, until used. */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private TrustedDevices() { }

    /** After the SASL success of account a: whether it gave the code sent for a new device. */
    static void loggedIn(SessionContext session, Store.Account a, boolean byTrustCode) {
        session.putAttribute("trust-account", a);
        session.putAttribute("trust-by-code", byTrustCode);
    }

    /** At binding the device resource: null when it may bind (a device verified now is trusted), else the refusal text. */
    static String refusal(SessionContext session, String resource) {
        Store.Account a = (Store.Account) session.getAttribute("trust-account");
        if (a == null || resource == null || !untrusted.contains(a.username)) return null;
        Set<String> devices = trusted.computeIfAbsent(a.username, k -> ConcurrentHashMap.newKeySet());
        if (devices.contains(resource)) return null;
        if (Boolean.TRUE.equals(session.getAttribute("trust-by-code"))) {
            devices.add(resource);
            System.out.println("[login] " + a.username + " trusts the device " + resource);
            return null;
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(a.username, Store.md5(code));
        System.out.println("[sms] device code for " + a.phone + " (" + a.username + ", device " + resource + "): " + code);
        return "19:A code was sent to your phone " + a.phone + ". Enter it to trust this device.";
    }
}
