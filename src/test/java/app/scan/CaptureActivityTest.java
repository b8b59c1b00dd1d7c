/*
 * Starts CaptureActivity after login and feeds it two QR codes. The first is a hand-built camera
 * preview frame passed through the camera's preview callback. Its text is unknown to the app, so
 * an alert is expected. The second is a PNG picked through the album button. It holds a userinfo
 * code and should open UserInfoActivity for bob.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import ak.im.AppDriver;
import ak.im.R;
import ak.im.StandIn;

/**
 * The QR scanner: a camera frame is decoded by DecodeHandler (a code the app does not know gets an alert),
 * and a code in a picture picked from the album opens the user it names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CaptureActivityTest {
    /**
     * This encodes the text as a QR code of side x side modules, where true means dark.
     */
    private static BitMatrix qr(String text, int side) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
    }

    @Test
    public void framesAndPicturesAreDecodedAndHandedOn() throws Exception {
        // The media player is given a 200 ms clip so the scan beep can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the beep
        AppDriver app = StandIn.login("alice", "pw1").act("start app.scan.CaptureActivity");
        CaptureActivity capture = (CaptureActivity) app.activity();

        // a preview frame (NV21, 640x480 in the sensor's landscape order) with a code in its middle
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder());
        app.act("wait 100");
        // An NV21 frame is a 640 x 480 luma plane followed by interleaved chroma at half
        // resolution: 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The luma starts at 0xEB (video white) and the chroma at 128 (no colour), so the frame is
        // a blank light image.
        Arrays.fill(frame, (byte) 0xEB);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        BitMatrix m = qr("plain words", 200);
        // Dark modules get luma 16 (video black) at offset x 220, y 140, which centres the
        // 200-pixel code: (640 - 200) / 2 and (480 - 200) / 2.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) if (m.get(x, y)) frame[(140 + y) * 640 + 220 + x] = 16;
        // The camera manager keeps its camera in a private field, so reflection reaches it.
        // Robolectric's shadow then delivers the frame to the preview callback.
        Field camera = capture.getCameraManager().getClass().getDeclaredField("camera");
        camera.setAccessible(true);
        shadowOf((Camera) camera.get(capture.getCameraManager())).invokePreviewCallback(frame);
        app.act("until This QR code is not supported.").act("click akey_dialog_positive");

        app.act("click capture_album");
        m = qr("{\"type\":\"userinfo\",\"name\":\"bob\",\"info\":\"bob\"}", 240);
        Bitmap bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File f = new File(capture.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album click started a picker for a result; its intent is taken and answered with the
        // file's URI.
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        app.act("until UserInfoActivity");
        // The aim_user extra is a full address, and the part before @ names the user.
        assertEquals("bob", app.activity().getIntent().getStringExtra("aim_user").split("@")[0]);
    }
}
