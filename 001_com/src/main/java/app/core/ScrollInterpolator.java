/*
 * Animation interpolator that holds the output at 1.0 up to t = 0.375 and follows a cubic in t
 * after that.
 */
package app.core;

import android.view.animation.Interpolator;

public final class ScrollInterpolator implements Interpolator {
      public ScrollInterpolator() {
      }

      @Override
      public final float getInterpolation(float t) {
         // At t = 1 the cubic gives 24.75 - 44.05 + 23.07 - 2.76 = 1.01.
         return t <= 0.375F ? 1.0F : 24.75F * t * t * t - 44.05F * t * t + 23.07F * t - 2.76F;
      }
   }
