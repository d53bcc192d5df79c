/*
 * Draws a faint radial shadow over the rounded cover that the parent view paints, going from
 * transparent to a light translucent black. onSizeChanged works out the gradient centre and radius
 * from the parent's clipRect and drops the cached gradient. onDraw then rebuilds it on its next
 * call. Nothing extra is drawn until a size change has given the radius a positive value.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class InnerBookRoundedView extends RoundedView {

    private Paint paint;
    private int startColor;
    private int endColor;
    private float centerX;
    private float centerY;
    private float radius;

    private RadialGradient gradient;

    public InnerBookRoundedView(Context context) {
        super(context);
        initPaint(context);
    }

    public InnerBookRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public InnerBookRoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }


    private void initPaint(Context context) {
        paint = new Paint();
        // Both colours are ARGB black: the gradient starts fully transparent and ends at alpha
        // 0x1E, about 12% opacity.
        startColor = 0x00000000;
        endColor = 0x1E000000;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // radius stays 0 until the first onSizeChanged, so no shadow is drawn before layout.
        if (radius > 0) {
            if (gradient == null) {
                // Built on the first draw after each size change, and reused on later draws.
                gradient = new RadialGradient(centerX, centerY, radius, startColor, endColor, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
            }
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // clipRect is refreshed by super.onSizeChanged, so that call has to come first or these
        // would be the old size.
        int width = clipRect.width();
        int height = clipRect.height();
        // both center coordinates are derived from the width
        centerX = width * 0.3f;
        centerY = width * 0.275f;
        // The radius is the distance from the centre to the bottom-right corner, so the end colour
        // is reached exactly there; e.g. 100x58 gives centre (30, 27.5) and radius sqrt(70² +
        // 30.5²) ≈ 76.4.
        radius = (float) Math.sqrt((width - centerX) * (width - centerX) + (height - centerY) * (height - centerY));
        gradient = null;
    }
}
