/*
 * Maps an input fraction t through a piecewise polynomial with four segments split at 0.125, 0.375
 * and 0.75; the third segment is cubic and the others quadratic.
 */
package app.animation;

import android.view.animation.Interpolator;

public final class BounceCurveInterpolator implements Interpolator {
  @Override
  public float getInterpolation(float t) {
    if (t <= 0.125f) {
      return 1.857f * t - 4.611f * t * t - 0.0001f;
    } else if (t > 0.125f && t <= 0.375f) {
      return 2.552f * t - 5.184f * t * t - 0.078f;
    } else if (t > 0.375f && t <= 0.75f) {
      return 4.960f * t * t - 2.730f * t * t * t - 0.625f * t - 0.169f;
    } else {
      return 1.712f * t - 3.264f * t * t + 1.552f;
    }
  }
}
