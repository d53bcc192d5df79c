package app.core;

import android.view.View;

/** onMeasure help. */
public class MeasureUtil {

    /** The size for a measure spec when the view would like desiredSize. */
    public static int measureSize(int measureSpec, int desiredSize) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            return size;
        }
        if (mode == View.MeasureSpec.AT_MOST) {
            return Math.min(desiredSize, size);
        }
        return desiredSize;
    }
}
