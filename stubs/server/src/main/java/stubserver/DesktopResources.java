package stubserver;

import org.apache.mina.core.session.IoSession;
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.state.resourcebinding.BindException;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.uuid.UUIDGenerator;

import java.lang.reflect.Field;

/**
 * Stand-in for the app's server: the resources of the clients. As the server does, a client is bound with the resource it
 * asks for (PLATFORM.ID: "android.ID", or "desktop.osx|win|lnx...", by which the app tells the account's desktop sessions)
 * while no session holds it; else Vysper names the session itself. A contact's presence names the resource it comes from.
 */
final class DesktopResources {
    private static final ThreadLocal<String> BINDING = new ThreadLocal<>();

    private DesktopResources() { }

    /** Vysper's TCP handler, whose sessions remember the resource their client asked for; a friend request's note goes to Notices. */
    static class Handler extends XmppIoHandlerAdapter {
        private ServerRuntimeContext context;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            super.setServerRuntimeContext(context);
            this.context = context;
            try {
                ResourceRegistry registry = context.getResourceRegistry();
                Field f = ResourceRegistry.class.getDeclaredField("resourceIdGenerator");
                f.setAccessible(true);
                UUIDGenerator own = (UUIDGenerator) f.get(registry);
                f.set(registry, (UUIDGenerator) () -> {
                    String asked = BINDING.get();
                    return asked != null && registry.getSessionContext(asked) == null ? asked : own.create();
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void sessionCreated(IoSession io) {
            SessionStateHolder state = new SessionStateHolder();
            io.setAttribute(ATTRIBUTE_VYSPER_SESSION, new Session(context, state, io));
            io.setAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER, state);
        }

        @Override
        public void messageReceived(IoSession io, Object message) throws Exception {
            if (message instanceof Stanza && "iq".equals(((Stanza) message).getName())) {
                XMLElement bind = ((Stanza) message).getFirstInnerElement();
                if (bind != null && "bind".equals(bind.getName())) {
                    for (XMLElement r : bind.getInnerElementsNamed("resource")) {
                        if (r.getInnerText() != null) ((Session) io.getAttribute(ATTRIBUTE_VYSPER_SESSION)).asked = r.getInnerText().getText().trim();
                    }
                }
            }
            if (message instanceof Stanza && "presence".equals(((Stanza) message).getName()) && "subscribe".equals(((Stanza) message).getAttributeValue("type")))
                Notices.sent((Stanza) message, ((Session) io.getAttribute(ATTRIBUTE_VYSPER_SESSION)).getInitiatingEntity()); // a friend request's note
            super.messageReceived(io, message);
        }
    }

    private static class Session extends MinaBackedSessionContext {
        volatile String asked;

        Session(ServerRuntimeContext context, SessionStateHolder state, IoSession io) {
            super(context, state, io);
        }

        /**
         * Vysper answers a presence probe from the contact's bare JID; as a server does, the answer comes from each
         * of the contact's resources that are available (the app reads a contact's devices from them).
         */
        @Override
        public void write(Stanza stanza) {
            org.apache.vysper.xmpp.addressing.Entity from = stanza.getFrom();
            if ("presence".equals(stanza.getName()) && stanza.getAttributeValue("type") == null && from != null
                    && from.getNode() != null && from.getResource() == null) {
                java.util.List<String> resources = getServerRuntimeContext().getResourceRegistry().getAvailableResources(from);
                for (String r : resources)
                    super.write(org.apache.vysper.xmpp.stanza.StanzaBuilder.createForwardStanza(stanza,
                            new org.apache.vysper.xmpp.addressing.EntityImpl(from, r), null));
                if (!resources.isEmpty()) return;
            }
            super.write(stanza);
        }

        @Override
        public String bindResource() throws BindException {
            BINDING.set(asked);
            try {
                return super.bindResource();
            } finally {
                BINDING.remove();
            }
        }
    }
}
