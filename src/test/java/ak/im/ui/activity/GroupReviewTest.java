package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * A scored review in a group made from the app's start, from the chat's grid once the group's settings allow
 * votes and reviews: one index scored 1 to 10 and a file attached, published, then answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupReviewTest {
    @Test
    public void startAScoredReview() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        GroupTasksTest.newGroup(app);
        // the group's settings let members vote and review: the chat's grid then offers reviews
        app.act("click iv_other_op").act("until GroupInfoActivity").act("click tb_allow_members_vote").act("until Changed.")
                .act("back").act("until GroupChatActivity").act("click chat_add_more_btn").act("click \"Review\"")
                .act("until No reviews yet").act("click btn_launch_review")
                .act("until LaunchReviewActivity").act("type et_review_subject Talk").act("click tv_attachment_pick");
        java.io.File doc = ChatMediaTest.shared(android.os.Environment.DIRECTORY_DOWNLOADS, "agenda.txt");
        java.nio.file.Files.write(doc.toPath(), "agenda".getBytes());
        app.pick(doc);
        app.act("until Uploaded");
        ViewGroup index = (ViewGroup) app.find("rl_index");
        ((EditText) index.getChildAt(0).findViewById(ak.im.R.id.tv_index)).setText("content");
        ((EditText) index.getChildAt(0).findViewById(ak.im.R.id.tv_min)).setText("1");
        ((EditText) index.getChildAt(0).findViewById(ak.im.R.id.tv_max)).setText("10");
        app.act("click tv_launch_review").act("until ReviewInfoActivity").act("until 1-10 points");
        assertEquals(app.screen(), 1, app.screen().split("agenda.txt", -1).length - 1); // the attachment's row, once
        // the score of the index: the field takes the item it is touched for
        EditText score = (EditText) app.find("tv_3");
        score.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        score.setText("8");
        app.act("click btn_review").act("until It cannot be changed").act("click akey_dialog_positive").act("until Review submitted.");
        assertTrue(app.screen().contains("Reviewed (1)"));
        assertEquals(app.screen(), 1, app.screen().split("agenda.txt", -1).length - 1); // the reload adds no second row
    }
}
