package ak.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Smaller copies of pictures for sending. */
public class ImageCompressUtil {
    private static final int QUALITY = 80;
    /** Longest side of a compressed picture before the scale factors. */
    private static final int MAX_SIDE = 1920;

    /**
     * Writes the picture at src to dest as JPEG, at most MAX_SIDE pixels on its longer side, its
     * width and height then multiplied by widthScale and heightScale.
     */
    public static boolean compress(String src, double widthScale, double heightScale, String dest) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return false;
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bm = BitmapFactory.decodeFile(src, o);
        if (bm == null) return false;
        float fit = Math.min(1f, (float) MAX_SIDE / Math.max(bm.getWidth(), bm.getHeight()));
        int w = Math.max(1, (int) (bm.getWidth() * fit * widthScale));
        int h = Math.max(1, (int) (bm.getHeight() * fit * heightScale));
        Bitmap scaled = w == bm.getWidth() && h == bm.getHeight() ? bm : Bitmap.createScaledBitmap(bm, w, h, true);
        boolean ok = saveBitmapFile(scaled, dest, Bitmap.CompressFormat.JPEG);
        if (scaled != bm) scaled.recycle();
        bm.recycle();
        return ok;
    }

    public static boolean saveBitmapFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null) return false;
        File f = new File(path);
        FileUtil.createDir(f.getParentFile());
        try (OutputStream out = new FileOutputStream(f)) {
            return bitmap.compress(format, QUALITY, out);
        } catch (IOException e) {
            Log.w("ImageCompressUtil", "save " + path + " failed:" + e.getMessage());
            return false;
        }
    }
}
