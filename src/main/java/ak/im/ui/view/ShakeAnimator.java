package ak.im.ui.view;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shakes a view sideways a few times (for example a hint that reports a wrong input).
 */
public class ShakeAnimator {
    private final View target;
    private long duration = 300L;
    private int numOfShakes = 3;

    public ShakeAnimator(View target) {
        this.target = target;
    }

    /** Time of the whole shake, in milliseconds. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setNumOfShakes(int numOfShakes) {
        this.numOfShakes = numOfShakes;
    }

    public void animate() {
        float amplitude = 10 * target.getResources().getDisplayMetrics().density;
        float[] values = new float[numOfShakes * 2 + 1];
        for (int i = 0; i < numOfShakes * 2; i++) values[i] = i % 2 == 0 ? amplitude : -amplitude;
        values[values.length - 1] = 0f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationX", values);
        animator.setDuration(duration);
        animator.start();
    }
}
