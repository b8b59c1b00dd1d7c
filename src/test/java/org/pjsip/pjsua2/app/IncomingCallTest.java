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
 * A one-to-one voice call of ubob to ualice (ubob: a plain client, see Peer). The app's user names
 * start with "u" (CallActivity adds it to a callee's name), so the stand-in's accounts do too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class IncomingCallTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "ualice:pw1:13800000001,ubob:pw2:13800000002");
        System.setProperty("standin.friends", "ualice:ubob");
    }

    @Test
    public void incomingCallIsTakenSwitchedAndHungUp() throws Exception {
        AppDriver app = StandIn.login("ualice", "pw1");
        try (Peer bob = new Peer("ubob", "pw2")) {
            bob.sip("ualice", "INVITE call-1", null);
            app.act("until CallActivity");
            assertEquals("180 call-1", bob.nextLine());
            app.act("click buttonAccept");
            assertEquals("200 call-1", bob.nextLine());
            // the screen takes one tap a second (of the clock)
            Thread.sleep(1100);
            app.act("click button_loudspeaker");
            Thread.sleep(1100);
            app.act("click button_mute");
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            // the call runs on in the background: its foreground service shows it
            android.app.NotificationManager nm = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment
                    .getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            assertTrue(org.robolectric.Shadows.shadowOf(nm).getNotification(10) != null);
            assertTrue(call.isLoudspeaker());
            assertTrue(call.isLocalMute());
            Thread.sleep(1100);
            app.act("click buttonHangup");
            assertEquals("BYE call-1", bob.nextLine());
            assertNull(VoIpManager.getInstance().getmCurrentCall());
            assertNull(org.robolectric.Shadows.shadowOf(nm).getNotification(10));
        }
    }
}
