package com.torbedor.iReader.read.ui;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.reflect.JNIHandler;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.chapgift.search.GiftInfo;
import com.torbedor.iReader.core.serializedEpub.task.DrmTokenTask;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.duration.DurationUploader;
import com.torbedor.iReader.english.EnglishHighlighter;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookBase;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.manager.ChapterCacheManager;
import com.torbedor.iReader.read.ui.chap.ChapPackController;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.read.edu.R;
import com.torbedor.report.collector.ReportCollector;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import org.json.JSONObject;

import app.core.BookNameStore;
import app.core.BookTypeHelper;
import app.core.CommonWindowManager;
import app.core.AutoOrderFeeManager;
import app.core.OpenBookRecorder;
import app.core.WordDatabase;
import app.core.FlagStore;
import app.core.StarDictAdapter;
import app.core.ReadDurationEvent;
import app.core.DurationRecorder;

/**
 * Reading fragment for one book. Native layout callbacks (events, fee pages, DRM tokens) and
 * watcher notifications all come through this instance.
 */
public class BookBrowserFragment extends BaseFragment<BookPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {

    private DurationRecorder endPoint;
    private DurationRecorder mReadCounter;

    /**
     * Holds the fragment only through a WeakReference, so a registered listener does not keep a
     * destroyed fragment alive.
     */
    public static class ConfigChangeObserver implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaChanged(boolean changed, ArrayList<Integer> list) {
            WeakReference<BookBrowserFragment> ref = fragmentRef;
            // Re-lays out only while the fragment and its layout core still exist, and only when
            // the changed list contains the chapter returned by getPendingChapterIndex. The
            // boolean argument is not consulted.
            if (ref != null && ref.get() != null && fragmentRef.get().layoutCore != null
                    && list.contains(BookBrowserFragment.getPendingChapterIndex(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    public void restoreSystemStatusBar() {
        // Applies only on API level 18 exactly, and only when the read config hides the system
        // bar.
        if (Build.VERSION.SDK_INT == 18 && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            activity.showSystemStatusBar();
        }
    }

    private ReadDurationEvent bookTopicHolder;
    private ReadDurationEvent chapterCache;
    private boolean isOnlineBook;
    private boolean isDestroyed;
    private ConfigChangeObserver chapterListener;
    private Activity_BookBrowser_TXT activity;
    public LayoutCore layoutCore;
    private Calendar calendar;
    private boolean hasResource;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    public BookView bookView;
    private FrameLayout contentFrame;
    public boolean feeConfirmed;
    private View contentView;
    private boolean dialogShown;
    private boolean isReady;
    private LayoutInflater layoutInflater;
    private String bookIdValue = "";
    public BookBase book;
    private CommonWindow commonWindow;
    private boolean isLocked;
    private boolean isEnabled = true;
    private String bookKey;
    private boolean isLocked2;
    private OperateManager operateManager;
    public String bookPath;
    public static boolean isDrmEnabled;
    private int chapterIndex;
    private HighLighter highLighter;
    private TtsController ttsController;
    private IdeaManager ideaManager;
    private WindowWebView webWindow;
    private IdeaDialog ideaDialog;
    private BookShelfTask bookShelfTask;
    private BookOpener bookOpener;
    private View.OnKeyListener keyListener;
    private DictPlugin dictPlugin;
    private int barHeight;
    private BookImagePopup activeWindow;
    private AudioView audioView;
    private ViewHighLight viewHighLight;
    private ChapPackController chapPackController;
    private int readState;
    private GalleryManager galleryManager;
    private int currentChapter = -1;
    private boolean isChapFeeLoading = false;
    private int currentChapterIndex = -1;

    /**
     * The token bytes are returned at once. The text collected into tokenBuilder is handed to
     * setPendingTag later, on the main thread, so it is not yet applied when this method returns.
     */
    @Override
    public byte[] loadToken(int bookId, int type) {
        StringBuilder tokenBuilder = new StringBuilder();
        byte[] bytes = DrmTokenTask.readDrmTokenBytes(bookId, type, tokenBuilder);
        IreaderApplication.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.setPendingTag(BookBrowserFragment.this, tokenBuilder.toString());
            }
        });
        return bytes;
    }

    public final void setBookPageIndex(int position) {
        book.onPageChanged(position);
    }

