/*
 * Draws an inline book card inside editor text: a shadow background, a cover image or a grey
 * placeholder box, a bold title and a smaller author line. The constructor does all the work up
 * front: it builds the paints, the positions, the fixed height and a shortened title, and it
 * starts loading the cover. The cover comes from a synchronous cache lookup or, failing that, from
 * an asynchronous request that may fill the field later. drawContent only reads this precomputed
 * state, so the span's look is settled once the cover has arrived.
 */
package com.torbedor.iReader.ui.view.widget.editor.extItem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.read.edu.R;

import app.core.EmotLayout;
import app.core.StringUtil;

public class BookSpan extends CloseableSpan {
    private BookInsertInfo source;
    private Bitmap coverBitmap;
    private Drawable shadowDrawable;
    private Paint bgPaint;
    private Paint titlePaint;
    private Paint authorPaint;
    private int totalHeight;
    private int textX;
    private int coverX;
    private String displayName;

    public BookSpan(BookInsertInfo data) {
        source = data;
        // The height is the cover height plus topPadding and smallPadding above and below it; in
        // dp that is 44 + 2·10 + 2·6 = 76, with each term converted to pixels separately.
        totalHeight = coverHeight + topPadding * 2 + smallPadding * 2;
        shadowDrawable = APP.getResources().getDrawable(R.drawable.zyeditor_span_book_shadow);
        // The bounds are set once here, while getWidth reads the display width on every call, so
        // later width changes do not resize the shadow.
        shadowDrawable.setBounds(0, 0, getWidth(), getHeight());
        if (source != null && !StringUtil.isEmpty(source.pic)) {
            final String cacheKey = PluginRely.getDownloadFullIconPathHashCode(source.pic);
            VolleyLoader loader = VolleyLoader.getInstance();
            // The cache key is derived from the picture path, and this synchronous lookup at cover
            // size avoids a request when the bitmap is already cached.
            coverBitmap = loader.get(APP.getAppContext(), cacheKey, coverWidth, coverHeight);
            // When the cache holds nothing usable, the same key and size are requested
            // asynchronously, and coverBitmap stays null until the listener sets it.
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                VolleyLoader.getInstance().get(source.pic, cacheKey,
                        new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                // The callback can arrive after the placeholder has been drawn.
                                // Only a live bitmap whose key matches this span's cover is kept.
                                // It shows on the next drawContent.
                                if (response.mBitmap != null && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(cacheKey))
                                    coverBitmap = response.mBitmap;
                            }
                        }, coverWidth, coverHeight);
            }
        }
        bgPaint = new Paint();
        bgPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        bgPaint.setAntiAlias(true);
        titlePaint = new Paint();
        titlePaint.setColor(APP.getResources().getColor(R.color.color_222222));
        titlePaint.setTextSize(Util.dipToPixel2(14));
        titlePaint.setFakeBoldText(true);
        titlePaint.setAntiAlias(true);
        authorPaint = new Paint();
        authorPaint.setColor(APP.getResources().getColor(R.color.color_59222222));
        authorPaint.setTextSize(Util.dipToPixel2(10));
        authorPaint.setAntiAlias(true);
        // In dp, the cover starts at 12 + 6 = 18 and the text at 18 + 33 + 10 = 61 from the left
        // edge of the span.
        coverX = titleLeftPadding + smallPadding;
        textX = coverX + coverWidth + titleGap;
        // 书名超出可用宽度时截断
        if (source != null && source.bookName != null) {
            displayName = source.bookName;
            int textWidth = (int) titlePaint.measureText(displayName);
            // Three close margins are kept free on the right, presumably for the close button
            // area; the title must fit in what remains after textX.
            int visibleWidth = getWidth() - textX - getCloseMarginRight() * 3;
            if (textWidth > visibleWidth) {
                // The title is cut by a character count estimated from the width of one wide CJK
                // character. For example, 200 px of room and 28 px per character give count 7, so
                // a 10-character name becomes its first 7 characters plus "...". Names made of
                // narrower characters may measure too wide yet be no longer than count, and those
                // stay whole.
                int charWidth = (int) titlePaint.measureText("阅");
                int count = visibleWidth / charWidth;
                if (source.bookName.length() > count) displayName = source.bookName.substring(0, count) + "...";
            }
        }
    }

    public BookInsertInfo getSource() {
        return source;
    }

    @Override
    public int getCloseMarginTop() {
        // The close-button offsets are the shared base margin plus smallPadding; the right margin
        // also feeds the title-width calculation in the constructor.
        return CloseableSpan.closeMargin + smallPadding;
    }

    @Override
    public int getCloseMarginRight() {
        return CloseableSpan.closeMargin + smallPadding;
    }

    @Override
    public int getWidth() {
        // The span is as wide as the display minus the side margin and the edge padding on both
        // sides.
        return EmotLayout.getDisplayWidth() - (CloseableSpan.sideMargin + CloseableSpan.edgePadding) * 2;
    }

    @Override
    public int getHeight() {
        return totalHeight;
    }

    @Override
    public void drawContent(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        // The shadow is drawn first so that the cover and the text paint over it.
        shadowDrawable.draw(canvas);
        int topY = topPadding + smallPadding;
        // The cover is drawn with the caller's paint; until a live bitmap exists, a cover-sized
        // rectangle in bgPaint stands in for it.
        if (coverBitmap != null && !coverBitmap.isRecycled()) canvas.drawBitmap(coverBitmap, coverX, topY, paint);
        else canvas.drawRect(coverX, topY, coverX + coverWidth, topY + coverHeight, bgPaint);

        if (source != null) {
            // The title and author baselines sit 16 dp and 38 dp below the top of the cover, and
            // both share the x position right of the cover.
            if (displayName != null) canvas.drawText(displayName, textX, topY + titleBaseline, titlePaint);
            if (source.author != null) canvas.drawText(source.author, textX, topY + authorBaseline, authorPaint);
        }
    }

    /**
     * These layout sizes are converted from dp to pixels once, when the class loads, and are
     * shared by every instance.
     */
    private static final int coverWidth = Util.dipToPixel2(33), coverHeight = Util.dipToPixel2(44),
            titleLeftPadding = Util.dipToPixel2(12), titleGap = Util.dipToPixel2(10), topPadding = Util.dipToPixel2(10),
            smallPadding = Util.dipToPixel2(6),
            titleBaseline = Util.dipToPixel2(16), authorBaseline = Util.dipToPixel2(38);
}
