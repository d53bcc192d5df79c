package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;

/**
 * Frame-driven animation: the owner calls update() or animate() per frame and redraws while it
 * returns true.
 */
public abstract class BaseAnimation {
    /**
     * Repeat count that makes the animation repeat forever.
     *
     * @see #setRepeatCount(int)
     */
    public static final int REPEAT_INFINITE = -1;

    /**
     * When the animation reaches the end and the repeat count is REPEAT_INFINITE or a positive value,
     * the animation restarts from the beginning.
     *
     * @see #setRepeatMode(int)
     */
    public static final int REPEAT_RESTART = 1;

    /**
     * When the animation reaches the end and the repeat count is REPEAT_INFINITE or a positive value,
     * the animation plays backward (and then forward again).
     *
     * @see #setRepeatMode(int)
     */
    public static final int REPEAT_REVERSE = 2;

    /**
     * Repeat count that makes the animation play once, without repeating.
     */
    public static final int REPEAT_NONE = 0;

    /**
     * Start time is not set
     */
    public static final int DURATION_UNSET = -2;

    /**
     * The time in milliseconds measured from the start time at which the animation must start;
     */
    public long startOffset;

    /**
     * The duration of one animation cycle.
     */
    public long duration;

    public Interpolator interpolator;

    /**
     * The animation listener to be notified when the animation starts, ends, repeats or is cancelled.
     */
    public AnimationListener animationListener;

    /**
     * True if the animation reaches the end of its duration.
     *
     * @see #hasEnded()
     */
    public boolean ended = false;

    /**
     * True if the animation starts
     *
     * @see #hasStarted()
     */
    public boolean started = false;

    /**
     * True once a start time has been set and the animation was not cancelled.
     *
     * @see #setStartTime(long)
     */
    public boolean startPending = false;

    /**
     * True if the animation plays backward when it reaches the end and the repeat count is
     * positive (or {@link #REPEAT_INFINITE}) and the repeat mode is {@link #REPEAT_REVERSE}.
     *
     * @see #setRepeatMode(int)
     * @see #setRepeatCount(int)
     */
    public boolean reverse = false;

    /**
     * True if this animation is currently running.
     */
    public boolean running = false;

    /**
     * The time in milliseconds at which the animation must start;
     */
    public long startTime = DURATION_UNSET;

    /**
     * The repeat count of the animation.
     */
    public int repeatCount = 0;

    /**
     * The number of times the animation was repeated.
     */
    public int repeatIndex = 0;

    /**
     * The repeat mode of an animation.
     */
    public int repeatMode = REPEAT_RESTART;

    private boolean firstFrame = true;
    /**
     * With firstFrame, this decides update()'s result: true while a cycle is in progress, plus
     * exactly one extra true on the frame that finishes it.
     */
    private boolean notifiedOnce = true;

    public BaseAnimation() {
        // update() calls the interpolator without a null check; setInterpolator(null) later would
        // leave it null.
        ensureInterpolator();
    }

