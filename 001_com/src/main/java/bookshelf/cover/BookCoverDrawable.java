/*
 * Draws one book on the bookshelf as a single Drawable, layering a fallback or real cover image, a
 * centred type label, a wrapped title, a download-progress ring and several badges. draw() runs
 * the layer methods in a fixed order, and renderToBitmap() repeats most of them onto an offscreen
 * bitmap. Paints and sizes are built lazily on first use and read the compact flag and bounds at
 * that moment. So setCompact() and setBoundsAndLayout() must come before the first draw.
 * setBoundsAndLayout() also fills badgeRect, centerX and centerY, which the badge and progress
 * layers need.
 */
package bookshelf.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedDrawable;
import com.torbedor.read.edu.R;
import animation.BookDragController;
import book.BookInfo;
import color.ColorUtils;
import app.support.BitmapUtils;

/**
 * Keeps all drawing state in public fields shared by the layer methods; most resources are cached
 * in those fields after their first load.
 */
public class BookCoverDrawable extends BitmapDrawable {

    // 普通图书样式配置
    public static final int thinStrokeWidth = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f); // 图书封面文字笔画宽度
    public static final int tinyMargin = Util.dipToPixel(IreaderApplication.getInstance(), 2); // Margin Size 2dp宽度(小)
    public static final int smallMargin = Util.dipToPixel(IreaderApplication.getInstance(), 6); // Margin Size 6dp宽度(中)
    public static final int mediumMargin = Util.dipToPixel(IreaderApplication.getInstance(), 10); // Margin Size 10dp宽度(大)
    public static final int titleMarginStart = Util.dipToPixel2(IreaderApplication.getInstance(), 15); // Drawable开始绘制的x坐标
    public static final int titleMarginTop = Util.dipToPixel2(IreaderApplication.getInstance(), 24); // Drawable开始绘制的y坐标
    public static final int titleTextSize = Util.sp2px(IreaderApplication.getInstance(), 13.0f); // 书名大小
    public static final int typeTextSize = Util.sp2px(IreaderApplication.getInstance(), 11.0f); // 分类大小
    public static final int smallStrokeWidth = Util.dipToPixel2(IreaderApplication.getInstance(), 1); // 进度条笔画的宽度(小)
    public static final int progressStrokeWidth = Util.dipToPixel2(IreaderApplication.getInstance(), 2); // 进度条笔画的宽度(大)
    public static final int progressRadius2 = Util.dipToPixel2(IreaderApplication.getInstance(), 17); // 进度条正常状态
    public static final int badgeOffsetY = Util.dipToPixel2(IreaderApplication.getInstance(), 5); // 左上角角标Y轴偏移量
    public static final int smallBadgeOffset = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    public static final int voiceBadgeHeight = Util.dipToPixel2(IreaderApplication.getInstance(), 20); // 左下角语音角标的高度
    public static final int badgeOffsetX = Util.dipToPixel2(IreaderApplication.getInstance(), 3); // 左下角语音角标的偏移量
    public static final int shadowOffset = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int videoBadgeHeight = Util.dipToPixel2(IreaderApplication.getInstance(), 26);
    public static final int tickLength = Util.dipToPixel2(IreaderApplication.getInstance(), 4); // 分类文字两侧横线的长度
    public static final int tickStrokeWidth = Util.dipToPixel2(IreaderApplication.getInstance(), 3); // 下载状态图标的水平偏移
    public static final int tickHeight = Util.dipToPixel2(IreaderApplication.getInstance(), 11); // 下载状态图标的宽度

    public static final int smallPadding = Util.dipToPixel2(APP.getAppContext(), 2); // 2DP padding
    public static final int mediumPadding = Util.dipToPixel2(APP.getAppContext(), 4); // 4DP padding
    public static final int cornerRadiusDefault = Util.dipToPixel2(APP.getAppContext(), 5);

    // 亚光背景
    public Paint vignettePaint;
    public RadialGradient vignetteGradient;
    public int gradientColorStart, gradientColorEnd;
    public float gradientCenterX, gradientCenterY, gradientRadius;

    // 书架内阴影图
    public Bitmap innerShaderLeft, innerShaderRight, innerShaderTop, innerShaderBottom;

    // 左上角角标
    public Bitmap cornerBadge;

    // 连载图书角标
    public Bitmap serialBadge;

    // 语音图书icon
    public Bitmap voiceBadge;

    // 视频图书icon
    public Bitmap videoBadge;

    public Paint borderPaint;

    public TextPaint namePaint;
    public Paint arcPaint;
    public Paint progressPaint;
    public GradientDrawable progressDrawable;
    public TextPaint typePaint;

    public TextPaint unusedTextPaint;
    /**
     * Right edge of the title's wrap area, set once in initNamePaint from the bounds at that time.
     */
    public int textWrapWidth;
    /**
     * Shared by the fallback image, the cover image, the vignette, the progress veil and the
     * border, so all of them get matching rounded corners.
     */
    public int cornerRadius = cornerRadiusDefault;

    // 过滤颜色
    public ColorFilter colorFilter;
    /**
     * Real cover set through setCoverBitmap; null means no valid cover, so the fallback image,
     * type label and title are drawn instead.
     */
    public RoundedDrawable coverDrawable;

    public boolean compact;

    // 该Drawable中所有需要的属性定义
    public Context context;
    /**
     * Only status and progress are read; drawProgress clamps progress to 1 in place.
     */
    public BookInfo bookInfo;
    public Paint strokePaint;
    public boolean isSerial;
    public String bookName;
    public String bookTypeName;

    public int minAlpha = 90, maxAlpha = 120;
    public Paint fillPaint;

    public int flags;
    public int badgeType;
    public int mediaType;

    public int nameX, nameY, nameTextSize;
    public int progressStroke, progressRadius, tickWidth, tickOffset;

    public String coverUrl;

    public boolean animating;
    public BookDragController animDrawable;

    public boolean hidden;

    /**
     * Fallback image from the constructor, drawn while no valid cover exists or while the cover is
     * fading in; it also supplies the intrinsic and minimum sizes.
     */
    public RoundedDrawable coverImage;

    public Path clipPath;

    // 定位范围，显示范围等杂项记录
    public Rect tmpRect1, tmpRect2, tmpRect3, boundsRect; // 记录非绘制使用的定位框
    public Rect badgeRect; // 左下角语音角标及视频角标
    public RectF badgeRectF;
    public Rect progressRect = new Rect(); // 进度条外(背景)圆圈
    public RectF progressOval = new RectF(); // 进度条内(动态)圆弧
    public int centerX, centerY;
    public Rect drawRect = new Rect(); // 记录图标等不固定的绘制范围框
    public RectF drawRectF = new RectF(); // 用于drawRoundRect

    // 阴影层配置
    public int shadowWidth;
    public Paint shadowPaint;

    public int pendingStatus;

    /**
     * 0.6 when compact, else 1; used for the badge rectangles and the animation controller, so set
     * it before setBoundsAndLayout and enableAnimation.
     */
    public float scale = 1.0f;

    public boolean highlighted; // 是否高亮
    public int spareOffsetA = 0, spareOffsetB = 0;

    public BookImageView.EditState overlayState = BookImageView.EditState.Normal;
    public StateOverlayDrawable overlayDrawable;

    public int extraState;
    public String extraText;

    public boolean hasVoice;

    /**
     * Fade-in fraction of the cover image, 0 to 1; drawCover clamps values above 1 and converts
     * them to 0..255.
     */
    public float alpha;
    public int serialIndex;

    /**
     * Builds only the paints; the name, type, cover and media type stay unset, so every layer that
     * needs them skips drawing.
     */
    public BookCoverDrawable(Context context) {
        this.context = context;
        initPaints(context);
    }

    /**
     * Draws the top-left badge unless the drawable is hidden, the book is serial (the serial badge
     * uses the same spot) or badgeType is not positive.
     */
    private void drawCornerBadge(Canvas canvas) {
        if (hidden || isSerial)
            return;

        if (badgeType <= 0)
            return;

        // The bitmap is cached after the first load, so a later change of badgeType keeps the old
        // image until cornerBadge is cleared.
        if (cornerBadge == null) {
            if (badgeType == 1) {
                cornerBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_book_corner);
            } else {
                cornerBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_book_plan);
            }
        }

        if (cornerBadge == null)
            return;

        // Full size sits badgeOffsetY below the top; compact halves the bitmap size and uses 60%
        // of the offset, e.g. a 40x24 badge becomes 20x12.
        if (!compact) {
            drawRect.set(getBounds().left, getBounds().top + badgeOffsetY, getBounds().left + cornerBadge.getWidth(), getBounds().top + badgeOffsetY + cornerBadge.getHeight());
        } else {
            drawRect.set(getBounds().left, getBounds().top + (int) (badgeOffsetY * 0.6f), getBounds().left + (int) (cornerBadge.getWidth() * 0.5f), getBounds().top + (int) (badgeOffsetY * 0.6f) + (int) (cornerBadge.getHeight() * 0.5f));
        }

        canvas.drawBitmap(cornerBadge, null, drawRect, null);
    }

    private void drawShadowLayer(Canvas canvas) {
    }

    private void drawEffectLayer(Canvas canvas) {
    }

    /**
     * Wraps the title over several lines inside the bounds; it only runs when there is no real
     * cover, because a cover already shows the title.
     */
    private void drawNameText(Canvas canvas) {

        if (coverDrawable != null)
            return;

        if (TextUtils.isEmpty(bookName))
            return;

        // Sets nameX, nameY and textWrapWidth on first call; the loop below depends on them.
        initNamePaint();

        int maxWidth = textWrapWidth;
        Paint paintText = namePaint;

        // 得到每个字符的长度
        StringBuilder sb = new StringBuilder(bookName);

        int length = sb.length();
        float widths[] = new float[length];
        // Per-char widths let the loop add up line width without measuring each substring.
        paintText.getTextWidths(bookName, widths);

        float textWidth = 0;
        int istart = 0;
        int runStart = -1;
        Paint.FontMetricsInt fmi = paintText.getFontMetricsInt();
        // Line height from font top to bottom; each wrapped line moves y down by this amount.
        int itemHeight = fmi.bottom - fmi.top;

        int x = nameX;
        int y = nameY + getBounds().top;
        // Last allowed baseline: a line whose baseline would pass this is never started, so the
        // text keeps the same margin at the bottom as nameY gives at the top.
        int yCeiling = getBounds().bottom - nameY - itemHeight;
        int i;
        // Greedy wrap: widths add up until the line would exceed maxWidth, then the finished part
        // is drawn and i is rewound to restart counting from the new line start.
        for (i = 0; i < length && y < yCeiling; i++) {
            char word = sb.charAt(i);
            textWidth += widths[i];

            // Example: maxWidth 100 and 30 px chars in "ab cd"; a=30, b=60, space=90 sets
            // runStart=3, c=120 overflows, so "ab " is drawn and the next line starts at c.
            if (textWidth > maxWidth) {
                int yBottom = y + itemHeight;

                // The next line would fall below yCeiling, so this line is the last one and is cut
                // short.
                if (yBottom > yCeiling) {
                    // 最后一行，末尾替换为省略号
                    if (length < i - 2) {
                        sb.append("..");
                    } else if (i >= 1) {
                        sb.setCharAt(i, '.');
                        sb.setCharAt(i - 1, '.');
                        i += 1;
                    }
                    canvas.drawText(sb, istart, i, x, y, paintText);
                    istart = i;
                } else if (word != ' ' && runStart >= 0) {
                    if (runStart > istart) {
                        canvas.drawText(sb, istart, runStart, x, y, paintText);
                        istart = runStart;
                    } else {
                        word = sb.charAt(istart);
                    }
                } else {
                    // No usable break point (CJK text or a single long word): break right before
                    // the char that overflowed, which then starts the next line.
                    canvas.drawText(sb, istart, i, x, y, paintText);
                    istart = i;
                }

                // 从下一行的起始字符重新计算
                i = istart - 1;
                y = yBottom;
                textWidth = 0;
                runStart = -1;
            }

            // A space marks the char after it as a break point; any char above 255, such as CJK,
            // clears the break point so such text may wrap at any char.
            if (word == ' ') {
                runStart = i + 1;
            } else if (word > 255) {
                runStart = -1;
            }
        }

        // Draws the tail that never overflowed, unless the loop stopped because the text ran out
        // of height.
        if (istart < i && y < yCeiling) {
            // 画最后一行剩下的文字
            canvas.drawText(sb, istart, i, x, y, paintText);
        }
    }

    /**
     * Draws the type name centred near the bottom of the fallback cover, with a short tick line on
     * each side.
     */
    private void drawTypeLabel(Canvas canvas) {
        // The label is derived once from mediaType and bookTypeName and cached; later changes to
        // either are not picked up.
        if (typeLabel == null)
            typeLabel = BitmapUtils.getTypeName(mediaType, bookTypeName);

        if (TextUtils.isEmpty(typeLabel))
            return;

        initTypePaint();

        int typeX = getBounds().width() / 2;
        // Baseline sits the descent plus a margin above the bottom, so descenders stay inside the
        // cover.
        int typeY = getBounds().bottom - (int) typePaint.descent() - (compact ? smallMargin : mediumMargin);

        canvas.drawText(typeLabel, typeX, typeY, typePaint);

        // 画划线
        Rect rect = new Rect();
        typePaint.getTextBounds(typeLabel, 0, typeLabel.length(), rect);
        int textWidth = rect.width();
        int textHeight = (int) (typePaint.descent() - typePaint.ascent());
        int tickWidth = compact ? tickLength >> 1 : tickLength;
        int left = (getBounds().width() - textWidth) / 2;
        int margin = compact ? tinyMargin >> 1 : tinyMargin;
        // Vertical middle of the text: top of the text (baseline + ascent) plus half its height;
        // e.g. ascent -30 and descent 8 give y = typeY - 11.
        float y = (typeY + typePaint.ascent()) + (textHeight / 2);
        // Each tick is tickWidth long and set apart from the text by margin, which compact mode
        // halves along with tickWidth.
        canvas.drawLine(left - margin - tickWidth, y, left - margin, y, typePaint);
        canvas.drawLine(left + textWidth + margin, y, left + textWidth + margin + tickWidth, y, typePaint);
    }

    /**
     * Overlays a radial darkening on the real cover that fades from fully transparent near the
     * upper left to a faint black at the far corner.
     */
    private void drawVignette(Canvas canvas) {
        int boundsWidth = getBounds().width();
        int boundsHeight = getBounds().height();
        // Both centre coordinates scale with the width; the radius reaches the bottom-right
        // corner, e.g. 100x140 gives centre (30, 27.5) and radius sqrt(70² + 112.5²) = 132.5.
        gradientCenterX = (float) boundsWidth * 0.300f;
        gradientCenterY = (float) boundsWidth * 0.275f;
        gradientRadius = (float) Math.sqrt(((float) boundsWidth - gradientCenterX) * ((float) boundsWidth - gradientCenterX) + ((float) boundsHeight - gradientCenterY) * ((float) boundsHeight - gradientCenterY));
        if (gradientRadius > 0) {
            // The shader is built only once, so it keeps the geometry of the first bounds even if
            // the bounds change later.
            if (vignetteGradient == null) {
                vignetteGradient = new RadialGradient(gradientCenterX, gradientCenterY, gradientRadius, gradientColorStart, gradientColorEnd, Shader.TileMode.CLAMP);
                vignettePaint.setShader(vignetteGradient);
            }
            drawRectF.set(getBounds());
            canvas.drawRoundRect(drawRectF, cornerRadius, cornerRadius, vignettePaint);
        }
    }

    /**
     * Loads the four inner-shadow bitmaps through the shared loader, each only while its field is
     * still null.
     */
    private void loadInnerShaders() {

        if (innerShaderLeft == null) {
            innerShaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_left);
        }

        if (innerShaderRight == null) {
            innerShaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_right);
        }

        if (innerShaderTop == null) {
            innerShaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_top);
        }

        if (innerShaderBottom == null) {
            innerShaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    /**
     * Sizes are fixed on first call: compact halves text size and margins, and the wrap width is
     * the right edge minus 5/3 of the start margin, e.g. 200 - 30*5/3 = 150 px.
     */
    private void initNamePaint() {

        if (namePaint != null)
            return;

        if (compact) {
            nameTextSize = titleTextSize >> 1;
            nameX = titleMarginStart >> 1;
            nameY = titleMarginTop >> 1;
            textWrapWidth = getBounds().right - nameX * 5 / 3;
        } else {
            nameTextSize = titleTextSize;
            nameX = titleMarginStart;
            nameY = titleMarginTop;
            textWrapWidth = getBounds().right - nameX * 5 / 3;
        }

        namePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        namePaint.setTextSize(nameTextSize);
        namePaint.setColor(context.getResources().getColor(R.color.color_book_name_color));
    }

    // 画进度条
    private void drawProgress(Canvas canvas) {
        // Status 0 or 4 draws nothing; any other status shows the veil and ring, and only 1, 2 and
        // 3 add a centre glyph.
        if (bookInfo == null || bookInfo.status == 0 || 4 == bookInfo.status)
            return;

        // initProgressPaint must run before initArcPaint, since it sets progressStroke, which the
        // new arc paint uses as its width.
        initProgressPaint();
        initArcPaint();

        initFillPaint();

        // A translucent white veil over the whole cover sets the ring apart from the artwork.
        fillPaint.setColor(0xb2ffffff);

        progressOval.set(getBounds());

        canvas.drawRoundRect(progressOval, cornerRadius, cornerRadius, fillPaint);

        // strokePaint is reset on every call so no shader, mask or color from an earlier use
        // carries over into the glyph lines.
        strokePaint.reset();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        if (bookInfo.progress > 1.0f)
            bookInfo.progress = 1.0f;

        if (progressDrawable == null)
            progressDrawable = (GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_bookshelf_cicle);

        // The circle drawable fills a square of side 2*progressRadius centred on the bounds centre
        // computed in setBoundsAndLayout.
        progressRect.set(centerX - progressRadius, centerY - progressRadius, centerX + progressRadius, centerY + progressRadius);

        progressDrawable.setBounds(progressRect);

        progressDrawable.draw(canvas);

        arcPaint.setStrokeWidth(progressStroke);
        arcPaint.setColor(context.getResources().getColor(R.color.search_harf_transparent_bg));
        // The oval grows by half the stroke on each side, so the ring lies just outside the
        // circle; e.g. centre 50, radius 34, stroke 4 gives 14..86.
        progressOval.set(centerX - progressRadius - progressStroke / 2, centerY - progressRadius - progressStroke / 2, centerX + progressRadius + progressStroke / 2, centerY + progressRadius + progressStroke / 2);
        // Full background ring, starting at the 12 o'clock position (-90 degrees).
        canvas.drawArc(progressOval, -90, 360, false, arcPaint);

        strokePaint.setShader(null);
        strokePaint.setMaskFilter(null);
        strokePaint.setStrokeWidth(progressStroke);
        strokePaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
        // Statuses 1 and 2 add a clockwise arc of progress*360 degrees from 12 o'clock, e.g. 0.25
        // sweeps to 3 o'clock; status 3 draws no arc.
        switch (bookInfo.status) {
            case 2:
                arcPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(progressOval, -90, bookInfo.progress * 360, false, arcPaint);
                // Three strokes form a right-pointing triangle whose left edge is tickOffset left
                // of centre and whose height is 4/5 of the radius.
                canvas.drawLine(centerX - tickOffset, centerY - progressRadius * 2 / 5, centerX - tickOffset + tickWidth, centerY, strokePaint);
                canvas.drawLine(centerX - tickOffset + tickWidth, centerY, centerX - tickOffset, centerY + progressRadius * 2 / 5, strokePaint);
                canvas.drawLine(centerX - tickOffset, centerY + progressRadius * 2 / 5, centerX - tickOffset, centerY - progressRadius * 2 / 5, strokePaint);
                break;
            case 1:
                arcPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(progressOval, -90, bookInfo.progress * 360, false, arcPaint);
                // Two vertical bars, each a quarter radius from the centre.
                canvas.drawLine(centerX - progressRadius / 4, centerY + progressRadius * 2 / 5, centerX - progressRadius / 4, centerY - progressRadius * 2 / 5, strokePaint);
                canvas.drawLine(centerX + progressRadius / 4, centerY + progressRadius * 2 / 5, centerX + progressRadius / 4, centerY - progressRadius * 2 / 5, strokePaint);
                break;
            case 3:
                // Two strokes from the centre, one straight up and one down to the right, like
                // clock hands.
                canvas.drawLine(centerX, centerY, centerX, centerY - progressRadius * 2 / 3, strokePaint);
                canvas.drawLine(centerX, centerY, centerX + progressRadius / 2, centerY + progressRadius / 3, strokePaint);
        }
    }

    /**
     * An invalid bitmap leaves coverDrawable null, so drawCover and drawNameText fall back to the
     * placeholder layout; a valid one gets the rounded corners, 60% in compact mode.
     */
    public void setCoverBitmap(Bitmap bitmap) {
        coverDrawable = null;

        if (!BitmapUtils.isInvalid(bitmap)) {
            coverDrawable = new RoundedDrawable(bitmap);
            if (compact)
                cornerRadius = (int) (cornerRadiusDefault * 0.6f);
            else
                cornerRadius = cornerRadiusDefault;

            coverDrawable.setCornerRadius(cornerRadius);
        }
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * Draws the fallback and label, then the real cover over them, then the border on top of both.
     */
    private void drawCover(Canvas canvas) {
        Bitmap bitmap = coverDrawable == null ? null : coverDrawable.getSourceBitmap();

        // 没有有效封面图片或封面尚未完全显示时，先画默认封面及分类
        if (BitmapUtils.isInvalid(bitmap) || alpha < 1.0f) {
            if (coverImage != null && borderPaint != null) {
                coverImage.setBounds(getBounds());
                coverImage.draw(canvas);
            }

            drawTypeLabel(canvas);
        }

        if (!BitmapUtils.isInvalid(bitmap) && coverDrawable != null) {
            // 绘制封面图片
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());

            if (alpha > 1.0f)
                alpha = 1.0f;

            coverDrawable.setAlpha((int) (alpha * 255));

            // Any throwable from drawing the cover or vignette is swallowed, so the border below
            // is still drawn.
            try {
                coverDrawable.draw(canvas);
                drawVignette(canvas);
            } catch (Throwable t) {

            }
        }

        // 画圆角边框
        drawRectF.set(getBounds());
        canvas.drawRoundRect(drawRectF, cornerRadius, cornerRadius, borderPaint);
    }

    /**
     * Stops the badge animation but keeps the controller, so resumeAnimation can start it again.
     */
    public void pauseAnimation() {
        if (animDrawable != null)
            animDrawable.stop();
    }

    public void resumeAnimation() {
        if (animDrawable != null)
            animDrawable.start();
    }

    /**
     * Clears the flag and drops the controller; drawVoiceBadge then draws the static voice icon.
     */
    public void stopAnimation() {
        if (animDrawable != null) {
            animating = false;
            animDrawable.stop();
            animDrawable = null;
        }
    }

    private void initArcPaint() {

        if (arcPaint != null)
            return;

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(progressStroke);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    private void initFillPaint() {

        if (fillPaint != null)
            return;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Also fixes the ring geometry on first call: compact uses the thin stroke and 45%, 40% and
     * 40% of the tick offset, tick width and radius, e.g. a 34 px radius becomes 13.
     */
    private void initProgressPaint() {

        if (strokePaint != null)
            return;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);

        if (compact) {
            progressStroke = smallStrokeWidth;
            tickOffset = (int) (tickStrokeWidth * 0.45f);
            tickWidth = (int) (tickHeight * 0.4f);
            progressRadius = (int) (progressRadius2 * 0.4f);
        } else {
            progressStroke = progressStrokeWidth;
            tickOffset = tickStrokeWidth;
            tickWidth = tickHeight;
            progressRadius = progressRadius2;
        }
    }

    private void initTypePaint() {
        if (typePaint != null)
            return;

        typePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        if (compact) {
            typePaint.setTextSize(typeTextSize >> 1);
            typePaint.setStrokeWidth(thinStrokeWidth >> 1);
        } else {
            typePaint.setTextSize(typeTextSize);
            typePaint.setStrokeWidth(thinStrokeWidth);
        }
        typePaint.setTextAlign(Paint.Align.CENTER);
        typePaint.setColor(context.getResources().getColor(R.color.color_book_type_color));
    }

    /**
     * Same spot and scaling as the corner badge; skipped when serialIndex is 1 or the book isn't
     * serial.
     */
    private void drawSerialBadge(Canvas canvas) {

        if (serialIndex == 1)
            return;

        if (!isSerial)
            return;

        if (serialBadge == null)
            serialBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_serial);

        if (serialBadge == null)
            return;

        if (!compact) {
            drawRect.set(getBounds().left, getBounds().top + badgeOffsetY, getBounds().left + serialBadge.getWidth(), getBounds().top + badgeOffsetY + serialBadge.getHeight());
        } else {
            drawRect.set(getBounds().left, getBounds().top + (int) (badgeOffsetY * 0.6f), getBounds().left + (int) (serialBadge.getWidth() * 0.5f), getBounds().top + (int) (badgeOffsetY * 0.6f) + (int) (serialBadge.getHeight() * 0.5f));
        }

        canvas.drawBitmap(serialBadge, null, drawRect, null);
    }

    /**
     * Only media type 29 gets this icon, drawn into the badgeRect from setBoundsAndLayout; without
     * that rect nothing is drawn.
     */
    private void drawVideoIcon(Canvas canvas) {
        if (mediaType != 29)
            return;

        if (videoBadge == null)
            videoBadge = VolleyLoader.getInstance().get(context, R.drawable.icon_video_play);

        if (videoBadge != null && badgeRect != null) {
            canvas.drawBitmap(videoBadge, null, badgeRect, null);
        }
    }

    /**
     * For media types 26 and 27, the running animation is drawn in place of the static icon;
     * badgeRect must already be laid out by setBoundsAndLayout.
     */
    private void drawVoiceBadge(Canvas canvas) {
        if (mediaType != 26 && mediaType != 27)
            return;

        if (animating && animDrawable != null) {
            canvas.save();
            // The controller draws from its own origin, so the canvas is moved to the badge's
            // top-left and restored after.
            canvas.translate(badgeRect.left, badgeRect.top);
            animDrawable.draw(canvas);
            canvas.restore();
        } else {
            if (voiceBadge == null) {
                voiceBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_voice);
            }

            if (voiceBadge != null)
                canvas.drawBitmap(voiceBadge, null, badgeRect, null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawCover(canvas);

        drawNameText(canvas);

        drawProgress(canvas);

        drawSerialBadge(canvas);

        drawVoiceBadge(canvas);

        drawVideoIcon(canvas);

        drawShadowLayer(canvas);

        drawCornerBadge(canvas);

        drawEffectLayer(canvas);

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public int getIntrinsicHeight() {
        if (coverImage != null && coverImage.getSourceBitmap() != null) {
            return coverImage.getSourceBitmap().getHeight();
        }
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        if (coverImage != null && coverImage.getSourceBitmap() != null) {
            return coverImage.getSourceBitmap().getWidth();
        }
        return 0;
    }

    @Override
    public int getMinimumHeight() {
        if (coverImage != null && coverImage.getSourceBitmap() != null) {
            return coverImage.getSourceBitmap().getHeight();
        }
        return 0;
    }

    @Override
    public int getMinimumWidth() {
        if (coverImage != null && coverImage.getSourceBitmap() != null) {
            return coverImage.getSourceBitmap().getWidth();
        }
        return 0;
    }


    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * The byte widens to int, so a negative byte stays negative.
     */
    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setBadgeType(int badgeType) {
        this.badgeType = badgeType;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setSerial(boolean serial) {
        this.isSerial = serial;
    }

    public Bitmap bitmapBuffer;

    /**
     * Cached result of the type-name lookup in drawTypeLabel; null means not yet looked up.
     */
    public String typeLabel;

    /**
     * Renders the drawable into a new folder-sized bitmap, with no color filter and the cover
     * fully opaque. The video icon and effect layer are skipped. The bounds stay at (0, 0, folder
     * size) afterwards, so a caller that keeps drawing this drawable on screen must lay it out
     * again.
     */
    public Bitmap renderToBitmap() {
        setColorFilter(null);
        alpha = 1.0f;
        int boundsWidth = BookImageView.FOLDER_WIDTH;
        int boundsHight = BookImageView.FOLDER_HEIGHT;

        Bitmap mBitmapCache = Bitmap.createBitmap(boundsWidth, boundsHight, Bitmap.Config.ARGB_8888);
        Canvas canvasCache = new Canvas(mBitmapCache);

        setBoundsAndLayout(0, 0, boundsWidth, boundsHight);

        this.drawCover(canvasCache);

        this.drawNameText(canvasCache);

        this.drawProgress(canvasCache);

        this.drawSerialBadge(canvasCache);

        this.drawVoiceBadge(canvasCache);

        this.drawShadowLayer(canvasCache);

        this.drawCornerBadge(canvasCache);
        return mBitmapCache;
    }

    /**
     * Call before the first draw and before setBoundsAndLayout, since lazily built paints and the
     * badge rectangles read compact and scale only once.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        scale = compact ? 0.6f : 1.0f;
    }

    public void setOverlayState(BookImageView.EditState overlayState) {
        this.overlayState = overlayState;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getBoundsWidth() {
        return getBounds().width();
    }

    public int getBoundsHeight() {
        return getBounds().height();
    }

    /**
     * Shows the edit-state overlay at the bottom right, only for books with voice in a non-Normal
     * state.
     */
    private void drawStateOverlay(Canvas canvas) {
        if (!hasVoice || overlayState == BookImageView.EditState.Normal)
            return;

        if (overlayDrawable == null)
            overlayDrawable = new StateOverlayDrawable();

        canvas.save();

        if (compact) {
            overlayDrawable.applyStyle(compact, StateOverlayDrawable.ICON_SIZE * 3 / 4, StateOverlayDrawable.TEXT_SIZE * 3 / 4);

            // Screens of density 1.5 or lower get a wider strip; e.g. a 100 px wide non-compact
            // cover gets 60 px there against 50 px elsewhere, anchored to the right edge.
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                overlayDrawable.setBounds(0, 0, getBounds().width() * 8 / 9, StateOverlayDrawable.HEIGHT * 3 / 4);
                canvas.translate(getBounds().width() / 9, getBounds().height() - StateOverlayDrawable.HEIGHT * 3 / 4);
            } else {
                overlayDrawable.setBounds(0, 0, getBounds().width() * 2 / 3, StateOverlayDrawable.HEIGHT * 3 / 4);
                canvas.translate(getBounds().width() / 3, getBounds().height() - StateOverlayDrawable.HEIGHT * 3 / 4);
            }
        } else {
            overlayDrawable.applyStyle(compact, StateOverlayDrawable.ICON_SIZE, StateOverlayDrawable.TEXT_SIZE);

            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                overlayDrawable.setBounds(0, 0, getBounds().width() * 3 / 5, StateOverlayDrawable.HEIGHT);
                canvas.translate(getBounds().width() * 2 / 5, getBounds().height() - StateOverlayDrawable.HEIGHT);
            } else {
                overlayDrawable.setBounds(0, 0, getBounds().width() / 2, StateOverlayDrawable.HEIGHT);
                canvas.translate(getBounds().width() / 2, getBounds().height() - StateOverlayDrawable.HEIGHT);
            }
        }
        overlayDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Passing true builds and starts a new controller sized to badgeRect; passing false only
     * clears the flag and leaves any controller in place.
     */
    public void enableAnimation(boolean animating, View view) {
        this.animating = animating;
        if (this.animating) {
            animDrawable = new BookDragController(view, scale);
            animDrawable.setBounds(badgeRect);
            animDrawable.start();
        }
    }

    /**
     * Sets bounds and the layout derived from them: the centre for the progress ring and, for
     * media types 26, 27 and 29, the bottom-left badge square; other types keep the previous
     * badgeRect.
     */
    public void setBoundsAndLayout(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
        centerX = getBounds().centerX();
        centerY = getBounds().centerY();
        boundsRect = new Rect(left, top, right, bottom);
        switch (mediaType) {
            case 26:
            case 27:
                // Voice badge square of side voiceBadgeHeight*scale, moved right and up by
                // badgeOffsetX*scale, e.g. 40 px at scale 0.6 gives 24 px moved by 3 px.
                badgeRect = new Rect(left, (int) (bottom - voiceBadgeHeight * scale), (int) (left + voiceBadgeHeight * scale), bottom);
                badgeRect.offset((int) (badgeOffsetX * scale), (int) (-badgeOffsetX * scale));
                badgeRectF = new RectF(badgeRect);
                shadowWidth = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * scale);

                shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadowPaint.setColor(0xff000000);
                shadowPaint.setDither(true);

                break;
            case 29:

                // The video badge square sits flush in the bottom-left corner with no offset.
                badgeRect = new Rect(left, (int) (bottom - videoBadgeHeight * scale), (int) (left + videoBadgeHeight * scale), bottom);
                badgeRectF = new RectF(badgeRect);
                shadowWidth = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * scale);

                shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadowPaint.setColor(0xff000000);
                shadowPaint.setDither(true);

                break;
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        borderPaint.setColorFilter(cf);
    }

    private void initPaints(Context context) {
        borderPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Border width is 1 dp but never more than 2 px.
        borderPaint.setStrokeWidth(Math.min(Util.dipToPixel2(APP.getAppContext(), 1), 2));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(ColorUtils.applyAlpha(0xff000000, 0.1f));

        vignettePaint = new Paint();

        // The vignette runs from fully transparent to the end color; both must be set before
        // drawVignette first builds its shader.
        gradientColorStart = 0;
        gradientColorEnd = 0x1e000000;
    }

    /**
     * Delegates with serialIndex 0, no extra state, empty extra text and normal (non-compact)
     * size.
     */
    public BookCoverDrawable(Context context, String bookName, String bookTypeName, Bitmap cover, BookInfo bookInfo, boolean reserved, boolean serial, byte flags, int mediaType, boolean hasVoice) {
        this(context, bookName, bookTypeName, cover, bookInfo, reserved, serial, flags, mediaType, 0, 0, "", hasVoice, false);
    }

    public BookCoverDrawable(Context context, String bookName, String bookTypeName, Bitmap cover, BookInfo bookInfo, boolean reserved, boolean serial, byte flags, int mediaType,
                               int serialIndex, int extraState, String extraText, boolean hasVoice, boolean compact) {
        this.context = context;

        // Must run first so scale and compact are set before anything that reads them.
        setCompact(compact);

        this.bookInfo = bookInfo;
        this.isSerial = serial;
        this.bookName = bookName;
        this.bookTypeName = bookTypeName;
        this.flags = flags;
        this.mediaType = mediaType;
        // The given bitmap becomes the fallback image, shown until setCoverBitmap supplies a valid
        // cover or while that cover fades in.
        coverImage = new RoundedDrawable(cover);
        if (compact)
            cornerRadius = (int) (cornerRadiusDefault * 0.6f);
        else
            cornerRadius = cornerRadiusDefault;

        coverImage.setCornerRadius(cornerRadius);
        this.serialIndex = serialIndex;

        this.extraState = extraState;
        this.extraText = extraText;

        this.hasVoice = hasVoice;

        initPaints(context);
    }
}
