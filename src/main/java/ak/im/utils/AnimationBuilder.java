/*
 * Wraps one Animation loaded from a resource so chained setters, each returning the builder,
 * configure it before it is started on a view; every call acts on that single Animation instance.
 */
package ak.im.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/** An animation resource loaded, set up and started on a view in one chain. */
public class AnimationBuilder {
    private final Animation animation;

    public AnimationBuilder(Context context, int animRes) {
        animation = AnimationUtils.loadAnimation(context, animRes);
    }

    public AnimationBuilder setInterpolator(Interpolator interpolator) {
        animation.setInterpolator(interpolator);
        return this;
    }

    public AnimationBuilder setFillAfter(boolean fillAfter) {
        animation.setFillAfter(fillAfter);
        return this;
    }

    /**
     * Each call passes the same Animation object to the view, so settings made earlier apply.
     */
    public void startAnimation(View view) {
        view.startAnimation(animation);
    }
}
