package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import ak.im.AppDriver;
import ak.im.R;
import ak.im.StandIn;

/** Part 7: an account application with the ID photos, then the query of it (the apply screen is reached by its intent). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountApplyTest {
    /** The photo the gallery app gives back for the apply screen's pick (request code 3). */
    private static void pick(AppDriver app, String image, File photo) throws Exception {
        app.act("click " + image).act("click btn_2");
        shadowOf(app.activity()).callOnActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.act("wait 500");
    }

    /** A photo of the phone, w x h pixels. */
    private static File photo(String name, int w, int h) throws Exception {
        File f = ChatMediaTest.picture(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void applyWithIdPhotosThenQuery() throws Exception {
        AppDriver app = StandIn.loginForm().act("start AccountApplyActivity").act("type account_txt 13800000009")
                .act("click get_sms_code_txt").act("wait 1500");
        app.act("type verify_code_edit_text " + StandIn.smsCode("13800000009")).act("type pwd_txt Apply2024x")
                .act("type nickname_edit_txt 张三").act("click btn_commit_apply").act("wait 500");
        // without a gender the application stops at that
        assertTrue(app.screen(), app.screen().contains("Choose a gender"));
        app.act("click tv_gander").act("click btn_1").act("type et_id_no 11010519491231002X")
                .act("type et_org_name 测试公司");
        pick(app, "iv_id_front", photo("front.jpg", 1000, 500));
        // a landscape photo that fits in 1280 x 720 keeps its size and shape
        Bitmap front = ((BitmapDrawable) ((ImageView) app.activity().findViewById(R.id.iv_id_front)).getDrawable()).getBitmap();
        assertEquals("1000x500", front.getWidth() + "x" + front.getHeight());
        pick(app, "iv_id_back", ChatMediaTest.picture("back.jpg"));
        pick(app, "iv_org_certify", ChatMediaTest.picture("org.jpg"));
        app.act("click btn_commit_apply").act("until QueryApplyActivity").act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("Applicant: 张三") && app.screen().contains("Status: Under review"));
    }
}