    public void ensureInterpolator() {
        if (interpolator == null) {
            interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    /**
     * @return true if another frame should be drawn
     */
    public boolean update(long drawingCurrentTime) {
        // No start time set yet, so nothing is drawn and no further frame is requested.
        if (startTime == DURATION_UNSET) {
            return false;
        }
        // -1 means "start on the next frame": the first frame's time becomes the start.
        if (startTime == -1) {
            startTime = drawingCurrentTime;
        }
        // start() runs reset(), so the first frame after a stop clears reverse and repeatIndex.
        if (!isRunning()) {
            start();
        }

        final long offsetTime = getStartOffset();
        final long duration = this.duration;

        float normalizedTime;
        // Example: start 1000, offset 200, duration 400, now 1400 gives (1400 - 1200) / 400 = 0.5.
        if (duration != 0) {
            normalizedTime = (float) (drawingCurrentTime - (getStartTime() + offsetTime)) / (float) duration;
        } else {
            // time is a step-change with a zero duration
            normalizedTime = drawingCurrentTime < getStartTime() ? 0.0f : 1.0f;
        }
        final boolean granularity = normalizedTime >= 1.0f;
        normalizedTime = Math.min(normalizedTime, 1.0f);
        // firstFrame stays true until the cycle reaches its end.
        firstFrame = !granularity;

        // normalizedTime 小于0时不会回调 onAnimationStart，用 started 保证只回调一次
        if (normalizedTime >= 0.0f && normalizedTime <= 1.0f) {
            if (!started) {
                if (animationListener != null) {
                    animationListener.onAnimationStart(this);
                }
                started = true;
            }
            // In reverse cycles progress is mirrored before interpolation, so 0.25 is drawn as
            // 0.75.
            onUpdate(interpolator.getInterpolation(reverse ? 1.0f - normalizedTime : normalizedTime));
        }

        if (granularity) {
            // With repeatCount 2, repeatIndex goes 1, 2 and the third cycle ends the run. With -1,
            // repeatIndex never moves from 0, so it never matches and the animation loops forever.
            if (repeatCount == repeatIndex) {
                if (!ended) {
                    ended = true;
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(this);
                    }
                }
            } else {
                if (repeatCount > 0) {
                    repeatIndex++;
                }

                if (repeatMode == REPEAT_REVERSE) {
                    reverse = !reverse;
                }

                // The next cycle starts from the next frame's time, and startOffset applies again.
                startTime = -1;
                // Resetting firstFrame keeps frames coming for the new cycle.
                firstFrame = true; // 重置第一帧
                if (animationListener != null) {
                    animationListener.onAnimationRepeat(this);
                }
            }
        }
        // Returns true once on the frame that completes the run so the final state gets drawn;
        // after that, false.
        if (!firstFrame && notifiedOnce) {
            notifiedOnce = false;
            return true;
        }
        return firstFrame;
    }

    /**
     * How long this animation should last. The duration cannot be negative.
     *
     * @param durationMillis Duration in milliseconds
     */
    public void setDuration(long durationMillis) {
        // Zero is allowed and makes update() step straight from 0 to 1.
        if (durationMillis < 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative");
        }
        duration = durationMillis;
    }

    /**
     * Gets how long this animation should last.
     *
     * @return the duration in milliseconds of the animation
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Called with the interpolated progress of each frame.
     */
    public void onUpdate(float interpolatedTime) {

    }

    /**
     * @return true if the animation has ended
     */
    public boolean hasEnded() {
        return ended;
    }

    /**
     * Ends a started animation and notifies the listener.
     */
    public void finish() {
        // The guard means onAnimationEnd fires at most once per run, whether from update() or
        // finish().
        if (started && !ended) {
            ended = true;
            if (null != animationListener) {
                animationListener.onAnimationEnd(this);
            }
        }
    }

    /**
     * @return true if the animation has started
     */
    public boolean hasStarted() {
        return started;
    }

    /**
     * Gets the acceleration curve type for this animation.
     *
     * @return the {@link Interpolator} associated to this animation
     */
    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * When this animation should start, relative to StartTime
     *
     * @return the start offset in milliseconds
     */
    public long getStartOffset() {
        return startOffset;
    }

    /**
     * When this animation should run.
     *
     * @param startTimeMillis The start time, in the system's uptimeMillis clock
     */
    public void setStartTime(long startTimeMillis) {
        // Clears per-run state so the next update() starts fresh; running is left unchanged.
        startTime = startTimeMillis;
        ended = false;
        started = false;
        reverse = false;
        repeatIndex = 0;
        firstFrame = true;
        startPending = true;
    }

    /**
     * Return the start time of this animation, in milliseconds (or -1 if the animation starts
     * with its next frame).
     *
     * @return the start time in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Resets the animation state and marks it as running.
     */
    public void start() {
        reset();
        running = true;
    }

    /** Cancels the animation and marks it as not running. */
    public void stop() {
        cancel();
        running = false;
    }

    /**
     * Indicates whether or not this animation currently runs.
     *
     * @return true if the animation is running, false in any other cases.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the acceleration curve for this animation. Defaults to an accelerate-decelerate interpolation.
     *
     * @param i The interpolator which defines the acceleration curve
     */
    public void setInterpolator(Interpolator i) {
        interpolator = i;
    }

    /**
     * Set's the repeat count for the animation. A count of REPEAT_INFINITE will make the animation
     * repeat forever.
     *
     * @param repeatCount Defaults to 0. If greater than 0, or REPEAT_INFINITE, the number of times
     *        the animation should be repeated.
     * @see #getRepeatCount()
     */
    public void setRepeatCount(int repeatCount) {
        // Any negative count is stored as -1, which update() treats as infinite.
        this.repeatCount = repeatCount < 0 ? -1 : repeatCount;
    }

    /**
     * Defines the animation's repeat count. This is the number of times the animation should be
     * repeated after its first iteration. For instance, if this value is 2, the animation will be
     * played 3 times total: the first time then two iterations.
     *
     * @return the number of times the animation should be repeated, negative numbers meaning
     *         infinity
     *
     * @see #REPEAT_INFINITE
     */
    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Defines what this animation should do when it reaches the end.
     *
     * @param repeatMode {@link #REPEAT_RESTART} or {@link #REPEAT_REVERSE}
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Defines what this animation should do when it reaches the end.
     *
     * @return either one of {@link #REPEAT_RESTART} or {@link #REPEAT_REVERSE}
     */
    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Sets how many milliseconds the animation should be delayed.
     *
     * @param startOffset the time to wait before the animation runs, in milliseconds
     */
    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * @return true if the animation has not started, has ended or its duration has elapsed
     */
    public boolean shouldAnimate() {
        // Measured from startTime without startOffset, on the uptimeMillis clock.
        return !hasStarted() || hasEnded() || (SystemClock.uptimeMillis() - startTime >= duration);
    }

    public void animate(Drawable drawable) {
        // Requests a redraw only while update() wants another frame.
        if (update(android.os.SystemClock.uptimeMillis())) {
            drawable.invalidateSelf();
        }
    }

    public void animate(View view) {
        if (update(android.os.SystemClock.uptimeMillis())) {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    /**
     * Leaves started, ended and startTime untouched.
     */
    public void reset() {
        running = false;
        reverse = false;
        repeatIndex = 0;
        firstFrame = true;
        notifiedOnce = true;
    }

    /**
     * Only a started, not-yet-ended animation reports a cancel. Setting ended afterwards stops
     * finish() from also reporting an end.
     */
    public void cancel() {
        if (started && !ended) {
            if (animationListener != null) {
                animationListener.onAnimationCancel(this);
            }
            ended = true;
        }
        // DURATION_UNSET makes update() request no frames until a new start time is set.
        startTime = DURATION_UNSET;
        notifiedOnce = false;
        firstFrame = false;
        startPending = false;
    }

    /**
     * Sets the acceleration curve for this animation.
     *
     * @param context Application context used to access resources
     * @param resID The resource identifier of the interpolator to load
     */
    public void setInterpolator2(Context context, int resID) {
        setInterpolator(AnimationUtils.loadInterpolator(context, resID));
    }

    /**
     * Makes the animation start at the time of its next frame.
     */
    public void resetStartTime() {
        // -1 makes update() take the next frame's time as the start.
        setStartTime(-1);
    }

    /**
     * Starts the animation at the current animation time.
     */
    public void startNow() {
        setStartTime(AnimationUtils.currentAnimationTimeMillis());
    }

    /**
     * Binds an animation listener to this animation. The animation listener is notified of
     * animation events such as the end of the animation or the repetition of the animation.
     */
    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    public interface AnimationListener {
        void onAnimationStart(BaseAnimation animation);

        void onAnimationEnd(BaseAnimation animation);

        void onAnimationCancel(BaseAnimation animation);

        void onAnimationRepeat(BaseAnimation animation);
    }
}
