/*
 * Plays ualice as the invitee to ubob's conference. ubob, a Peer, first joins conf-1 on the MCU
 * himself, then sends the mcu-invite request that names ualice. The test accepts the call, waits
 * for media, and compares the MCU's member list before and after ualice leaves.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import ak.im.AppDriver;
import ak.im.StandIn;

/** ualice invited to ubob's voice conference (ubob: see Peer), taking it and leaving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class IncomingConferenceTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "ualice:pw1,ubob:pw2,ucarol:pw3");
        System.setProperty("standin.friends", "ualice:ubob,ualice:ucarol");
    }

    @Test
    public void invitedMemberJoinsAndLeaves() throws Exception {
        AppDriver app = StandIn.login("ualice", "pw1");
        try (Peer bob = new Peer("ubob", "pw2")) {
            // ubob joins first, so the room already has a member when ualice is invited.
            bob.sip(null, "INVITE conf-1", "conf-1");
            assertEquals("200 conf-1", bob.nextLine());
            // The arguments are key/value pairs for ParamRequest. The group is empty, so this is a
            // conference outside any group.
            bob.request("mcu-invite", "callId", "conf-1", "caller", "ubob", "members", "ualice,ucarol",
                    "invitees", "ualice,ucarol", "type", "AudioMcu", "group", "", "subject", "ubob");
            app.act("until CallActivity");
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            assertTrue(call.isConference && call.isCallee());
            app.act("click buttonAccept");
            assertEquals("ualice", bob.nextNotice("mcu_member").getString("name"));
            // Polls up to 10 s of app time for the media to start.
            for (int i = 0; i < 50 && !call.hasMedia(); i++) app.act("wait 200");
            // The list is in order of joining: ubob first, then ualice.
            assertEquals(Arrays.asList("ubob", "ualice"), VoIpManager.getInstance().queryMCUMember("conf-1").blockingFirst());
            Thread.sleep(1100);
            app.act("click conference_hangup");
            // Leaving shows up as an mcu_member notice with in false.
            assertEquals(false, bob.nextNotice("mcu_member").getBooleanValue("in"));
            assertEquals(Arrays.asList("ubob"), VoIpManager.getInstance().queryMCUMember("conf-1").blockingFirst());
        }
    }
}
