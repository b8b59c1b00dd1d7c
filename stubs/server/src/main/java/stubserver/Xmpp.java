/*
 * Builds and starts an embedded Vysper XMPP server whose logins and account changes read and write
 * the shared Store, then gives the Store's group, call and notice helpers this server's roster
 * manager, conference and a way to send messages from the domain. The constructor's order matters:
 * the server is started before ResourceConflict and Notices are installed on it, and
 * store.groupIqs and store.calls are set before AkIqModule hands the Store to its handlers. An IQ
 * in an ak:iq:NAME namespace is Base64-decoded and passed by name, with the sender's node, to
 * AkIqs.answer; the reply is a Base64 result, or an error whose text is a JSON description. A
 * message to the bare domain carrying the jive property mcu_call goes to Calls.mcuLine. A chat
 * message with a message.prop.id gets a message-ack when its handling returns no stanza. Private
 * XML and group bookmarks share one static in-memory map, keyed by bare JID, element name and
 * namespace.
 */
package stubserver;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.storage.InMemoryOccupantStorageProvider;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.storage.InMemoryRoomStorageProvider;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0202_entity_time.EntityTimeModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: its XMPP side, an Apache Vysper server on a loopback address (SASL PLAIN over
 * STARTTLS with the stand-in's own certificate). Vysper keeps rosters, the groups (multi-user chat at
 * conference.DOMAIN), the offline messages and the server time; the accounts are the store's; the
 * app's own IQs (ak:iq:NAME) are answered by AkIqs; private XML (the app's group bookmarks) is kept here; a
 * one-to-one message is acknowledged to its sender.
 */
public class Xmpp {
    private final XMPPServer server;
    private final Store store;
    private final Conference conference = new Conference("groups");
    private final MemoryRosterManager rosters = new MemoryRosterManager();
    private final Notices notices;

    public Xmpp(Store store, String domain, String host, int port, File keystore, String keystorePassword) throws Exception {
        this.store = store;
        server = new XMPPServer(domain);
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(new Accounts());
        registry.add(rosters);
        registry.add(new MemoryOfflineStorageProvider());
        registry.add(new InMemoryRoomStorageProvider());
        registry.add(new InMemoryOccupantStorageProvider());
        server.setStorageProviderRegistry(registry);
        server.setTLSCertificateInfo(keystore, keystorePassword);
        // Vysper 0.7 keeps its own PLAIN first and only adds to the list: the store's login takes its place
        java.lang.reflect.Field mechanisms = XMPPServer.class.getDeclaredField("saslMechanisms");
        mechanisms.setAccessible(true);
        ((List<?>) mechanisms.get(server)).clear();
        server.setSASLMechanisms(java.util.Collections.singletonList(new PhoneLogin(store)));
        server.addEndpoint(new LoopbackEndpoint(host, port));
        server.start();
        ResourceConflict.install(server); // a second login of the same device ends the first
        notices = Notices.install(server.getServerRuntimeContext(), rosters); // friend and group-join requests as notices
        store.groupIqs = new GroupIqs(store, conference, notices, domain);
        store.groupIqs.send = this::sendFromServer; // a group's changed setting goes to its members
        store.notify = notices::notice;
        server.addModule(new EntityTimeModule());
        server.addModule(new XmppPingModule());
        server.addModule(new org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule()); // password change (XEP-0077)
        MUCModule muc = new MUCModule("conference", conference);
        server.addModule(muc);
        Rooms.install(muc, conference, store); // rooms made as XEP-0045 says (status 201, owner's configuration)
        server.addModule(new Bots(store.publishers)); // the bots' answers (bot.DOMAIN)
        store.calls = new Calls(store, this::resourcesOf);
        store.calls.setSender(this::sendFromServer);
        server.addModule(new AkIqModule(new AkIqs(store, new AkIqs.Sessions() {
            @Override
            public List<String> resourcesOf(String username) {
                return Xmpp.this.resourcesOf(username);
            }

            @Override
            public void send(String username, Map<String, String> properties) {
                sendFromServer(username, properties, true); // a recall waits for a receiver who is away, as messages do
            }

            @Override
            public void befriend(String a, String b) throws Exception {
                Xmpp.this.befriend(a, b);
            }

            @Override
            public void end(String username, String resource) {
                org.apache.vysper.xmpp.server.SessionContext session = server.getServerRuntimeContext().getResourceRegistry().getSessionContext(resource);
                if (session != null) session.endSession(org.apache.vysper.xmpp.server.SessionContext.SessionTerminationCause.CONNECTION_ABORT);
            }

            @Override
            public List<AkIqs.GroupInfo> groups() {
                List<AkIqs.GroupInfo> list = new ArrayList<>();
                for (Room r : conference.getAllRooms()) {
                    list.add(new AkIqs.GroupInfo(r.getJID().getFullQualifiedName(), r.getName() == null ? r.getJID().getNode() : r.getName(),
                            r.getOccupantCount(),
                            r.isRoomType(RoomType.Public)));
                }
                return list;
            }
        })));
    }

