/*
 * Custom-drawn bottom tab that paints an icon centred above a text label, switching between a
 * normal and a selected icon and colour. Selecting the tab starts a 500 ms SelectAnimation whose
 * interpolated time is written into progress. On each frame onDraw cross-fades from the normal
 * icon to the selected one, then calls drawIcon, which grows an extra overlay drawable chosen by
 * type (0 to 3) on top of the icon. Deselecting cancels the animation and resets progress to 0.
 * Colours and drawables come from ThemeManager and are reloaded in onThemeChanged.
 */
package com.torbedor.iReader.ui.view.widget;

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

public class TabItemView extends View implements OnThemeChangedListener {

    /**
     * Picks the overlay in loadIcons and drawIcon; any value outside 0 to 3 loads and draws no
     * overlay.
     */
    private int type;
    private Paint textPaint = new Paint();
    private Paint redPointPaint = new Paint();

    private boolean selected;

    /**
     * Index 0 holds the normal icon and index 1 the selected one, matching colors. Both stay null
     * until setIcons runs, and onDraw dereferences them once bottomText is set.
     */
    private Drawable[] icons = new Drawable[2];

    private Rect textBounds = new Rect();
    private Rect iconBounds = new Rect();

    private int[] colors = new int[2];
    private String bottomText;

    private boolean redPointShow;
    private int padding;
    private Drawable icon;
    private Drawable icon2;
    private Rect rect = new Rect();
    /**
     * Animation progress, from 0 (unselected look, no overlay) to 1 (selected icon fully shown and
     * every overlay fully grown).
     */
    private float progress = 0f;
    private int textSize;
    /**
     * Overlay geometry in drawIcon is written in units of a 72-unit icon and multiplied by this
     * factor; for example, a 72 px icon gives scale 1 and a 36 px icon gives 0.5.
     */
    private float scale;
    private Paint backgroundPaint;
    private SelectAnimation animation;
    private int normalIconRes;
    private int selectedIconRes;

    public TabItemView(Context context, int type) {
        super(context);
        // The 3 dp padding serves both as the gap between icon and label and as the red dot's
        // radius.
        this.padding = Util.dipToPixel(getContext(), 3);
        this.type = type;
        init();
    }

    private void init() {
        setClickable(true);
        colors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        colors[1] = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        textPaint.setTextSize(Util.dipToPixel2(getContext(), 11));
        textPaint.setAntiAlias(true);

        redPointPaint.setColor(getResources().getColor(R.color.color_red_point));
        redPointPaint.setAntiAlias(true);
        // textSize holds the icon's edge length in pixels (24 dp), which iconBounds uses; the
        // label paint uses 11 dp instead.
        this.textSize = Util.dipToPixel2(getContext(), 24);
        scale = textSize / (float) 72;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(colors[0]);
        loadIcons();
    }

