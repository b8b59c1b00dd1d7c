package org.pjsip.pjsua2.app;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.impl.JidCreate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ak.im.StandIn;

/**
 * The other phone of a call in a test (a second app can't run in one JVM): a plain XMPP client of the
 * stand-in logged in as another user, which sends and receives the call's SIP lines ("ak_sip") and
 * the server's call notices ("ak_voip") as the app does.
 */
final class Peer implements AutoCloseable {
    final String name;
    private final XMPPTCPConnection conn;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> notices = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> chats = new LinkedBlockingQueue<>();

    Peer(String name, String password) throws Exception {
        this.name = name;
        conn = StandIn.client(name, password, "peer");
        conn.addAsyncStanzaListener(s -> {
            Object sip = JivePropertiesManager.getProperty(s, "ak_sip");
            Object voip = JivePropertiesManager.getProperty(s, "ak_voip");
            if (sip != null) lines.add(sip.toString());
            if (voip != null) notices.add(voip.toString());
            if (((Message) s).getType() == Message.Type.chat && ((Message) s).getBody() != null) chats.add(((Message) s).getBody());
        }, StanzaTypeFilter.MESSAGE);
        conn.connect().login();
    }

    /** Sends a SIP line to user (or to the MCU of conference mcuCall when that is not null). */
    void sip(String user, String line, String mcuCall) throws Exception {
        Message m = new Message(JidCreate.from(mcuCall == null ? user + "@localhost" : "localhost"), Message.Type.normal);
        JivePropertiesManager.addProperty(m, "ak_sip", line);
        if (mcuCall != null) JivePropertiesManager.addProperty(m, "mcu_call", mcuCall);
        conn.sendStanza(m);
    }

    /** Sends the app's request ak:iq:NAME with these parameters (ParamRequest), not waiting for the answer. */
    void request(String name, String... keyValues) throws Exception {
        com.asim.protobuf.Akeychat.ParamRequest.Builder b = com.asim.protobuf.Akeychat.ParamRequest.newBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            b.addParams(com.asim.protobuf.Akeychat.Param.newBuilder().setKey(keyValues[i]).setValue(keyValues[i + 1]));
        }
        String text = java.util.Base64.getEncoder().encodeToString(b.build().toByteArray());
        org.jivesoftware.smack.packet.IQ iq = new org.jivesoftware.smack.packet.IQ("query", "ak:iq:" + name) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.append(text);
                return xml;
            }
        };
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.set);
        conn.sendStanza(iq);
    }

    /** The next SIP line that came (waits up to 20 s). */
    String nextLine() throws InterruptedException {
        return lines.poll(20, TimeUnit.SECONDS);
    }

    /** The next call notice of the server that came (waits up to 20 s). */
    String nextNotice() throws InterruptedException {
        return notices.poll(20, TimeUnit.SECONDS);
    }

    /** The next call notice of the server whose "op" is op, the others before it passed over (null: none in 20 s). */
    com.alibaba.fastjson.JSONObject nextNotice(String op) throws InterruptedException {
        for (String n; (n = nextNotice()) != null; ) {
            com.alibaba.fastjson.JSONObject j = com.alibaba.fastjson.JSON.parseObject(n);
            if (op.equals(j.getString("op"))) return j;
        }
        return null;
    }

    /** The body of the next chat message that came (waits up to 20 s). */
    String nextChat() throws InterruptedException {
        return chats.poll(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        conn.disconnect();
    }
}