    @Override
    public void notifyWatcher(int type, Object data) {
        // 1001 stores the state of all four duration recorders. 1003 stops TTS with the notRecord
        // reason. Other types are ignored.
        switch (type) {
            case 1001: {
                bookTopicHolder.storeState();
                chapterCache.storeState();
                endPoint.storeState();
                mReadCounter.storeState();
                break;
            }

            case 1003: {
                if (ttsController != null) {
                    ttsController.stopTtsWithFlag(BID.StopReason.notRecord, true);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Feeds a touch-down at (0, 0) to the book. Does nothing when no book is open.
     */
    public void resetBookScroll() {
        if (book != null) {
            book.onTouchDown(0f, 0f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // On cancel, the chapter-fee branch returns early. That leaves isEnabled as it was and
            // skips updateSystemBar at the end of this method.
            case 4096:
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (layoutCore != null) {
                        layoutCore.onStopAutoScroll();
                    }
                    if (isLocked2 && isEnabled) {
                        getHandler().sendEmptyMessage(627);
                        isLocked2 = false;
                    }
                    ttsController.stopTtsWithFlag(BID.StopReason.fee, true);
                    if (mControl != null && mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }
                    if (isChapFeeLoading) {
                        isChapFeeLoading = false;
                        currentChapterIndex = -1;
                        // A DRM book read online stays open after the fee page is cancelled. Any
                        // other book closes the reader.
                        if (!isDrmBook() || !isOnlineBook) {
                            finish();
                        }
                        return;
                    }
                    if (!isOnlineBook) {
                        finish();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (isChapFeeLoading && !isDrmBook()) {
                        PluginRely.mRefreshBookDetail = true;
                    }
                    // Must run before isChapFeeLoading and currentChapterIndex are reset below,
                    // because it receives their current values.
                    startSerialOrderTask(isChapFeeLoading, currentChapterIndex);
                    if (intent != null && intent.getBooleanExtra("from_login", false)) {
                        showBuyChapterPage(0, null);
                    }
                    if (chapPackController != null) {
                        ReadOrderDispatcher.getInstance().bindDownloadListener(getBookId(), getChapPackDownloadListener());
                    }
                }
                // Reached by the RESULT_OK path and by a cancel with no chapter-fee load pending.
                // Any other result code only resets these fields.
                isChapFeeLoading = false;
                currentChapterIndex = -1;
                isEnabled = true;
                break;

            case 9:
                applyReadConfig();
                setupTouchListeners();
                isDrmEnabled = true;
                if (backgroundThemeWindow != null && mControl != null) {
                    backgroundThemeWindow.resetCurrentTheme();
                    WindowReadFont readFontWindow = (WindowReadFont) mControl.getWindow(900000001);
                    if (readFontWindow != null) {
                        readFontWindow.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
                    }
                }
                break;

            case 8451:
                if (layoutCore != null) {
                    layoutCore.onStopAutoScroll();
                }
                // On RESULT_OK the handler gets message 413, and isChapFeeLoading and
                // currentChapterIndex are deliberately left set. Only a failed result clears them
                // here.
                if (isChapFeeLoading) {
                    if (Activity.RESULT_OK == resultCode) {
                        getHandler().sendEmptyMessage(413);
                    } else {
                        isChapFeeLoading = false;
                        currentChapterIndex = -1;
                        if (!isDrmBook() || !isOnlineBook) {
                            finish();
                        }
                    }
                    return;
                }
                break;

            case 36866:
                if (resultCode == Activity.RESULT_OK) {
                    requestUpdateNotifySwitch();
                }
                break;

            case 8481:
                if (resultCode == Activity.RESULT_OK) {
                    clearHighlightsAndRefresh();
                }
                break;

            case 8455:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing keys fall back to optInt's 0 and optString's "". Malformed JSON is
                    // swallowed, so no gift is notified.
                    if (intent != null && intent.getStringExtra("gift") != null) {
                        try {
                            String giftString = intent.getStringExtra("gift");
                            JSONObject giftJson = new JSONObject(giftString);
                            GiftInfo giftInfo = new GiftInfo();
                            giftInfo.giftId = giftJson.optInt("gift_id");
                            giftInfo.image = giftJson.optString("image");
                            giftInfo.userName = giftJson.optString("user_name");
                            giftInfo.userNick = giftJson.optString("user_nick");
                            giftInfo.commentStyle = giftJson.optInt("comment_style");
                            giftInfo.defaultComment = giftJson.optString("default_comment");
                            giftInfo.giftName = giftJson.optString("gift_name");
                            giftInfo.arc = giftJson.optInt("arc");
                            notifyChapGift(giftInfo);
                        } catch (Exception e) {
                        }
                    }
                }
                break;

            case 28672:
                // Resubmits only while the dialog is still showing and has its submitted flag set.
                if ((Activity.RESULT_OK == resultCode) && ideaDialog != null && ideaDialog.isShowing() && ideaDialog.submitted) {
                    ideaDialog.submit2();
                }
                break;

            // Config is applied and pushed into the layout core before openBookCore, so the book
            // reopens with the new settings.
            case 17:
            case 18:
                applyReadConfig();
                if (layoutCore != null) {
                    layoutCore.applyConfigChange();
                }
                hideNavigationBarIfNoWindow();
                setupTouchListeners();
                openBookCore();
                isDrmEnabled = true;
                bookView.requestLayout();
                break;

            default:
                break;
        }
        // Runs for every request code except the early returns above.
        updateSystemBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null for any other host. onCreateView retries through getActivity() and
        // bails out on a mismatch.
        if (context instanceof Activity_BookBrowser_TXT) {
            activity = (Activity_BookBrowser_TXT) context;
        }
    }

    private boolean fontDialogShown = false;

    @Override
    public boolean onBackPress() {
        // Flag is set before finish(). The back press is always consumed.
        fontDialogShown = true;
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (bookPresenter != null && bookPresenter.isVideoVisible()) {
            bookPresenter.stopPlayback();
        }

        if (activeWindow != null && activeWindow.isImageShown()) {
            activeWindow.dismiss();
        }

        setupTouchListeners();

        if (mControl != null) {
            mControl.dismissWithoutAnimation(900000002);
        }
        // Message 910038 is delayed 100 ms and the idea dialog is hidden after 500 ms, both later
        // than the window dismissals done here.
        getHandler().sendEmptyMessageDelayed(910038, 100);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideIdeaDialog(BookBrowserFragment.this);
            }
        }, 500);

        if (bookPresenter != null) {
            bookPresenter.showControls(0);
        }

        if (viewHighLight != null) {
            clearSelectedHighLight();
        }

        if (operateManager != null) {
            operateManager.onConfigurationChanged(newConfig);
        }

        hideNavigationBarIfNoWindow();
        if (APP.isInMultiWindowMode && chapPackController != null) {
            chapPackController.onConfigurationChanged(newConfig);
        }
        // The superclass is notified only after this fragment's own windows and controllers have
        // reacted.
        super.onConfigurationChanged(newConfig);
    }

    private BookVideoPlayer bookPresenter;

    private int[] margins = new int[]{0, 0, 0, 0};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chapterCache = new ReadDurationEvent("read");
        bookTopicHolder = new ReadDurationEvent("TTS");
        mReadCounter = new DurationRecorder("read");
        endPoint = new DurationRecorder("TTS");
        // Fixed GMT+8 zone, not the device zone.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            FragmentActivity fragmentActivity = getActivity();
            if (!(fragmentActivity instanceof Activity_BookBrowser_TXT)) {
                LOG.E("BookBrowserFragment", "getActivity() 返回 null 或类型不匹配");
                return null;
            }
            activity = (Activity_BookBrowser_TXT) fragmentActivity;
        }
        // These flags are reset on every view creation. The arguments below are read only while no
        // book exists yet, so a recreated view reuses the open book.
        isDestroyed = false;
        feeConfirmed = false;
        dialogShown = false;
        barHeight = 0;
        ReportCollector.getInstance().startSession();
        if (book == null) {
            Bundle b = getArguments();
            bookPath = b.getString(Activity_BookBrowser_TXT.FILE_PATH_KEY);
            bookKey = b.getString(Activity_BookBrowser_TXT.BOOK_ID_KEY, "");

            // This local shadows the field. It defaults to -1, meaning no start chapter, while the
            // field takes GOTO_CHAPTER_KEY with default 0.
            int chapterIndex = b.getInt(Activity_BookBrowser_TXT.CHAP_INDEX_KEY, -1);
            boolean isOnlineRead = b.getBoolean(Activity_BookBrowser_TXT.ONLINE_READ_KEY, false);
            boolean isShelfHide = b.getBoolean(Activity_BookBrowser_TXT.SHELF_HIDE_KEY, false);
            // isDestroyed was reset to false above. Here it takes the FROM_WEB_KEY argument, which
            // is then passed to setOpenByOnlineRead.
            isDestroyed    = b.getBoolean(Activity_BookBrowser_TXT.FROM_WEB_KEY, false);
            this.chapterIndex = b.getInt(Activity_BookBrowser_TXT.GOTO_CHAPTER_KEY, 0);

            // An empty or null path ends the activity with fail code 5. The first-open flag is
            // cleared so the next open is not treated as first.
            if (bookPath == null || "".equals(bookPath)) {
                Activity_BookBrowser_TXT.sFirstOpenFlag = false;
                setOpenFail(5);
                getActivity().finish();
                return null;
            }

            FileDownloadManager.getInstance().removeRecommedDb(bookPath);
            book = BookBase.create(bookPath);

            if (book != null) {
                book.setOpenByOnlineRead(isDestroyed);
                // The book item's numeric id is used only when no BOOK_ID_KEY argument was given.
                if (book.getBookItem() != null && TextUtils.isEmpty(bookKey)) {
                    bookKey = String.valueOf(book.getBookItem().mBookID);
                }
            }

            // The start chapter is applied only on the first open and only for a non-online read.
            // Its position is built at offset 0 of that chapter.
            if (book != null && chapterIndex >= 0 && !isOnlineRead) {
                if (Activity_BookBrowser_TXT.sFirstOpenFlag) {
                    String mPos = core.createPosition(chapterIndex, 0, false);
                    if (mPos != null) {
                        book.setOpenBookPosition(mPos);
                    }
                }
            }
            if (book != null && isShelfHide) {
                book.getBookItem().mShelfHide = isShelfHide;
            }
            // Cleared after the first creation, so later opens do not jump to CHAP_INDEX_KEY
            // again.
            Activity_BookBrowser_TXT.sFirstOpenFlag = false;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        contentView = View.inflate(getActivity(), R.layout.browser_txt, null);
        contentFrame = contentView.findViewById(R.id.brower_txt_id);
        // setOnApplyWindowInsetsListener exists from API 20. Null insets reset the shared
        // Config_Read insets to 0.
        if (Build.VERSION.SDK_INT >= 20) {
            contentFrame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (insets != null) {
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    return insets;
                }
            });
        }

