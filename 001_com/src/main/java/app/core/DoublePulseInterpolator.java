/*
 * Interpolator made of four polynomial segments split at 0.125, 0.375 and 0.75 that join
 * continuously: a bump to about 0.24 near x = 0.25, then a rise to about 1 at 0.75.
 */
package app.core;

import android.view.animation.Interpolator;

public final class DoublePulseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(final float x) {
        if (x <= 0.125) {
            return -4.611f * x * x + 1.857f * x - 0.0001f;
        } else if (x > 0.125f && x <= 0.375f) {
            return -5.184f * x * x + 2.552f * x - 0.078f;
        } else if (x > 0.375f && x <= 0.75f) {
            return -2.730f * x * x * x + 4.960f * x * x - 0.625f * x - 0.169f;
        } else {
            // Falls from 1 at x = 0.75 back to 0 at x = 1 (−3.264 + 1.712 + 1.552 = 0).
            return -3.264f * x * x + 1.712f * x + 1.552f;
        }
    }
}
