/*
 * Draws a square crop frame for picking an avatar: a translucent dark mask over everything outside
 * a centred square, with light-grey L-shaped marks at its four corners. The square is computed
 * once from the display size and cached. The computation reserves 52 dp at the bottom and takes
 * 85% of the shorter side in portrait, or 60% in landscape. getRect lets callers read the same
 * square that onDraw dims around, so cropping and drawing agree.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public final class AlbumBorderView extends View {
    private Context context;
    /**
     * 四个边角对应的长度
     */
    private int cornerLength;
    /**
     * 四个边角线条的宽度
     */
    private static final float strokeWidth = 8;
    /**
     * Pixels by which each vertical corner line runs past the square's edge, so the outer corner
     * of the L is covered where the horizontal stroke ends.
     */
    private static final float cornerOffset = 3;
    /**
     * 手机的屏幕密度
     */
    private static float density;
    private Paint paint;
    /**
     * Black at alpha 200 of 255, so the area outside the square is dimmed but still visible.
     */
    private final int maskColor;
    private final int borderColor;

    /**
     * Computed lazily and then kept for the life of the view. rect is what onDraw uses, and it
     * starts as this same object.
     */
    private Rect framingRect;
    private Rect rect;

    private boolean showBorder = true;

    public AlbumBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Resources resources = getResources();

        paint = new Paint();
        density = resources.getDisplayMetrics().density;
        // 30 dp in pixels; at density 3 that is 90 px.
        cornerLength = (int) (30 * density);
        maskColor = Color.argb(200, 0, 0, 0);
        borderColor = Color.rgb(0xc1, 0xc1, 0xc1);
    }

    /**
     * Adds 1 before truncating, so 52 dp at density 3 gives 157 px rather than 156.
     */
    public final static int dpToPx(Context context, int dpValue) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()) + 1);
    }
    
    public Rect getFramingRect() {
        if (framingRect == null) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Display display = manager.getDefaultDisplay();
            float screenWidth;
            float screenHeight;

            if (display == null) {
                // Before layout the view size is zero, so an empty rect is returned without
                // caching and a later call can retry.
                if (getWidth() == 0 || getHeight() == 0) {
                    return new Rect();
                }
                screenWidth = getWidth();
                screenHeight = getHeight();
            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
            
            // Example for a 1080x1920 portrait screen at density 3: min(1080, 1920-157) = 1080,
            // times 0.85 = 918. That gives left (1080-918)/2 = 81, top (1920-157-918)/2 = 422, and
            // the rect (81,422)-(999,1340).
            float size = Math.min(screenWidth, screenHeight - dpToPx(context, 52));
            //竖屏和横屏不一样
            size = size * (Util.isLandscape(PluginRely.getAppContext())?0.6f: 0.85f);
            float left = (screenWidth - size) / 2;
            float top = (screenHeight  - dpToPx(context, 52) - size) /2;
            framingRect = new Rect((int) left, (int) top, (int) (left +size), (int) (top + size));
        }
        return framingRect;
    }

    public Rect getRect() {
        if (rect == null) {
        	// Until onDraw has run, callers get the same cached framing square.
        	return getFramingRect();
        }
        return rect;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (!showBorder) {
            return;
        }
        if(rect == null) {
            rect = getFramingRect();
        }
        if(rect == null) {
            return;
        }

        // The mask spans the canvas, so it covers only this view's bounds, while the square is
        // placed in screen-sized coordinates.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Four bands: full width above, left of the square, right of the square, and full width
        // below. Together they leave only the square undimmed.
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, rect.top, paint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
        canvas.drawRect(rect.right, rect.top, width, rect.bottom, paint);
        canvas.drawRect(0, rect.bottom, width, height, paint);

        // Each corner is two lines of cornerLength with an unscaled 8 px stroke. The vertical
        // lines are stretched outward by cornerOffset.
        paint.setColor(borderColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(rect.left, rect.top, rect.left + cornerLength, rect.top, paint);
        canvas.drawLine(rect.left, rect.top - cornerOffset, rect.left, rect.top + cornerLength, paint);

        canvas.drawLine(rect.right - cornerLength, rect.top, rect.right, rect.top, paint);
        canvas.drawLine(rect.right, rect.top - cornerOffset, rect.right, rect.top + cornerLength, paint);

        canvas.drawLine(rect.left, rect.bottom - cornerLength, rect.left, rect.bottom + cornerOffset, paint);
        canvas.drawLine(rect.left, rect.bottom, rect.left + cornerLength, rect.bottom, paint);

        canvas.drawLine(rect.right - cornerLength, rect.bottom, rect.right, rect.bottom, paint);
        canvas.drawLine(rect.right, rect.bottom - cornerLength, rect.right, rect.bottom + cornerOffset, paint);
    }
}
