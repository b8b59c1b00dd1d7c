/*
 * Opens the vote editor for a newly made group and presses publish three times, fixing one more
 * fault each time and reading the message it shows. The test then checks that picking the already
 * chosen vote type keeps the picker open.
 */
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

/** The checks of a new vote before it is published: a subject, no empty option, no option twice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class VoteRulesTest {
    @Test
    public void aVoteNeedsASubjectAndDistinctOptions() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        String group = GroupTasksTest.newGroup(app);
        app.act("start LaunchVoteActivity aim_group=" + group).act("until LaunchVoteActivity").act("click tv_launch_vote");
        // With no subject the subject message comes first, even though both options are empty too.
        assertTrue(app.screen().contains("Enter a subject."));
        ViewGroup options = (ViewGroup) app.find("vote_options_view");
        // Both option rows use the same id tv_des, so each field is found inside its own row and
        // filled with setText rather than a typed step.
        EditText first = options.getChildAt(0).findViewById(ak.im.R.id.tv_des);
        EditText second = options.getChildAt(1).findViewById(ak.im.R.id.tv_des);
        app.act("type et_vote_subject Lunch");
        first.setText("rice");
        app.act("click tv_launch_vote");
        assertTrue(app.screen().contains("Option 2 is empty."));
        // " rice " differs from "rice" only by its spaces, so the duplicate message shows that
        // options are compared after trimming.
        second.setText(" rice ");
        app.act("click tv_launch_vote");
        assertTrue(app.screen().contains("Two options are the same."));
        // None of the three presses published the vote, so the editor is still open.
        assertEquals("LaunchVoteActivity", app.activity().getClass().getSimpleName());
        // the unlimited choice, once taken, shows as the chosen type: a click on it leaves the list open
        app.act("click vote_type_set").act("until VoteTypeSetActivity").act("click \"Multiple choice, no limit\"").act("until LaunchVoteActivity");
        // Picking the already chosen type a second time stays on VoteTypeSetActivity.
        app.act("click vote_type_set").act("until VoteTypeSetActivity").act("click \"Multiple choice, no limit\"");
        assertEquals("VoteTypeSetActivity", app.activity().getClass().getSimpleName());
    }
}
