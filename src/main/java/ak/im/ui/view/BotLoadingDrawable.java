/*
 * The drawable animates itself as a Runnable. start posts run through the drawable's callback
 * after FRAME milliseconds, and each run advances the frame, invalidates and posts itself again
 * while running is set. stop clears the flag and unschedules the runnable. setVisible starts and
 * stops it, so the animation follows the visibility of the view that holds it.
 */
package ak.im.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The loading image of a bot reply that is still being written: three dots that light up one
 * after another until stopAnimation.
 */
public class BotLoadingDrawable extends Drawable implements Animatable, Runnable {
    /**
     * The intrinsic size is 60 by 20 pixels.
     */
    private static final int SIZE = 60;
    /**
     * Milliseconds between two steps of the lit dot.
     */
    private static final long FRAME = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private int frame;

    public BotLoadingDrawable() {
        paint.setColor(0xff999999);
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is a sixth of the height, so each dot spans a third of it. With 60 by 20
        // bounds, step is 20, r is about 3.3, and the centres are at 10, 30 and 50.
        float r = getBounds().height() / 6f;
        float cy = getBounds().exactCenterY();
        float step = getBounds().width() / 3f;
        for (int i = 0; i < 3; i++) {
            // frame % 3 cycles the fully opaque dot through 0, 1 and 2; the other two are drawn at
            // alpha 90.
            paint.setAlpha(i == frame % 3 ? 255 : 90);
            canvas.drawCircle(getBounds().left + step * i + step / 2, cy, r, paint);
        }
    }

    @Override
    public void run() {
        if (!running) return;
        frame++;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
    }

    @Override
    public void start() {
        // scheduleSelf works through the callback, so without one no frame would ever be posted. A
        // repeated start is ignored, which keeps a single chain of runs.
        if (running || getCallback() == null) return;
        running = true;
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    public void stopAnimation() {
        stop();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** The dots move while the image view that holds them is shown. */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) start(); else stop();
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return SIZE;
    }

    @Override
    public int getIntrinsicHeight() {
        return SIZE / 3;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
