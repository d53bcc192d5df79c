/*
 * Base activity that screens in this package can extend. It overwrites fields named mResources,
 * mTheme, mClassLoader and mContext by name so that resources, theme, class loader and layout
 * inflater all resolve to the application instance. Key, touch, back, result and lifecycle calls
 * go first to a CoverFragmentManager stack of fragments, then to the platform, and are mirrored to
 * an optional plugin ILifeCycle loaded by class name. Shared state in APP (current activity,
 * orientation, multi-window flags, app lock timer) is kept up to date. The alert controller,
 * progress helper and dark progress dialog are created lazily and released in onDestroy. Reading
 * pages opt in through isReadingPage to a global-layout pass that shifts subclass-supplied top and
 * bottom views clear of the status and navigation bars.
 */
package com.torbedor.iReader.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mobstat.IIgnoreAutoEvent;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.QqShare;
import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.manager.TorbedorActivityManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginPathClassLoader;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginResources;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.read.edu.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import app.core.PageRouter;
import app.core.StatusBarHelper;
import app.core.NightShadowHost;
import app.core.MainTabs;

/**
 * Subclasses change behaviour through hooks such as beforeOnCreate, onHandleMessage,
 * getTopView/getBottomView, isReadingPage and isSupportNight. Most lifecycle overrides call super
 * first and then fan out to the fragment stack and plugin.
 */
@SuppressLint("Registered")
public abstract class ActivityBase extends ThemeFragmentActivity implements CoverFragmentManager.CoverFragmentManagerDelegate, GlobalObserver.NightChangeObserver, Handler.Callback, IToolbar, IIgnoreAutoEvent {

    private static final String TAG = "ActivityBase";

    /**
     * 30 * 1000 ms = 30 seconds; dealWithRefreshReadTime compares the time since
     * mStartOpenBookTime against it.
     */
    private static final long READ_TIME_REFRESH_WINDOW = 30 * 1000L;

	public WindowControl mControl;
	public AlertDialogController mAlertDialog;
	/**
	 * Key compared with message.obj for message what 122 in handleMessage. It is set by
	 * setDialogListener or setDialogParam and nulled once matched, so a matching message opens the
	 * book only once.
	 */
	public Object mDialogParam;
	public ListDialogHelper mListDialogHelper;
	/**
	 * Static, so it is shared by every instance; it is set to the wall clock in onCreate, onPause,
	 * onResume and onStop.
	 */
	public static long mCurrentTime;

    /**
     * Decided in onPostCreate; onNightChanged creates the overlay later only when this is true and
     * no overlay exists yet.
     */
    private boolean nightShadowEnabled;
    private NightShadowHost nightShadowView;
    /**
     * Plugin lifecycle mirror, one instance per activity; it stays null when the plugin is not
     * loaded or cannot be created.
     */
    private ILifeCycle lifeCycle;

	public Handler mHandler;
    /**
     * Provides the fallback handler that getHandler returns when the top fragment has none; it is
     * torn down in onDestroy.
     */
    private HandlerMessageHelper<ActivityBase> handlerMessageHelper = new HandlerMessageHelper<>(this, this, this);

    /**
     * Fragment stack that gets the first chance at input, back presses, results and lifecycle
     * calls in this class.
     */
    public CoverFragmentManager mFragmentManager = new CoverFragmentManager(this);

	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours.
	 */
	public static final long    SHOW_AD_INTERVAL     = 2 * 60 * 60 * 1000;
	/**
	 * Intent extra key; onCreate reads it into mIsDisableExitAnim and uses false when it is
	 * absent.
	 */
	public static final String  DISABLE_EXIT_ANIM    = "disable_exit_anim";

	private ProgressDialogHelper progressDialogHelper;
	
	/**
	 * True from onStop until the next onStart; onDestroy also resets it to false.
	 */
	public boolean mIsStoped;
	public boolean mIsScreenOn;
	public boolean mForceScreenOn;
	/**
	 * Subtracted from the configured light-up time in restScreenOn to get the delay before the
	 * keep-screen-on flag is cleared.
	 */
	public int mScreenTimeOut;
	/**
	 * Start of the current book opening; dealWithRefreshReadTime measures elapsed time from it.
	 */
	public long mStartOpenBookTime;
	public boolean mSetWriteSetting;
	/**
	 * Read from the "startShelef" extra in onCreate. When true, finish launches the bookshelf and
	 * onPostCreate makes the window opaque and turns gestures off.
	 */
	public boolean isNeedStartBookShelf;
	public boolean mIsDisableExitAnim;
	public ZYToolbar mToolbar;

	private ZYDialog darkProgressDialog;

    /**
     * Assigned only for reading pages. The global-layout listener returns at once while it is
     * null.
     */
    private ViewGroup decorView;
    private ViewTreeObserver decorViewTreeObserver;

