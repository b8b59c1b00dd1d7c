package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * A call of ubob to ualice announced by a push first (a tap on its notice opens the launcher with the
 * push's data, as the vendor push SDK does), the call itself coming after (ubob: a plain client, see Peer). The app's user names
 * start with "u" (CallActivity adds it to a callee's name), so the stand-in's accounts do too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushCallTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "ualice:pw1:13800000001,ubob:pw2:13800000002");
        System.setProperty("standin.friends", "ualice:ubob");
    }

    @Test
    public void callAnnouncedByAPushRingsWhenItComes() throws Exception {
        AppDriver app = StandIn.login("ualice", "pw1");
        try (Peer bob = new Peer("ubob", "pw2")) {
            app.act("start AKeyLauncherActivity asim_message_type=voip_invite "
                    + "asim_message_body={\"voipSessionId\":\"call-2\",\"caller\":\"ubob\"}").act("until CallActivity");
            assertEquals("call-2", VoIpManager.getInstance().getmWaitingCall().id);
            bob.sip("ualice", "INVITE call-2", null);
            assertEquals("180 call-2", bob.nextLine());
            app.act("wait 500");
            assertNull(VoIpManager.getInstance().getmWaitingCall());
            app.act("click buttonAccept");
            assertEquals("200 call-2", bob.nextLine());
            Thread.sleep(1100);
            app.act("click buttonHangup");
            assertEquals("BYE call-2", bob.nextLine());
        }
    }
}
