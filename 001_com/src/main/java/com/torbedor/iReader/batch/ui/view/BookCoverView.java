/*
 * Draws a book cover as a custom view: a placeholder bitmap, the loaded cover fading in over it,
 * then a radial gradient, a rank badge, a right shadow strip, a bottom line, a voice icon and a
 * text tag, in the order onDraw calls them. onMeasure derives the height from the width (3:4, or
 * square for STYLE_COMPACT) and a scale factor that sizes the tag. onSizeChanged and
 * setShadowFlags run updateLayout, which recomputes every rect and drops the cached shader so
 * drawGradient builds a new one. animationFraction is the shared fade state:
 * setImageBitmapInternal, the fadeIn animator and resetCover write it through applyFraction, and
 * drawCover and drawDefaultCover read it as complementary alphas.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedDrawable;
import com.torbedor.read.edu.R;

/**
 * 书籍封面组件
 */
public class BookCoverView extends CoverView {
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_COMPACT = 1;
    public static final int STYLE_LISTEN = 2;
    public static final int STYLE_THREE = 3;
    public static final int STYLE_FOUR = 4;

    private final static int ANIMATION_DURATION = 500;

    /**
     * Computed once when the class loads, from the application context; the cover, the placeholder
     * and the gradient all use it, so their corners line up.
     */
    public final static int CORNER_RADIUS = Util.dipToPixel2(PluginRely.getAppContext(), 4);
    private int voiceSize = Util.dipToPixel(PluginRely.getAppContext(), 20);
    // 圆角阴影模糊半径
    private static int shadowRadius = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_r);
    // 圆角阴影左右向内移动
    private static int shadowLeftRight = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);
    // 右边阴影
    private static int dividerWidth = Util.dipToPixel(PluginRely.getAppContext(), 1.3f);
    // 底部线条高度
    private static int bottomLineHeight = Util.dipToPixel(PluginRely.getAppContext(), 0.2f);
    // 音乐图标左下边距
    private static int voicePadding = Util.dipToPixel(PluginRely.getAppContext(), 7);
    // 向上移动多少像素
    private static int shadowTop = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_top);
    // 向下多少像素
    private static int shadowBottom = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_bottom);

    /**
     * One dip in pixels; drawTag multiplies it by scale, so its constants 4, 16 and 32 act as dip
     * sizes.
     */
    private static int tagScale = Util.dipToPixel(PluginRely.getAppContext(), 1);
    private Resources resources;
    /**
     * Created on the first setImageBitmapInternal and reused after that; clearImage sets it back
     * to null, which makes drawCover return early.
     */
    private RoundedDrawable cover;
    /**
     * Always present after construction, but its bitmap can be null, in which case
     * drawDefaultCover draws nothing.
     */
    private RoundedDrawable defaultCover;

    private Drawable coverBackground; // 封面容器背景
    private Drawable voiceIcon; // 语音图标
    private Drawable rankDrawable;

    private int rankHeight;
    private int rankWidth;
    private int rankRightMargin;

    private Bitmap leftShadowBitmap;
    private boolean needVoice = true;
    /**
     * Set by updateLayout in pixels from the canvas origin and read when the shader is built.
     */
    public float gradientCenterX, gradientCenterY;
    public float gradientRadius;
    public int gradientStartColor;
    public int gradientEndColor;

    private Paint bitmapPaint;
    private Paint placeholderPaint; // 封面占位资源paint
    private Paint gradientPaint;
    private ValueAnimator fadeAnimator;
    private Paint rightShadowPaint;
    private Paint bottomLinePaint;
    private Paint tagPaint;

    private PaintFlagsDrawFilter drawFilter;

    private Rect contentRect;
    private Rect coverRect;
    private RectF coverRoundRect;
    private RectF defaultCoverRect;
    private RectF rightShadowRect;
    private RectF leftShadowRect;
    private RectF bottomShadowRect;
    private RectF bottomLineRect;
    private Rect rankRect;
    private Rect tagRect;
    private Drawable tagBackground;
    private String tagText;

    // 封面宽高比，默认0.75，即3:4
    private float aspectRatio = 0.75f;

    private int coverStyle = STYLE_DEFAULT;

    // 封面左阴影
    private boolean showLeftShadow;
    // 封面右阴影
    private boolean showRightShadow;
    // 封面底部阴影
    private boolean showBottomShadow;
    // 底部线条
    private boolean showBottomLine;

    // 封面色值渐变
    private boolean showGradient = true;

    // 封面遮罩
    private boolean showOverlay = false;
    // 封面占位资源显示
    private boolean showPlaceholder = false;
    // 展示上层tag覆盖
    private boolean showTag = true;

    private int tagTextY;
    private int tagTextX;

    /**
     * Kept between 1 and 1.5 by onMeasure; drawTag scales the tag rect and corner radius by it.
     */
    private float scale = 1f;
    /**
     * 0 shows only the placeholder and 1 only the cover; both draw methods clamp values above 1
     * before they turn it into an alpha.
     */
    private float animationFraction;

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Allocates the paints, rects and resource sizes once, so onDraw reuses these objects instead
     * of creating new ones on every frame.
     */
    private void initPaints() {
        resources = getResources();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagPaint.setTextSize(Util.dipToPixel(getContext(), 10));
        tagPaint.setColor(resources.getColor(R.color.item_book_tv_tag_operation_color));

        defaultCover = new RoundedDrawable();
        defaultCover.setCornerRadius(CORNER_RADIUS);
        // When the resource yields a bitmap, it becomes the placeholder shown until a cover has
        // faded in.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.cover_default);
        if (bitmapDrawable != null) {
            defaultCover.setBitmap(bitmapDrawable.getBitmap());
        }

        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.book_left_shadow);
        if (bd != null) {
            leftShadowBitmap = bd.getBitmap();
        }
        voiceIcon = getResources().getDrawable(R.drawable.cover_voice);
        bottomLinePaint.setColor(resources.getColor(R.color.color_book_bottom_line));
        rightShadowPaint.setColor(resources.getColor(R.color.color_book_bottom_shadow));

        contentRect = new Rect();
        coverRect = new Rect();
        coverRoundRect = new RectF();
        defaultCoverRect = new RectF();
        rightShadowRect = new RectF();
        leftShadowRect = new RectF();
        bottomShadowRect = new RectF();
        bottomLineRect = new RectF();
        rankRect = new Rect();
        tagRect = new Rect();
        gradientStartColor = resources.getColor(R.color.item_book_cover_gradient_start_color);
        gradientEndColor = resources.getColor(R.color.item_book_cover_gradient_end_color);

        rankWidth = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_width);
        rankHeight = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_height);
        rankRightMargin = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_right_margin);
        // Clears no flags and adds bitmap filtering and anti-aliasing; drawCover sets it on the
        // canvas so scaled cover bitmaps are smoothed.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Derives every drawing rect from the current size. It runs from onSizeChanged and when the
     * shadow flags change, so rects follow the current flags. coverRect must be narrowed for the right
     * shadow before the other rects are taken from it.
     */
    private void updateLayout(int width, int height) {
        contentRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        // Nulling radialGradient makes drawGradient build a new shader that uses the centre and
        // radius computed below.
        coverBackground = null;
        radialGradient = null;
        coverRect.set(contentRect);
        if (showRightShadow) {
            coverRect.right -= dividerWidth;
        }
        if (showBottomShadow) {
            // Integer arithmetic on the bottom coordinate: for example, a bottom of 190 gives a
            // top of 190 * 16 / 19 = 160.
            bottomShadowRect.set(coverRect.left, coverRect.bottom * 16 / 19, coverRect.right, coverRect.bottom);
        }
        if (showLeftShadow) {
            // A tenth of the cover width, for example 10 px for a 100 px cover.
            leftShadowRect.set(coverRect.left, coverRect.top, coverRect.left + (coverRect.width() / 10), coverRect.bottom);
        }
        if (showRightShadow) {
            // Measured from the already narrowed right edge, so the strip is dividerWidth wide and
            // sits inside coverRect.
            rightShadowRect.set(coverRect.right - dividerWidth, coverRect.top, coverRect.right, coverRect.bottom);
        }
        if (showBottomLine) {
            bottomLineRect.set(coverRect.left, coverRect.bottom - bottomLineHeight, coverRect.right, coverRect.bottom);
        }
        // The product is divided as ints before it is stored as a float: a width of 230 gives 230
        // * 15 / 23 = 150.
        final float w = coverRect.width() * 15 / 23;

        // Centres a placeholder that is w wide and 4w/3 tall, for example 150 by 200 px when w is
        // 150.
        defaultCoverRect.set(coverRect.centerX() - w / 2f, coverRect.centerY() - w * 4 / 3f / 2,
                coverRect.centerX() + w / 2f, coverRect.centerY() + w * 4 / 3f / 2);

        // Both coordinates come from the width, for example (30, 27.5) for a 100 px cover.
        gradientCenterX = coverRect.width() * .3f;
        gradientCenterY = coverRect.width() * .275f;

        // The distance from the centre to the bottom-right corner: for 100 by 133 px, sqrt(70² +
        // 105.5²) ≈ 126.6, so the end colour reaches the far corner.
        gradientRadius = (float) Math.sqrt((coverRect.width() - gradientCenterX) * (coverRect.width() - gradientCenterX)
                + (coverRect.height() - gradientCenterY) * (coverRect.height() - gradientCenterY));

        coverRoundRect.set(coverRect);
    }

    private RadialGradient radialGradient;

    private void drawBackground(Canvas canvas) {
    }

    /**
     * 浮雕效果
     */
    private void drawGradient(Canvas canvas) {
        // The radius stays 0 until the first layout, and RadialGradient rejects a radius that is
        // not positive, so this guard avoids building it too early.
        if (showGradient && gradientRadius > 0) {
            // The shader is rebuilt after updateLayout, which sets the centre and radius anew.
            if (radialGradient == null) {
                radialGradient = new RadialGradient(gradientCenterX, gradientCenterY, gradientRadius, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                gradientPaint.setShader(radialGradient);
            }
            canvas.drawRoundRect(coverRoundRect, CORNER_RADIUS, CORNER_RADIUS, gradientPaint);
        }
    }

    private void drawVoice(Canvas canvas) {
        // Shown only for the listen and compact styles, and only while needVoice is true.
        if ((coverStyle == STYLE_LISTEN || coverStyle == STYLE_COMPACT) && needVoice) {
            // The translation moves the icon voicePadding in from the cover's left and bottom
            // edges; restore undoes it so later draws keep their own coordinates.
            canvas.save();
            voiceIcon.setBounds(0, 0, voiceSize, voiceSize);
            canvas.translate(coverRect.left + voicePadding
                    , coverRect.bottom - voicePadding - voiceSize);
            voiceIcon.draw(canvas);
            canvas.restore();
        }
    }

    private void drawCover(Canvas canvas) {
        if (this.cover == null) {
            return;
        }
        canvas.setDrawFilter(drawFilter);
        final Bitmap srcBitmap = cover == null ? null : cover.getSourceBitmap();
        // The bitmap is checked for null or recycled first, because drawing a recycled bitmap
        // throws.
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            cover.setBounds(coverRect);
            if (animationFraction > 1) {
                animationFraction = 1;
            }
            // Turns the fraction into an alpha, for example 0.5 becomes 127.
            cover.setAlpha((int) (animationFraction * 255));
            try {
                cover.draw(canvas);
            } catch (Throwable throwable) {
                // 绘制失败时忽略
            }
        }

        // Runs whenever cover is non-null, even when its bitmap is missing or recycled.
        drawLeftShadow(canvas);
    }

    private void drawLeftShadow(Canvas canvas) {
        if (showLeftShadow && leftShadowBitmap != null) {
            canvas.drawBitmap(leftShadowBitmap, null, leftShadowRect, null);
        }
    }

    private void drawExtras(Canvas canvas) {
    }

    private void drawDefaultCover(Canvas canvas) {
        // The placeholder is drawn while the fade is unfinished or while there is no cover bitmap.
        if (animationFraction != 1 || cover == null || cover.getSourceBitmap() == null) {
            // The mask flag (showGradient) also gates the placeholder, so setShadowFlags with mask
            // false hides it as well.
            if (defaultCover.getSourceBitmap() != null && showGradient) {
                defaultCover.setBounds((int) defaultCoverRect.left, (int) defaultCoverRect.top,
                        (int) defaultCoverRect.right, (int) defaultCoverRect.bottom);
                if (animationFraction > 1) {
                    animationFraction = 1;
                }
                // The inverse of the cover alpha: at a fraction of 0.25 the placeholder gets 191
                // and the cover 63.
                defaultCover.setAlpha((int) ((1 - animationFraction) * 255));
                defaultCover.draw(canvas);
            }
        }
    }

    private void drawRank(Canvas canvas) {
        if (rankDrawable != null) {
            // Sits rankRightMargin px in from the cover's left edge and flush with its top, at the
            // fixed rank size.
            rankRect.set(coverRect.left + rankRightMargin, coverRect.top, coverRect.left + rankRightMargin + rankWidth, coverRect.top + rankHeight);
            rankDrawable.setBounds(rankRect);
            rankDrawable.draw(canvas);
        }
    }

    private void drawRightShadow(Canvas canvas) {
        if (showRightShadow) {
            canvas.drawRect(rightShadowRect, rightShadowPaint);
        }
    }


    private void drawBottomLine(Canvas canvas) {
        if (showBottomLine) {
            canvas.drawRect(bottomLineRect, bottomLinePaint);
        }
    }

    /**
     * 标签绘制
     */
    private void drawTag(Canvas canvas) {
        // Drawn only for STYLE_DEFAULT and only when the text is not empty.
        if (coverStyle == STYLE_DEFAULT && !TextUtils.isEmpty(tagText)) {
            if (tagBackground == null) {
                // Built once on the first draw, using the scale at that moment for the corner
                // radius.
                tagBackground = Util.getShapeRoundBg(0,
                        resources.getColor(R.color.transparent), resources.getDimensionPixelSize(R.dimen.round_corner_radius_2) * scale, 0x59000000);
            }
            // A box 32 by 16 dip times scale, 4 dip times scale in from the left and bottom: at
            // scale 1 and 3 px per dip, it spans left+12 to left+108 and bottom-60 to bottom-12.
            tagRect.set((int) (coverRect.left + 4 * scale * tagScale), (int) (coverRect.bottom - 4 * scale * tagScale - (int) (16 * scale * tagScale)), (int) (coverRect.left + 4 * scale * tagScale + (int) (32 * scale * tagScale)), (int) (coverRect.bottom - 4 * scale * tagScale));
            // Centres the text vertically on the box: with a font top of -30 and bottom of 8, the
            // baseline is centerY + 11.
            tagTextY = (int) (tagRect.centerY() - (tagPaint.getFontMetrics().top + tagPaint.getFontMetrics().bottom) / 2);
            // Centres the text horizontally by moving left half of its measured width.
            tagTextX = tagRect.centerX() - ((int) tagPaint.measureText(tagText)) / 2;
            tagBackground.setBounds(tagRect);
            tagBackground.draw(canvas);
            canvas.drawText(tagText, tagTextX, tagTextY, tagPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Later calls paint over earlier ones: the placeholder lies under the cover, the
        // decorations come next, and the tag ends up on top.
        drawBackground(canvas);
        drawDefaultCover(canvas);
        drawCover(canvas);
        drawGradient(canvas);//蒙版要放在drawCover之后
        drawRank(canvas);
        drawExtras(canvas);
        drawRightShadow(canvas);
        drawBottomLine(canvas);
        drawVoice(canvas);
        drawTag(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // 区分风格,正方形或者3：4
        if (coverStyle == STYLE_COMPACT) {
            aspectRatio = 1f;
        } else {
            aspectRatio = 0.75f;
        }
        // The height-spec is not used: for a width of 300 with no padding, the height is 400 in
        // the default style and 300 in the compact style.
        int height = (int) ((width - getPaddingLeft() - getPaddingRight()) / aspectRatio) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);

        // Width relative to 109 dip, clamped to 1 through 1.5: at 3 px per dip, 109 dip is 327 px,
        // so a width of 400 gives about 1.22.
        scale = Math.max(1f, Math.min(1.5f, (float) getMeasuredWidth() / (float) Util.dipToPixel(getContext(), 109)));
        // 10 dip times scale, capped at 14 dip, so the largest scale of 1.5 still yields 14 dip.
        tagPaint.setTextSize(Math.min(Util.dipToPixel(getContext(), 14), Util.dipToPixel(getContext(), 10) * scale));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout(getWidth(), getHeight());
    }

    /**
     * Ranks 1 to 3 map to their own icons; any other value returns the rank 1 icon.
     */
    public Drawable getRankDrawable(int rank) {
        if (rank == 1) {
            return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
        } else if (rank == 2) {
            return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_2);
        } else if (rank == 3) {
            return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_3);
        }
        return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
    }

    /**
     * Builds a rectangle drawable with the given corner radius, solid fill and stroke.
     */
    public Drawable createGradientDrawable(int strokeWidth, int strokeColor, float radus, int solidColor) {
        Drawable bg = null;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radus);
        gradientDrawable.setColor(solidColor);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        bg = gradientDrawable;
        return bg;
    }

    /**
     * Drops the cover and rank badge, then resetCover cancels any fade and sets the fraction to 0,
     * so the placeholder shows at full opacity.
     */
    @Override
    public void clearImage() {
        cover = null;
        rankDrawable = null;
        resetCover();
    }

    @Override
    public void setBackground(Drawable coverBg) {
        this.coverBackground = coverBg;
        refresh();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapInternal(bitmap, false);
    }

    @Override
    public void setImageBitmapInternal(Bitmap bitmap, boolean fadeIn) {
        // Created once with the shared corner radius; later calls only swap the bitmap inside it.
        if (cover == null) {
            cover = new RoundedDrawable();
            cover.setCornerRadius(CORNER_RADIUS);
        }

        cover.setBitmap(bitmap);

        // fadeIn false jumps straight to fraction 1 with no animation; a null bitmap goes to 0.
        if (fadeIn && bitmap != null) {
            fadeIn();
        } else {
            applyFraction(bitmap != null ? 1 : 0);
        }
    }

    @Override
    public void setImageDefault(BitmapDrawable drawable) {
        // A null drawable clears the placeholder bitmap, and drawDefaultCover then skips drawing.
        if (drawable != null) {
            defaultCover.setBitmap(drawable.getBitmap());
        } else {
            defaultCover.setBitmap(null);
        }
        refresh();
    }

    @Override
    public void setImageDefault(Bitmap bitmap) {
        defaultCover.setBitmap(bitmap);
        refresh();
    }

    public void setCoverStyle(int style) {
        setCoverStyle(style, false);
    }

    /**
     * onMeasure reads the style to choose the aspect ratio, so a new measure pass is requested.
     */
    public void setCoverStyle(int style, boolean shouldReset) {
        this.coverStyle = style;
        requestLayout();
    }

    public void setTagText(String tagText) {
        // Nothing is invalidated here; the text appears on the next draw.
        this.tagText = tagText;
    }

    public void setShowTag(boolean showTag) {
        this.showTag = showTag;
        requestLayout();
    }

    public void setNeedVoice(boolean needVoice) {
        this.needVoice = needVoice;
        invalidate();
    }

    public Bitmap getCover() {
        return cover == null ? null : cover.getSourceBitmap();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            if (cover != null) {
                // SRC_ATOP tints only the opaque pixels of the drawable, so the rounded corners
                // stay transparent while the view is pressed.
                cover.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_book_pressed_color), PorterDuff.Mode.SRC_ATOP));
            }
            defaultCover.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_book_pressed_color), PorterDuff.Mode.SRC_ATOP));

        } else {
            if (cover != null) {
                cover.setColorFilter(null);
            }
            defaultCover.setColorFilter(null);

            placeholderPaint.setColorFilter(null);
        }
        refresh();
    }

    public void setVoiceWH(int wh) {
        // Nothing is invalidated here; drawVoice uses the new size on the next draw.
        voiceSize = wh;
    }

    public void setShadowVisibility(boolean leftSideShadow, boolean rightSideShadow,
                                    boolean bottomShadow, boolean bottomLine) {
        setShadowFlags(leftSideShadow, rightSideShadow, bottomShadow, bottomLine, true);
    }

    public void setShadowFlags(boolean leftSideShadow, boolean rightSideShadow,
                               boolean bottomShadow, boolean bottomLine, boolean mask) {
        this.showLeftShadow = leftSideShadow;
        this.showRightShadow = rightSideShadow;
        this.showBottomShadow = bottomShadow;
        this.showBottomLine = bottomLine;
        // The mask flag controls both the gradient overlay and the placeholder.
        this.showGradient = mask;
        // Recomputes the rects at once for the new flags; before the first layout the size is 0,
        // so the rects stay empty until onSizeChanged.
        updateLayout(getWidth(), getHeight());
        refresh();
    }

    public void refresh() {
        // From API 16 on, the redraw is timed to the next animation frame; older versions
        // invalidate at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }

    public void setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
        requestLayout();
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
        requestLayout();
    }

    /**
     * A static entry point through which the fade animator's listener sets the fraction.
     */
    public static void setFraction(BookCoverView view, float fraction) {
        view.applyFraction(fraction);
    }

    /**
     * Values are not clamped here; the draw methods clamp values above 1 when they compute alpha.
     */
    private void applyFraction(float fraction) {
        this.animationFraction = fraction;
        placeholderPaint.setAlpha((int) (255 * (1 - fraction)));
        bitmapPaint.setAlpha((int) (255 * fraction));
        refresh();
    }

    public void fadeIn() {
        // Built once and reused: 500 ms from 0 to 1 with ease-in-out, and each frame passes its
        // fraction to setFraction.
        if (fadeAnimator == null) {
            fadeAnimator = ValueAnimator.ofFloat(0, 1);
            fadeAnimator.setDuration(ANIMATION_DURATION);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    BookCoverView.setFraction(BookCoverView.this, animation.getAnimatedFraction());
                }
            });
        }
        // When the view is not VISIBLE, nothing starts and the fraction jumps to 1.
        if (getVisibility() == View.VISIBLE) {
            fadeAnimator.start();
        } else {
            applyFraction(1);
        }
    }

    public void resetCover() {
        // Cancelling first stops a running fade from overwriting the 0 set below on its next
        // frame.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        applyFraction(0);
    }
}
