/*
 * Pairs an accelerating and a decelerating easing curve behind one type, with a linear variant and
 * a factor-3 accelerate/decelerate variant chosen through forId. Callers map a time in [0, 1]
 * through accelerate or decelerate, and getDerivative returns 1 unless a subclass overrides it.
 */
package app.core;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class Interpolators {
  private static final String TAG = "e50";

  public static final Interpolators ACCELERATE_DECELERATE = new AccelerateDecelerate();

  public static final Interpolators LINEAR = new Linear();

  public static final int ID_ACCELERATE_DECELERATE = 0;

  public static final int ID_LINEAR = 1;

  /**
   * Only ids 0 and 1 are accepted; any other id throws IllegalArgumentException.
   */
  public static Interpolators forId(int id) {
    switch (id) {
      case ID_ACCELERATE_DECELERATE:
        return ACCELERATE_DECELERATE;
      case ID_LINEAR:
        return LINEAR;
      default:
        throw new IllegalArgumentException("Unknown id: " + id);
    }
  }

  /**
   * @param time  [0, 1]
   * @return  [0, 1]
   */
  public abstract float accelerate(float time);

  /**
   * @param time  [0, 1]
   * @return  [0, 1]
   */
  public abstract float decelerate(float time);

  public float getDerivative(float time) {
    return 1;
  };

  public static class Linear extends Interpolators {

    @Override
    public float accelerate(float time) {
      return time;
    }

    @Override
    public float decelerate(float time) {
      return time;
    }

  }

  public static class AccelerateDecelerate extends Interpolators {

    private static final float DEFAULT_FACTOR = 3f;

    private Interpolator accelerateInterpolator;
    private Interpolator decelerateInterpolator;

    public AccelerateDecelerate() {
      this(DEFAULT_FACTOR);
    }

    public AccelerateDecelerate(float factor) {
      accelerateInterpolator = new AccelerateInterpolator(factor);
      decelerateInterpolator = new DecelerateInterpolator(factor);
    }

    @Override
    public float accelerate(float time) {
      return accelerateInterpolator.getInterpolation(time);
    }

    @Override
    public float decelerate(float time) {
      return decelerateInterpolator.getInterpolation(time);
    }

    /**
     * With factor 3 the platform curves are t^6 and 1-(1-t)^6. At t=0.5 the divisor is 1 -
     * 0.015625 + 0.984375 = 1.96875, giving about 0.508; at t=0 and t=1 the result is 1.
     */
    @Override
    public float getDerivative(float time) {
      return 1.0f / (1.0f - accelerate(time) + decelerate(time));
    }
  }

}
