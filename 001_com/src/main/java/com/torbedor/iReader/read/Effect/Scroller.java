/*
 * Drives two-axis scroll and fling animations: a caller starts a motion, then polls
 * computeScrollOffset each frame and reads getCurrX and getCurrY. Each axis is a ScrollAxis that
 * holds its own start, final and current position, its velocity and its timing. In scroll mode
 * both axes are placed by interpolating progress over the horizontal axis's duration. In fling
 * mode each axis moves through phases: a decelerating fling, then a sine-shaped spring past an
 * edge, then a settle back. updateFling switches phase whenever updatePosition reports the current
 * phase has run out. The deceleration constant is static and shared by every axis.
 */
package com.torbedor.iReader.read.Effect;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import app.core.ScrollInterpolation;

/**
 * 滑动处理类
 */
public class Scroller
{
    /**
     * Duration in milliseconds used by startScroll.
     */
    private static final int DEFAULT_DURATION = 250;
    /**
     * Scroller-level modes. They are independent of the ScrollAxis phase constants, which reuse
     * the name MODE_FLING with a different value.
     */
    private static final int MODE_FLING       = 1;
    private static final int MODE_SCROLL      = 0;

    /**
     * May be null, in which case scroll mode falls back to ScrollInterpolation.viscousFluid.
     */
    private final Interpolator           interpolator;
    private       int                    mode;
    private       ScrollAxis             horizontalScroller;
    private       ScrollAxis             verticalScroller;

    public Scroller(Context context)
    {
        this(context, null);
    }

    public Scroller(Context context, Interpolator interpolator)
    {
        this(context, interpolator, 0.16f, 0.16f);
    }

