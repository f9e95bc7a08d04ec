package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for ParticleSystem of the Leonids library (com.plattysoft.leonids:LeonidsLib, not
 * served on Maven Central): only the members this app calls. Particles of one drawable leave an
 * edge of the emitter view and are drawn on a view laid over the parent view. Speeds are in dp
 * per millisecond, accelerations in dp per square millisecond, angles in degrees (90 = down).
 */
public class ParticleSystem {

    private final ViewGroup parentView;
    private final Drawable drawable;
    private final int maxParticles;
    private final long timeToLive;
    private final float dpToPx;
    private final Random random = new Random();

    private float speedMin;
    private float speedMax;
    private int minAngle;
    private int maxAngle;
    private float accelerationX;
    private float accelerationY;
    private float rotationSpeed;
    private ParticleField field;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive, int parentViewId) {
        this.parentView = (ViewGroup) activity.findViewById(parentViewId);
        this.drawable = activity.getResources().getDrawable(drawableResId, activity.getTheme());
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
        this.dpToPx = activity.getResources().getDisplayMetrics().density;
    }

    /** A constant acceleration of the given size towards the given angle. */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    /** Each particle starts with a random speed and angle out of these ranges. */
    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    /** Degrees per second that every particle turns. */
    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    /**
     * Emits particlesPerSecond particles from the emitter's edge that gravity names (anywhere
     * along an edge it doesn't name), until cancel.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond) {
        cancel();
        int[] parentLocation = new int[2];
        int[] location = new int[2];
        parentView.getLocationInWindow(parentLocation);
        emitter.getLocationInWindow(location);
        int left = location[0] - parentLocation[0];
        int top = location[1] - parentLocation[1];
        field = new ParticleField(parentView.getContext(), particlesPerSecond,
                edge(gravity & Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.LEFT, Gravity.RIGHT, left, emitter.getWidth()),
                edge(gravity & Gravity.VERTICAL_GRAVITY_MASK, Gravity.TOP, Gravity.BOTTOM, top, emitter.getHeight()));
        parentView.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Stops emitting and removes every particle. */
    public void cancel() {
        if (field != null) {
            parentView.removeView(field);
            field = null;
        }
    }

    /** The start and end of the emitting range on one axis. */
    private static int[] edge(int gravity, int startGravity, int endGravity, int start, int size) {
        if (gravity == startGravity) {
            return new int[]{start, start};
        } else if (gravity == endGravity) {
            return new int[]{start + size, start + size};
        }
        return new int[]{start, start + size};
    }

    private float randomIn(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private static final class Particle {
        long bornAt;
        float x, y, speedX, speedY;
    }

    /** Draws the live particles and keeps redrawing while it is attached. */
    private final class ParticleField extends View {
        private final int particlesPerSecond;
        private final int[] rangeX;
        private final int[] rangeY;
        private final long startTime = SystemClock.uptimeMillis();
        private final List<Particle> particles = new ArrayList<>();
        private long emitted;

        ParticleField(Context context, int particlesPerSecond, int[] rangeX, int[] rangeY) {
            super(context);
            this.particlesPerSecond = Math.max(1, particlesPerSecond);
            this.rangeX = rangeX;
            this.rangeY = rangeY;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis() - startTime;
            for (long bornAt; (bornAt = emitted * 1000 / particlesPerSecond) <= now; emitted++) {
                if (particles.size() < maxParticles) {
                    Particle particle = new Particle();
                    double angle = Math.toRadians(randomIn(minAngle, maxAngle));
                    float speed = randomIn(speedMin, speedMax);
                    particle.bornAt = bornAt;
                    particle.x = randomIn(rangeX[0], rangeX[1]);
                    particle.y = randomIn(rangeY[0], rangeY[1]);
                    particle.speedX = (float) (speed * Math.cos(angle));
                    particle.speedY = (float) (speed * Math.sin(angle));
                    particles.add(particle);
                }
            }
            int halfWidth = Math.max(1, drawable.getIntrinsicWidth()) / 2;
            int halfHeight = Math.max(1, drawable.getIntrinsicHeight()) / 2;
            drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                Particle particle = it.next();
                long age = now - particle.bornAt;
                if (age >= timeToLive) {
                    it.remove();
                    continue;
                }
                canvas.save();
                canvas.translate(particle.x + (particle.speedX * age + accelerationX * age * age / 2) * dpToPx,
                        particle.y + (particle.speedY * age + accelerationY * age * age / 2) * dpToPx);
                canvas.rotate(rotationSpeed * age / 1000);
                drawable.draw(canvas);
                canvas.restore();
            }
            postInvalidateOnAnimation();
        }
    }
}
