/*
 * Draws a header of up to four overlapping book covers over a background, fading each one in as it
 * is set. All sizes come once from the display width in initialize2. setOffsetMode centres the
 * stack for one, two or three covers, and offsetY moves everything down. setLayer stores a
 * drawable, and animateLayer records a per-layer alpha offset in alphas and starts CoverAnimation,
 * whose progress drives the fade. onDraw draws each layer at opacity progress + alphas[layer], and
 * reset clears covers, offsets and texts.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ViewHeadDetail extends AppCompatImageView {
    /**
     * Horizontal margin: 20 dp converted to pixels once, when the class loads, using the
     * application context.
     */
    private static final int PADDING = Util.dipToPixel2(APP.getAppContext(), 20);

    // 自己堆叠实现折书的动画

    private Paint paint;

    private float screenWidth, topWidth, topHeight;

    private float thirdWidth, thirdHeight;

    private float secondWidth, secondHeight;

    private float fourthWidth, fourthHeight;

    private float unitWidth;

    private float thirdY, topY, secondY, fourthY;

    public float totalHeight;

    private float gap, smallGap;

    private BitmapDrawable firstCover, secondCover, thirdCover, fourthCover, backgroundDrawable;

    private Rect viewRect;

    private Bitmap headBitmap;

    private float bitmapX;

    private CoverAnimation animation = new CoverAnimation();

    /**
     * Fade offsets per layer: indices 0 to 3 are the covers and 4 is the background. -1 marks a
     * layer whose fade has not begun, so progress + offset stays at or below 0.
     */
    private float[] alphas = new float[] { -1, -1, -1, -1, -1 };

    /**
     * Interpolated animation time from 0 to 1, written by CoverAnimation and read by onDraw and
     * animateLayer.
     */
    private float progress;

    private Map<Integer, String> texts = new HashMap<Integer, String>();

    private int leftOffset;

    public ViewHeadDetail(Context context) {
        super(context);
        initialize2(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize2(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize2(context);
    }

    private void initialize2(Context context) {
        paint = new Paint();

        screenWidth = DeviceInfor.DisplayWidth();
        float contentWidth = screenWidth - PADDING * 2;

        // The content width is split into 4.125 units. For example, a 1080 px screen with a 60 px
        // PADDING gives 960 px of content, a unit of about 232.7 and a top cover width of about
        // 261.8.
        unitWidth = contentWidth / 4.125F;

        thirdWidth = 1.125F * unitWidth;
        topWidth = 1.125F * unitWidth;
        topHeight = 1.33F * topWidth;
        thirdHeight = 1.33F * topWidth;

        // Overlap between neighbouring covers, 44/160 of a unit (about 64 px in the example);
        // smallGap is 5/11 of that (about 29 px).
        gap = unitWidth * 44.0F / 160.0F;
        smallGap = gap * 5.0F / 11.0F;

        fourthWidth = secondWidth = 1.16F * topWidth;
        fourthHeight = secondHeight = 1.16F * topHeight;

        // The header is 8.5/6 the height of the larger covers. The Y values below put every
        // cover's bottom edge on totalHeight.
        totalHeight = secondHeight * 8.5F / 6F;

        topY = thirdY = totalHeight - topHeight;
        secondY = fourthY = totalHeight - secondHeight;

        headBitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_detail_head_bg);

        if (headBitmap != null) {
            // Centres the background bitmap horizontally; the value is negative if the bitmap is
            // wider than the screen.
            bitmapX = (screenWidth - headBitmap.getWidth()) / 2;
        }
    }

    /**
     * Drives the fade. Each frame stores the interpolated time in progress and requests a redraw;
     * initialize fixes the duration at 500 ms.
     */
    public class CoverAnimation extends Animation {

        private CoverAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            postInvalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);
        }
    }

    /**
     * Returns "" for a layer that has no stored text.
     */
    public String getText(int layer) {
        if (texts.containsKey(layer)) {
            return texts.get(layer);
        }
        return "";
    }

    public void reset() {
        firstCover = secondCover = thirdCover = fourthCover = backgroundDrawable = null;
        Arrays.fill(alphas, -1);
        // With every offset back at -1, progress 1 gives each layer an opacity of 0 until it is
        // set again.
        progress = 1;
        leftOffset = 0;
        texts.clear();
        invalidate(); // 需要刷新
    }

    /**
     * Sets leftOffset so that the visible covers, minus their overlaps, sit centred. PADDING is
     * subtracted because onDraw already shifts by it. In the example, mode 1 gives (1080 - 261.8)
     * / 2 - 60, about 349. Any other mode leaves leftOffset unchanged.
     */
    public void setOffsetMode(int mode) {
        switch (mode) {
            case 1:
                leftOffset = (int) ((screenWidth - topWidth) / 2 - PADDING);
                break;
            case 2:
                leftOffset = (int) ((screenWidth - topWidth - secondWidth + gap) / 2 - PADDING);
                break;
            case 3:
                leftOffset = (int) ((screenWidth - topWidth - secondWidth - thirdWidth + smallGap + gap) / 2 - PADDING);
                break;
            default:
                break;
        }
    }

    public void setLayer(int layer, BitmapDrawable drawable) {
        switch (layer) {
            case 0:
                firstCover = drawable;
                break;
            case 1:
                secondCover = drawable;
                break;
            case 2:
                thirdCover = drawable;
                break;
            case 3:
                fourthCover = drawable;
                break;
            // Falls through into default, which does nothing more.
            case 4:
                backgroundDrawable = drawable;
            default:
                break;
        }
        // Every call restarts the animation. layer must be 0 to 4, because animateLayer uses it as
        // an index into alphas.
        animateLayer(animation, layer);
    }

    public void putText(int layer, String text) {
        texts.put(layer, text);
    }

    /**
     * Before restarting, each layer still fading (offset in 0..1) is advanced by the current
     * progress so it does not jump back. For example, a layer at 0 when progress reaches 0.4
     * becomes 0.4 and keeps rising as progress restarts from 0. The new layer starts at 0 unless
     * it is already fully visible.
     */
    public void animateLayer(Animation animation, int layer) {
        for (int i = 0; i < alphas.length; i++) {
            if (alphas[i] != -1 && alphas[i] < 1) {
                alphas[i] += progress;
            }
        }
        if (alphas[layer] < 1) {
            alphas[layer] = 0;
        }
        super.startAnimation(animation);
    }

    public float getTotalHeight() {
        return totalHeight;
    }

    public void offsetY(int shift) {
        topY += shift;
        secondY += shift;
        thirdY += shift;
        fourthY += shift;
        totalHeight += shift;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (headBitmap != null) {
            // The solid colour and bitmap show until the background's opacity reaches 1, and
            // always while alphas[4] is -1. viewRect must already have been set by onSizeChanged.
            if (progress + alphas[4] < 1) {
                paint.setARGB(0xff, 0xee, 0x6e, 0x59);
                canvas.drawRect(viewRect, paint);
                canvas.drawBitmap(headBitmap, bitmapX, totalHeight - headBitmap.getHeight() * 3 / 2, paint);
            }
        }

        if (backgroundDrawable != null) {
            if (progress + alphas[4] > 1) {
                backgroundDrawable.setAlpha(255);
            } else {
                backgroundDrawable.setAlpha((int) (255 * (progress + alphas[4])));
            }
            backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            backgroundDrawable.draw(canvas);
        }

        // Shifts by the margin and the centring offset, then draws from back to front: fourth,
        // third, second, and the first cover on top.
        canvas.translate(PADDING + leftOffset, 0);

        canvas.save();

        if (fourthCover != null) {
            canvas.save();
            // Each cover's x is the sum of the widths before it minus their overlaps.
            canvas.translate(topWidth + secondWidth + thirdWidth - smallGap - gap * 2, fourthY);
            fourthCover.setBounds(0, 0, (int) fourthWidth, (int) fourthHeight);
            if (progress + alphas[3] > 1) {
                fourthCover.setAlpha(255);
            } else {
                fourthCover.setAlpha((int) (255 * (progress + alphas[3])));
            }
            fourthCover.draw(canvas);
            canvas.restore();
        }

        if (thirdCover != null) {
            canvas.save();
            canvas.translate(topWidth + secondWidth - smallGap - gap, thirdY);
            thirdCover.setBounds(0, 0, (int) thirdWidth, (int) thirdHeight);
            if (progress + alphas[2] > 1) {
                thirdCover.setAlpha(255);
            } else {
                thirdCover.setAlpha((int) (255 * (progress + alphas[2])));
            }
            thirdCover.draw(canvas);
            canvas.restore();
        }

        if (secondCover != null) {
            canvas.save();
            canvas.translate(topWidth - gap, secondY);
            secondCover.setBounds(0, 0, (int) secondWidth, (int) secondHeight);
            if (progress + alphas[1] > 1) {
                secondCover.setAlpha(255);
            } else {
                secondCover.setAlpha((int) (255 * (progress + alphas[1])));
            }
            secondCover.draw(canvas);
            canvas.restore();
        }

        if (firstCover != null) {
            canvas.save();
            canvas.translate(0, topY);
            firstCover.setBounds(0, 0, (int) topWidth, (int) topHeight);
            if (progress + alphas[0] > 1) {
                firstCover.setAlpha(255);
            } else {
                firstCover.setAlpha((int) (255 * (progress + alphas[0])));
            }
            firstCover.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; offsetY changes to totalHeight take effect on the next
        // measure pass.
        setMeasuredDimension((int) screenWidth, (int) totalHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Area filled with the solid colour behind the head bitmap.
        viewRect = new Rect(0, 0, getWidth(), getHeight());
    }
}
