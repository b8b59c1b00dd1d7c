package ak.im.ui.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Setting my ID on the server stand-in, then the Me page and my QR code, which name it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyIdTest {
    @Test
    public void idSetOnceShowsOnMyQrCode() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tv_asimid").act("until ModifyAsimIdActivity")
                .act("type modify_asim_id_txt alice2026").act("click modify_asim_cfm_btn").act("until Set your ID")
                .act("click akey_dialog_positive").act("until MainActivity").act("until tv_asimid: alice2026"); // the Me page
        app.act("click qr_code").act("until QRCodeActivity").act("until ID:alice2026");
    }
}
