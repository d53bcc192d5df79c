/*
 * Draws one bottom-navigation tab: an icon above a horizontally centered title, an optional red
 * dot on the icon's top-right corner, and a selection animation. Selecting the tab starts a
 * SelectAnimation, which writes its interpolated time into progress and invalidates. onDraw then
 * cross-fades the normal and selected icons by progress, and drawTabIcon reveals a type-specific
 * overlay drawable that grows with progress. Colors and drawables are fetched from ThemeManager at
 * construction and fetched again by onThemeChanged. setIconResources is expected before any draw
 * that has a title, because onDraw draws both iconDrawables entries.
 */
package ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ThemedTabView extends View implements OnThemeChangedListener {

    //===/图标类型/===
    //书架
    public static final int TYPE_BOOKSHELF = 0;
    //在线
    public static final int TYPE_ONLINE = 1;
    //书库
    public static final int TYPE_LIBRARY = 2;
    //课堂
    public static final int TYPE_CLASS = 3;
    //个人中心
    public static final int TYPE_MINE = 4;

    public String title;
    //绘制文字
    public Paint textPaint = new Paint();
    //是否显示红点
    public boolean showRedDot = false;
    //绘制红点
    public Paint redDotPaint = new Paint();
    //图标资源
    public Drawable[] iconDrawables = new Drawable[2];
    //绘制bounds存储
    public Rect textBounds = new Rect(), iconBounds = new Rect();
    //图标尺寸；文字间距与红点半径
    public int iconSize, padding;
    /**
     * One of the TYPE_ constants. It decides which overlay drawables loadIcons fetches and which
     * branch of drawTabIcon animates. Any other value leaves mainIcon unset and draws no overlay.
     */
    public int tabType;
    /**
     * Index 0 holds the unselected title color and index 1 the selected one.
     */
    public int[] iconColors = new int[2];
    /**
     * Overlay drawn on top of the selected icon by drawTabIcon. secondIcon is loaded only for
     * TYPE_ONLINE.
     */
    public Drawable mainIcon;
    public Drawable secondIcon;
    /**
     * The resource ids are kept so that onThemeChanged can reload both icons from the new theme.
     */
    public int normalIconRes;
    public int selectedIconRes;
    /**
     * Pixels per unit of a 72-unit design grid, which drawTabIcon uses for its overlay offsets. A
     * 72 px icon gives a scale of 1.0, and a 48 px icon gives about 0.667.
     */
    public float scale;
    /**
     * Reused for every overlay rectangle so drawing does not allocate on each frame.
     */
    public Rect tempBounds = new Rect();
    /**
     * Animation position, from 0 (unselected look) to 1 (fully selected look). Deselecting resets
     * it to 0 at once.
     */
    public float progress = 0.0f;
    public Paint fillPaint;
    public SelectAnimation selectAnimation;
    /**
     * Backs the overridden isSelected, so drawing follows this field rather than View's own
     * selected state.
     */
    public boolean selected;

    public ThemedTabView(Context context, int type) {
        super(context);
        tabType = type;
        // padding serves both as the gap between icon and title and as the red dot's radius.
        padding = Util.dipToPixel(getContext(), 3);
        initView();
    }

    /**
     * Stores the value on the given view and returns it. SelectAnimation calls this on every
     * frame.
     */
    public static float setProgress(ThemedTabView view, float p) {
        view.progress = p;
        return p;
    }

    private void initView() {
        setClickable(true);
        iconColors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        iconColors[1] = ThemeManager.getInstance().getColor(R.color.theme_color_font);

        textPaint.setTextSize(Util.dipToPixel2(getContext(), 11));
        textPaint.setAntiAlias(true);

        redDotPaint.setColor(getResources().getColor(R.color.color_red_point));
        redDotPaint.setAntiAlias(true);
        iconSize = Util.dipToPixel2(getContext(), 24);
        scale = (float) iconSize / 72;
        fillPaint = new Paint();
        fillPaint.setColor(iconColors[0]);

        loadIcons();
    }

    private void loadIcons() {
        switch (tabType) {
            case TYPE_BOOKSHELF:
                mainIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookshelf_icon);
                break;
            case TYPE_ONLINE:
                mainIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon);
                secondIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon2);
                break;
            case TYPE_LIBRARY:
                mainIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_lib_icon);
                break;
            case TYPE_CLASS:
                mainIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_class_icon);
                break;
            case TYPE_MINE:
                mainIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_mine_icon);
                break;
        }
    }

    public boolean isShowRedDot() {
        return showRedDot;
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setShowRedDot(boolean redDot) {
        showRedDot = redDot;
        invalidate();
    }

    /**
     * 设置图标资源
     */
    public void setIconResources(int normalIconRes, int selectedIconRes) {
        this.normalIconRes = normalIconRes;
        this.selectedIconRes = selectedIconRes;
        iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIconRes);
        iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedIconRes);
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iconDrawables.length == 0) return;

        if (title == null) return;
        // Both the title color and the selected drawable are picked by the selected flag,
        // independently of progress.
        final int color = iconColors[isSelected() ? 1 : 0];
        final Drawable drawable = iconDrawables[isSelected() ? 1 : 0];
        textPaint.getTextBounds(title, 0, title.length(), textBounds);
        iconBounds.left = (getWidth() - iconSize) / 2;
        // Centers the icon, the gap and the text height together as one block. For example, with a
        // height of 150, iconSize 72, text height 30 and padding 9, the top is (150-72-30-9)/2 =
        // 19 after integer division, and the icon bottom is 91.
        iconBounds.top = (int) ((getHeight() - iconSize - textBounds.height() - padding) / 2);
        iconBounds.right = iconBounds.left + iconSize;
        iconBounds.bottom = iconBounds.top + iconSize;
        //绘制未选中图标
        if (progress <= 0.4f) {
            final Drawable d = iconDrawables[0];
            d.setBounds(iconBounds);
            int alpha1 = (int) ((1 - progress) * 255);
            d.setAlpha(alpha1);
            d.draw(canvas);
        }
        //绘制选中图标
        if (progress > 0) {
            int alpha2;
            if (progress <= 0.4f) {
                alpha2 = (int) ((progress / 0.4f) * 255);
            } else {
                alpha2 = 255;
            }
            drawable.setAlpha(alpha2);
            drawable.setBounds(iconBounds);
            drawable.draw(canvas);
        }
        // The overlay is drawn after both base icons so that it sits above them.
        drawTabIcon(canvas);
        textBounds.left = (getWidth() - textBounds.width()) / 2;
        // ascent() is negative, so subtracting it puts the baseline one ascent below the icon
        // bottom plus padding. This keeps the glyph tops just under the gap.
        textBounds.top = (int) (iconBounds.bottom + padding - textPaint.ascent());
        textPaint.setColor(color);
        canvas.drawText(title, textBounds.left, textBounds.top, textPaint);
        if (showRedDot) {
            // The dot is centered exactly on the icon's top-right corner, with padding as its
            // radius.
            canvas.drawCircle(iconBounds.right, iconBounds.top, padding, redDotPaint);
        }
    }

    private void drawTabIcon(Canvas canvas) {
        switch (tabType) {
            case TYPE_BOOKSHELF:
                // Two bars grow in width. The first grows over progress 0.28 to 0.72 and the
                // second over 0.56 to 1.0. At progress 0.5, progress2 is 0.5 and progress3 is
                // negative, so only the first bar is drawn, 8.5 units wide. Values are capped at
                // 1, and values at or below 0 skip drawing.
                float progress2 = (progress - 0.28f) / 0.44f;
                float progress3 = (progress - 0.56f) / 0.44f;
                if (progress2 > 1) {
                    progress2 = 1;
                }
                if (progress3 > 1) {
                    progress3 = 1;
                }
                tempBounds.left = (int) (iconBounds.left + 12 * scale);
                tempBounds.top = (int) (iconBounds.top + 18 * scale);
                tempBounds.right = (int) (tempBounds.left + 17 * scale * progress2);
                tempBounds.bottom = (int) (tempBounds.top + 5 * scale);
                if (progress2 > 0) {
                    mainIcon.setBounds(tempBounds);
                    mainIcon.draw(canvas);
                }
                // The second bar keeps the same left edge, sits 10 units below the first and
                // reaches at most 16 units wide.
                tempBounds.right = (int) (tempBounds.left + 16 * scale * progress3);
                tempBounds.top = (int) (tempBounds.top + 10 * scale);
                tempBounds.bottom = (int) (tempBounds.top + 5 * scale);
                if (progress3 > 0) {
                    mainIcon.setBounds(tempBounds);
                    mainIcon.draw(canvas);
                }
                break;
            case TYPE_MINE:
                // Maps progress 0.4 to 1 onto 0 to 1. The cosine term eases in and out: t=0 gives
                // 0, t=0.5 (progress 0.7) gives 0.5, and t=1 gives 1.
                float progress4 = (progress - 0.4f) / 0.6f;
                if (progress4 > 0) {
                    float xProgress = (float) (Math.cos(Math.PI * (1 + progress4)) / 2) + 0.5f;
                    // The drawable keeps its full 25 by 12 unit bounds, and the clip then reveals
                    // it from the left. The image is therefore uncovered rather than stretched as
                    // the bookshelf bars are.
                    tempBounds.left = (int) (iconBounds.left + 24.42 * scale);
                    tempBounds.top = (int) (iconBounds.top + 43.57 * scale);
                    tempBounds.right = (int) (tempBounds.left + 25 * scale);
                    tempBounds.bottom = (int) (tempBounds.top + 12 * scale);
                    mainIcon.setBounds(tempBounds);
                    canvas.save();
                    tempBounds.right = (int) (tempBounds.left + 25 * scale * xProgress);
                    canvas.clipRect(tempBounds);
                    mainIcon.draw(canvas);
                    canvas.restore();
                }
                break;
            case TYPE_ONLINE:
                // progress4 was declared in the TYPE_MINE case, and all cases of a switch share
                // one scope, so it is reused here. Over progress 0.2 to 1, width and alpha grow
                // together. At progress 0.6, progress4 is 0.5, giving alpha 127 and a width of 9
                // units.
                progress4 = (progress - 0.2f) / 0.8f;
                tempBounds.left = (int) (iconBounds.left + 13 * scale + 0.5f);
                tempBounds.top = (int) (iconBounds.top + 13 * scale + 0.5f);
                tempBounds.right = (int) (tempBounds.left + 18 * scale * progress4);
                tempBounds.bottom = (int) (tempBounds.top + 6 * scale);
                if (progress4 > 0) {
                    mainIcon.setAlpha((int) (progress4 * 255));
                    mainIcon.setBounds(tempBounds);
                    mainIcon.draw(canvas);

                    secondIcon.setAlpha((int) (progress4 * 255));
                    // The second icon is a fixed 6 units wide and starts 4 units right of the
                    // first bar's current right edge, so it slides along as that bar grows.
                    tempBounds.left = (int) (tempBounds.right + 4 * scale);
                    tempBounds.right = (int) (tempBounds.left + 6 * scale);
                    secondIcon.setBounds(tempBounds);
                    secondIcon.draw(canvas);
                }
                break;
            case TYPE_LIBRARY:
                progress4 = (progress - 0.4f) / 0.6f;
                if (progress4 > 0) {
                    tempBounds.left = (int) (iconBounds.left + 15 * scale);
                    tempBounds.top = (int) (iconBounds.top + 11 * scale);
                    tempBounds.right = (int) (tempBounds.left + 18 * scale);
                    // Here the height grows downward from a fixed top, reaching 24 units at
                    // progress 1.
                    tempBounds.bottom = (int) (tempBounds.top + 24 * scale * progress4);
                    mainIcon.setBounds(tempBounds);
                    mainIcon.draw(canvas);
                }
                break;
            case TYPE_CLASS:
                progress4 = (progress - 0.4f) / 0.6f;
                if (progress4 > 0) {
                    // Uses the same eased clip reveal as TYPE_MINE, over a 19 by 10 unit drawable.
                    float xProgress = (float) (Math.cos(Math.PI * (1 + progress4)) / 2) + 0.5f;
                    tempBounds.left = (int) (iconBounds.left + 19 * scale);
                    tempBounds.top = (int) (iconBounds.top + 24 * scale);
                    tempBounds.right = (int) (tempBounds.left + 19 * scale);
                    tempBounds.bottom = (int) (tempBounds.top + 10 * scale);
                    mainIcon.setBounds(tempBounds);
                    canvas.save();
                    tempBounds.right = (int) (tempBounds.left + 19 * scale * xProgress);
                    canvas.clipRect(tempBounds);
                    mainIcon.draw(canvas);
                    canvas.restore();
                }
                break;
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        ThemeManager.getInstance().getBoolean(R.bool.is_wood);
        // Reloads the drawables from the new theme, including the overlays via loadIcons, before
        // invalidating.
        iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIconRes);
        iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedIconRes);
        loadIcons();
        iconColors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        iconColors[1] = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        // Skips the redraw when the pressed state does not actually change.
        if (isPressed() == pressed) return;
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // Each select restarts the animation from 0, because clearAnimation comes before
        // startAnimation. Deselecting skips any animation and sets progress straight to 0, so the
        // normal icon is drawn at full alpha.
        if (selected) {
            if (selectAnimation == null) {
                selectAnimation = new SelectAnimation();
            }
            selectAnimation.setDuration(500);
            clearAnimation();
            startAnimation(selectAnimation);
        } else {
            clearAnimation();
            progress = 0;
        }
        this.selected = selected;
        invalidate();
    }

    public class SelectAnimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1 over the 500 ms, shaped by the animation's
            // interpolator. The Transformation is left untouched, so the view itself does not
            // move, and the invalidate is what repaints it at the new progress.
            setProgress(ThemedTabView.this, interpolatedTime);
            ThemedTabView.this.invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);
        }
    }
}
