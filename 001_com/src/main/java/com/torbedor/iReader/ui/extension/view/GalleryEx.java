/*
 * Gallery that switches items without animation and draws every child untransformed.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class GalleryEx extends Gallery {
    public GalleryEx(Context context) {
        super(context);
        // Zero duration makes selection changes jump straight to the target item instead of
        // scrolling over time.
        super.setAnimationDuration(0);
    }

    public GalleryEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setAnimationDuration(0);
    }

    public GalleryEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setAnimationDuration(0);
    }

    @Override
    public boolean getChildStaticTransformation(View child, Transformation transformation) {
        // Clearing the transformation and returning true makes each child draw with an identity
        // matrix and full alpha, replacing whatever Gallery would apply to items other than the
        // selected one.
        transformation.clear();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