    public void stop() {
        server.stop();
    }

    /** Makes two accounts friends: each is in the other's roster (with no name of its own), subscribed both ways. */
    public void befriend(String a, String b) throws Exception {
        String domain = server.getServerRuntimeContext().getServerEnitity().getDomain();
        EntityImpl ja = new EntityImpl(a, domain, null), jb = new EntityImpl(b, domain, null);
        rosters.addContact(ja, new org.apache.vysper.xmpp.modules.roster.RosterItem(jb, null, org.apache.vysper.xmpp.modules.roster.SubscriptionType.BOTH, null));
        rosters.addContact(jb, new org.apache.vysper.xmpp.modules.roster.RosterItem(ja, null, org.apache.vysper.xmpp.modules.roster.SubscriptionType.BOTH, null));
        for (EntityImpl[] p : new EntityImpl[][]{{ja, jb}, {jb, ja}}) // the sessions online take the new contact (roster push)
            for (String r : resourcesOf(p[0].getNode()))
                server.getServerRuntimeContext().getStanzaRelay().relay(new EntityImpl(p[0], r), org.apache.vysper.xmpp.modules.roster.RosterStanzaUtils.createRosterItemPushIQ(
                        new EntityImpl(p[0], r), "push" + System.nanoTime(), rosters.getContact(p[0], p[1])), new org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy());
    }

    /** A message of the server (from its domain) to user, of type normal with these jive properties. */
    private void sendFromServer(String username, Map<String, String> properties) {
        sendFromServer(username, properties, false);
    }

    /** The same; kept: the offline store keeps it for a user who is away (it keeps message stanzas only). */
    private void sendFromServer(String username, Map<String, String> properties, boolean kept) {
        ServerRuntimeContext c = server.getServerRuntimeContext();
        Entity to = new EntityImpl(username, c.getServerEnitity().getDomain(), null);
        try {
            Stanza message = McuLegHandler.message(c.getServerEnitity(), to, properties);
            c.getStanzaRelay().relay(to, kept ? new org.apache.vysper.xmpp.stanza.MessageStanza(message) : message,
                    new org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy());
        } catch (Exception e) {
            System.out.println("[xmpp] message to " + username + " failed: " + e);
        }
    }

    /**
     * A SIP line of a conference member to the MCU: a message to the server's domain with the jive
     * properties ak_sip ("INVITE|BYE|CANCEL CALLID") and mcu_call; the answer line (see Calls.mcuLine)
     * goes back to the sender from the domain.
     */
    private static class McuLegHandler extends org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler {
        private static final String PROPS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
        private final Store store;

        McuLegHandler(Store store) {
            this.store = store;
        }

        @Override
        public String getName() {
            return "message";
        }

        @Override
        protected boolean verifyType(Stanza stanza) {
            return "message".equals(stanza.getName()) && stanza.getTo() != null && stanza.getTo().getNode() == null
                    && properties(stanza).containsKey("mcu_call");
        }

        @Override
        protected Stanza executeCore(org.apache.vysper.xmpp.stanza.XMPPCoreStanza stanza, ServerRuntimeContext context,
                                     boolean isOutboundStanza, SessionContext session) {
            Map<String, String> p = properties(stanza);
            Entity from = session.getInitiatingEntity();
            String answer = store.calls.mcuLine(from.getNode(), p.get("mcu_call"), p.getOrDefault("ak_sip", ""));
            if (answer == null) return null;
            return message(context.getServerEnitity(), stanza.getFrom() != null ? stanza.getFrom() : from,
                    Map.of("ak_sip", answer, "mcu_call", p.get("mcu_call")));
        }

