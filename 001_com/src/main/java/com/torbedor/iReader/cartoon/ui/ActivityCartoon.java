package com.torbedor.iReader.cartoon.ui;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataPage;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonDrmRequester;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.HeadTaskManager;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleDrawableHelper;
import com.torbedor.iReader.cartoon.danmu.controller.DanmuController;
import com.torbedor.iReader.cartoon.danmu.ui.DanmuDragView;
import com.torbedor.iReader.cartoon.danmu.ui.DanmuEditView;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanMuCountView;
import com.torbedor.iReader.cartoon.view.DanMuSwitchView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.duration.DurationManager;
import com.torbedor.iReader.duration.DurationUtil;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.manager.ReadCacheManager;
import com.torbedor.iReader.read.ui.ReadSnapshotDialog;
import com.torbedor.iReader.read.ui.RestMindUnlockDialog;
import com.torbedor.iReader.read.ui.ReadMoreMenuHelper;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.DisplayCutoutHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowCartoonReadMore;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.read.edu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.AutoOrderFeeManager;
import app.core.BookNotes;
import app.core.CartoonChapterList;
import app.core.CartoonDownloadEvent;
import app.core.CartoonOpenMode;
import app.core.CartoonPageRef;
import app.core.ChapterPageAdapter;
import app.core.ChargeResponse;
import app.core.DeleteCallback;
import app.core.DurationRecorder;
import app.core.EmuiUtil;
import app.core.FlagStore;
import app.core.GiftEventReporter;
import app.core.LifecycleCallback;
import app.core.OpenModeManager;
import app.core.PageEventTracker;
import app.core.PageRouter;
import app.core.ParentPhoneLoader;
import app.core.PayMessageHandler;
import app.core.PushHelper;
import app.core.ReadDurationEvent;
import app.core.Refreshable;
import app.core.StatusBarHelper;
import app.core.StringCallback;
import app.core.StringUtil;

/**
 * The activity passes itself to showSale on sale views and to setDanmuContentCommitCallback on the
 * read menu, and registers itself with Account and Watcher in onCreate, so the overrides further
 * down are reached from those objects.
 */