        ConfigMgr.getInstance().mBakDBBookOpening = false;
        BookNameStore.getInstance().setBookNameStr("");

        if (checkSdcardUnavailable()) {
            finish();
            return null;
        }

        // Fail code 4 covers a path that BookBase.create could not open.
        if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            setOpenFail(4);
            finish();
            return null;
        }

        bookIdValue = BookTypeHelper.getBookTypeName(book.getBookItem().mType);

        // True only when the book item reports at least one new chapter.
        hasResource = book.getBookItem().mNewChapCount > 0 ? true : false;

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isReady = false;
        bookOpener = new BookOpener();

        ttsController = new TtsController(
                APP.getAppContext(),
                layoutCore,
                book
        );
        setupTtsListener();

        OpenBookRecorder.getInstance().setOpenBookId(book.getBookItem().mID);

        // Applies to Meizu devices on API 14 to 22 only.
        if (Build.VERSION.SDK_INT <= 22 && Build.VERSION.SDK_INT >= 14) {
            if ("Meizu".equalsIgnoreCase(Build.BRAND)) {
                contentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // Static chapter-list and font-window positions are reset so each opened book starts from
        // the first tab and the top of its lists.
        WindowUIChapList.gTabIndex = 1;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);

        chapterListener = new ConfigChangeObserver(this);

        ideaManager = new IdeaManager(book.getBookItem());
        // The book gets only a weak reference. This fragment owns ideaManager, and onDestroy
        // releases it and clears the book's reference.
        book.setIdeaManager(new WeakReference<>(ideaManager));

        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);


        Watcher.getInstance().registerDataSetObserver(this);
        // Static handle for native callbacks. onDestroy sets it back to null.
        JNIHandler.mBookBrowserHandler = getHandler();

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EnglishHighlighter.release();

        Watcher.getInstance().unregisterObserver(this);
        CommonWindowManager.getInstance().setIJSReOrderCallbk(null);
        FlagStore.getInstance().clear();
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

        if (highLighter != null) {
            highLighter.recycle();
            highLighter = null;
        }

        if (ttsController != null) {
            ttsController.stopTtsWithFlag(BID.StopReason.notRecord, true);
        }
        setupTouchListeners();

        // Pending messages are dropped before layoutCore is nulled, so queued work does not run
        // against a closed core.
        if (getHandler() != null) {
            getHandler().removeCallbacksAndMessages(null);
        }

        // The field is cleared first, so later callbacks see null, while the old core is handed
        // off to be closed deferred.
        final LayoutCore layoutCoreToClose = layoutCore;
        layoutCore = null;
        EnglishHighlighter.closeCoreDeferred(layoutCoreToClose);

        if (mControl != null) {
            mControl.clear();
        }

        releaseSearchTask();

        // Must run before activity is set to null at the end of this method.
        if (isActivityAlive()) {// 恢复默认亮度
            activity.setBrightnessToSystem();
        }

        if (ttsController != null) {
            ttsController.unregisterNetReceiver();
            ttsController.clearNotification();
            ttsController.setTTSListener(null);

        }

        if (ideaManager != null) {
            ideaManager.release(currentChapter);
        }
        ideaManager = null;
        chapterListener = null;

        if (book != null) {
            book.setIdeaManager(null);
        }

        // Any exception from unregistering the receiver is swallowed, so the rest of teardown
        // still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(actionReceiver);
        } catch (Exception e) {
        }

        AutoOrderFeeManager.getInstance().clearPk();

        // Cache clearing runs on the FIFO pool, off the main thread.
        FifoThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ChapterCacheManager.getInstance().clearBookCaches();
                ChapterCacheManager.getInstance().clearUserChapters();
            }
        });

        DurationUploader.startUpload();
        StarDictAdapter.getInstance().close();
        WordDatabase.getInstance().close();
        JNIHandler.mBookBrowserHandler = null;

        if (dictPlugin != null) {
            dictPlugin.releaseDictEngine();
            dictPlugin = null;
        }

        activity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isMainTextUseSystemFont) {
        if (layoutCore != null) {
            if (book instanceof EpubBook && book.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(isMainTextUseSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(isMainTextUseSystemFont);
            }
        }

        // 数据上报统计
        EventMapData data = new EventMapData();
        data.page_type = "font";
        data.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", isMainTextUseSystemFont ? "open" : "close");
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static boolean isDebugMode;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (galleryManager != null) {
            if (galleryManager.onKeyEvent(keyCode, event)) {
                return true;
            }
        }

        if (activeWindow != null) {
            if (activeWindow.handleKeyEvent(keyCode, event)) {
                return true;
            }
        }

        if (bookPresenter != null && bookPresenter.onKeyDown(keyCode, event)) {
            return true;
        }

        if (this.audioView != null && this.audioView.isAudioPlaying()) {
            if (this.audioView.handleVolumeKey(keyCode, event)) {
                return true;
            }
        }

        if (webWindow != null && webWindow.canGoBack()) {
            webWindow.goBack();
            return true;
        }

        if (commonWindow != null && commonWindow.isShown()) {
            // While the common window is shown it gets message 4 and every key is consumed.
            CommonWindowManager.getInstance().dispatchMessage(4, commonWindow);
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && bookShelfTask != null && bookShelfTask.isViewAttached()) {
            bookShelfTask.dismissView();
            return true;
        }

        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled) {
                return handled;
            }
        }

        // The search key opens the search window only when no other window is showing. It still
        // falls through to super and is not consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && !mControl.hasShowWindow()) {
            showReadSearchWindow();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (bookPresenter != null && bookPresenter.onKeyUp(keyCode, event)) {
            return true;
        }
        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled) {
                return handled;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapterIndex) {
        if (!isDrmBook()) {
            return null;
        }

        if (book.isFineBook()) {
            return null;
        }

        EpubBook epubBook = (EpubBook) book;

        if (!epubBook.hasNoCatalogChapter(chapterIndex)) {
            return null;
        }

        if (AutoOrderFeeManager.isAutoOrder(book.getBookItem().mBookID)) {
            return null;
        }

        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }

        return mPresenter.buildHtmlItem(String.valueOf(book.getBookItem().mBookID), chapterIndex);
    }

}
