package ak.im.sdk.manager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.List;

import ak.im.utils.Log;

/**
 * Keeps the message stanzas that could not be sent and sends them again once the session is back.
 */
public class MessageReliabilityManager {
    private static final MessageReliabilityManager instance = new MessageReliabilityManager();
    private final List<Message> offline = new ArrayList<>();

    public static MessageReliabilityManager getInstance() {
        return instance;
    }

    public void addOFFLineMessage(Message message) {
        addOFFLineMessage(message, true);
    }

    /** built tells whether the stanza was complete (it failed while sending, not while being built). */
    public synchronized void addOFFLineMessage(Message message, boolean built) {
        if (message == null || !built) return;
        offline.add(message);
    }

    /** Sends the kept stanzas on the connection that has just logged in. */
    public void resendOfflineMessages(XMPPConnection connection) {
        List<Message> pending;
        synchronized (this) {
            pending = new ArrayList<>(offline);
            offline.clear();
        }
        for (Message m : pending) {
            try {
                connection.sendStanza(m);
            } catch (Exception e) {
                Log.w("MessageReliabilityManager", "resend failed," + e.getMessage());
                addOFFLineMessage(m, true);
            }
        }
    }
}
