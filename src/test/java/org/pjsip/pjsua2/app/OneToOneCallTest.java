package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.MessageManager;

/**
 * A one-to-one voice call of ualice to ubob (ubob: a plain client, see Peer), then a video call. The app's user names
 * start with "u" (CallActivity adds it to a callee's name), so the stand-in's accounts do too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OneToOneCallTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "ualice:pw1:13800000001,ubob:pw2:13800000002");
        System.setProperty("standin.friends", "ualice:ubob");
    }

    @Test
    public void outgoingCallFromTheContactsIsAnsweredAndItsRecordSent() throws Exception {
        AppDriver app = StandIn.secureLogin("ualice", "pw1").act("grant android.permission.RECORD_AUDIO");
        try (Peer bob = new Peer("ubob", "pw2")) {
            // from the call button of ubob's profile (the battery prompt before it: "Not now")
            app.act("click tab_contacts").act("click \"ubob\"").act("until NewUserInfoActivity").act("click call_btn")
                    .act("click akey_dialog_negative").act("until CallActivity");
            String invite = bob.nextLine();
            assertTrue(invite, invite.startsWith("INVITE "));
            String id = invite.split(" ")[1];
            bob.sip("ualice", "180 " + id, null);
            bob.sip("ualice", "200 " + id, null);
            for (int i = 0; i < 100 && !VoIpManager.getInstance().getmCurrentCall().hasMedia(); i++) app.act("wait 200");
            assertTrue(VoIpManager.getInstance().getmCurrentCall().isStartTimer());
            Thread.sleep(1100);
            app.act("click buttonHangup");
            assertEquals("BYE " + id, bob.nextLine());
            JSONObject record = JSON.parseObject(bob.nextChat());
            assertEquals("ualice", record.getString("caller"));
            assertEquals("ubob", record.getString("callee"));
            assertEquals(AKCallInfo.ACCEPTED, record.getString("status"));
            assertFalse(app.activity() instanceof CallActivity);

            // a call from the chat's grid that ubob refuses ends with a record "reject"
            app.act("until NewUserInfoActivity").act("click chat_btn").act("until ChatActivity").act("click chat_add_more_btn")
                    .act("click \"Voice call\"").act("click akey_dialog_negative").act("until CallActivity");
            id = bob.nextLine().split(" ")[1];
            bob.sip("ualice", "486 " + id, null);
            assertEquals(AKCallInfo.REJECT, JSON.parseObject(bob.nextChat()).getString("status"));
            assertEquals("Voice call", MessageManager.getInstance().getRecentContactsWithLastMsg().get(0).getContent()); // its session row
            app.act("wait 3000");
            assertNull(VoIpManager.getInstance().getmCurrentCall());

            // a video call from the chat's grid (still open): its title names the other
            app.act("until ChatActivity").act("click \"Video call\"").act("until ThreeTeeCallActivity");
            assertTrue(app.screen(), app.screen().contains("voip_title_txt: ubob"));

            // ubob takes it, then hangs up: the call ends here too, with the record "accepted"
            String room = bob.nextNotice("mcu_invite").getString("callId");
            bob.request("mcu-update", "callId", room, "name", "ubob", "action", "Join");
            for (int i = 0; i < 50 && !VoIpManager.getInstance().getCurrentThreeTeeCall().isCalleeEnterRoom(); i++) app.act("wait 200");
            bob.request("mcu-update", "callId", room, "name", "ubob", "action", "Leave");
            app.act("until ChatActivity");
            assertEquals(AKCallInfo.ACCEPTED, JSON.parseObject(bob.nextChat()).getString("status"));
        }
    }
}
