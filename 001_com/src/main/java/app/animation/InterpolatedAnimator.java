package app.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Frame-driven animator. Callers pass a clock value to update() each frame, and subclasses receive
 * the interpolated value through applyInterpolatedValue().
 */
public abstract class InterpolatedAnimator {
    // Repeat Modes
    public static final int REPEAT_INFINITE = -1;
    public static final int REPEAT_RESTART = 1;
    public static final int REPEAT_REVERSE = 2;
    /**
     * startTime sentinel: the first update() call takes its own time as the start.
     */
    public static final int START_TIME_UNSET = -1;
    /**
     * startTime sentinel: until start() is called, update() returns false and changes nothing.
     */
    public static final int NOT_STARTED = -2;
    // state
    public boolean ended = false;
    public boolean started = false;
    public boolean active = false;
    public boolean reversed = false;
    public boolean initialized = false;

    // parameters modifiable by the user
    public Interpolator interpolator;
    public long duration;
    public long startDelay;
    public long startTime = NOT_STARTED;

    // Parameters for repeating
    public int repeatCount = 0;
    public int repeatIteration = 0;
    public int repeatMode = REPEAT_RESTART;

    // Listener class
    public boolean valid = true;
    public AnimationListener listener;

    public boolean pendingEnd = true;

    /**
     * The default is AccelerateDecelerateInterpolator. update() needs a non-null interpolator.
     */
    public InterpolatedAnimator() {

        initInterpolator();
    }

    /**
     * Clears started so onStart fires again on the first in-range frame. initialized is left as
     * is, so reset() runs only on the first update or after an explicit reset().
     */
    public void start(long start_time) {
        startTime = start_time;

        ended = false;

        started = false;

        reversed = false;
        repeatIteration = 0;
        valid = true;

        active = true;
    }

    public void startPending() {
        start(START_TIME_UNSET);
    }

    public void startNow() {
        //AnimationUtils.currentAnimationTimeMillis() 该方法提供了一个相对时间，在UI线程中的动画执行过程中，通过该方法获得的时间是相同的
        start(AnimationUtils.currentAnimationTimeMillis());
    }


    /**
     * onCancel fires only if the animation started and has not ended, so it never follows onEnd.
     */
    public void cancel() {
        if (started && !ended) {
            if (listener != null)
                listener.onCancel(this);
            ended = true;
        }
        startTime = NOT_STARTED;
        pendingEnd = false;
        valid = false;
        active = false;
    }

    /**
     * 当需要动画完成时，直接调用该方法。如果动画已开始且未结束，会立即调用结束回调
     */
    public void end() {
        //分支1：如果已经开始，并且没有结束，则直接设置结束，并且调用结束回调
        if (started && !ended) {
            ended = true;
            if (listener != null) {
                listener.onEnd(this);
            }
        }
        /*********************
         * 分支2：还没开始                       --> nothing to do
         * 分支3：已经开始了，并且已经结束了      --> nothing to do
         *********************/
    }

    /**
     * Fills in a default only when no interpolator is set, so one set earlier is kept.
     */
    public void initInterpolator() {
        if (this.interpolator == null)
            this.interpolator = new AccelerateDecelerateInterpolator();
    }

    public long getDuration() {
        return this.duration;
    }

