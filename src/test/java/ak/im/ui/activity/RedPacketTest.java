package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Red packets in a group chat: the pay password set first (known from the server's wallet, as on another phone), a packet of 1.50 in 2 shares sent from the chat's
 * grid (the session list shows it as "[Red packet]"), opened from the chat (the sender takes a share, the detail lists who took what), the wallet's records; the other share opened on a member's phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class RedPacketTest {
    @Test
    public void sendOpenAndSeeTheRecords() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        GroupTasksTest.newGroup(app);
        app.act("click chat_add_more_btn").act("click \"Red packet\"").act("click \"Set now\"").act("until WealedgerSettingPWDActivity")
                .act("type et_pwd 123456").act("type et_pwd_again 123456").act("click submit").act("until GroupChatActivity");
        ak.im.sdk.manager.AccountManager2.getInstance().updateSimpleData("wallet_pwd_set", ""); // as on a new phone: the server's wallet tells it is set
        app.act("click \"Red packet\"").act("until SendRedPackageActivity").act("until Best wishes")
                .act("type mETSum 1.50").act("type mETNum 2").act("wait 500").act("click mBtnConfirm").act("wait 500")
                .act("type mETPWD 123456").act("until GroupChatActivity")
                // the chat opened again shows the packet (the open chat takes no sent message from elsewhere yet)
                .act("back").act("back").act("until MainActivity");
        assertTrue(app.screen(), app.screen().contains("session_last_msg_txt: [Red packet]"));
        app.act("click \"alice, bob\"").act("until Best wishes")
                .act("click iv_send_red_package_bg").act("until 1 of 2 opened");
        assertTrue(app.screen(), app.screen().contains("mTVShowName: alice") && app.screen().contains("of 1.5 yuan taken"));
        app.act("back").act("click chat_add_more_btn").act("click \"Red packet\"").act("until SendRedPackageActivity")
                .act("click mMoreRedPacketRecords").act("until -1.50 yuan");
        assertTrue(app.screen(), app.screen().contains("Opened"));
        // 22 records, more than a page of 20: the list's end loads the second page once, and each of its rows shows
        for (int i = 0; i < 20; i++) {
            ak.im.net.WealedgerApiFactory.getWealedgerAPI().checkRedPocket("0.01", "1").subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingFirst();
            java.util.Map<String, String> packet = new java.util.HashMap<>();
            packet.put("num", "1");
            packet.put("pwd", "123456");
            packet.put("to", "bob@localhost");
            ak.im.net.WealedgerApiFactory.getWealedgerAPI().sendRedPocket(packet).subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingFirst();
        }
        app.act("back").act("click mMoreRedPacketRecords").act("until FortuneDetailActivity").act("until -0.01 yuan");
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) app.find("detailsRV");
        for (int i = 0; i < 2; i++) { // to the list's end twice: the second page loads the first time only
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            app.act("wait 3000");
        }
        assertTrue(app.screen(), app.screen().contains("-1.50 yuan") && app.screen().contains("No more"));
        assertEquals(23, list.getAdapter().getItemCount()); // 22 rows and the footer
        // the packet reached bob, a member: it opens on his phone, and his wallet records his share
        app = GroupTasksTest.asBob(app.act("back").act("back").act("back").act("until MainActivity")).act("click \"alice, bob\"")
                .act("until Best wishes").act("click iv_receive_red_package_bg").act("until Lucky red packet from alice");
        assertTrue(app.screen(), app.screen().contains("mTVShowName: bob") && app.screen().contains("2 red packets, all taken"));
        assertEquals("1 min 8 s", ak.im.utils.DateUtils.getTimeDifference(new java.util.Date(0), new java.util.Date(68000))); // its units, apart
    }
}
