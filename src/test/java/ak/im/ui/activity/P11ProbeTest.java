package ak.im.ui.activity;

import ak.im.AppDriver;
import ak.im.StandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class P11ProbeTest {
    @Test
    public void probe() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        app.act("wait 2000").act("click tab_mine").act("click tv_broadcast_message").act("click btn_new_broadcast").act("wait 1000");
        android.widget.ListView l = (android.widget.ListView) app.find("contacts_list");
        System.out.println("PROBE count=" + l.getAdapter().getCount() + " children=" + l.getChildCount() + " h=" + l.getHeight() + " vis=" + l.getVisibility());
        System.out.println("PROBE friends=" + ak.im.sdk.manager.UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
    }
}
