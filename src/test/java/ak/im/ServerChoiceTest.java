package ak.im;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The first run's intro pages, then a discovery address set by hand and a server found by its ID through it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServerChoiceTest {
    @Test
    public void introPagesThenServerIdThroughDiscoveryAddressTypedByHand() throws Exception {
        StandIn.start();
        AppDriver app = new AppDriver().act("start").act("click tvAgree").act("until TransitionActivity");
        assertTrue(app.screen(), app.screen().contains("Secure chat") && app.screen().contains("Group work"));
        app.act("click join_server_btn").act("until NewChooseEnterpriseActivity");
        // the hidden way in: six taps on the corner
        for (int i = 0; i < 6; i++) app.act("click discover_ip");
        app.act("until DiscoverActivity").act("type discover_ip " + StandIn.ADDRESS + ":30149").act("click sure")
                .act("until NewChooseEnterpriseActivity").act("type edit_enterprise_name local").act("click sure")
                .act("until BoxTalkActivitedActivity");
        assertTrue(app.screen(), app.screen().contains("box_name: local"));
    }
}