public class ActivityCartoon extends CartoonDownloadBaseActivity implements Refreshable, CartoonSaleView.SaleListener,
        StringCallback, IAccountChangeCallback, IWatched {

    // Landscape side detected for notch screens
    private static final int ORIENTATION_LEFT = 1;

    /**
     * Stored in mLandscapeSide when the device is in landscape with rotation 270; adjustForCutout
     * then adds padding to the read menu window for this side.
     */
    private static final int ORIENTATION_RIGHT = 2;

    private static final int ORIENTATION_REVERSE = 3;

    // Last time the tail over-scroll opened the book tail page
    private static long sLastOverScrollTime = -1L;

    /**
     * Static, so other code can read it through getIsShowToastMsgHeadFail; every chapter-load
     * message (910012, 910017, 910018) sets it back to true, and it is cleared only when request
     * 8451 or 28672 returns RESULT_OK (-1).
     */
    private static boolean sIsShowToastMsgHeadFail = true;

    public static final int READ_TYPE_PAGE = 1;

    public static final int READ_TYPE_LIST = 2;

    /**
     * List-mode adapter, created lazily by switchReadMode; like mPagerAdapter, it is also the
     * CartoonChapterList that onChapterLoaded inserts pages into and that getAdapterDataControler
     * hands out in list mode.
     */
    private ChapterPageAdapter mListAdapter;

    /**
     * Set by the Pre and Next buttons of the read-menu progress bar and cleared when that menu
     * closes; while it is set, a neighbouring chapter loaded with a special open type is jumped to
     * (refresh type 1) instead of keeping the reader on the current page.
     */
    private boolean mIsMenuJump;

    private NightShadowFrameLayout mNightShadowFrame;

    /**
     * Night state mirrored from the read config each time the read menu opens, flipped by
     * toggleNightMode and passed on to the menu's night check box.
     */
    private boolean mIsNight;

    /**
     * Danmu on/off switch: initViews sets it from the config and the saved key_danmu_switch flag,
     * and toggleDanmu flips and persists it; while it is false, showDanmuEditor keeps the editor
     * hidden.
     */
    private boolean mIsDanmuOpen;

    private boolean mLastChapterRequested;

    /**
     * Set once the head of the book is on screen, either by onFirstChapterReached or by loading
     * chapter 1 into an empty list; it enables the overscroll-top toast and makes the head
     * insertion happen only once. openBook clears it.
     */
    private boolean mIsFirstChapterShown;

    /**
     * Set once the tail placeholder has been appended or the Next button ran past the last
     * chapter; it enables the overscroll-bottom tail page and the end-of-list toast. openBook
     * clears it.
     */
    private boolean mIsLastChapterShown;

    /**
     * Ensures the cloud-progress lookup runs only on the first 910008 message of this activity
     * instance.
     */
    private boolean mCloudProgressChecked;

    /**
     * True when AutoOrderFeeManager reported fee info during onResume; canAddToBookshelf then
     * hides the add-to-bookshelf entry. onCreate and finishReading reset it.
     */
    private boolean mHasFeeInfo;

    /**
     * Set by every brightness slider change and consumed when the read-more window closes, so one
     * change_brightness click event is sent per open window however often the slider moved.
     */
    private boolean mBrightnessChanged;

    /**
     * Screen mode of the book, taken from the first loaded chapter or the saved open mode;
     * CartoonHelper uses it with mReadMode and the current orientation to decide between pager and
     * list and which styles are supported.
     */
    private int mScreenMode;

    /**
     * Read mode the chapter data declares, kept apart from mReadMode so switchScreenOrientation
     * and onChapterLoaded can fall back to it when no saved open mode applies.
     */
    private int mDefaultReadMode;

    /**
     * System screen-off timeout, read again on every onResume and after a successful unlock.
     */
    private int mScreenOffTimeout;

    private ConfigChanger mConfigChanger;

    private CartoonBook mCartoonBook;

    private WindowCartoonRead mWindowCartoonRead;

    /**
     * Chapters loaded so far, keyed by chapter id; the Pre/Next buttons use it to choose between a
     * jump within loaded data (refreshAdapter) and reopening at that chapter (openBook). openBook,
     * through resetAdapters, empties it.
     */
    private SparseArray<CartoonChapter> mChapters;

    private SystemBarTintManager mSystemBarTintManager;

    /**
     * Null whenever no receiver is registered; registerTimeReceiver only registers when it is
     * null, and unregisterTimeReceiver always nulls it.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Network label for the info view, refreshed in onResume and on message 910026;
     * updateNetworkInfo shows an offline label instead when the current chapter exists on disk.
     */
    private String mNetworkType;

    /**
     * Set when the VIP page is opened or returns (request 8472); onResume consumes it once to
     * clear fee flags and reload the current chapter.
     */
    private boolean mFromVipPage;

    private boolean mAddedToBookshelf;

    /**
     * Makes the play-button exposure event fire only once per activity, however often the read
     * menu is rebuilt.
     */
    private boolean mPlayBtnExposed;

    /**
     * The open read-more window, or null; its onClosed listener clears it. showDanmuEditor and
     * showDanmuGuide check it before showing anything.
     */
    private WindowBase mWindowReadMore;
    /**
     * Read and replaced only through the static getUnlockDialog and setUnlockDialog helpers below.
     */
    private RestMindUnlockDialog mUnlockDialog;

    /**
     * Last fee/sale response, taken from AutoOrderFeeManager on message 600; while it is non-null,
     * showDanmuGuide does nothing and the read menu skips its danmu input guide, and its book name
     * fills the info view when no page is current.
     */
    private ChargeResponse mChargeResponse;

    /**
     * Created in onCreate only on notch screens; it stays enabled only while the screen is in
     * landscape (onConfigurationChanged, onResume, onPause) and keeps mLandscapeSide current.
     */
    private OrientationEventListener mOrientationListener;

    /**
     * Display cached on first use by getScreenRotationOnPhone.
     */
    private Display mDisplay;

    /**
     * Reading-duration recorder; onCreate creates it with mReadDurationEvent, and onNewIntent
     * replaces both when a different book is opened. Both receive the same chapter, start, pause
     * and stop calls.
     */
    private DurationRecorder mDurationRecorder;

    private ReadDurationEvent mReadDurationEvent;

    /**
     * When this dialog is showing, any key-down closes it and clears its snapshot instead of
     * reaching the reader.
     */
    private ReadSnapshotDialog mSnapshotDialog;

    private View mRootView;

    private DanmuEditView mDanmuEditView;

    /**
     * Looked up lazily by switchReadMode, which also wires its hierarchy and overscroll listeners
     * the first time.
     */
    private CartoonViewPager mViewPager;

    /**
     * True between onResume and onPause; showDanmuEditor will not show the editor while it is
     * false and schedules another attempt instead.
     */
    private boolean mIsResumed;

    private CartoonListView mListView;

    // Loading / error view
    private CartoonPageView mLoadingView;

    /**
     * Time onCreate finished opening the book; trackEnterRead reports the time from here to the
     * first page shown.
     */
    private long mEnterTime;

    // Page view currently showing the sale layout
    private CartoonPageView mSaleView;

    private CartoonInfoView mInfoView;

    private DanMuCountView mDanmuCountView;

    private DanmuDragView mDanmuDragView;

    private DanmuController mDanmuController;

    /**
     * Last scroll state reported by the list view's scroll listener.
     */
    private int mScrollState;

    private DanMuSwitchView mDanmuSwitchView;

    private CartoonPagerAdaper mPagerAdapter;

    /**
     * Makes the page-load error toast (message 910016) appear once per activity; it is never set
     * back to true.
     */
    private boolean mShowPageLoadError = true;

    private boolean mBrightnessReported = false;

    /**
     * Stays -1 until the first chapter load picks a mode; onChapterLoaded falls back to
     * mDefaultReadMode if it is still -1 after switching views.
     */
    private int mReadMode = -1;

    /**
     * Page views register on it through PageHierarchyListener; TRUE lets their loading animations
     * run and FALSE pauses them, sent on pause, resume and scroll-state changes.
     */
    private CartoonObservable mLoadingAnimObservable = new CartoonObservable();

    /**
     * Blocks a second fee dialog while one is up; it is cleared when the dialog returns a result,
     * when a payment or login page returns, on the VIP reload in onResume, and by chapter-load
     * messages 910017 and 910018.
     */
    private boolean mFeeDialogShowing = false;

    /**
     * Passed to showSaleView as parseNext by message 600: when true, the sale goes on the page
     * view currently on screen instead of the chapter's placeholder page. It is cleared after one
     * use and whenever the fee flags reset.
     */
    private boolean mShowSaleOnCurrent = false;

    /**
     * -1 until the side is known; ORIENTATION_LEFT or ORIENTATION_RIGHT otherwise, set by
     * adjustForCutout from the display rotation and by the orientation listener.
     */
    private int mLandscapeSide = -1;

    /**
     * trackEnterRead reports only once per activity instance, whether it is reached from the first
     * chapter load or the fee page.
     */
    private boolean mEnterReported = false;

    /**
     * Set by onBackPressed so trackReadContent reports exit type 2 instead of 1; cleared after
     * reporting.
     */
    private boolean mBackPressed = false;

    /**
     * Page index last passed to onPageShown; updateChapterInfo calls onPageShown only when the new
     * page's index differs from it.
     */
    private int mLastPageIndex = -1;

    /**
     * Shared by the pager and the list, so overscroll at either end behaves the same in both read
     * modes.
     */
    private LifecycleCallback mOverScrollListener = new LifecycleCallback() {
        @Override
        public void onOverScrollTop() {
            if (mIsFirstChapterShown) {
                APP.showToast(R.string.tip_already_first_chapter);
            }
        }

        @Override
        public void onOverScrollBottom() {
            // The 500 ms window keeps a single fling from opening the tail page repeatedly: after
            // an open at t=1000, an overscroll at 1300 is ignored and one at 1600 opens it again.
            // With the starting value -1, the difference is far above 500, so the first overscroll
            // always passes.
            long now = System.currentTimeMillis();
            if (mIsLastChapterShown
                    && !(now - sLastOverScrollTime > 0L && now - sLastOverScrollTime < 500L)) {
                openBookTail();
                sLastOverScrollTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * Given to both adapters and the loading view so their retry actions reach CartoonBook.
     */
    private CartoonPageView.OnReloadListener mReloadListener = new CartoonPageView.OnReloadListener() {
        @Override
        public void reloadChapter(int chapterId) {
            // Net type -1 only triggers a warning toast; the reload is still attempted so a
            // recovered connection works without another tap.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            loadChapter(chapterId, 11);
        }

        @Override
        public void reloadPage(CartoonChapter.Page page) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // Any load in flight is cancelled first so the retried page request is not queued
            // behind it.
            mCartoonBook.cancelLoading();
            mCartoonBook.requestPaint(page, 11);
        }
    };

    /**
     * Handles message 412: arg1 holds the chapter id, obj optional dialog text, and the
     * KEY_DRM_STATUS extra the DRM status (0 when the message has no data). Nothing is shown while
     * the activity is finishing, another fee dialog is open, or the reader has already moved to
     * another chapter.
     */
    private void showFeeDialog(Message message) {
        if (isFinishing()) {
            return;
        }
        if (mFeeDialogShowing) {
            return;
        }
        int chapterId = message.arg1;
        if (mCartoonBook.chapterIndex != chapterId) {
            return;
        }
        mFeeDialogShowing = true;
        Object obj = message.obj;
        String cancelStr = "";
        String text = obj != null ? obj.toString() : "";
        // Empty or null text falls back to the generic cartoon_fee_page message.
        String content = StringUtil.isEmpty(text) ? getString(R.string.cartoon_fee_page) : text;
        int drmStatus = message.getData() != null ? message.getData().getInt("KEY_DRM_STATUS") : 0;
        final int status = drmStatus;
        // Any result closes the dialog state and refreshes the danmu count; only result type 11
        // acts, closing the reader for status 3 and opening the VIP page otherwise.
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object o) {
                mDanmuController.refreshDanmuCountVisibility();
                mFeeDialogShowing = false;
                if (type == 11) {
                    if (3 == status) {
                        finish();
                    } else {
                        openVipPage();
                    }
                }
            }
        });
        String okString;
        // Status 3 gets a single button (empty cancel text, single-button label); every other
        // status gets a cancel button and a VIP button.
        if (drmStatus == 3) {
            okString = getString(R.string.drm_error_dialog_single_btn);
        } else {
            cancelStr = getString(R.string.btn_cancel);
            okString = getString(R.string.drm_error_dialog_neutral_vip);
        }
        getAlertDialogController().showDialog(this, content, getString(R.string.ask_tital), cancelStr, "", okString,
                true, false);
    }

    /**
     * With parseNext, the sale goes on the page view currently on screen (the pager's current view
     * or the list's first visible child). Otherwise, the children are scanned from last to first
     * for the placeholder page of response.chapterId, updating the chapter info for each page
     * passed, and the first match carries the sale. If there is no read-mode view or it has no
     * children, the full-screen loading view carries the sale.
     */
    private void showSaleView(ChargeResponse response, boolean parseNext) {
        ViewGroup group = getReadModeView();
        if (group != null) {
            if (parseNext) {
                if (group instanceof CartoonViewPager) {
                    showSaleOnView(response, mPagerAdapter.getCurrentPageView(mViewPager));
                } else if (group instanceof CartoonListView) {
                    showSaleOnView(response,
                            (CartoonPageView) mListView.getChildAt(mListView.getFirstVisiblePosition()));
                }
            } else {
                int count = group.getChildCount();
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView view = (CartoonPageView) group.getChildAt(i);
                        CartoonChapter.Page page = (CartoonChapter.Page) view.getTag(R.id.tag_key);
                        updateChapterInfo(page);
                        if (!parseNext && CartoonUtil.isSentinelPage(page) && response != null
                                && view.getChapterId() == response.chapterId) {
                            view.showSale(response, this);
                            // The sale layout follows the response's screen mode, so showing a
                            // sale can rotate the activity.
                            boolean isVertical = CartoonHelper.isPortraitMode(response.screenMode);
                            setOrientation(isVertical);
                            view.updateSaleLayout(isVertical);
                            mSaleView = view;
                            return;
                        }
                    }
                    // Children existed but none matched the response's chapter, so nothing is
                    // shown.
                    return;
                }
                showSaleOnView(response, mLoadingView);
            }
        } else {
            showSaleOnView(response, mLoadingView);
        }
    }

    /**
     * Reached through message 920014: closes the progress dialog, hides the drag and count views,
     * empties the editor text and resets the controller's edit state.
     */
    private void cancelDanmuPublish() {
        APP.hideProgressDialog();
        if (mDanmuDragView != null) {
            mDanmuDragView.setVisibility(View.GONE);
        }
        if (mDanmuCountView != null) {
            mDanmuCountView.setVisibility(View.INVISIBLE);
        }
        if (mDanmuEditView != null) {
            mDanmuEditView.setInputText("");
        }
        mDanmuController.resetEdit(this);
    }

    /**
     * Shows the pager for style 1 or 4 and the list for 2 or 8; any other style returns after the
     * lazy view setup. The pages held by whichever view was visible are copied into the newly
     * shown view's adapter, and the current paint and page are looked up in them, so switching
     * keeps the reader's place.
     */
    private void switchReadMode(int modeStyle) {
        if (mViewPager == null) {
            mViewPager = (CartoonViewPager) findViewById(R.id.cartoon_content_vp);
            mViewPager.setOnHierarchyChangeListener(new PageHierarchyListener());
            mViewPager.setOverScrollListener(mOverScrollListener);
        }
        if (mListView == null) {
            mListView = (CartoonListView) findViewById(R.id.cartoon_content_lv);
            mListView.setOnHierarchyChangeListener(new PageHierarchyListener());
            mListView.setOverScrollListener(mOverScrollListener);
            // Tells the danmu controller when scrolling has stopped: a second finger down marks it
            // moving, and up, cancel or a pointer-up marks it stopped. It always returns false, so
            // the list still receives every touch.
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            mDanmuController.setScrollStopped(false);
                            return false;
                        }
                        if (action != MotionEvent.ACTION_POINTER_UP) {
                            return false;
                        }
                    }
                    mDanmuController.setScrollStopped(true);
                    return false;
                }
            });
        }
        CartoonChapterList data;
        // The source data is read from the view visible before the switch; when neither adapter
        // exists yet, data is null, the index is 0 and the new adapter receives null data.
        if (mViewPager != null && mViewPager.getVisibility() == View.VISIBLE) {
            data = mPagerAdapter;
        } else {
            data = mListAdapter;
        }
        // 1 and 4 read page by page, 2 and 8 read as a list
        if (modeStyle == 2 || modeStyle == 8) {
            // Position of the current paint and page in the old data, reused below as the list
            // selection.
            int index = data == null ? 0 : data.indexOf(mCartoonBook.getPaintId(), mCartoonBook.getPageId());
            mViewPager.setVisibility(View.GONE);
            mViewPager.setOnPageChangeListener(null);
            mListView.setVisibility(View.VISIBLE);
            mDanmuController.attachContainer(mListView);
            if (mListAdapter == null) {
                mListAdapter = new ChapterPageAdapter(this, mCartoonBook, mReloadListener);
                mListAdapter.setLoadingAnimObservable(mLoadingAnimObservable);
                // Observers already on the observable are dropped before the adapter is attached;
                // page views the list adds afterwards register again through
                // PageHierarchyListener.
                mLoadingAnimObservable.deleteObservers();
                mListView.setAdapter(mListAdapter);
            }
            mListView.setOnScrollListener(new ListScrollListener());
            mListAdapter.setData(data != null ? data.getData() : null);
            mListAdapter.notifyDataSetChanged();
            mListView.setSelection(index);
            // attachContainer is repeated on a later main-thread turn, after the selection set
            // above has been applied to the list.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mDanmuController.attachContainer(mListView);
                }
            });
            mListView.setReadModeByPage(false);
            return;
        }
        // Styles other than 1, 2, 4 and 8 leave both views as they are.
        if (modeStyle != 1 && modeStyle != 4) {
            return;
        }
        // Same carried-over position as in the list branch, applied to the pager with a jump that
        // has no animation.
        int index = data == null ? 0 : data.indexOf(mCartoonBook.getPaintId(), mCartoonBook.getPageId());
        mListView.setVisibility(View.GONE);
        mListView.setOnScrollListener(null);
        mViewPager.setVisibility(View.VISIBLE);
        mDanmuController.attachContainer(mViewPager);
        if (mPagerAdapter == null) {
            mPagerAdapter = new CartoonPagerAdaper(getApplicationContext(), mCartoonBook, mReloadListener);
            mPagerAdapter.setLoadingAnimObservable(mLoadingAnimObservable);
            mLoadingAnimObservable.deleteObservers();
            mViewPager.setAdapter(mPagerAdapter);
        }
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        mPagerAdapter.setData(data != null ? data.getData() : null);
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.jumpToItem(index, false);
        mDanmuController.attachContainer(mViewPager);
        mListView.setReadModeByPage(true);
    }

    // Keeps page views registered on the loading animation observable
    private class PageHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        @Override
        public void onChildViewAdded(View parent, View child) {
            if (mLoadingAnimObservable != null && child instanceof CartoonPageView) {
                mLoadingAnimObservable.addObserver((CartoonPageView) child);
            }
        }

        /**
         * The bitmap is removed from the image view as the page view leaves the container, so a
         * removed view does not keep its page image in memory.
         */
        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (mLoadingAnimObservable != null && child instanceof CartoonPageView) {
                CartoonPageView pageView = (CartoonPageView) child;
                mLoadingAnimObservable.deleteObserver(pageView);
                ZoomImageView imageView = pageView.getCartoonImageView();
                if (imageView != null) {
                    imageView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Called on each ACTION_DOWN from dispatchTouchEvent: a touch above or below the visible
     * editor fades it out over 400 ms, then hides it and the soft keyboard; touches within its
     * vertical band leave it showing.
     */
    private void hideDanmuEditorOnTouch(int currentY) {
        if (mDanmuEditView.getVisibility() == View.VISIBLE
                && (currentY < mDanmuEditView.getTop() || currentY > mDanmuEditView.getBottom())) {
            ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    mDanmuEditView.setAlpha(1 - fraction);
                    if (fraction >= 1) {
                        mDanmuEditView.setVisibility(View.GONE);
                        hideSoftInput();
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so failures are logged, and
     * the finally block nulls the field in every case so the next registerTimeReceiver creates and
     * registers a fresh receiver.
     */
    private void unregisterTimeReceiver() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            mReceiver = null;
        }
    }

    private void hideSoftInput() {
        try {
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (m.isActive()) {
                m.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Does nothing while a menu is shown. With mEnableShowSysBar off, the window goes fullscreen
     * and the tint manager is created once and kept; with it on, fullscreen is cleared and forced
     * off.
     */
    private void initSystemBar() {
        if (mControl.hasShowMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mSystemBarTintManager == null) {
                mSystemBarTintManager = SystemBarUtil.getSystemBar(this, false);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(this);
        }
    }

    /**
     * Writes the book record only when the value actually changes, avoiding an update on every
     * resume.
     */
    private void updateAutoOrder(int mAutoOrder) {
        if (mCartoonBook.getBookItem().mAutoOrder != mAutoOrder) {
            mCartoonBook.getBookItem().mAutoOrder = mAutoOrder;
            CartoonUtil.updateBookInfo(mCartoonBook.getBookItem());
        }
    }

    /**
     * FlagStore holds a per-book auto-order choice; when one exists it is copied to the book item
     * as 1 or 0, and books without a flag keep their stored value. finishReading clears FlagStore.
     */
    private void syncAutoOrder() {
        if (mCartoonBook != null && mCartoonBook.getBookItem() != null) {
            int bookId = mCartoonBook.getBookItem().mBookID;
            if (FlagStore.getInstance().hasFlag(bookId)) {
                if (FlagStore.getInstance().getFlag(bookId)) {
                    updateAutoOrder(1);
                } else {
                    updateAutoOrder(0);
                }
            }
        }
    }

    /**
     * Also tells the danmu controller which page is current and requests its danmu. A real page
     * shows "name (index/size)", for example "Chapter 3 (4/20)" for page 4 of a 20-page chapter; a
     * null page or one without a chapter shows the charge response's book name, or empty text.
     */
    private void updateChapterInfo(CartoonChapter.Page page) {
        mDanmuController.setCurrentPage(page);
        refreshDanmu(page);
        if (page != null && page.chapter != null) {
            String info = page.chapter.name + " (" + page.index + "/" + page.chapter.getPageSize() + ")";
            mInfoView.setChapterInfo(info);
            // onPageShown, which restarts duration tracking, runs only when the page index differs
            // from the last one shown.
            if (mLastPageIndex != page.index) {
                onPageShown(page);
            }
            return;
        }
        if (mChargeResponse != null && !TextUtils.isEmpty(mChargeResponse.bookName)) {
            mInfoView.setChapterInfo(mChargeResponse.bookName);
        } else {
            mInfoView.setChapterInfo("");
        }
    }

    /**
     * Time ticks, sent once a minute, update the clock and flush the duration records when
     * DurationUtil reports they are due; battery broadcasts set the percentage, for example level
     * 45 of scale 50 gives 90. The receiver is registered once and only while the field is null.
     */
    private void registerTimeReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        mInfoView.updateTime();
                        if (DurationUtil.shouldSave(mReadDurationEvent.startTime)) {
                            mReadDurationEvent.flush();
                            mDurationRecorder.flush();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        // Scale defaults to 100 when the extra is missing, so a bare level is
                        // taken as a percentage.
                        mInfoView.setBattery((int) (level * 100.0F / scale));
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                // The broadcaster-permission argument requires senders to hold
                // CONSTANT.PERMISSION_BROADCAST; registration failures are logged, and the
                // receiver stays in the field.
                registerReceiver(mReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * When the current chapter's file exists on disk, the offline-reading label replaces the
     * network type; a blank network type is shown as empty text.
     */
    private void updateNetworkInfo() {
        if (FILE.isExist(PATH.getPaintPath(String.valueOf(mCartoonBook.getBookId()),
                String.valueOf(mCartoonBook.getPaintId())))) {
            mInfoView.setNetworkText(APP.getString(R.string.chapter_read_offline));
            return;
        }
        if (StringUtil.isBlank(mNetworkType)) {
            mNetworkType = "";
        }
        if (mInfoView != null) {
            mInfoView.setNetworkText(mNetworkType);
        }
    }

    /**
     * Count view tap hides the count and forces a danmu refresh. On the drag view, type 1 places
     * the text as a danmu with the selected bubble, asking for login first if needed; type 2 hides
     * the drag view, shows danmu again, re-requests it if danmu is on but not showing, and
     * schedules the editor. Both are guarded against quick repeated taps.
     */
    private void initDanmuListeners() {
        mDanmuCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                mDanmuCountView.setVisibility(View.INVISIBLE);
                mDanmuController.refreshDanmu(true);
            }
        });
        mDanmuDragView.setOnBtnClickListener(new DanmuDragView.OnBtnClickListener() {
            @Override
            public void onAction(DanmuDragView v, int type, int width, int height, Rect rect) {
                if (Util.inQuickClick()) {
                    return;
                }
                mDanmuController.setDanmuEdit(false);
                if (type == 1) {
                    if (!PluginRely.isLoginSuccess()) {
                        PluginRely.login(ActivityCartoon.this);
                    } else {
                        String text = v.getContent();
                        mDanmuController.addDanmuAtPoint(text, BubbleManager.getInstance().getCurrentSelectBubbleId(),
                                width, height, rect);
                    }
                } else if (type == 2) {
                    mDanmuDragView.setVisibility(View.GONE);
                    mDanmuController.setDanmuVisibility(View.VISIBLE);
                    if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()
                            && !mDanmuController.isDanmuShowing()) {
                        mDanmuController.requestDanmu();
                    }
                    scheduleDanmuEditor();
                }
            }
        });
    }

    /**
     * Requests danmu only for a page that belongs to a chapter; placeholder or null pages are
     * skipped.
     */
    private void refreshDanmu(CartoonChapter.Page page) {
        if (page != null && page.chapter != null) {
            mDanmuController.requestDanmu();
        }
    }

    /**
     * Reads the system screen_off_timeout, then keeps the screen on through restScreenOn; when the
     * setting is missing, the error is logged and the stored value is left unchanged.
     */
    private void initScreenTimeout() {
        try {
            mScreenOffTimeout = Settings.System.getInt(getContentResolver(), "screen_off_timeout");
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }
    }

    private void updateReadProgress(CartoonChapter.Page page) {
        // Progress widgets exist only while the read menu (window id 900000000) is shown, so calls
        // at other times do nothing.
        if (mControl.isShowing(900000000) && page != null && page.chapter != null) {
            if (mWindowCartoonRead != null) {
                mWindowCartoonRead.setRemindVisible(View.VISIBLE);
                mWindowCartoonRead.setProgressParam(page.chapter.getPageSize(), 1, page.index);
                mWindowCartoonRead.setChapName(page.chapter.name);
                mWindowCartoonRead.setPagePercent(page.index, page.chapter.getPageSize());
            }
        }
    }

    /**
     * Danmu starts open only when the config flag and the saved key_danmu_switch are both on; if
     * only the saved switch is on, the config is turned on to match, and if the saved switch is
     * off, danmu starts closed whatever the config says.
     */
    private void initViews() {
        boolean isSwitch = SPHelper.getInstance().getBoolean("key_danmu_switch", false);
        mIsDanmuOpen = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() && isSwitch;
        if (!mIsDanmuOpen && isSwitch) {
            ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(true);
            mIsDanmuOpen = true;
        }
        mNightShadowFrame = (NightShadowFrameLayout) findViewById(R.id.layout_cartoon_browser);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Records the system window insets in Config_Read whenever they are applied; null
            // insets reset all three to 0.
            mNightShadowFrame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    boolean shapeChanged = false;
                    if (insets != null) {
                        // Counts as a shape change only when the left and the right inset both
                        // differ from the stored values; only then is the read menu's padding
                        // adjusted.
                        shapeChanged = Config_Read.mSystemWindowInsetRight != insets.getSystemWindowInsetRight()
                                && Config_Read.mSystemWindowInsetLeft != insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    if (mWindowCartoonRead != null && shapeChanged) {
                        mWindowCartoonRead.adjustPadding();
                    }
                    // On round-corner screens the insets are passed to DisplayCutoutHelper, which
                    // getRoundCornerPadding reads inside adjustForCutout.
                    if (EmuiUtil.isRoundCornerScreen()) {
                        DisplayCutoutHelper.getInstance().setWindowInsets(insets);
                        adjustForCutout();
                    }
                    return insets;
                }
            });
        }
        mInfoView = (CartoonInfoView) findViewById(R.id.cartoon_bottom_info_layout);
        mLoadingView = (CartoonPageView) findViewById(R.id.cartoon_loading_error_view);
        mDanmuCountView = (DanMuCountView) findViewById(R.id.layout_cartoon_danmu_count);
        mDanmuDragView = (DanmuDragView) findViewById(R.id.layout_danmu_publish_content);
        mDanmuDragView.setVisibility(View.GONE);
        mDanmuSwitchView = (DanMuSwitchView) findViewById(R.id.cartoon_bottom_danmu_switch);
        mDanmuSwitchView.setSwitch(false);
        mDanmuSwitchView.refreshIcon();
        mDanmuSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDanmu();
            }
        });
        // The danmu controller is created here, before the book is opened, and is used without
        // null checks by most later code.
        mDanmuController = new DanmuController();
        mDanmuController.init();
        mDanmuController.setCountView(mDanmuCountView);
        mDanmuController.requestDanmu();
        // With danmu disabled the switch stays in the layout but invisible, keeping the bottom
        // bar's spacing.
        if (!mDanmuController.isDanmuEnabled()) {
            if (mDanmuSwitchView != null) {
                mDanmuSwitchView.setVisibility(View.INVISIBLE);
            }
        }
        mDanmuEditView = (DanmuEditView) findViewById(R.id.cartoon_page_editor);
        mDanmuEditView.setVisibility(View.GONE);
        // Publishing hands the text to onMessage, which switches to the drag view for placement;
        // empty or whitespace-only text only shows a toast.
        mDanmuEditView.setPublishClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mDanmuEditView.getContent();
                if (TextUtils.isEmpty(text.trim())) {
                    APP.showToast("弹幕内容不能为空");
                    return;
                }
                onMessage(text);
                mDanmuEditView.setVisibility(View.GONE);
                hideSoftInput();
            }
        });
        // Tapping the editor opens the read menu and, once the input guide has been seen, focuses
        // the menu's danmu input after 100 ms in immersive mode or right away otherwise.
        mDanmuEditView.setDanmuEditClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReadMenu();
                if (mWindowCartoonRead != null
                        && SPHelperTemp.getInstance().getBoolean("cartoonDanMuInput", false)) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mWindowCartoonRead != null) {
                                Util.showSoftInput(mWindowCartoonRead.getDanmuEditText());
                            }
                        }
                    }, mWindowCartoonRead.isImmersive ? 100 : 0);
                }
            }
        });
        mDanmuEditView.setBubbleSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReadMenu();
                mWindowCartoonRead.setIsInBubbleSelectMode(true);
            }
        });
        initDanmuListeners();
    }

    /**
     * Seeks move within the current chapter only. Slider values come in hundredths of a page:
     * onSeek with percentFloat 700 jumps to page 7 of the current chapter. posString is captured
     * when the menu is built, so Reset returns to the position the reader had when the menu
     * opened.
     */
    private void initReadProgress(final WindowCartoonRead windowReadProgress) {
        final String posString = mCartoonBook.getReadPostion();
        CartoonChapter chapter = mChapters.get(mCartoonBook.getPaintId());
        if (chapter == null) {
            windowReadProgress.initWindowReadProgress(1, 1, 1, 1);
        } else {
            windowReadProgress.initWindowReadProgress(chapter.getPageSize(), 1, mCartoonBook.getPageId(), 1);
        }
        windowReadProgress.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View v, int percentFloat, int percent) {
                // Updates only the label while dragging; no jump happens until onSeek.
                if (mChapters != null && mChapters.size() >= 1 && percentFloat >= 0 && percent > 0) {
                    CartoonChapter current = mChapters.get(mCartoonBook.getPaintId());
                    if (current != null) {
                        windowReadProgress.setRemindVisible(View.VISIBLE);
                        windowReadProgress.setChapName(current.name);
                        windowReadProgress.setPagePercent(percentFloat / 100, percent / 100);
                    }
                }
            }

            @Override
            public void onSeek(View v, int percentFloat, int percent) {
                if (mChapters != null && mChapters.size() >= 1) {
                    int pageId = percentFloat / 100;
                    windowReadProgress.setPagePercent(pageId, percent / 100);
                    refreshAdapter(1, mCartoonBook.getPaintId(), pageId, 0);
                }
            }
        });
        mWindowCartoonRead.setAddBkVisible(canAddToBookshelf());
        windowReadProgress.setOnProgressClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag.equalsIgnoreCase("Reset")) {
                    if (mChapters == null || mChapters.size() < 1) {
                        return;
                    }
                    // Reset jumps only when the saved chapter or page differs from the current
                    // one.
                    int[] params = CartoonUtil.parsePageSize(posString);
                    if (mCartoonBook.getPaintId() != params[0] || mCartoonBook.getPageId() != params[1]) {
                        refreshAdapter(1, params[0], params[1], 0);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) {
                    mIsMenuJump = true;
                    CartoonChapterList list = getAdapterDataControler();
                    if (list != null) {
                        CartoonChapter.Page page = list.get(list.indexOf(mCartoonBook.getPaintId(),
                                mCartoonBook.getPageId()));
                        updateReadProgress(page);
                    }
                    int preId = mCartoonBook.getPaintId() - 1;
                    // Before chapter 1 there is nothing to load, so message 910020 reports the
                    // book's head instead.
                    if (preId < 1) {
                        sendMessage(910020, mCartoonBook.isBookOver());
                        return;
                    }
                    if (mChapters.indexOfKey(preId) >= 0) {
                        refreshAdapter(1, preId, 1, 0);
                    } else {
                        openBook(mCartoonBook.getBookId(), preId, 1);
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    mIsMenuJump = true;
                    CartoonChapterList list = getAdapterDataControler();
                    if (list != null) {
                        CartoonChapter.Page page = list.get(list.indexOf(mCartoonBook.getPaintId(),
                                mCartoonBook.getPageId()));
                        updateReadProgress(page);
                    }
                    int nextId = mCartoonBook.getPaintId() + 1;
                    int chapterTotal = mCartoonBook.getChapterToalSize();
                    // A chapter total of 0 means the total is unknown and no upper limit is
                    // checked; past a known total the tail is marked shown and message 910019
                    // reports the end.
                    if (chapterTotal != 0 && nextId > chapterTotal) {
                        mIsLastChapterShown = true;
                        sendMessage(910019, mCartoonBook.isBookOver());
                        return;
                    }
                    if (mChapters.indexOfKey(nextId) >= 0) {
                        refreshAdapter(1, nextId, 1, 0);
                    } else {
                        openBook(mCartoonBook.getBookId(), nextId, 1);
                    }
                }
            }
        });
    }

    /**
     * Each condition must hold: not yet added this session, opened from the web, not fully
     * downloaded, no fee info, and the book's first open.
     */
    private boolean canAddToBookshelf() {
        // An online book is one not fully downloaded; a first open means the record was just created.
        return !mAddedToBookshelf && CartoonHelper.isFromWeb()
                && !CartoonUtil.isDownloadComplete(mCartoonBook == null ? null : mCartoonBook.getBookItem()) && !mHasFeeInfo
                && CartoonHelper.isFirstOpenBook();
    }

    /**
     * Asks CartoonHelper whether the screen mode supports the requested style for the current
     * orientation, used to enable or disable the read-more mode buttons.
     */
    private boolean isReadModeSupported(boolean isPage) {
        boolean isPortrait = isScreenPortrait();
        if (isPage) {
            int modeStyle = isPortrait ? 2 : 8;
            return CartoonHelper.isModeSupported(mScreenMode, modeStyle);
        }
        int modeStyle = isPortrait ? 1 : 4;
        return CartoonHelper.isModeSupported(mScreenMode, modeStyle);
    }

    // updateType: 1 jump to position, 2 data inserted at head, 3 data appended at tail
    private void refreshAdapter(int updateType, int chapterId, int pageId, int pageCount) {
        // Type 1 looks up the target page's index in the active adapter, jumps there and stores it
        // as the new position. In page mode, when the target equals the current item, the pager
        // first jumps to the stored read position's index so that the final jump is a real move
        // that rebinds the page.
        if (updateType == 1) {
            CartoonChapterList list = getAdapterDataControler();
            int index = list.indexOf(chapterId, pageId);
            if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                if (index == mViewPager.getCurrentItem()) {
                    String position = mCartoonBook.getReadPostion();
                    int currentIndex = list.indexOf(mCartoonBook.getPaintIndex(position),
                            mCartoonBook.getPageIndex(position));
                    mPagerAdapter.notifyDataSetChanged();
                    mViewPager.jumpToItem(currentIndex, false);
                }
                mPagerAdapter.notifyDataSetChanged();
                mViewPager.jumpToItem(index, false);
                // The target page is bound to the visible page view directly, since the jump alone
                // may reuse a view still showing the old page.
                if (mPagerAdapter.getData() != null && index < mPagerAdapter.getData().size() && index >= 0) {
                    mPagerAdapter.bindCurrentPage((CartoonChapter.Page) mPagerAdapter.getData().get(index),
                            mPagerAdapter.getCurrentPageView(mViewPager));
                }
            } else {
                mListAdapter.notifyDataSetChanged();
                mListView.setSelection(index);
                // After 700 ms, once the list has settled, the danmu controller is told scrolling
                // is idle and how many children are visible.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDanmuController.setScrollState(0);
                        mDanmuController.setVisibleChildCount(mListView.getChildCount());
                    }
                }, 700);
            }
            mCartoonBook.setPosition(chapterId, pageId);
            updateReadProgress(list.get(index));
        } else if (updateType == 2) {
            // Type 2 keeps the reader on the same page after pages were inserted before it, by
            // shifting the position by pageCount: current item 5 with 12 inserted pages gives 17.
            // At item 0, the page id minus one is used instead, so page 3 with 12 inserted gives
            // 14.
            if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                int currentItem = mViewPager.getCurrentItem();
                int position = currentItem == 0 ? mCartoonBook.getPageId() - 1 : currentItem;
                mPagerAdapter.notifyDataSetChanged();
                int target = position + pageCount;
                mViewPager.jumpToItem(target, false);
                if (mPagerAdapter.getData() != null && target < mPagerAdapter.getData().size() && target >= 0) {
                    mPagerAdapter.bindCurrentPage((CartoonChapter.Page) mPagerAdapter.getData().get(target),
                            mPagerAdapter.getCurrentPageView(mViewPager));
                }
            } else {
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                int position = firstVisiblePosition == 0 ? mCartoonBook.getPageId() - 1 : firstVisiblePosition;
                mListAdapter.notifyDataSetChanged();
                mListView.setSelection(position + pageCount);
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDanmuController.setScrollState(0);
                        mDanmuController.setVisibleChildCount(mListView.getChildCount());
                    }
                }, 700);
            }
        } else if (updateType == 3) {
            // Type 3 appends after the current position, so only a data refresh is needed; the
            // position does not move.
            if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                mPagerAdapter.notifyDataSetChanged();
            } else {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets the pending fee before every request. Chapter ids below 1, or above a known total (a
     * total of 0 means unknown), are not downloaded; for special open types they post the first-
     * or last-chapter message instead.
     */
    private void loadChapter(int chapterId, int state) {
        String path = PATH.getPaintPath(mCartoonBook.getBookId(), String.valueOf(chapterId));
        AutoOrderFeeManager.getInstance().resetFee();
        if (chapterId < 1) {
            if (CartoonUtil.isSpecialOpenType(state)) {
                sendMessage(910020, mCartoonBook.isBookOver());
            }
            return;
        }
        int chapterTotal = mCartoonBook.getChapterToalSize();
        if (chapterTotal != 0 && chapterId > chapterTotal) {
            if (CartoonUtil.isSpecialOpenType(state)) {
                sendMessage(910019, mCartoonBook.isBookOver());
            }
            return;
        }
        mCartoonBook.downloadPaint(path, chapterId, 1, state);
    }

    /**
     * Not allowed in multi-window mode. The new orientation is the opposite of the current one; a
     * saved open mode for the book in that orientation supplies both modes, otherwise the default
     * read mode is used, and the result is switched to and saved.
     */
    private void switchScreenOrientation() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        boolean isVertical = !isScreenPortrait();
        setOrientation(isVertical);
        CartoonOpenMode open = OpenModeManager.getInstance().get(mCartoonBook.getBookId(), isVertical);
        if (open == null) {
            mReadMode = mDefaultReadMode;
        } else {
            mDefaultReadMode = open.defaultMode;
            mReadMode = open.readMode;
        }
        switchReadMode(CartoonHelper.getModeStyle(mScreenMode, mReadMode, isVertical));
        saveOpenMode();
    }

    /**
     * Actions arrive through message 910021: 910022 scrolls forward, 910023 toggles the read menu,
     * 910024 scrolls back; anything else is ignored.
     */
    private void onMenuAction(int action) {
        switch (action) {
            case 910022:
                scrollForward();
                break;
            case 910023:
                toggleReadMenu();
                break;
            case 910024:
                scrollBackward();
                break;
            default:
                break;
        }
    }

    private void openReaderSetting() {
        // The 200 ms delay lets the read-more window close before the settings screen starts.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ActivityCartoon.this, ActivityReaderSetting.class);
                intent.putExtra("setting_type", "cartoon");
                startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
            }
        }, 200);
    }

    /**
     * Shows a retry button on each visible placeholder page of the failed chapter that is not
     * showing a sale. With an empty container the loading view retries instead, and with no
     * read-mode view at all only when no chapter has loaded yet.
     */
    private void showChapterLoadError(int chapterId) {
        ViewGroup group = getReadModeView();
        if (group != null) {
            int childCount = group.getChildCount();
            if (childCount > 0) {
                for (int i = childCount - 1; i >= 0; i--) {
                    CartoonPageView view = (CartoonPageView) group.getChildAt(i);
                    if (CartoonUtil.isSentinelPage((CartoonChapter.Page) view.getTag(R.id.tag_key))
                            && view.getChapterId() == chapterId && !view.isSaleVisible()) {
                        view.showRetry();
                    }
                }
            } else if (!mLoadingView.isSaleVisible()) {
                mLoadingView.showRetry();
            }
        } else {
            if (mChapters != null && mChapters.size() < 1 && !mLoadingView.isSaleVisible()) {
                mLoadingView.showRetry();
            }
        }
    }

    /**
     * Persists the new state, updates the controller, the menu check box and the bottom switch,
     * and fetches the bubble list when danmu is turned on.
     */
    private void toggleDanmu() {
        mIsDanmuOpen = !mIsDanmuOpen;
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(mIsDanmuOpen);
        mDanmuController.setDanmuOpen(mIsDanmuOpen);
        mDanmuController.requestDanmu();
        if (mWindowCartoonRead != null && mWindowCartoonRead.isShown()) {
            mWindowCartoonRead.setCartoonDanmuCheck(mIsDanmuOpen);
        }
        if (mDanmuSwitchView != null) {
            mDanmuSwitchView.refreshIcon();
        }
        APP.showToast(mIsDanmuOpen ? R.string.menu_setting_cartoon_danmu_open
                : R.string.menu_setting_cartoon_danmu_close);
        if (mIsDanmuOpen) {
            BubbleManager.getInstance().fetchBubbleList();
        }
    }

    /**
     * The new state drives the config change, the menu refresh and the shadow animation;
     * brightness is reapplied afterwards because day and night keep separate brightness values, as
     * initBrightWindow shows.
     */
    private void toggleNightMode() {
        boolean isNight = mIsNight = !mIsNight;
        mConfigChanger.enableNightMode(isNight, false);
        if (mWindowCartoonRead != null) {
            mWindowCartoonRead.refreshWhenNightChanged();
        }
        mNightShadowFrame.startNightShadowAnimation(mIsNight);
        if (mWindowCartoonRead != null) {
            mWindowCartoonRead.setNightCheck(mIsNight);
        }
        SystemBarUtil.invalidateAll(mSystemBarTintManager);
        setBrightnessToConfig();
        Map<String, String> map = new ArrayMap<>();
        map.put("bar", "mutil");
        map.put("page_type", "reading");
        map.put("cli_res_type", "switch_day_and_night");
        map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        map.put("book_type", "cartoon");
        BEvent.clickEvent(map, true, null);
    }

    /**
     * Flips the eye-protection setting through Util, then sets the button from the resulting
     * config value rather than from the requested one.
     */
    private void toggleProtectEyes(WindowCartoonReadMore readMore) {
        Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            readMore.switchProtectEyesStatus(true);
        } else {
            readMore.switchProtectEyesStatus(false);
        }
    }

    /**
     * PROTECT_EYES toggles eye protection, LEFT_RIGHT selects the pager, UP_DOWN selects the list,
     * ADJUST_SCREEN_LL rotates and closes the window, and SETTING opens reader settings. A long
     * press on PROTECT_EYES opens its settings screen. Closing sends at most one brightness event,
     * clears mWindowReadMore and hides the system bars again.
     */
    private void showReadMoreWindow() {
        final WindowCartoonReadMore readMore = new WindowCartoonReadMore(this);
        mWindowReadMore = readMore;
        readMore.isImmersive = isEnableImmersive();
        readMore.setOnMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if ("PROTECT_EYES".equals(tag)) {
                    toggleProtectEyes(readMore);
                } else if ("LEFT_RIGHT".equals(tag)) {
                    setReadStyleByPage(true);
                    mReadMode = 0;
                    saveOpenMode();
                    readMore.setReadModeByPage(true, isReadModeSupported(true));
                } else if ("UP_DOWN".equals(tag)) {
                    setReadStyleByPage(false);
                    mReadMode = 1;
                    saveOpenMode();
                    readMore.setReadModeByPage(false, isReadModeSupported(false));
                } else if ("ADJUST_SCREEN_LL".equals(tag)) {
                    switchScreenOrientation();
                    mControl.dissmiss(readMore.getId());
                } else if ("SETTING".equals(tag)) {
                    openReaderSetting();
                    mControl.dissmiss(readMore.getId());
                }
            }
        });
        readMore.setOnMenuLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ("PROTECT_EYES".equals((String) v.getTag())) {
                    mControl.dissmiss(readMore.getId());
                    APP.startActivity(new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class));
                    Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                }
                return false;
            }
        });
        initBrightWindow(readMore.getWindowReadBright());
        readMore.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int resId) {
                if (mBrightnessChanged) {
                    mBrightnessChanged = false;
                    Map<String, String> map = new ArrayMap<>();
                    map.put("bar", "mutil");
                    map.put("page_type", "reading");
                    map.put("cli_res_type", "change_brightness");
                    map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    map.put("book_type", "cartoon");
                    BEvent.clickEvent(map, true, null);
                }
                mWindowReadMore = null;
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, false);
                    hideSystemStatusBar();
                }
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }

            @Override
            public void onOpened(int resId) {
            }
        });
        // The window is asked to refresh its layout only in landscape.
        readMore.setNeedRefresh(!APP.isScreenPortrait);
        mControl.show(900000001, readMore);
        readMore.setItemClickListener(new MenuItemClickListener(this, readMore));
        readMore.getWindowReadBright().showPDFSystemLight();
        readMore.switchAdjustScreenStatus(isScreenPortrait());
        // The mode buttons start from the current read mode, with support checked for that mode.
        boolean isPage = CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait());
        readMore.setReadModeByPage(isPage, isReadModeSupported(isPage));
    }

    /**
     * Handles message 910026: refreshes the network label, and for net type 3 refreshes the
     * adapter when any visible real page still has no bitmap, so missing pages load again.
     */
    private void onNetworkChanged() {
        int netType = DeviceInfor.getNetTypeImmediately(getApplicationContext());
        mNetworkType = CartoonUtil.getNetworkType();
        updateNetworkInfo();
        if (netType == 3) {
            boolean needReload = false;
            ViewGroup group = getReadModeView();
            if (group != null) {
                int childCount = group.getChildCount();
                if (childCount > 0) {
                    for (int i = childCount - 1; i >= 0; i--) {
                        CartoonPageView view = (CartoonPageView) group.getChildAt(i);
                        if (!CartoonUtil.isSentinelPage((CartoonChapter.Page) view.getTag(R.id.tag_key))
                                && view.getPageBitmap() == null) {
                            needReload = true;
                            break;
                        }
                    }
                }
            }
            if (needReload) {
                if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                    mPagerAdapter.notifyDataSetChanged();
                } else {
                    mListAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * The pager goes to the previous page; the list scrolls up half its height over 200 ms, for
     * example 800 px on a 1600 px list.
     */
    private void scrollBackward() {
        if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
            if (mViewPager != null) {
                mViewPager.prevPage();
            }
        } else {
            if (mListView != null) {
                mListView.scrollByDelta(-mListView.getHeight() / 2, 200);
            }
        }
    }

    /**
     * Only a page view currently in the container can receive the bitmap; images for off-screen
     * pages are dropped here and drawn when their views bind again.
     */
    private void setPageBitmap(Bitmap bitmap, int chapterId, int pageId) {
        ViewGroup group = getReadModeView();
        if (group != null) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                CartoonPageView view = (CartoonPageView) group.getChildAt(i);
                CartoonChapter.Page page = (CartoonChapter.Page) view.getTag(R.id.tag_key);
                if (page != null && page.index == pageId && page.chapter.chapterId == chapterId) {
                    view.setImageBitmap(bitmap);
                    return;
                }
            }
        }
    }

    /**
     * Points both duration trackers at the page's chapter and restarts them, then records the page
     * in the read cache with the book's chapter total and the chapter's page count.
     */
    private void onPageShown(CartoonChapter.Page page) {
        mReadDurationEvent.setChapter(String.valueOf(page.chapter.chapterId), 0);
        mDurationRecorder.setChapter(String.valueOf(page.chapter.chapterId), 0);
        mDurationRecorder.start();
        mReadDurationEvent.start();
        mLastPageIndex = page.index;
        if (mCartoonBook != null) {
            CartoonChapter chapter = page.chapter;
            ReadCacheManager.getInstance().recordSegment(chapter.bookId, chapter.chapterId,
                    mCartoonBook.getChapterToalSize(), page.index, page.chapter.getPageSize());
        }
    }

    private void scrollForward() {
        if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
            if (mViewPager != null) {
                mViewPager.nextPage();
            }
        } else {
            if (mListView != null) {
                mListView.scrollByDelta(mListView.getHeight() / 2, 200);
            }
        }
    }

    /**
     * Merges one loaded chapter into the active adapter. The first chapter of a book also settles
     * the screen and read modes and builds the view. After that, a chapter directly before the
     * first loaded one is inserted at the head, one directly after the last is appended, and any
     * other chapter is not added to the view. A result without pages shows the load error for its
     * chapter instead.
     */
    private void onChapterLoaded(CartoonPageRef parseResult) {
        if (parseResult == null) {
            return;
        }
        CartoonChapter chapter = parseResult.chapter;
        if (chapter != null && chapter.pages != null && chapter.pages.size() > 0) {
            CartoonChapterList list = getAdapterDataControler();
            int updateType = 0;
            if (list == null || list.getSize() == 0) {
                // first load of this book
                mDefaultReadMode = chapter.readMode;
                // A chapter that reports isLoaded uses screen mode 0 instead of its own screen
                // mode.
                mScreenMode = chapter.isLoaded() ? 0 : chapter.screenMode;
                boolean isVertical = CartoonHelper.isPortraitMode(mScreenMode);
                setOrientation(isVertical);
                CartoonOpenMode open = OpenModeManager.getInstance().get(chapter.bookId, isVertical);
                // A saved open mode is used only when its default mode still equals the chapter's
                // read mode; otherwise the chapter's mode replaces both values, so a changed
                // default discards the saved choice.
                if (open != null) {
                    if (open.defaultMode != chapter.readMode) {
                        mDefaultReadMode = chapter.readMode;
                        mReadMode = chapter.readMode;
                    } else {
                        mDefaultReadMode = open.defaultMode;
                        mReadMode = open.readMode;
                        mScreenMode = open.screenMode;
                    }
                } else {
                    mReadMode = mDefaultReadMode;
                }
                switchReadMode(CartoonHelper.getModeStyle(mScreenMode, mReadMode, isScreenPortrait()));
                if (mReadMode == -1) {
                    mReadMode = mDefaultReadMode;
                }
                saveOpenMode();
                // Fetched again because switchReadMode may just have created the adapter.
                list = getAdapterDataControler();
            }
            if (parseResult.chapter.isLoaded()) {
                mListView.setDividerHeight(0);
            }
            if (mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
            List<CartoonChapter.Page> pages = chapter.pages;
            mChapters.put(chapter.chapterId, chapter);
            // No adapter exists for the chosen mode, so the pages cannot be shown and the chapter
            // is reported as failed.
            if (list == null) {
                HeadTaskManager.HeadTask page = parseResult.page;
                if (page != null) {
                    showChapterLoadError(page.paintId);
                }
            } else {
                int size = list.getSize();
                int pageId = 1;
                int chapterId;
                int pageCount;
                if (size != 0) {
                    // Chapter just before the loaded range: the pages go in front. A normal load
                    // keeps the reader's page (type 2, shifted by the new page count); a menu jump
                    // with a special open type moves to the new chapter's first page (type 1, page
                    // id 1).
                    if (list.getFirstChapterId() == chapter.chapterId + 1) {
                        list.insertData(pages);
                        if (!mIsMenuJump || !CartoonUtil.isSpecialOpenType(parseResult.index)) {
                            chapterId = mCartoonBook.getPaintId();
                            pageId = mCartoonBook.getPageId();
                            pageCount = pages.size();
                            updateType = 2;
                        } else {
                            chapterId = chapter.chapterId;
                            pageCount = pages.size();
                            updateType = 1;
                        }
                    } else if (list.getLastChapterId() + 1 != chapter.chapterId) {
                        chapterId = 0;
                        pageCount = 0;
                        pageId = 0;
                    } else {
                        // Chapter just after the loaded range: pages are appended (type 3), or, on
                        // a menu jump with a special open type, the reader moves to the chapter's
                        // first page (type 1).
                        list.addAll(pages);
                        if (!mIsMenuJump || !CartoonUtil.isSpecialOpenType(parseResult.index)) {
                            updateType = 3;
                            chapterId = mCartoonBook.getPaintId();
                            pageId = mCartoonBook.getPageId();
                            pageCount = pages.size();
                        } else {
                            chapterId = chapter.chapterId;
                            pageCount = pages.size();
                            updateType = 1;
                        }
                    }
                } else {
                    // Empty list: chapter 1 also resets the list and marks the head as shown.
                    // updateType, still 0 for chapter 1 and set to 1 otherwise, becomes the shift
                    // for the type 2 refresh below, so chapter 1 keeps the stored page index and
                    // chapter 5 moves one further.
                    list.release();
                    if (chapter.chapterId == 1) {
                        list.reset();
                        mIsFirstChapterShown = true;
                    } else {
                        updateType = 1;
                    }
                    list.insertData(pages);
                    chapterId = mCartoonBook.getPaintId();
                    pageId = mCartoonBook.getPageId();
                    CartoonChapter.Page currentPage = list.get(list.indexOf(chapterId, pageId));
                    updateReadProgress(currentPage);
                    updateChapterInfo(currentPage);
                    // This is where the first chapter shown fires the enter-read event.
                    trackEnterChapter(chapter);
                    pageCount = updateType;
                    updateType = 2;
                }
                refreshAdapter(updateType, chapterId, pageId, pageCount);
            }
        } else {
            HeadTaskManager.HeadTask page = parseResult.page;
            if (page != null) {
                showChapterLoadError(page.paintId);
            }
        }
        updateNetworkInfo();
    }

    /**
     * Events for another book are ignored; for the current book, the image is placed, the danmu
     * guide and danmu are requested, and the following pages of the chapter are preloaded.
     */
    private void onPageDownloaded(CartoonDownloadEvent event) {
        if (event.bookId.equals(mCartoonBook.getBookId())) {
            setPageBitmap(event.bitmap, event.paintId, event.pageId);
            showDanmuGuide();
            mDanmuController.requestDanmu();
            CartoonChapter chapter = mChapters.get(event.paintId);
            mCartoonBook.preloadPaints(chapter, event.bookId, event.paintId, event.pageId);
        }
    }

    /**
     * Ignores taps within 1.5 s of the last one; the gift page opens with request code 8455.
     */
    private void openSendGift() {
        if (Util.inQuickClick(1500L)) {
            return;
        }
        Bundle bundle = new Bundle();
        if (mCartoonBook != null && mCartoonBook.getBookItem() != null) {
            bundle.putString("id", String.valueOf(mCartoonBook.getBookItem().mBookID));
            bundle.putInt("chapterId", mCartoonBook.chapterIndex);
            bundle.putInt("fromType", 1);
            bundle.putString("name", mCartoonBook.getBookItem().mName);
            GiftEventReporter.reportGiftClick(String.valueOf(mCartoonBook.getBookItem().mBookID),
                    mCartoonBook.getBookItem().mName);
        }
        PageRouter.openPluginPage(true, this, PageRouter.getPluginPath("pluginwebdiff_k12bookstore2")
                + "/SendGiftFragment", bundle, 8455, true);
    }

    /**
     * Clears head/tail state and chapter info, then either replaces CartoonBook for a different
     * book id or reloads the current one. Chapter ids below 1 start at chapter 1; the loading view
     * shows progress for that chapter until onChapterLoaded hides it.
     */
    private void openBook(String bookId, int chapterId, int pageId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        mLastChapterRequested = false;
        mIsFirstChapterShown = false;
        mIsLastChapterShown = false;
        updateChapterInfo(null);
        if (!bookId.equals(mCartoonBook.getBookId())) {
            mCartoonBook.release();
            mCartoonBook = new CartoonBook(this, bookId, chapterId, pageId);
            mCartoonBook.init();
            mCartoonBook.startPaintPreload();
        } else {
            mCartoonBook.reload();
        }
        resetAdapters();
        int firstChapter = chapterId < 1 ? 1 : chapterId;
        mCartoonBook.setPosition(firstChapter, pageId);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showChapterLoading(mCartoonBook.getPaintId());
        mLoadingView.setReloadListener(mReloadListener);
        loadChapter(mCartoonBook.getPaintId(), 11);
    }

    /**
     * The data list follows the same page-mode test as getReadModeView, so the view and its data
     * always come from the same adapter.
     */
    private CartoonChapterList getAdapterDataControler() {
        if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
            return mPagerAdapter;
        }
        return mListAdapter;
    }

    public static boolean getIsShowToastMsgHeadFail() {
        return sIsShowToastMsgHeadFail;
    }

    /**
     * Bitmap of the current page if its view is on screen, otherwise null; menu item 36 passes it
     * to the more menu.
     */
    private Bitmap getPostionBitmap() {
        ViewGroup group = getReadModeView();
        if (group != null) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                CartoonPageView view = (CartoonPageView) group.getChildAt(i);
                CartoonChapter.Page page = (CartoonChapter.Page) view.getTag(R.id.tag_key);
                if (page != null && page.index == mCartoonBook.getPageId()
                        && page.chapter.chapterId == mCartoonBook.getPaintId()) {
                    return view.getPageBitmap();
                }
            }
        }
        return null;
    }

    private ViewGroup getReadModeView() {
        if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
            return mViewPager;
        }
        return mListView;
    }

    /**
     * Returns -1 when no display is available.
     */
    private int getScreenRotationOnPhone() {
        if (mDisplay == null) {
            mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        return mDisplay != null ? mDisplay.getRotation() : -1;
    }

    /**
     * Acts only while the read-more window is on screen.
     */
    private void refreshReadMoreWindow(boolean need) {
        if (mWindowReadMore != null && mWindowReadMore instanceof WindowCartoonReadMore
                && mWindowReadMore.isShown()) {
            ((WindowCartoonReadMore) mWindowReadMore).setNeedRefresh(need);
            ((WindowCartoonReadMore) mWindowReadMore).refreshLayout();
        }
    }

    private void adjustReadWindowPadding(boolean need) {
        if (mWindowCartoonRead != null && mWindowCartoonRead.isShown()) {
            mWindowCartoonRead.setNeedAdjustPadding(need);
        }
    }

    /**
     * Called from finishReading. Progress is by chapter: chapter 3 of 12 gives 3 * 100 / 12 =
     * "25%", and an unknown total (0) gives "0%". The exit type is "2" after a back press and "1"
     * otherwise.
     */
    private void trackReadContent() {
        if (mCartoonBook == null) {
            return;
        }
        try {
            BookItem bookItem = mCartoonBook.getBookItem();
            if (bookItem == null) {
                return;
            }
            String bookId = mCartoonBook.getBookId();
            String bookName = bookItem.mName != null ? bookItem.mName : "";
            int paintId = mCartoonBook.getPaintId();
            String chapterId = String.valueOf(paintId);
            String name = mCartoonBook.getChapterName(paintId);
            String chapterName = name == null ? "" : name;
            int chapterTotal = mCartoonBook.getChapterToalSize();
            String progress = chapterTotal > 0 ? paintId * 100 / chapterTotal + "%" : "0%";
            String exitType = mBackPressed ? "2" : "1";
            SensorDataUtil.INSTANCE.readerClickReadContent(bookId, bookName, "1", chapterId, chapterName, exitType,
                    progress);
            mBackPressed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the event when there is no book item; names fall back to empty strings.
     */
    private void trackEnterChapter(CartoonChapter chapter) {
        if (mCartoonBook != null && chapter != null) {
            BookItem bookItem = mCartoonBook.getBookItem();
            if (bookItem == null) {
                return;
            }
            String bookId = mCartoonBook.getBookId();
            String bookName = bookItem.mName != null ? bookItem.mName : "";
            int chapterTotal = mCartoonBook.getChapterToalSize();
            String chapterName = chapter.name != null ? chapter.name : "";
            trackEnterRead(bookId, bookName, chapter.chapterId, chapterName, chapterTotal);
        }
    }

    /**
     * On round-corner screens, the right edge of the bottom-left corner area plus 10 dp, so the
     * info text clears the corner; 0 elsewhere or when the area is unknown.
     */
    private int getRoundCornerPadding() {
        if (EmuiUtil.isRoundCornerScreen()) {
            Rect rect = DisplayCutoutHelper.getInstance().getDisplayRect(
                    DisplayCutoutHelper.AreaType.DISPLAY_AREA_TYPE_ROUND_CORNER,
                    DisplayCutoutHelper.Corner.LEFT_BOTTOM);
            if (rect != null) {
                return rect.right + Util.dipToPixel2(10);
            }
        }
        return 0;
    }

    /**
     * Sends the enter-read event from the fee response when the first chapter never displayed;
     * trackEnterRead's flag keeps it to one event.
     */
    private void trackEnterFeePage() {
        if (mChargeResponse != null && mCartoonBook != null) {
            if (mCartoonBook.getBookItem() == null) {
                return;
            }
            String bookId = String.valueOf(mChargeResponse.bookId);
            String name = mChargeResponse.name != null ? mChargeResponse.name : "";
            int chapterTotal = mCartoonBook.getChapterToalSize();
            String chapterName = mChargeResponse.bookName != null ? mChargeResponse.bookName : "";
            trackEnterRead(bookId, name, mChargeResponse.chapterId, chapterName, chapterTotal);
        }
    }

    /**
     * An existing bookmark and a failed add show the same failure toast.
     */
    private void addBookmark() {
        CartoonChapter chapter = mChapters.get(mCartoonBook.getPaintId());
        String chapterName = chapter == null ? "" : chapter.name;
        if (mCartoonBook.hasBookmark()) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        } else if (!mCartoonBook.addBookmark(chapterName)) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        }
    }

    /**
     * Called from onResume: in landscape, requests the sensor or fixed landscape form matching the
     * current sensor setting, only when it differs from the requested orientation.
     */
    private void restoreLandscape() {
        if (!isScreenPortrait()) {
            int orientation = CartoonHelper.isSensorEnable() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (orientation != getRequestedOrientation()) {
                setRequestedOrientation(orientation);
                APP.isScreenPortrait = false;
            }
        }
    }

    /**
     * Only on notch screens. Portrait pads the info view for the rounded corner, and on Vivo
     * phones replaces that after layout with 12 dp without a navigation bar or 0 with one.
     * Landscape always uses 12 dp. The landscape side is then worked out from the rotation if
     * still unknown, and the right side pads the read menu.
     */
    private void adjustForCutout() {
        if (!DiffShapeScreenUtil.mIsDiffScreen) {
            return;
        }
        if (mInfoView != null) {
            if (APP.isScreenPortrait) {
                mInfoView.setPadding(getRoundCornerPadding(), 0, 0, 0);
                if (!Util.isVivoPhone()) {
                    return;
                }
                mInfoView.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mInfoView.getLayoutParams();
                        if (!phoneHasNav()) {
                            mInfoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
                        } else {
                            mInfoView.setPadding(0, 0, 0, 0);
                        }
                        mInfoView.setLayoutParams(params);
                    }
                });
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mInfoView.getLayoutParams();
                mInfoView.setLayoutParams(params);
                mInfoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
            }
        }
        if (mLandscapeSide == -1) {
            // ROTATION_90 maps to the left side and ROTATION_270 to the right; other rotations
            // leave the side unknown.
            if (getScreenRotationOnPhone() == Surface.ROTATION_90) {
                mLandscapeSide = ORIENTATION_LEFT;
            } else if (getScreenRotationOnPhone() == Surface.ROTATION_270) {
                mLandscapeSide = ORIENTATION_RIGHT;
            }
        }
        if (mLandscapeSide == ORIENTATION_LEFT) {
            adjustReadWindowPadding(false);
            refreshReadMoreWindow(true);
        } else if (mLandscapeSide == ORIENTATION_RIGHT) {
            adjustReadWindowPadding(true);
            refreshReadMoreWindow(true);
        }
    }

    /**
     * Runs after multi-window changes and when focus returns. Only when a window is shown: the
     * navigation bar is reopened, the window layout is redone, and the status bar is shown if it
     * is normally hidden and the activity is not in the bottom half of a split screen.
     */
    private void restoreMenuBar() {
        if (mControl != null && mControl.hasShowWindow()) {
            SystemBarUtil.openNavigationBar(this);
            mControl.resetByMultiWindow(isEnableImmersive());
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && !APP.isInMultiWindowBottom) {
                SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, true);
                showSystemStatusBar();
                StatusBarHelper.setStatusBarVisible(this, true);
            }
        }
    }

    /**
     * Posted to the main thread. The dialog appears only when no other window is shown and the
     * reader frame's parent has at most one child. The cloud path gives chapter and page; the
     * chapter name is looked up with chapter minus one, clamped at 0, so chapter 5 uses index 4.
     * Result 11 reopens the book at the cloud position; result 12 shows the danmu guide instead.
     */
    private void showCloudProgressDialog(final BookNotes notes) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) mNightShadowFrame.getParent();
                View decorView = getWindow().getDecorView();
                if (decorView != null && decorView instanceof ViewGroup) {
                    ((ViewGroup) decorView).getChildCount();
                }
                int childCount = parent != null && parent instanceof ViewGroup
                        ? ((ViewGroup) parent).getChildCount() : 1;
                if (childCount <= 1 && (mControl == null || !mControl.hasShowWindow())) {
                    if (notes == null) {
                        return;
                    }
                    String format = getString(ConfigMgr.getInstance().getGeneralConfig().mEnableNight
                            ? R.string.cloud_load_book_sys_night : R.string.cloud_load_book_sys);
                    String dateStr = Util.compareToday(notes.timestamp, System.currentTimeMillis())
                            ? getString(R.string.today) : Util.getyyyy_MM_dd(notes.timestamp);
                    if (StringUtil.isBlank(notes.bookPath)) {
                        return;
                    }
                    final int[] params = CartoonUtil.parsePageSize(notes.bookPath);
                    if (!mCartoonBook.isPositionValid(notes.bookPath)) {
                        return;
                    }
                    String pageStr = String.format(getString(R.string.cartoon_read_bookmark_page),
                            Integer.valueOf(params[1]));
                    int paintId = params[0] - 1;
                    if (paintId < 0) {
                        paintId = 0;
                    }
                    String chapName = mCartoonBook.getChapterName(paintId) + pageStr;
                    if (StringUtil.isBlank(chapName)) {
                        chapName = APP.getString(R.string.chap_name_none);
                    }
                    Spanned message = Html.fromHtml(String.format(format, dateStr, Util.getHH_mm(notes.timestamp),
                            StringUtil.isBlank(notes.bookAuthor) ? getString(R.string.device_none)
                                    : notes.bookAuthor, chapName));
                    getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object o) {
                            if (type == 12) {
                                showDanmuGuide();
                                return;
                            }
                            if (type == 11 && mCartoonBook != null) {
                                openBook(mCartoonBook.getBookId(), params[0], params[1]);
                            }
                        }
                    });
                    ViewGroup content = DefaultView.getDefaultContent("", new SpannableStringBuilder(message));
                    getAlertDialogController().showDialog(ActivityCartoon.this, content,
                            APP.getString(R.string.syc_read_progress), false, false);
                }
            }
        });
    }

    /**
     * Requests DRM again for the current chapter, then retries the loading view; called from
     * onResume after a VIP page visit.
     */
    private void reloadAfterVip() {
        if (mCartoonBook != null) {
            new CartoonDrmRequester(mCartoonBook.getBookId(), mCartoonBook.getPaintId(), false,
                    new CartoonDrmRequester.DrmResultHolder()).execute();
        }
        mLoadingView.retryLoad();
    }

    /**
     * Passes the book, chapter and whether it is finished (overStatus 1) or still running (0) to
     * the book-tail page.
     */
    private void openBookTail() {
        Bundle bundle = new Bundle();
        bundle.putString("bId", mCartoonBook.getBookId());
        bundle.putInt("chapterId", mCartoonBook.chapterIndex);
        bundle.putInt("fromType", 1);
        if (mCartoonBook.getBookItem() != null) {
            bundle.putString("name", mCartoonBook.getBookItem().mName);
            bundle.putString("author", mCartoonBook.getBookItem().mAuthor);
            bundle.putString("coverPic", mCartoonBook.getBookItem().mCoverPath);
        }
        if (!mCartoonBook.isBookOver()) {
            bundle.putInt("overStatus", 0);
        } else {
            bundle.putInt("overStatus", 1);
        }
        PageRouter.openPluginPage(true, this, PageRouter.getFragmentPath("BookTailFragment"), bundle, -1, true);
    }

    /**
     * Tags the click with the book id on the cartoon_pay page.
     */
    private void trackPayClick(String btn, String btnTitle) {
        if (mCartoonBook == null) {
            return;
        }
        PageEventTracker.trackClick("cartoon_pay", "漫画付费页", "" + mCartoonBook.getBookId(), btn, btnTitle);
    }

    /**
     * The toast appears on every call, but the list is reset only once per opened book; the view
     * then steps back one position to show the head, clamped at 0.
     */
    private void onFirstChapterReached() {
        APP.showToast(R.string.tip_already_first_chapter);
        if (mIsFirstChapterShown) {
            return;
        }
        CartoonChapterList list = getAdapterDataControler();
        if (list != null) {
            list.reset();
            if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                int position = mViewPager.getCurrentItem() - 1;
                mPagerAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(position >= 0 ? position : 0);
            } else {
                int position = mListView.getFirstVisiblePosition() - 1;
                mListView.setSelection(position >= 0 ? position : 0);
            }
        }
        mIsFirstChapterShown = true;
    }

    /**
     * A null view shows nothing. Orientation and layout follow the response's screen mode only
     * when a response exists, and the view becomes mSaleView so later rotations update its layout.
     */
    private void showSaleOnView(ChargeResponse response, CartoonPageView saleView) {
        if (saleView == null) {
            return;
        }
        updateChapterInfo((CartoonChapter.Page) saleView.getTag(R.id.tag_key));
        saleView.showSale(response, this);
        if (response != null) {
            boolean isVertical = CartoonHelper.isPortraitMode(response.screenMode);
            setOrientation(isVertical);
            saleView.updateSaleLayout(isVertical);
        }
        mSaleView = saleView;
    }

    /**
     * After the first call only the end-of-list toast appears. The first call appends the tail to
     * the list and keeps the pager within bounds: current item 20 with 20 entries moves to item
     * 19.
     */
    private void onLastChapterReached(boolean isFinished) {
        mLastChapterRequested = true;
        if (mIsLastChapterShown) {
            APP.showToast(R.string.voice_cartoon_list_roder_end);
            return;
        }
        CartoonChapterList list = getAdapterDataControler();
        if (list != null) {
            list.appendTail();
            if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                int currentItem = mViewPager.getCurrentItem();
                int position = currentItem >= list.getSize() ? list.getSize() - 1 : currentItem;
                mPagerAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(position);
            } else {
                if (mListView.getFirstVisiblePosition() >= list.getSize()) {
                    list.getSize();
                }
                mListAdapter.notifyDataSetChanged();
            }
        }
        mIsLastChapterShown = true;
    }

    /**
     * Stored per book and orientation (1 portrait, 2 landscape) and read back by
     * OpenModeManager.get in onChapterLoaded and switchScreenOrientation.
     */
    private void saveOpenMode() {
        CartoonOpenMode open = new CartoonOpenMode();
        open.bookId = mCartoonBook.getBookId();
        open.defaultMode = mDefaultReadMode;
        open.readMode = mReadMode;
        open.screenMode = mScreenMode;
        open.orientation = isScreenPortrait() ? 1 : 2;
        OpenModeManager.getInstance().save(open);
    }

    /**
     * Empties the chapters and both adapters, points the adapters at the current CartoonBook and
     * attaches them again so the views drop their old children.
     */
    private void resetAdapters() {
        if (mChapters != null) {
            mChapters.clear();
        }
        CartoonHeadManager.getInstance().clearHeads();
        if (mPagerAdapter != null) {
            mPagerAdapter.clear();
            mPagerAdapter.setCartoonReader(mCartoonBook);
            mViewPager.setAdapter(mPagerAdapter);
        }
        if (mListAdapter != null) {
            mListAdapter.clear();
            mListAdapter.setCartoonReader(mCartoonBook);
            mListView.setAdapter(mListAdapter);
        }
    }

    /**
     * Removing the pending message first means only the latest request counts: the editor tries to
     * show 5 s after the last call, through message 920032.
     */
    private void scheduleDanmuEditor() {
        getHandler().removeMessages(920032);
        getHandler().sendEmptyMessageDelayed(920032, 5000);
    }

    /**
     * Both trackers get book type "epub" together with the id.
     */
    private void setDurationBookId(String bookId) {
        mDurationRecorder.setBookType("epub").setBookId(bookId);
        mReadDurationEvent.setBookType("epub").setBookId(bookId);
    }

    public static void setIsShowToastMsgHeadFail(boolean isShow) {
        sIsShowToastMsgHeadFail = isShow;
    }

    /**
     * APP.isScreenPortrait is updated before adjustForCutout because that method reads it to
     * choose the padding.
     */
    private void setOrientation(boolean isScreenPortrait) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (isScreenPortrait) {
            CartoonHelper.setPortraitMode(mScreenMode, true);
        } else {
            orientation = CartoonHelper.isSensorEnable() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            CartoonHelper.setPortraitMode(mScreenMode, false);
        }
        try {
            APP.isScreenPortrait = isScreenPortrait;
            adjustForCutout();
            super.setRequestedOrientation(orientation);
        } catch (Exception e) {
        }
    }

    /**
     * Changes mode only when the requested style differs from the current one and the screen mode
     * supports it; the chosen style is saved through CartoonHelper and the list is told whether
     * paging is active.
     */
    private void setReadStyleByPage(boolean isPage) {
        boolean isPortrait = isScreenPortrait();
        if (isPage) {
            if (!CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
                int modeStyle = isPortrait ? 1 : 4;
                if (CartoonHelper.isModeSupported(mScreenMode, modeStyle)) {
                    mReadMode = 1;
                    switchReadMode(modeStyle);
                    CartoonHelper.saveReadStyle(isPortrait, mScreenMode, modeStyle);
                    if (mListView != null) {
                        mListView.setReadModeByPage(true);
                    }
                }
            }
        } else if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
            int modeStyle = isPortrait ? 2 : 8;
            if (CartoonHelper.isModeSupported(mScreenMode, modeStyle)) {
                mReadMode = 1;
                switchReadMode(modeStyle);
                CartoonHelper.saveReadStyle(isPortrait, mScreenMode, modeStyle);
                if (mListView != null) {
                    mListView.setReadModeByPage(false);
                }
            }
        }
    }

    /**
     * Packs the fields into EventMapData for Util.clickEvent.
     */
    private void reportClickEvent(String page_type, String page_name, String page_key, String cli_res_type,
            SimpleArrayMap<String, String> ext) {
        EventMapData data = new EventMapData();
        data.page_type = page_type;
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = cli_res_type;
        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * Keeps the editor hidden while danmu is off, a guide is showing, danmu is disabled, a menu
     * window or the drag view is shown. If the activity is paused or the controller refuses, it
     * hides and retries in 5 s. Otherwise it fades in over 400 ms unless already visible.
     */
    private void showDanmuEditor() {
        if (!mIsDanmuOpen) {
            mDanmuEditView.setVisibility(View.GONE);
            return;
        }
        if (mDanmuController != null && !mDanmuController.isGuideShowing() && mDanmuController.isDanmuEnabled()) {
            if (mWindowCartoonRead != null && mWindowCartoonRead.isShown()) {
                mDanmuEditView.setVisibility(View.GONE);
                return;
            }
            if (mWindowReadMore != null && mWindowReadMore.isShown()) {
                mDanmuEditView.setVisibility(View.GONE);
                return;
            }
            if (mDanmuDragView.getVisibility() == View.VISIBLE) {
                mDanmuEditView.setVisibility(View.GONE);
                return;
            }
            if (!mIsResumed) {
                mDanmuEditView.setVisibility(View.GONE);
                scheduleDanmuEditor();
                return;
            }
            if (!mDanmuController.canShowEdit()) {
                mDanmuEditView.setVisibility(View.GONE);
                scheduleDanmuEditor();
                return;
            }
            if (mDanmuEditView.getVisibility() == View.VISIBLE) {
                return;
            }
            mDanmuEditView.setVisibility(View.VISIBLE);
            ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mDanmuEditView.setAlpha(animation.getAnimatedFraction());
                }
            });
            animator.start();
            return;
        }
        mDanmuEditView.setVisibility(View.GONE);
    }

    /**
     * Recreated in onNewIntent when a different book is opened.
     */
    private void initDurationRecorder() {
        mDurationRecorder = new DurationRecorder("carton_read");
        mReadDurationEvent = new ReadDurationEvent("carton_read");
    }

    /**
     * Closes the menu if it can; otherwise builds a fresh read window every time, sets it up and
     * shows it after 100 ms in immersive mode or right away. The delayed runnable checks the state
     * again, so a menu opened in the meantime is closed rather than shown twice.
     */
    private void toggleReadMenu() {
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        SystemBarUtil.openNavigationBar(this);
        mWindowCartoonRead = new WindowCartoonRead(this, mCartoonBook == null ? "" : mCartoonBook.getBookId(),
                mCartoonBook != null && mCartoonBook.isAutoBuy());
        boolean isAllowShowEdit = mDanmuController.canShowEdit();
        mWindowCartoonRead.setIsEnableShowEdit(isAllowShowEdit);
        mWindowCartoonRead.setNeedAdjustPadding(mLandscapeSide == ORIENTATION_RIGHT);
        mWindowCartoonRead.setDanmuContentCommitCallback(this);
        mWindowCartoonRead.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
            @Override
            public void onViewShow(int id, View showView) {
            }
        });
        // With system bars normally hidden they are shown while the menu is open, and the window
        // is padded by the menu header height; onClosed hides them again.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, true);
            showSystemStatusBar();
            mWindowCartoonRead.setBarPadding(IMenu.MENU_HEAD_HEI);
            StatusBarHelper.setStatusBarVisible(this, true);
        }
        mIsNight = ConfigMgr.getInstance().getReadConfig().isNightMode();
        mWindowCartoonRead.isImmersive = isEnableImmersive();
        mWindowCartoonRead.setCol(4);
        mWindowCartoonRead.setMenus(IMenu.initCartoonReadMenu());
        mWindowCartoonRead.setNightCheck(mIsNight);
        mWindowCartoonRead.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int resId) {
                if (mDanmuSwitchView != null) {
                    if (mDanmuController != null && !mDanmuController.isDanmuEnabled()) {
                        mDanmuSwitchView.setVisibility(View.INVISIBLE);
                    } else {
                        mDanmuSwitchView.setVisibility(View.VISIBLE);
                    }
                }
                // Text typed in the menu is carried back to the bottom editor when the menu
                // closes.
                String content = mWindowCartoonRead != null ? mWindowCartoonRead.getPublishText() : "";
                mDanmuEditView.setInputText(content);
                if (mDanmuController != null) {
                    mDanmuController.refreshDanmuCountVisibility();
                }
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, false);
                    hideSystemStatusBar();
                }
                if (!mControl.isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
                }
                hideSoftInput();
                mIsMenuJump = false;
                mWindowCartoonRead = null;
            }

            @Override
            public void onOpened(int resId) {
            }
        });
        mWindowCartoonRead.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int id, int menuId, int x, int y) {
                switch (menuId) {
                    // Menu id 3 adds a bookmark.
                    case 3:
                        addBookmark();
                        break;
                    // Id 8 resets the book's recent count and opens the discussion page after 250
                    // ms.
                    case 8: {
                        if (mCartoonBook != null) {
                            SPHelper.getInstance().setInt("circle_recent_count" + mCartoonBook.getBookId(), 0);
                        }
                        final String url = URL.URL_BOOK_BBS + mCartoonBook.getBookId() + "&cid="
                                + mCartoonBook.getPaintId() + "&pk=client_Cartoon";
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OnlineLauncher.open(ActivityCartoon.this, url, false);
                            }
                        }, 250);
                        break;
                    }
                    case 12: {
                        String url = URL.URL_BOOK_REWARD + mCartoonBook.getBookId() + "&pk=client_reReward&type=cartoon";
                        OnlineLauncher.open(ActivityCartoon.this, url, false);
                        break;
                    }
                    case 16:
                        mCartoonBook.openBookDetail();
                        break;
                    // Id 21 toggles update notifications; it needs a login, and if push and the
                    // book's notifications are both off it shows the permission dialog instead,
                    // whose settings path toggles on return through request 36866.
                    case 21:
                        if (!PluginRely.isLoginSuccess()) {
                            PluginRely.login(ActivityCartoon.this);
                            return;
                        }
                        if (!PushHelper.isPushEnabled() && !mCartoonBook.isNotifyEnabled()) {
                            showPushPermissionDialog();
                            return;
                        }
                        mCartoonBook.toggleUpdateNotify();
                        break;
                    // Id 36 opens the more menu with a snapshot of the current page, 170 dp wide
                    // for densities up to 1.5 and 150 dp otherwise, after deleting the old share
                    // image; the book id must parse as an int here.
                    case 36: {
                        int widthPx = Util.dipToPixel(APP.getAppContext(),
                                getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                        FILE.delete(CartoonUtil.getShareImagePath(mCartoonBook.getReadPostion()));
                        Bitmap bitmap = getPostionBitmap();
                        ReadMoreMenuHelper helper = new ReadMoreMenuHelper(Integer.parseInt(mCartoonBook.getBookId()));
                        helper.showMenuWithBitmap(ActivityCartoon.this, mControl, this, false, mCartoonBook.isNotifyEnabled(), false,
                                false, y, widthPx, bitmap, mCartoonBook.hasBookmark());
                        break;
                    }
                    // Id 18 only marks the book as added and reports it; canAddToBookshelf then
                    // hides the entry.
                    case 18: {
                        mAddedToBookshelf = true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_key", mCartoonBook.getBookId());
                        map.put("cli_res_type", "fn_join_bookshelf");
                        PluginRely.clickEvent(map, true, null);
                        break;
                    }
                    case 19:
                        toggleNightMode();
                        break;
                    // Id 33 closes the menu and finishes after 200 ms, which goes through
                    // finishReading.
                    case 33:
                        mControl.dissmiss(id);
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200);
                        break;
                    case 34:
                        mControl.dissmiss(id);
                        CartoonUtil.showSelectionsFragment(mCartoonBook.getBookId(), "", 0);
                        break;
                    case 38:
                        mControl.dissmiss(id);
                        openSendGift();
                        break;
                    case 39:
                        shareBook();
                        break;
                    default:
                        break;
                }
            }
        });
        mWindowCartoonRead.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem item, View v) {
                if (item == null) {
                    return;
                }
                switch (item.mId) {
                    // Item 1 closes the menu and opens the chapter list 200 ms later, passing the
                    // current chapter.
                    case 1:
                        if (mControl != null && mWindowCartoonRead != null) {
                            mControl.dissmiss(mWindowCartoonRead.getId());
                        }
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivityCartoon.this, ActivityCartoonChapters.class);
                                intent.putExtra("cartoonId", mCartoonBook.getBookId());
                                intent.putExtra("bookName", mCartoonBook.getBookItem().mName);
                                intent.putExtra("readingChapterId", mCartoonBook.getPaintId());
                                startActivity(intent);
                            }
                        }, 200);
                        break;
                    case 4:
                        if (mControl != null && mWindowCartoonRead != null) {
                            mControl.dissmiss(mWindowCartoonRead.getId());
                        }
                        showReadMoreWindow();
                        break;
                    case 14:
                        toggleNightMode();
                        break;
                    // Item 15 reports the action the toggle will perform, open or close, before
                    // toggleDanmu flips the state.
                    case 15:
                        if (mCartoonBook != null && mCartoonBook.getBookItem() != null) {
                            SimpleArrayMap<String, String> ext = new ArrayMap<>();
                            ext.put("type", !mIsDanmuOpen ? "open" : "close");
                            reportClickEvent("reading", mCartoonBook.getBookItem().mName, mCartoonBook.getBookId(),
                                    "danmaku_set", ext);
                        }
                        toggleDanmu();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem item, View v) {
            }
        });
        initReadProgress(mWindowCartoonRead);
        mWindowCartoonRead.setAudioShowClickListener(new PlayTrendsView.EventListener() {
            @Override
            public void onShown() {
                if (!mPlayBtnExposed) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", mCartoonBook.getBookId());
                    map.put("cli_res_type", "expose");
                    map.put("block_type", "fn_play");
                    BEvent.showEvent(map, true, null);
                    mPlayBtnExposed = true;
                }
            }

            @Override
            public void onPlayEntryClick() {
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_key", mCartoonBook.getBookId());
                map.put("cli_res_type", "fn_play");
                BEvent.clickEvent(map, true, null);
            }
        });
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                    return;
                }
                if (mControl.canOpenMenu() && mWindowCartoonRead != null) {
                    mControl.show(900000000, mWindowCartoonRead);
                    mWindowCartoonRead.setEditTextString(mDanmuEditView.getContent());
                    // The danmu input guide follows 300 ms later only when no fee response is
                    // pending and the edit layout is visible; bubble-select mode passes an empty
                    // array of positions.
                    if (mChargeResponse == null) {
                        mNightShadowFrame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mDanmuController != null && mWindowCartoonRead != null
                                        && mWindowCartoonRead.isEditLayoutVisible()) {
                                    mDanmuController.showGuideWithOptions(ActivityCartoon.this,
                                            mWindowCartoonRead.getBottomView(), "cartoonDanMuInput",
                                            mWindowCartoonRead.isInBubbleSelectMode() ? new int[0] : null);
                                }
                            }
                        }, 300);
                    }
                }
            }
        }, mWindowCartoonRead.isImmersive ? 100 : 0);
    }

    /**
     * Sends at most one enter-read event per activity. The duration is measured from mEnterTime,
     * progress is chapter-based (chapter 3 of 12 gives "25%"), and the read mode is "1" for the
     * pager and "2" for the list.
     */
    private void trackEnterRead(String bookId, String bookName, int chapterId, String chapterName, int chapterTotal) {
        if (mEnterReported) {
            return;
        }
        try {
            mEnterReported = true;
            long duration = System.currentTimeMillis() - mEnterTime;
            String progress = chapterTotal > 0 ? chapterId * 100 / chapterTotal + "%" : "0%";
            String readMode = CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait()) ? "1" : "2";
            SensorDataUtil.INSTANCE.readerEnterReadPage(bookId, bookName, String.valueOf(chapterId), chapterName,
                    progress, "1", readMode, String.valueOf(duration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Day and night keep separate brightness values and auto flags; the window starts from the one
     * for the current mode, scaled by 100 (0.6 becomes 60), and slider values are divided by 100
     * before saving.
     */
    private void initBrightWindow(final WindowReadBright windowReadBright) {
        windowReadBright.isImmersive = isEnableImmersive();
        windowReadBright.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int resId) {
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }

            @Override
            public void onOpened(int resId) {
            }
        });
        boolean autoBrightness;
        float brightness;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        windowReadBright.init(100, 10, (int) (brightness * 100.0F), 1, autoBrightness);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig()
                    .changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        windowReadBright.setListenerBright(new ListenerBright() {
            @Override
            public void onChangeBright(float value) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mConfigChanger.neightBrightnessTo(value / 100.0F);
                    mConfigChanger.enableNeightAutoBrightness(false);
                    windowReadBright.onChangeSysSwitch(
                            ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    mConfigChanger.brightnessTo(value / 100.0F);
                    mConfigChanger.enableAutoBrightness(false);
                    windowReadBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                windowReadBright.setEnableSysBright(false);
                setBrightnessToConfig();
                mBrightnessChanged = true;
            }

            @Override
            public void onSwitchSys(boolean enable) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mConfigChanger.enableNeightAutoBrightness(enable);
                } else {
                    mConfigChanger.enableAutoBrightness(enable);
                }
                if (enable) {
                    setBrightnessToSystem();
                } else {
                    setBrightnessToConfig();
                }
            }

            @Override
            public void onSwitchNight(boolean enable) {
            }
        });
        windowReadBright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips eye protection and picks the icon and colour from the resulting config
                // value.
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    windowReadBright.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    windowReadBright.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#999999");
                }
            }
        });
        windowReadBright.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mControl.dissmiss(windowReadBright.getId());
                APP.startActivity(new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class));
                Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                return false;
            }
        });
    }

    /**
     * Handles message 910025. The check box stores the inverse of its selected state as the
     * alert-enabled setting. Result 11 allows downloads and requests danmu; result 1 blocks
     * downloads and hides the danmu count; any other result blocks downloads.
     */
    private void showNetworkAlert() {
        ViewGroup group = (ViewGroup) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.cartoon_window_net_alert, null);
        Util.applyAlertDialogCenterMargin(group);
        ((TextView) group.findViewById(R.id.delete_source_show)).setText(R.string.chapter_net_not_remind);
        ((CheckBox) group.findViewById(R.id.delete_source_checkbox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                CartoonHelper.setNetworkAlertEnable(!v.isSelected());
            }
        });
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int flag, Object o) {
                if (flag == 1) {
                    mCartoonBook.controller.setDownloadAllowed(false);
                    if (mDanmuCountView != null) {
                        mDanmuCountView.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
                if (flag == 11) {
                    mCartoonBook.controller.setDownloadAllowed(true);
                    mDanmuController.requestDanmu();
                } else {
                    mCartoonBook.controller.setDownloadAllowed(false);
                }
            }
        });
        getAlertDialogController().showDialog(this, group, "", R.array.cartoon_net_alert, true, false);
    }

    /**
     * A book id of -1 has no record to restore. A valid cloud position is offered in a dialog,
     * delayed until the danmu guide is dismissed if one is showing.
     */
    private void fetchCloudProgress() {
        long id = mCartoonBook.getId();
        if (id == -1L) {
            return;
        }
        CloudSyncManager.getInstance().restoreBook(null, id, new DeleteCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                if ((list == null ? 0 : list.size()) > 0) {
                    final BookNotes notes = (BookNotes) list.get(0);
                    if (notes != null && !StringUtil.isBlank(notes.bookPath) && mCartoonBook != null
                            && mCartoonBook.isPositionValid(notes.bookPath)) {
                        if (mDanmuController != null && mDanmuController.isGuideShowing()) {
                            mDanmuController.setGuideDismissRunable(new Runnable() {
                                @Override
                                public void run() {
                                    showCloudProgressDialog(notes);
                                }
                            });
                        } else {
                            showCloudProgressDialog(notes);
                        }
                    }
                }
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * Runs for every finish: reports reading, clears the static flags, backs the book up to the
     * cloud tagged with brand plus model, saves progress and releases the book before the activity
     * actually finishes with result code 4.
     */
    private void finishReading() {
        trackReadContent();
        CartoonHelper.setFromWeb(false);
        CartoonHelper.setWholeBookPayed(false);
        FlagStore.getInstance().clear();
        mHasFeeInfo = false;
        if (mCartoonBook != null) {
            CloudSyncManager.getInstance().backupBook(mCartoonBook.getId(),
                    DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            mCartoonBook.saveProgress();
            mCartoonBook.release();
        }
        setResult(4);
        mLoadingAnimObservable.deleteObservers();
        CartoonHeadManager.getInstance().downloadedIds.clear();
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    /** A new rest-reminder choice in the read-more window is applied only after the parent password. */
    public static void applyReadMoreSelection(ActivityCartoon activity, WindowCartoonReadMore readMore, int oldIndex, int newIndex) {
        // Delegates to the instance method, which checks the parent phone before the change is
        // applied.
        activity.verifyParentPassword(readMore, oldIndex, newIndex);
    }

    /**
     * Static accessors let code outside the instance read and replace the unlock dialog.
     */
    public static RestMindUnlockDialog getUnlockDialog(ActivityCartoon activity) {
        return activity.mUnlockDialog;
    }

    public static void setUnlockDialog(ActivityCartoon activity, RestMindUnlockDialog dialog) {
        activity.mUnlockDialog = dialog;
    }

    /** The new rest-reminder time applies; the screen timeout is read again. */
    public static void onUnlockSuccess(ActivityCartoon activity) {
        // The timeout is read again from system settings and the screen kept on.
        activity.initScreenTimeout();
    }

    /**
     * Both progress callbacks run only while the activity is alive, so a result arriving after
     * close does not touch a dead window.
     */
    private void verifyParentPassword(WindowCartoonReadMore readMore, int index, int selectMode) {
        ParentPhoneLoader.queryParentPhone(new PasswordVerifyCallback(this, selectMode, readMore, index), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!isFinishing() && !isDestroyed()) {
                    showDarkProgressDialog();
                }
                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!isFinishing() && !isDestroyed()) {
                    hideDarkProgressDialog();
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Builds the VIP URL with source=read, a URL-encoded track parameter holding the book and
     * chapter ids, vip_buy_from=7 and the current analytics page and type encoded as UTF-8; if
     * that encoding fails, the raw values are appended. It opens with request 8472, and the flag
     * set here makes onResume reload the chapter.
     */
    public void openVipPage() {
        mFromVipPage = true;
        String vipUrl = PluginRely.appendURLParam(URL.replaceUrlParam(URL.URL_VIP_K12, "source", "read"));
        vipUrl = Util.pinUrlParam(vipUrl, "track=" + URLEncoder.encode(String.format("{\"bid\":\"%s\",\"cid\":\"%s\"}",
                mCartoonBook == null ? "" : mCartoonBook.getBookId(),
                mCartoonBook != null ? Integer.valueOf(mCartoonBook.getPaintId()) : "")));
        SensorDataPage page = SensorDataUtil.INSTANCE.getCurrentPage();
        String url;
        try {
            url = vipUrl + "&vip_buy_from=7&from_page=" + URLEncoder.encode(page.getPage(), "UTF-8")
                    + "&from_page_type=" + URLEncoder.encode(page.getPageType(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = vipUrl + "&vip_buy_from=7&from_page=" + page.getPage() + "&from_page_type=" + page.getPageType();
        }
        PageRouter.openWebPage(this, url, null, 8472, true);
    }

    /**
     * Receives danmu text to place. The drag view is clipped to the current image's scaled rect in
     * pager mode or to the list bounds in list mode, the menu closes, danmu is hidden and edit
     * mode starts. In pager mode without a current page view, it returns before doing any of this.
     * The drag guide appears 600 ms later until it has been seen once.
     */
    @Override
    public void onMessage(String content) {
        if (CartoonHelper.isPageMode(mReadMode, mScreenMode, isScreenPortrait())) {
            CartoonPageView view = mPagerAdapter.getCurrentPageView(mViewPager);
            if (view == null) {
                return;
            }
            Rect rect = view.getCartoonImageView().getRectScale();
            mDanmuDragView.setClipBounds(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            mDanmuDragView.setClipBounds(mListView.getLeft(), mListView.getTop(), mListView.getRight(),
                    mListView.getBottom());
        }
        if (mControl != null && mWindowCartoonRead != null) {
            mControl.dissmiss(mWindowCartoonRead.getId());
        }
        mDanmuController.setDanmuVisibility(View.GONE);
        mDanmuController.setDanmuEdit(true);
        mDanmuCountView.setVisibility(View.INVISIBLE);
        mDanmuDragView.setVisibility(View.VISIBLE);
        mDanmuDragView.setContent(content);
        if (!SPHelperTemp.getInstance().getBoolean("cartoonDanMuDrag", false)) {
            mNightShadowFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mNightShadowFrame != null && mDanmuDragView != null && mDanmuController != null) {
                        int[] position = new int[4];
                        mDanmuDragView.getIconBounds(position);
                        mDanmuController.showGuideWithOptions(ActivityCartoon.this, mNightShadowFrame, "cartoonDanMuDrag",
                                position);
                    }
                }
            }, 600);
        }
    }

    /**
     * Reports the click first. A response with a non-zero status closes the reader; offline shows
     * a toast; otherwise login comes before the VIP page.
     */
    @Override
    public void onVipClick() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", mCartoonBook.getBookItem().mName);
        map.put("page_key", String.valueOf(mCartoonBook.getBookItem().mBookID));
        map.put("cli_res_type", "reading_cartoon_order");
        map.put("book_type", "cartoon");
        PluginRely.clickEvent(map, true, null);
        if (mChargeResponse != null && mChargeResponse.status != 0) {
            finish();
            return;
        }
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
        } else {
            openVipPage();
        }
    }

    /**
     * Any key-down closes a showing snapshot dialog and is consumed; otherwise it keeps the screen
     * on. Back while the read menu is shown in immersive mode closes the menu without animation
     * and finishes 100 ms later. Other keys go to mControl first, then to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mSnapshotDialog != null && mSnapshotDialog.isShowing()) {
                mSnapshotDialog.dismiss();
                mSnapshotDialog.clearSnapshot();
                return true;
            }
            restScreenOn();
        }
        if (mControl.isShowing(900000000) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dismissWithoutAnimation(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    /**
     * ACTION_DOWN keeps the screen on, cancels any pending editor message and may hide the editor;
     * up, cancel and outside reschedule the editor unless a danmu is being placed. The event
     * always continues to the default dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        int currentY = (int) event.getY();
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_DOWN) {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) && !mDanmuController.isEditing()) {
                scheduleDanmuEditor();
            }
        } else {
            getHandler().removeMessages(920032);
            hideDanmuEditorOnTouch(currentY);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // Every finish, including those from menus and dialogs, goes through finishReading so
        // progress is saved and the book released.
        finishReading();
    }

    /**
     * Returns null instead of an empty list when neither window has a bottom view.
     */
    @Override
    public ArrayList<View> getBottomView() {
        ArrayList<View> list = new ArrayList<>(2);
        if (mWindowCartoonRead != null && mWindowCartoonRead.getBottomView() != null) {
            list.add(mWindowCartoonRead.getBottomView());
        }
        if (mWindowReadMore != null && mWindowReadMore.getBottomView() != null) {
            list.add(mWindowReadMore.getBottomView());
        }
        return list.size() == 0 ? null : list;
    }

    @Override
    public void onRefresh() {
        closeNavigationBarIfIdle();
    }

    @Override
    public void refresh() {
        onRefresh();
    }

    /**
     * Messages not listed fall to the base class; listed ones are consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 412:
                showFeeDialog(msg);
                break;
            case 451:
                break;
            // Message 600 takes the parsed fee, shows the sale (on the current page when
            // mShowSaleOnCurrent was set, then cleared), hides the danmu count and reports the fee
            // page.
            case 600:
                APP.hideProgressDialog();
                mChargeResponse = AutoOrderFeeManager.getInstance().getParserFee();
                showSaleView(mChargeResponse, mShowSaleOnCurrent);
                if (mShowSaleOnCurrent) {
                    mShowSaleOnCurrent = false;
                }
                mDanmuCountView.setVisibility(View.INVISIBLE);
                trackEnterFeePage();
                break;
            case 90061:
                APP.showToast(R.string.book_parse_error);
                hideProgressDialog();
                finish();
                break;
            // Both close the progress dialog; only 910008 triggers the one-time cloud-progress
            // check.
            case 910008:
            case 910011:
                APP.hideProgressDialog();
                if (mCartoonBook != null && 910008 == msg.what && !mCloudProgressChecked) {
                    mCloudProgressChecked = true;
                    fetchCloudProgress();
                }
                break;
            case 910009:
                PayMessageHandler.showToast(R.string.chapterlist_update_fail);
                break;
            case 910012:
            case 910017:
            // Chapter results. For 910017 and 910018 arriving while a fee dialog is up, the fee
            // state is cleared and the current page is requested again: pageIndex is 1-based, so
            // pageIndex 3 requests pages.get(2), and only when the chapter has at least that many
            // pages.
            case 910018: {
                setIsShowToastMsgHeadFail(true);
                hideProgressDialog();
                CartoonPageRef result = (CartoonPageRef) msg.obj;
                onChapterLoaded(result);
                if (910012 != msg.what && mFeeDialogShowing) {
                    mFeeDialogShowing = false;
                    mShowSaleOnCurrent = false;
                    if (result != null && result.chapter != null && result.chapter.pages != null) {
                        if (result.chapter.pages.size() >= mCartoonBook.pageIndex) {
                            mCartoonBook.cancelLoading();
                            mCartoonBook.requestPaint(result.chapter.pages.get(mCartoonBook.pageIndex - 1), 11);
                        }
                    }
                }
                break;
            }
            case 910015:
                onPageDownloaded((CartoonDownloadEvent) msg.obj);
                break;
            // The error toast appears once; the event is then handled like a download, so a null
            // bitmap can still be set on the page.
            case 910016:
                if (mShowPageLoadError && !mFeeDialogShowing) {
                    APP.showToast(R.string.chapter_page_load_error);
                    mShowPageLoadError = false;
                }
                onPageDownloaded((CartoonDownloadEvent) msg.obj);
                break;
            case 910019:
                onLastChapterReached((Boolean) msg.obj);
                break;
            case 910020:
                onFirstChapterReached();
                break;
            case 910021: {
                Object obj = msg.obj;
                onMenuAction(obj == null ? 0 : ((Integer) obj).intValue());
                break;
            }
            case 910025:
                showNetworkAlert();
                break;
            case 910026:
                onNetworkChanged();
                break;
            // 920014 has no break, so after cancelling the publish it also runs the 920015 danmu
            // refresh for the current page.
            case 920014:
                cancelDanmuPublish();
            case 920015:
                refreshDanmu(mDanmuController.getCurrentPage());
                break;
            // Long-press close of danmu: hides danmu, refreshes the count and reports the action
            // with the book name and id, or empty values without a book.
            case 920027: {
                mDanmuController.setDanmuVisibility(View.GONE);
                mDanmuController.refreshDanmuCountVisibility();
                EventMapData data = new EventMapData();
                String pageName = "";
                String pageKey;
                if (mCartoonBook != null && mCartoonBook.getBookItem() != null) {
                    pageName = mCartoonBook.getBookItem().mName;
                    pageKey = mCartoonBook.getBookId();
                } else {
                    pageKey = "";
                }
                data.page_type = "reading";
                data.page_name = pageName;
                data.page_key = pageKey;
                data.cli_res_type = "close_barrage";
                data.cli_res_name = "长按关闭弹幕";
                Util.clickEvent(data);
                break;
            }
            case 920028:
                mDanmuController.setDanmuVisibility(View.VISIBLE);
                break;
            case 920031:
                // The count is not refreshed while a dialog is shown.
                if (!isShowDialog()) {
                    mDanmuController.refreshDanmuCountVisibility();
                }
                break;
            case 920032:
                showDanmuEditor();
                break;
            case 920033:
                mDanmuController.requestDanmu();
                break;
            case 920034:
                mDanmuController.pauseDanmu();
                break;
            case 920035:
                mDanmuController.resumeDanmu();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.handleMessage(msg);
    }

    @Override
    public void notifyWatcher(int type, Object o) {
        // Type 1001 refreshes the page style in both duration trackers; other types are ignored.
        if (type == 1001) {
            mReadDurationEvent.refreshPageStyle();
            mDurationRecorder.refreshPageStyle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4096: RESULT_OK (-1) flags the book detail for refresh and retries the sale
        // view; result 0 retries the loading view; every result other than -1 clears the fee
        // flags.
        if (requestCode == 4096) {
            if (-1 == resultCode) {
                PluginRely.mRefreshBookDetail = true;
                if (mSaleView != null) {
                    mSaleView.retryLoad();
                }
            } else {
                if (resultCode == 0) {
                    mLoadingView.retryLoad();
                }
                mFeeDialogShowing = false;
                mShowSaleOnCurrent = false;
            }
            return;
        }
        // Requests 8451 and 28672 clear the fee flags, move the position to page 1 of the loading
        // view's chapter and cancel head requests; on RESULT_OK the head-fail toast is suppressed
        // and loading is retried.
        if (requestCode == 8451 || requestCode == 28672) {
            mFeeDialogShowing = false;
            mShowSaleOnCurrent = false;
            mCartoonBook.setPosition(mLoadingView.getChapterId(), 1);
            CartoonHeadManager.getInstance().cancelAll();
            if (-1 == resultCode) {
                sIsShowToastMsgHeadFail = false;
                mLoadingView.retryLoad();
            }
            return;
        }
        if (requestCode == 8472) {
            mFromVipPage = true;
            return;
        }
        if (requestCode == 8480) {
            if (mWindowCartoonRead != null && mWindowCartoonRead.isShown()
                    && mWindowCartoonRead.getBubbleSelectLayout() != null) {
                mWindowCartoonRead.getBubbleSelectLayout().refreshBubbles();
            }
            return;
        }
        // Returning from the settings screen opened by the push dialog with RESULT_OK completes
        // the pending update-notify toggle.
        if (requestCode == 36866 && -1 == resultCode) {
            if (mCartoonBook != null) {
                mCartoonBook.toggleUpdateNotify();
            }
        }
    }

    /**
     * Bubble choices depend on the account, so a shown bubble-select layout is refreshed.
     */
    @Override
    public boolean onAfterAccountChange(String oldUserName, String newUserName) {
        if (mWindowCartoonRead != null && mWindowCartoonRead.isShown()
                && mWindowCartoonRead.getBubbleSelectLayout() != null) {
            mWindowCartoonRead.getBubbleSelectLayout().refreshBubbles();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (mDanmuController != null) {
            mDanmuController.onExit();
        }
        // Recorded so trackReadContent reports the back-press exit type.
        mBackPressed = true;
        super.onBackPressed();
    }

    /**
     * The sale layout and notch padding follow the new orientation; the orientation listener runs
     * only in landscape. Once chapters are loaded, the navigation bar is closed in portrait and
     * the danmu controller is told the screen changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isScreenPortrait = isScreenPortrait();
        if (mSaleView != null) {
            mSaleView.updateSaleLayout(isScreenPortrait);
        }
        adjustForCutout();
        if (mOrientationListener != null) {
            if (isScreenPortrait) {
                mOrientationListener.disable();
            } else {
                mOrientationListener.enable();
            }
        }
        if (mChapters != null && mChapters.size() != 0) {
            if (isScreenPortrait) {
                SystemBarUtil.closeNavigationBar(this);
            }
            mDanmuController.onScreenChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cutout short-edge mode is set on the window before super.onCreate.
        DiffShapeScreenUtil.setDisplayCutoutShortEdges(getWindow());
        super.onCreate(savedInstanceState);
        Account.getInstance().addAccountChangeListener(this);
        hideSoftInput();
        initDurationRecorder();
        setContentView(R.layout.browser_cartoon);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        restScreenOn();
        CartoonHelper.setHeadResultForBatch(null);
        CartoonHelper.clearDownloadResults();
        mHasFeeInfo = false;
        mPlayBtnExposed = false;
        mChapters = new SparseArray<>();
        mCloudProgressChecked = false;
        mConfigChanger = new ConfigChanger();
        // Views and the danmu controller must exist before openBook, which uses the loading view,
        // the info view and the controller.
        initViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        CartoonHeadManager.getInstance().downloadedIds.clear();
        final String bookId = bundle.getString("cartoonId");
        // Missing ids read as 0 from the Bundle; openBook then starts at chapter 1.
        int paintId = bundle.getInt("paintId");
        int pageId = bundle.getInt("pageId");
        if (StringUtil.isEmpty(bookId)) {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }
        setDurationBookId(bookId);
        // The book is created here and openBook is then called with the same id, so it takes the
        // reload path.
        mCartoonBook = new CartoonBook(this, bookId, paintId, pageId);
        mCartoonBook.init();
        mCartoonBook.startPaintPreload();
        openBook(bookId, paintId, pageId);
        APP.mNeedRefreshReadTime = true;
        mEnterTime = System.currentTimeMillis();
        BubbleManager.getInstance().loadCurrentSelection();
        // The book's file is removed from the recommended-download records.
        FileDownloadManager.getInstance().removeRecommedDb(mCartoonBook.getBookItem().mFile);
        if (DiffShapeScreenUtil.mIsDiffScreen) {
            // The listener exists only on notch screens and is enabled only while in landscape;
            // see onConfigurationChanged and onResume.
            mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // 260 to 315 degrees together with ROTATION_90 marks the left side, and 80 to
                    // 135 degrees with ROTATION_270 marks the right side; 290 degrees with
                    // rotation 90 counts as left. The side changes only when it is unknown or set
                    // to the other side.
                    int degree = orientation % 360;
                    if (degree > 260 && degree < 315) {
                        if ((mLandscapeSide == ORIENTATION_RIGHT || mLandscapeSide == -1)
                                && getScreenRotationOnPhone() == Surface.ROTATION_90) {
                            mLandscapeSide = ORIENTATION_LEFT;
                            adjustForCutout();
                        }
                    } else if (degree > 80 && degree < 135
                            && (mLandscapeSide == ORIENTATION_LEFT || mLandscapeSide == -1)
                            && getScreenRotationOnPhone() == Surface.ROTATION_270) {
                        mLandscapeSide = ORIENTATION_RIGHT;
                        adjustForCutout();
                    }
                }
            };
            mOrientationListener.enable();
        }
        mInfoView.setBattery(Util.getBatteryLevel());
        // The bubble fetch and the page exposure event run on a pool thread, away from the main
        // thread.
        SharedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mIsDanmuOpen) {
                    BubbleManager.getInstance().fetchBubbleList();
                }
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading_cartoon");
                map.put("page_name", "漫画阅读页");
                map.put("cli_res_name", "页面曝光");
                map.put("cli_res_type", "expose");
                map.put("cli_res_id", bookId);
                BEvent.showEvent(map, true, null);
            }
        });
        Watcher.getInstance().registerDataSetObserver(this);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean inMultiWindow) {
        super.onCustomMultiWindowChanged(inMultiWindow);
        restoreMenuBar();
    }

    /**
     * Removes the listeners registered in onCreate, clears bubble caches, gives brightness back to
     * the system and releases danmu against both adapters. The read cache is released on a pool
     * thread after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Watcher.getInstance().unregisterObserver(this);
        Account.getInstance().removeAccountChangeListener(this);
        BubbleDrawableHelper.clearCache();
        BubbleManager.getInstance().clearBubbles();
        setBrightnessToSystem();
        AutoOrderFeeManager.getInstance().destroy();
        dealWithRefreshReadTime();
        mDanmuController.setScrollStopped(false);
        mDanmuController.release(mListAdapter, mPagerAdapter);
        mOrientationListener = null;
        super.onDestroy();
        SharedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ReadCacheManager.getInstance().release();
                ReadCacheManager.getInstance().clearCache();
            }
        });
        DurationManager.onReaderClose();
        AutoOrderFeeManager.getInstance().clearCache();
        if (mChapters != null) {
            mChapters.clear();
        }
    }

    /**
     * With the volume-key option on and pages loaded, volume down scrolls back and volume up
     * scrolls forward; while any window is shown, volume keys are left unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            CartoonChapterList list = getAdapterDataControler();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && list != null && list.getSize() > 0) {
                scrollBackward();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            CartoonChapterList list = getAdapterDataControler();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && list != null && list.getSize() > 0) {
                scrollForward();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the read menu on key-up.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleReadMenu();
            return true;
        }
        // Key-ups matching a key-down that paged are consumed too, so paging keys have no further
        // effect.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            CartoonChapterList list = getAdapterDataControler();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && list != null && list.getSize() > 0) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            CartoonChapterList list = getAdapterDataControler();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && list != null && list.getSize() > 0) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens the book in the new intent, and finishes if it carries no extras. A different book
     * stores and stops the current duration records and starts new trackers; either way the read
     * cache for the previous book is reset and both trackers move to the new chapter.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setCurrAcvitity();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String bookId = bundle.getString("cartoonId");
        int paintId = bundle.getInt("paintId");
        int pageId = bundle.getInt("pageId");
        AutoOrderFeeManager.getInstance().resetFee();
        if (mDurationRecorder != null) {
            if (!StringUtil.isEquals(mDurationRecorder.getBookId(), bookId)) {
                mDurationRecorder.storageAndStop();
                mReadDurationEvent.storageAndStop();
                ReadCacheManager.getInstance().resetBook(mDurationRecorder.getBookId());
                initDurationRecorder();
                setDurationBookId(bookId);
            } else {
                ReadCacheManager.getInstance().resetBook(mDurationRecorder.getBookId());
            }
            mReadDurationEvent.setChapter(String.valueOf(paintId), 0);
            mDurationRecorder.setChapter(String.valueOf(paintId), 0);
        }
        openBook(bookId, paintId, pageId);
    }

    /**
     * Loading animations are paused before super.onPause. The time receiver is dropped, progress
     * saved, the orientation listener disabled and the duration trackers paused.
     */
    @Override
    public void onPause() {
        mLoadingAnimObservable.notifyObservers(Boolean.FALSE);
        super.onPause();
        mIsResumed = false;
        unregisterTimeReceiver();
        releaseOnPause();
        if (mCartoonBook != null) {
            mCartoonBook.saveProgress();
        }
        mDanmuController.setScrollStopped(false);
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        mDurationRecorder.pause();
        mReadDurationEvent.pause();
    }

    /**
     * Order matters: cutout padding and animations come first, then the network label, time
     * receiver, screen timeout and system bars. Head and download results that CartoonHelper
     * collected while paused are replayed; only the download for the current page is applied, then
     * the list is cleared. A pending VIP return reloads the chapter, duration tracking restarts,
     * and the editor is scheduled.
     */
    @Override
    public void onResume() {
        SensorDataUtil.INSTANCE.updateCurrentPage("reading");
        adjustForCutout();
        mLoadingAnimObservable.notifyObservers(Boolean.TRUE);
        super.onResume();
        mIsResumed = true;
        mNetworkType = CartoonUtil.getNetworkType();
        updateNetworkInfo();
        registerTimeReceiver();
        initScreenTimeout();
        initSystemBar();
        closeNavigationBarIfIdle();
        // Fee info only turns the flag on; it is cleared in onCreate and finishReading.
        if (AutoOrderFeeManager.getInstance().hasFee()) {
            mHasFeeInfo = true;
        }
        syncAutoOrder();
        restoreLandscape();
        setBrightnessToConfig();
        CartoonPageRef headResult = CartoonHelper.getHeadResultForBatch();
        if (headResult != null) {
            onChapterLoaded(headResult);
            CartoonHelper.setHeadResultForBatch(null);
        }
        List<CartoonDownloadEvent> downloadResults = CartoonHelper.getLstDownloadResult();
        if (downloadResults != null && downloadResults.size() > 0) {
            for (CartoonDownloadEvent event : downloadResults) {
                if (event != null && event.paintId == mCartoonBook.getPaintId()
                        && event.pageId == mCartoonBook.getPageId()) {
                    onPageDownloaded(event);
                    break;
                }
            }
            CartoonHelper.clearDownloadResults();
        }
        if (mFromVipPage) {
            mFeeDialogShowing = false;
            mShowSaleOnCurrent = false;
            reloadAfterVip();
            mFromVipPage = false;
        }
        mReadDurationEvent.setChapter(String.valueOf(mCartoonBook.getChapterId()), 0);
        mDurationRecorder.setChapter(String.valueOf(mCartoonBook.getChapterId()), 0);
        mDurationRecorder.start();
        mReadDurationEvent.start();
        mCartoonBook.onResume();
        mDanmuController.setScrollStopped(true);
        if (mOrientationListener != null && DiffShapeScreenUtil.mIsDiffScreen && !isScreenPortrait()) {
            mOrientationListener.enable();
        }
        scheduleDanmuEditor();
    }

    /**
     * Duration records are stored and stopped on every stop; the read cache for the book is saved
     * on a pool thread under the current user name.
     */
    @Override
    public void onStop() {
        super.onStop();
        mDurationRecorder.storageAndStop();
        mReadDurationEvent.storageAndStop();
        final String bookId = mCartoonBook.getBookId();
        SharedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ReadCacheManager.getInstance().resetBook(bookId);
                ReadCacheManager.getInstance().saveChapterCache(Account.getInstance().getUserName(), bookId);
                ReadCacheManager.getInstance().saveBookCache(Account.getInstance().getUserName(), bookId);
            }
        });
    }

    /**
     * Progress is saved whenever focus is lost, for example when a dialog or another window covers
     * the reader.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            restoreMenuBar();
        }
        if (mCartoonBook != null && !hasFocus) {
            mCartoonBook.saveProgress();
        }
    }

    /**
     * The unfinished download count matters only while the read menu shows it.
     */
    @Override
    public void updateDownloadItem(CartoonDownloadEvent event) {
        if (mControl.isShowing(900000000)) {
            if (mWindowCartoonRead != null && mCartoonBook != null) {
                mWindowCartoonRead.changeDownloadNum(
                        CartoonDownloadManager.getInstance().getUnfinishedCount(mCartoonBook.getBookId()));
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * First-run guides: the count guide comes before the switch guide until each has been seen.
     * After 200 ms, menus are closed, and nothing is shown if a dialog is up. Nothing happens
     * while a fee response is pending.
     */
    public void showDanmuGuide() {
        if (mNightShadowFrame == null) {
            return;
        }
        if (mChargeResponse != null) {
            return;
        }
        final boolean isShowCount = !SPHelperTemp.getInstance().getBoolean("cartoonDanMuCountView", false);
        final boolean isShowSwitch = !SPHelperTemp.getInstance().getBoolean("cartoonDanMuSwitch", false);
        if (isShowCount || isShowSwitch) {
            mNightShadowFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDanmuController != null) {
                        if (mControl != null && mWindowCartoonRead != null && mWindowCartoonRead.isShown()) {
                            mControl.dissmiss(mWindowCartoonRead.getId());
                        }
                        if (mControl != null && mWindowReadMore != null && mWindowReadMore.isShown()) {
                            mControl.dissmiss(mWindowReadMore.getId());
                        }
                        if (isShowDialog()) {
                            return;
                        }
                        // The guide gets the top and left of the count view and of the switch
                        // view, in that order.
                        int[] position = {mDanmuCountView.getTop(), mDanmuCountView.getLeft(),
                                mDanmuSwitchView.getTop(), mDanmuSwitchView.getLeft()};
                        mDanmuController.showGuideWithOptions(ActivityCartoon.this, mNightShadowFrame,
                                isShowCount ? "cartoonDanMuCountView" : "cartoonDanMuSwitch", position);
                    }
                }
            }, 200);
        }
    }

    /**
     * Closes the navigation bar only when the windows with ids 900000001, 900000000 and 800000000
     * are all closed and the editor is hidden.
     */
    public void closeNavigationBarIfIdle() {
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000) && !mControl.isShowing(800000000)
                && mDanmuEditView.getVisibility() != View.VISIBLE) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    /**
     * Shares a link built from the book id and channel id, plus a JSON payload with id, name,
     * author and cover URL; a missing cover URL becomes an empty string in the payload.
     */
    public void shareBook() {
        if (mCartoonBook == null) {
            return;
        }
        String bookId = mCartoonBook.getBookId();
        String bookName = mCartoonBook.getBookItem().mName;
        String bookAuthor = mCartoonBook.getBookItem().mAuthor;
        String bookCoverPath = mCartoonBook.getBookItem().mCoverPath;
        String title = "课外书推荐-《" + bookName + "》";
        String url = PluginRely.URL_BASE_PHP + "/zybk/share/index?shareType=read&bid=" + bookId + "&p2="
                + PluginRely.getChannelId();
        String coverUrl = K12Rely.getCoverUrl(bookId);
        Map<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("bookName", bookName);
        params.put("author", bookAuthor);
        params.put("coverUrl", TextUtils.isEmpty(coverUrl) ? "" : coverUrl);
        PluginRely.share("none_group", bookName, "这本书很不错，来书香课堂和我一起读吧", title, url, coverUrl,
                JSON.toJSONString(params));
    }

    /**
     * Result 12 reports a cancel click; result 11 opens settings with request 36866, which
     * onActivityResult uses to finish the toggle, and reports it. The exposure event is sent as
     * soon as the dialog is shown.
     */
    public void showPushPermissionDialog() {
        AlertDialogController controller = new AlertDialogController();
        String content = getString(R.string.warn_push_permission);
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int flag, Object o) {
                if (flag == 12) {
                    if (mCartoonBook == null) {
                        return;
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_name", mCartoonBook.getBookItem().mName);
                    map.put("page_key", String.valueOf(mCartoonBook.getBookItem().mBookID));
                    map.put("cli_res_type", "cancel");
                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id", "");
                    map.put("block_pos", "");
                    PluginRely.clickEvent(map, true, null);
                    return;
                }
                if (flag == 11) {
                    Intent intent = new Intent(ActivityCartoon.this, ActivityMySetting.class);
                    startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_name", mCartoonBook.getBookItem().mName);
                    map.put("page_key", String.valueOf(mCartoonBook.getBookItem().mBookID));
                    map.put("cli_res_type", "set");
                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id", "");
                    map.put("block_pos", "");
                    PluginRely.clickEvent(map, true, null);
                }
            }
        });
        controller.showDialog(this, content, "", getString(R.string.op_no), getString(R.string.op_go_to_settings),
                true, true);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", mCartoonBook.getBookItem().mName);
        map.put("page_key", String.valueOf(mCartoonBook.getBookItem().mBookID));
        map.put("cli_res_type", "expose");
        map.put("block_type", "window");
        map.put("block_name", "禁用提示弹窗");
        map.put("block_id", "");
        map.put("block_pos", "");
        PluginRely.showEvent(map, true, null);
    }

    private void releaseOnPause() {
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
        return false;
    }

    @Override
    public void onNightChanged() {
    }

    // Notifies page views whether loading animations may run
    public class CartoonObservable extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable only notifies after setChanged, so every call here reaches all
            // registered page views.
            setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * Keeps CartoonBook's position, chapter info and danmu in step with the pager, and loads
     * neighbouring chapters when a placeholder page is selected.
     */
    public class PageChangeListener implements CartoonViewPager.OnPageChangeListener {
        private PageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // States 0 and 1 let loading animations run, state 2 pauses them; the danmu controller
            // gets every state.
            if (state == 0 || state == 1) {
                mLoadingAnimObservable.notifyObservers(Boolean.TRUE);
            } else if (state == 2) {
                mLoadingAnimObservable.notifyObservers(Boolean.FALSE);
            }
            mDanmuController.setScrollState(state);
        }

        @Override
        public void onPageSelected(int index) {
            CartoonChapter.Page page = mPagerAdapter.get(index);
            if (page == null) {
                return;
            }
            mDanmuController.onPageChanged();
            if (page.chapter != null) {
                mCartoonBook.setPosition(page.chapter.chapterId, page.index);
                updateChapterInfo(page);
                updateNetworkInfo();
            }
            // An index of Integer.MIN_VALUE marks the head placeholder, so the chapter before the
            // first loaded one is requested; Integer.MAX_VALUE marks the tail, so the chapter
            // after the last loaded one is requested.
            if (page.index == Integer.MIN_VALUE) {
                mLoadingView.setChapter(mPagerAdapter.getFirstChapterId() - 1);
                loadChapter(mPagerAdapter.getFirstChapterId() - 1, 11);
                return;
            }
            if (page.index == Integer.MAX_VALUE) {
                mLoadingView.setChapter(mPagerAdapter.getLastChapterId() + 1);
                loadChapter(mPagerAdapter.getLastChapterId() + 1, 11);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    public class ListScrollListener implements CartoonListView.OnScrollListener {
        private ListScrollListener() {
        }

        @Override
        public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The current page is the first visible item unless its bottom is above the list's
            // middle: on a 1600 px list, a first child ending at 700 px makes the next item
            // current.
            CartoonPageView first = (CartoonPageView) view.getChildAt(0);
            int index;
            if (first != null && first.getBottom() < view.getHeight() / 2) {
                index = firstVisibleItem + 1;
            } else {
                index = firstVisibleItem;
            }
            CartoonChapter.Page item = (CartoonChapter.Page) mListAdapter.getItem(index);
            // The page two before the first visible one releases its controller once the list has
            // scrolled that far.
            if (firstVisibleItem - 2 >= 0 && mListAdapter.getItem(firstVisibleItem - 2) != null) {
                index -= 2;
                if ((CartoonChapter.Page) mListAdapter.getItem(index) != null) {
                    ((CartoonChapter.Page) mListAdapter.getItem(index)).releaseController();
                }
            }
            // Position and chapter info change only when the page actually differs from
            // CartoonBook's position.
            if (item != null && item.chapter != null && (mCartoonBook.chapterIndex != item.chapter.chapterId
                    || mCartoonBook.pageIndex != item.index)) {
                mCartoonBook.setPosition(item.chapter.chapterId, item.index);
                updateChapterInfo(item);
            }
            if (mDanmuController.getScrollState() == 0) {
                mDanmuController.setScrollState(-1);
            }
        }

        @Override
        public void onScrollStateChanged(AdapterView view, int scrollState) {
            // Idle (0) recomputes the current page from the visible range and may load neighbours;
            // 1 keeps loading animations running and 2 pauses them.
            mScrollState = scrollState;
            mDanmuController.setScrollState(scrollState);
            if (scrollState == 1) {
                mLoadingAnimObservable.notifyObservers(Boolean.TRUE);
            } else if (scrollState == 2) {
                mLoadingAnimObservable.notifyObservers(Boolean.FALSE);
            } else if (scrollState == 0) {
                mLoadingAnimObservable.notifyObservers(Boolean.TRUE);
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                int childCount = mListView.getChildCount();
                int count = mListAdapter.getCount();
                int lastVisiblePosition = firstVisiblePosition + childCount - 1;
                int paintId = mCartoonBook.getPaintId();
                updateNetworkInfo();
                // Works only when both ends of the visible range lie within the adapter's items.
                if (firstVisiblePosition >= 0 && firstVisiblePosition < count && lastVisiblePosition >= 0
                        && lastVisiblePosition < count) {
                    CartoonChapter.Page startPage = (CartoonChapter.Page) mListAdapter.getItem(firstVisiblePosition);
                    CartoonChapter.Page endPage = (CartoonChapter.Page) mListAdapter.getItem(lastVisiblePosition);
                    if (startPage != null && endPage != null) {
                        mDanmuController.setVisibleChildCount(childCount);
                        boolean atChapterEdge = false;
                        CartoonPageView first = (CartoonPageView) view.getChildAt(0);
                        int currentIndex = first != null && first.getBottom() < view.getHeight() / 2
                                ? firstVisiblePosition + 1 : firstVisiblePosition;
                        CartoonChapter.Page currentPage = (CartoonChapter.Page) mListAdapter.getItem(currentIndex);
                        if (currentPage != null && currentPage.chapter != null) {
                            updateChapterInfo(currentPage);
                            mCartoonBook.setPosition(currentPage.chapter.chapterId, currentPage.index);
                        }
                        // Counts as a chapter edge when the first visible page has no chapter or
                        // is its chapter's last page; both neighbour loads below require it.
                        if (startPage.chapter == null || startPage.chapter.getPageSize() == startPage.index) {
                            atChapterEdge = true;
                        }
                        if (startPage.index == Integer.MIN_VALUE && atChapterEdge) {
                            mLoadingView.setChapter(paintId - 1);
                            loadChapter(paintId - 1, 11);
                            return;
                        }
                        // The next chapter loads only when the last child's top is on screen and
                        // it shows no sale, or when the list has no children.
                        if (endPage.index == Integer.MAX_VALUE && atChapterEdge) {
                            if (view.getChildCount() > 0) {
                                CartoonPageView last = (CartoonPageView) view.getChildAt(view.getChildCount() - 1);
                                if (last != null && last.getTop() < view.getHeight() && !last.isSaleVisible()) {
                                    mLoadingView.setChapter(paintId + 1);
                                    loadChapter(paintId + 1, 11);
                                }
                            } else {
                                mLoadingView.setChapter(paintId + 1);
                                loadChapter(paintId + 1, 11);
                            }
                        }
                    }
                }
            }
        }
    }
}
