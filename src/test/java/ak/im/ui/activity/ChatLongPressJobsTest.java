package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Long-press and open jobs of a one-to-one chat: a folder bob sends (one zip) whose inner archive opens with its
 * password; bob's text translated (by the stand-in's plain translation service) into the language picked in the translation settings; bob's picture added to the custom emoticons; the emoticon manager shows it, adds one of the gallery and deletes one; a file in the
 * chat with oneself classified into a cloud-drive folder made from that chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatLongPressJobsTest {
    @Test
    public void folderArchiveTranslateEmoticonAndCloudDriveClassify() throws Exception {
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", "peer");
        AppDriver app = ChatMediaTest.chatWithBob();
        bob.connect().login();

        // bob's folder "trip": plan.txt and secret.zip (AES, password pw-42) holding code.txt, sent as one zip
        File dir = new File(System.getProperty("java.io.tmpdir"), "folder-" + System.nanoTime());
        new File(dir, "trip").mkdirs();
        java.nio.file.Files.write(new File(dir, "trip/plan.txt").toPath(), "day 1".getBytes());
        java.nio.file.Files.write(new File(dir, "code.txt").toPath(), "1234".getBytes());
        ZipParameters aes = new ZipParameters();
        aes.setEncryptFiles(true);
        aes.setEncryptionMethod(EncryptionMethod.AES);
        new ZipFile(new File(dir, "trip/secret.zip"), "pw-42".toCharArray()).addFile(new File(dir, "code.txt"), aes);
        ZipParameters plain = new ZipParameters();
        plain.setIncludeRootFolder(false);
        new ZipFile(new File(dir, "trip.zip")).addFolder(new File(dir, "trip"), plain);
        byte[] zip = java.nio.file.Files.readAllBytes(new File(dir, "trip.zip").toPath());
        put("files/chat/bob-folder-1", zip);
        send(bob, "bob-folder-1", "file", "{\"key\":\"files/chat/bob-folder-1\",\"filename\":\"trip.zip\",\"folderName\":\"trip\",\"size\":\"" + zip.length
                + "\",\"fileSize\":\"" + zip.length + "\",\"fileType\":\"zip\",\"akcType\":\"directory\"}");

        // the first tap fetches it, the next opens the folder; its archive asks for the password
        app.act("until trip").act("click \"trip\"").act("wait 3000").act("click \"trip\"").act("until FolderPreviewActivity")
                .act("until plan.txt");
        app.act("click \"secret.zip\"").act("until InputFilePassWordActivity").act("type codeInput nope").act("click nextStep")
                .act("until hintTV:");
        app.act("type codeInput pw-42").act("click nextStep").act("until code.txt");
        assertTrue(app.screen(), app.screen().contains("code.txt"));
        app.act("back").act("back").act("until ChatActivity");

        // the language received texts are translated into, picked in the translation settings (reached by their intent)
        app.act("start LanguageManagerActivity").act("until Français").act("click \"Français\"").act("wait 2000").act("back");
        assertEquals("fr-FR", ak.im.sdk.manager.AccountManager2.getInstance().getRcvTranslateLan());
        // bob's text translated by a long press: the server's translation (a plain stand-in) shows under it, in that language
        send(bob, "bob-hello-1", "text", "hello alice");
        app.act("until hello alice").act("longclick \"hello alice\"").act("click \"Translate\"").act("until [fr-FR] hello alice");

        // bob's picture, added to alice's emoticons by a long press; the emoticon manager shows it
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpg);
        put("files/chat/bob-pic-1", jpg.toByteArray());
        send(bob, "bob-pic-1", "image", "{\"key\":\"files/chat/bob-pic-1\",\"filename\":\"pic.jpg\",\"size\":\"" + jpg.size()
                + "\",\"width\":\"64\",\"height\":\"48\"}");
        app.act("wait 2000").act("longclick iv_left_image_thumb").act("click \"Add to emoticons\"").act("wait 3000");
        assertEquals(1, ak.im.sdk.manager.EmoticonManager.getInstance().getCurrentEmoticon().size());
        app.act("click chat_emoji_btn").act("click emoticon_set").act("until EmoticonManagerActivity");
        assertTrue(app.screen(), app.screen().contains("1 stickers"));
        // one more from the phone's gallery (the manager's add tile), then the first deleted
        ChatMediaTest.gallery(ChatMediaTest.picture("smile.jpg"));
        app.act("click img").act("until ImageGridViewActivity").act("click id_item_image").act("click sendBtn")
                .act("until ImageSelectPreviewActivity").act("click sendBtn").act("until EmoticonManagerActivity").act("until 2 stickers");
        app.act("click manager").act("click img").act("click delete").act("click akey_dialog_positive").act("wait 2000");
        assertTrue(app.screen(), app.screen().contains("[toast] Deleted."));
        assertEquals(1, ak.im.sdk.manager.EmoticonManager.getInstance().getCurrentEmoticon().size());
        bob.disconnect();

        // the chat with oneself (a file alice's desktop client puts there): its settings button opens the cloud-drive
        // folders, where a new one is made; a long press files the file into it
        XMPPTCPConnection desktop = StandIn.client("alice", "pw1", "desktop.lnx.1");
        desktop.connect().login();
        put("files/chat/me-file-1", "agenda".getBytes());
        send(desktop, "me-file-1", "file", "{\"key\":\"files/chat/me-file-1\",\"filename\":\"agenda.txt\",\"size\":\"6\",\"fileSize\":\"6\",\"fileType\":\"txt\"}");
        app.act("back").act("until ChatActivity").act("back").act("back").act("until MainActivity").act("click tab_message")
                .act("until Cloud files").act("click \"Cloud files\"").act("until ChatActivity").act("until agenda.txt");
        app.act("click iv_other_op").act("until MiYunClassifyActivity").act("click add_miyun_classify").act("type miyun_add_name_et Work")
                .act("click miyun_add_name_btn").act("until miyun_classify_item_title: Work").act("back").act("until ChatActivity");
        app.act("longclick \"agenda.txt\"").act("click \"Classify to cloud drive\"").act("until Work").act("click \"Work\"").act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("[toast] Moved."));
        desktop.disconnect();
    }

    /** Puts data in the server's file store under key. */
    static void put(String key, byte[] data) throws Exception {
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://" + StandIn.ADDRESS + ":30149/" + key).openConnection();
        c.setHostnameVerifier((h, ssl) -> true);
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(data);
        assertEquals(200, c.getResponseCode());
    }

    /** A one-to-one message of from's client to alice (bob's, or her own desktop's). */
    static void send(XMPPTCPConnection from, String id, String type, String body) throws Exception {
        Message m = new Message(JidCreate.from("alice@localhost"), Message.Type.chat);
        m.setBody(body);
        JivePropertiesManager.addProperty(m, "message.prop.id", id);
        JivePropertiesManager.addProperty(m, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", type);
        from.sendStanza(m);
    }
}
