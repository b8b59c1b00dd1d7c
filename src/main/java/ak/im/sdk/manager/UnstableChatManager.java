package ak.im.sdk.manager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import ak.im.utils.Log;

/**
 * The unstable (one-off) chat: a chat between two users that lives only while both keep it open.
 * Its control operations (invite, accept, heart beat, config, hang up, destroy) travel as control
 * messages carrying the chat id and its owner, the user who opened it.
 */
public class UnstableChatManager {
    private static final String TAG = "UnstableChatManager";
    private static final UnstableChatManager instance = new UnstableChatManager();

    private volatile String mActiveUnstableChatID;
    private volatile String mActiveUnstableChatJID;
    private volatile String owner;

    public static UnstableChatManager getIntance() {
        return instance;
    }

    public String getmActiveUnstableChatID() {
        return mActiveUnstableChatID;
    }

    /** The owner (opener) of the chat between the two users: the key of its session. */
    public String getUnstableChatOwner(String myJid, String remoteJid) {
        return owner != null ? owner : myJid;
    }

    /** Sends one control operation of the chat chatId from one user to the other. */
    public void sendUnstableChatOperation(String op, String from, String to, String chatId) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null || to == null) return;
        if ("invite".equals(op)) {
            mActiveUnstableChatID = chatId;
            mActiveUnstableChatJID = to;
            owner = from;
        }
        try {
            Message m = new Message(UserManager.getEntityJid(to), Message.Type.chat);
            MessageManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(m, "message.prop.ctrl.msgtype", "unstablechat_" + op);
            MessageManager.addProperty(m, "message.prop.chattype", "unstable");
            MessageManager.addProperty(m, "message.prop.unstable.sessionid", chatId);
            MessageManager.addProperty(m, "message.prop.unstablechatowner", owner);
            conn.sendStanza(m);
        } catch (Exception e) {
            Log.w(TAG, "unstable chat " + op + " not sent," + e.getMessage());
        }
        if ("hangup".equals(op) || "destroy".equals(op)) {
            mActiveUnstableChatID = null;
            mActiveUnstableChatJID = null;
            owner = null;
        }
    }
}
