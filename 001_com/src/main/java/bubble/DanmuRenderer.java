/*
 * Draws one bullet comment (Danmu) onto a Canvas as text over a rounded translucent background,
 * caching its measured size and an optional StaticLayout. Callers set the danmu, position and
 * paint options. measure computes width, height, baseline and text offsets while layoutDirty is
 * set, and draw calls measure when needed, then paints relative to x and y. setDanmu and
 * setTextSize raise layoutDirty; measure clears it only for non-empty content. Only state 0 is
 * drawn.
 */
package bubble;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.DanmuConfig;

public class DanmuRenderer {
    public int index;

    public int x; // 绘制初始位置

    public int y; // 绘制初始位置

    /**
     * Baseline centred in a row of DanmuConfig.itemHeight; it is used only by the plain-text
     * drawing path.
     */
    public int baseline;

    /**
     * Horizontal text offset: 0 when a user photo is shown, otherwise horizontalPadding.
     */
    public int textX;

    public int textY;

    public float speed;

    public Danmu danmu;  // 要显示弹幕

    public int width; // 显示内容宽

    public int height; // 显示内容高

    public TextPaint textPaint;

    public Paint bgPaint;

    public int shadowColor;
    public int horizontalPadding;
    public int shadowRadius;
    public float cornerRadius;

    public long startTime; // 开始绘制时间(ms)

    public RectF bounds;

    public int state ; // 播放状态

    public StaticLayout layout; // 对应text

    public int maxWidth;
    /**
     * Starts true, so the first draw measures before painting.
     */
    public boolean layoutDirty = true;

    public DanmuRenderer() {
        this(null);
    }

    /**
     * setDanmu only sets the field and the flag, so it can run before initPaints has created the
     * paints.
     */
    public DanmuRenderer(Danmu danmu) {
        super();
        setDanmu(danmu);
        state = 0;
        initPaints();
    }

