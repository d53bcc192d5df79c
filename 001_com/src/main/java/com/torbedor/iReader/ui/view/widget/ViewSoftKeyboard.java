/*
 * Placeholder view whose layout height tracks the soft keyboard. While the view is attached, a
 * global-layout listener calls measureKeyboardHeight, which compares the window's visible frame
 * height with the previous one and filters out small and oversized jumps. It then subtracts the
 * status and navigation bar heights and hands the result to applyKeyboardHeight, which resizes the
 * view and calls the KeyboardListener. suspend and resume stop and restart this listening, hiding
 * or re-showing the keyboard for the attached EditText. In multi-window mode the applied height is
 * forced to 0.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * Explain：软键盘占位控件
 * 保持键盘遮挡高度和键盘顶部视图高度一致
 */

public class ViewSoftKeyboard extends View {

    private Context context;

    private EditText editText;
    private InputMethodManager inputMethodManager;

    private KeyboardListener listener;

    //键盘的状态（显示、隐藏）
    private boolean keyboardShown;
    /**
     * Set by suspend when the view was visible; resume acts only when it is set and then clears
     * it.
     */
    private boolean pendingShow;

    /**
     * Last measured or applied height in pixels, seeded from the value ZyEditorHelper has saved.
     */
    private int keyboardHeight;
    private int navBarHeight;
    /**
     * Navigation bar readings above this limit are treated as 0.
     */
    private int navBarThreshold;
    /**
     * Visible frame height at the last layout pass; 0 means no baseline has been recorded yet.
     */
    private int visibleHeight;
    /**
     * Baseline stored on entering multi-window mode and restored on leaving it.
     */
    private int savedVisibleHeight;

    //分屏回调
    private boolean inMultiWindow;

    /**
     * The observer the listener was added to, kept so removal targets that same observer even if
     * the view's observer changes later.
     */
    private ViewTreeObserver treeObserver;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private void hideKeyboard() {
        if (editText == null)
            return;
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // The keyboard is hidden only when the input method is active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void init(Context context) {

        this.context = context;

        this.keyboardHeight = ZyEditorHelper.getKeyboardHeight();

        navBarThreshold = ZyEditorHelper.getNavigationHeight(context);
        //导航栏高度阈值额外放宽1dp
        navBarThreshold += Util.dipToPixel2(1);

        this.inMultiWindow = false;
        this.keyboardShown = false;

    }

    private int getKeyboardHeight() {
        // Multi-window mode always yields 0; otherwise this returns the height last saved to
        // ZyEditorHelper, which measureKeyboardHeight keeps up to date.
        if (isInMultiWindow2()) {
            return 0;
        }
        return ZyEditorHelper.getKeyboardHeight();
    }

