/*
 * Maps a fraction t through three polynomial pieces split at 0.25 and 0.75 (quadratic, cubic,
 * quadratic); at t = 0 it returns 1.
 */
package app.animation;

import android.view.animation.Interpolator;

public final class StepCurveInterpolator implements Interpolator {
  @Override public float getInterpolation(float t) {
    if (t <= 0.25f) {
      return 5.12f * t * t - 2.24f * t + 1f;
    } else if (t <= 0.75) {
      return 2.12f * t * t * t - 7.84f * t * t + 4.59f * t + 0.07f;
    } else {
      return 5.76f * t * t - 6.08f * t + 1.32f;
    }
  }
}