    /**
     * Colours come from app resources and sizes are converted from dp; calling setTextSize here
     * also marks the layout dirty.
     */
    private void initPaints() {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_59222222));
        //设置绘制文字的画笔颜色
        setTextColor(Color.WHITE);
        //设文字绘制的大小
        setTextSize(Util.dipToPixel(APP.getAppContext(), 16));
        shadowColor = APP.getResources().getColor(R.color.danmu_text_shadow_color);
        horizontalPadding = Util.dipToPixel(APP.getAppContext(), 8);
        shadowRadius = Util.dipToPixel(APP.getAppContext(), 2.0F);
        cornerRadius = Util.dipToPixel(APP.getAppContext(), 8.0F);
        bounds = new RectF();
    }

    public void draw(Canvas canvas) {
        // Draws nothing for a null danmu, a non-zero state or empty content.
        if (null != danmu && textPaint != null && state == 0) {
            CharSequence text = danmu.getContent();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (layoutDirty || width == 0 || height == 0) {
                measure();
            }
            canvas.save();
            canvas.translate(getX(), getY());
            // The background spans horizontalPadding on both sides of the text and extends
            // horizontalPadding below the measured height.
            bounds.set(textX - horizontalPadding, 0, textX + width + horizontalPadding, height + horizontalPadding);
            if (layout != null) {
                canvas.save();
                // On the layout path, both the background and the layout are drawn in the
                // coordinate space shifted by textX and textY.
                canvas.translate(textX, textY);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, bgPaint);
                layout.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, bgPaint);
                // Plain-text path: the text is drawn at textX on the computed baseline, and textY
                // is not applied.
                canvas.drawText(text, 0, text.length(), textX, baseline, textPaint);
            }
            canvas.restore();
        }
    }

    public int getBottom() {
        return y + height;
    }

    /**
     * 返回绘制弹幕初始时间
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 获取绘制文本 x 坐标
     */
    public int getX() {
        return x;
    }

    public int getRight() {
        // Returns just x until measure has set width.
        return x + getWidth3();
    }

    /**
     * 获取 y 坐标
     */
    public int getY() {
        return y;
    }

    /**
     * 获取弹幕状态
     */
    public int getState() {
        return state;
    }

    /**
     * 获取绘制文本宽度
     */
    public int getWidth3() {
        return width;
    }

    /**
     * 设置绘制位置
     * @param x
     * @param y
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Spanned text is laid out by StaticLayout at its desired width; plain text is measured with
     * the paint. The width adds one padding when a user photo is shown and two otherwise; for
     * example, 100 px text with 8 px padding and no photo gives 116. Height is capped at
     * DanmuConfig.itemHeight.
     */
    public void measure() {
        if (null != danmu && textPaint != null && layoutDirty) {
            CharSequence text = danmu.getContent();
            boolean hasText = !TextUtils.isEmpty(text);
            int textWidth = 0;
            int textHeight = 0;
            if (hasText) {
                int extraPadding = horizontalPadding * (danmu.isShowUserPhoto() ? 1 : 2);
                // 判断有没有 span
                Object[] spans = ((SpannableStringBuilder) text).getSpans(0, text.length(), Object.class);
                if (spans != null && spans.length > 0) {
                    layout = new StaticLayout(text, textPaint,
                            (int) Math.ceil(StaticLayout.getDesiredWidth(text, textPaint)), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    textWidth = layout.getWidth() + extraPadding;
                    textHeight = layout.getHeight();
                    textHeight = Math.min(textHeight, DanmuConfig.itemHeight);
                } else {
                    textWidth =(int) textPaint.measureText(text, 0, text.length()) + extraPadding;
                    textHeight = (int) (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
                    textHeight = Math.min(textHeight, DanmuConfig.itemHeight);
                    layout = null;
                }
                width = textWidth;
                height = textHeight;
                layoutDirty = false;
            }
            // Shadow, baseline and offsets are recomputed even for empty text, which leaves
            // layoutDirty set.
            setShadow(shadowRadius, 0, 0, shadowColor);
            // Centres the font's vertical extent in the row. With itemHeight 40, top -30 and
            // bottom 8: baseline = 20 - (-22)/2 = 31.
            baseline = (int) (DanmuConfig.itemHeight / 2 - (textPaint.getFontMetrics().bottom + textPaint.getFontMetrics().top) / 2);
            textX = danmu.isShowUserPhoto() ? 0 : horizontalPadding;
            if (layout != null) {
                // Centres a shorter layout vertically: itemHeight 40 and height 30 give textY 5.
                // Because height is capped at itemHeight, a full-height layout gets 0.
                textY = height < DanmuConfig.itemHeight ? (DanmuConfig.itemHeight - height) / 2 : 0;
            }
        }
    }

    public void invalidateLayout() {
        layoutDirty = true;
    }

    /**
     * 设置绘制弹幕
     * @param danmu
     */
    public void setDanmu(Danmu danmu) {
        // Uses a reference comparison. Passing the same object again keeps the cached measurement,
        // so changes to that object's content need invalidateLayout.
        if(this.danmu != danmu) {
            this.danmu = danmu;
            invalidateLayout();
        }
    }

    /**
     * 设置绘制初始时间
     * @param downTime
     */
    public void setStartTime(long downTime) {
        this.startTime = downTime;

    }

    /**
     * 设置绘制文字的画笔颜色
     *
     * @param color
     *            the color of the text
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setShadow(int radius, int dx, int dy, int color) {
        textPaint.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * 设文字绘制的大小
     *
     * @param textSize
     *            the font size
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        layoutDirty = true;
    }

    /**
     * 设置弹幕状态
     * @param state
     */
    public void setState(int state) {
        // Any value other than 0, 4 or 8 is ignored and the current state is kept.
        boolean b = 0 == state ||
                4 == state ||
                8 == state;
        if (b && this.state != state) {
            this.state = state;
        }
    }
 }
