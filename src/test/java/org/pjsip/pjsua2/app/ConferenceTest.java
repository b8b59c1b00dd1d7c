/*
 * Drives the app as ualice through a group voice conference, while ubob takes part as a Peer, a
 * separate XMPP client. The test builds a group of the three, starts the conference from the group
 * chat and reads the server's invite from ubob's notice queue. It then has ubob join over SIP
 * through the MCU, mutes him and removes him, checking each step in his notices and in the app's
 * call state. clickInRow finds a member's row on the manage screen, and VideoCallTest uses it too.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import ak.im.AppDriver;
import ak.im.StandIn;

/** A voice conference of ualice with ubob and ucarol, from their group, on the server's MCU (ubob, ucarol: see Peer). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConferenceTest {
    @BeforeClass
    public static void accounts() {
        // Each entry is name:password. These are set before any test in the class runs, so they
        // are in place before the login in the test.
        System.setProperty("standin.users", "ualice:pw1,ubob:pw2,ucarol:pw3");
        // Each entry is a pair of friends, so ubob and ucarol can both be picked from ualice's
        // contacts.
        System.setProperty("standin.friends", "ualice:ubob,ualice:ucarol");
    }

    @Test
    public void groupConferenceMembersJoinAreMutedAndRemoved() throws Exception {
        AppDriver app = StandIn.secureLogin("ualice", "pw1").act("grant android.permission.RECORD_AUDIO");
        // Try-with-resources disconnects both peers even when an assertion fails, carol first and
        // then bob.
        try (Peer bob = new Peer("ubob", "pw2"); Peer carol = new Peer("ucarol", "pw3")) {
            // a new group of the three that allows voice conferences; the conference from its chat's grid
            app.act("click tab_contacts_layout").act("click group_btn").act("click add_friend_or_group").act("until UserListActivity")
                    .act("click \"ubob\"").act("type et_search ucarol").act("click \"ucarol\"").act("click confirm_btn")
                    .act("until GroupChatActivity").act("click iv_other_op").act("until GroupInfoActivity")
                    .act("click switch_btn_muc_member").act("until Changed.").act("back").act("until GroupChatActivity")
                    .act("click chat_add_more_btn").act("click \"Voice conference\"").act("click akey_dialog_negative")
                    .act("until UserListActivity").act("click confirm_btn").act("until CallActivity");
            // Notices with another op are skipped. If none comes within 20 s this returns null,
            // and the next line fails with a NullPointerException rather than an assertion error.
            JSONObject invite = bob.nextNotice("mcu_invite");
            assertEquals("ualice", invite.getString("caller"));
            // containsAll ignores the order of the members and any extra ones.
            assertTrue(invite.getJSONArray("members").containsAll(Arrays.asList("ualice", "ubob", "ucarol")));
            String id = invite.getString("callId");
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            assertTrue(call.hasMedia());

            // With a null user and a non-null mcuCall, Peer.sip sends to the server with the
            // mcu_call property, so ubob joins the conference's MCU instead of calling ualice
            // directly.
            bob.sip(null, "INVITE " + id, id);
            assertEquals("200 " + id, bob.nextLine());
            // Polls up to 50 times at 200 ms (10 s of app time) and stops as soon as ubob is in
            // the room.
            for (int i = 0; i < 50 && !call.getCallParty("ubob").isInRoom(); i++) app.act("wait 200");
            assertTrue(call.getCallParty("ubob").isInRoom());
            // ucarol was invited but never joined, so she must still be out of the room.
            assertFalse(call.getCallParty("ucarol").isInRoom());

            app.act("click video_conf_mg_img_btn").act("until SipConferenceManageActivity");
            clickInRow(app, "ubob", "voip_mute_view");
            JSONObject ctrl = bob.nextNotice("mcu_ctrl");
            assertEquals("ubob", ctrl.getString("name"));
            // A mute shows up as an mcu_ctrl notice for ubob with on false.
            assertFalse(ctrl.getBooleanValue("on"));

            // The screen takes only one tap a second, so this waits more than a second of real
            // time before the next tap.
            Thread.sleep(1100);
            clickInRow(app, "ubob", "voip_hungup_view");
            assertEquals("ubob", bob.nextNotice("mcu_kick").getString("name"));
            // blockingFirst waits for the member list, which must now hold only the host.
            assertEquals(Arrays.asList("ualice"), VoIpManager.getInstance().queryMCUMember(id).blockingFirst());

            // the host leaves: no choice of leaving or ending is left over the group chat
            app.act("back").act("until CallActivity").act("click buttonHangup").act("click btn_1").act("until GroupChatActivity");
            // The screen dump is the failure message, so a failing run shows what was left on
            // screen.
            assertFalse(app.screen(), app.screen().contains("btn_1"));
        }
    }

    /** Clicks the view idName in the member row of name on the screen. */
    static void clickInRow(AppDriver app, String name, String idName) throws Exception {
        // The member's name is shown as text in its row. The loop then climbs from that TextView
        // to the direct child of the RecyclerView, which is the whole row.
        TextView nick = (TextView) app.findText(name);
        View row = nick;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        // The id is looked up by name in the app's package. An unknown name gives 0, and
        // findViewById then returns null.
        int id = app.activity().getResources().getIdentifier(idName, "id", "ak.im");
        ((ViewGroup) row).findViewById(id).performClick();
        // Lets the paused looper run the work the click posted.
        app.act("wait 500");
    }
}
