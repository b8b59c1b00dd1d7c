/*
 * Starts a video call to ubob from the main menu and works through the video room's screens. ubob
 * joins through an mcu-update request. The test then plays the video server by calling
 * remoteCameraPublished on the room's MVideo, which records the camera and passes it to the
 * listener the app set. It checks the subscription to ubob's camera before and after he is
 * unticked on the camera choice screen, then checks the mute control through ubob's mcu_ctrl
 * notice.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.module.ThreeTeeCall;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

/**
 * A video call of ualice to ubob from the main screen's menu, in a video room (ubob: see Peer; his
 * camera is announced as the video server does, through the video SDK's stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoCallTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "ualice:pw1,ubob:pw2");
        System.setProperty("standin.friends", "ualice:ubob");
    }

    @Test
    public void videoCallMembersControlsAndCamerasToWatch() throws Exception {
        AppDriver app = StandIn.login("ualice", "pw1");
        try (Peer bob = new Peer("ubob", "pw2")) {
            app.act("click more_btn").act("click video_call").act("click \"ubob\"").act("click confirm_btn")
                    .act("until ThreeTeeCallActivity");
            JSONObject invite = bob.nextNotice("mcu_invite");
            // A video call is set up as a VideoMcu conference even though it has only one callee.
            assertEquals("VideoMcu", invite.getString("type"));
            String id = invite.getString("callId");
            ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();

            bob.request("mcu-update", "callId", id, "name", "ubob", "action", "Join");
            // Two joined users means ualice and ubob; this polls up to 10 s of app time.
            for (int i = 0; i < 50 && call.getJoinedUser().size() < 2; i++) app.act("wait 200");
            assertEquals(2, call.getJoinedUser().size());
            // getVideo returns the one MVideo kept for this Room. The camera is added with ubob as
            // its owner, so a subscribe to it is answered with result 0.
            MVideo.getVideo(Room.obtain(id)).remoteCameraPublished("cam-ubob", "ubob");
            // Gives the paused looper time to run the subscription the app makes in answer to the
            // notice.
            app.act("wait 500");
            assertTrue(call.isSubscribed("cam-ubob"));

            // the choice of cameras to watch: ubob's is unticked
            app.act("click iv_other_op").act("click tv_subscribe").act("until VideoSubscribeActivity")
                    .act("click \"ubob\"").act("click tv_sub_complete").act("until ThreeTeeCallActivity");
            assertFalse(call.isSubscribed("cam-ubob"));

            // the meeting's member controls: ubob's microphone off
            app.act("click iv_other_op").act("click tv_video_manage").act("until SipConferenceManageActivity");
            // The screen takes only one tap a second, so this waits more than a second of real
            // time before the mute tap.
            Thread.sleep(1100);
            ConferenceTest.clickInRow(app, "ubob", "voip_mute_view");
            JSONObject ctrl = bob.nextNotice("mcu_ctrl");
            assertEquals("ubob", ctrl.getString("name"));
            assertFalse(ctrl.getBooleanValue("on"));
        }
    }
}
