package stubserver;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.core.bind.handler.BindIQHandler;
import org.apache.vysper.xmpp.protocol.AbstractStanzaHandlerLookup;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's rule on a second login of the same device: the resource a client asks to
 * bind (the app asks for its device id) names the device; a new session of the same account and resource
 * ends the older one with the stream error conflict and a text saying why (RFC 6120 7.7.2.2). Sessions of
 * other resources stay. The new session gets the asked resource when no session holds it (DesktopResources), else while
 * the older one ends a name of Vysper's; this handler runs before Vysper's own.
 * A password changed (XEP-0077, as the app changes it) ends the account's other sessions the same way.
 * A device that its account has not verified yet is refused at binding (TrustedDevices).
 */
public class ResourceConflict extends BindIQHandler {
    /** account/requested resource -> its session. */
    private final Map<String, SessionContext> devices = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    static void install(XMPPServer server) throws Exception {
        Field lookup = DefaultServerRuntimeContext.class.getDeclaredField("stanzaHandlerLookup");
        lookup.setAccessible(true);
        Field dictionaries = AbstractStanzaHandlerLookup.class.getDeclaredField("namespaceDictionaries");
        dictionaries.setAccessible(true);
        ((List<HandlerDictionary>) dictionaries.get(lookup.get(server.getServerRuntimeContext())))
                .add(0, new NamespaceHandlerDictionary(NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND, new ResourceConflict()));
        ((List<HandlerDictionary>) dictionaries.get(lookup.get(server.getServerRuntimeContext())))
                .add(0, new NamespaceHandlerDictionary(NamespaceURIs.JABBER_IQ_REGISTER, new PasswordChange()));
    }

    /** Ends the session with the stream error conflict and its reason. */
    private static void end(SessionContext old, String why) {
        System.out.println("[xmpp] " + old.getInitiatingEntity() + ": " + why);
        old.getResponseWriter().write(ServerErrorResponses.getStreamError(StreamErrorCondition.CONFLICT, "en", why, null));
        // ended a moment later: closed at once, the connection may drop the error before the client reads it
        java.util.concurrent.CompletableFuture.runAsync(() -> old.endSession(SessionContext.SessionTerminationCause.STREAM_ERROR),
                java.util.concurrent.CompletableFuture.delayedExecutor(1, java.util.concurrent.TimeUnit.SECONDS));
    }

    private static class PasswordChange extends org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationHandler {
        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Stanza answer = super.handleSet(stanza, context, session);
            if (session.getState() == SessionState.AUTHENTICATED && answer != null && "result".equals(answer.getAttributeValue("type")))
                for (SessionContext other : context.getResourceRegistry().getSessions(session.getInitiatingEntity().getBareJID()))
                    if (other != session) end(other, "Your password was changed. Log in again.");
            return answer;
        }
    }

    @Override
    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
        String resource = null;
        for (XMLElement bind : stanza.getInnerElements())
            for (XMLElement r : bind.getInnerElementsNamed("resource"))
                for (org.apache.vysper.xml.fragment.XMLText t : r.getInnerTexts()) resource = t.getText();
        String untrusted = TrustedDevices.refusal(session, resource);
        if (untrusted != null)
            return ServerErrorResponses.getStanzaError(StanzaErrorCondition.NOT_AUTHORIZED, stanza, StanzaErrorType.AUTH, untrusted, "en", null);
        if (resource != null && session.getInitiatingEntity() != null) {
            SessionContext old = devices.put(session.getInitiatingEntity().getBareJID() + "/" + resource, session);
            if (old != null && old != session && old.getState() == SessionState.AUTHENTICATED) {
                end(old, "Your account has logged in again on this device.");
            }
        }
        return super.handleSet(stanza, context, session);
    }
}
