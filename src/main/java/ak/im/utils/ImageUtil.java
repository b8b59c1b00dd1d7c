package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Bitmaps: reading, scaling, turning, saving, and the pictures of the no-shot preview. */
public class ImageUtil {
    private static final String TAG = "ImageUtil";
    /** Longest file name made from a key; longer keys are named by their MD5. */
    private static final int MAX_NAME = 64;

    /** Draws a text as a picture (a white card, black text) into the cache; returns its path. */
    public String makeText2ImageV2(String text, String prefix, Context context) throws IOException {
        int width = 720, padding = 40;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width - 2 * padding)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        Bitmap bm = Bitmap.createBitmap(width, layout.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.WHITE);
        c.translate(padding, padding);
        layout.draw(c);
        String path = FileUtil.getGlobalCachePath() + prefix + "_" + System.currentTimeMillis() + ".png";
        if (!saveImage(bm, path, true)) throw new IOException("can not save " + path);
        return path;
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return null;
        Matrix m = new Matrix();
        m.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** Scales to fit inside width x height, keeping the proportions. */
    public static Bitmap zoomBitmapV2(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return null;
        float s = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * s)),
                Math.max(1, Math.round(bitmap.getHeight() * s)), true);
    }

    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix m = new Matrix();
        m.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    public static boolean saveImage(Bitmap bitmap, String path) {
        return saveImage(bitmap, path, false);
    }

    /** Saves as PNG when the path ends with .png, else as JPEG; recycle frees the bitmap after. */
    public static boolean saveImage(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null) return false;
        File f = new File(path);
        FileUtil.createDir(f.getParentFile());
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "save " + path + " failed:" + e.getMessage());
            return false;
        } finally {
            if (recycle) bitmap.recycle();
        }
    }

    public static boolean saveFile(byte[] data, String path) {
        if (data == null) return false;
        try {
            write(new File(path), data);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "save " + path + " failed:" + e.getMessage());
            return false;
        }
    }

    public static void write(File file, byte[] data) throws IOException {
        FileUtil.createDir(file.getParentFile());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static String generateGroupAvatarAbsolutePath(String groupSimpleName) {
        File dir = new File(FileUtil.getUserRootPath() + "group_avatar/");
        FileUtil.createDir(dir);
        return dir.getAbsolutePath() + "/" + groupSimpleName;
    }

    public static boolean isImage(String path) {
        return "picture".equals(FileUtil.getFileType(path, false));
    }

    public static boolean isGifImage(String name) {
        return name != null && name.toLowerCase().endsWith(".gif");
    }

    public static boolean isImageFile(Attachment attachment) {
        String name = TextUtils.isEmpty(attachment.getFilename()) ? attachment.getSrcUri() : attachment.getFilename();
        return "image".equals(attachment.getAkcType()) || isImage(name);
    }

    /** Width and height of a picture file, without loading it; {0, 0} when unreadable. */
    public static int[] readBitmapSize(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[]{Math.max(o.outWidth, 0), Math.max(o.outHeight, 0)};
    }

    public static Bitmap bytesToBitmap(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(AKApplication.appContext.getResources(), bitmap);
    }

    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            return r.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.w(TAG, "no frame of " + path);
            return null;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** A file name made from a key: slashes become "_", a long key its MD5 (the extension kept). */
    public static String decreaseFileNameLength(String key) {
        if (key == null) return "";
        String name = key.replace('/', '_').replace(':', '_').replace('?', '_');
        if (name.length() <= MAX_NAME) return name;
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
        return Md5Util.MD5Encode(key) + ext;
    }

    /** The name of the decrypted original beside the downloaded file of a key. */
    public static String getLocalSrcImageNameByKey(String key) {
        return decreaseFileNameLength(key) + ".src";
    }

    /** Rewrites a picture (e.g. HEIC) as JPEG in the same file. */
    public static void changeImageToJpg(String path) throws IOException {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) throw new IOException("can not decode " + path);
        try (OutputStream out = new FileOutputStream(path)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            bm.recycle();
        }
    }

    /** A picked picture at most 1280 px on its longer side, turned upright by its EXIF data. */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
        int max = 1280;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample > max) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bm;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bm = BitmapFactory.decodeStream(in, null, o);
        }
        if (bm == null) return null;
        int angle = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
            }
        }
        return angle == 0 ? bm : rotaingImageView(angle, bm);
    }

    /** A blurred copy: scaled down to an eighth and back up with filtering. */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = Math.max(1, bitmap.getWidth() / 8), h = Math.max(1, bitmap.getHeight() / 8);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        Bitmap out = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
        small.recycle();
        return out;
    }

    /**
     * The frames of the no-shot preview: the blurred picture with a clear band that moves from
     * top to bottom, so only a strip of the picture is readable at any time.
     */
    public static List<Bitmap> getImageFrames(Bitmap preview, Bitmap blurred, Context context) {
        if (preview == null || blurred == null) return null;
        int count = 10, w = preview.getWidth(), h = preview.getHeight(), band = Math.max(1, h / 5);
        List<Bitmap> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Bitmap f = blurred.copy(Bitmap.Config.ARGB_8888, true);
            int top = (h - band) * i / (count - 1);
            Rect r = new Rect(0, top, w, top + band);
            new Canvas(f).drawBitmap(preview, r, r, null);
            frames.add(f);
        }
        return frames;
    }

    /** The app's small logo as a bitmap, drawn over the no-shot preview. */
    public static Bitmap makeIcon(Context context) {
        Drawable d = context.getResources().getDrawable(R.drawable.ic_logo_48x48, null);
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, size, size);
        d.draw(new Canvas(bm));
        return bm;
    }

    /** A full-screen picture viewer: the whole picture fits at first, a double tap zooms in where tapped. */
    public static void configScaledImageView(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView view) {
        view.setMinimumScaleType(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        view.setDoubleTapZoomStyle(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.ZOOM_FOCUS_FIXED);
    }
}
