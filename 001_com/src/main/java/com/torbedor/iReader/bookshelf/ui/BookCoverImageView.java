/*
 * Book cover image that dims while pressed: a touch down sets the pressed state, a touch up clears
 * it, and setPressed applies or removes a darkening color filter.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class BookCoverImageView extends ImageView {

    private ColorMatrixColorFilter colorFilter;

    public BookCoverImageView(Context context) {
        this(context, null);
    }

    public BookCoverImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookCoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColorFilter();
    }

    /**
     * Scales red, green and blue to 80% and adds 0.7 on the 0–255 scale, leaving alpha unchanged;
     * a channel of 200 becomes 160.7, about one fifth darker.
     */
    private final void initColorFilter() {

        float scale = 0.8f;
        ColorMatrix cm = new ColorMatrix();
        float[] mat = new float[]{
                scale, 0, 0, 0, 0.7f,
                0, scale, 0, 0, 0.7f,
                0, 0, scale, 0, 0.7f,
                0, 0, 0, 1, 0};
        cm.set(mat);
        colorFilter = new ColorMatrixColorFilter(cm);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            setColorFilter(colorFilter);
        } else {
            clearColorFilter();
        }
    }

}
