/*
 * Maps a fraction t to 1 for every t up to 0.375, then through a cubic polynomial in t.
 */
package app.animation;

import android.view.animation.Interpolator;

public final class DelayedCurveInterpolator implements Interpolator {
  @Override
  public float getInterpolation(float t) {
    if (t <= 0.375f) {
      return 1f;
    } else {
      return 24.75f * t * t * t - 44.05f * t * t + 23.07f * t - 2.76f;
    }
  }
}
