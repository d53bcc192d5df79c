/*
 * Animates a view's vertical translation as a framework Animation. A constructor stores the raw
 * start and end values with their dimension types, and initialize resolves them against the view's
 * height or its parent's height into pixel offsets. Each applyTransformation call interpolates
 * between those offsets and writes the result to the target view's translationY when a view is
 * set. The Transformation argument is left untouched, so the movement comes from the view property
 * and not the transformation matrix.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TranslationAnimation extends Animation {
    public View targetView = null;

    // From values
    public int fromType = Animation.ABSOLUTE;
    public int toType = Animation.ABSOLUTE;
    /**
     * Resolved pixel offsets; both stay 0 until initialize runs, so a transformation applied
     * earlier sets translationY to 0.
     */
    public float fromTranslationY;
    public float toTranslationY;
    public float fromValue = 0;
    public float toValue = 0;


    public TranslationAnimation(View targetView, int fromType, float fromValue,
                                int toType, float toValue) {
        this.targetView = targetView;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.fromType = fromType;
        this.toType = toType;
    }

    public TranslationAnimation(View targetView, float fromTranslationY, float toTranslationY) {
        this.targetView = targetView;
        this.fromValue = fromTranslationY;
        this.toValue = toTranslationY;
        this.fromType = Animation.ABSOLUTE;
        this.toType = Animation.ABSOLUTE;
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
     */
    @Override
    public void applyTransformation(float interpolattedTime,
                                       Transformation transformation) {
        float translationY  = fromTranslationY;
        if ( fromTranslationY != toTranslationY ) {
            // Linear blend: from 0 to 100 at interpolated time 0.25 gives 25.
            translationY = fromTranslationY + ((toTranslationY - fromTranslationY) * interpolattedTime);
        }
        if(targetView!= null)
            targetView.setTranslationY(translationY);
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation#initialize(int, int, int, int)
     */
    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        // Sizes resolve against the height pair: RELATIVE_TO_SELF with 0.5 on a 200 px tall view
        // gives 100, and ABSOLUTE keeps the value.
        super.initialize(width, height, parentWidth, parentHeight);

        // Cache "from" / "to" values
        fromTranslationY = (float) resolveSize(fromType, fromValue, height,
                parentHeight);
        toTranslationY = (float) resolveSize(toType, toValue, height,
                parentHeight);
    }
}
