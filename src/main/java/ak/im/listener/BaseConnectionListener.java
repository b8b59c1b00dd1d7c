package ak.im.listener;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * A connection listener that sees each authenticated XMPP session as a new connection. A resumed
 * stream is the same session and is not reported again.
 */
public abstract class BaseConnectionListener extends AbstractConnectionListener {

    public abstract void newConnection(XMPPConnection connection);

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        if (!resumed) newConnection(connection);
    }
}
