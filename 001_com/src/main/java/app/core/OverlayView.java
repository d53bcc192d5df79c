/*
 * Draws a translucent tint over the whole screen in its own overlay window. The tint is a
 * red-to-yellow wash scaled by brightness and alphaLevel, plus an optional black shade set by
 * shadePercent. show and showWith build the window layout once, add the view to the WindowManager
 * on first use and update it afterwards. hide and reveal only toggle visibility, while remove and
 * detach take the window away. The attached and visible flags track this state, and isShowing
 * needs both to be true.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
public class OverlayView extends View {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private int brightness = 1500;
    private float alphaLevel = 25;
    private int shadePercent = 5;
    private boolean attached = false;
    private boolean visible = false;

    private Paint paint = new Paint();

    public static final int HW_NOTCH_FLAG = 0x00010000;

    public OverlayView(Context context, int brightness, int alphaLevel, int shadePercent) {
        super(context);
        this.brightness = brightness;
        this.alphaLevel = alphaLevel;
        this.shadePercent = shadePercent;
    }

    private void initLayoutParams() {
        if (windowManager == null) {
            // Fetched once from the application context and reused by every later call, including
            // show, remove and detach.
            windowManager = (WindowManager) super.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }

        // Width follows the current activity's decor view in portrait: a measured width of 1080
        // gives 1080, while landscape or a width of 0 (not yet measured) gives MATCH_PARENT.
        int w = getDecorviewWidth();
        if (layoutParams == null) {
            boolean aboveOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            // Created only once; later calls change only the width. NOT_FOCUSABLE and
            // NOT_TOUCHABLE let input pass to the windows below, and the window type depends on
            // the SDK level.
            layoutParams = new WindowManager.LayoutParams(
                    w > 0 && !isLandscape() ? w : WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    aboveOreo ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,

                    PixelFormat.TRANSLUCENT);

            if (Build.VERSION.SDK_INT >= 19) {
                setFullScreenWindowLayoutInDisplayCutout(layoutParams);
            }
            // This window-level alpha applies on top of the per-pixel alpha drawn in onDraw.
            layoutParams.alpha = 0.75f;
        } else {
            layoutParams.width = w > 0
                    && !isLandscape() ? w : WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    private int getDecorviewWidth() {
        return PluginRely.getCurrActivity().getWindow().getDecorView().getMeasuredWidth();
    }

    public static boolean isLandscape() {
        DisplayMetrics dm = IreaderApplication.getInstance().getResources().getDisplayMetrics();
        return dm.widthPixels > dm.heightPixels;
    }

    public void refreshLayout() {
        // Reapplies the layout params from the last show call without recomputing the width; does
        // nothing while the view is hidden or detached.
        if (isShowing()) {
            setLayoutParams(layoutParams);
            windowManager.updateViewLayout(this, layoutParams);
            invalidate();
        }
    }

    public void show() {
        initLayoutParams();
        // initLayoutParams must run first so that windowManager is set. The getParent check keeps
        // a view that already has a parent from being added again; otherwise the existing window's
        // layout is updated.
        if (!attached && getParent() == null) {
            windowManager.addView(this, layoutParams);
            attached = true;
        } else {
            windowManager.updateViewLayout(this, layoutParams);
        }
        setVisibility(View.VISIBLE);
        visible = true;
        invalidate();
    }

    public boolean isShowing() {
        return attached && visible;
    }

    /**
     * Like show(), this sets the view VISIBLE, so a view left INVISIBLE by hide() is shown
     * again.
     */
    public void showWith(int brightness, int alphaLevel, int shadePercent) {
        initLayoutParams();

        // The settings are stored before the window is added, so any draw after addView uses them.
        this.brightness = brightness;
        this.alphaLevel = alphaLevel;
        this.shadePercent = shadePercent;
        if (!attached && getParent() == null) {
            windowManager.addView(this, layoutParams);
            attached = true;
        } else {
            // Unlike show, this branch also sets the view's own layout params before updating the
            // window.
            setLayoutParams(layoutParams);
            windowManager.updateViewLayout(this, layoutParams);
        }
        setVisibility(View.VISIBLE);
        visible = true;
        invalidate();
    }

    public void updateSettings(int brightness, int alphaLevel, int shadePercent) {
        this.brightness = brightness;
        this.alphaLevel = alphaLevel;
        this.shadePercent = shadePercent;
        // Only redraws with the new values; window size and visibility are left as they are.
        invalidate();
    }

    public void hide() {
        if (attached) {
            // The window stays added, and reveal, show or showWith makes it visible again.
            setVisibility(View.INVISIBLE);
            visible = false;
        }
    }

    /** Takes the overlay window off the screen for good. */
    public void remove() {
        if (attached) {
            // Clearing attached means a later show or showWith adds the view as a new window.
            windowManager.removeView(this);
            attached = false;
            visible = false;
        }
    }

    public void reveal() {
        // Does nothing for a detached view or one that is already visible.
        if (attached && !visible) {
            setVisibility(View.VISIBLE);
            visible = true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With the defaults, alphaLevel 25 gives alpha round(15.0) = 15 of 255, and brightness
        // 1500 gives green round(500 / 3500 * 255) = 36; brightness 4500 reaches green 255.
        int alpha = Math.round(this.alphaLevel * 0.6f);
        int red = 255;
        int green = Math.round(((this.brightness - 1000) / 3500f) * 255);
        int blue = 0;

        canvas.drawColor(Color.argb(alpha, red, green, blue));
        if (this.shadePercent > 0) {
            // shadePercent sets the black alpha: 5 gives round(0.05 * 255) = 13.
            this.paint.setColor(Color.argb(Math.round((this.shadePercent / 100f) * 255), 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), getHeight(), this.paint);
        }
    }

    public void detach() {
        if (attached) {
            windowManager.removeView(this);
        }
        // Unlike remove, the flags are cleared even when the view was never attached.
        attached = false;
        visible = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void setFullScreenWindowLayoutInDisplayCutout(WindowManager.LayoutParams attributes) {
        // Looks up a vendor LayoutParamsEx class by name and calls its addHwFlags with
        // HW_NOTCH_FLAG. Where the class or method is absent, the error is only logged and the
        // params keep their standard settings.
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(attributes);

            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, HW_NOTCH_FLAG);
        } catch (ClassNotFoundException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (NoSuchMethodException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (IllegalAccessException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (InstantiationException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (InvocationTargetException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (Throwable e) {
            LOG.e("刘海屏全屏显示 other Exception " + e.getMessage());
        }
    }
}
