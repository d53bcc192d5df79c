/*
 * Draws a book cover as a drawable: a fallback bitmap with the book title wrapped onto it and an
 * optional book-type badge near the bottom, with a loaded cover bitmap faded in over them. Each
 * constructor stores its inputs and calls init, which fixes the layout rectangle, the badge
 * position and the title paint. setCoverAnim starts CoverAnimation on a host view. Each animation
 * step writes animProgress and invalidates. draw uses that progress as the cover's alpha and to
 * decide whether the fallback, title and badge still show. setCover, resetAnim and
 * detachFromWindow set the progress directly instead of animating.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 底层封面用BitmapDrawable。
 * 用此来支持ImageView上有动画的需求。
 */
public class DrawableCover extends BitmapDrawable {

    private int titleSize;
    private Bitmap defaultBitmap;
    private BitmapDrawable coverDrawable;
    /**
     * Ranges from 0 to 1. At 1 the cover is opaque and, if its bitmap is valid, the fallback,
     * title and badge are no longer drawn beneath it.
     */
    private float animProgress;// 动画百分比
    /**
     * Set by setCoverAnim. Cleared by the animation's end listener, detachFromWindow and
     * resetAnim.
     */
    private boolean animating = false;// 封面动画标记
    private Paint paint;
    private CoverAnimation coverAnim;
    private ColorFilter colorFilter;
    public String mCoverPath;
    /**
     * Assigned only in setCoverAnim. The constructors and setCover fill coverDrawable but leave
     * this field as it was.
     */
    private Bitmap coverBitmap;
    private TextPaint textPaint;
    public String mName;
    private int titleTop;
    private int centerX;
    private int padding; // 卡片距离边框的距离
    private int maxTextWidth;// 标题最大宽度
    private Context context;
    private boolean titleAlways; // 先画封面再画文字，使文字总在最上层

    /**
     * Layout space for the title and badge: the explicit width and height when given, otherwise
     * the fallback bitmap's size. It does not follow getBounds().
     */
    private Rect coverRect;
    private int coverWidth;
    private int coverHeight;

    public int mBookType; // 书籍类型，对应的标识画在封面底部居中
    private Bitmap bookTypeBitmap;
    private Rect bookTypeSrcRect;
    private Rect bookTypeDestRect;

    /**
     * defaultBitmap must be non-null whenever coverWidth or coverHeight is 0, because its size is
     * read in that case.
     */
    private void init(int color) {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        coverRect = new Rect(0, 0, (coverWidth == 0 ? defaultBitmap.getWidth() : coverWidth),
                (coverHeight == 0 ? defaultBitmap.getHeight() : coverHeight));
        // Half the width, by shift. For example, a width of 201 gives 100.
        centerX = coverRect.right >> 1;
        // The badge is centred horizontally with its bottom edge 10dp above the cover bottom. For
        // a 200-wide cover and a 40x20 badge, left = 100 - 20 = 80 and right = 120.
        if (!BitmapUtil.isInvalid(bookTypeBitmap = BitmapUtil.getBookTypeBitmap(mBookType))) {
            this.bookTypeSrcRect = new Rect(0, 0, bookTypeBitmap.getWidth(), bookTypeBitmap.getHeight());
            int left = centerX - (this.bookTypeSrcRect.right >> 1);
            int top = coverRect.bottom - this.bookTypeSrcRect.bottom - Util.dipToPixel(this.context, 10);
            this.bookTypeDestRect = new Rect(left, top, left + this.bookTypeSrcRect.right, top + this.bookTypeSrcRect.bottom);
        }
        initTextPaint(color);
        coverAnim = new CoverAnimation();
        // A cover passed at construction shows at full opacity at once, with no fade.
        if (coverDrawable != null) {
            animProgress = 1.0F;
        }
    }

