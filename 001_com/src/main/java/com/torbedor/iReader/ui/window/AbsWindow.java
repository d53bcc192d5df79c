/*
 * Base view for the app's in-screen windows: a RelativeLayout that themes the views it inflates,
 * closes itself on the back key or on a press outside the region its subclass reports through
 * contains(), and pads itself clear of the navigation bar in immersive mode. build() sets the id
 * that the open and close reports pass to the ListenerWindow, and computes padding. onOpen()
 * attaches the window to ThemeManager, reports the open and plays the subclass's enter animation.
 * close() detaches it and either plays the close animation, whose end runs
 * closeWithoutAnimation(), or calls that directly. closeWithoutAnimation() reports the close and
 * drops the listener and status.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeInflater;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;

/**
 * 所有窗口的基类！
 */
public abstract class AbsWindow extends RelativeLayout implements OnThemeChangedListener, IAddThemeView {

    public boolean isImmersive = false;//是否全面屏模式，默认为非全面屏模式。
    public boolean noPaddingTop = false;
    public boolean noPaddingBottom = false;
    public boolean mIsScreenPortrait = true;//是否为竖屏
    /**
     * Padding worked out by the last adjustPadding run that was not put off; the delayed
     * setPadding reads these fields when it runs, so it applies whatever the latest run stored.
     */
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Read at open and close time: when false, onOpen skips onEnterAnimation and close goes
     * straight to closeWithoutAnimation. init sets it to true.
     */
    private boolean animationEnabled;
    /**
     * When false, the touch listener returns false, so touches are neither fed to the gesture
     * detector nor consumed, and a press outside contains() no longer closes the window.
     */
    private boolean focusEnabled;
    public LayoutInflater mInflater;
    /**
     * Factory installed on mInflater; addThemeView and onThemeChanged forward to it.
     */
    private ThemeInflater skinFactory;
    /**
     * Told of open and close with this window's id; set to null after the close report, so a later
     * closeWithoutAnimation does not report again.
     */
    private ListenerWindow listener;
    /**
     * Only stored and returned here; closeWithoutAnimation sets it to null.
     */
    private ListenerWindowStatus status;
    private BaseGestureDetector gestureDetector;
    /**
     * Time of the last adjustPadding run that was not put off. Calls within 500 ms of it are put
     * off to the end of that span.
     */
    private long lastAdjustTime = 0;
    /**
     * One shared runnable, so a put-off adjustPadding can be removed and posted again, leaving at
     * most one pending.
     */
    private final Runnable adjustLater = new Runnable() {
        @Override
        public void run() {
            adjustPadding();
        }
    };

    public AbsWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void enableAnimation() {
        animationEnabled = true;
    }

    public void disableAnimation() {
        animationEnabled = false;
    }

    public void enableFocus() {
        focusEnabled = true;
    }

    public void disableFocus() {
        focusEnabled = false;
    }

