/*
 * Moves a view vertically by setting its translationY on each frame, not through the
 * Transformation. Start and end are resolved from their types in initialize, so both stay 0 until
 * the framework calls it.
 */
package app.core;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TranslationYAnimation extends Animation {
    private View target;
    private int fromType = Animation.ABSOLUTE;
    private int toType = Animation.ABSOLUTE;
    private float fromValue = 0;
    private float toValue = 0;
    private float fromY;
    private float toY;

    public TranslationYAnimation(View target, float fromValue, float toValue) {
        this.target = target;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.fromType = Animation.ABSOLUTE;
        this.toType = Animation.ABSOLUTE;
    }

    public TranslationYAnimation(View target, int fromType, float fromValue, int toType, float toValue) {
        this.target = target;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.fromType = fromType;
        this.toType = toType;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        float translateY = fromY;
        if (fromY != toY) {
            // Linear between the resolved ends: from 0 to 100 at interpolatedTime 0.25 gives 25.
            translateY = fromY + ((toY - fromY) * interpolatedTime);
        }
        if (target != null) {
            target.setTranslationY(translateY);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // ABSOLUTE keeps the value, and the relative types multiply it by the view's or parent's
        // height, so RELATIVE_TO_SELF 0.5 on a 200-pixel view gives 100.
        fromY = resolveSize(fromType, fromValue, height, parentHeight);
        toY = resolveSize(toType, toValue, height, parentHeight);
    }
}
