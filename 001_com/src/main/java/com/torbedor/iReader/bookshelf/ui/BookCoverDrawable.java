/*
 * Draws one bookshelf book cover as a BitmapDrawable. When no cover bitmap is set, or while one is
 * fading in, it paints a rounded placeholder with a type label and a word-wrapped title; it then
 * paints the cover with a gloss and a border, and finally overlays download progress, the serial,
 * voice, play and corner marks, and the selection fill. Callers construct it with the placeholder
 * bitmap, call layoutBounds to set bounds and derive the center and icon rectangle, then
 * optionally call setCover and attachView; draw then runs a fixed sequence of steps. Folder mode,
 * set through setmIsFolderBook, shrinks sizes. Paints and bitmaps are created lazily on first use
 * and kept, so the folder mode and bounds in effect at the first draw fix the text and progress
 * sizes. getCoverBitmap renders the same layers, minus the play icon and the selection fill, into
 * an offscreen bitmap.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedDrawable;
import com.torbedor.iReader.voice.ui.widget.VoiceAnimDrawable;
import com.torbedor.read.edu.R;

import app.core.ShelfBadgeDrawable;
import app.core.BookCoverInfo;
import app.core.ColorUtils;

public class BookCoverDrawable extends BitmapDrawable {

    /**
     * Pixel sizes are converted once when the class loads, from the application instance or the
     * app context, so they reflect the display density at that moment. Folder mode derives its
     * smaller sizes from these by halving or scaling them.
     */
    public static final int THIN_STROKE_PX = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f);
    public static final int SMALL_STROKE_PX = Util.dipToPixel(IreaderApplication.getInstance(), 2);
    public static final int MEDIUM_PADDING_PX = Util.dipToPixel(IreaderApplication.getInstance(), 6);
    public static final int LARGE_PADDING_PX = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int CORNER_RADIUS_SMALL_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
    public static final int CORNER_RADIUS_LARGE_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int TITLE_TEXT_SIZE_PX = Util.sp2px(IreaderApplication.getInstance(), 13);
    public static final int TYPE_TEXT_SIZE_PX = Util.sp2px(IreaderApplication.getInstance(), 11);
    public static final int HAIRLINE_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int STROKE_2_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 2);
    public static final int PROGRESS_RADIUS_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 17);
    private static final int CORNER_OFFSET_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int BADGE_MARGIN_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    public static final int VOICE_ICON_SIZE_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 20);
    public static final int ICON_SHADOW_OFFSET_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int HAIRLINE_2_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int PLAY_ICON_SIZE_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 26);
    public static final int BADGE_SPACING_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    public static final int PROGRESS_STROKE_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int PROGRESS_LINE_PX = Util.dipToPixel2(IreaderApplication.getInstance(), 11);
    public static final int SHADOW_SMALL_PX = Util.dipToPixel2(APP.getAppContext(), 2);
    public static final int SHADOW_MEDIUM_PX = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int SHADOW_LARGE_PX = Util.dipToPixel2(APP.getAppContext(), 5);

    private Context context;
    private GradientDrawable circleDrawable;
    private int progressRadius;
    private int progressStrokeWidth;
    private int progressLineOffset;
    private int progressLineLength;
    private int titleTextSize;
    private int titlePadding;
    private int titleOffsetY;
    private String bookCoverPath;
    private int centerX;
    private int centerY;
    private int textMaxWidth;
    private int bookMarkType;
    private RoundedDrawable coverDrawable;
    private Rect textRect;
    private RoundedDrawable sourceDrawable;
    private Rect typeRect;
    private int editType;
    private Rect cornerRect;
    private Rect boundsRect;
    private Paint shadowPaint;
    private Paint arcPaint;
    private boolean voiceMode;
    private Rect iconRect;
    private RectF iconRectF;
    private Paint borderPaint;
    private int pendingFlag;
    private ColorFilter colorFilter;
    private Paint selectedPaint;
    private boolean isPress;
    /**
     * Fade-in level for the real cover, expected in 0..1. drawCover clamps values above 1, and any
     * value below 1 also paints the placeholder underneath. The field is public so the owner can
     * animate it directly, since setAlpha ignores its argument.
     */
    public float alpha;
    public String bookName;
    private String bookTypeName;
    private boolean isOnline;
    public String extraText;
    /**
     * Cached label from BitmapUtil.getBookTypeLabel. It is computed on the first drawTypeLabel and
     * never refreshed, so later changes to bookType or bookTypeName do not show.
     */
    private String typeText;
    private boolean folderMode;
    private boolean isShelfRecommend;
    public BookCoverInfo bookInfo;
    private int strokeWidthLarge;
    private Bitmap shaderLeftBitmap, shaderRightBitmap, shaderTopBitmap, shaderBottomBitmap;
    private Paint highlightPaint;
    private TextPaint titlePaint;
    private TextPaint typePaint;
    private TextPaint auxTextPaint;
    private Paint progressPaint;
    /**
     * Shared by the border, gloss, progress veil and selection fill so that all rounded layers
     * line up. Folder mode uses 0.6 of the normal radius.
     */
    private int cornerRadius;
    private RectF progressArc = new RectF();
    private Rect badgeBounds = new Rect();
    private Path clipPath;
    private RectF roundRect = new RectF();
    public int displayFlag = 0;
    public int serialState;
    public int extraY;
    private Bitmap cornerBitmap, voiceBitmap, playBitmap;
    public int shelfSlot = 0;
    private Bitmap overlayBitmap;
    private Bitmap serialBitmap;
    private boolean searchEnabled;
    public int smallWidth = 90;
    public int smallHeight = 120;
    private ShelfBadgeDrawable badgeDrawable;
    /**
     * Set by setmIsFolderBook to 0.6 in folder mode and 1 otherwise. layoutBounds and the voice
     * widget use it to size the bottom-left icon.
     */
    private float scale = 1f;
    private VoiceAnimDrawable voiceWidget;
    private Paint dotPaint;
    private Rect progressBounds = new Rect();
    private int bookType;
    private RadialGradient glossGradient;
    private float glossCenterX;
    private float glossCenterY;
    private float glossRadius;
    private Paint glossPaint;
    private int glossCenterColor;
    private int glossEdgeColor;

    /**
     * Only Selected and Normal are tested here. Selected triggers the dimming fill outside
     * folders, and any status other than Normal shows the status badge when search is enabled.
     */
    private BookImageView.ImageStatus imageStatus = BookImageView.ImageStatus.Normal;

    /**
     * Leaves the placeholder, cover and book fields unset, so drawing shows no placeholder image
     * until setCover supplies a cover.
     */
    public BookCoverDrawable(Context context) {
        cornerRadius = SHADOW_LARGE_PX;
        this.context = context;
        initPaints(context);
    }

    /**
     * Shortcut with serialState 0, no extra offset, empty extra text and no folder mode. Because
     * serialState 0 is not 1, online books built this way get the serial badge.
     */
    public BookCoverDrawable(Context context, String bookName, String bookTypeName, Bitmap coverBitmap, BookCoverInfo bookInfo,
                             boolean isPress, boolean online, byte editType, int bookType, boolean showSearchIcon) {
        this(context, bookName, bookTypeName, coverBitmap, bookInfo, isPress, online, editType, bookType, 0, 0, "", showSearchIcon, false);
    }

    /**
     * Folder mode is set first so that scale is ready and the placeholder's corner radius uses the
     * folder value. The placeholder bitmap becomes sourceDrawable, which also supplies the
     * intrinsic and minimum sizes.
     */
    public BookCoverDrawable(Context context, String bookName, String bookTypeName, Bitmap coverBitmap, BookCoverInfo bookInfo,
                             boolean isPress, boolean online, byte editType, int bookType, int serialState, int extraY,
                             String extraText, boolean showSearchIcon, boolean folderBook) {
        cornerRadius = SHADOW_LARGE_PX;

        this.context = context;
        setmIsFolderBook(folderBook);
        this.bookInfo = bookInfo;

        isOnline = online;
        this.bookName = bookName;
        this.bookTypeName = bookTypeName;
        this.editType = editType;
        this.bookType = bookType;
        sourceDrawable = new RoundedDrawable(coverBitmap);
        // With SHADOW_LARGE_PX at 15, for example, the folder radius is (int) 9.0 = 9.
        if (folderBook) {
            cornerRadius = (int) (SHADOW_LARGE_PX * 0.6f);
        } else {
            cornerRadius = SHADOW_LARGE_PX;
        }
        sourceDrawable.setCornerRadius(cornerRadius);
        this.serialState = serialState;
        this.extraY = extraY;
        this.extraText = extraText;
        searchEnabled = showSearchIcon;
        initPaints(context);
    }

    /**
     * Draws the type label centered near the bottom of the placeholder, with a short dash on each
     * side. The x position is half the width measured from 0, which matches bounds that start at x
     * 0.
     */
    private void drawTypeLabel(Canvas canvas) {
        if (typeText == null) {
            typeText = BitmapUtil.getBookTypeLabel(bookType, bookTypeName);
        }

        if (!TextUtils.isEmpty(typeText)) {
            initTypePaint();

            int centerX = getBounds().width() / 2;
            // The baseline sits above the bottom by the descent plus padding (6dp in folder mode,
            // 10dp otherwise), so descenders stay inside the cover.
            int bottomOffset = getBounds().bottom - (int) typePaint.descent() - (folderMode ? MEDIUM_PADDING_PX : LARGE_PADDING_PX);
            canvas.drawText(typeText, centerX, bottomOffset, typePaint);

            Rect bounds = new Rect();
            typePaint.getTextBounds(typeText, 0, typeText.length(), bounds);
            int textWidth = bounds.width();
            int textHeight = (int) (Math.abs(typePaint.ascent()) + typePaint.descent());

            // Each dash is spacing long and separated from the text by margin, and folder mode
            // halves both. Outside folders that is a 4dp dash with a 2dp gap.
            int spacing = folderMode ? BADGE_SPACING_PX >> 1 : BADGE_SPACING_PX;
            int textLeft = (getBounds().width() - textWidth) / 2;
            int margin = folderMode ? SMALL_STROKE_PX >> 1 : SMALL_STROKE_PX;

            // ascent is negative, so the baseline plus ascent is the top of the text. Adding half
            // the text height puts both dashes at the vertical middle of the label.
            float lineY = bottomOffset + typePaint.ascent() + textHeight / 2;
            canvas.drawLine(textLeft - margin - spacing, lineY, textLeft - margin, lineY, typePaint);

            int rightStart = textLeft + textWidth + margin;
            canvas.drawLine(rightStart, lineY, rightStart + spacing, lineY, typePaint);
        }
    }

    /**
     * The placeholder is drawn when there is no usable cover, or while the cover is still fading
     * in (alpha below 1). The cover is then drawn on top with matching alpha, and the border
     * is drawn last over both.
     */
    private void drawCover(Canvas canvas) {
        // A missing cover and an invalid source bitmap both count as no cover.
        Bitmap source = coverDrawable == null ? null : coverDrawable.getSourceBitmap();

        if (BitmapUtil.isBitmapInvalid(source) || alpha < 1.0f) {
            if (sourceDrawable != null && borderPaint != null) {
                sourceDrawable.setBounds(getBounds());
                sourceDrawable.draw(canvas);
            }
            // The label shows whenever the placeholder does, including during fade-in, where the
            // cover drawn next gradually covers it.
            drawTypeLabel(canvas);
        }

        if (!BitmapUtil.isBitmapInvalid(source) && coverDrawable != null) {
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());

            if (alpha > 1.0f) {
                alpha = 1.0f;
            }
            // alpha is clamped above, so alpha stays within 0..255. For example, 0.5 gives
            // (int) 127.5 = 127.
            coverDrawable.setAlpha((int) (alpha * 255));

            // Errors from drawing the cover or the gloss are swallowed, so the border below is
            // still drawn.
            try {
                coverDrawable.draw(canvas);
                drawGloss(canvas);
            } catch (Throwable ignored) {
            }
        }

        // The border goes last, over both placeholder and cover, using the same corner radius as
        // the drawables.
        roundRect.set(getBounds());
        canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, borderPaint);
    }

    /**
     * Word-wraps the book name onto the placeholder, only when there is no cover. Row baselines
     * run from titleOffsetY below the top down to the limit endY. The last row that fits ends in
     * two dots when more text remains.
     */
    private void drawBookName(Canvas canvas) {
        if (coverDrawable != null) {
            return;
        }

        if (TextUtils.isEmpty(bookName)) {
            return;
        }

        initTextPaint();

        StringBuilder name = new StringBuilder(bookName);
        int length = name.length();
        // Per-character advance widths, which are summed to find where a row overflows
        // textMaxWidth.
        float[] cursorList = new float[length];
        titlePaint.getTextWidths(bookName, cursorList);
        Paint.FontMetricsInt fm = titlePaint.getFontMetricsInt();
        int lineHeight = fm.bottom - fm.top;
        int startX = titlePadding;
        int startY = titleOffsetY + getBounds().top;
        // endY caps row baselines: a row is drawn only while its baseline is above bottom minus
        // titleOffsetY minus one line height.
        int endY = getBounds().bottom - titleOffsetY - lineHeight;
        float rowWidth = 0;
        int start = 0;
        // splitPos is the index just after the most recent space in the current row, or -1 when
        // there is no space to wrap at.
        int splitPos = -1;
        int i;
        for (i = 0; i < length && startY < endY; i++) {
            char c = name.charAt(i);
            rowWidth += cursorList[i];
            // Take a width of 100, 10 px characters and the text "hello world". At 'd' (index 10)
            // the row reaches 110; the space at index 5 gave splitPos 6, so "hello " is drawn and
            // the next row starts at 'w'.
            if (rowWidth > textMaxWidth) {
                int nextStartY = startY + lineHeight;
                if (nextStartY > endY) {
                    // last row that fits: end it with ".."
                    if (length < i - 2) {
                        name.append("..");
                    } else if (i >= 1) {
                        // On the last row that fits, the overflowing character and the one before
                        // it become dots, and i moves one past them so both dots fall inside the
                        // drawn range. The next baseline then lies beyond endY, so the loop ends.
                        name.setCharAt(i, '.');
                        name.setCharAt(i - 1, '.');
                        i = i + 1;
                    }
                    canvas.drawText(name, start, i, (float) startX, (float) startY, titlePaint);
                    start = i;
                } else if (c != ' ' && splitPos >= 0) {
                    // wrap at the last space
                    if (splitPos > start) {
                        canvas.drawText(name, start, splitPos, (float) startX, (float) startY, titlePaint);
                        start = splitPos;
                    } else {
                        c = name.charAt(start);
                    }
                } else {
                    // With no space to wrap at, or when the overflowing character is itself a
                    // space, the row breaks hard before character i, which starts the next row.
                    canvas.drawText(name, start, i, (float) startX, (float) startY, titlePaint);
                    start = i;
                }
                // Rewinding i to start - 1 makes the loop's i++ resume at the first character of
                // the new row, whose widths are then summed again from zero.
                i = start - 1;
                startY = nextStartY;
                rowWidth = 0;
                splitPos = -1;
            }
            // A space records the wrap point just after it. Characters above 255, such as CJK
            // text, clear the wrap point, so rows of them break at the overflowing character
            // rather than at an earlier space.
            if (c == ' ') {
                splitPos = i + 1;
            } else if (c > 255) {
                splitPos = -1;
            }
        }

        // Draws the tail left when the text ends before overflowing, provided its baseline still
        // fits.
        if (start < i && startY < endY) {
            canvas.drawText(name, start, i, (float) startX, (float) startY, titlePaint);
        }
    }

    /**
     * Overlays a radial gradient that runs from transparent near the upper left to a faint dark
     * tint at the far corner. Both center coordinates come from the width and the radius reaches
     * the bottom-right corner: for 200x280 the center is (60, 55) and the radius is sqrt(140² +
     * 225²) = 265.
     */
    private void drawGloss(Canvas canvas) {
        int width = getBounds().width();
        int height = getBounds().height();
        glossCenterX = width * 0.300f;
        glossCenterY = width * 0.275f;
        glossRadius = (float) Math.sqrt((width - glossCenterX) * (width - glossCenterX) + (height - glossCenterY) * (height - glossCenterY));
        if (glossRadius > 0) {
            // The shader is built once with the first bounds and then reused, so a later size
            // change keeps the first center and radius.
            if (glossGradient == null) {
                glossGradient = new RadialGradient(glossCenterX, glossCenterY, glossRadius, glossCenterColor, glossEdgeColor, Shader.TileMode.CLAMP);
                glossPaint.setShader(glossGradient);
            }
            roundRect.set(getBounds());
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, glossPaint);
        }
    }

    /**
     * Shows a download state over the cover: a translucent white veil, a ring and a status mark at
     * the center. Status 0 and 4 draw nothing; status 1 and 2 add a progress arc, and status 3
     * draws no arc. This method also clamps bookInfo.progress to 1, which changes the shared
     * BookCoverInfo.
     */
    private void drawDownloadProgress(Canvas canvas) {
        if (bookInfo == null || bookInfo.status == 0 || 4 == bookInfo.status) {
            return;
        }

        // initDownloadPaint must run before initProgressPaint, because it sets
        // progressStrokeWidth, which arcPaint copies when it is created.
        initDownloadPaint();
        initFillPaint();
        initProgressPaint();

        shadowPaint.setColor(0xB2FFFFFF);
        progressArc.set(getBounds());
        canvas.drawRoundRect(progressArc, cornerRadius, cornerRadius, shadowPaint);

        // progressPaint is reset on every call so settings from a previous draw do not carry over,
        // then rebuilt with round caps and joins for the status marks.
        progressPaint.reset();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        if (bookInfo.progress > 1.0f) {
            bookInfo.progress = 1.0f;
        }

        if (circleDrawable == null) {
            circleDrawable = (GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_bookshelf_cicle);
        }

        // The circle background spans progressRadius around the center that layoutBounds computed.
        progressBounds.set(centerX - progressRadius, centerY - progressRadius, centerX + progressRadius, centerY + progressRadius);
        circleDrawable.setBounds(progressBounds);
        circleDrawable.draw(canvas);

        arcPaint.setStrokeWidth(progressStrokeWidth);
        arcPaint.setColor(context.getResources().getColor(R.color.search_harf_transparent_bg));

        // The track rectangle is grown by half the stroke width, so the stroke lies just outside
        // the circle: with radius 17 and stroke 2 it covers radii 17 to 19.
        progressArc.set(centerX - progressRadius - progressStrokeWidth / 2,
                centerY - progressRadius - progressStrokeWidth / 2,
                centerX + progressRadius + progressStrokeWidth / 2,
                centerY + progressRadius + progressStrokeWidth / 2);
        // Draws the full 360° track in the half-transparent color, starting at 12 o'clock.
        canvas.drawArc(progressArc, -90, 360, false, arcPaint);

        progressPaint.setShader(null);
        progressPaint.setMaskFilter(null);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));

        switch (bookInfo.status) {
            case 1:
                arcPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                // The sweep is progress times 360, clockwise from the top; progress 0.25 gives
                // 90°, ending at 3 o'clock. Status 1 then adds two vertical bars, a quarter radius
                // left and right of the center, each reaching 2/5 of the radius above and below
                // it.
                canvas.drawArc(progressArc, -90, bookInfo.progress * 360.0F, false, arcPaint);
                canvas.drawLine(centerX - progressRadius / 4, centerY + progressRadius * 2 / 5,
                        centerX - progressRadius / 4, centerY - progressRadius * 2 / 5, progressPaint);
                canvas.drawLine(centerX + progressRadius / 4, centerY + progressRadius * 2 / 5,
                        centerX + progressRadius / 4, centerY - progressRadius * 2 / 5, progressPaint);
                break;
            case 2:
                arcPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(progressArc, -90, bookInfo.progress * 360.0F, false, arcPaint);
                // Status 2 draws a closed triangle. It runs from the left edge at 2/5 radius above
                // the center, to a point progressLineLength to the right at center height, down to
                // 2/5 radius below, and back up the left edge.
                canvas.drawLine(centerX - progressLineOffset, centerY - progressRadius * 2 / 5,
                        centerX - progressLineOffset + progressLineLength, centerY, progressPaint);
                canvas.drawLine(centerX - progressLineOffset + progressLineLength, centerY,
                        centerX - progressLineOffset, centerY + progressRadius * 2 / 5, progressPaint);
                canvas.drawLine(centerX - progressLineOffset, centerY + progressRadius * 2 / 5,
                        centerX - progressLineOffset, centerY - progressRadius * 2 / 5, progressPaint);
                break;
            case 3:
                // Status 3 draws no arc, only two strokes from the center: one up by 2/3 of the
                // radius, and one right by half the radius and down by a third.
                canvas.drawLine(centerX, centerY, centerX, centerY - progressRadius * 2 / 3, progressPaint);
                canvas.drawLine(centerX, centerY, centerX + progressRadius / 2, centerY + progressRadius / 3, progressPaint);
                break;
        }
    }

    /**
     * selectedPaint keeps the default FILL style, so this covers the whole rounded bounds with its
     * translucent color, dimming the cover when it is selected outside a folder.
     */
    private void drawSelectedBorder(Canvas canvas) {
        if (imageStatus == BookImageView.ImageStatus.Selected && !folderMode) {
            canvas.save();
            RectF rect = new RectF();
            rect.set(getBounds());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, selectedPaint);
            canvas.restore();
        }
    }

    private void drawAfterCornerBadge(Canvas canvas) {
    }

    /**
     * Anchors the badge to the bottom right: its bounds start at 0,0 and the canvas is shifted so
     * the badge's right edge meets the drawable's width. For a 200 px cover outside folders,
     * density above 1.5 gives a badge 100 wide shifted by 100; density 1.5 or below gives 120 wide
     * shifted by 80.
     */
    private void drawStatusBadge(Canvas canvas) {
        if (!searchEnabled) {
            return;
        }
        if (imageStatus == BookImageView.ImageStatus.Normal) {
            return;
        }
        if (badgeDrawable == null) {
            badgeDrawable = new ShelfBadgeDrawable();
        }
        // save and restore undo the translation, so later layers draw in the original coordinates.
        canvas.save();

        if (folderMode) {
            badgeDrawable.configure(folderMode, ShelfBadgeDrawable.ICON_WIDTH * 3 / 4, ShelfBadgeDrawable.ICON_HEIGHT * 3 / 4);

            // hdpi适配
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                badgeDrawable.setBounds(0, 0, getBounds().width() * 8 / 9, (int) (ShelfBadgeDrawable.BAR_HEIGHT * 3) / 4);
                canvas.translate(getBounds().width() / 9, getBounds().height() - ShelfBadgeDrawable.BAR_HEIGHT * 3 / 4);
            } else {
                badgeDrawable.setBounds(0, 0, getBounds().width() * 2 / 3, (int) (ShelfBadgeDrawable.BAR_HEIGHT * 3) / 4);
                canvas.translate(getBounds().width() / 3, getBounds().height() - ShelfBadgeDrawable.BAR_HEIGHT * 3 / 4);
            }
        } else {
            badgeDrawable.configure(folderMode, ShelfBadgeDrawable.ICON_WIDTH, ShelfBadgeDrawable.ICON_HEIGHT);

            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                badgeDrawable.setBounds(0, 0, getBounds().width() * 3 / 5, ShelfBadgeDrawable.BAR_HEIGHT);
                canvas.translate(getBounds().width() * 2 / 5, getBounds().height() - ShelfBadgeDrawable.BAR_HEIGHT);
            } else {
                badgeDrawable.setBounds(0, 0, getBounds().width() / 2, ShelfBadgeDrawable.BAR_HEIGHT);
                canvas.translate(getBounds().width() / 2, getBounds().height() - ShelfBadgeDrawable.BAR_HEIGHT);
            }
        }
        badgeDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a top-left serial badge for online books whose serialState is not 1. The bitmap from
     * VolleyLoader is cached; when loading returns null nothing is drawn, and loading is tried
     * again on the next draw.
     */
    private void drawSerialBadge(Canvas canvas) {
        if (serialState == 1) {
            return;
        }
        if (!isOnline) {
            return;
        }

        if (serialBitmap == null) {
            serialBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_serial);
        }
        if (serialBitmap == null) {
            return;
        }

        if (!folderMode) {
            // The badge sits CORNER_OFFSET_PX below the top at its natural bitmap size. In folder
            // mode it is drawn at half size with 0.6 of that offset.
            badgeBounds.set(getBounds().left, getBounds().top + CORNER_OFFSET_PX, getBounds().left + serialBitmap.getWidth(), getBounds().top + CORNER_OFFSET_PX + serialBitmap.getHeight());
        } else {
            badgeBounds.set(getBounds().left, getBounds().top + (int) (0.6f * CORNER_OFFSET_PX), getBounds().left + (int) (0.5f * serialBitmap.getWidth()), getBounds().top + (int) (0.6f * CORNER_OFFSET_PX) + (int) (0.5f * serialBitmap.getHeight()));
        }

        canvas.drawBitmap(serialBitmap, null, badgeBounds, null);
    }

    private void drawBeforeCornerBadge(Canvas canvas) {
    }

    /**
     * Runs only for bookType 29 and uses the iconRect that layoutBounds builds for that type.
     * Without a prior layoutBounds call, drawing is skipped.
     */
    private void drawPlayIcon(Canvas canvas) {
        if (bookType != 29) {
            return;
        }

        if (playBitmap == null) {
            playBitmap = VolleyLoader.getInstance().get(context, R.drawable.icon_video_play);
        }
        if (playBitmap == null) {
            return;
        }

        if (iconRect == null) {
            return;
        }
        canvas.drawBitmap(playBitmap, null, iconRect, null);
    }

    /**
     * Draws a top-left mark for books that are neither recommended nor online and have a positive
     * bookMarkType: type 1 uses one bitmap, any other positive value the other. It shares
     * badgeBounds with the serial badge, but the online test means the two never draw together.
     * The bitmap is cached on first success, so a later setBookMarkType does not switch it.
     */
    private void drawCornerBadge(Canvas canvas) {
        if (isShelfRecommend || isOnline || bookMarkType <= 0) {
            return;
        }
        if (cornerBitmap == null) {
            if (bookMarkType == 1) {
                cornerBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_book_corner);
            } else {
                cornerBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_book_plan);
            }
        }
        if (cornerBitmap == null) {
            return;
        }
        if (!folderMode) {
            badgeBounds.set(getBounds().left, getBounds().top + CORNER_OFFSET_PX, getBounds().left + cornerBitmap.getWidth(), getBounds().top + CORNER_OFFSET_PX + cornerBitmap.getHeight());
        } else {
            badgeBounds.set(getBounds().left, getBounds().top + (int) (0.6f * CORNER_OFFSET_PX),
                    getBounds().left + (int) (0.5f * cornerBitmap.getWidth()),
                    getBounds().top + (int) (0.6f * CORNER_OFFSET_PX) + (int) (0.5f * cornerBitmap.getHeight()));
        }
        canvas.drawBitmap(cornerBitmap, null, badgeBounds, null);
    }

    /**
     * Runs for bookType 26 and 27 only and needs the iconRect set by layoutBounds. While
     * attachView has enabled voice mode, the animated widget is drawn at the icon's corner;
     * otherwise the static voice bitmap fills iconRect.
     */
    private void drawVoiceBadge(Canvas canvas) {
        if (bookType != 26 && bookType != 27) {
            return;
        }
        if (voiceMode && voiceWidget != null) {
            canvas.save();
            canvas.translate(iconRect.left, iconRect.top);
            voiceWidget.draw(canvas);
            canvas.restore();
        } else {
            if (voiceBitmap == null) {
                voiceBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_voice);
            }
            if (voiceBitmap == null) {
                return;
            }
            canvas.drawBitmap(voiceBitmap, null, iconRect, null);
        }
    }

    /**
     * Creates the paints every constructor needs: the border stroke, the selection fill and the
     * gloss paint. The border is 1dp but at most 2 px, in black with alpha from
     * ColorUtils.withAlpha at 0.1. The gloss paint only gets its two colors here; drawGloss builds
     * its shader later.
     */
    private void initPaints(Context context) {
        borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        borderPaint.setStrokeWidth(Math.min(Util.dipToPixel2(APP.getAppContext(), 1), 2));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(ColorUtils.withAlpha(0xFF000000, 0.1f));

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(context.getResources().getColor(R.color.color_99_000000));

        glossPaint = new Paint();
        glossCenterColor = Color.TRANSPARENT;
        glossEdgeColor = 0x1E000000;
    }

    /**
     * Builds the title paint and row metrics lazily on first use. The values depend on folderMode
     * and getBounds().right at that moment and are not recomputed. Rows start at titlePadding and
     * may reach right minus 5/3 of the padding, ending 2/3 of the padding short of the edge: with
     * padding 15 and right 200, text spans 15 to 190.
     */
    private void initTextPaint() {
        if (titlePaint != null) {
            return;
        }

        if (folderMode) {
            titleTextSize = TITLE_TEXT_SIZE_PX >> 1;
            titlePadding = CORNER_RADIUS_SMALL_PX >> 1;
            titleOffsetY = CORNER_RADIUS_LARGE_PX >> 1;
            textMaxWidth = getBounds().right - titlePadding * 5 / 3;
        } else {
            titleTextSize = TITLE_TEXT_SIZE_PX;
            titlePadding = CORNER_RADIUS_SMALL_PX;
            titleOffsetY = CORNER_RADIUS_LARGE_PX;
            textMaxWidth = getBounds().right - titlePadding * 5 / 3;
        }

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setColor(context.getResources().getColor(R.color.color_book_name_color));
    }

    /**
     * Creates progressPaint and fixes the ring geometry on first use. Folder mode uses a 1dp
     * stroke and 0.4 to 0.45 of the normal sizes. Because the method returns early once
     * progressPaint exists, these values stay as set on the first call.
     */
    private void initDownloadPaint() {
        if (progressPaint != null) {
            return;
        }

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);

        if (folderMode) {
            progressStrokeWidth = HAIRLINE_PX;
            progressLineOffset = (int) (PROGRESS_STROKE_PX * 0.45f);
            progressLineLength = (int) (PROGRESS_LINE_PX * 0.4f);
            progressRadius = (int) (PROGRESS_RADIUS_PX * 0.4f);
        } else {
            progressStrokeWidth = STROKE_2_PX;
            progressLineOffset = PROGRESS_STROKE_PX;
            progressLineLength = PROGRESS_LINE_PX;
            progressRadius = PROGRESS_RADIUS_PX;
        }
    }

    private void initProgressPaint() {
        if (arcPaint != null) {
            return;
        }

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(progressStrokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    private void loadShaderBitmaps() {
        if (shaderLeftBitmap == null) {
            shaderLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_left);
        }
        if (shaderRightBitmap == null) {
            shaderRightBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_right);
        }
        if (shaderTopBitmap == null) {
            shaderTopBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_top);
        }
        if (shaderBottomBitmap == null) {
            shaderBottomBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    private void initFillPaint() {
        if (shadowPaint != null) {
            return;
        }

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Center alignment makes drawText's x position the middle of the label. Folder mode halves the
     * text size and the dash stroke width.
     */
    private void initTypePaint() {
        if (typePaint == null) {
            typePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

            if (folderMode) {
                typePaint.setTextSize(TYPE_TEXT_SIZE_PX >> 1);
                typePaint.setStrokeWidth(THIN_STROKE_PX >> 1);
            } else {
                typePaint.setTextSize(TYPE_TEXT_SIZE_PX);
                typePaint.setStrokeWidth(THIN_STROKE_PX);
            }

            typePaint.setTextAlign(Paint.Align.CENTER);
            typePaint.setColor(context.getResources().getColor(R.color.color_book_type_color));
        }
    }

    /**
     * Layer order matters: cover and placeholder first, the title over the placeholder, the
     * progress veil over both, then the badges. The selection fill goes last so it dims everything
     * beneath it.
     */
    @Override
    public void draw(Canvas canvas) {
        drawCover(canvas);
        drawBookName(canvas);
        drawDownloadProgress(canvas);
        drawSerialBadge(canvas);
        drawVoiceBadge(canvas);
        drawPlayIcon(canvas);
        drawBeforeCornerBadge(canvas);
        drawCornerBadge(canvas);
        drawAfterCornerBadge(canvas);
        drawSelectedBorder(canvas);
    }

    /**
     * Renders a COVER_WIDTH x COVER_HEIGHT snapshot without the play icon or selection overlay. It
     * leaves the color filter cleared, alpha at 1, and the bounds moved to the snapshot size.
     */
    public Bitmap getCoverBitmap() {
        setColorFilter(null);
        alpha = 1.0F;
        Bitmap bitmap = Bitmap.createBitmap(BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // layoutBounds also refreshes the center and, for icon types, the icon rectangle for the
        // snapshot size, so the progress ring and voice icon land inside the bitmap.
        layoutBounds(0, 0, BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT);

        drawCover(canvas);
        drawBookName(canvas);
        drawDownloadProgress(canvas);
        drawSerialBadge(canvas);
        drawVoiceBadge(canvas);
        drawBeforeCornerBadge(canvas);
        drawCornerBadge(canvas);

        return bitmap;
    }

    public int getCoverHeight() {
        return getBounds().height();
    }

    public int getCoverWidth() {
        return getBounds().width();
    }

    /**
     * Intrinsic and minimum sizes come from the placeholder bitmap passed to the constructor, not
     * from the cover, and are 0 when there is none.
     */
    @Override
    public int getIntrinsicHeight() {
        if (sourceDrawable == null || sourceDrawable.getSourceBitmap() == null) {
            return 0;
        }
        return sourceDrawable.getSourceBitmap().getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (sourceDrawable == null || sourceDrawable.getSourceBitmap() == null) {
            return 0;
        }
        return sourceDrawable.getSourceBitmap().getWidth();
    }

    @Override
    public int getMinimumHeight() {
        if (sourceDrawable == null || sourceDrawable.getSourceBitmap() == null) {
            return 0;
        } else {
            return sourceDrawable.getSourceBitmap().getHeight();
        }
    }

    @Override
    public int getMinimumWidth() {
        if (sourceDrawable == null || sourceDrawable.getSourceBitmap() == null) {
            return 0;
        }
        return sourceDrawable.getSourceBitmap().getWidth();
    }

    /**
     * Sets the bounds and caches the center used by the progress ring. For voice types (26, 27)
     * and type 29 it also builds iconRect in the bottom-left corner, scaled by scale, and voice
     * icons are nudged right and up by the shadow offset. Example: bounds 0,0,200,280 with a 60 px
     * icon and a 9 px offset give 0,220,60,280, moved to 9,211,69,271. Other types leave iconRect
     * untouched.
     */
    public void layoutBounds(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
        centerX = getBounds().centerX();
        centerY = getBounds().centerY();

        boundsRect = new Rect(left, top, right, bottom);
        if (bookType == 26 || bookType == 27) {
            iconRect = new Rect(left, (int) (bottom - scale * VOICE_ICON_SIZE_PX),
                    (int) (left + VOICE_ICON_SIZE_PX * scale), bottom);
            iconRect.offset((int) (ICON_SHADOW_OFFSET_PX * scale), (int) (-ICON_SHADOW_OFFSET_PX * scale));
            iconRectF = new RectF(iconRect);
            strokeWidthLarge = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * scale);
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(Color.BLACK);
            dotPaint.setDither(true);
        } else if (bookType == 29) {
            iconRect = new Rect(left, (int) (bottom - scale * PLAY_ICON_SIZE_PX),
                    (int) (left + PLAY_ICON_SIZE_PX * scale), bottom);
            iconRectF = new RectF(iconRect);
            strokeWidthLarge = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * scale);
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(Color.BLACK);
            dotPaint.setDither(true);
        }
    }

    /**
     * Call this after layoutBounds: the widget takes iconRect as its bounds and starts animating
     * at once. Passing false only clears voiceMode, and an existing widget stays until
     * releaseVoice.
     */
    public void attachView(boolean isTryRead, View contentView) {
        voiceMode = isTryRead;
        if (voiceMode) {
            voiceWidget = new VoiceAnimDrawable(contentView, scale);
            voiceWidget.setBounds(iconRect);
            voiceWidget.start();
        }
    }

    public void setBookCoverPath(String path) {
        bookCoverPath = path;
    }

    public void setBookEditType(byte editType) {
        this.editType = editType;
    }

    public void setBookMarkType(int markType) {
        bookMarkType = markType;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter reaches the border paint now and the cover on the next drawCover. The
        // placeholder is drawn without it.
        this.colorFilter = colorFilter;
        borderPaint.setColorFilter(this.colorFilter);
    }

    /**
     * A bitmap that BitmapUtil.isBitmapInvalid rejects clears the cover, which brings back the
     * placeholder and the wrapped title. A valid one also resets the shared cornerRadius for the
     * current folder mode.
     */
    public void setCover(Bitmap bitmap) {
        coverDrawable = null;
        if (!BitmapUtil.isBitmapInvalid(bitmap)) {
            coverDrawable = new RoundedDrawable(bitmap);
            if (folderMode) {
                cornerRadius = (int) (0.6f * SHADOW_LARGE_PX);
            } else {
                cornerRadius = SHADOW_LARGE_PX;
            }
            coverDrawable.setCornerRadius(cornerRadius);
        }
    }

    /**
     * This does nothing on purpose: visibility is driven by alpha in drawCover.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    public void setIsPress(boolean isPress) {
        this.isPress = isPress;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setmImageStatus(BookImageView.ImageStatus status) {
        imageStatus = status;
    }

    /**
     * Set this before the first draw, because the lazily built paints read folderMode only once.
     * It also sets the icon scale that layoutBounds and attachView use.
     */
    public void setmIsFolderBook(boolean folderBook) {
        folderMode = folderBook;
        scale = folderBook ? 0.6f : 1f;
    }

    public void setmIsShelfRecommend(boolean isShelfRecommend) {
        this.isShelfRecommend = isShelfRecommend;
    }

    public boolean isFolderBook() {
        return folderMode;
    }

    /**
     * Stopping the animation keeps the widget and voice mode, so draws still use the widget rather
     * than the static bitmap.
     */
    public void pauseVoice() {
        if (voiceWidget != null) {
            voiceWidget.stop();
        }
    }

    /**
     * Drops the widget and leaves voice mode, so draws fall back to the static bitmap, and
     * pauseVoice and resumeVoice do nothing afterwards.
     */
    public void releaseVoice() {
        if (voiceWidget != null) {
            voiceMode = false;
            voiceWidget.stop();
            voiceWidget = null;
        }
    }

    public void resumeVoice() {
        if (voiceWidget != null) {
            voiceWidget.start();
        }
    }
}
