/*
 * Wires a fragment's lifecycle to three optional parties: a presenter, a HandlerMessageHelper, and
 * an ILifeCycle object loaded from a plugin. Dialogs and status queries are passed to the host
 * ActivityBase. When a CoverFragmentManager is set, finishing and starting activities for a result
 * go through it; otherwise the standard fragment paths are used. Messages go to the presenter
 * first and then to a weakly held parent callback. The toolbar and the night-mode observer are set
 * up once the view exists.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentHostCallback;

import com.baidu.mobstat.StatService;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.PhoneTimeTipDialog;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.base.ThemeFragment;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;

import java.lang.ref.WeakReference;

/**
 * P is the presenter type given through setPresenter; every lifecycle hook checks it for null, so
 * a fragment without a presenter still works.
 */
public class BaseFragment<P extends FragmentPresenter> extends ThemeFragment
        implements Handler.Callback, BaseView<P>, GlobalObserver.NightChangeObserver, IToolbar {
    /**
     * Standard activity result: operation canceled.
     */
    public static final int RESULT_CANCELED = 0;

    /**
     * Stays null while the plugin is not loaded or could not be instantiated; each hook retries
     * loading, and onDestroy sets it back to null.
     */
    private ILifeCycle lifeCycle;
    public P mPresenter;
    public WindowControl mControl;
    public ListDialogHelper mListDialogHelper;
    public FloatViewGroup mFloatView;
    public ZyEditorView mEditorView;

    /**
     * Uses the host ActivityBase's handler when there is one; a null fragment, a detached fragment
     * or a different activity type each get a new main-looper Handler instead.
     */
    public static Handler getSafeHandler(BaseFragment fragment) {
        if (fragment == null) {
            return new Handler(Looper.getMainLooper());
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return new Handler(Looper.getMainLooper());
        }
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).getHandler();
        }
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Works only when the named plugin is loaded. The Class object is cached in FragmentClient, so
     * later loads skip the class loader, but every call made while lifeCycle is null builds a new
     * instance. Any Throwable (missing class, failed cast or constructor) is logged and leaves
     * lifeCycle null.
     */
    private void loadLifeCycle() {
        if (lifeCycle == null) {
            if (PluginManager.isLoaded("pluginwebdiff_k12common")) {
                try {
                    Class<?> aClass = FragmentClient.getCacheClass("com.torbedor.common.plugin.CommonPlugin");
                    if (aClass == null) {
                        aClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.common.plugin.CommonPlugin");
                        FragmentClient.putCacheClass("com.torbedor.common.plugin.CommonPlugin", aClass);
                    }
                    lifeCycle = (ILifeCycle) aClass.newInstance();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * This and the other dialog and status helpers below cast getActivity() to ActivityBase, so
     * they need the fragment attached to an ActivityBase host.
     */
    public void showProgressDialog(String msg, final APP.ProgressDialogListener listener,
                                   final Object obj) {
        ActivityBase activity = (ActivityBase) getActivity();
        activity.showProgressDialog(msg, listener, obj);
    }

    public void showProgressDialog(String msg, boolean canCancel) {
        ActivityBase activity = (ActivityBase) getActivity();
        activity.showProgressDialog(msg, canCancel);
    }

    /**
     * No message, and the dialog can be cancelled.
     */
    public void showDarkProgressDialog() {
        showDarkProgressDialog(null, true);
    }

    public void showDarkProgressDialog(String msg, boolean canCancel) {
        ((ActivityBase) getActivity()).showDarkProgressDialog(msg, canCancel);
    }

    public void showDarkProgressDialog(String msg) {
        showDarkProgressDialog(msg, true);
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, true);
    }

    public void hideProgressDialog() {
        ActivityBase activity = (ActivityBase) getActivity();
        activity.hideProgressDialog();
    }

    public void hideDarkProgressDialog() {
        ((ActivityBase) getActivity()).hideDarkProgressDialog();
    }

    public boolean isShowDialog() {
        return ((ActivityBase) getActivity()).isShowDialog();
    }

    public boolean isStoped() {
        return ((ActivityBase) getActivity()).isStoped();
    }

    /**
     * Keys are passed to the window control only while its menu is shown; the result is always
     * false, so the event keeps propagating.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mControl != null && mControl.hasShowMenu()) {
            mControl.dispathKey(event);
        }
        return false;
    }

    /**
     * Gestures are allowed only when the subclass uses no custom animation in either direction; a
     * subclass that returns a non-zero enter animation turns them off.
     */
    public boolean enableGesture() {
        return onCreateAnimation(true) == 0 && onCreateAnimation(false) == 0;
    }

    public int onCreateAnimation(boolean enter) {
        return 0;
    }

    /**
     * Called from setIsAnimating with the new flag, which is forwarded to the audio entry
     * animation.
     */
    public void onAnimation(boolean enter) {
        AudioPlayEntryUtils.updateAnimation(enter);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onBackPress() {
        return false;
    }

    private CoverFragmentManager coverManager;

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    public View findViewById(int resid) {
        return getView() != null ? getView().findViewById(resid) : null;
    }

    /**
     * A null activity falls back to the current activity, and a missing current handler falls back
     * to the application handler. The host callback is injected before super.onAttach runs. After
     * that, the activity becomes the parent message callback if it implements Handler.Callback,
     * mHelper is created only if absent, and immersive is copied from the activity, which must be
     * an ActivityBase.
     */
    @Override
    public void onAttach(Activity activity) {
        if (activity == null) {
            activity = APP.getCurrActivity();
        }

        Handler handler = APP.getCurrHandler();
        if (handler == null) {
            handler = IreaderApplication.getInstance().getHandler();
        }

        // The host callback reports no host object and uses 0 for window animations.
        FragmentHostCallback callback = new FragmentHostCallback<Object>(activity, handler, 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        };

        // Inject the host callback into this fragment and its child manager via reflection
        Util.setField(BaseFragment.this, "mHost", callback);
        Util.setFragmentManagerViewModel(getChildFragmentManager());

        Util.setField(getChildFragmentManager(), "mHost", callback);

        super.onAttach(activity);
        if (activity instanceof Handler.Callback) {
            parentCallback = new WeakReference<>((Handler.Callback) activity);
        }
        if (mPresenter != null) {
            mPresenter.onAttach(activity);
        }

        if (mHelper == null) {
            mHelper = onCreateHandlerMessager();
        }
        immersive = ((ActivityBase) activity).isTransparentStatusBarAble();
    }

    /**
     * The page-start event is sent only when WelcomeDialogHelper.isNetWarnEnabled() is true. Its
     * key is the class name plus getPageFeatureKey(); with the default "" it is the class name
     * alone, and onDestroy ends the page under the same key.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            String pagename = this.getClass().getName();
            StatService.onPageStart(APP.getAppContext(), pagename + getPageFeatureKey());
        }
    }

    public HandlerMessageHelper mHelper = null;

    /**
     * The context is the cover manager's context when one is set, else the activity; this fragment
     * is passed for both of the last two arguments.
     */
    public HandlerMessageHelper onCreateHandlerMessager() {
        return new HandlerMessageHelper(coverManager == null ? getActivity() : (Activity) coverManager.getContext(), this, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (APP.isInMultiWindowMode) {
            tryDismissDialog();
        }
        if (null != mEditorView) mEditorView.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on mHelper having been created in onAttach or onActivityCreated.
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebuilt unconditionally so the helper uses the cover manager's context if the manager
        // was set after onAttach.
        mHelper = onCreateHandlerMessager();
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    public void tryDismissDialog() {
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (null != mEditorView) mEditorView.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onNavigationClick(View v) {
        finish();
    }

    /**
     * Order: toolbar, then night observer, then presenter, then plugin. The observer is registered
     * only when the root is a NightShadowFrameLayout, while onDestroy unregisters it in every
     * case.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isUseToolbar()) {
            // 创建标题栏
            initToolbar(getView());
        }
        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
            GlobalObserver.getInstance().registerNightChangeObserver(this);
        }
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
        loadLifeCycle();
        if (lifeCycle != null) {
            lifeCycle.onCreate(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    private WeakReference<Handler.Callback> parentCallback;

    /**
     * The presenter gets the first chance. If it returns false, the message goes to the parent
     * callback set in onAttach or setParentCallbak, as long as that object is still reachable;
     * otherwise the result is false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (mPresenter != null) {
            if (mPresenter.handleMessage(msg)) {
                return true;
            }
        }

        if (parentCallback != null && parentCallback.get() != null) {
            return parentCallback.get().handleMessage(msg);
        }
        return false;
    }

    /**
     * The window control is created here if needed.
     */
    public void onResume() {
        super.onResume();
        LOG.D("curFragment", "onResume：" + this.getClass().getSimpleName());
        AccountLoginBase.showLoginIfNeeded();
        mHelper.onResume();
        PhoneTimeTipDialog.showIfEligible(this);
        if (mPresenter != null) {
            mPresenter.onResume();
        }
        setWindowControl();
        AccountLoginBase.showLoginIfNeeded();
        AudioPlayEntryUtils.updateAnimation(false);

        if (null != mEditorView) mEditorView.onResume();
        // When the plugin lifecycle was not available earlier, a successful late load replays
        // onCreate, onStart and onResume, so the plugin still sees the full sequence.
        if (lifeCycle != null) {
            lifeCycle.onResume(this);
        } else {
            loadLifeCycle();
            if (lifeCycle != null) {
                lifeCycle.onCreate(this);
                lifeCycle.onStart(this);
                lifeCycle.onResume(this);
            }
        }
    }

    /**
     * Same late-load replay as onResume, stopping at onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mPresenter != null) {
            mPresenter.onStart();
        }
        if (lifeCycle != null) {
            lifeCycle.onStart(this);
        } else {
            loadLifeCycle();
            if (lifeCycle != null) {
                lifeCycle.onCreate(this);
                lifeCycle.onStart(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scrolling of the float view is stopped while the fragment is paused.
        if (null != mFloatView) mFloatView.setScrolling(false);
        mHelper.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
        if (null != mEditorView) mEditorView.onPause();
        if (lifeCycle != null) {
            lifeCycle.onPause(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
        if (lifeCycle != null) {
            lifeCycle.onStop(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    /**
     * Also tears down the helper, the presenter (including its UI) and the plugin lifecycle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);

        mHelper.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
            mPresenter.destroyUI();
        }
        if (lifeCycle != null) {
            lifeCycle.onDestory(this);
            lifeCycle = null;
        }
        // mControl is kept for 1500 ms after destruction and is then cleared on the application
        // handler.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mControl = null;
            }
        }, 1500);
        // Ends the page-statistics entry opened in onCreate, using the same class name plus
        // feature key.
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            String pagename = this.getClass().getName();
            StatService.onPageEnd(APP.getAppContext(), pagename + getPageFeatureKey());
        }
        APP.watch(this);
    }

    public void onDetach() {
        super.onDetach();
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
    }


    /**
     * True only when the view exists and View.isShown() holds, meaning it is attached and it and
     * all its ancestors are visible; any Throwable is logged and reported as false.
     */
    public boolean isShowing() {
        try {
            return getView() != null && getView().isShown();
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }

    private boolean animating = false;

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Keeps the flag and the onAnimation side effect together; the method is final so subclasses
     * cannot skip either.
     */
    public final void setIsAnimating(boolean isAnimating) {
        this.animating = isAnimating;
        onAnimation(isAnimating);
    }

    public void onSmoothScrollToTop() {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The menu key opens this fragment's menu only when a window control exists and no menu is
     * already shown; every other key falls through to false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (mControl != null && !mControl.hasShowMenu()) {
                    return onMenuOpened();
                }
                break;
        }

        return false;
    }

    public boolean onMenuOpened() {
        return false;
    }

    @Override
    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    public String getKey() {
        return null;
    }

    /**
     * Defaults to getKey(), which returns null unless overridden.
     */
    @VersionCode(720)
    public String getFragmentKey() {
        return getKey();
    }

    public boolean canRecyle() {
        return true;
    }

    /**
     * Before mHelper exists, falls back to the application handler.
     */
    public Handler getHandler() {
        return mHelper != null ? mHelper.getHandler() : IreaderApplication.getInstance().getHandler();
    }

    public void setParentCallbak(Handler.Callback callback) {
        parentCallback = new WeakReference<>(callback);
    }

    /**
     * Does nothing without a cover manager. The removal with animation is posted to the UI thread,
     * so it runs after the current call returns.
     */
    public void finish() {
        if (getCoverFragmentManager() == null) {
            return;
        }
        if (getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getCoverFragmentManager().finishFragmentWithAnimation(BaseFragment.this);
                }
            });
        }
    }

    /**
     * Same as finish, but asks the cover manager for removal without animation and has no handler
     * check.
     */
    public void finishWithoutAnimation() {
        if (getCoverFragmentManager() == null) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getCoverFragmentManager().finishFragment(BaseFragment.this);
            }
        });
    }

    /**
     * Activity-style result state: canceled, request 0 and no data until a setter changes them.
     */
    public int resultCode = RESULT_CANCELED;
    public int requestCode = 0;
    public Intent resultData = null;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Clears any earlier data; locking on this keeps the code and the data consistent with the
     * two-argument version.
     */
    public final void setResult(int resultCode) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = null;
        }
    }

    /**
     * Unlike setResult, this does not lock and leaves resultData untouched.
     */
    public void setResultCode(int value) {
        resultCode = value;
    }

    public final void setResult(int resultCode, Intent resultData) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getResultData() {
        return resultData;
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent resultData) {

    }


    /**
     * Routed through the cover manager when one is set. Any Exception, such as
     * ActivityNotFoundException, is logged and not rethrown.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (coverManager != null) {
                coverManager.startActivityForResult(BaseFragment.this, intent, requestCode);
                return;
            }
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    /**
     * True if the host activity is finishing, or is destroyed on API 17 and above. Otherwise, or
     * if those checks throw, it falls back to the flag set by setIsFinishing.
     */
    public boolean isFinishing() {
        try {
            if (getActivity() != null) {
                boolean activityFinishing = getActivity().isFinishing();
                if (activityFinishing) {
                    return activityFinishing;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return finishing;
    }

    private boolean finishing = false;

    public void setIsFinishing(boolean isFinishing) {
        finishing = isFinishing;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return coverManager;
    }

    public void setCoverFragmentManager(CoverFragmentManager manager) {
        this.coverManager = manager;
    }

    public void replaceFragment(BaseFragment targetFragment, BaseFragment newFragment) {

    }

    /**
     * Created lazily and reused; onResume calls this on every resume.
     */
    public void setWindowControl() {
        if (mControl == null) {
            mControl = new WindowControl(BaseFragment.this);
        }
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    public boolean needsetFitsSystemWindows() {
        return true;
    }

    public boolean hasWebView() {
        return false;
    }

    public boolean hasSurfaceView() {
        return false;
    }

    /**
     * Starts true and is replaced in onAttach by the host's transparent-status-bar setting;
     * initToolbar passes it on.
     */
    private boolean immersive = true;

    public boolean getIsImmersive() {
        return immersive;
    }

    public int getInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    public boolean isTranslucentStatus() {
        return false;
    }

    /**
     * When hosted by a cover manager, the status bar mode is refreshed from ThemeUtil after each
     * theme change.
     */
    @Override
    public void onThemeChanged(boolean isNightMode) {
        super.onThemeChanged(isNightMode);
        if (coverManager != null) {
            coverManager.setStatusBarMode(ThemeUtil.needAddStatusCover());
        }
    }

    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onNightChanged() {
        if (getView() != null) {
            boolean isNightShadow = getView() instanceof NightShadowFrameLayout;
        }
    }

    public boolean onToolMenuItemClick(MenuItem menu) {
        return false;
    }

    public boolean isUseToolbar() {
        return true;
    }

    public ZYToolbar mToolbar;

    /**
     * Returns without changes when no toolbar is found under root. Otherwise the toolbar is
     * attached using the immersive flag and registered as a theme view so it follows theme
     * changes.
     */
    public void initToolbar(View root) {
        ToolbarHelper toolbarHelper = new ToolbarHelper();

        mToolbar = toolbarHelper.findToolbarInView(this, root);
        if (mToolbar == null) {
            return;
        }
        toolbarHelper.attachToolbar(getIsImmersive());
        addThemeView(mToolbar);
    }

    @Override
    public void assembleToolbar() {

    }

    /**
     * Suffix added to the statistics page name in onCreate and onDestroy; the default "" adds
     * nothing.
     */
    public String getPageFeatureKey() {
        return "";
    }

    public int mFloatOffset = 0;

    @VersionCode(770)
    public boolean enableScrollRight() {
        return true;
    }
}