	public static void adjustSoftInput(Activity activity){
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	public static void hideSoftInput(Activity activity){
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}	
	
	public static void hideTitleBar(Activity activity){
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * FLAG_FULLSCREEN goes through the attribute copy, while LAYOUT_NO_LIMITS goes through
	 * add/clearFlags, so both flags always switch together.
	 */
	public static void setFullScreen(Activity activity, boolean fullScreen) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (fullScreen) {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			window.setAttributes(params);
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			window.setAttributes(params);
			window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
	

	@Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
		// findViewById is overridden for android.R.id.content, so the view is added to the top
		// fragment's root view when one exists. That root must be a ViewGroup, or the cast throws.
		ViewGroup layrout = (ViewGroup) findViewById(android.R.id.content);
		layrout.addView(view,params);
	}
	
    /**
     * Returns true when it has shown a dialog. A missing card is checked before low free space, so
     * only one dialog appears; the dialog's footer exits the app.
     */
    public boolean alertSdcard() {
        if (!SDCARD.hasSdcard()) {
            APP.showDialog_OK_new(getResources().getString(R.string.no_sdcard),
                    getResources().getString(R.string.tip_sdcard_error), footerListener, true);
            return true;
        } else if (!SDCARD.hasFreeSpace()) {
            APP.showDialog_OK_new(getResources().getString(R.string.no_storage),
                    getResources().getString(R.string.storage_not_min_freeSpcae), footerListener,
                    true);
            return true;
        }
        return false;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Before super attaches the base context, its outer context is pointed at this activity
        // and its resources at the application's. mMyResources records that instance so getTheme
        // can detect a later change.
        Util.setField(newBase, "mOuterContext", this);
        Util.setField(newBase, "mResources", IreaderApplication.getInstance().getResources());
        mMyResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    /**
     * Any footer event on the storage dialogs exits the app, whatever eventId is.
     */
    private IDefaultFooterListener footerListener = new IDefaultFooterListener() {

        @Override
        public void onEvent(int eventId, Object object) {
            APP.onAppExit();
        }
    };

    /**
     * Does nothing while finishing and logs exceptions instead of throwing; the helper object is
     * kept.
     */
    public void cancelProgressDialog() {
        try {
            if (isFinishing())
                return;
            if (progressDialogHelper != null) {
                progressDialogHelper.cancel();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 在Activity启动时检查申请必要权限
     */
    public void checkNessaryPermisson() {
        // Only phone-state permissions that are not yet granted are requested.
        PermissionUtils.requestPermissions(
                PermissionUtils.filterUngrantedPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS));
    }

    public void closeWelcomeActivity(){
        if(APP.welcomeActivity != null) {
            // Runs 500 ms later and reads APP.welcomeActivity again inside the runnable, because
            // it may have been cleared meanwhile. Nulling it after finish makes later calls
            // no-ops.
            K12Rely.getHandler ().postDelayed ( new Runnable ( ) {
	            @Override
	            public void run() {
		            Activity activity = APP.welcomeActivity;
		            if (activity != null) {
			            activity.finish ();
			            APP.welcomeActivity = null;
		            }
	            }
            },500 );
        }
    }

    // 在Android N版本时，该方法才有效，旧版本不支持分屏
    public boolean customIsInMultiWindow() {
        LOG.I(TAG, "customIsInMultiWindow");
        // isInMultiWindowMode exists only from API 24, so older versions report false.
        if (Build.VERSION.SDK_INT >= 24) {
            LOG.I(TAG, "greater than API 24: " + isInMultiWindowMode());
            return isInMultiWindowMode();
        }
        return false;
    }

    /**
     * Clears APP.mNeedRefreshReadTime when the book was opened less than 30 s ago and otherwise
     * leaves the flag untouched. For example, opened 12,000 ms ago gives 12,000 < 30,000, so the
     * flag becomes false; opened 45,000 ms ago leaves it as it was.
     */
    public void dealWithRefreshReadTime() {
        long durationSinceOpen = System.currentTimeMillis() - mStartOpenBookTime;
        if (durationSinceOpen < READ_TIME_REFRESH_WINDOW) {
            APP.mNeedRefreshReadTime = false;
        }

    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The fragment stack sees the key first; the platform gets it only when the stack is
    	// absent or does not consume it.
    	return (getCoverFragmentManager()!=null&&getCoverFragmentManager().dispatchKeyEvent(event))||super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	return (getCoverFragmentManager()!=null&&getCoverFragmentManager().dispatchTouchEvent(event))||super.dispatchTouchEvent(event);
    }
    
    
    public void doScreenOrientation() {
        // A true mDisableBookShelfCoverFlow selects landscape; false selects portrait.
        if (ConfigMgr.getInstance().getGeneralConfig().mDisableBookShelfCoverFlow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    


   @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
		// Content lookups resolve to the top fragment's root view. This is what makes
		// addContentView add into the fragment rather than into the window's content frame.
		if (id==android.R.id.content&&getCoverFragmentManager()!=null&&getCoverFragmentManager().getTopFragment()!=null) {
			return (T) getCoverFragmentManager().getTopFragment().getView();
		}		
		
		if (getParent() != null) {
			return super.findViewById(id);
		} else {
			return super.findViewById(id);
		}
	}

	@Override
	public void finish() {
	    // The bookshelf is launched only when requested and the app is not exiting. The flag is
	    // cleared so a second finish call does not launch it again.
	    boolean startShelf = isNeedStartBookShelf && !TorbedorActivityManager.getInstance().isExitApp;
	    if(startShelf) {
	        startActivity(new Intent(ActivityBase.this, ActivityBookShelf.class));
	        isNeedStartBookShelf = false;
        }
		super.finish();
		// The transition override must follow super.finish to apply to this exit.
		if(startShelf) {
            Util.overridePendingTransition(ActivityBase.this, R.anim.push_right_in, R.anim.push_right_out);
        }

		// Matched by simple class name, so a subclass named SearchActivity anywhere gets the
		// push-right exit animation.
		if(getClass().getSimpleName().equals("SearchActivity")){
			Util.overridePendingTransition(ActivityBase.this, R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	/**
	 * Skips the bookshelf relaunch and animation logic in finish and suppresses the transition
	 * with 0, 0.
	 */
	public void finishWithoutAnimation(){
		super.finish();
		Util.overridePendingTransition(ActivityBase.this, 0, 0);
	}

	/**
	 * Created lazily. Its dismiss listener nulls the field, so the next call builds a fresh
	 * controller instead of reusing a dismissed one.
	 */
	public AlertDialogController getAlertDialogController() {
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialogController();
			mAlertDialog.setDismissListener(new IDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog, Object object) {
					mAlertDialog = null;
				}
			});
		}
		return mAlertDialog;
	}

    @Override
    public Context getApplicationContext() {
        // Always the application singleton, whatever base context was attached.
        return IreaderApplication.getInstance();
    }
	
	@Override
	public ClassLoader getClassLoader() {
		// The mClassLoader field lookup is cached per instance. The resolved flag separates "not
		// looked up yet" from "looked up and not found" (a null field).
		if (!classLoaderFieldResolved) {
			classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
			classLoaderFieldResolved = true;
		}
		// A null loader or one already equal to the application's leaves the base context
		// untouched through the labelled break. Otherwise the application loader is written in,
		// and reflection errors are swallowed; the application loader is returned in every case.
		field:if(classLoaderField != null){
			try{
				Object lder  = classLoaderField.get(getBaseContext());
				if(lder == null || lder == IreaderApplication.getInstance().getClassLoader()){
					break field;
				}
				classLoaderField.set(getBaseContext(), IreaderApplication.getInstance().getClassLoader());
			}	catch(Throwable e){
				
		}
		}
		return IreaderApplication.getInstance().getClassLoader();
	}

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }
    
	/**
	 * Null until a progress dialog has been built.
	 */
	public APP.ProgressDialogListener getDialogProgressListener() {
		return progressDialogHelper != null ? progressDialogHelper.getDialogListener() : null;
	}

	public Handler getHandler() {
		// The top fragment's handler wins when it has one, so messages sent through this activity
		// reach that fragment; otherwise the helper's handler is used.
		if (getCoverFragmentManager()!=null&&getCoverFragmentManager().getTopFragment()!=null&&getCoverFragmentManager().getTopFragment().getHandler()!=null) {
			return getCoverFragmentManager().getTopFragment().getHandler();
		}
        return handlerMessageHelper.getHandler();
    }

    // 拿到夜间模式下的阴影view
    public NightShadowHost getNightShadowView() {
        return nightShadowView;
    }

	/**
	 * Last application resources pushed into the base context; getTheme compares against it to
	 * detect a change.
	 */
	public Resources mMyResources = null;
	@Override
	public Resources getResources() {
		Resources resources = IreaderApplication.getInstance().getResources();
		// When the platform's view of resources has drifted from the application's, fields named
		// mResources are rewritten in both the base context and this activity.
		if (super.getResources()!=resources) {
			Util.setFieldAllClass(getBaseContext(), "mResources", resources);
			Util.setFieldAllClass(this, "mResources", resources);
		}

		// This is a consistency check. A PluginPathClassLoader paired with non-plugin Resources is
		// reported through CrashHandler with both class names, and the mismatched resources are
		// still returned.
		if(getClassLoader().getClass() == PluginPathClassLoader.class &&  resources.getClass() != PluginResources.class){
            String loaderClass = getClassLoader().getClass().getName();
            String localResources = resources.getClass().getName();
		     String msg = "getClassLoader().getClass().getName() is " + loaderClass
                     + "; localResources is " + localResources
                     + "; IreaderApplication.getInstance().mNowResources is "
                     + IreaderApplication.getNowResources()
                     + "; IreaderApplication.getInstance().getResources() is "
                     + IreaderApplication.getInstance().getResources();
            CrashHandler.throwCustomCrash(new Exception(msg));
        }

		return resources;
	}

    // 给沉浸式状态栏预留的方法，由子类重写
    public int getContentPaddingTop() {
        return 0;
    }

    public int getStatusBarBgColor() {
        return StatusBarHelper.getStatusBarCoverColor();
    }

    /**
     * Clears the global only when it still points here, so destroying an older activity cannot
     * unregister a newer current one.
     */
    private void clearCurrActivity() {
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

	@Override
	public Object getSystemService(String name) {
		// The platform's inflater has its mContext field set to this activity and is returned, so
		// views inflated through it get this activity as context.
		if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			LayoutInflater lay = (LayoutInflater) super.getSystemService(name);
			lay.cloneInContext(this);
			Util.setField(lay, "mContext", this);
			return lay;
		}
		return super.getSystemService(name);
	}

	@Override
	public Resources.Theme getTheme() {
		// Locked on this activity. When the application resources differ from mMyResources, they
		// are pushed into both contexts and the mTheme fields are nulled, so super.getTheme builds
		// the theme again from the new resources.
		synchronized (this) {
			Resources resources = IreaderApplication.getInstance().getResources();
			if(resources != null && mMyResources != resources){
				mMyResources = resources;
				Util.setFieldAllClass(getBaseContext(), "mResources", resources);
				Util.setFieldAllClass(getBaseContext(), "mTheme", null);
				Util.setFieldAllClass(this, "mResources", resources);
				Util.setField(this, "mTheme",null);
			}
			return super.getTheme();
		}
	}
	/**
	 * Cache for getClassLoader's reflective field lookup; see the resolved flag below.
	 */
	private Field classLoaderField = null;
	private boolean classLoaderFieldResolved = false;

	public WindowControl getWindowControl() {
		return mControl;
	}
	@Override
	public boolean handleMessage(Message message) {
		// A book whose download this screen's opening dialog waits for opens when it finishes.
		if (message.what == 122 && message.obj != null && message.obj.equals(mDialogParam)) {
			mDialogParam = null;
			// A book missing from the database is opened with book id 0.
			BookItem book = DBAdapter.getInstance().queryBook((String) message.obj);
			ChapDownloadManager.sendOpenBookMessage((String) message.obj, book == null ? 0 : book.mBookID);
		}
		// The subclass hook runs for every message, including what 122, and false is returned in
		// every case.
		onHandleMessage(message);
		return false;
	}

    /**
     * Dismisses only a showing dialog and nulls the field either way, so the next show builds a
     * new dialog; does nothing while finishing.
     */
    public void hideDarkProgressDialog() {
        try {
            if (isFinishing())
                return;
            if (darkProgressDialog != null && darkProgressDialog.isShowing()) {
                darkProgressDialog.dismiss();
            }
            darkProgressDialog = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Calls hide on the helper and keeps the helper for reuse, unlike onDestroy, which releases
     * it.
     */
    public void hideProgressDialog() {
        try {
            if (isFinishing())
                return;
            if (progressDialogHelper != null) {
                progressDialogHelper.hide();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void hideSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Hook read in onPostCreate and passed to the fragment manager's gesture switch.
     */
    public boolean isEnableGuesture() {
        return true;
    }

	@SuppressLint("SwitchIntDef")
	public boolean isScreenPortrait(){
		int ori = getRequestedOrientation();
		if (ori!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE&&ori!=ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			return true;}
		return false;
	}
	
	public boolean isShowDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return true;
		}
		return false;
	}
	
	public boolean isStoped() {
		return mIsStoped;
	}
	
    /**
     * Returns early once an instance exists and does nothing unless the named plugin is loaded.
     * The class is cached in FragmentClient so later activities skip loadClass, but each activity
     * gets its own instance.
     */
    private void loadLifeCyclePlugin() {

        if (lifeCycle != null) {
            return;
        }

            if (PluginManager.isLoaded("pluginwebdiff_k12common")) {
                try {

                    final String plugin = "com.torbedor.common.plugin.CommonPlugin";
                    Class cls = FragmentClient.getCacheClass(plugin);
                    if (cls == null) {
                        cls = IreaderApplication.getInstance().getClassLoader().loadClass(plugin);
                        FragmentClient.putCacheClass(plugin, cls);
                    }
                    lifeCycle = (ILifeCycle) cls.newInstance();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
    }

    /**
     * Built once with an empty message and cancelable true; later show and listener calls reuse
     * this helper.
     */
    private void ensureProgressDialog() {
		if (progressDialogHelper == null) {
			progressDialogHelper = new ProgressDialogHelper(this);
			progressDialogHelper.buildDialog("", true, null);
		}
	}

    private void initBottomStatusHeight() {
        try {
            // Zero means the height has not been measured yet. The value is static, so it is
            // measured once and then shared.
            if (IMenu.MENU_FOOT_HEI == 0) {
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Updates APP.isScreenPortrait only for the four explicit orientations; other requested values
     * leave it unchanged.
     */
    private void updateScreenPortraitState() {
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                APP.isScreenPortrait = false;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                APP.isScreenPortrait = true;
                break;
            default:
                break;
        }
    }

    public void initToolbar() {
        ToolbarHelper mToolbarHelper = new ToolbarHelper();
        // Returns early when the layout has no toolbar, so no theme view is added.
        mToolbar = mToolbarHelper.findToolbarInActivity(this, this);
        if (mToolbar == null) {
            return;
        }
        mToolbarHelper.attachToolbar(isTransparentStatusBarAble());
        if (isThemeToolbar()) {
            addThemeView(mToolbar);
        }
    }

    public boolean isDarkStatus() {
        return ThemeUtil.needAddStatusCover();
    }

	public boolean isDialogProgressShown() {
		return progressDialogHelper != null && progressDialogHelper.isDialogProgressShown();
	}

	public boolean isEnableImmersive() {
		// Immersive mode is always off in multi-window, whatever the reading config says.
		return APP.isInMultiWindowMode ? false : ConfigMgr.getInstance().getReadConfig().isImmersive();
	}

    //判断是否分屏
    public boolean isInMultiWindow() {
        boolean isInMultiWindow = false;
        if (Build.VERSION.SDK_INT >= 24) {
            isInMultiWindow = isInMultiWindowMode();
        }

        return isInMultiWindow;
    }


    /**
     * In multi-window, this activity is the bottom pane when its decor view starts below the
     * status bar. For example, a top y of 1200 with a 72 px status bar gives true, while a top y
     * of 0 gives false.
     */
    public boolean isInMultiWindowBottom() {
        boolean position = false;
        if(APP.isInMultiWindowMode) {
            int[] location = new int[2];
            getWindow().getDecorView().getLocationOnScreen(location);
            LOG.I("isInMultiWindowBottom", "isInMultiWindowBottom location[1]:" + location[1] + " getStatusBarHeight:" + Util.getStatusBarHeight());
            if (location[1] > Util.getStatusBarHeight()) {
                position = true;
            }
        }

        return position;
    }

	// 目前是否运行在后台 enable为true表示可用
   public void isRunInBackground(boolean enable) {

        // Skipped when app lock is disabled or the app is already locked. enable true, from
        // onStart and onResume, cancels the pending lock runnable. false, from onStop, schedules
        // it unless the app is still in the foreground, as when moving between its own activities.
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock || APP.appIsLock)
            return;
        if (enable) { // 打开应用时
            APP.removeAppLockRunnable();
        } else { // 关闭应用时
            if (Util.isAppOnForeground()) return;
            APP.addAppLockRunnable();
        }
    }

	public boolean isSupportNight(){
		return true;
	}

	public boolean isSupportStartShowAd(){
		return true;
	}

    public boolean isSupportTranslucentBar() {
        return true;
    }

	/**
	 * Final so subclasses override isSupportTranslucentBar instead. Any statusBarMode other than 1
	 * passes, and the two PDF activities are excluded by simple class name.
	 */
	public final boolean isTransparentStatusBarAble() {
        if (isSupportTranslucentBar()) {
            if (StatusBarHelper.statusBarMode <= 0 || StatusBarHelper.statusBarMode >= 2) {
                if (getClass().getSimpleName().equals("ActivityPDFCrop") || getClass().getSimpleName().equals("ActivityPDF2")) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Also resets mIsScreenOn, so restScreenOn knows to set the flag again.
     */
    public void offScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsScreenOn = false;
    }
	
	/**
	 * mForceScreenOn is checked when the runnable runs, not when it is posted, so forcing the
	 * screen on later still stops the flag from being cleared.
	 */
	public Runnable mOffScreenRunnable = new Runnable() {
	    @Override
	    public void run() {
		    if (!mForceScreenOn){
			    offScreenOn();
		    }
	    }
    };

    // 阅读页中让底部和顶部的view跟随导航栏、状态栏偏移
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (decorView == null) {
                return;
            }
            // The navigation bar background view that the decor view adds; it is null when the
            // window has none.
            View navigationBar = decorView.findViewById(android.R.id.navigationBarBackground);
            ArrayList<View> bottomViews = getBottomView();
            if (navigationBar != null && bottomViews != null) {
                for (int i = 0; i < bottomViews.size(); i++) {
                    View bottomView = bottomViews.get(i);
                    if (bottomView != null) {
                        int bottom = bottomView.getBottom();
                        Rect frameOffsets = null;
                        try {
                            // mFrameOffsets is read only up to API 28. A failed read is logged and
                            // leaves it null, which selects the navigation bar top below.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                frameOffsets = (Rect) Util.getField(decorView, "mFrameOffsets");
                            }
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                        // Target is the decor bottom when the frame's bottom offset is zero or the
                        // bar is hidden, otherwise the bar top, and never below the view's parent
                        // bottom. For example, a bar top of 2214 with the view and parent bottom
                        // at 2340 moves the view by 2214 - 2340 = -126.
                        int target = Math.min((frameOffsets != null && frameOffsets.bottom == 0)
                                        || navigationBar.getVisibility() != View.VISIBLE
                                        ? decorView.getBottom() : navigationBar.getTop(),
                                ((View) bottomView.getParent()).getBottom());
                        // Zero values mean the view or target is not laid out yet, so no offset is
                        // applied. After one shift the bottom equals the target, so later passes
                        // compute a delta of 0.
                        if (bottom != 0 && target != 0) {
                            bottomView.offsetTopAndBottom(target - bottom);
                        }
                    }
                }
            }
            View statusBar = decorView.findViewById(android.R.id.statusBarBackground);
            ArrayList<View> topViews = getTopView();
            // Each top view is pushed down to at least the status bar bottom. For example, a bar
            // bottom of 72 and a view top of 0 shift it by +72, while a top of 100 gives max(72,
            // 100) - 100 = 0.
            if (statusBar != null && statusBar.getVisibility() == View.VISIBLE && topViews != null) {
                Rect rect = new Rect();
                for (int i = 0; i < topViews.size(); i++) {
                    View topView = topViews.get(i);
                    if (topView != null) {
                        topView.getGlobalVisibleRect(rect);
                        int top = rect.top;
                        topView.offsetTopAndBottom(Math.max(statusBar.getBottom(), top) - top);
                    }
                }
            }
            // Subclass hook called on every layout pass, even when no views were shifted.
            onGlobalLayoutChanged(decorView);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registers this activity as current first, so dialogs shown while results are handled
        // attach here.
        setCurrAcvitity();
        // Request code 4096 with RESULT_OK asks ReadOrderDispatcher to retry its pending download,
        // except in the TXT browser.
        if (requestCode == 4096 && resultCode == Activity.RESULT_OK && !(this instanceof Activity_BookBrowser_TXT)) {
            ReadOrderDispatcher.getInstance().retryPendingDownload();
        }
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onActivityResult(requestCode, resultCode, data);
        }

        // Result is also passed to the current share handler when it is a QqShare, before super.
        if (Share.getInstance().getmBase() != null && Share.getInstance().getmBase() instanceof QqShare) {
            ((QqShare) Share.getInstance().getmBase()).handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The method is looked up once per process on the decor view parent's class. When found it
        // is called with true on each attach, and invocation errors are ignored.
        if (Build.VERSION.SDK_INT > 18) {
            if (!sDrawDuringAnimatingResolved) {
                sSetDrawDuringAnimatingMethod = Util.getMethod(getWindow().getDecorView()
                        .getParent().getClass(), "setDrawDuringWindowsAnimating", boolean.class);
                sDrawDuringAnimatingResolved = true;
            }
            if (sSetDrawDuringAnimatingMethod != null) {
                try {
                    sSetDrawDuringAnimatingMethod.invoke(getWindow().getDecorView().getParent(), true);
                } catch (Throwable e) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment stack handles back first; exceptions from the platform's back handling are
        // logged instead of crashing.
        if ((getCoverFragmentManager() != null && getCoverFragmentManager().onBackPress())) {
            return;
        }
        try{
        	super.onBackPressed();
        }catch (Exception e){
        	LOG.e(e);
        }
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG.I("ActivityBase", "onConfigurationChanged");
        if (getCoverFragmentManager() != null) {
            // Walks from count - 1 down to 0, passing each index to getFragmentByLastIndex.
            for (int i = getCoverFragmentManager().getFragmentCount() - 1; i >= 0; i--) {
                BaseFragment fragment = getCoverFragmentManager().getFragmentByLastIndex(i);
                if (fragment != null) {
                    fragment.onConfigurationChanged(newConfig);
                }
            }
        }
        super.onConfigurationChanged(newConfig);
        // The bottom-pane flag is recomputed 200 ms after the change, on the handler getHandler
        // returns.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APP.isInMultiWindowBottom = isInMultiWindowBottom();
            }
        }, 200L);

        // Open dialogs are dismissed through tryDismissDialog whenever multi-window is active.
        if (APP.isInMultiWindowMode) {
            tryDismissDialog();
        }
        //记录屏幕方向
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                APP.isScreenPortrait = false;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                APP.isScreenPortrait = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait before super.onCreate, except on API 26, where no
        // orientation is requested here.
        if (!Util.isTabletDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        //恢复堆栈
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && savedInstanceState != null){
            // State is being restored into a process where APP is not initialised and no activity
            // is current. The launcher intent is started in a cleared new task, this activity
            // finishes through super.finish, skipping the bookshelf logic, and the process is
            // killed before any other setup runs.
            if(!APP.isInited() && APP.getCurrActivity() == null) {
	            PackageManager localPackageManager = getPackageManager ();
	            Intent intent = localPackageManager.getLaunchIntentForPackage (getPackageName ());
	            if(intent != null) {
		            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity (intent);
		            super.finish ();
		            Process.killProcess (Process.myPid ());
		            return;
	            }
            }
        }
        // Reading pages get a black navigation bar from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isReadingPage()){
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        // Created here; restScreenOn returns early and onDestroy skips the timer cleanup while it
        // is still null.
        mHandler = new Handler();
        setCurrAcvitity();
        
        // APP data is initialised unless the saved state carries isWelcomeActivity set to true.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("isWelcomeActivity")) {
            APP.initAPPData();
        }
        // ActivityPDFCrop is left out by simple class name; onDestroy unregisters in every case.
        if (!getClass().getSimpleName().equals("ActivityPDFCrop")) {
            //夜间模式监听
            GlobalObserver.getInstance().registerNightChangeObserver(this);
        }
        mCurrentTime = System.currentTimeMillis();
        // Subclass setup runs after super.onCreate and APP initialisation but before the status
        // bar setup, which can read overridden getContentPaddingTop and getStatusBarBgColor.
        beforeOnCreate();
        if (isTransparentStatusBarAble()) {
            StatusBarHelper.setupStatusBar(this,getContentPaddingTop(), getStatusBarBgColor());
            StatusBarHelper.setStatusBarDarkMode(this,isDarkStatus());
        }
        try {
            mIsDisableExitAnim = getIntent().getBooleanExtra(DISABLE_EXIT_ANIM, false);
        } catch (Throwable e) {
            LOG.e(e);
        }
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            try {
                // Any exception while reading the extra finishes the activity.
                isNeedStartBookShelf = bundle.getBoolean("startShelef", false);
            } catch (Exception e1){
                finish();
            }
        }
        // First attempt to load the plugin; if it fails, onStart and onResume retry and replay the
        // missed callbacks.
        loadLifeCyclePlugin();
        if (lifeCycle != null) {
            lifeCycle.onCreate(this);
        }

        // The layout listener is attached only for reading pages and removed in onDestroy while
        // its observer is alive.
        if(isReadingPage()){
            decorView = (ViewGroup)getWindow().getDecorView();
            decorViewTreeObserver = decorView.getViewTreeObserver();
            if(decorViewTreeObserver != null){
                decorViewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
            }
        }

        // Registered with TorbedorActivityManager and removed again at the end of onDestroy.
        TorbedorActivityManager.getInstance().addActivity(this);
    }

    @Override
    public void onDestroy() {
        // Teardown runs after super.onDestroy: fragments first, then dialogs, handler helper,
        // night observer, current-activity slot, plugin and layout listener.
        super.onDestroy();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onDestroy();
        }
        mIsStoped = false;
        if (progressDialogHelper != null) {
            progressDialogHelper.release();
        }
        progressDialogHelper = null;

        if (darkProgressDialog != null) {
            try {
                if (darkProgressDialog.isShowing())
                    darkProgressDialog.dismiss();
            } catch (Exception e) {
                LOG.e(e);
            }
            darkProgressDialog = null;
        }

		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
        handlerMessageHelper.onDestroy();
        //取消夜间模式监听
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        clearCurrActivity();
        if (lifeCycle != null) {
            lifeCycle.onDestory(this);
        }

        if(isReadingPage()){
            if(decorViewTreeObserver != null && decorViewTreeObserver.isAlive()){
                decorViewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }

        // Clears the keep-screen-on flag and drops the off-screen timer and every other queued
        // callback or message on mHandler.
        if (mHandler != null) {
	        offScreenOn();
	        mHandler.removeCallbacks(mOffScreenRunnable);
	        mHandler.removeCallbacksAndMessages(null);
        }
        TorbedorActivityManager.getInstance().removeActivity(this);
    }
	
	public void onGotoNetSeting() {
        APP.showDialog(APP.getString(R.string.no_net),
                APP.getString(R.string.tip_net_error_setting),
                R.array.gps_setting_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventIndex, Object obj) {
                        // Only footer index 11 opens the wireless settings; other indexes just
                        // close the dialog.
                        if (11 == eventIndex) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                }, null);
    }
	
	public void onGotoSettingWifi() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
        Util.overridePendingTransition(ActivityBase.this, R.anim.push_left_in, R.anim.push_left_out);
	}

	public void onGotoSettingWireless() {
	    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
        Util.overridePendingTransition(ActivityBase.this, R.anim.push_left_in, R.anim.push_left_out);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return (getCoverFragmentManager()!=null&&getCoverFragmentManager().onKeyDown(keyCode, event))||super
	            .onKeyDown(keyCode, event);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return (getCoverFragmentManager()!=null&&getCoverFragmentManager().onKeyUp(keyCode, event))||super
	            .onKeyUp (keyCode, event);
	}
	  // 拆分屏幕
    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        LOG.I("ActivityBase", "onMultiWindowModeChanged isInMultiWindowMode:" + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (isInMultiWindowMode) {
            APP.showToast(R.string.may_not_work_in_split_window);
        }
        APP.isInMultiWindowMode = isInMultiWindowMode;
        APP.isInMultiWindowBottom = isInMultiWindowBottom();
        onCustomMultiWindowChanged(isInMultiWindowMode);
        getCoverFragmentManager().onMultiWindowModeChanged(isInMultiWindowMode);
    }


    // 在自己的页面处理窗口切换事件
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {}


    @Override
	public boolean onToolMenuItemClick(MenuItem item) {
		return false;
	}

    public void onGlobalLayoutChanged(View decorView) {
    }

    /**
     * 子类在此添加toolbar item对象，这些toolbar item将组成titlebar上的menu，或dropdown menu上的menu。
     */
    @Override
    public void assembleToolbar() {
    }

    /**
     * 在onCreate()中调用。
     * 各个子类重写此方法，在方法内读取Intent传入的参数，进行各种初始化的操作。
     */
    public void beforeOnCreate() {}

    // 子类重写此方法，传入要跟随底部导航栏偏移的view(主要用于适配全面屏)
    public ArrayList<View> getBottomView() {
        return null;
    }

    // 跟上面的方法一样
    public ArrayList<View> getTopView() {
        return null;
    }


    // 是否为阅读页，子类可重写
    public boolean isReadingPage(){
        return false;
    }

    public boolean isAppLockPage(){
        return false;
    }

    public boolean isTXT() {
        return false;
    }

    /**
     * 是否需要本地的toolbar主题
     */
    public boolean isThemeToolbar() {
       return true;
    }

    @Override
    public void onNavigationClick(View view) {
        finish();
    }

   // 简单分发，交给子类去实现
    public void onHandleMessage(Message msg) {}

    @Override
    public void onNightChanged() {
        // Adds the overlay lazily when it is enabled but was not created in onPostCreate; an
        // existing overlay is left as it is.
        if (nightShadowEnabled && nightShadowView == null) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            nightShadowView = new NightShadowFrameLayout(getApplicationContext());
            decorView.addView((View) nightShadowView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mFragmentManager != null) {
                mFragmentManager.setNightView((View) nightShadowView);
            }
        }
    }

    @Override
	public void onPause() {
		// The screen filter service is told this window is no longer active, but only for
		// activities without a parent.
		super.onPause();
		if (getCoverFragmentManager() != null) {
			getCoverFragmentManager().onPause();
		}
		if (getParent() == null) {
            ScreenFilterService.startWithUpdate(this, false);
        }
		mCurrentTime = System.currentTimeMillis();
        if (lifeCycle != null) {
            lifeCycle.onPause(this);
        }
	}
	
	@Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // Runs after the layout is set, so findToolbarInActivity can locate the toolbar.
        initToolbar();
		// Only activities without a parent drive the fragment stack's post-create step and gesture
		// setting.
		if (getParent() == null) {
			mFragmentManager.onPostCreate();
			mFragmentManager.setGuestureEnable(isEnableGuesture());
		}
        // A pending bookshelf relaunch makes the window opaque and turns off gestures, overriding
        // the setting just applied.
        if (isNeedStartBookShelf) {
            Util.convertActivityFromTranslucent(this);
            setGuestureEnable(false);
        }
        
        // The night overlay is enabled only for top-level, non-floating, non-reading windows that
        // support night mode, excluding ActivityPDF2 by simple class name.
        if (getParent() == null && isSupportNight() && !getClass().getSimpleName().equals("ActivityPDF2") && !isReadingPage() && !getWindow().isFloating()) {
            nightShadowEnabled = true;
        } else {
            nightShadowEnabled = false;
        }
        if (nightShadowEnabled) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            nightShadowView = new NightShadowFrameLayout(this);
            decorView.addView((View) nightShadowView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mFragmentManager.setNightView((View) nightShadowView);
        }
    }


    @Override
	public void onRestart() {
		super.onRestart();
        // APP data is initialised again each time the activity restarts from the stopped state.
        APP.initAPPData();
	}

	@Override
	public void onResume() {
	    super .onResume ();
	    LOG.D ( "curActivity","onResume：" + getClass().getSimpleName ());
	    setCurrAcvitity ();
	    if (getCoverFragmentManager () != null) {
		    getCoverFragmentManager ().onResume ();
	    }
	    if (getParent () == null) {
		    ScreenFilterService.startWithUpdate ( this,true );
	    }

	    // Path setup is refreshed on every resume.
	    PATH.init ();

	    initBottomStatusHeight ();

	    isRunInBackground ( true );

	    mCurrentTime = System.currentTimeMillis ();

	    // The re-download prompt shows only on the bookshelf tab of MainTabFragment. In any other
	    // state, the pending re-download item is discarded without a prompt.
	    BaseFragment baseFragment = getCoverFragmentManager ( ).getTopFragment ( );
	    //判断是否需要弹出重新下载窗口
	    if (baseFragment != null && baseFragment instanceof MainTabFragment && MainTabs.isBookShelfTab ( )) {

		    final BookItem reDownloadBook = APP.getReDownloadBookItem ( );

		    if (reDownloadBook != null) {
			    String fileName = FILE.getNameNoPostfix ( reDownloadBook.mFile );
			    APP.showDialog ( APP.getString ( R.string.re_download ),
				    fileName + APP.getString ( R.string.re_download_tip ), new IDefaultFooterListener ( ) {
					    @Override
					    public void onEvent(int eventIndex, Object obj) {
						    // Index 11 confirms. With no network (net type -1) only a toast
						    // appears; otherwise the book is deleted, message 10110 is sent and
						    // the online detail URL for its id opens. The item is cleared after
						    // any footer event.
						    boolean confirm = (eventIndex == 11);
						    if (confirm) {
							    if (Device.getNetType ( ) == -1) {
								    APP.showToast ( APP.getString ( R.string.no_net ) );
							    } else {
								    AbstractBook.deleteBook2 ( reDownloadBook );
								    APP.sendEmptyMessage ( 10110 );
								    String url = URL.URL_BOOK_ONLINE_DETAIL + reDownloadBook.mBookID;
								    PageRouter.openUrl ( ActivityBase.this , url , null );
							    }
						    }
						    APP.setReDownloadBookItem ( null );
					    }
				    }, null );
		    }
	    } else {
		    APP.setReDownloadBookItem ( null );
	    }
	    // Redraws the night overlay on resume; errors are ignored.
	    try {
		    View view = (View) getNightShadowView ();
		    if (view != null) {
			    view.invalidate ();
		    }
	    } catch (Throwable e) {
	    }
	    // When the plugin loads only now, onCreate, onStart and onResume are replayed so it still
	    // sees the full sequence.
	    if (lifeCycle != null) {
		    lifeCycle.onResume ( this );
	    } else {
		    loadLifeCyclePlugin ();
		    if (lifeCycle != null) {
			    lifeCycle.onCreate ( this );
			    lifeCycle.onStart ( this );
			    lifeCycle.onResume ( this );
		    }
	    }
	    // One layout pass runs on resume; it returns at once on non-reading pages because
	    // decorView is null.
	    if (null != globalLayoutListener) {
		    globalLayoutListener.onGlobalLayout ();
	    }
    }

	@Override
	public void onStart() {
		super.onStart();
		if (getCoverFragmentManager()!=null) {
			getCoverFragmentManager().onStart();
		}
        // Redirects to the lock screen when the app is locked and locking is enabled, unless
        // APP.isWeixinOpen is set or this is the lock page; the start is posted to the handler
        // rather than run inline.
        if (APP.appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock
                && !APP.isWeixinOpen && !isAppLockPage()) {//加锁且开锁状态（非微信打开状态），跳转验证锁预览页面
            getHandler().post(new Runnable() {
                       @Override
                       public void run() {
                           Intent intent = new Intent(ActivityBase.this, AppLockActivity.class);
                           startActivity(intent);
                           Util.overridePendingTransition(ActivityBase.this, 0, 0);
                       }
                   });
        }
        mIsStoped = false;
		if (getParent() == null) {
			ScreenFilterService.startWithUpdate(this,true);
		}
		isRunInBackground(true);
		if (lifeCycle != null) {
			lifeCycle.onStart(this);
		}  else {
			loadLifeCyclePlugin();
			if (lifeCycle != null) {
				lifeCycle.onCreate(this);
				lifeCycle.onStart(this);
			}
		}
		// Records the requested orientation globally on each start.
		updateScreenPortraitState();
	}

    @Override
    public void onThemeChanged(boolean recreate) {
        super.onThemeChanged(recreate);
        // The status bar icon mode is set again after a theme change, from isDarkStatus.
        StatusBarHelper.setStatusBarDarkMode(this,isDarkStatus());
    }

	@Override
	public void onStop() {
		super.onStop();
		if (getCoverFragmentManager()!=null) {
			getCoverFragmentManager().onStop();
		}
		if (getParent() == null) {
			ScreenFilterService.startWithUpdate(this,false);
		}
		// The lock runnable is scheduled before mIsStoped becomes true.
		isRunInBackground(false);
		mIsStoped = true;
		mCurrentTime = System.currentTimeMillis();
        if (lifeCycle != null) {
            lifeCycle.onStop(this);
        }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Closes the welcome activity once another screen, not the bookshelf, gains focus and the
        // welcome helper reports its warning shown.
        if (hasFocus && !(this instanceof ActivityBookShelf)
                && WelcomeDialogHelper.isNetWarnOrShown()) {
            closeWelcomeActivity();
        }
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            APP.isInMultiWindowMode = customIsInMultiWindow();
            APP.isInMultiWindowBottom = isInMultiWindowBottom();
            // The subclass multi-window hook runs on the first focus gain per process, guarded by
            // APP.isMultiWindowModeInit.
            if (!APP.isMultiWindowModeInit) {
                onCustomMultiWindowChanged(customIsInMultiWindow());
                APP.isMultiWindowModeInit = true;
            }
        }
    }

    // 判断是否有虚拟导航栏
    public boolean phoneHasNav() {
        // Compares the content view's far edge with the real display size. For example, a portrait
        // height of 2340 with the content ending at 2214 differs, so the result is true; landscape
        // compares the right edge with the width.
        boolean hasNav = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View content = getWindow().getDecorView().findViewById(android.R.id.content);
            if (content == null) {
                // Without a content view yet, DeviceInfor decides.
                return DeviceInfor.hasNavigationBar(this);
            }
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);
            int[] location = new int[2];
            content.getLocationOnScreen(location);
            if (isScreenPortrait() ? location[1] + content.getBottom() != realSize.y
                    : location[0] + content.getRight() != realSize.x) {
                hasNav = true;
            }
        }
        return hasNav;
    }

    /**
     * Unlike onCreate, the dark icon mode is forced to true instead of asking isDarkStatus.
     */
    public void resetStatusBar() {
        if (isTransparentStatusBarAble()) {
            StatusBarHelper.setupStatusBar(this, getContentPaddingTop(), getStatusBarBgColor());
            StatusBarHelper.setStatusBarDarkMode(this,true);
        }

    }

    /**
     * Cached per process by onAttachedToWindow; the resolved flag records that the lookup was done
     * even when it found nothing.
     */
    private static Method sSetDrawDuringAnimatingMethod;
	private static boolean sDrawDuringAnimatingResolved = false;

    public void restScreenOn() {
	    if (mHandler == null)
		    return;
	    if (mForceScreenOn)
		    return;
	    // Minutes are converted to ms. For example, 5 minutes gives 300,000 ms; with
	    // mScreenTimeOut at 60,000 the flag is cleared 240,000 ms later.
	    int screenOffTime = ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime * 60 * 1000;
	    // Any pending timer is removed first, so at most one off-screen runnable is queued.
	    mHandler.removeCallbacks(mOffScreenRunnable);

	    // A zero setting, or a timeout at or above the setting, clears the keep-screen-on flag at
	    // once.
	    if ((screenOffTime == 0) || (screenOffTime - mScreenTimeOut) <= 0) {
		    offScreenOn();
	    } else {
		    if (!mIsScreenOn)
			    setScreenOn();
		    mHandler.postDelayed(mOffScreenRunnable, screenOffTime - mScreenTimeOut);
	    }
    }

	public void sendMessage(int what, Object obj) {
		if (getHandler()!=null) {
			// Goes through getHandler, so the top fragment's handler receives the message when it
			// has one; nothing is sent when there is no handler.
			Message msg = getHandler().obtainMessage();
			msg.what = what;
			msg.obj = obj;
			getHandler().sendMessage(msg);
		}
	}

    public void setBrightnessToConfig() {
        Window win = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        float brightness;
        boolean autoBrightness;
        // Night and day modes keep separate brightness and auto settings.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
        } else {
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;

        }
        if (autoBrightness) {
            // -1 is the window value that means follow the system brightness.
            brightness = -1.0f;
        } else {
            // Manual brightness is floored at 0.03; for example, a stored 0.01 becomes 0.03.
            if (brightness < 0.03f) {
                brightness = 0.03f;
            }

        }
        params.screenBrightness = brightness;
        win.setAttributes(params);
    }

    public void setBrightnessToSystem() {
        Window win = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // -1 releases the window override so the system brightness applies.
        float brightness = -1;
        params.screenBrightness = brightness;
        win.setAttributes(params);
    }

	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	
	public void setCurrAcvitity() {
		/**
		 * 非界面跳转，等非activit发出的弹窗 交由activity管理
		 */
		if(getParent() == null){
			// Only activities without a parent become the current activity, but every caller gets
			// a WindowControl.
			APP.setCurrActivity(this);
		}
		setWindowControl();
	}

	/**
	 * 注意：只管理不能异步操作的Dialog,如alert,必须给alert绑定对应的activity.
	 * @param listener
	 * @param param
	 */
	public void setDialogEventListener(IDefaultFooterListener listener, Object param) {
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialogController();
			mAlertDialog.setDismissListener(new IDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog, Object object) {
					if(mAlertDialog != null) {
						mAlertDialog.dismiss();
						mAlertDialog= null;
					}
				}
			});
		}
		mAlertDialog.setParamObj(param);
		mAlertDialog.setListenerResult(listener);
	}

	
	public void setDialogEventListener(IDefaultFooterListener listener, Object param, DialogInterface.OnKeyListener onKeyListener) {
		setDialogEventListener(listener, param);
		// Relies on the overload above having created mAlertDialog.
		mAlertDialog.setOnKeyListener(onKeyListener);
	}

	public void setDialogListener(final APP.ProgressDialogListener listener, final Object param) {
		// mDialogParam is set at once on the calling thread, while the listener is attached later
		// on the UI thread.
		mDialogParam = param;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ensureProgressDialog();
				if (progressDialogHelper != null) { //非空校验
					progressDialogHelper.setDialogListener(listener, param);
				}
			}
		});
	}
	
	public void setDialogParam(Object param) {
		mDialogParam = param;
	}

	public void setGuestureEnable(boolean enable) {
			mFragmentManager.setGuestureEnable(enable);
	}
	
    public static void setScreenHorizontal(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setScreenOn() {
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    mIsScreenOn = true;
    }

    public static void setScreenVertical(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	public void setWindowControl() {
		// Created once and kept for the activity's lifetime.
		if (mControl == null) {
			mControl = new WindowControl(this);
		}
	}

	public void showDarkProgressDialog() {
        showDarkProgressDialog(null, true);
	}

    public void showDarkProgressDialog(final String msg){
        showDarkProgressDialog(msg, true);
    }

	public void showDarkProgressDialog(final String msg, final boolean cancelAble) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isFinishing())
						return;
					// A new dialog is built when none exists or the previous one is not showing;
					// otherwise only its text changes. A null or empty msg shows the default tip.
					if (darkProgressDialog == null || !darkProgressDialog.isShowing()) {
						ViewGroup updateView = (ViewGroup) LayoutInflater.from(ActivityBase.this).inflate(R.layout.dialog_progress_bar_dark, null);
						TextView progressText = (TextView) updateView.findViewById(R.id.dialog_progress_bar_dark_text);
						if (progressText != null) {
							progressText.setText(msg != null && !msg.isEmpty() ? msg : getString(R.string.dealing_tip));
						}
						// The 80 dp square is converted to pixels; for example, at density 3 it is
						// 240 px.
						int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
						darkProgressDialog = ZYDialog.newDialog(ActivityBase.this)
								.setTheme(R.style.DialogFullScreen)
								.setGravity(Gravity.CENTER)
								.setUseAnimation(false)
								.setWindowWidth(dialogWidth)
								.setWindowHeight(dialogWidth)
								.setBackgroundResource(android.R.color.transparent)
								.setRadius(getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius))
								.setCanceledOnTouchOutside(false)
								.setCancelable(cancelAble)
								.setRootView(updateView)
								.create();
						darkProgressDialog.show();
					} else {
						TextView progressText = (TextView) darkProgressDialog.findViewById(R.id.dialog_progress_bar_dark_text);
						if (progressText != null) {
							progressText.setText(msg != null && !msg.isEmpty() ? msg : getString(R.string.dealing_tip));
						}
					}
				} catch (Throwable e) {
					LOG.e(e);
				}
			}
		});
	}

    public void showProgressDialog(final String msg){
        showProgressDialog(msg, true);
    }

	public void showProgressDialog(final String msg, final boolean cancelAble) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Builds the shared helper on first use; errors are logged, not thrown.
					ensureProgressDialog();
					if (progressDialogHelper != null) {
						progressDialogHelper.show(msg, cancelAble);
					}
				} catch (Throwable e) {
					LOG.e(e);
				}
			}
		});
	}

	public void showProgressDialog(final String msg, final APP.ProgressDialogListener listener, final Object param) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Already on the UI thread, so the nested runOnUiThread calls run inline in order:
				// the listener is attached before the dialog shows.
				setDialogListener(listener, param);
				showProgressDialog(msg);
			}
		});
	}

	public void showProgressDialog(final String msg, final APP.ProgressDialogListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same ordering as above, with a null param.
				setDialogListener(listener, null);
				showProgressDialog(msg);
			}
		});
	}

    public void showSystemSettingConfimAlert() {
        ResolveInfo resolveInfo = null;
        try {
            Intent intent = new Intent();
            // From API 23 the intent targets the write-settings page for this package; when no
            // activity resolves it, no dialog is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                intent.setAction(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            }
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            resolveInfo = getPackageManager().resolveActivity(intent, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }

        if (null == resolveInfo) {//设备找不到授权页面
            return;
        }
        APP.showDialog(getString(R.string.zz_tip_msg_permission_write_setting), APP.getString(R.string.zz_tip_msg_permission_request_write_setting),
                R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int index, Object objMsg) {

                        // Index 11 opens the write-settings screen; other indexes do nothing.
                        if (index == 11) {
                            PermissionUtils.openWriteSettings();
                        }

                    }
                }, null);


    }

    public void showSystemStatusBar() {
	    // Sets the flag that hideSystemStatusBar clears.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
	
    @Override
    public void startActivity(Intent intent) {
        try {
			// Explicit intents without the skip extra are mapped to a page URL through PageRouter,
			// with request code -1. The platform start runs only when the router does not open the
			// page.
			if (intent.getComponent() != null &&  !intent.getBooleanExtra("BUNDLE_KEY_SKIP_START_ACTIVITY", false)) {
				String plug = PageRouter.pageUrl(intent.getComponent().getClassName());
				boolean isOpen = PageRouter.openUrlWithNewActivity(this, plug, intent.getExtras(), -1, false);
				if (!isOpen) {
					super.startActivity(intent);
				}
			} else {
				super.startActivity(intent);
			}
		} catch (Throwable throwable) {
			LOG.e(throwable);
		}

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
			if (intent.getComponent() != null && !intent.getBooleanExtra("BUNDLE_KEY_SKIP_START_ACTIVITY", false)) {
				String plug = PageRouter.pageUrl(intent.getComponent().getClassName());
				// Same routing as startActivity, but requestCode is passed so the routed page can
				// deliver a result.
				boolean isOpen = PageRouter.openUrlWithNewActivity(this, plug, intent.getExtras(), requestCode, false);
				if (!isOpen) {
					super.startActivityForResult(intent, requestCode);
				}
			} else {
				super.startActivityForResult(intent, requestCode);
			}
        } catch (Throwable throwable) {
			LOG.e(throwable);
		}
    }

    /**
     * 尝试关闭当前对话框
     */
    public void tryDismissDialog() {
        if (mAlertDialog != null) {
            // Fires the negative-button callback so the alert's listener sees a cancel, then asks
            // the list dialog helper to close its dialog.
            mAlertDialog.callBackNegativeClick();
        }
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

}
