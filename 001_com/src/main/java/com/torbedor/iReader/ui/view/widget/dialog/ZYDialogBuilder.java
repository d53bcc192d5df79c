/*
 * Collects the options for a ZYDialog through chained setters that return the builder, then passes
 * itself to the ZYDialog constructor in create(), which reads the values back through the getters.
 * Integer options start at INVALID (-9527), meaning unset. Several getters resolve an unset value
 * to a default when read: the theme, the animation style, which is derived from gravity, and the
 * background colour when transparency is on. The content view is likewise resolved on request,
 * preferring a supplied view over a layout id.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.Arrays;
import java.util.Objects;

public class ZYDialogBuilder {


    private boolean                   canceledOnTouchOutside;
    private boolean                   cancelable;
    private DialogInterface.OnCancelListener   cancelListener;
    private DialogInterface.OnDismissListener  dismissListener;

    private OnZYClickListener     clickListener;
    private OnZYItemClickListener itemClickListener;
    private OnZYShowListener      showListener;
    private OnZYKeyListener       keyDownListener;
    private OnZYCommonListener    commonListener;

    private Context                   context;
    private DialogInterface.OnKeyListener      onKeyListener;
    private boolean                   useAnimation;
    private int                       gravity;
    private int                       offsetX;
    private int                       offsetY;

    private int windowWidth;
    private int windowHeight;
    private int windowFormat;
    private int windowSoftInputMode;

    private       int   animationId;
    private       float radiusX;
    private       float radiusY;
    private       int   theme;
    private       float dimAmount;
    private int[]       margin;
    private boolean     marginSet;
    private int[]       padding;
    private boolean     paddingSet;
    private boolean     immersive;
    private FrameLayout.LayoutParams contentParams;

    private int backgroundResource;

    private int    layoutId;
    private View   content;
    private View   rootView;
    private Object extInfo;


    private final static int transparentColor = android.R.color.transparent;
    private             boolean   transparent;

    /**
     * Marks an option as unset. ZYDialog skips any window attribute still equal to it, and
     * dimAmount compares the same value as a float.
     */
    public final static int INVALID = -9527;

    /**
     * The defaults are bottom gravity, cancelable both by back and by touching outside, animation
     * on, a white background, no radius and every margin slot at INVALID. A null context falls
     * back to the current activity, and Objects.requireNonNull throws a NullPointerException with
     * the given message when that is null too.
     */
    public ZYDialogBuilder(Context context) {
        theme = INVALID;
        windowFlags = INVALID;
        windowFormat = INVALID;
        dimAmount = INVALID;
        windowSoftInputMode = INVALID;
        windowWidth = INVALID;
        windowHeight = INVALID;
        margin = new int[4];
        marginSet = false;
        padding = new int[4];
        paddingSet = false;
        gravity = Gravity.BOTTOM;
        canceledOnTouchOutside = true;
        cancelable = true;
        useAnimation = true;
        animationId = INVALID;
        transparent = false;
        backgroundResource = android.R.color.white;
        offsetY = offsetX = INVALID;
        radiusX = radiusY = 0.0f;
        layoutId = INVALID;
        contentParams = null;
        if (context == null) {
            context = APP.getCurrActivity();
            Objects.requireNonNull(context, "Context may not be null");
        }
        this.context = context;
        Arrays.fill(margin, INVALID);
    }


    /**
     * 自定义contentView,
     */
    public ZYDialogBuilder setContent(View content) {
        this.content = content;
        return this;
    }

    /**
     * The first call creates full-width params of the given height, pinned to Gravity.BOTTOM
     * inside the container. Later calls change only the height and keep the width and gravity.
     */
    public ZYDialogBuilder setContentHeight(int height) {
        if (contentParams == null) {
            contentParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    height,
                    Gravity.BOTTOM);
        } else {
            contentParams.height = height;
        }
        return this;
    }

    public ZYDialogBuilder setDimAmount(float amount) {
        dimAmount = amount;
        return this;
    }

    public ZYDialogBuilder setExtInfo(Object info) {
        extInfo = info;
        return this;
    }

    public ZYDialogBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ZYDialogBuilder setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public ZYDialogBuilder setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public ZYDialogBuilder setOnCancelListener(
            DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public ZYDialogBuilder setOnDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public ZYDialogBuilder setOnZYClickListener(OnZYClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ZYDialogBuilder setOnZYCommonListener(OnZYCommonListener listener) {
        commonListener = listener;
        return this;
    }

    public ZYDialogBuilder setOnZYItemClickListener(OnZYItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public ZYDialogBuilder setOnZYKeyCallbackListener(OnZYKeyListener listener) {
        keyDownListener = listener;
        return this;
    }

    /**
     * Values go in left, top, right, bottom order, matching how ZYDialog passes them to
     * setPadding, and they are applied only to the default container.
     */
    public ZYDialogBuilder setPadding(int l, int t, int r, int b) {
        padding[0] = l;
        padding[1] = t;
        padding[2] = r;
        padding[3] = b;
        paddingSet = true;
        return this;
    }

    /**
     * Sets both corner radii to the same value; ZYDialog applies them only to the default
     * container.
     */
    public ZYDialogBuilder setRadius(float radius) {
        radiusX = radiusY = radius;
        return this;
    }

    //  rootView不为空时，背景、边距、圆角及内容设置无效
    public ZYDialogBuilder setRootView(View view) {
        rootView = view;
        return this;
    }

    public ZYDialogBuilder setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /**
     * When enabled, getBackgroundResource returns the transparent colour instead of the chosen
     * background.
     */
    public ZYDialogBuilder setTransparent(boolean enable) {
        transparent = enable;
        return this;
    }

    public ZYDialogBuilder setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
        return this;
    }

    public ZYDialogBuilder setWindowFormat(int windowFormat) {
        this.windowFormat = windowFormat;
        return this;
    }

    public ZYDialogBuilder setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
        return this;
    }

    public ZYDialogBuilder setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
        return this;
    }


    /**
     * An explicit id wins. Otherwise the style follows the gravity, so the default Gravity.BOTTOM
     * yields Animation_ZYDialog_Bottom.
     */
    public int getAnimationId() {
        if (animationId == INVALID)
            return getAnimationStyle(gravity);
        else
            return animationId;
    }

    /**
     * TOP is tested first, then BOTTOM, then CENTER, each requiring all of its bits. TOP (0x30)
     * and BOTTOM (0x50) share only the 0x10 bit, so neither matches the other. CENTER (0x11) fails
     * both and reaches the third test, while CENTER_HORIZONTAL alone (0x01) matches none and
     * returns 0.
     */
    private int getAnimationStyle(int gravity) {
        if ((gravity & Gravity.TOP) == Gravity.TOP)
            return R.style.Animation_ZYDialog_Top;
        else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
            return R.style.Animation_ZYDialog_Bottom;
        else if ((gravity & Gravity.CENTER) == Gravity.CENTER)
            return R.style.Animation_ZYDialog_Center;
        else
            return 0;
    }

    public int getBackgroundResource() {
        if (getIsTransparent())
            return transparentColor;
        else
            return backgroundResource;
    }

    public FrameLayout.LayoutParams getContentParams() {
        return contentParams;
    }

    public View getContentView() {
        return resolveView(this.context, this.layoutId, this.content);
    }

    public Context getContext() {
        return context;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public Object getExtInfo() {
        return extInfo;
    }

    public int getGravity() {
        return gravity;
    }

    public boolean getIsTransparent() {
        return transparent;
    }

    /**
     * Returns the builder's own array rather than a copy, in left, top, right, bottom order;
     * ZYDialog reads it only when isSetMargin() is true.
     */
    public int[] getMargin() {
        return margin;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public DialogInterface.OnCancelListener getOnCancelListener() {
        return cancelListener;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return dismissListener;
    }

    public DialogInterface.OnKeyListener getOnKeyListener() {
        return onKeyListener;
    }

    public OnZYClickListener getOnZYClickListener() {
        return clickListener;
    }

    public OnZYCommonListener getOnZYCommonListener() {
        return commonListener;
    }

    public OnZYItemClickListener getOnZYItemClickListener() {
        return itemClickListener;
    }

    public OnZYKeyListener getOnZYKeyDownListener() {
        return keyDownListener;
    }

    public OnZYShowListener getOnZYShowListener() {
        return showListener;
    }

    public int[] getPadding() {
        return padding;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * An unset theme resolves to R.style.dialog_default, which ZYDialog passes to the Dialog super
     * constructor.
     */
    public int getTheme() {
        if (theme == INVALID)
            return R.style.dialog_default;
        else
            return theme;
    }

    public boolean getUseAnimation() {
        return useAnimation;
    }

    public int getWindowFormat() {
        return windowFormat;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public int getWindowSoftInputMode() {
        return windowSoftInputMode;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }


    public boolean isImmersive() {
        return immersive;
    }

    public boolean isSetMargin() {
        return marginSet;
    }

    public boolean isSetPadding() {
        return paddingSet;
    }

    public ZYDialogBuilder setAnimationId(int id) {
        animationId = id;
        return this;
    }

    public ZYDialogBuilder setBackgroundResource(int bgResId) {
        backgroundResource = bgResId;
        return this;
    }

    /**
     * 默认true
     */
    public ZYDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * 默认true
     */
    public ZYDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    /**
     * Each call builds a new ZYDialog from the current values. The dialog reads them in its
     * constructor, so setter calls made afterwards do not change it.
     */
    public ZYDialog create() {
        return new ZYDialog(this);
    }

    /**
     * A supplied view takes priority over the layout id. The id is inflated with no parent, so
     * each call with only an id yields a new view, and with neither, the result is null.
     */
    private View resolveView(Context context, int resId, View view) {
        if (view != null)
            return view;
        if (resId != INVALID) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(resId, null);
        }
        return view;
    }

    private              int windowFlags;
}
