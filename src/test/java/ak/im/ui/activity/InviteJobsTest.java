package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import com.asim.protobuf.Akeychat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Inviting people: Me -> Share shows my invitation QR code, valid for 30 minutes (or as set); its link is the publishing address
 * (the stand-in, set as the operations center with "osscenter:" on the server screen) with the invitation in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class InviteJobsTest {

    @Test
    public void invitationQrCodeExpiresAsSetAndCarriesTheAutoAdd() throws Exception {
        StandIn.start();
        AppDriver app = new AppDriver().act("start").act("click tvAgree").act("until TransitionActivity").act("click join_server_btn")
                .act("type edit_enterprise_name osscenter:" + StandIn.ADDRESS + ":30149").act("click sure")
                .act("type edit_enterprise_name " + StandIn.ADDRESS).act("click sure").act("until accountInput")
                .act("type accountInput alice").act("type codeInput pw1").act("click check_privacy").act("click realLogin")
                .act("until MainActivity").act("click tab_mine").act("click tv_share_akchat").act("until InviteCodeActivity")
                .act("until Valid until").act("wait 500");
        long shown = System.currentTimeMillis();
        Akeychat.QRCodeShareInfo info = invitation(app);
        assertEquals("alice@localhost", info.getShareuser());
        assertTrue(info.getAutoAddFriend());
        assertTrue(Math.abs(info.getExpiredtime() - shown - 30 * 60 * 1000L) < 60 * 1000L);
        // without "add me as a friend" a new code says so
        app.act("click is_add_auto").act("until Scan the code to get").act("wait 1500");
        assertFalse(invitation(app).getAutoAddFriend());
        // its validity set to "never expires" (the last day on the day wheel)
        app.act("click iv_set_time");
        ((com.contrarywind.view.WheelView) app.find("w1")).setCurrentItem(31);
        app.act("click tv_ensure").act("until Never expires").act("wait 1500");
        assertEquals(-1L, invitation(app).getExpiredtime());
    }

    /** The invitation in the link of the QR code on the screen. */
    private static Akeychat.QRCodeShareInfo invitation(AppDriver app) throws Exception {
        Bitmap bm = ((BitmapDrawable) ((ImageView) app.find("qr_code_img")).getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
        assertTrue(link, link.startsWith("https://" + StandIn.ADDRESS + ":30149/invite?shareinfo="));
        String data = link.substring(link.indexOf("shareinfo=") + "shareinfo=".length());
        return Akeychat.QRCodeShareInfo.parseFrom(Base64.decode(data, Base64.DEFAULT));
    }
}
