/*
 * Stand-in for uCrop's UCropActivity (com.yalantis.ucrop, not served on Maven Central): crops the
 * image that UCrop was given. Without a crop screen it takes the centred region of the asked
 * aspect ratio, scales it down to fit the maximum result size, writes it as JPEG (PNG when the
 * destination ends in .png) to the destination Uri and returns RESULT_OK with that Uri as data;
 * a source that can't be read returns RESULT_CANCELED.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent in = getIntent();
        final Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        final Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = crop(source, destination,
                        in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f),
                        in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            } catch (Exception e) {
                Log.w(TAG, "crop failed", e);
            }
            final boolean done = ok;
            runOnUiThread(() -> {
                if (done) {
                    setResult(RESULT_OK, new Intent().setData(destination));
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            });
        }, "ucrop").start();
    }

    private boolean crop(Uri source, Uri destination, float ratioX, float ratioY, int maxW, int maxH) throws IOException {
        if (source == null || destination == null) return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

        // the centred region with the asked aspect ratio (the whole image when none is asked)
        int w = bounds.outWidth, h = bounds.outHeight;
        Rect region = new Rect(0, 0, w, h);
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if (w > h * ratio) {
                int cw = Math.round(h * ratio);
                region.set((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
            } else {
                int ch = Math.round(w / ratio);
                region.set(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
            }
        }

        // decode at a power-of-two reduction that still covers the result size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (maxW > 0 && maxH > 0) {
            while (region.width() / (opts.inSampleSize * 2) >= maxW && region.height() / (opts.inSampleSize * 2) >= maxH) {
                opts.inSampleSize *= 2;
            }
        }
        Bitmap full;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            full = BitmapFactory.decodeStream(is, null, opts);
        }
        if (full == null) return false;
        int s = opts.inSampleSize;
        int left = Math.min(region.left / s, full.getWidth() - 1);
        int top = Math.min(region.top / s, full.getHeight() - 1);
        int cw = Math.max(1, Math.min(region.width() / s, full.getWidth() - left));
        int ch = Math.max(1, Math.min(region.height() / s, full.getHeight() - top));
        Bitmap cropped = Bitmap.createBitmap(full, left, top, cw, ch);

        if (maxW > 0 && maxH > 0 && (cw > maxW || ch > maxH)) {
            float scale = Math.min((float) maxW / cw, (float) maxH / ch);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
        }

        if ("file".equals(destination.getScheme()) && destination.getPath() != null) {
            File parent = new File(destination.getPath()).getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
        }
        String path = destination.getPath();
        Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream os = getContentResolver().openOutputStream(destination)) {
            if (os == null) return false;
            return cropped.compress(format, 90, os);
        }
    }
}
