package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.module.Attachment;

/**
 * Hold-to-talk in the one-to-one chat: alice holds the record button (the microphone's stand-in records silence),
 * lets go, and the voice message is uploaded to the stand-in's file store and reaches bob (a plain XMPP client);
 * a recording let go over the pop-up's cancel mark is dropped; the session list shows "[Voice]".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class VoiceMessageTest {
    @Test
    public void heldRecordButtonSendsAVoiceMessage() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", null);
        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        bob.addAsyncStanzaListener(s -> toBob.add((Message) s), StanzaTypeFilter.MESSAGE);
        bob.connect().login();

        app.act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn").act("until ChatActivity")
                .act("grant android.permission.RECORD_AUDIO").act("click chat_voice_btn").act("hold voice_record_img 3200").act("wait 1500");
        Message stanza = toBob.poll(20, TimeUnit.SECONDS);
        assertEquals("audio", JivePropertiesManager.getProperty(stanza, "message.prop.ctrl.msgtype"));
        Attachment voice = Attachment.loads(stanza.getBody());
        assertTrue(voice.getAudioLength() >= 2); // held 3.2 s, recording from 0.8 s on
        assertEquals("files/chat/" + stanza.getStanzaId(), voice.getKey()); // where the upload put it
        assertTrue(app.screen(), app.screen().contains("btn_right_audio"));
        app.act("hold voice_record_img 2500 record_cancel_area").act("wait 1500"); // let go over the cancel mark
        assertTrue(toBob.poll(3, TimeUnit.SECONDS) == null);
        app.act("back").act("back").act("click tab_message").act("wait 500"); // the session shows a voice message by its kind
        assertTrue(app.screen(), app.screen().contains("session_last_msg_txt: [Voice]"));
        bob.disconnect();
    }
}
