/*
 * Holds the three drawables and the thumb margins a SwitchButton draws with, and derives its pixel
 * sizes from them. Instances come only from getDefault, which also stores the display density in a
 * static field shared by every instance. When a drawable reports no positive intrinsic size, the
 * sizes fall back to fixed dp values times that density. The plain getters can return null, while
 * the WithFix getters substitute packaged images, and the single-drawable setters reject null.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.lang.reflect.Field;

public class SwitchButtonConfiguration implements Cloneable {

    /**
     * Fallback sizes in dp, scaled by density when a drawable reports no positive intrinsic size;
     * the height equals the thumb size.
     */
    private static final int DEFAULT_THUMB_DP = 20;
    private static final int DEFAULT_HEIGHT_DP = DEFAULT_THUMB_DP;
    private static final int DEFAULT_WIDTH_DP = 42;

    /**
     * getDefault applies this as raw pixels, with no density scaling.
     */
    private static final int DEFAULT_MARGIN = 2;

    /**
     * Static, so the density from the latest getDefault call applies to every instance.
     */
    private static float density = 0f;

    private Drawable onDrawable = null;
    private Drawable offDrawable = null;
    private Drawable thumbDrawable = null;

    private int thumbMarginTop = 0;
    private int thumbMarginBottom = 0;
    private int thumbMarginLeft = 0;
    private int thumbMarginRight = 0;

    private SwitchButtonConfiguration() {

    }

    public static SwitchButtonConfiguration getDefault(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        
        SwitchButtonConfiguration mk = new SwitchButtonConfiguration();
        mk.setThumbMargin(DEFAULT_MARGIN);
        return mk;
    }

    /**
     * The height comes from the thumb drawable. It is 0 when there is no thumb, and the 20 dp
     * fallback (e.g. 40 px at density 2.0) when the intrinsic height is not positive.
     */
    public int getButtonHeight() {
        int height = 0;
        if (null != thumbDrawable) {
            height = thumbDrawable.getIntrinsicHeight();
            if (height <= 0)
                height = (int) (DEFAULT_HEIGHT_DP * density);
        }
        return height;
    }

    /**
     * The width comes from the on background; e.g. a drawable reporting no intrinsic width at
     * density 2.0 gives 42 * 2.0 = 84 px.
     */
    public int getButtonWidth() {
        int width = 0;
        if (null != onDrawable) {
            width = onDrawable.getIntrinsicWidth();
            if (width <= 0)
                width = (int) (DEFAULT_WIDTH_DP * density);
        }
        return width;
    }

    public Drawable getOffDrawable() {
        return offDrawable;
    }

    /**
     * Substitutes a packaged image from the application's resources when none is set, without
     * storing it in the field.
     */
    public Drawable getOffDrawableWithFix() {
        if (offDrawable != null) {
            return offDrawable;
        } else {
            return APP.getResources().getDrawable(R.drawable.switch_off_bg);
        }
    }

    public Drawable getOnDrawable() {
        return onDrawable;
    }

    public Drawable getOnDrawableWithFix() {
        if (onDrawable != null) {
            return onDrawable;
        } else {
            return APP.getResources().getDrawable(R.drawable.switch_on_bg);
        }
    }

    public Drawable getThumbDrawable() {
        return thumbDrawable;
    }

    public Drawable getThumbDrawableWithFix() {
        if (thumbDrawable != null) {
            return thumbDrawable;
        } else {
            StateListDrawable thumb = new StateListDrawable();
            Drawable thumbNormalDrawable = APP.getResources().getDrawable(R.drawable.switch_off_thumb);
            Drawable thumbPressedDrawable = APP.getResources().getDrawable(R.drawable.switch_on_thumb);

            int[] pressedEnabledState = null;
            try {
                // PRESSED_ENABLED_STATE_SET is a protected static field of View, read here by
                // reflection; if that fails, the pressed entry is left out and the normal image
                // shows in every state.
                Field pressedEnabledStateSet = View.class.getDeclaredField("PRESSED_ENABLED_STATE_SET");
                pressedEnabledStateSet.setAccessible(true);
                pressedEnabledState = (int[]) pressedEnabledStateSet.get(null);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (pressedEnabledState != null)
                thumb.addState(pressedEnabledState, thumbPressedDrawable);
            thumb.addState(new int[] { }, thumbNormalDrawable);

            return thumb;
        }
    }

    /**
     * Derived the same way as getButtonHeight.
     */
    public int getThumbHeight() {
        int height = 0;
        if (null != thumbDrawable) {
            height = thumbDrawable.getIntrinsicHeight();
            if (height <= 0)
                height = (int) (DEFAULT_HEIGHT_DP * density);
        }
        return height;
    }

    public int getThumbMarginBottom() {
        return thumbMarginBottom;
    }

    public int getThumbMarginLeft() {
        return thumbMarginLeft;
    }

    public int getThumbMarginRight() {
        return thumbMarginRight;
    }

    public int getThumbMarginTop() {
        return thumbMarginTop;
    }

    /**
     * The width comes from the thumb drawable, with the 20 dp fallback when its intrinsic width is
     * not positive.
     */
    public int getThumbWidth() {
        int width = 0;
        if (null != thumbDrawable) {
            width = thumbDrawable.getIntrinsicWidth();
            if (width <= 0)
                width = (int) (DEFAULT_THUMB_DP * density);
        }
        return width;
    }

    public void setBackDrawable(Drawable off, Drawable on) {
        // Only a call with both arguments null is rejected. A null off with a non-null on changes
        // nothing, and a null on reuses the off image for both.
        if (on == null && off == null) {
            throw new IllegalArgumentException("back drawable can not be null");
        }
        if (off != null) {
            this.offDrawable = off;
            onDrawable = on != null ? on : offDrawable;
        }
    }

    public void setOffDrawable(Drawable offDrawable) {
        if (null == offDrawable)
            throw new IllegalArgumentException("off drawable can not be null");

        this.offDrawable = offDrawable;
    }

    public void setOnDrawable(Drawable onDrawable) {
        if (null == onDrawable)
            throw new IllegalArgumentException("on drawable can not be null");

        this.onDrawable = onDrawable;
    }

    public void setThumbDrawable(Drawable thumbDrawable) {
        if (null == thumbDrawable)
            throw new IllegalArgumentException("thumb drawable can not be null");
        this.thumbDrawable = thumbDrawable;
    }
    
    /**
     * The order is top, bottom, left, right; the shorter overloads repeat values into this one.
     */
    public void setThumbMargin(int top, int bottom, int left, int right) {
        thumbMarginTop = top;
        thumbMarginBottom = bottom;
        thumbMarginLeft = left;
        thumbMarginRight = right;
    }

    public void setThumbMargin(int top, int bottom, int leftRight) {
        setThumbMargin(top, bottom, leftRight, leftRight);
    }

    public void setThumbMargin(int topBottom, int leftRight) {
        setThumbMargin(topBottom, topBottom, leftRight, leftRight);
    }

    public void setThumbMargin(int margin) {
        setThumbMargin(margin, margin, margin, margin);
    }

}
