/*
 * Draws one danmu as a rounded translucent background with text, at a position set by setPosition,
 * onto a Canvas. measureContent computes width and height and caches them behind the needsMeasure
 * flag. setDanmu, setTextSize and markDirty raise that flag, and draw re-measures lazily. Content
 * carrying any span is laid out with a StaticLayout; plain text is drawn directly at a computed
 * baseline. Both are centred vertically against DanmuUtil.AVATAR_SIZE_PX.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.danmu.Util.DanmuUtil;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class DanmuRenderer {
    private int height;

    private int textBaseline;

    private Danmu danmu;

    private Paint bgPaint;

    private StaticLayout textLayout;

    private long duration;

    private TextPaint textPaint;

    private int textX;
    private int textLayoutY;

    private int left;
    private int top;

    /**
     * Raised by setDanmu, markDirty and setTextSize; cleared only after non-empty content has been
     * measured.
     */
    private boolean needsMeasure = true;

    private int visibility = View.VISIBLE;

    private float lineSpacing;

    private int spacing;

    private int width;

    private RectF bgRect;


    // start 内部变量
    private int shadowColor;
    private int shadowRadius;
    private float cornerRadius;
    private int horizontalPadding;
    private int marginY;
    // end 内部变量

    public DanmuRenderer() {
        // With no danmu, draw and measureContent do nothing until setDanmu supplies one.
        this(null);
    }

    public DanmuRenderer(Danmu danmu) {
        // setDanmu only marks the renderer dirty and never touches textPaint, so it may run before
        // init creates the paints.
        setDanmu(danmu);
        init();
    }

    private void init() {

        // 必须为 TextPaint ，因为 StaticLayout 的构造函数必须为 TextPaint
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_59222222));
        // textPaint is created just above, so the colour and size setters can use it here.
        setTextColor(Color.WHITE);
        setTextSize(Util.dipToPixel(APP.getAppContext(), 16));

        shadowColor = APP.getResources().getColor(R.color.danmu_text_shadow_color);
        horizontalPadding = Util.dipToPixel(APP.getAppContext(), 8);
        shadowRadius = Util.dipToPixel(APP.getAppContext(), 2f);
        cornerRadius = Util.dipToPixel(APP.getAppContext(), 8f);
        bgRect = new RectF();
    }

    /**
     * 为 StaticLayout 和 width、height 赋值。
     * measureContent 必须先于 getWidth
     */
    public void measureContent() {
        // When already measured, this returns before the shadow, baseline and text offsets below
        // are recomputed; those keep their last values.
        if (danmu == null || textPaint == null || !needsMeasure) {
            return;
        }

        CharSequence content = danmu.getContent();
        if (!TextUtils.isEmpty(content)) {
            // Holds padding, not text width: one horizontalPadding when the user photo is shown,
            // because the text then starts at x 0, and two otherwise (e.g. 8dp padding gives
            // 16dp).
            int width = horizontalPadding * (danmu.isShowUserPhoto() ? 1 : 2);
            // The content is cast to SpannableStringBuilder; if it has any span at all, it goes
            // through StaticLayout instead of drawText.
            Object[] objs = ((SpannableStringBuilder) content).getSpans(0, content.length(), Object.class);
            if (objs != null && objs.length > 0) {
                // The desired width is rounded up so the layout holds the text on one line without
                // wrapping.
                int w = (int) Math.ceil(StaticLayout.getDesiredWidth(content, textPaint));
                textLayout = new StaticLayout(content, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                this.width = textLayout.getWidth() +width;
                // The height is capped at the avatar size, so a taller layout is clipped to it for
                // the background and the bottom edge.
                height = Math.min(textLayout.getHeight(), DanmuUtil.AVATAR_SIZE_PX);
            } else {
                this.width = (int) textPaint.measureText(content, 0, content.length()) + width;
                // The font box height is bottom minus top of the font metrics, capped the same way
                // as the layout branch.
                height = (int) (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
                height = Math.min(height, DanmuUtil.AVATAR_SIZE_PX);
                textLayout = null;
            }
            // Empty content leaves the flag raised, so the next call measures once content
            // arrives.
            needsMeasure = false;
        }

        setShadow(shadowRadius, 0, 0, shadowColor);

        // Centres the font box on the avatar height. For example, avatar 100 with top -40 and
        // bottom 10 gives 50 - (-30)/2 = 65.
        textBaseline = (int) (DanmuUtil.AVATAR_SIZE_PX / 2 - (textPaint.getFontMetrics().bottom + textPaint.getFontMetrics().top) / 2);
        textX = danmu.isShowUserPhoto() ? 0 : horizontalPadding;

        if (textLayout != null) {
            // Centres the layout in the avatar height. For example, avatar 100 and height 60 give
            // an offset of 20; since height is capped, equality gives 0.
            if (height < DanmuUtil.AVATAR_SIZE_PX) {
                textLayoutY = (DanmuUtil.AVATAR_SIZE_PX - height) / 2;
            } else {
                textLayoutY = 0;
            }
        }
    }

    /**
     * 修改了 Danmu 后要标记，
     * 在需要的时候，再调用 measureContent 来
     * 对 width height 重新赋值
     */
    public void markDirty() {
        needsMeasure = true;
    }

    public void setShadow(int shadowRadius, int shadowDx, int shadowDy, int skColor) {
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, skColor);
    }

    public void setPosition(int left, int top) {
        this.left = left;
        this.top = top;
    }

    public int getBottom() {
        return top + height;
    }

    public long getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return left;
    }

    /**
     * Uses the measured width, so it equals left until measureContent has run.
     */
    public int getRight() {
        return left + getWidth();
    }

    public int getTop() {
        return top;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Canvas canvas) {
        if (danmu == null || textPaint == null) {
            return;
        }
        if (visibility != View.VISIBLE) {
            return;
        }

        CharSequence text = danmu.getContent();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // A zero width or height also forces a measure, so a renderer whose content was empty at
        // first gets sized on its first real draw.
        if (needsMeasure || width==0 || height==0) {
            measureContent();
        }
        canvas.save();
        canvas.translate(getLeft(), getTop());
        // The coordinates are relative to (left, top). The background reaches horizontalPadding
        // past the text on both sides and adds horizontalPadding below the height.
        bgRect.set(textX-horizontalPadding, 0f, textX+width+horizontalPadding, height+horizontalPadding);
        if (textLayout != null) {
            canvas.save();
            // In this branch the background is drawn after the second translate, so it is also
            // offset by textX and textLayoutY.
            canvas.translate(textX, textLayoutY);
            canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint);
            textLayout.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint);
            canvas.drawText(text, 0, text.length(), textX, textBaseline, textPaint);
        }
        canvas.restore();
    }



    public void setDanmu(Danmu danmu) {
        // Only a different instance marks the renderer dirty; after editing the same Danmu, call
        // markDirty yourself.
        if (this.danmu != danmu) {
            this.danmu = danmu;
            markDirty();
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        // Text size changes the measured width and height, so measurement must be redone.
        needsMeasure = true;
    }

    public void setVisibility(int visibility) {
        // Any value other than VISIBLE, INVISIBLE or GONE is ignored and the current visibility is
        // kept.
        boolean ok = visibility == View.VISIBLE ||
                visibility == View.INVISIBLE ||
                visibility == View.GONE;
        if (ok) {
            if (this.visibility != visibility) {
                this.visibility = visibility;
            }
        }
    }
}
