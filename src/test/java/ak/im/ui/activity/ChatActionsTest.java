package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.impl.JidCreate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Long-press actions on a message of a one-to-one chat beyond copy and reply: forward, save a picture; the preview
 * of a picture and of a video; a recall that reaches the peer (bob's client), and a recall by the peer that takes
 * his message from alice's chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatActionsTest {
    @Test
    public void forwardSavePreviewAndARecallThePeerSees() throws Exception {
        // bob's client (a second app can't run in one JVM): it gets what alice sends, and sends her messages
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", "peer");
        List<Message> toBob = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(m -> toBob.add((Message) m), StanzaTypeFilter.MESSAGE);
        AppDriver app = ChatMediaTest.chatWithBob();
        bob.connect().login();
        app.act("type chat_content see you at 5").act("click chat_normal_sendbtn").act("wait 500");
        // forward: the chat picked gets the message
        app.act("longclick \"see you at 5\"").act("click \"Forward\"").act("until RecentChatListActivity").act("click \"bob\"").act("click akey_dialog_positive")
                .act("until ChatActivity").act("wait 1500");
        assertEquals(app.screen(), 2, ChatMediaTest.sent(app, "text").size());
        // forward to many: the picker's multi-select
        app.act("longclick \"see you at 5\"").act("click \"Forward\"").act("until RecentChatListActivity").act("click choose_style")
                .act("click \"bob\"").act("click confirm_btn").act("until Forwarded.")
                .act("until ChatActivity").act("wait 1500");
        assertEquals(app.screen(), 3, ChatMediaTest.sent(app, "text").size());

        // a picture: saved to the phone's pictures, and shown full screen
        ChatMediaTest.gallery(ChatMediaTest.picture("view.jpg"));
        app.act("click image_sml_btn").act("until ImageGridViewActivity").act("click id_item_image").act("click sendBtn")
                .act("until ImageSelectPreviewActivity").act("click sendBtn").act("until ChatActivity").act("wait 1500");
        app.act("longclick iv_right_image_thumb").act("click \"Save\"").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("[toast] Picture saved to"));
        app.act("click iv_right_image_thumb").act("until ChatImagePreviewActivity").act("back").act("until ChatActivity");
        // a video of the gallery, played full screen
        File clip = ChatMediaTest.shared(android.os.Environment.DIRECTORY_DCIM, "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[2048]);
        ChatMediaTest.gallery(null, clip);
        app.act("click image_sml_btn").act("until ImageGridViewActivity").act("click id_item_image").act("click sendBtn")
                .act("until ChatActivity").act("wait 1500");
        // the list's picture loader drops a local file it can't decode: this clip has no frames (a phone's video has)
        java.nio.file.Files.write(clip.toPath(), new byte[2048]);
        assertEquals(app.screen(), 1, ChatMediaTest.sent(app, "video").size());
        app.act("click iv_right_video_thumb").act("until VideoPreviewActivity").act("back").act("until ChatActivity");

        // a recall: gone here, and bob is told which message went
        app.act("type chat_content oops").act("click chat_normal_sendbtn").act("wait 1000");
        String oops = ChatMediaTest.sent(app, "text").stream().filter(m -> "oops".equals(m.getContent())).findFirst().get().getUniqueId();
        app.act("longclick \"oops\"").act("click \"Recall\"").act("wait 1500");
        assertTrue(app.screen(), !app.screen().contains("oops") && ChatMediaTest.sent(app, "text").stream().noneMatch(m -> "oops".equals(m.getContent())));
        assertTrue(toBob.toString(), toBob.stream().anyMatch(m -> "message-destroy".equals(JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype"))
                && oops.equals(JivePropertiesManager.getProperty(m, "message.prop.destroy.ids"))));

        // bob recalls his message to alice: the control message the server sends her then (as it did him above) takes it from her chat
        Message hello = new Message(JidCreate.from("alice@localhost"), Message.Type.chat);
        hello.setBody("hello alice");
        JivePropertiesManager.addProperty(hello, "message.prop.id", "bob-hello-1");
        JivePropertiesManager.addProperty(hello, "message.prop.chattype", "single");
        bob.sendStanza(hello);
        app.act("until hello alice");
        Message recall = new Message(JidCreate.from("alice@localhost"), Message.Type.normal);
        JivePropertiesManager.addProperty(recall, "message.prop.ctrl.msgtype", "message-destroy");
        JivePropertiesManager.addProperty(recall, "message.prop.destroy.with", "bob@localhost");
        JivePropertiesManager.addProperty(recall, "message.prop.destroy.ids", "bob-hello-1");
        bob.sendStanza(recall);
        app.act("wait 1500");
        assertTrue(app.screen(), !app.screen().contains("hello alice"));

        // a file from bob (put in the server's file store): alice's first tap fetches it, the next opens it
        javax.net.ssl.HttpsURLConnection put = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://" + StandIn.ADDRESS + ":30149/files/chat/bob-file-1").openConnection();
        put.setHostnameVerifier((h, ssl) -> true);
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("minutes".getBytes());
        assertEquals(200, put.getResponseCode());
        Message file = new Message(JidCreate.from("alice@localhost"), Message.Type.chat);
        file.setBody("{\"key\":\"files/chat/bob-file-1\",\"filename\":\"minutes.txt\",\"size\":\"7\",\"fileSize\":\"7\",\"fileType\":\"txt\"}");
        JivePropertiesManager.addProperty(file, "message.prop.id", "bob-file-1");
        JivePropertiesManager.addProperty(file, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(file, "message.prop.im.msgtype", "file");
        bob.sendStanza(file);
        app.act("until minutes.txt").act("click \"minutes.txt\"").act("wait 3000");
        ak.im.module.ChatMessage got = ak.im.sdk.manager.MessageManager.getInstance().getOneMessageByUniqueId("bob-file-1");
        assertEquals("minutes", new String(java.nio.file.Files.readAllBytes(new File(got.getAttachment().getSrcUri()).toPath())));
        app.act("click \"minutes.txt\"").act("wait 1000");
        assertEquals("download", ak.im.sdk.manager.MessageManager.getInstance().getOneMessageByUniqueId("bob-file-1").getAttachment().getFileStatus());
        bob.disconnect();
    }
}
