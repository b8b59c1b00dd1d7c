package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Friend requests to alice (sent by the clients of carol and dave: a second app can't run in one JVM) come as
 * the server's notices with their notes; in security mode alice opens them from her sessions and accepts one (both are then
 * in each other's roster), refuses the other.
 * Her own nickname comes from the server at login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendRequestTest {
    static {
        System.setProperty("standin.users", "alice:pw1,bob:pw2,carol:pw3,dave:pw4");
    }

    /** The user's client asks alice to become friends, with that message (and approves her asking back, as the app does). */
    static XMPPTCPConnection ask(String user, String password, String message) throws Exception {
        XMPPTCPConnection c = StandIn.client(user, password, "peer");
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        c.connect().login();
        Presence p = new Presence(Presence.Type.subscribe);
        p.setTo(JidCreate.from("alice@localhost"));
        p.setStatus(message);
        c.sendStanza(p);
        return c;
    }

    @Test
    public void requestsAreAcceptedOrRefusedFromTheNotifications() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_mine").act("click ll_head").act("until ProfileActivity");
        assertTrue(app.screen(), app.screen().contains("user_nickname_txt: alice")); // my nickname, from the server at login
        app.act("back").act("click ll_start_settings").act("until SettingsActivity")
                .act("click security_setting_txt").act("until SecuritySettingActivity").act("click \"ASKey\"").act("click \"OK\"")
                .act("back").act("back").act("click aukey_online_img").act("until Security mode is on.");
        XMPPTCPConnection carol = ask("carol", "pw3", "hi alice, carol here");
        app.act("click tab_message").act("until Notifications").act("click \"Notifications\"").act("until NotificationListActivity")
                .act("until tvName: carol").act("until tvNotificationHint: hi alice, carol here").act("click btnAgree").act("until Accepted")
                .act("wait 1000");
        assertFalse(app.screen(), app.screen().contains("Waiting for approval")); // no request the other way
        RosterEntry alice = null;
        for (int i = 0; i < 50 && (alice == null || alice.getType() != RosterPacket.ItemType.both); i++, Thread.sleep(100)) {
            alice = Roster.getInstanceFor(carol).getEntry(JidCreate.entityBareFrom("alice@localhost"));
        }
        assertEquals(RosterPacket.ItemType.both, alice.getType()); // friends both ways
        ask("dave", "pw4", "dave asks");
        app.act("until tvName: dave").act("click btnReject").act("until Declined");
        app.act("back").act("until MainActivity").act("click tab_contacts").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("name: carol") && !app.screen().contains("name: dave"));
    }
}
