/*
 * Paints a book-cover tile in draw() without calling super. The layers, from bottom to top, are an
 * optional remote background bitmap, the source bitmap (or an accent fill plus a default cover
 * when it is invalid), a wrapped title, and a selection badge. onMeasure derives contentRect from
 * the badge offsets and padding, and every drawing step relies on it, so drawing needs a prior
 * measure pass. setFont must run with a non-empty name before any title is drawn. setPressed and
 * setSrcBitmap change the Paint used for the source bitmap.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;

public class SelectedView extends ImageView {
    /**
     * Set to a quarter of the badge bitmap's width and height when the offsets attribute is on, so
     * the badge can hang over the content edge by that much.
     */
    private int offsetX;
    private int offsetY;
    private boolean selected;
    private Rect contentRect;
    private Rect srcRect;
    private Rect bitmapBounds;
    private Rect remoteSrcRect;
    private Rect remoteDstRect;
    private int selectedGravity;
    private Paint paint;
    private Bitmap srcBitmap;
    private Bitmap remoteBitmap;
    private Bitmap defaultBitmap;
    private Bitmap defaultCover;
    private boolean drawDefaultBG;
    private ColorMatrixColorFilter pressedFilter;
    private int padding;
    private int maxLineWidth;
    private int horizontalPadding;
    private int lineY;
    private int textSize;
    private String nameText;
    private TextPaint textPaint;

    public SelectedView(Context context) {
        this(context, null);
        this.paint = new Paint(6);
    }

    public SelectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.paint = new Paint(6);
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
        this.paint = new Paint(6);
    }

    private final void initPressedFilter() {
        // ColorMatrix reads this 4x5 array row by row, one row per output channel in R, G, B, A
        // order, with the fifth column added as an offset.
        float[] sat = new float[20];
        sat[0] = 0.8f;
        sat[1] = 0.0f;
        sat[2] = 0.0f;
        sat[3] = 0.0f;
        sat[4] = 0.7f;
        sat[5] = 0.0f;
        sat[6] = 0.8f;
        sat[7] = 0.0f;
        sat[8] = 0.0f;
        sat[9] = 0.7f;
        sat[10] = 0.0f;
        sat[11] = 0.0f;
        sat[12] = 0.8f;
        sat[13] = 0.0f;
        sat[14] = 0.7f;
        sat[15] = 0.0f;
        sat[16] = 0.0f;
        sat[17] = 0.0f;
        sat[18] = 1.0f;
        sat[19] = 0.0f;
        ColorMatrix mSaturationMatrix = new ColorMatrix();
        mSaturationMatrix.set(sat);
        this.pressedFilter = new ColorMatrixColorFilter(mSaturationMatrix);
    }

    @SuppressLint("RtlHardcoded")
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        int checkId = 0;
        int coverResId = 0;
        boolean addOffsets = false;
        this.drawDefaultBG = false;
        try {
            // Reads attribute indices 0, 1 and 2. If the attribute is absent, the offsets flag
            // defaults to true. If reading throws, the ids stay 0 and the offsets flag stays
            // false.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.p2, defStyle, 0);
            checkId = array.getResourceId(2, 0);
            coverResId = array.getResourceId(0, 0);
            addOffsets = array.getBoolean(1, true);
            array.recycle();
        } catch (Exception e) {
            LOG.e(e);
        }
        if (checkId != 0) {
            this.defaultBitmap = ((BitmapDrawable) ThemeManager.getInstance().getDrawable(com.torbedor.read.edu.R.drawable.bookshelf_edit_unselected)).getBitmap();
        }
        if (coverResId != 0) {
            this.remoteBitmap = VolleyLoader.getInstance().get(getContext(), coverResId);
        }
        if (this.remoteBitmap != null) {
            this.drawDefaultBG = true;
        }
        // With no badge bitmap the bounds are empty, so both offsets become 0. For example, a
        // 40x40 badge gives offsets of 10 and 10.
        this.bitmapBounds = new Rect(0, 0, this.defaultBitmap == null ? 0 : this.defaultBitmap.getWidth(), this.defaultBitmap == null ? 0 : this.defaultBitmap.getHeight());
        this.selectedGravity = Gravity.BOTTOM | Gravity.RIGHT;
        if (addOffsets) {
            this.offsetX = this.bitmapBounds.width() >> 2;
            this.offsetY = this.bitmapBounds.height() >> 2;
        }
        this.defaultCover = VolleyLoader.getInstance().get(context, com.torbedor.read.edu.R.drawable.cover_default_new);
        initPressedFilter();
    }

    @SuppressLint({"RtlHardcoded"})
    private void drawSelectedBadge(Canvas canvas) {
        if (this.selected && !BitmapUtil.isBitmapInvalid(this.defaultBitmap)) {
            // The default placement is bottom-right, pushed outward by the offsets. With
            // contentRect.right 185, a 40 px badge and offsetX 10, iLeft is 185 - 40 + 10 = 155.
            int iLeft = ((this.contentRect.right - this.bitmapBounds.right) + this.offsetX);
            int iTop = ((this.contentRect.bottom - this.bitmapBounds.bottom) + this.offsetY);
            // Only TOP|LEFT and TOP|RIGHT change the position; any other gravity keeps the
            // bottom-right placement.
            switch (this.selectedGravity) {
                case Gravity.TOP | Gravity.LEFT:
                    iLeft = this.contentRect.left - this.offsetX;
                    iTop = this.contentRect.top - this.offsetY;
                    break;
                case Gravity.TOP | Gravity.RIGHT:
                    iTop = this.contentRect.top - this.offsetY;
                    break;
            }
            canvas.drawBitmap(this.defaultBitmap, (float) iLeft, (float) iTop, null);
        }
    }

    private void drawName(Canvas canvas) {
        if (TextUtils.isEmpty(this.nameText)) {
            return;
        }
        // Lines may use the content width minus 5/3 of the horizontal padding.
        this.maxLineWidth = this.contentRect.width() - ((this.horizontalPadding * 5) / 3);
        StringBuilder cache = new StringBuilder(this.nameText);
        int cacheLen = cache.length();
        float[] widthCache = new float[cacheLen];
        this.textPaint.getTextWidths(this.nameText, widthCache);
        Paint.FontMetricsInt fm = this.textPaint.getFontMetricsInt();
        int wordHeight = fm.bottom - fm.top;
        int x = this.horizontalPadding + this.contentRect.left;
        int lineEnd = this.lineY;
        // y is the lowest allowed baseline, kept two text heights above the content bottom. Lines
        // start at baseline lineY and advance by wordHeight while they stay above y.
        int y = (this.contentRect.bottom - lineEnd) - (wordHeight * 2);
        float actualLineWidth = 0.0f;
        int start = 0;
        // index just after the last space of the current line, or -1
        int spaceSkip = -1;
        int i;
        // Widths are summed per character. On overflow the current line is drawn, i is rewound to
        // the new start, and the loop continues from there.
        for (i = 0; i < cacheLen && lineEnd < y; i++) {
            char c = cache.charAt(i);
            actualLineWidth += widthCache[i];
            if (actualLineWidth > ((float) this.maxLineWidth)) {
                int nextLine = lineEnd + wordHeight;
                if (nextLine > y) {
                    // no room for another line: end this one with ".."
                    if (actualLineWidth - ((float) this.maxLineWidth) > widthCache[i] / 2.0f) {
                        i--;
                    }
                    int i2 = i + 1;
                    cache.setCharAt(i, '.');
                    int i3 = i2 + 1;
                    if (cacheLen < i3) {
                        cache.append('.');
                    } else {
                        cache.setCharAt(i2, '.');
                    }
                    canvas.drawText(cache, start, i3, (float) x, (float) lineEnd, this.textPaint);
                    start = i2;
                } else if (c != ' ' && spaceSkip >= 0) {
                    // wrap at the last space
                    if (spaceSkip > start) {
                        // The text is broken after the last space, so whole words move to the next
                        // line.
                        canvas.drawText(cache, start, spaceSkip, (float) x, (float) lineEnd, this.textPaint);
                        start = spaceSkip;
                    } else {
                        c = cache.charAt(start);
                    }
                } else {
                    canvas.drawText(cache, start, i, (float) x, (float) lineEnd, this.textPaint);
                    start = i;
                }
                // After a wrap the loop increments i, so setting it to start-1 makes the next pass
                // begin at the first character of the new line.
                i = start - 1;
                lineEnd = nextLine;
                actualLineWidth = 0.0f;
                spaceSkip = -1;
            }
            if (c == ' ') {
                spaceSkip = i + 1;
            } else if (c > '\u00ff') {
                spaceSkip = -1;
            }
        }
        // Draws the final unfinished line, unless the baseline has already passed the limit.
        if (start < i && lineEnd < y) {
            canvas.drawText(cache, start, i, (float) x, (float) lineEnd, this.textPaint);
        }
    }

    public void changeSelectedStatus(boolean isSelected) {
        this.selected = isSelected;
    }

    public void disableDrawDefaultBG() {
        this.drawDefaultBG = false;
    }

    @Override
    @SuppressLint({"MissingSuperCall"})
    public void draw(Canvas canvas) {
        // The background is drawn only while drawDefaultBG is set. That flag is set when a remote
        // bitmap was loaded in initAttributes and can be toggled later.
        if (!BitmapUtil.isBitmapInvalid(this.remoteBitmap) && this.drawDefaultBG) {
            canvas.drawBitmap(this.remoteBitmap, this.remoteSrcRect, this.remoteDstRect, null);
        }
        if (!BitmapUtil.isBitmapInvalid(this.srcBitmap)) {
            canvas.drawBitmap(this.srcBitmap, this.srcRect, this.contentRect, this.paint);
        } else {
            // When the source bitmap is invalid, the content area is filled with the accent color,
            // and the default cover, if it loaded, is stretched over it.
            this.paint.setColor(getResources().getColor(com.torbedor.read.edu.R.color.color_common_accent));
            canvas.drawRect(this.contentRect, this.paint);
            if (this.defaultCover != null) {
                canvas.drawBitmap(this.defaultCover, null, this.contentRect, null);
            }
        }
        drawName(canvas);
        drawSelectedBadge(canvas);
    }

    public void enableDrawDefaultBG() {
        this.drawDefaultBG = true;
    }

    public Bitmap getDrawBitmap() {
        // Clears the badge and the pressed filter before capturing the drawing cache. The crop
        // assumes equal margins on every side: a 200x300 view with contentRect left and top of 15
        // yields a 170x270 bitmap starting at (15,15).
        this.selected = false;
        setPressed(false);
        invalidate();
        setDrawingCacheEnabled(true);
        Bitmap temp = getDrawingCache();
        int top = this.contentRect.top;
        int left = this.contentRect.left;
        Bitmap bitmap = Bitmap.createBitmap(temp, left, top, temp.getWidth() - (left << 1), temp.getHeight() - (top << 1));
        if (!temp.isRecycled()) {
            temp.recycle();
        }
        setDrawingCacheEnabled(false);
        return bitmap;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!(this.remoteBitmap == null || this.remoteBitmap.isRecycled())) {
            // A valid remote bitmap adds a 5 px padding. Otherwise padding keeps its current
            // value, which starts at 0.
            this.padding = 5;
            this.remoteSrcRect = new Rect(0, 0, this.remoteBitmap.getWidth(), this.remoteBitmap.getHeight());
        }
        int l = this.offsetX + this.padding;
        int t = this.offsetY + this.padding;
        // Uses the spec sizes rather than the measured dimensions. With offsets 10, padding 5 and
        // specs of 200x300, contentRect is (15,15,185,285).
        this.contentRect = new Rect(l, t, View.MeasureSpec.getSize(widthMeasureSpec) - l, View.MeasureSpec.getSize(heightMeasureSpec) - t);
        if (!(this.remoteBitmap == null || this.remoteBitmap.isRecycled())) {
            // Grows back out by the padding, to (10,10,190,290) in the example above, so the
            // remote background frames the content.
            this.remoteDstRect = new Rect(this.contentRect.left - this.padding, this.contentRect.top - this.padding, this.contentRect.right + this.padding, this.contentRect.bottom + this.padding);
        }
    }

    public void setFont(String name, int color) {
        this.nameText = name;
        if (!TextUtils.isEmpty(name)) {
            this.textSize = BookCoverDrawable.TITLE_TEXT_SIZE_PX;
            this.horizontalPadding = BookCoverDrawable.CORNER_RADIUS_SMALL_PX;
            this.textPaint = new TextPaint(1);
            if (color == 0) {
                color = getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_tertiary);
            }
            this.textPaint.setColor(color);
            this.textPaint.setTextSize((float) this.textSize);
            Paint.FontMetricsInt fm = this.textPaint.getFontMetricsInt();
            // The first baseline sits one text height plus twice offsetY from the top. A color of
            // 0 selects the tertiary text color from resources. An empty name leaves the earlier
            // paint and lineY unchanged, and drawName then skips drawing.
            this.lineY = (fm.bottom - fm.top) + (this.offsetY << 1);
        }
    }

    public void setNameTopPadding(int pad) {
        // Adds to lineY, which setFont overwrites, so call this after setFont.
        this.lineY += pad;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // The filter goes on the Paint used to draw the source bitmap, so only that layer is
            // tinted while pressed.
            this.paint.setColorFilter(this.pressedFilter);
        } else {
            this.paint.setColorFilter(null);
        }
        postInvalidate();
    }

    public void setSelectedGravity(int gravity) {
        this.selectedGravity = gravity;
    }

    public void setSrcBitmap(Bitmap bitmap) {
        // A fresh Paint is created here, which drops any pressed color filter. srcRect is updated
        // only for a valid bitmap, and draw falls back to the default cover otherwise.
        this.paint = new Paint(6);
        this.srcBitmap = bitmap;
        if (!BitmapUtil.isBitmapInvalid(this.srcBitmap)) {
            this.srcRect = new Rect(0, 0, this.srcBitmap.getWidth(), this.srcBitmap.getHeight());
        }
        postInvalidate();
    }
}