        static Map<String, String> properties(Stanza stanza) {
            Map<String, String> m = new java.util.HashMap<>();
            for (XMLElement props : stanza.getInnerElementsNamed("properties")) {
                if (!PROPS.equals(props.getNamespaceURI())) continue;
                for (XMLElement prop : props.getInnerElementsNamed("property")) {
                    XMLElement name = prop.getFirstInnerElement();
                    List<XMLElement> value = prop.getInnerElementsNamed("value");
                    if (name == null || value.isEmpty()) continue;
                    XMLText n = name.getInnerText();
                    XMLText v = value.get(0).getInnerText();
                    if (n != null) m.put(n.getText(), v == null ? "" : v.getText());
                }
            }
            return m;
        }

        static Stanza message(Entity from, Entity to, Map<String, String> properties) {
            StanzaBuilder b = new StanzaBuilder("message", "jabber:client").addAttribute("from", from.getFullQualifiedName())
                    .addAttribute("to", to.getFullQualifiedName()).addAttribute("type", "normal")
                    .startInnerElement("properties", PROPS);
            properties.forEach((k, v) -> b.startInnerElement("property", PROPS)
                    .startInnerElement("name", PROPS).addText(k).endInnerElement()
                    .startInnerElement("value", PROPS).addAttribute("type", "string").addText(v).endInnerElement()
                    .endInnerElement());
            return b.endInnerElement().build();
        }
    }

    /** Vysper's message handling; a one-to-one app message (its id the jive property message.prop.id) taken from its sender is acknowledged to him: message-ack. */
    private static class AckingMessageHandler extends org.apache.vysper.xmpp.modules.core.base.handler.MessageHandler {
        @Override
        protected boolean verifyType(Stanza stanza) {
            return super.verifyType(stanza) && "chat".equals(stanza.getAttributeValue("type"));
        }

        @Override
        protected Stanza executeCore(org.apache.vysper.xmpp.stanza.XMPPCoreStanza stanza, ServerRuntimeContext context,
                                     boolean isOutboundStanza, SessionContext session) {
            Stanza relayed = super.executeCore(stanza, context, isOutboundStanza, session);
            String id = McuLegHandler.properties(stanza).get("message.prop.id");
            if (!isOutboundStanza || relayed != null || id == null) return relayed;
            return McuLegHandler.message(context.getServerEnitity(), session.getInitiatingEntity(),
                    Map.of("message.prop.ctrl.msgtype", "message-ack", "message.prop.id", id));
        }
    }

    private List<String> resourcesOf(String username) {
        ServerRuntimeContext c = server.getServerRuntimeContext();
        return c.getResourceRegistry().getBoundResources(new EntityImpl(username, c.getServerEnitity().getDomain(), null), false);
    }

    /** A user's card (vcard-temp): the nickname of the account (the app sets it with its own request, user-public-set), and to the account itself and its friends its phone. */
    private static class CardHandler extends DefaultIQHandler {
        private final Store store;

