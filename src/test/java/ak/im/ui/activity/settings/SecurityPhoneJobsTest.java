package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Settings jobs that need the server: the chats' cloud capacity; bind and unbind the security phone; delete the account and undo it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SecurityPhoneJobsTest {
    @Test
    public void securityPhoneAndAccountDeletion() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click ll_start_settings").act("click chat_set_txt").act("wait 1500");
        // the chat settings show the cloud capacity (the stand-in's file store has no quota)
        assertTrue(app.screen(), app.screen().contains("single_cap_tv: No limit"));
        app.act("back").act("click security_setting_txt");
        app.act("click binding_phone_layout").act("type binding_phone_input_txt 13900000009")
                .act("click get_bind_phone_btn").act("wait 2000");
        app.act("type binding_get_code_txt 000000").act("click set_btn").act("wait 2000");
        assertEquals("BindIngPhoneActivity", app.activity().getClass().getSimpleName());
        app.act("type binding_get_code_txt " + StandIn.smsCode("13900000009")).act("click set_btn")
                .act("until SecuritySettingActivity");
        assertTrue(app.screen(), app.screen().contains("+86 13900000009"));

        app.act("click binding_phone_layout").act("click akey_dialog_positive").act("until UnBindIngPhoneActivity");
        app.act("type unbinding_phone_input_txt " + StandIn.smsCode("13900000009")).act("click unbind_btn")
                .act("until SecuritySettingActivity");
        assertTrue(app.screen(), app.screen().contains("Not bound"));

        // delete the account (an SMS code to the account's phone), then undo it
        app.act("click cancellation").act("until phone: +86 13800000001"); // the account's phone, from the server
        app.act("click send_verification_code").act("wait 1000").act("type reason moving away")
                .act("type input_code " + StandIn.smsCode("13800000001")).act("click cancellation_btn").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("moving away"));
        app.act("click cancel_btn").act("click akey_dialog_positive").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("Cancelled.") && app.screen().contains("cancellation_btn"));
    }
}
