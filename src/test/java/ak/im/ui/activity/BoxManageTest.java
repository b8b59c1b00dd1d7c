package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.module.BoxTalkMember;

/** Part 7: the box master (alice) manages the box from the Mine page: its invite code, linked boxes and members. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BoxManageTest {
    @Test
    public void inviteCodeLinkedBoxesThenMembersAddedCancelledAndDeletedWithAdminPassword() throws Exception {
        System.setProperty("standin.boxmaster", "alice");
        System.setProperty("standin.more", "--box-links box2:pending:Hello,box3:done");
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click buy_boxtalk").act("until BoxInviteCodeActivity").act("back") // the master's invite code
                .act("click start_manager_boxtalk").act("until BoxTalkManageActivity");
        // the linked boxes: box2's request and the link with box3; a new link waits for the box licence (none here)
        app.act("click manage_other_box").act("until AddBoxActivity").act("until Box box2 wants to connect");
        assertTrue(app.screen(), app.screen().contains("box3") && app.screen().contains("Hello"));
        app.act("click \"Connect with another box\"").act("until Your box license has expired");
        assertTrue(app.activity() instanceof AddBoxActivity);
        app.act("click akey_dialog_negative").act("back").act("until BoxTalkManageActivity").act("click manage_member").act("until bob");
        assertTrue(app.screen(), app.screen().contains("Administrator")); // alice's row
        app.act("click \"Add a member\"").act("type input_name Carol").act("type input_account carol1").act("type codeInput Carol2024x")
                .act("type input_phone 13800000003").act("click add").act("until Carol");
        app.act("click \"Carol\"").act("until BoxTalkManageDetailActivity").act("click delete").act("click akey_dialog_positive")
                .act("until BoxTalkDeleteSuccessActivity");
        // a member deleted with the administrator password (the screen is reached by its intent)
        BoxTalkMember bob = new com.google.gson.Gson().fromJson("{\"username\":\"bob\",\"nickname\":\"bob\"}", BoxTalkMember.class);
        app.start(new Intent().setComponent(new ComponentName("ak.im", BoxTalkManageDeleteActivity.class.getName())).putExtra("member", bob));
        app.act("type codeInput wrong").act("click delete").act("until The administrator password is wrong.").act("click akey_dialog_positive");
        app.act("type codeInput pw1").act("click delete").act("until BoxTalkDeleteSuccessActivity");
        assertTrue(app.screen(), app.screen().contains("bob was removed."));
    }
}
