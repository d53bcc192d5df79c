/*
 * Sizes an image view to a default shape of 300 dp wide and 1.16 times as tall, then shrinks both
 * sides by 0.85 per step until the result fits the width and height given by the parent's measure
 * specs. The measure-spec sizes are stored in maxWidth and maxHeight during onMeasure, and
 * computeFittedSize reads them, so it is only valid inside a measure pass.
 */
package com.torbedor.iReader.operate.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ImageViewMultiWindow extends AppCompatImageView {

    public static final double SCALE_UP_RATIO = 1.16;

    public static final double SCALE_DOWN_RATIO = 0.85;

    public static final int DEFAULT_SIZE_DP = 300;

    public int maxWidth;

    public int maxHeight;

    public ImageViewMultiWindow(Context context) {
        this(context, null);
    }

    public ImageViewMultiWindow(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewMultiWindow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // These are the spec sizes whatever the mode, so an UNSPECIFIED spec with size 0 makes the
        // fitting loop shrink all the way to 0x0.
        maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        maxHeight = MeasureSpec.getSize(heightMeasureSpec);
    
        int defaultWidth = dpToPx(getContext(), DEFAULT_SIZE_DP);
        int defaultHeight = (int) (SCALE_UP_RATIO * defaultWidth);
        // Example at density 2 with bounds 500x800: the default is 600x696, the first step gives
        // 510x591, and the second gives 433x502, which fits.
        int[] dstSize = computeFittedSize(defaultWidth, defaultHeight);
    
        setMeasuredDimension(dstSize[0], dstSize[1]);
    }
    
    // Shrinks the size step by step until it fits into the measured bounds
    private int[] computeFittedSize(int width, int height) {
        int[] dstSize = new int[2];
        if (width <= maxWidth && height <= maxHeight) {
            dstSize[0] = width;
            dstSize[1] = height;
            return dstSize;
        }
        return computeFittedSize((int) (width * SCALE_DOWN_RATIO), (int) (height * SCALE_DOWN_RATIO));
    }

    public static int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel; a null context
        // returns the dp value unchanged.
        return (int) (dp * density + 0.5f);
    }
}
