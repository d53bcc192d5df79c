/*
 * Builds theme-dependent drawables and colors for windows, title bars, status bars, content areas,
 * buttons and checkboxes by reading resources through the ThemeManager singleton. The window,
 * title bar and content backgrounds share one rule: when the theme's gradient flag is set they
 * return a new ThreeColorGradientDrawable from the start, center and end gradient colors, and
 * otherwise a themed drawable. getThemeAttrColor resolves one attribute from a context's theme,
 * and createCheckboxColorStateList combines that with a theme color into a checked and unchecked
 * color list.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;

import com.apm.applog.R;
import com.torbedor.iReader.theme.loader.ThemeManager;

import app.core.ThreeColorGradientDrawable;

public class ThemeUtil {
    public static void setViewBackground(View view) {
        if (view == null) {
            return;
        }
        // A null view is ignored; otherwise the getThemeBackground rule is applied through the
        // deprecated setBackgroundDrawable.
        view.setBackgroundDrawable(getThemeBackground());
    }

    public static Drawable getThemeBackground() {
        // With the gradient flag set, each call builds a new drawable object, so views do not
        // share one instance.
        if (ThemeManager.getInstance().getBoolean(com.torbedor.read.edu.R.bool.theme_window_background_gradient)) {
            return new ThreeColorGradientDrawable(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_start_color), ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_center_color), ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_end_color));
        } else {
            return ThemeManager.getInstance().getDrawable(com.torbedor.read.edu.R.drawable.theme_window_background);
        }
    }

    /**
     * 是否需要状态栏遮盖条
     */
    public static boolean needAddStatusCover() {
        return ThemeManager.getInstance().getBoolean(com.torbedor.read.edu.R.bool.theme_need_add_statuscover);
    }

    /**
     * 顶部标题栏背景
     */
    public static Drawable getTitleBarBackground() {
        // Same rule and resources as getThemeBackground, so both change together when the theme
        // changes.
        if (ThemeManager.getInstance().getBoolean(com.torbedor.read.edu.R.bool.theme_window_background_gradient)) {
            return new ThreeColorGradientDrawable(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_start_color), ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_center_color), ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_end_color));
        } else {
            return ThemeManager.getInstance().getDrawable(com.torbedor.read.edu.R.drawable.theme_window_background);
        }
    }

    /**
     * 状态栏背景
     */
    public static Drawable getStatusBarBackground() {
        return ThemeManager.getInstance().getDrawable(com.torbedor.read.edu.R.drawable.theme_statusbar_background);
    }

    /**
     * 主题内容首页背景(默认日光:纯色)
     */
    public static Drawable getContentBackground() {
        if (ThemeManager.getInstance().getBoolean(com.torbedor.read.edu.R.bool.theme_window_background_gradient)) {
            return new ThreeColorGradientDrawable(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_start_color), ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_center_color), ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_window_gradient_end_color));
        } else {
            // Only this non-gradient branch differs from getThemeBackground: it uses the content
            // background drawable.
            return ThemeManager.getInstance().getDrawable(com.torbedor.read.edu.R.drawable.theme_content_background);
        }
    }

    /**
     * 主题按钮背景
     */
    public static Drawable getThemeButtonBackground() {
        return ThemeManager.getInstance().getDrawable(com.torbedor.read.edu.R.drawable.button_click_bg_1);
    }


    @ColorInt
    public static int getThemeAttrColor(Context context, @AttrRes int attr) {
        // A null AttributeSet means the attribute is resolved only from the context's current
        // theme.
        TypedArray typedArray = context.obtainStyledAttributes(null, new int[]{attr});
        int color = 0;
        try {
            // 0, a fully transparent color, is returned when the attribute is missing or not a
            // color.
            color = typedArray.getColor(0, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if getColor throws.
            typedArray.recycle();
        }
        return color;
    }

    public static ColorStateList createCheckboxColorStateList(Activity activity) {
        // ColorStateList uses the first state set that matches, and the negated state_checked
        // entry covers exactly the unchecked case; unchecked takes colorControlNormal from the
        // activity's theme, checked takes the theme font color.
        ColorStateList colorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                // unchecked
                                new int[]{android.R.attr.state_checked}
                                // checked
                        },
                        new int[]{
                                getThemeAttrColor(activity, R.attr.colorControlNormal),
                                ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_color_font)
                        });
        return colorStateList;
    }
}
