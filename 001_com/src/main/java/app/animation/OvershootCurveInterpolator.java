/*
 * Maps a fraction t through a cubic polynomial up to 0.667, then a quadratic one; the breakpoint
 * is compared as a double.
 */
package app.animation;

import android.view.animation.Interpolator;

public final class OvershootCurveInterpolator implements Interpolator {
  @Override
  public float getInterpolation(float t) {
    if (t <= 0.667) {
      return 3.039f * t * t - 3.237f * t * t * t + .687f * t + .15f;
    } else {
      return 10.162f * t - 7.897f * t * t - 2.265f;
    }
  }
}
