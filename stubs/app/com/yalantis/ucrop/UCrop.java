/*
 * Stand-in for uCrop's UCrop (com.yalantis.ucrop, not served on Maven Central): starts a crop of
 * an image into a destination file and returns it to the calling activity. The stand-in has no
 * crop screen: UCropActivity cuts the centred region of the asked aspect ratio, scales it down to
 * the maximum result size and writes it (see UCropActivity). Written from the callers in this
 * project, which read the result under request code 5 with the output Uri as the result's data.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {
    public static final int REQUEST_CROP = 5;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x);
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        cropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        return this;
    }

    /** The result comes back to activity.onActivityResult under REQUEST_CROP. */
    public void start(Activity activity) {
        cropIntent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * How the crop screen looks. The stand-in has no crop screen, so these settings are kept but
     * change nothing.
     */
    public static class Options {
        private boolean circleDimmedLayer;
        private boolean showCropGrid = true;
        private boolean showCropFrame = true;

        public void setCircleDimmedLayer(boolean circleDimmedLayer) {
            this.circleDimmedLayer = circleDimmedLayer;
        }

        public void setShowCropGrid(boolean showCropGrid) {
            this.showCropGrid = showCropGrid;
        }

        public void setShowCropFrame(boolean showCropFrame) {
            this.showCropFrame = showCropFrame;
        }
    }
}
