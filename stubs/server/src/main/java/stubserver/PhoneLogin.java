package stubserver;

import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's login (SASL PLAIN): the user is an account name or its phone number;
 * the password is the MD5 of the account's password, or of an SMS code. A phone number with an empty
 * password asks for a login code: the server "sends" it (on its console, as Store.newPending does: there is no SMS gateway) and
 * answers "41:" (code sent), to a phone with no account too: its login by the code makes the account. The session is the account's, whichever name it logged in by. The code sent for a new
 * device (TrustedDevices) is taken in the password's place too.
 */
public class PhoneLogin implements SASLMechanism {
    private static final String NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private final Store store;
    /** phone -> the MD5 of the login code sent to it, until used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public PhoneLogin(Store store) {
        this.store = store;
    }

    @Override
    public String getName() {
        return "PLAIN";
    }

    @Override
    public Stanza started(SessionContext session, SessionStateHolder state, Stanza auth) {
        if (auth.getInnerTexts().isEmpty()) return failure("malformed-request", null);
        String[] p = new String(Base64.getMimeDecoder().decode(auth.getInnerTexts().get(0).getText()), StandardCharsets.UTF_8)
                .split("\u0000", -1);
        if (p.length != 3) return failure("malformed-request", null);
        String user = p[1].contains("@") ? p[1].substring(0, p[1].indexOf('@')) : p[1];
        Store.Account a = store.find(user);
        if (a == null && !p[2].isEmpty() && p[2].equals(codes.get(user)) && store.addAccount(user.replaceAll("[^0-9A-Za-z]", ""), store.token(), user))
            a = store.find(user); // a new phone's code login is its sign-up: its account, named by the phone's digits
        System.out.println("[login] " + user + (a == null ? (p[2].isEmpty() ? ": no account yet" : ": no such account") : p[2].isEmpty() ? ": no password" : ""));
        if (a == null && !(p[2].isEmpty() && user.matches("\\+?[0-9]{4,}"))) return failure("not-authorized", null);
        if (p[2].isEmpty()) {
            if (a != null && !user.equals(a.phone)) return failure("not-authorized", "13:password needed");
            // the login form takes a code of four digits
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(user, Store.md5(code));
            System.out.println("[sms] login code for " + user + ": " + code);
            return failure("not-authorized", "41:code sent");
        }
        boolean byCode = p[2].equals(codes.get(a.phone));
        boolean byTrustCode = p[2].equals(TrustedDevices.codes.get(a.username));
        if (!byCode && !byTrustCode && !a.password.equals(p[2]))
            return failure("not-authorized", TrustedDevices.codes.containsKey(a.username) ? "20:wrong code" : null);
        if (byCode) codes.remove(a.phone);
        if (byTrustCode) TrustedDevices.codes.remove(a.username);
        TrustedDevices.loggedIn(session, a, byTrustCode);
        session.setInitiatingEntity(EntityImpl.parseUnchecked(a.username + "@" + session.getServerJID().getDomain()));
        state.setState(SessionState.AUTHENTICATED);
        return new StanzaBuilder("success", NS).build();
    }

    private static Stanza failure(String condition, String text) {
        StanzaBuilder b = new StanzaBuilder("failure", NS);
        b.startInnerElement(condition, NS).endInnerElement();
        if (text != null) b.startInnerElement("text", NS).addText(text).endInnerElement();
        return b.build();
    }
}