    private void updateMultiWindow() {
        if (inMultiWindow == false) {//不在分屏模式，或者未得到回调，也要手动检测一次
            // The activity is polled only while the flag is false, so a true value set through
            // setInMultiWindow is never cleared here.
            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                this.inMultiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
            }
        }
    }

    private boolean isInMultiWindow2() {
        return this.inMultiWindow;
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSoftKeyboard(Context context) {
        super(context);
        init(context);
    }

    public interface KeyboardListener {
        void show(int h);

        void hide();
    }

    public void setUiListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void refreshKeyboardHeight() {
        // Re-checks multi-window state, then reapplies the saved height, or 0 in multi-window
        // mode.
        updateMultiWindow();
        applyKeyboardHeight(getKeyboardHeight());
    }

    /**
     * 分屏模式切换监听
     *
     * @param inMultiWindow 是否处于分屏模式
     */
    public void setInMultiWindow(boolean inMultiWindow) {
        this.inMultiWindow = inMultiWindow;
        if (inMultiWindow == true) {
            // On entry, the full-screen baseline is saved before the window shrinks.
            savedVisibleHeight = visibleHeight;
        }

        // The height is reapplied only while the view is visible: 0 in multi-window mode, the
        // saved keyboard height otherwise.
        if (getVisibility() == VISIBLE) {
            //切到分屏的瞬间，立即消除高度，隐藏
            applyKeyboardHeight(getKeyboardHeight());

        }

        if (inMultiWindow == false) {
            //切回全屏
            visibleHeight = savedVisibleHeight;
        }

    }

    public void suspend() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        // Listening stops so that layouts during suspension are not measured. The keyboard is
        // hidden only if the placeholder currently has height, which means it was open.
        pendingShow = true;
        removeLayoutListener();
        if (getLayoutParams().height > 0) {
            hideKeyboard();
        }
    }

    public void resume() {
        if (!pendingShow) {
            return;
        }
        // The navigation bar height is read again before listening resumes.
        updateNavBarHeight();
        int delay = 0;
        pendingShow = false;
        if (getVisibility() == VISIBLE && getLayoutParams().height > 0) {//已经显示了
            // If the placeholder still has height, the EditText is refocused and the keyboard
            // re-shown after 200 ms, and listening resumes at 500 ms, after that re-show.
            // Otherwise listening resumes on the next message-loop pass.
            delay = 500;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        editText.requestFocus();
                        showKeyboardFor();
                    }
                }
            }, 200);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                addLayoutListener();
            }
        }, delay);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening runs only while the view is attached; onDetachedFromWindow removes the
        // listener before detaching.
        addLayoutListener();
    }

    @Override
    public void onDetachedFromWindow() {
        removeLayoutListener();
        super.onDetachedFromWindow();
    }

    private void removeLayoutListener() {
        if (globalLayoutListener != null) {
            // Only a live observer can be modified, so removal is skipped for a dead one. The
            // reference is cleared either way, so addLayoutListener creates a fresh listener. API
            // 16 renamed the removal method.
            if (treeObserver != null && treeObserver.isAlive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    treeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
                } else {
                    treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
                }
            }
            globalLayoutListener = null;
        }
    }

    private void addLayoutListener() {
        //减少无效的set
        if ((treeObserver == null) || ((treeObserver != null) && (getViewTreeObserver() != treeObserver))) {
            // Moving to a new observer first detaches the listener from the old one.
            removeLayoutListener();
            treeObserver = getViewTreeObserver();
        }

        // A listener is added only when none is registered, so repeated calls never stack
        // listeners.
        if (globalLayoutListener == null) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    measureKeyboardHeight();
                }
            };
            treeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }

    }

    private void measureKeyboardHeight() {
        Rect r = new Rect();

        //这个矩形不包含navbar和非全屏时的statusbar
        getRootView().getWindowVisibleDisplayFrame(r);

        int screenHeight = getRootView().getHeight();

        // This is the height of the visible frame, not its bottom coordinate.
        int visibleBottom = r.bottom - r.top;

        //首次测量时以可见高度作为差值
        int heightDiff = visibleBottom;
        // The first pass only records a baseline: heightDiff is the whole visible height, and with
        // a screen of 2000 and a visible height of 1900 the 0.8 check below rejects it. Later
        // passes compare against the previous height, and the baseline moves before any filtering.
        if (visibleHeight == 0) {
            visibleHeight = visibleBottom;
        } else {
            heightDiff = visibleHeight - visibleBottom;
            visibleHeight = visibleBottom;
        }

        //heightDiff为负值，表示keyboard消失

        if (Math.abs(heightDiff) * 4 < screenHeight) {//高度变化不足屏幕的1/4时忽略
            return;
        }

        if (heightDiff > screenHeight * 0.8) {//高度变化过大时忽略
            return;
        }

        if (heightDiff > 0) {//显示键盘时才去测量高度
            // Trace: on a 2000 screen the visible height drops from 1900 to 1100, so the diff of
            // 800 passes both checks. 2000 minus 1100 gives 900; subtracting a 60 px status bar
            // and a 0 navigation bar gives 840.
            int keyboardHeight = screenHeight - visibleHeight;

            int statusBarHeight = 0;
            // The status bar is subtracted in every case except landscape with the reader's system
            // bar hidden; only the non-transparent portrait read is guarded against exceptions.
            if (ZyEditorHelper.isLandscape()) { //横屏
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                }
            } else { //竖屏

                if (this.context instanceof ActivityBase && ((ActivityBase) this.context).isTransparentStatusBarAble()) {//透明状态栏
                    statusBarHeight = PluginRely.getStatusBarHeight();
                } else {//非透明状态栏
                    try {
                        statusBarHeight = PluginRely.getStatusBarHeight();
                    } catch (Exception e) {
                        statusBarHeight = 0;
                    }
                }
            }
            //导航栏高度尚未获取时重新获取
            if (navBarHeight == 0) {
                updateNavBarHeight();
            }

            heightDiff = keyboardHeight - statusBarHeight - navBarHeight;
            // Only a changed height is saved and applied, so repeated layouts while the keyboard
            // stays open cause no relayout and no callbacks.
            boolean needApply = (heightDiff != this.keyboardHeight);
            if (needApply) {//键盘高度变化时才刷新
                this.keyboardHeight = heightDiff;

                //保存键盘高度
                ZyEditorHelper.setKeyboardHeight(this.keyboardHeight);

                // In multi-window mode this applies 0, even though the measured height was still
                // saved.
                applyKeyboardHeight(getKeyboardHeight());

            }
        } else {//隐藏键盘
            // Any negative jump that passes the size filters counts as the keyboard closing.
            applyKeyboardHeight(0);
        }
    }

    /**
     * 更新键盘所占高度和显示隐藏状态
     *
     * @param keyboardHeight 键盘高度，-1时只调整底部外边距
     */
    private void applyKeyboardHeight(int keyboardHeight) {
        // -1 sets a 400 dp bottom margin and leaves height, state and callbacks untouched; the
        // next real height resets a positive margin to 0.
        if (-1 == keyboardHeight) {
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }

        this.keyboardHeight = keyboardHeight;

        //只有高度发生变化时，才更新布局
        if (getLayoutParams().height != this.keyboardHeight) {
            getLayoutParams().height = this.keyboardHeight;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                if (marginLayoutParams.bottomMargin > 0) {
                    marginLayoutParams.bottomMargin = 0;
                }
            }
            requestLayout();
        }

        // hide and clearFocus run on every call with 0, even when the keyboard is already hidden,
        // while show fires only on the hidden-to-shown transition. A new nonzero height while
        // shown resizes the view without any callback.
        if (keyboardHeight == 0) {//隐藏，高度减小
            keyboardShown = false;
            if (listener != null) {
                listener.hide();
            }
            if (editText != null) {
                editText.clearFocus();
            }
        } else if (!keyboardShown) {//之前为隐藏
            keyboardShown = true;
            if (listener != null) {
                listener.show(this.keyboardHeight);
            }
        }
    }

    private void showKeyboardFor() {
        if (editText == null)
            return;
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Runtime errors from the input method are swallowed.
        try {
            if (inputMethodManager.showSoftInput(editText, 0) == false) {
                //失败时200ms后再试一次
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                }, 200);
            }
        } catch (RuntimeException ignore) {
        }
    }

    //重新获取导航栏高度，超过阈值时按0处理
    private void updateNavBarHeight() {
        // Reset first, so a failed read leaves 0.
        navBarHeight = 0;
        try {
            navBarHeight = Util.getNavigationBarHeight(getContext());
            if (navBarHeight > navBarThreshold) {
                navBarHeight = 0;
            }
        } catch(Exception e){
            //获取失败时避免崩溃
        }

    }

    public void setEditText(EditText editText) {
        // Target for focus, show and hide; every method that uses it does nothing while it is
        // null.
        this.editText = editText;
    }
}
