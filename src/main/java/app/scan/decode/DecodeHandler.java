/*
 * Decodes camera preview frames into barcodes on a looper thread and reports back to
 * CaptureActivity's handler. Each decode message carries a raw frame, which is turned 90 degrees,
 * cropped to the activity's scan rectangle, binarized and passed to a ZXing MultiFormatReader;
 * then decode_succeeded with a JPEG thumbnail, or decode_failed, goes to the activity. A quit
 * message stops scanning and ends this thread's looper, after which messages are ignored.
 */
package app.scan.decode;

import ak.im.utils.Log;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import app.scan.CaptureActivity;

import ak.im.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

import com.google.zxing.common.HybridBinarizer;

public class DecodeHandler extends Handler {

    private static String TAG = "DecodeHandler";
    private final CaptureActivity activity;
    /**
     * Cleared on quit so no frame is decoded after the looper is told to stop.
     */
    private boolean scanning = true;
    private final MultiFormatReader reader;

    public DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        // The hints fix the formats and options for every decode this reader performs.
        reader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (!scanning) {
            return;
        }
        if (message.what == R.id.decode) {
            decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            scanning = false;
            // myLooper is the looper of the thread running this handler, so quit ends that
            // thread's message loop.
            Looper.myLooper().quit();
        }
    }

    /**
     * The thumbnail is a downscaled render of the cropped area, compressed at JPEG quality 50 and
     * stored under barcode_bitmap.
     */
    private static void putBarcodeBitmap(PlanarYUVLuminanceSource source, Bundle bundle) {
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        int [] pixels = source.renderThumbnail();
        Bitmap bitm=Bitmap.createBitmap(pixels,0,width,width,height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        bundle.putByteArray("barcode_bitmap",baos.toByteArray());
    }

    private void decodeFrame(byte[] data,int w, int h) {
        PlanarYUVLuminanceSource source;
        Result rawResult = null;
        // Frame dimensions are taken from the camera's preview size.
        Camera.Size size = activity.getCameraManager().getPreviewSize();
        if(size==null){
            Log.w(TAG,"size is null some error");
            return;
        }
        // The array matches the input length, but only the first width*height luminance bytes are
        // written; the rest stay zero.
        byte [] rotatedData = new byte[data.length];
        // rotate the frame by 90 degrees
        for (int y = 0; y < size.height; y++) {
            // Pixel (x,y) moves to row x, column height-1-y. With width 4 and height 3, (0,0)
            // lands at index 0+3-0-1=2 and (3,2) at 9+3-2-1=9.
            for (int x = 0; x < size.width; x++)
                rotatedData[x * size.height + size.height - y - 1] = data[x + y * size.width];
        }
        int tmp = size.width; // swap width and height for the rotated frame
        size.width = size.height;
        size.height = tmp;
        source = buildLuminanceSource(rotatedData,size.width, size.height);
        // A null crop rectangle skips decoding and leads to decode_failed.
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // reset clears reader state between frames, after success or failure alike.
                reader.reset();
            }
        }
        Handler handler = activity.getHandler();

        // Without an activity handler the result is dropped without any message.
        if (rawResult != null) {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                putBarcodeBitmap(source,bundle);
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    /**
     * Crops to the activity's rectangle in rotated-frame coordinates; false means the image is not
     * flipped horizontally.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width,int height) {
        Rect rect = activity.getCropRect();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

}