    private void initTextPaint(int color) {
        titleSize = Util.dipToPixel2(IreaderApplication.getInstance(), 18);
        padding = Util.dipToPixel2(context, 10);
        titleTop = Util.dipToPixel2(context, 35);
        // The title keeps `padding` free on each side. For example, a 200px cover with 20px
        // padding allows 160px per line.
        maxTextWidth = coverRect.right - (padding << 1);// 标题最大宽度
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // A color of 0 selects the fixed default. The constructors without a title color pass -1,
        // which is non-zero and is used as given.
        textPaint.setColor(color == 0 ? -9159133
                : color);
        textPaint.setTextSize(titleSize);
        // With centre alignment, the x passed to drawText is the middle of the line, so centerX
        // centres every line.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Wraps mName greedily into centred lines from baseline titleTop downward. It breaks after the
     * last space, or at the overflowing character when there is no usable space, and ends with
     * ".." when the next line would pass endY.
     */
    private void drawTitle(Canvas canvas) {
        if (coverDrawable != null && animProgress == 1.0F
                && !titleAlways) {
            return;
        }
        if (TextUtils.isEmpty(mName)) {
            return;
        }
        StringBuilder title = new StringBuilder(mName);
        int length = title.length();
        float[] widths = new float[length];
        textPaint.getTextWidths(mName, widths);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int height = fm.bottom - fm.top;
        int startX = centerX;
        int startY = titleTop;
        // The lowest baseline allowed. For example, with bottom 320, titleTop 70 and line height
        // 40, endY = 210, so baselines fall at 70, 110, 150 and 190, and the line at 190 gets the
        // ellipsis.
        int endY = coverRect.bottom - startY - height;
        float textWidth = 0;
        int startCharIndex = 0;
        int index = -1;
        int i;
        for (i = 0; i < length && startY < endY; i++) {
            char c = title.charAt(i);
            textWidth += widths[i];
            if (textWidth > maxTextWidth) {
                int nextY = startY + height;
                // There is no room for another line. Characters i and i+1 become dots, or one dot
                // is appended when i is the last character, and the line is drawn through them.
                if (nextY > endY) {
                    // 最后一行放不下，末尾用省略号
                    index = i + 1;
                    title.setCharAt(i, '.');
                    int end = index + 1;
                    if (length < end) {
                        title.append('.');
                    } else {
                        title.setCharAt(index, '.');
                    }
                    canvas.drawText(title, startCharIndex, end, startX, startY,
                            textPaint);
                    // startY then becomes nextY, which is past endY, so the loop stops. The
                    // trailing draw is also skipped because startCharIndex is now i+1.
                    startCharIndex = index;
                } else if (c == ' ' || index < 0) {
                    canvas.drawText(title, startCharIndex, i, startX, startY,
                            textPaint);
                    startCharIndex = i;
                } else if (index <= startCharIndex) {
                    c = title.charAt(startCharIndex);
                } else {
                    // Breaks at the position just after the last space. The characters from there
                    // onward are measured again for the next line.
                    canvas.drawText(title, startCharIndex, index, startX, startY,
                            textPaint);
                    startCharIndex = index;
                }
                // Rewinds so that the loop's i++ resumes at the first character of the new line.
                i = startCharIndex - 1;
                startY = nextY;
                textWidth = 0;
                index = -1;
            }
            // 空格后可断行，全角字符不按单词断行
            if (c == ' ') {
                index = i + 1;
            } else if (c > 255) {
                index = -1;
            }
        }
        // Draws whatever remains on the current line, provided that line still lies above endY.
        if (startCharIndex < i
                && startY < endY) {
            canvas.drawText(title, startCharIndex, i, startX, startY,
                    textPaint);
        }
    }

    /**
     * A null or recycled cover is ignored, so the fallback and title show until setCover or
     * setCoverAnim supplies one.
     */
    public DrawableCover(Context context, String name, Bitmap defaultBitmap,
            Bitmap coverBitmap) {
        this.context = context;
        this.defaultBitmap = defaultBitmap;
        this.mName = name;
        if (coverBitmap != null && (!coverBitmap.isRecycled())) {
            coverDrawable = new BitmapDrawable(coverBitmap);
        }
        init(-1);
    }

    public DrawableCover(Context context, String name, Bitmap defaultBitmap,
            Bitmap coverBitmap, int type) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        this.mBookType = type;
        this.mName = name;
        if (coverBitmap != null && (!coverBitmap.isRecycled())) {
            coverDrawable = new BitmapDrawable(coverBitmap);
        }
        init(-1);
    }

