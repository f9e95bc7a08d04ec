package compat.anim.animation;

import android.animation.ValueAnimator;

/**
 * Stand-in for the float tween of a renamed animation helper (the helper is not in this app):
 * only the members Student/QccListFragment calls, handed on to the framework's ValueAnimator.
 */
public final class FloatTween {

    /** Called on every animation frame. */
    public interface UpdateListener {
        void onAnimationUpdate(FloatTween animation);
    }

    private final ValueAnimator animator;

    private FloatTween(ValueAnimator animator) {
        this.animator = animator;
    }

    /** A tween from start to end; getAnimatedValue gives a Float. */
    public static FloatTween ofFloat(float start, float end) {
        return new FloatTween(ValueAnimator.ofFloat(start, end));
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void addUpdateListener(final UpdateListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onAnimationUpdate(FloatTween.this);
            }
        });
    }

    public Object getAnimatedValue() {
        return animator.getAnimatedValue();
    }

    public void start() {
        animator.start();
    }
}
