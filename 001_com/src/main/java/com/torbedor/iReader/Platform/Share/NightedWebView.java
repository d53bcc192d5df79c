/*
 * A WebView that paints a translucent black layer over everything it draws while night mode is on.
 * The dim strength is read only once, when the view is built.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 夜间蒙灰webview
 *
 */
public class NightedWebView extends CustomWebView {

    private Paint paint;
    private RectF rect;

    public NightedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NightedWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();
        // Alpha is the night dim fraction scaled to 0–255. For example, 0.4 gives round(102.0) =
        // 102.
        int color = Color.argb(Math.round(PluginRely.getNightPercentDim() * 255)
                , 0, 0, 0);
        paint.setColor(color);
        rect = new RectF();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after super.dispatchDraw puts the layer above the children. The night flag is
        // checked on every draw pass.
        if (PluginRely.getEnableNight()) {
            rect.set(0, 0, getWidth(), getHeight());
            canvas.drawRect(rect, paint);
        }
    }
}
