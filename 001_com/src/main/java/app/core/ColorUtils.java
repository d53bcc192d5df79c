package app.core;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Colour helpers: a colour at a given opacity, rounded shapes, and the reading theme's colours
 * applied to the reading menus (themeColor is 0 while no reading theme is loaded).
 */
public class ColorUtils {

    public static int themeColor;
    public static int themeBgColor;

    static {
        notifyThemeChanged();
    }

    /** Reads the colours of the reading theme now in use. */
    public static void notifyThemeChanged() {
        ThemeSettings theme = null;
        try {
            theme = ConfigMgr.getInstance().getReadConfig().mRead_Theme;
        } catch (Throwable e) {
            // the reading config is not loaded yet
        }
        themeColor = theme == null ? 0 : theme.fontColor;
        themeBgColor = theme == null ? 0 : theme.bgColor;
    }

    /** color with its opacity set to alpha (0..1). */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int applyAlpha(int color, float alpha) {
        return withAlpha(color, alpha);
    }

    public static int deriveColor(int color, float alpha) {
        return withAlpha(color, alpha);
    }

    public static int adjustColor(int color, float alpha) {
        return withAlpha(color, alpha);
    }

    public static void setTextColor(TextView view) {
        if (view != null && themeColor != 0) {
            view.setTextColor(themeColor);
        }
    }

    public static void setBackground(View view) {
        if (view != null && themeBgColor != 0) {
            view.setBackgroundColor(themeBgColor);
        }
    }

    public static void setImageDrawable(ImageView view) {
        if (view != null && view.getDrawable() != null && themeColor != 0) {
            view.setImageDrawable(tintDrawable(view.getDrawable()));
        }
    }

    /** Gives the view the theme colour at the given opacity. */
    public static void setAlpha(View view, float alpha) {
        if (view != null && themeColor != 0) {
            view.setBackgroundColor(withAlpha(themeColor, alpha));
        }
    }

    public static void tint(Drawable drawable) {
        if (drawable != null && themeColor != 0) {
            drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public static Drawable tintDrawable(Drawable drawable) {
        if (drawable == null || themeColor == 0) {
            return drawable;
        }
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** Colours an icon (its image) or any other view (its background) with color at alpha. */
    public static void setViewColor(View view, int color, float alpha) {
        if (view == null) {
            return;
        }
        int c = withAlpha(color, alpha);
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().mutate().setColorFilter(c, PorterDuff.Mode.SRC_IN);
        } else {
            view.setBackgroundColor(c);
        }
    }

    public static GradientDrawable createStrokeDrawable(int fillColor, int strokeColor, int strokeWidth, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** radii: eight values, two a corner, from the top left clockwise. */
    public static GradientDrawable createCornerDrawable(int fillColor, int strokeWidth, int strokeColor, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        drawable.setCornerRadii(radii);
        return drawable;
    }
}