    /**
     * 需要画特殊标题的封面用。
     */
    public DrawableCover(Context context, String name, Bitmap defaultBitmap, Bitmap coverBitmap, int type, int titleColor) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        this.mBookType = type;
        this.mName = name;
        if (coverBitmap != null && (!coverBitmap.isRecycled())) {
            coverDrawable = new BitmapDrawable(coverBitmap);
        }
        // draw then renders the title last, above the cover, with titleColor, even after the cover
        // is fully shown.
        this.titleAlways = true;
        init(titleColor);
    }

    /**
     * The explicit width and height change only where the title and badge are laid out. The
     * intrinsic and minimum sizes still come from the fallback bitmap.
     */
    public DrawableCover(Context context, String name, Bitmap defaultBitmap,
            Bitmap coverBitmap, int bookType, int width, int height) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        this.mBookType = bookType;
        this.coverWidth = width;
        this.coverHeight = height;
        this.mName = name;
        if (coverBitmap != null && (!coverBitmap.isRecycled())) {
            coverDrawable = new BitmapDrawable(coverBitmap);
        }
        init(-1);
    }

    /**
     * Stops a running fade and jumps straight to the fully shown cover.
     */
    public void detachFromWindow() {
        if (animating) {
            coverAnim.cancel();
            animProgress = 1.0f;
            animating = false;
            invalidateSelf();
        }
    }

    /**
     * Alpha set from outside has no effect. The cover's alpha comes only from animProgress.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The fallback forms the background whenever there is no drawable cover, or while it is
        // still fading in.
        if (coverDrawable == null
                || BitmapUtil.isInvalid(coverDrawable.getBitmap())
                || animProgress < 1.0f) {
            // 封面不可用或动画未完成时，先用默认的cover画背景
            canvas.drawBitmap(defaultBitmap, null, getBounds(), paint);
        }
        // The title (unless titleAlways) and the badge show only during a fade or without a cover,
        // since both are hidden once progress reaches 1.
        if (animProgress < 1.0f) {
            if (!titleAlways) {
                drawTitle(canvas);
            }
            // The badge is drawn without the paint, so setColorFilter does not tint it.
            if (!BitmapUtil.isInvalid(bookTypeBitmap)) {
                canvas.drawBitmap(bookTypeBitmap, bookTypeSrcRect, bookTypeDestRect, null);
            }
        }
        if (coverDrawable != null
                && !BitmapUtil.isInvalid(coverDrawable.getBitmap())) {
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());
            // The fade sets the alpha. For example, progress 0.5 gives (int) 127.5 = 127.
            coverDrawable.setAlpha((int)(animProgress * 255));
            coverDrawable.draw(canvas);
        }
        // Drawn after the cover so the title stays on top.
        if (titleAlways) {
            drawTitle(canvas);
        }
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public BitmapDrawable getCoverDrawable() {
        return coverDrawable;
    }

    /**
     * The intrinsic and minimum sizes all report the fallback bitmap's size, or 0 when there is
     * none.
     */
    @Override
    public int getIntrinsicHeight() {
        return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
    }

    /**
     * Drops the cover and sets progress to 0, so the fallback, title and badge show again.
     */
    public void resetAnim(View parent) {
        animating = false;
        parent.clearAnimation();
        animProgress = 0;
        coverDrawable = null;
        invalidateSelf();
    }

    /**
     * 更换默认封面
     * */
    public void resetDefaultBitmap(Bitmap bitmap){
        // Only the drawn bitmap changes. coverRect and the badge position computed in init stay as
        // they were.
        this.defaultBitmap = bitmap;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Kept for the cover drawable, which receives it on the next draw, and put on the paint
        // that draws the fallback.
        colorFilter = cf;
        paint.setColorFilter(cf);
    }

    public void setCover(Bitmap bitmap) {
        // An invalid bitmap clears the cover without invalidating. A valid one shows at full
        // opacity unless a fade is running, in which case the fade continues.
        if (!BitmapUtil.isInvalid(bitmap)) {
            if (!animating) {
                animating = false;
                animProgress = 1.0F;
            }
            coverDrawable = new BitmapDrawable(bitmap);
            invalidateSelf();
        } else {
            coverDrawable = null;
        }
    }

    public void setCoverAnim(Bitmap bitmap, View parent) {
        // The same bitmap already showing does not restart the fade.
        if (coverDrawable != null
                && coverDrawable.getBitmap() == bitmap) {
            return;
        }
        if (!BitmapUtil.isInvalid(bitmap)) {
            animating = true;
            coverDrawable = new BitmapDrawable(bitmap);
            coverBitmap = bitmap;
            // The animation runs on the host view only as a timer. applyTransformation leaves `t`
            // untouched, so the view itself is not transformed.
            parent.startAnimation(coverAnim);
            invalidateSelf();
        } else {
            coverDrawable = null;
        }
    }

    /**
     * Drives animProgress from 0 to 1 through the view animation system.
     */
    public class CoverAnimation extends Animation {

        private CoverAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1 and becomes the cover's alpha fraction on the
            // redraw that follows.
            animProgress = interpolatedTime;
            invalidateSelf();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The duration is set here, when the view animation system initializes the animation
            // before running it: 500 ms for the whole fade.
            setDuration(500);
            setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the flag so that a later setCover shows its cover at full opacity at
                    // once.
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

    }
}