    public Interpolator getInterpolator() {
        return this.interpolator;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    public int getRepeatMode() {
        return this.repeatMode;
    }

    public long getStartDelay() {
        return this.startDelay;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * 动画进行时，会不停调用该方法。返回true表示下次要继续更新。返回false，表示不再更新
     */
    public boolean update(final long fmillis) {
        //分支1：未开始，直接返回，no changes
        if (startTime == NOT_STARTED)
            return false;

        //首次更新时，以当前时间作为开始时间
        if (startTime == START_TIME_UNSET) {
            startTime = fmillis;
        }

        if (!isInitialized())
            this.initialize();

        //duration无论是否为0，startTime都是真实开始动画的时间

        float fraction;
        // Example: startTime 1000, startDelay 100, duration 400 and fmillis 1300 give (1300 - 1000
        // - 100) / 400 = 0.5. During the delay the fraction is negative and nothing is applied.
        final long startDelay = getStartDelay();
        //分支2：duration==0
        if (duration != 0) {
            //fmillis - (startTime + startDelay) 刚好等于 (float)(delta)
            fraction = (float) (fmillis - startTime - startDelay) / duration;
        } else {
            // With zero duration the value jumps to the end at startTime. startDelay is not
            // considered here.
            if (fmillis < startTime)
                fraction = 0;
            else
                fraction = 1;
        }

        boolean finished = fraction >= 1f;
        // valid stays true until the fraction reaches 1.
        this.valid = !finished;

        //分支3：动画合法， 在start和end之间
        if (fraction >= 0f) {

            // onStart fires on the first frame with a fraction of 0 or more, not when start() is called, so it
            // waits out startDelay.
            if (!started) {
                if (listener != null) {
                    listener.onStart(this);
                }
                started = true;
            }


            float computedFraction = Math.min(fraction, 1f);
            if (reversed)
                computedFraction = 1 - computedFraction;

            // A frame whose fraction lands past 1 is applied as the end value.
            float interpolatedTime = interpolator.getInterpolation(computedFraction);
            this.applyInterpolatedValue(interpolatedTime);
        }

        //分支4：finished为true，并且已经重复复完了，直接设置结束
        if (finished) {
            // With REPEAT_INFINITE, repeatIteration stays 0 and never equals -1, so this branch is
            // never taken.
            if (repeatCount == repeatIteration) {
                if (!ended) {
                    ended = true;
                    if (listener != null) {
                        listener.onEnd(this);
                    }
                }
            }

            //分支5：finished为true，但是还没重复完
            else {
                if (repeatCount > 0)
                    repeatIteration++;

                // REPEAT_REVERSE flips the direction every cycle, so every second cycle runs from
                // 1 to 0.
                if (repeatMode == REPEAT_REVERSE)
                    reversed = !reversed;

                // Returns to START_TIME_UNSET so the next frame's time starts the new cycle.
                // startDelay applies again in each cycle.
                startTime = -1;
                this.valid = true;

                if (listener != null) {
                    listener.onRepeat(this);
                }
            }
        }

        /*********************
         * 分支6：fraction<0f                           --> 不会触发动画
         * 分支7：finished为false，在start和end之间     --> 普通情况的动画
         *********************/
        //结束后仍返回一次true，以便绘制最后一帧
        if (this.valid || !pendingEnd) {
            // After finishing, the first call still returns true so the caller redraws the final
            // frame. Later calls return false until reset() re-arms pendingEnd.
            return this.valid;
        }
        //持续一下
        pendingEnd = false;
        return true;
    }

    public boolean hasEnded() {
        return ended;
    }

    public boolean hasStarted() {
        return started;
    }

    /**
     * Runs from the first update(). reset() clears initialized, and this line then sets it.
     */
    public void initialize() {
        reset();
        this.initialized = true;
    }

    public boolean hasFinished() {
        // True when not started, when ended, or when duration has passed since startTime on the
        // uptime clock. startDelay is not counted.
        return !hasStarted() || hasEnded() || SystemClock.uptimeMillis() - startTime >= duration;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Hook for subclasses. The value can lie outside [0, 1] with overshooting curves.
     */
    public void applyInterpolatedValue(float interpolatedTime) {

    }

    /**
     * Pass a drawable and update it's contents
     * @param drawable drawable to be updated with animation values
     */
    public void updateDrawable(Drawable drawable) {
        // Uses the uptime clock and invalidates only while update() asks for another frame.
        final boolean render = update(SystemClock.uptimeMillis());
        if (render)
            drawable.invalidateSelf();
    }

    /**
     * Pass a view and update it's contents
     * @param view the view to be updated
     */
    public void updateView(View view) {
        final boolean render = update(SystemClock.uptimeMillis());
        if (render)
            ViewCompat.postInvalidateOnAnimation(view);
    }

    /**
     * 变量的重置。可以在外部调用
     */
    public void reset() {

        // Leaves startTime, started and ended alone. The next update() calls initialize() again.
        this.initialized = false;
        this.reversed = false;
        this.repeatIteration = 0;
        this.valid = true;

        this.pendingEnd = true;
    }

    /**
     * Set the animation listener to be used along this animation
     * @param listener listener be called upon animation events
     */
    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setDuration(long duration) {
        // Zero is allowed and makes update() jump straight to the end.
        if (duration < 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative");
        }
        this.duration = duration;
    }

    public void setInterpolatorResource(Context context, int resID) {
        setInterpolator(AnimationUtils.loadInterpolator(context, resID));
    }

    public void setInterpolator(Interpolator value) {
        this.interpolator = value;
    }

    public void setRepeatCount(int value) {
        // Any negative count means repeat forever.
        if (value < 0)
            value = REPEAT_INFINITE;
        repeatCount = value;
    }

    public void setRepeatMode(int value) {
        repeatMode = value;
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    /**
     * An animation callback for a number of events
     */
    public interface AnimationListener {
        /**
         * Notifies the start of this animation
         * @param animator this animation
         */
        void onStart(InterpolatedAnimator animator);

        /**
         * Notifies the repeat of this animation
         * @param animator this animation
         */
        void onRepeat(InterpolatedAnimator animator);

        /**
         * Notifies the cancellation of this animation
         * @param animator
         */
        void onCancel(InterpolatedAnimator animator);

        /**
         * Notifies the end of this animation
         * @param animator this animation
         */
        void onEnd(InterpolatedAnimator animator);
    }
}