    private void loadIcons() {
        // Only type 1 also loads a second overlay drawable, icon2.
        switch (type) {
            case 0:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookshelf_icon);
                break;
            case 1:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon);
                icon2 = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon2);
                break;
            case 2:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_lib_icon);
                break;
            case 3:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_mine_icon);
                break;
        }
    }

    public boolean isRedPointShow() {
        return redPointShow;
    }

    public void setIcons(int normalResId, int selectResId) {
        normalIconRes = normalResId;
        selectedIconRes = selectResId;
        icons[0] = ThemeManager.getInstance().getDrawable(normalResId);
        icons[1] = ThemeManager.getInstance().getDrawable(selectResId);
        invalidate();
    }

    public boolean isSelected() {
        return selected;
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a label has been set.
        if (icons.length == 0 || bottomText == null) {
            return;
        }

        int index = selected ? 1 : 0;
        int curColor = colors[index];
        Drawable curIcon = icons[index];
        textPaint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);

        // The icon is a textSize square centred horizontally. Vertically, the icon, the gap and
        // the text height are centred together: a height of 150, icon 72, text 30 and padding 9
        // gives a top of (150-72-30-9)/2 = 19.
        iconBounds.left = (getWidth() - textSize) / 2;
        iconBounds.top = (getHeight() - textSize - textBounds.height() - padding) / 2;
        iconBounds.right = iconBounds.left + textSize;
        iconBounds.bottom = iconBounds.top + textSize;

        // The normal icon fades out over the first 40% of progress and is not drawn after that,
        // while the current icon fades in over the same span. For example, progress 0.2 gives the
        // normal icon alpha 204 and the current icon alpha 127. When unselected, progress is 0, so
        // only the normal icon is drawn.
        if (progress <= 0.4f) {
            Drawable normal = icons[0];
            int alpha = (int) ((1 - progress) * 255);
            normal.setBounds(iconBounds);
            normal.setAlpha(alpha);
            normal.draw(canvas);
        }

        if (progress > 0) {
            int alpha = progress <= 0.4f ? (int) (progress / 0.4f * 255) : 255;
            curIcon.setAlpha(alpha);
            curIcon.setBounds(iconBounds);
            curIcon.draw(canvas);
        }

        drawIcon(canvas);

        textBounds.left = (getWidth() - textBounds.width()) / 2;
        // ascent is negative, so subtracting it puts the baseline far enough below the icon that
        // the tops of the glyphs sit just past the padding gap.
        textBounds.top = (int) (iconBounds.bottom + padding - textPaint.ascent());
        textPaint.setColor(curColor);
        canvas.drawText(bottomText, textBounds.left, textBounds.top, textPaint);

        if (redPointShow) {
            // The red dot has radius padding and is centred on the icon's top-right corner.
            canvas.drawCircle(iconBounds.right, iconBounds.top, padding, redPointPaint);
        }
    }

    private void drawIcon(Canvas canvas) {
        switch (type) {
            case 0: {
                // Two bars grow from the left in sequence: the first over progress 0.28 to 0.72
                // and the second over 0.56 to 1.0. Values above 1 are clamped, while negative
                // values simply skip drawing.
                float partProgress1 = (progress - 0.28f) / 0.44f;

                float partProgress2 = (progress - 0.56f) / 0.44f;

                if (partProgress1 > 1) {
                    partProgress1 = 1;
                }

                if (partProgress2 > 1) {
                    partProgress2 = 1;
                }

                rect.left = (int) (iconBounds.left + 12 * scale);
                rect.top = (int) (iconBounds.top + 18 * scale);
                rect.right = (int) (rect.left + 17 * scale * partProgress1);
                rect.bottom = (int) (rect.top + 5 * scale);
                if (partProgress1 > 0) {
                    icon.setBounds(rect);
                    icon.draw(canvas);
                }

                // The second bar sits 10 units below the first and reuses its left edge.
                rect.top = (int) (rect.top + 10 * scale);
                rect.right = (int) (rect.left + 16 * scale * partProgress2);
                rect.bottom = (int) (rect.top + 5 * scale);
                if (partProgress2 > 0) {
                    icon.setBounds(rect);
                    icon.draw(canvas);
                }
            }
            break;

            case 1: {
                // The bar grows in both width and alpha over progress 0.2 to 1; progress 0.6 gives
                // half width and alpha 127. icon2 is then placed 4 units past the bar's current
                // right end and is 6 units wide, so it moves along with the bar.
                float partProgress = (progress - 0.2f) / 0.8f;

                rect.left = (int) (iconBounds.left + 13 * scale + 0.5f);
                rect.top = (int) (iconBounds.top + 13 * scale + 0.5f);
                rect.right = (int) (rect.left + 18 * scale * partProgress);
                rect.bottom = (int) (rect.top + 6 * scale);

                if (partProgress > 0) {
                    int alpha = (int) (partProgress * 255);
                    icon.setAlpha(alpha);
                    icon.setBounds(rect);
                    icon.draw(canvas);
                    icon2.setAlpha(alpha);
                    rect.left = (int) (rect.right + 4 * scale);
                    rect.right = (int) (rect.left + 6 * scale);
                    icon2.setBounds(rect);
                    icon2.draw(canvas);
                }
            }
            break;


            case 2: {
                // The overlay grows downward from a fixed top over progress 0.4 to 1, reaching 24
                // units tall.
                float partProgress = (progress - 0.4f) / 0.6f;
                if (partProgress > 0) {
                    rect.left = (int) (iconBounds.left + 15 * scale);
                    rect.top = (int) (iconBounds.top + 11 * scale);
                    rect.right = (int) (rect.left + 18 * scale);
                    rect.bottom = (int) (rect.top + 24 * scale * partProgress);
                    icon.setBounds(rect);
                    icon.draw(canvas);
                }
            }
            break;


            case 3: {
                float partProgress = (progress - 0.4f) / 0.6f;
                if (partProgress > 0) {
                    // Cosine easing maps partProgress 0, 0.5 and 1 to 0, 0.5 and 1, with slow
                    // ends. The bounds stay at full width while the clip widens, so the icon is
                    // revealed left to right rather than stretched; save and restore keep the clip
                    // from affecting later drawing.
                    float p = (float) (Math.cos((partProgress + 1) * Math.PI) / 2) + 0.5f;
                    rect.left = (int) (iconBounds.left + 24.42 * scale);
                    rect.top = (int) (iconBounds.top + 43.57 * scale);
                    rect.right = (int) (rect.left + 25 * scale);
                    rect.bottom = (int) (rect.top + 12 * scale);
                    icon.setBounds(rect);
                    canvas.save();
                    rect.right = (int) (rect.left + 25 * scale * p);
                    canvas.clipRect(rect);
                    icon.draw(canvas);
                    canvas.restore();
                }
            }
            break;
        }
    }

    @Override
    public void onThemeChanged(boolean isDark) {
        boolean b = ThemeManager.getInstance().getBoolean(R.bool.is_wood);
        // Rebuilds both tab icons from the resource ids stored by setIcons, then the overlays and
        // the colours, so a theme switch swaps in newly loaded drawables.
        icons[0] = ThemeManager.getInstance().getDrawable(normalIconRes);
        icons[1] = ThemeManager.getInstance().getDrawable(selectedIconRes);
        loadIcons();
        colors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        colors[1] = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setPressed(boolean pressed) {
        // When the state is unchanged, the method returns early and skips a redundant redraw.
        if (isPressed() == pressed)
            return;
        super.setPressed(pressed);
        invalidate();
    }

    public void setRedPointShow(boolean redPointShow) {
        this.redPointShow = redPointShow;
        invalidate();
    }

    public void setSelected(boolean selected) {
        if (selected) {
            // The animation object is created once and reused; clearing it before starting makes a
            // repeated selection restart from the beginning.
            if (animation == null) {
                animation = new SelectAnimation();
            }
            animation.setDuration(500);
            clearAnimation();
            startAnimation(animation);
        } else {
            // Deselecting jumps straight to the unselected look, with no reverse animation.
            clearAnimation();
            progress = 0;
        }
        this.selected = selected;
        invalidate();
    }

    private static float applyProgress(TabItemView itemView, float progress) {
        // Stores the given time in the view's progress field, which onDraw reads.
        itemView.progress = progress;
        return progress;
    }

    public class SelectAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The duration is set again here, also to 500 ms, whenever the animation is
            // initialised.
            setDuration(500);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame stores the interpolated time as progress and redraws; the default
            // interpolator takes it from 0 to 1.
            applyProgress(TabItemView.this, interpolatedTime);
            TabItemView.this.invalidate();
        }
    }
}