        CardHandler(Store store) {
            this.store = store;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, "vcard-temp");
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            Entity who = stanza.getTo() != null ? stanza.getTo() : session.getInitiatingEntity();
            Store.Account a = store.accounts.get(who.getNode());
            StanzaBuilder b = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), a == null ? IQStanzaType.ERROR : IQStanzaType.RESULT, stanza.getID())
                    .startInnerElement("vCard", "vcard-temp");
            if (a != null) b.startInnerElement("NICKNAME", "vcard-temp").addText(a.nickname).endInnerElement();
            if (a != null && !a.phone.isEmpty() && (a.username.equals(session.getInitiatingEntity().getNode()) || friends(context, session.getInitiatingEntity(), who))) // the phone, to oneself and friends
                b.startInnerElement("TEL", "vcard-temp").startInnerElement("HOME", "vcard-temp").endInnerElement().startInnerElement("CELL", "vcard-temp").endInnerElement()
                        .startInnerElement("NUMBER", "vcard-temp").addText(a.phone).endInnerElement().endInnerElement();
            return b.endInnerElement().build();
        }

        private static boolean friends(ServerRuntimeContext context, Entity me, Entity who) {
            try {
                org.apache.vysper.xmpp.modules.roster.RosterItem i = ((org.apache.vysper.xmpp.modules.roster.persistence.RosterManager) context.getStorageProvider(org.apache.vysper.xmpp.modules.roster.persistence.RosterManager.class)).getContact(me.getBareJID(), who.getBareJID());
                return i != null && i.hasFrom() && i.hasTo();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** The accounts of the store: the password is the MD5 that the app sends. */
    private class Accounts implements UserAuthorization, AccountManagement {
        @Override
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return verifyCredentials(jid.getNode(), password, credentials);
        }

        @Override
        public boolean verifyCredentials(String username, String password, Object credentials) {
            String name = username.contains("@") ? username.substring(0, username.indexOf('@')) : username;
            Store.Account a = store.accounts.get(name);
            return a != null && a.password.equals(password);
        }

        @Override
        public void addUser(Entity entity, String password) throws AccountCreationException {
            if (!store.addAccount(entity.getNode(), password, null)) throw new AccountCreationException("taken: " + entity);
        }

        @Override
        public void changePassword(Entity entity, String password) throws AccountCreationException {
            Store.Account a = store.accounts.get(entity.getNode());
            if (a == null) throw new AccountCreationException("no such account: " + entity);
            a.password = Store.isMd5(password) ? password : Store.md5(password);
        }

        @Override
        public boolean verifyAccountExists(Entity entity) {
            return store.accounts.containsKey(entity.getNode());
        }
    }

    /**
     * Private XML storage (XEP-0049) in memory: where the app keeps its group bookmarks. (Vysper's own
     * handler answers an empty get without the query element, which Smack can't read.)
     */
    private static class PrivateDataHandler extends DefaultIQHandler {
        private static final String NS = "jabber:iq:private";
        private static final Map<String, XMLElement> data = new ConcurrentHashMap<>();

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NS);
        }

        private static String key(SessionContext session, XMLElement e) {
            return session.getInitiatingEntity().getBareJID().getFullQualifiedName() + "|" + e.getName() + "|" + e.getNamespaceURI();
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            StanzaBuilder b = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID())
                    .startInnerElement("query", NS);
            for (XMLElement asked : stanza.getFirstInnerElement().getInnerElements()) {
                XMLElement kept = data.get(key(session, asked));
                b.addPreparedElement(kept != null ? kept : asked);
            }
            return b.endInnerElement().build();
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            for (XMLElement e : stanza.getFirstInnerElement().getInnerElements()) data.put(key(session, e), e);
            return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID()).build();
        }
    }

    /** The server makes a member of a group (Rooms), or renames it (GroupIqs): the room (named) joins the user's group bookmarks (jid: his bare JID). */
    static void bookmark(String jid, String room, String name) {
        String key = jid + "|storage|storage:bookmarks";
        XMLElement kept = PrivateDataHandler.data.get(key);
        List<org.apache.vysper.xml.fragment.XMLFragment> rooms = new ArrayList<>(kept == null ? List.of() : kept.getInnerFragments());
        rooms.removeIf(f -> f instanceof XMLElement && room.equals(((XMLElement) f).getAttributeValue("jid")));
        rooms.add(new XMLElement("storage:bookmarks", "conference", null, List.of(new org.apache.vysper.xml.fragment.Attribute("jid", room),
                new org.apache.vysper.xml.fragment.Attribute("name", name == null ? room.split("@")[0] : name),
                new org.apache.vysper.xml.fragment.Attribute("autojoin", "true")), List.of()));
        PrivateDataHandler.data.put(key, new XMLElement("storage:bookmarks", "storage", null, List.of(), rooms));
    }

    /** The group is gone (Rooms): the room leaves the user's group bookmarks. */
    static void unbookmark(String jid, String room) {
        String key = jid + "|storage|storage:bookmarks";
        XMLElement kept = PrivateDataHandler.data.get(key);
        if (kept == null) return;
        List<org.apache.vysper.xml.fragment.XMLFragment> rooms = new ArrayList<>(kept.getInnerFragments());
        rooms.removeIf(f -> f instanceof XMLElement && room.equals(((XMLElement) f).getAttributeValue("jid")));
        PrivateDataHandler.data.put(key, new XMLElement("storage:bookmarks", "storage", null, List.of(), rooms));
    }

    /** Vysper's TCP endpoint, bound to the loopback address only; stanzas are encoded with an encoder of the writing thread. */
    private static class LoopbackEndpoint implements Endpoint {
        private static final ThreadLocal<java.nio.charset.CharsetEncoder> UTF8 = ThreadLocal.withInitial(java.nio.charset.StandardCharsets.UTF_8::newEncoder);
        private final String host;
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        LoopbackEndpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws java.io.IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
                @Override
                public org.apache.mina.filter.codec.ProtocolEncoder getEncoder(org.apache.mina.core.session.IoSession session) {
                    return new org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder() {
                        @Override
                        public java.nio.charset.CharsetEncoder getSessionEncoder() {
                            return UTF8.get(); // Vysper's own is one encoder for all sessions, which two writing threads break
                        }
                    };
                }
            }));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter adapter = new DesktopResources.Handler();
            adapter.setServerRuntimeContext(context);
            acceptor.setHandler(adapter);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(host, port));
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    /** One handler per app IQ name: &lt;query xmlns="ak:iq:NAME"&gt;Base64&lt;/query&gt;. */
    private static class AkIqModule extends DefaultModule {
        private final AkIqs iqs;

        AkIqModule(AkIqs iqs) {
            this.iqs = iqs;
        }

        @Override
        public String getName() {
            return "app IQs and private storage";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
            dictionary.add(new NamespaceHandlerDictionary(PrivateDataHandler.NS, new PrivateDataHandler()));
            dictionary.add(new NamespaceHandlerDictionary("vcard-temp", new CardHandler(iqs.store)));
            for (String name : AkIqs.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Calls.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            dictionary.add(new org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary(new McuLegHandler(iqs.store)));
            dictionary.add(new org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary(new Feedback.Router(iqs.store)));
            dictionary.add(new org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary(new AckingMessageHandler()));
            for (String name : Feedback.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : GroupTasks.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : SettingsIqs.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Publishers.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : GroupIqs.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Keys.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Complaints.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Miyun.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Emoticons.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Translations.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
            for (String name : Receipts.NAMES) dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            for (String name : Departments.NAMES) {
                dictionary.add(new NamespaceHandlerDictionary("ak:iq:" + name, new AkIqHandler(iqs, name)));
            }
        }
    }

    private static class AkIqHandler extends DefaultIQHandler {
        private final AkIqs iqs;
        private final String name;
        private final String namespace;

        AkIqHandler(AkIqs iqs, String name) {
            this.iqs = iqs;
            this.name = name;
            this.namespace = "ak:iq:" + name;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, namespace);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return handle(stanza, session);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
            return handle(stanza, session);
        }

        private Stanza handle(IQStanza stanza, SessionContext session) {
            Entity from = session.getInitiatingEntity();
            XMLText text = stanza.getFirstInnerElement().getInnerText();
            String b64 = text == null ? "" : text.getText().trim();
            StanzaBuilder reply;
            try {
                byte[] answer = iqs.answer(name, from.getNode(), Base64.getMimeDecoder().decode(b64));
                reply = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID())
                        .startInnerElement("query", namespace);
                if (answer.length > 0) reply.addText(Base64.getEncoder().encodeToString(answer));
                reply.endInnerElement();
            } catch (Exception e) {
                String d = e instanceof AkIqs.Refused ? e.getMessage() : "bad request: " + e;
                com.google.gson.JsonObject j = new com.google.gson.JsonObject();
                j.addProperty("description", d);
                reply = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.ERROR, stanza.getID())
                        .startInnerElement("error", "jabber:client").addAttribute("type", "cancel")
                        .startInnerElement("undefined-condition", "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement()
                        .startInnerElement("text", "urn:ietf:params:xml:ns:xmpp-stanzas").addText(j.toString()).endInnerElement()
                        .endInnerElement();
            }
            return reply.build();
        }
    }
}