    public boolean isEnableAnimation() {
        return animationEnabled;
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    /**
     * Shared by all three constructors: turns focus and animation on, sets up the themed inflater
     * and the gesture handling.
     */
    public void init(Context context) {
        focusEnabled = true;
        // The clone keeps the context inflater's factory, which ThemeInflater receives to wrap,
        // and only the clone gets the new factory, so the inflater shared through the context is
        // left as it is.
        mInflater = LayoutInflater.from(context).cloneInContext(context);
        skinFactory = new ThemeInflater(mInflater, mInflater.getFactory());
        mInflater.setFactory(skinFactory);
        animationEnabled = true;
        gestureDetector = new BaseGestureDetector(new BaseSimpleOnGestureListener());
        // While focus is enabled every touch is fed to the detector and consumed, so touches on
        // this window do not reach views under it.
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (focusEnabled) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public ListenerWindowStatus getListenerWindowStatus() {
        return status;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void addThemeView(View v, String key, int resid) {
        skinFactory.addThemeView(getContext(), v, key, resid);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        skinFactory.notifyThemeChanged(isNight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Back closes the window and is consumed; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Attaches to ThemeManager before anything else, then reports the open and, when animation is
     * on, starts the subclass's enter animation.
     */
    public void onOpen() {
        ThemeManager.getInstance().attach(this);

        if (listener != null) {
            listener.onOpen(getId(), this);
        }

        if (animationEnabled) {
            onEnterAnimation();
        }
    }

    public abstract void onEnterAnimation();

    /**
     * Reports the open only; unlike onOpen it neither attaches to ThemeManager nor plays an
     * animation.
     */
    public void openWithoutAnimation() {
        if (listener != null) {
            listener.onOpen(getId(), this);
        }
    }

    public abstract void onCloseAnimation();

    /**
     * Detaches from ThemeManager first, so theme changes stop reaching the window while it closes.
     * With animation on, the subclass's onCloseAnimation is expected to end in
     * closeWithoutAnimation, for example through onCloseAnimation(View, Animation).
     */
    public void close() {
        ThemeManager.getInstance().detach(this);

        if (animationEnabled) {
            onCloseAnimation();
        } else {
            closeWithoutAnimation();
        }
    }

    public void closeWithoutAnimation() {
        if (listener != null) {
            listener.onClose(getId(), this);
            listener = null;
        }
        status = null;
    }

    public void addRoot(View v) {
        addView(v);
    }

    public void addRoot(View v, LinearLayout.LayoutParams params) {
        addView(v, params);
    }

    public void setBackground(int id) {
        this.setBackgroundResource(id);
    }

    /**
     * Helper for onEnterAnimation: starts anim on v with no end listener; a null view is ignored.
     */
    public void onOpenAnimation(View v, Animation anim) {
        if (v == null) {
            return;
        }

        v.startAnimation(anim);
    }

    /**
     * Helper for onCloseAnimation: sets mAnimationListener on anim, so the close finishes in
     * closeWithoutAnimation when anim ends. If v is null it returns before that, and
     * closeWithoutAnimation is not run from here.
     */
    public void onCloseAnimation(View v, Animation anim) {
        if (v == null) {
            return;
        }

        anim.setAnimationListener(mAnimationListener);
        v.startAnimation(anim);
    }

    /**
     * Only onAnimationEnd acts: it finishes the close by reporting it to the listener.
     */
    public Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            closeWithoutAnimation();
        }
    };

    public void setListenerWindow(ListenerWindow listener) {
        this.listener = listener;
    }

    public void setListenerWindowStatus(ListenerWindowStatus status) {
        this.status = status;
    }

    @Override
    public void addThemeView(OnThemeChangedListener l) {
        skinFactory.addThemeListener(l);
    }

    /**
     * Each new insets dispatch recomputes padding, passing through the 500 ms spacing in
     * adjustPadding.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        adjustPadding();
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Stores the new immersive state before adjusting, because adjustPadding only adds
     * navigation-bar padding when isImmersive is true.
     */
    public void resetByMultiWindow(boolean isImmersive) {
        this.isImmersive = isImmersive;
        adjustPadding();
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    }

    public class BaseGestureDetector extends GestureDetector {

        public BaseGestureDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

    public class BaseSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        private BaseSimpleOnGestureListener() {
        }

        /**
         * Runs on each press the detector sees. The coordinates are relative to this window, so a
         * press outside the subclass's contains() region, or a null event, closes the window.
         * Returning true keeps the detector tracking the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            if (e != null) {
                if (!contains(e.getX(), e.getY())) {
                    close();
                }
            } else {
                close();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Whether a point in this window's coordinates lies on its content; false for a press makes
     * the window close.
     */
    public abstract boolean contains(float x, float y);

    /**
     * Default for windows without a bottom view.
     */
    public View getBottomView() {
        return null;
    }

    /**
     * Static readers of private state; the delayed setPadding in adjustPadding reads the padding
     * through them when it runs.
     */
    public static int readPaddingTop(AbsWindow wind) {
        return wind.paddingTop;
    }

    public static BaseGestureDetector getGestureDetector(AbsWindow wind) {
        return wind.gestureDetector;
    }

    public static boolean isFocusEnabled(AbsWindow wind) {
        return wind.focusEnabled;
    }

    public static int readPaddingRight(AbsWindow wind) {
        return wind.paddingRight;
    }

    public static int readPaddingBottom(AbsWindow wind) {
        return wind.paddingBottom;
    }

    public void adjustPadding() {
        // A second call within 500 ms runs once that span ends, so a state change made in it, such
        // as isImmersive or new insets, still reaches the padding.
        long sinceLast = System.currentTimeMillis() - lastAdjustTime;
        // Example: a run at t = 0 ms sets lastAdjustTime; a call at t = 200 gives sinceLast = 200
        // and reposts adjustLater with a 300 ms delay, so it runs near t = 500, when the span has
        // passed.
        if (sinceLast < 500) {
            removeCallbacks(adjustLater);
            postDelayed(adjustLater, 500 - sinceLast);
            return;
        }
        lastAdjustTime = System.currentTimeMillis();
        // Reset on each run, so a window that leaves immersive mode, turns to the other
        // orientation or sets noPaddingBottom ends up with zero padding.
        paddingTop = 0;
        paddingRight = 0;
        paddingBottom = 0;
        // Navigation-bar padding is added only in immersive mode, on a device with a navigation
        // bar, with a current activity, and when noPaddingBottom is false.
        if (isImmersive && DeviceInfor.hasNavigationBar(getContext()) && APP.getCurrActivity() != null
                && !noPaddingBottom) {
            // When not landscape the gap goes to the bottom padding; in landscape it goes to the
            // right padding.
            if (!K12Rely.isLandscape()) {
                View view = APP.getCurrActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground);
                // From API 20 the bottom inset cached in Config_Read.mSystemWindowInsetBottom is
                // used; below that the navigation bar height is used only when the decor view has
                // no navigationBarBackground view.
                if (Build.VERSION.SDK_INT >= 20) {
                    paddingBottom = Config_Read.mSystemWindowInsetBottom;
                } else if (view == null) {
                    paddingBottom = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                }
            } else {
                paddingRight = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            }
        }

        // Applied 100 ms later with a left padding of 0. Example: immersive, portrait, API 28,
        // cached bottom inset 126 gives setPadding(0, 0, 0, 126).
        postDelayed(new Runnable() {
            @Override
            public void run() {
                LOG.e("adjustPadding  paddingBottom === " + paddingBottom) ;
                setPadding(0, readPaddingTop(AbsWindow.this), readPaddingRight(AbsWindow.this), readPaddingBottom(AbsWindow.this));
            }
        }, 100);
    }

    /**
     * Sets the id used in the listener's open and close reports, then works out padding.
     */
    public void build(int id) {
        setId(id);
        adjustPadding();
    }
}
