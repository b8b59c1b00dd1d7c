package ak.im.ui.activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Setting my ID on the server stand-in (one another account has is refused), then the Me page and my QR code, which name it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyIdTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "alice:pw1:13800000001,bob2026:pw2:13800000002"); // bob2026: the ID it is found by
        System.setProperty("standin.friends", "alice:bob2026");
    }

    @Test
    public void idSetOnceShowsOnMyQrCode() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tv_asimid").act("until ModifyAsimIdActivity")
                .act("type modify_asim_id_txt bob2026").act("click modify_asim_cfm_btn").act("until Set your ID")
                .act("click akey_dialog_positive").act("until This ID is taken by another account.")
                .act("type modify_asim_id_txt alice2026").act("click modify_asim_cfm_btn").act("until Set your ID")
                .act("click akey_dialog_positive").act("until MainActivity").act("until tv_asimid: alice2026"); // the Me page
        app.act("click qr_code").act("until QRCodeActivity").act("until ID:alice2026");
    }
}
