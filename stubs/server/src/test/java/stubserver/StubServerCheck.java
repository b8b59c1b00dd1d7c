package stubserver;

import com.asim.protobuf.Akeychat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Check of the stand-in of the app's server with a Smack 4.2 client, connected as the app connects
 * (STARTTLS if possible, SASL PLAIN with the MD5 of the password, the certificate trusted through the
 * JVM's trust store): two accounts log in, a message reaches the other account when it logs in and at
 * once, and app IQs are answered from what was sent before.
 */
public class StubServerCheck {
    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        StubServer.Config c = StubServer.parse(new String[]{"--port-base", "25222", "--users", "alice:pw1,bob:pw2",
                "--data", "target/test-data"});
        server = new StubServer(c);
        System.setProperty("javax.net.ssl.trustStore", new File(c.data, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD);
        ProviderManager.addIQProvider("query", "ak:iq:user-public-set", new AkIq.Provider("user-public-set"));
        ProviderManager.addIQProvider("query", "ak:iq:user_search", new AkIq.Provider("user_search"));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static XMPPTCPConnection login(String user, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(25222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build());
        c.connect();
        c.login(user, Store.md5(password));
        assertTrue("TLS in use", c.isSecureConnection());
        return c;
    }

    @Test
    public void loginChatAndAppIq() throws Exception {
        XMPPTCPConnection alice = login("alice", "pw1");
        // bob is not logged in: the server keeps the message until he is
        Message first = new Message(JidCreate.entityBareFrom("bob@localhost"), "hello while away");
        first.setType(Message.Type.chat);
        alice.sendStanza(first);
        Thread.sleep(500);

        XMPPTCPConnection bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(25222).build());
        StanzaCollector inbox = bob.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        bob.connect();
        bob.login("bob", Store.md5("pw2"));
        Message got = inbox.nextResult(5000);
        assertNotNull("offline message delivered at login", got);
        assertEquals("hello while away", got.getBody());

        Message second = new Message(JidCreate.entityBareFrom("bob@localhost"), "hello now");
        second.setType(Message.Type.chat);
        alice.sendStanza(second);
        got = inbox.nextResult(5000);
        assertNotNull("message delivered at once", got);
        assertEquals("hello now", got.getBody());
        assertEquals("alice@localhost", got.getFrom().asBareJid().toString());

        // alice sets her nickname; bob's user search finds her under it
        Akeychat.ParamRequest set = Akeychat.ParamRequest.newBuilder()
                .addParams(Akeychat.Param.newBuilder().setKey("nickname").setValue("Alice A")).build();
        AkIq r = alice.createStanzaCollectorAndSend(new AkIq("user-public-set", set.toByteArray())).nextResultOrThrow();
        assertEquals(0, Akeychat.UserPublicSetResponse.parseFrom(r.data).getResult().getReturnCode());
        Akeychat.ParamRequest search = Akeychat.ParamRequest.newBuilder()
                .addParams(Akeychat.Param.newBuilder().setKey("key").setValue("Alice")).build();
        r = bob.createStanzaCollectorAndSend(new AkIq("user_search", search.toByteArray())).nextResultOrThrow();
        Akeychat.JsonListResponse found = Akeychat.JsonListResponse.parseFrom(r.data);
        assertEquals(1, found.getTotalCount());
        assertTrue(found.getItems(0), found.getItems(0).contains("\"name\":\"alice\"") && found.getItems(0).contains("Alice A"));

        // a wrong password is refused
        try {
            login("alice", "wrong");
            throw new AssertionError("wrong password accepted");
        } catch (SmackException | XMPPException expected) {
            // refused by SASL
        }
        alice.disconnect();
        bob.disconnect();
    }

    /** An app IQ: &lt;query xmlns="ak:iq:NAME"&gt;Base64 protobuf&lt;/query&gt;. */
    static class AkIq extends IQ {
        final byte[] data;

        AkIq(String name, byte[] data) {
            super("query", "ak:iq:" + name);
            this.data = data;
            setType(Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.rightAngleBracket();
            xml.append(Base64.getEncoder().encodeToString(data));
            return xml;
        }

        static class Provider extends IQProvider<AkIq> {
            private final String name;

            Provider(String name) {
                this.name = name;
            }

            @Override
            public AkIq parse(XmlPullParser parser, int initialDepth) throws Exception {
                StringBuilder text = new StringBuilder();
                while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                    if (parser.getEventType() == XmlPullParser.TEXT) text.append(parser.getText());
                }
                return new AkIq(name, Base64.getMimeDecoder().decode(text.toString().trim()));
            }
        }
    }
}
