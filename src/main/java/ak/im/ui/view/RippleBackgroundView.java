/*
 * Draws staggered, fading rings centred in the view while a repeating animator runs. The
 * animator's 0..1 value is stored in progress, and each update redraws. onDraw gives each ring its
 * own phase from that value, so one ring starts every third of the cycle. Stopping clears the
 * animator, and onDraw then draws nothing.
 */
package ak.im.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Rings that grow from the centre and fade out, again and again (behind an avatar while a call
 * rings).
 */
public class RippleBackgroundView extends View {
    private static final int RIPPLE_COUNT = 3;
    /**
     * One ring grows from the centre to the edge in this time, in milliseconds.
     */
    private static final long DURATION = 3000L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public RippleBackgroundView(Context context) {
        this(context, null);
    }

    public RippleBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void startRippleAnimation() {
        // Any running animator is cancelled first, so repeated starts never leave two animators
        // driving the view.
        stopRippleAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing while stopped.
        if (animator == null) return;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Rings are offset by a third of a cycle. At progress 0.5 their phases are 0.5, 0.833
            // and 0.167, with alphas 45, 15 and 75, at those fractions of the largest radius.
            float p = (progress + (float) i / RIPPLE_COUNT) % 1f;
            paint.setAlpha((int) (90 * (1 - p)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * p, paint);
        }
    }
}