    /**
     * The two friction arguments become the bounce coefficients of the horizontal and vertical
     * axis respectively. Each one only scales velocity when its axis leaves the settle phase.
     * Every Scroller constructed recomputes the shared static coefficient.
     */
    public Scroller(Context context, Interpolator interpolator, float flingFriction, float springBackFriction)
    {
        this.interpolator = interpolator;
        horizontalScroller = new ScrollAxis();
        verticalScroller = new ScrollAxis();
        ScrollAxis.initPhysicalCoefficient(context);
        horizontalScroller.setBounceCoefficient(flingFriction);
        verticalScroller.setBounceCoefficient(springBackFriction);
    }


    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY)
    {
        flingWithOverscroll(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    /**
     * overX and overY are how far each axis may travel past its bounds before springing back.
     * fling passes 0 for both.
     */
    public void flingWithOverscroll(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY)
    {
        mode = MODE_FLING;
        horizontalScroller.startFlingWithOverscroll(startX, velocityX, minX, maxX, overX);
        verticalScroller.startFlingWithOverscroll(startY, velocityY, minY, maxY, overY);
    }

    public final void setFinished(boolean finished)
    {
        horizontalScroller.finished = verticalScroller.finished = finished;
    }

    /**
     * Extend the scroll animation. This allows a running animation to scroll
     * further and longer, when used with {@link #setFinalX(int)} or {@link #setFinalY(int)}.
     *
     * @param extend Additional time to scroll in milliseconds.
     * @see #setFinalX(int)
     * @see #setFinalY(int)
     */
    @Deprecated
    public void extendDuration(int extend)
    {
        horizontalScroller.extendDuration(extend);
        verticalScroller.extendDuration(extend);
    }

    public final boolean isFinished()
    {
        return horizontalScroller.finished && verticalScroller.finished;
    }

    public boolean canStop()
    {
        // True while an unfinished axis is in its spring or finished phase, not the fling phase.
        return !horizontalScroller.finished && ScrollAxis.getMode(horizontalScroller) != ScrollAxis.MODE_FLING || !verticalScroller.finished && ScrollAxis.getMode(verticalScroller) != ScrollAxis.MODE_FLING;
    }

    /**
     * Starts an overscroll spring on one axis from that axis's current velocity. The Scroller mode
     * is left as it was, so computeScrollOffset runs the phase logic only if an earlier fling or
     * springBack set fling mode.
     */
    public void horizontalSpringBack(int position, int edge, int overscroll)
    {
        horizontalScroller.startSpringBack(position, edge, overscroll);
    }

    public void verticalSpringBack(int position, int edge, int overscroll)
    {
        verticalScroller.startSpringBack(position, edge, overscroll);
    }

    /**
     * Magnitude of the two axis velocities; for example, 300 and 400 give 500. Only updatePosition
     * writes currVelocity, so during a scroll-mode animation this reports whatever the last fling
     * left behind.
     */
    public float getCurrVelocity()
    {
        return (float) Math.sqrt((horizontalScroller.currVelocity * horizontalScroller.currVelocity) + (verticalScroller.currVelocity * verticalScroller.currVelocity));
    }

    public final int getCurrX()
    {
        return horizontalScroller.currPosition;
    }

    public final int getCurrY()
    {
        return verticalScroller.currPosition;
    }

    /**
     * Returns the longer of the scroll durations of the X and Y axes, including
     * any extension made by {@link #extendDuration(int)}.
     */
    @Deprecated
    public final int getDuration()
    {
        return Math.max(horizontalScroller.duration, verticalScroller.duration);
    }

    /**
     * Returns the final X offset of the scroll.
     *
     * @see #getFinalY()
     */
    public final int getFinalX()
    {
        return horizontalScroller.finalPosition;
    }

    /**
     * @return The Y position at which the scroll ends.
     */
    public final int getFinalY()
    {
        return verticalScroller.finalPosition;
    }

    /**
     * @return The X position at which the scroll started.
     */
    public final int getStartX()
    {
        return horizontalScroller.startPosition;
    }

    /**
     * @return The Y position at which the scroll started.
     */
    public final int getStartY()
    {
        return verticalScroller.startPosition;
    }


    /**
     * Sets fling mode so that computeScrollOffset runs the axis phase logic. Both axes are reset
     * before their results are combined. Returns true when at least one axis starts outside its
     * range and so has a bounce to play.
     */
    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY)
    {
        mode = MODE_FLING;
        boolean xB = horizontalScroller.springBackTo(startX, minX, maxX);
        boolean yB = verticalScroller.springBackTo(startY, minY, maxY);
        return xB || yB;
    }

    public void startScroll(int startX, int startY, int dx, int dy)
    {
        startScrollWithDuration(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    public void startScrollWithDuration(int startX, int startY, int dx, int dy, int duration)
    {
        mode = Scroller.MODE_SCROLL;
        horizontalScroller.startScroll(startX, dx, duration);
        verticalScroller.startScroll(startY, dy, duration);
    }

    /**
     * Returns false once both axes are finished. Otherwise it updates positions for the current
     * frame and returns true, including on the frame where the animation ends.
     */
    public boolean computeScrollOffset()
    {
        if(isFinished())
        {
            return false;
        }

        switch(mode)
        {
            case Scroller.MODE_SCROLL:
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                // Both axes were started together with the same duration, so the horizontal axis's
                // clock times both of them.
                long elapsed = currentTime - horizontalScroller.startTime;
                int duration = horizontalScroller.duration;

                if(elapsed < duration)
                {
                    // For example, 125 ms into a 250 ms scroll gives progress 0.5; the
                    // interpolator maps it and both axes then apply the same fraction.
                    float progress = (float) elapsed / duration;
                    float interpolator = this.interpolator == null ? ScrollInterpolation.viscousFluid(progress) : this.interpolator.getInterpolation(progress);
                    horizontalScroller.interpolateScroll(interpolator);
                    verticalScroller.interpolateScroll(interpolator);
                } else
                {
                    // Past the duration both axes jump to their final positions and become
                    // finished, so the next call returns false.
                    abortAnimation();
                }
                break;
            case Scroller.MODE_FLING:
                // Short-circuit order matters here. updateFling runs only after updatePosition
                // reports that the current phase's time is used up, and the axis finishes only
                // when no next phase follows.
                if(!horizontalScroller.finished && !horizontalScroller.updatePosition() && !horizontalScroller.updateFling())
                {
                    horizontalScroller.finishScroll();
                }

                if(!verticalScroller.finished && !verticalScroller.updatePosition() && !verticalScroller.updateFling())
                {
                    verticalScroller.finishScroll();
                }
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * The time passed since the earlier of the two axes started.
     *
     * @return Milliseconds since the scroll started.
     */
    public int getTimePassed()
    {
        long time = AnimationUtils.currentAnimationTimeMillis();
        long startTime = Math.min(horizontalScroller.startTime, verticalScroller.startTime);
        return (int) (time - startTime);
    }

    /**
     * Stops the animation. Contrary to {@link #setFinished(boolean)},
     * aborting the animation moves the scroller to the final x and y
     * position
     *
     * @see #setFinished(boolean)
     */
    public void abortAnimation()
    {
        horizontalScroller.finishScroll();
        verticalScroller.finishScroll();
    }

    /**
     * Modifies the final X offset of the scroller.
     *
     * @param finalX The new end point of the scroller on the x axis.
     * @see #getFinalX()
     */
    @Deprecated
    public void setFinalX(int finalX)
    {
        horizontalScroller.setFinalPosition(finalX);
    }

    /**
     * Modifies the final Y offset of the scroller.
     *
     * @param finalY The new end point of the scroller on the y axis.
     * @see #getFinalY()
     */
    @Deprecated
    public void setFinalY(int finalY)
    {
        verticalScroller.setFinalPosition(finalY);
    }

    /**
     * One axis's motion state. Its fields are public and Scroller reads them directly.
     */
    public static class ScrollAxis
    {
        /**
         * Axis phase codes.
         */
        private static final int    MODE_FLING         = 0;
        private static final int    MODE_SPRING        = 1;
        private static final int    MODE_FINISHED      = 2;
        private static final int    SPRING_DURATION    = 200;
        /**
         * Angular rate, in radians per second, of the sine curve used by the spring and settle
         * phases. velocity / PI_SCALE is that curve's amplitude in position units.
         */
        private static final float  PI_SCALE           = 15.707964F;
        private static final float  MAX_DISTANCE       = Float.MAX_VALUE;
        private static final float  DEFAULT_BOUNCE     = 0.16F;

        /**
         * Static, so every axis of every Scroller uses the value from the latest
         * initPhysicalCoefficient call.
         */
        public static        float  physicalCoefficient;

        /**
         * Position to which the scroll is occurring.
         */
        public               int    finalPosition;
        public               int    duration;
        /**
         * Position from which the scroll has started.
         */
        public               int    startPosition;
        public               long   startTime;
        /**
         * Current position and velocity.
         */
        public               int    currPosition;
        public               float  currVelocity;
        /**
         * Initial velocity and friction deceleration.
         */
        public               int    velocity;
        public               float  deceleration;

        /**
         * Phase within a fling. startScroll leaves it unchanged because scroll mode never reads
         * it.
         */
        private int            mode              = MODE_FLING;
        private float          bounceCoefficient = DEFAULT_BOUNCE;
        /**
         * Starts true, so a new axis counts as idle.
         */
        public  boolean        finished          = true;

        public ScrollAxis()
        {
        }

        /**
         * Gives a deceleration opposite in sign to the velocity: a positive velocity gets
         * -physicalCoefficient, and zero or a negative velocity gets +physicalCoefficient.
         */
        public static float signedCoefficient(int i)
        {
            return i > 0 ? -physicalCoefficient : physicalCoefficient;
        }

        public static void initPhysicalCoefficient(Context context)
        {
            // Product of display density, 160, the constant 386.0878 and ViewConfiguration's
            // scroll friction. It is used as the magnitude of fling deceleration.
            physicalCoefficient = context.getResources().getDisplayMetrics().density * 160.0f * 386.0878f * ViewConfiguration.getScrollFriction();
        }


        /**
         * Decides how far the axis may overshoot, using velocity / PI_SCALE as the sine amplitude.
         * With velocity 1571 the amplitude is 100. With an overscroll of 50 the axis enters
         * MODE_SPRING, final = start + 50 and duration = 1000 * asin(0.5) / 15.708 ≈ 33 ms, the
         * time the curve needs to reach 50. With an overscroll of 150 the amplitude is below the
         * limit, so the axis enters MODE_FINISHED with final = start and a duration of 200 ms.
         */
        private void updateSpringBackState()
        {
            float time = velocity;
            time = time / PI_SCALE;
            float absTime = Math.abs(time);
            int dis = overscrollDistance;
            if(absTime < overscrollDistance)
            {
                mode = MODE_FINISHED;
                finalPosition = startPosition;
                duration = SPRING_DURATION;
            } else
            {
                mode = MODE_SPRING;
                if(velocity <= 0)
                    dis = -dis;
                finalPosition = dis + startPosition;
                duration = (int) (1000.0d * Math.asin((double) ((float) dis / time)) / PI_SCALE);
            }
        }

        public static int getMode(ScrollAxis scrollX)
        {
            return scrollX.mode;
        }

        /**
         * Solves start + v·t + d·t²/2 = end for t and returns milliseconds, or 0 when the end is
         * never reached. Example with v 1000, d -2000, start 0 and end 100: a = 600000, the root ≈
         * 775 is negated, and t = (-1000 + 775) / -2000 ≈ 0.112 s, giving 112.
         */
        public static int computeFlingTime(int startPos, int endPos, float velocity, float deceleration)
        {
            float a = velocity * velocity - (2.0F * deceleration * (startPos - endPos));
            if(a >= 0.0F)
            {
                float sqrt = (float) Math.sqrt(a);
                if(deceleration < 0.0F)
                    sqrt = -sqrt;
                return (int) (1000.0F * (-velocity - sqrt) / deceleration);
            } else
            {
                return 0;
            }
        }

        /**
         * Allowed travel past an edge. It is set by startFlingWithOverscroll and startSpringBack
         * and read by the spring phases.
         */
        private int overscrollDistance;

        public void extendDuration(int extend)
        {
            // Measured from startTime, so the new total is the time already elapsed plus extend.
            duration = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime) + extend;
            finished = false;
        }

        public void finishScroll()
        {
            currPosition = finalPosition;
            finished = true;
        }

        /**
         * Sets up a settle back to finalPos. startTime moves 100 ms earlier and velocity becomes
         * the gap times PI_SCALE. At the shifted start, 0.1 s × 15.708 ≈ 1.571 rad and its sine is
         * about 1, so the position is finalPos plus the gap, the point where the bounce began. The
         * remaining 100 ms of the 200 ms duration bring it to finalPos. isUp gives a positive
         * velocity, for a bounce coming down from above max.
         */
        private void startBounce(int endPos, int finalPos, boolean isUp)
        {
            finished = false;
            mode = MODE_FINISHED;
            finalPosition = finalPos;
            startPosition = finalPos;
            duration = SPRING_DURATION;
            startTime -= 100L;
            velocity = (int) (Math.abs(finalPos - endPos) * PI_SCALE * (isUp ? 1 : -1));
        }

        /**
         * Plain fling clamped to [min, max] with no overscroll; a start outside the range ends at
         * once on the nearer bound. Example with v 1000 and d -2000: duration 500 ms and final =
         * start + 250. If a bound is closer than that, final is clamped to it and computeFlingTime
         * shortens the duration.
         */
        public void startFling(int startPos, int velocity, int min, int max)
        {
            finished = false;
            startPosition = startPos;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.velocity = velocity;
            deceleration = signedCoefficient(velocity);
            if(startPosition < min)
            {
                duration = 0;
                finalPosition = min;
                return;
            }
            if(startPosition > max)
            {
                duration = 0;
                finalPosition = max;
                return;
            } else
            {
                duration = (int) ((velocity * -1000.0f) / deceleration);
                finalPosition = startPos - Math.round((velocity * velocity) / (2.0f * deceleration));
                if(finalPosition < min)
                {
                    finalPosition = min;
                    duration = computeFlingTime(startPosition, min, this.velocity, deceleration);
                }
                if(finalPosition > max)
                {
                    finalPosition = max;
                    duration = computeFlingTime(startPosition, max, this.velocity, deceleration);
                    return;
                }
            }

        }


        /**
         * Like startFling, but a start that is already past an edge is handled as overscroll
         * instead of being clamped at once.
         */
        public void startFlingWithOverscroll(int startPos, int velocity, int min, int max, int overscrollDis)
        {
            mode = MODE_FLING;
            overscrollDistance = overscrollDis;
            finished = false;
            startPosition = startPos;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.velocity = velocity;
            deceleration = signedCoefficient(velocity);
            duration = (int) (-1000.0F * velocity / deceleration);
            finalPosition = startPos - Math.round((velocity * velocity) / (2.0F * deceleration));
            if(finalPosition < min)
            {
                finalPosition = min;
                duration = computeFlingTime(startPosition, min, this.velocity, deceleration);
            }
            if(finalPosition > max)
            {
                finalPosition = max;
                duration = computeFlingTime(startPosition, max, this.velocity, deceleration);
            }
            // the fling starts beyond the max edge
            if(startPos > max)
            {
                // Beyond the overscroll limit, the axis settles straight back from that limit.
                int edge = max + overscrollDis;
                if(startPos >= edge)
                {
                    springBackTo(edge, min, max);
                } else if(velocity <= 0)
                {
                    // headed back in: spring back from the current position
                    springBackTo(startPos, min, max);
                } else
                {
                    // Still moving outward, so the spring curve is rewound to pass through
                    // startPos with the current velocity. t solves tan(PI_SCALE·t) = (startPos -
                    // max) · PI_SCALE / velocity, and startTime is set t seconds back. Dividing
                    // velocity by cos(PI_SCALE·t) makes the curve's speed at t equal the given
                    // velocity.
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    double t = Math.atan((float) (startPos - max) * PI_SCALE / velocity) / PI_SCALE;
                    startTime = (long) (now - 1000.0d * t);
                    startPosition = max;
                    this.velocity = (int) (velocity / Math.cos(t * PI_SCALE));
                    updateSpringBackState();
                }

            } else if(startPos < min)
            {
                // Mirror of the max-edge case, for a start below min.
                int edge = min - overscrollDis;
                if(startPos <= edge)
                {
                    springBackTo(edge, min, max);
                } else if(velocity >= 0)
                {
                    springBackTo(startPos, min, max);
                } else
                {
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    double t = Math.atan((float) (startPos - min) * PI_SCALE / velocity) / PI_SCALE;
                    startTime = (long) (now - 1000.0d * t);
                    startPosition = min;
                    this.velocity = (int) (velocity / Math.cos(t * PI_SCALE));
                    updateSpringBackState();
                }
            }
        }


        /**
         * Marks the axis unfinished so the new target is used; duration and startTime stay as they
         * were.
         */
        public void setFinalPosition(int position)
        {
            finalPosition = position;
            finished = false;
        }

        /**
         * Sets up a linear scroll. velocity and deceleration are cleared, and mode is left alone
         * because only interpolateScroll places the axis in scroll mode.
         */
        public void startScroll(int startPos, int dis, int duration)
        {
            finished = false;
            startPosition = startPos;
            finalPosition = startPos + dis;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = duration;
            deceleration = 0.0f;
            velocity = 0;
        }

        public boolean updatePosition()
        {
            // Once elapsed exceeds duration it returns false without moving the axis, which tells
            // the caller to switch phase.
            long elapsedTime = AnimationUtils.currentAnimationTimeMillis() - startTime;
            if(elapsedTime > duration)
                return false;
            float arc;
            double transition;
            switch(mode)
            {
                case MODE_FLING:
                    // Constant-deceleration motion measured from startPosition.
                    float f2 = elapsedTime / 1000.0F;
                    currVelocity = velocity + (deceleration * f2);
                    transition = (velocity * f2) + (deceleration * f2 * f2 / 2.0F);
                    break;
                default:
                    // spring and bounce move along a sine curve
                    arc = elapsedTime / 1000.0F * PI_SCALE;
                    currVelocity = velocity * (float) Math.cos(arc);
                    transition = velocity / PI_SCALE * Math.sin(arc);
                    break;
            }
            currPosition = startPosition + (int) transition;
            return true;
        }

        public void interpolateScroll(float f)
        {
            // Example: f 0.5 with start 100 and final 300 gives 200. An interpolator value above 1
            // moves the axis beyond final.
            currPosition = startPosition + Math.round(f * (finalPosition - startPosition));
        }

        public void setBounceCoefficient(float coefficient)
        {
            bounceCoefficient = coefficient;
        }

        /**
         * Returns false when no phase follows, so Scroller finishes the axis. Otherwise it
         * re-times the next phase and computes that phase's first position.
         */
        public boolean updateFling()
        {
            // move on to the next phase once the current one has run out
            switch(mode)
            {
                case MODE_FINISHED:
                {
                    // Settle phase done: velocity is scaled by bounceCoefficient. No int velocity
                    // reaches Float.MAX_VALUE, so this branch returns false and the axis ends.
                    velocity = (int) (velocity * bounceCoefficient);
                    if(Math.abs(velocity) < Float.MAX_VALUE)
                    {
                        return false;
                    }
                    startTime += duration;
                    break;
                }
                case MODE_SPRING:
                {
                    // The spring has reached its overscroll extent. The next phase starts when
                    // this one ended and bounces from finalPosition back by overscrollDistance to
                    // the edge.
                    startTime += duration;
                    int end = finalPosition;
                    int v = velocity;
                    int overscroll = overscrollDistance;
                    startBounce(end, end - (v <= 0 ? -overscroll : overscroll), v > 0);
                    break;
                }
                case MODE_FLING:
                {
                    // fling ended before reaching its full distance
                    int u = velocity;
                    float decel = deceleration;
                    // A fling whose duration covers its full stopping time ran out on its own. A
                    // shorter one was cut at an edge by computeFlingTime and carries its remaining
                    // velocity into a spring; for example, u 1000, decel -2000 and 112 ms leave
                    // 776.
                    if(duration >= (int) (-1000.0F * u / decel))
                    {
                        return false;
                    }
                    startPosition = finalPosition;
                    velocity = (int) (u + (decel * duration / 1000.0F));
                    startTime += duration;
                    updateSpringBackState();
                    break;
                }
                default:
                    break;
            }
            updatePosition();
            return true;
        }

        /**
         * When startPos is outside [min, max] it starts a 200 ms settle phase and returns true.
         * Within the range the axis is marked finished and false is returned.
         */
        public boolean springBackTo(int startPos, int min, int max)
        {
            finished = true;
            startPosition = startPos;
            velocity = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            duration = 0;
            if(startPos < min)
            {
                startBounce(startPos, min, false);
            } else if(startPos > max)
            {
                startBounce(startPos, max, true);
            }
            return !finished;
        }

        /**
         * Continues a decelerating path from position to edge, with the deceleration sign taken
         * from the stored velocity. x is currVelocity / deceleration, and y comes from the speed
         * the path has on reaching edge; that speed, signed against the deceleration, becomes
         * velocity. y - x is the time needed to get there, so startTime lands that many seconds
         * after now, when the spring phase from edge begins.
         */
        public void startSpringBack(int position, int edge, int overscrollDis)
        {
            deceleration = signedCoefficient(velocity);
            float x = currVelocity / deceleration;
            float y = -(float) Math.sqrt(2.0f * (edge - position) / deceleration + x * x);
            velocity = (int) (deceleration * y);
            startPosition = edge;
            overscrollDistance = overscrollDis;
            startTime = AnimationUtils.currentAnimationTimeMillis() - (long) ((x - y) * 1000.0F);
            updateSpringBackState();
        }
    }
}
