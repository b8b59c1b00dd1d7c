package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * A workflow application filled in and submitted, then rejected with a reason from the approval list. Nothing
 * in the app starts WorkflowApplyActivity or ApprovalMangerActivity, so both are started by their intents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class WorkflowTest {
    @Test
    public void applyThenRejectWithAReason() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        app.act("wait 2000").act("start WorkflowApplyActivity purpose=leave").act("until Kind of leave")
                .act("type tv_2 Family visit").act("click \"*Kind of leave:\"").act("until WorkflowSelectActivity")
                .act("click \"Sick\"").act("until WorkflowApplyActivity").act("click tv").act("until ApprovalDetailsActivity")
                .act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("Family visit") && app.screen().contains("Sick"));
        app.act("back").act("start ApprovalMangerActivity EXTRA_APPROVAL_TYPE=my_approval").act("until Waiting for approval");
        // the applicant is known to the server by the session's access token
        assertTrue(app.screen(), app.screen().contains("alice's Leave request"));
        app.act("click tv_operate").act("until ApprovalDetailsActivity").act("wait 1500").act("click btnReject")
                .act("until ApprovalOpinionActivity").act("type mETReason Too busy this week").act("click btnReject")
                .act("until Rejected");
    }
}
