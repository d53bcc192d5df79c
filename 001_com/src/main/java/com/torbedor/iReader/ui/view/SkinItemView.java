/*
 * A clickable tile that shows a theme preview bitmap above a fixed 36 dp strip and tints the whole
 * tile while it is pressed. onMeasure picks a width and derives the image height at a 462:360
 * ratio, then adds the strip. onSizeChanged sizes the image rectangle and the full-tile touch
 * rectangle from the result. onTouchEvent keeps pressed and cancelled flags that onDraw reads to
 * decide on the mask, and the super call keeps normal click handling. setBitmap swaps the preview,
 * and a default bitmap is drawn while it is null.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class SkinItemView extends View {
    private Paint bitmapPaint;
    private Bitmap bitmap;
    private boolean pressed;
    private Paint maskPaint;
    private boolean cancelled;
    private Bitmap defaultBitmap;
    private Rect bitmapRect;
    private Rect touchRect;

    /**
     * This is computed in a field initializer, which runs after the View constructor has set the
     * context, so getContext() is usable here.
     */
    private final int bottomHeight =Util.dipToPixel(getContext(), 36);

    public SkinItemView(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        bitmapRect = new Rect();
        touchRect = new Rect();

        defaultBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.theme_list_default);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 0x19 is 25 of 255, about a 10% black overlay.
        maskPaint.setColor(0x19000000);
        maskPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bitmapRect, bitmapPaint);
        } else {
            canvas.drawBitmap(defaultBitmap, null, bitmapRect, bitmapPaint);
        }

        if (pressed && !cancelled) {
            canvas.drawRect(touchRect, maskPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width;
        final int height;

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            // Without an exact width the tile takes 462/1080 of the display width, for example 308
            // px on a 720 px display. An AT_MOST limit can shrink it further.
            final int maxWidth = DeviceInfor.DisplayWidth() * 462 / 1080;
            if (widthSpecMode == MeasureSpec.AT_MOST) {
                width = Math.min(widthSpecSize, maxWidth);
            } else {
                width = maxWidth;
            }
        }

        // The height keeps the 462:360 ratio, so a width of 462 gives 360 and a width of 308 gives
        // 240. The strip height is added on top of this.
        height =  width * 360 / 462;
        LOG.E("onMeasure", "SkinImageView onMeasure width:" + width + " height:" + height);

        setMeasuredDimension(width, height + bottomHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The preview is drawn only above the bottom strip, while the press mask and the touch
        // test cover the whole view.
        bitmapRect.set(0, 0, getWidth(), getHeight() - bottomHeight);
        touchRect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // A new down clears any cancel left over from the previous gesture.
                cancelled = false;

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;

                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            // Action value 4 clears the press the same way as a cancel.
            case 4:
                pressed = false;

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                // Once the finger leaves the tile, cancelled stays true until the next down, even
                // if the finger comes back. The mask then stays hidden for the rest of the
                // gesture.
                cancelled |= !touchRect.contains((int) event.getX(), (int) event.getY());

                invalidate();
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        invalidate();
    }

    public SkinItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SkinItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }
}
