/*
 * Sets the manufacturer to Meizu and starts AKPushManager, which registers with that vendor's
 * push. It then broadcasts a Meizu message carrying a voice call invitation and checks that the
 * call screen is started for the caller. The main looper is paused, so each step runs the posted
 * work with idle() before it asserts.
 */
package ak.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import ak.im.res.BroadcastHelper;
import ak.im.sdk.manager.AccountManager2;

/** The vendor pushes: Meizu registers through its receiver; its call push opens the call screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTest {
    /**
     * This is the call body, which is embedded below as a JSON string value rather than as a
     * nested object.
     */
    private static final String CALL = "{\"caller\":\"bob\",\"voipSessionId\":\"s1\"}";

    private static void assertCallScreenFor(String caller) {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked only once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.pjsip.pjsua2.app.CallActivity", started.getComponent().getClassName());
        assertEquals(caller, started.getStringExtra("call_er_key"));
    }

    @Before
    public void freshProcess() {
        // The helper is pointed at this test's application so that its broadcasts reach the
        // receivers here.
        BroadcastHelper.getInstance().resetContext(RuntimeEnvironment.getApplication()); // this test's app
    }

    @Test
    public void meizuRegistersAndItsCallPushReachesTheCallScreen() {
        ShadowBuild.setManufacturer("Meizu");
        AKPushManager.getInstance().initPush();
        // Registration finishes on the paused main looper, so it is idled before isSuccessForPush
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountManager2.getInstance().isSuccessForPush());

        // JSON.toJSONString wraps CALL in quotes and escapes its inner quotes, so
        // asim_message_body is a string holding the call's JSON.
        Intent push = new Intent(MzPushMessageReceiver.ACTION_MESSAGE).setPackage("ak.im").putExtra("selfDefineContentString",
                "{\"asim_message_type\":\"voip_invite\",\"asim_message_body\":" + com.alibaba.fastjson.JSON.toJSONString(CALL) + "}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertCallScreenFor("bob");
    }
}
