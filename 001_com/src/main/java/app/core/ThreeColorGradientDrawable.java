package app.core;

import android.graphics.drawable.GradientDrawable;

/**
 * A top-to-bottom gradient through a start, a centre and an end colour (the theme's window background).
 */
public class ThreeColorGradientDrawable extends GradientDrawable {

    public ThreeColorGradientDrawable(int startColor, int centerColor, int endColor) {
        super(Orientation.TOP_BOTTOM, new int[]{startColor, centerColor, endColor});
    }
}
