package stubserver;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.modules.extension.xep0049_privatedata.PrivateDataPersistenceManager;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0049_privatedata.PrivateDataModule;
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
 * Stand-in for the app's server: its XMPP side, an Apache Vysper server on 127.0.0.1 (SASL PLAIN over
 * STARTTLS with the stand-in's own certificate). Vysper keeps rosters, private XML (the app's group
 * bookmarks), the offline messages and the server time; the accounts are the store's; the app's own
 * IQs (ak:iq:NAME) are answered by AkIqs.
 */
public class Xmpp {
    private final XMPPServer server;
    private final Store store;

    public Xmpp(Store store, String domain, int port, File keystore, String keystorePassword) throws Exception {
        this.store = store;
        server = new XMPPServer(domain);
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(new Accounts());
        registry.add(new MemoryRosterManager());
        registry.add(new MemoryOfflineStorageProvider());
        registry.add(new PrivateData());
        server.setStorageProviderRegistry(registry);
        server.setTLSCertificateInfo(keystore, keystorePassword);
        server.addEndpoint(new LoopbackEndpoint(port));
        server.start();
        server.addModule(new PrivateDataModule());
        server.addModule(new EntityTimeModule());
        server.addModule(new XmppPingModule());
        server.addModule(new AkIqModule(new AkIqs(store, this::resourcesOf)));
    }

    public void stop() {
        server.stop();
    }

    private List<String> resourcesOf(String username) {
        ServerRuntimeContext c = server.getServerRuntimeContext();
        return c.getResourceRegistry().getBoundResources(new EntityImpl(username, c.getServerEnitity().getDomain(), null), false);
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

    /** Private XML storage (XEP-0049) in memory: where the app keeps its group bookmarks. */
    private static class PrivateData implements PrivateDataPersistenceManager {
        private final Map<String, String> data = new ConcurrentHashMap<>();

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public String getPrivateData(Entity entity, String key) {
            return data.get(entity.getBareJID().getFullQualifiedName() + "|" + key);
        }

        @Override
        public boolean setPrivateData(Entity entity, String key, String xml) {
            data.put(entity.getBareJID().getFullQualifiedName() + "|" + key, xml);
            return true;
        }
    }

    /** Vysper's TCP endpoint, bound to the loopback address only. */
    private static class LoopbackEndpoint implements Endpoint {
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        LoopbackEndpoint(int port) {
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
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
            adapter.setServerRuntimeContext(context);
            acceptor.setHandler(adapter);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", port));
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
            return "app IQs";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
            for (String name : AkIqs.NAMES) {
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
