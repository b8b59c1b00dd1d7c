package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Workflow applications (of the leave definition the server holds) filled in and submitted; from the approval
 * lists by type, one forwarded with a reason to bob (picked from the organisation tree) and then approved, the
 * other rejected with a reason. Nothing in the app starts WorkflowApplyActivity or ApprovalMangerActivity, so
 * both are started by their intents. A document bob sent alice to sign opens up to the PDF signing SDK's licence check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h900dp")
public class WorkflowTest {
    static {
        System.setProperty("standin.more", "--departments 1:HQ,2:Sales:1 --staff bob:2:Manager --sign-requests bob:alice");
    }

    private static void apply(AppDriver app, String reason, String kind) throws Exception {
        app.act("start WorkflowApplyActivity purpose=leave").act("until Kind of leave")
                .act("type tv_2 " + reason).act("click \"*Kind of leave:\"").act("until WorkflowSelectActivity")
                .act("click \"" + kind + "\"").act("until WorkflowApplyActivity").act("click tv").act("until ApprovalDetailsActivity")
                .act("wait 1500");
        assertTrue(app.screen(), app.screen().contains(reason) && app.screen().contains(kind));
        app.act("back");
    }

    @Test
    public void applyThenForwardApproveAndRejectWithReasons() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("wait 2000");
        apply(app, "Family visit", "Sick");
        apply(app, "Day off", "Annual");
        app.act("start ApprovalMangerActivity EXTRA_APPROVAL_TYPE=my_approval").act("until Waiting for approval");
        // the applicant is known to the server by the session's access token
        assertTrue(app.screen(), app.screen().contains("alice's Leave request"));
        // the newest ("Day off"): forwarded to bob with a reason, then approved
        app.act("click tv_operate").act("until ApprovalDetailsActivity").act("until Day off").act("click btnAgree")
                .act("until ApprovalOpinionActivity").act("type mETReason Bob knows the rota").act("click mBtnTurnOver")
                .act("until AddressBookActivity").act("until HQ").act("click \"HQ\"").act("until Sales").act("wait 600")
                .act("click \"Sales\"").act("until Manager").act("click \"bob(Friend)\"").act("click confirm_btn")
                .act("until ApprovalMangerActivity").act("click tv_operate").act("until ApprovalDetailsActivity").act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("Bob knows the rota") && app.screen().contains("tv_operate_name: bob"));
        app.act("click btnAgree").act("until ApprovalOpinionActivity").act("type mETReason Enjoy").act("click btnAgree")
                .act("until ApprovalMangerActivity").act("until Approved");
        // the other: rejected with a reason
        app.act("click tv_operate").act("until ApprovalDetailsActivity").act("until Family visit").act("click btnReject")
                .act("until ApprovalOpinionActivity").act("type mETReason Too busy this week").act("click btnReject")
                .act("until ApprovalMangerActivity").act("until Rejected");
        // the decided ones, and the list of another type (all of them)
        app.act("click tv_have_approval").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("tv_approval_status: Approved") && app.screen().contains("tv_approval_status: Rejected"));
        app.act("back").act("start ApprovalMangerActivity EXTRA_APPROVAL_TYPE=created EXTRA_APPROVAL_TYPE_NAME=Applied")
                .act("until Applied").act("until Day off").act("until Family visit");
        // the document bob sent alice to sign: fetched, then opened for her signature up to the signing SDK's licence check
        app.act("back").act("start ApprovalMangerActivity EXTRA_APPROVAL_TYPE=my_approval").act("until bob's Document signature");
        assertTrue(app.screen(), app.screen().contains("tv_approval_status: Waiting for my approval"));
        app.act("click \"bob's Document signature\"").act("until ApprovalDetailsActivity").act("until agreement.pdf")
                .act("click \"agreement.pdf\"").act("wait 2000").act("click btnAgree").act("until PDFPreviewActivity");
        assertTrue(app.screen(), app.screen().contains("licence was not accepted"));
    }
}
