package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

/**
 * What alice sends bob from the chat's input bar besides text: pictures of the gallery, a photo taken now (the
 * camera app writes where the chat asks), a file, a contact card, a no-shot picture, a burn-after-reading text and a
 * video taken now with the app's recorder.
 * The gallery and the other apps are the phone's: the test stands in for them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatMediaTest {
    /** alice in security mode, in her chat with bob. */
    static AppDriver chatWithBob() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1")
                .act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn")
                .act("until ChatActivity");
        return app;
    }

    /** A file of the phone's shared storage (not the app's own folder). */
    static File shared(String folder, String name) {
        File dir = android.os.Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    /** A picture file of the phone. */
    static File picture(String name) throws Exception {
        File f = shared(android.os.Environment.DIRECTORY_DCIM, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The messages alice sent bob, oldest first. */
    static List<ChatMessage> sent(AppDriver app, String type) throws Exception {
        app.act("wait 1500");
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage m : MessageManager.getInstance().getMessagesWith("bob@localhost"))
            if (type.equals(m.getType()) && "send_message".equals(m.getDir())) list.add(m);
        return list;
    }

    /** The phone's gallery: one picture, or one video (of 3 s). */
    static void gallery(File picture) {
        AppDriver.gallery(picture);
    }

    static void gallery(File picture, File video) {
        AppDriver.gallery(picture, video);
    }

    /** Each in its turn (the app's state lives for the test JVM: one session). */
    @Test
    public void picturePhotoFileCardNoShotPictureAndBurnAfterReadingText() throws Exception {
        AppDriver app = chatWithBob();
        // a picture of the gallery
        gallery(picture("beach.jpg"));
        app.act("click image_sml_btn").act("until ImageGridViewActivity").act("click id_item_image").act("click sendBtn")
                .act("until ImageSelectPreviewActivity").act("click sendBtn").act("until ChatActivity");
        List<ChatMessage> images = sent(app, "image");
        assertEquals(app.screen(), 1, images.size());
        assertTrue(images.get(0).getAttachment().getSrcUri(), images.get(0).getAttachment().getSrcUri().endsWith("beach.jpg"));

        // a photo taken now: the camera app takes it into the place the chat gave
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        app.act("click photo_sml_btn");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.pick(picture("photo.jpg")).getAction());
        app.act("until ImageSelectPreviewActivity").act("click sendBtn").act("until ChatActivity");
        assertEquals(app.screen(), 2, sent(app, "image").size());

        // a file of the phone's file picker; an empty one is refused
        app.act("click chat_add_more_btn").act("click \"File\"");
        File empty = shared(android.os.Environment.DIRECTORY_DOWNLOADS, "empty.txt");
        java.nio.file.Files.write(empty.toPath(), new byte[0]);
        app.pick(empty);
        assertTrue(app.screen(), app.screen().contains("[toast] The file is empty and cannot be sent."));
        app.act("click chat_add_more_btn").act("click \"File\"");
        File doc = shared(android.os.Environment.DIRECTORY_DOWNLOADS, "notes.txt");
        java.nio.file.Files.write(doc.toPath(), "minutes".getBytes());
        assertEquals(Intent.ACTION_GET_CONTENT, app.pick(doc).getAction());
        List<ChatMessage> files = sent(app, "file");
        assertEquals(app.screen(), 1, files.size());
        assertEquals("notes.txt", files.get(0).getAttachment().getFilename());
        assertFalse(files.get(0).getContent(), files.get(0).getContent().contains("dlpInfo")); // no DLP limit: none goes with it

        // a contact card
        app.act("click chat_add_more_btn").act("click \"Card\"").act("until RecentChatListActivity").act("click \"bob\"").act("until ChatActivity");
        List<ChatMessage> cards = sent(app, "card");
        assertEquals(app.screen(), 1, cards.size());
        assertEquals("bob", cards.get(0).getCardInfo().name);

        // a no-shot picture: through its preview
        gallery(picture("secret.jpg"));
        app.act("click iv_noshot").act("click image_sml_btn").act("until ImageGridViewActivity").act("click id_item_image").act("click sendBtn")
                .act("until ImageSelectPreviewActivity").act("click sendBtn").act("until NoShotPreviewActivity").act("wait 2000").act("click noshot_send")
                .act("until ChatActivity");
        images = sent(app, "image");
        assertEquals(app.screen(), 3, images.size());
        assertEquals("antiShot", images.get(2).getDestroy());
        assertEquals("default", images.get(2).getAttachment().getNoshotEffect());

        // a burn-after-reading text
        app.act("click iv_noshot").act("click destroy_btn").act("type chat_content read me once").act("click chat_normal_sendbtn");
        List<ChatMessage> texts = sent(app, "text");
        assertEquals(app.screen(), "burn_after_read", texts.get(texts.size() - 1).getDestroy());

        // a video taken now: the app's recorder (the phone's camera fills its file), sent with its send button
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        app.act("click destroy_btn").act("click video_sml_btn").act("until NewMediaRecordActivity");
        String recorded = ((ak.im.NewMediaRecordActivity) app.activity()).getPath();
        java.nio.file.Files.write(new File(recorded).toPath(), new byte[4096]);
        app.act("click send_switch").act("until ChatActivity");
        List<ChatMessage> videos = sent(app, "video");
        assertEquals(app.screen(), 1, videos.size());
        assertEquals(recorded, videos.get(0).getAttachment().getSrcUri());
    }
}
