package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * In security mode: a text, a file and a picture shared by another app go to a chat; a web link opens in the app; the cipher messages
 * up to a time are destroyed; the download manager; the folders of the secret cloud.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OutsideAndCloudJobsTest {
    @Test
    public void shareLinkCipherDestroyDownloadsAndFolders() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        // share: the chat list to pick from, then the text is sent to bob
        app.start(new Intent(Intent.ACTION_SEND).setClassName("ak.im", JumpActivity.class.getName()).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared from another app"));
        app.act("until RecentChatListActivity").act("click select_a_user_or_group").act("until UserListActivity")
                .act("click \"bob\"").act("click confirm_btn").act("until Forwarded to bob").act("click akey_dialog_positive")
                .act("until btn_right_text: shared from another app");
        // a file and a picture shared: sent as a file and a picture
        File note = ChatMediaTest.shared(android.os.Environment.DIRECTORY_DOWNLOADS, "note.txt");
        java.nio.file.Files.write(note.toPath(), "minutes".getBytes());
        for (File f : new File[]{note, ChatMediaTest.picture("shared.jpg")}) {
            app.start(new Intent(Intent.ACTION_SEND).setClassName("ak.im", JumpActivity.class.getName())
                    .setType(f == note ? "text/plain" : "image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
            app.act("until RecentChatListActivity").act("click select_a_user_or_group").act("until UserListActivity")
                    .act("click \"bob\"").act("click confirm_btn").act("until Forwarded to bob").act("click akey_dialog_positive");
        }
        app.act("until right_filename: note.txt");
        assertEquals(app.screen(), 1, ChatMediaTest.sent(app, "image").size());
        // a web link opens in the app's web view
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))
                .setClassName("ak.im", JumpActivity.class.getName()));
        app.act("until WebViewActivity");
        app.act("back");
        // destroy the cipher messages up to now: the session keeps no last message
        app.start(new Intent().setClassName("ak.im", CipherDestroyWaittingActivity.class.getName())
                .putExtra("hideAll_CipherMessages_time", String.valueOf(System.currentTimeMillis())));
        app.act("wait 1500").act("until MainActivity");
        assertFalse(app.screen(), app.screen().contains("session_last_msg_txt"));
        // the download manager: its two tabs
        app.start(new Intent().setClassName("ak.im", FileDownloadActivity.class.getName()));
        assertTrue(app.screen(), app.screen().contains("tv_tab1: Downloading…") && app.screen().contains("tv_tab2: Downloaded"));
        app.act("back");
        // the secret cloud's folders: a new one
        app.start(new Intent().setClassName("ak.im", MiYunClassifyActivity.class.getName()));
        app.act("click add_miyun_classify").act("type miyun_add_name_et Work").act("click miyun_add_name_btn")
                .act("until miyun_classify_item_title: Work");
    }
}
