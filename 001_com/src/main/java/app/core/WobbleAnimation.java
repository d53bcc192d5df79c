/*
 * Rocks a view about its centre. The angle is 4·sin(4π·t) degrees, swinging ±4 degrees through two
 * full cycles; t = 0.125 gives +4 and t = 0.375 gives −4.
 */
package app.core;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WobbleAnimation extends Animation {
    private int width;
    private int height;

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        this.width = width;
        this.height = height;
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        float degress = (float) (4.0 * Math.sin(4.0 * Math.PI * interpolatedTime));
        // setRotate replaces the whole matrix. The pivot uses integer halves, so odd sizes pivot
        // half a pixel off centre.
        matrix.setRotate(degress, width / 2, height / 2);
        super.applyTransformation(interpolatedTime, t);
    }

}
