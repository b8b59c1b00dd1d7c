package stubserver;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for the server's bots (programs of the server, at NAME@bot.DOMAIN): a bot of the run's --bots answers
 * each text the app sends it with a text of its own that names what it got, as a bot chat message (jive property
 * message.prop.chattype "bot").
 */
final class Bots extends DefaultModule implements Component {
    private static final String PROPS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    private final Publishers publishers;

    Bots(Publishers publishers) {
        this.publishers = publishers;
    }

    @Override
    public String getName() {
        return "bots";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getSubdomain() {
        return "bot";
    }

    @Override
    public StanzaProcessor getStanzaProcessor() {
        return new StanzaProcessor() {
            @Override
            public void processStanza(ServerRuntimeContext c, SessionContext session, Stanza stanza, SessionStateHolder state) {
                Entity to = stanza.getTo(), from = stanza.getFrom() != null ? stanza.getFrom() : session.getInitiatingEntity();
                String nick = to == null || to.getNode() == null ? null : publishers.botNick(to.getNode());
                java.util.List<XMLElement> bodies = stanza.getInnerElementsNamed("body");
                if (nick == null || from == null || !"message".equals(stanza.getName()) || bodies.isEmpty()) return;
                XMLText text = bodies.get(0).getInnerText();
                Map<String, String> p = Map.of("message.prop.chattype", "bot", "message.prop.id", UUID.randomUUID().toString(),
                        "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
                StanzaBuilder b = new StanzaBuilder("message", "jabber:client")
                        .addAttribute("from", new EntityImpl(to.getNode(), to.getDomain(), null).getFullQualifiedName())
                        .addAttribute("to", from.getFullQualifiedName()).addAttribute("type", "chat")
                        .startInnerElement("body", "jabber:client").addText(nick + " got: " + (text == null ? "" : text.getText())).endInnerElement()
                        .startInnerElement("properties", PROPS);
                p.forEach((k, v) -> b.startInnerElement("property", PROPS)
                        .startInnerElement("name", PROPS).addText(k).endInnerElement()
                        .startInnerElement("value", PROPS).addAttribute("type", "string").addText(v).endInnerElement()
                        .endInnerElement());
                try {
                    c.getStanzaRelay().relay(from, b.endInnerElement().build(), new IgnoreFailureStrategy());
                } catch (Exception e) {
                    System.out.println("[bots] answer of " + to + " failed: " + e);
                }
            }

            @Override
            public void processTLSEstablished(SessionContext session, SessionStateHolder state) {
            }
        };
    }
}
