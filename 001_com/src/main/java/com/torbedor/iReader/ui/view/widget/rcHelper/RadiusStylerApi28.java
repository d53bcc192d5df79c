package com.torbedor.iReader.ui.view.widget.rcHelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.vellelor.iReaderFree.R;

import app.core.RadiusStyler;

/**
 * Outline providers and clipToOutline need API 21.
 */
@TargetApi(21)
public class RadiusStylerApi28 implements RadiusStyler {

    public float radius;
    private ViewOutlineProvider outlineProvider;

    @Override
    public void applyStyle(View view, int w, int h) {
        attachView(view);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.s1);
        // Read from index 4 of the styleable. It is 0 when the attribute is absent, which means
        // square corners.
        radius = typedArray.getDimensionPixelSize(4, 0);
        typedArray.recycle();

        // Reads the current radius and view size each time the outline is queried.
        outlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                outline.setRoundRect(0, 0, width, height, radius);
            }
        };
    }

    @Override
    public void attachView(View mContentView) {
        mContentView.setOutlineProvider(outlineProvider);
        mContentView.setClipToOutline(true);
    }

    @Override
    public void setRadius(float radius) {
        // Only stores the value. The outline picks it up the next time it is queried.
        this.radius = radius;
    }
}
