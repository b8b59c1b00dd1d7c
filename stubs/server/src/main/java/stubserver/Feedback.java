package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: its feedback (support) service, answered by the account that the option
 * --feedback-master names (the server's configuration names it too: support_feedback, feedback_master). A feedback
 * message (jive property message.prop.chattype "feedback") to the support user "operator" goes to the master from its
 * writer; the master's feedback message to a writer goes to him from "operator". Per writer the server keeps a session
 * (the writer's account, its last message, whether the AI answers it): feedback-sessions lists them to the master,
 * feedback-ai (session: a writer's name or "all"; open) switches the AI of one session or of all.
 */
final class Feedback {
    static final String[] NAMES = {"feedback-sessions", "feedback-ai"};
    static final String OPERATOR = "operator";
    /** The account that answers feedback; "" when the server offers no feedback service. */
    static volatile String master = "";
    /** Per writer: its session as the master's app reads it (ak.im.module.FeedbackSession's fields). */
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    private Feedback() { }

    /** The answer to request name of user with parameters p; null when the name is not one of these. */
    static MessageLite answer(String name, String user, Map<String, String> p) throws AkIqs.Refused {
        if (!"feedback-sessions".equals(name) && !"feedback-ai".equals(name)) return null;
        if (master.isEmpty() || !master.equals(user)) throw new AkIqs.Refused("not the feedback master");
        if ("feedback-sessions".equals(name)) {
            Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok());
            for (JsonObject s : sessions.values()) b.addItems(s.toString());
            return b.setTotalCount(sessions.size()).build();
        }
        String session = p.getOrDefault("session", "");
        boolean open = Boolean.parseBoolean(p.get("open"));
        if (!"all".equals(session) && !sessions.containsKey(session)) {
            return Akeychat.SetAutoReplyResponse.newBuilder().setResult(AkIqs.fail(1, "no such feedback session")).build();
        }
        for (JsonObject s : sessions.values()) {
            if ("all".equals(session) || session.equals(s.get("sessionId").getAsString())) s.addProperty("is_auto_reply", open);
        }
        return Akeychat.SetAutoReplyResponse.newBuilder().setResult(AkIqs.ok()).build();
    }

    /** Routes the feedback messages between the writers, the support user and the master. */
    static class Router extends XMPPCoreStanzaHandler {
        private final Store store;

        Router(Store store) {
            this.store = store;
        }

        @Override
        public String getName() {
            return "message";
        }

        @Override
        protected boolean verifyType(Stanza stanza) {
            return "message".equals(stanza.getName()) && stanza.getTo() != null && !master.isEmpty()
                    && isFeedback(stanza);
        }

        /** Whether the message's jive property message.prop.chattype is "feedback". */
        private static boolean isFeedback(Stanza stanza) {
            for (org.apache.vysper.xml.fragment.XMLElement props : stanza.getInnerElementsNamed("properties")) {
                for (org.apache.vysper.xml.fragment.XMLElement prop : props.getInnerElementsNamed("property")) {
                    org.apache.vysper.xml.fragment.XMLElement name = prop.getFirstInnerElement();
                    java.util.List<org.apache.vysper.xml.fragment.XMLElement> value = prop.getInnerElementsNamed("value");
                    if (name != null && name.getInnerText() != null && "message.prop.chattype".equals(name.getInnerText().getText())
                            && !value.isEmpty() && value.get(0).getInnerText() != null) {
                        return "feedback".equals(value.get(0).getInnerText().getText());
                    }
                }
            }
            return false;
        }

        @Override
        protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext context, boolean isOutboundStanza, SessionContext session) {
            if (!isOutboundStanza) { // arriving at its receiver's session
                session.getResponseWriter().write(stanza);
                return null;
            }
            String domain = context.getServerEnitity().getDomain();
            Entity sender = session.getInitiatingEntity().getBareJID();
            Entity from = sender, to = stanza.getTo().getBareJID();
            if (master.equals(sender.getNode())) {
                from = new EntityImpl(OPERATOR, domain, null); // the master answers as the support user
            } else if (OPERATOR.equals(to.getNode())) {
                to = new EntityImpl(master, domain, null);
                Store.Account a = store.accounts.get(sender.getNode());
                JsonObject s = sessions.computeIfAbsent(sender.getNode(), k -> new JsonObject());
                s.addProperty("sessionId", sender.getNode());
                s.addProperty("akeyId", sender.getNode());
                s.addProperty("nickName", a == null || a.nickname.isEmpty() ? sender.getNode() : a.nickname);
                s.addProperty("phone", a == null ? "" : a.phone);
                if (!s.has("is_auto_reply")) s.addProperty("is_auto_reply", false);
            }
            try {
                context.getStanzaRelay().relay(to, StanzaBuilder.createForwardStanza(stanza, from, to), new IgnoreFailureStrategy());
            } catch (Exception e) {
                System.out.println("[feedback] message to " + to + " failed: " + e);
            }
            return null;
        }
    }
}
