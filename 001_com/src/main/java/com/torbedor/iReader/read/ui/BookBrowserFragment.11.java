package com.torbedor.iReader.read.ui;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareDialog2;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.ui.chap.ChapterList;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.iReader.voice.RelationCallback;
import com.torbedor.read.edu.R;
import com.torbedor.report.ReportManager;
import com.torbedor.report.collector.LogCollector;
import com.torbedor.report.report.ReportEvent;
import java.lang.reflect.Field;
import org.json.JSONObject;
import app.core.DurationRecorder;
import app.core.EbookFileChecker;
import app.core.ReadDurationEvent;
import app.core.StatusListener;
import app.core.StringUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {

    public String bookPath;
    public BookModel book;
    private boolean isBound;
    private View contentView;
    public BookView bookView;
    public LayoutCore layoutCore;

    private AbsWindow popupWindow;
    private WindowBase baseWindow;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private BookHighLight highLight;
    private ChapPackHelper chapPackHelper;

    private int currentChapter = -1;
    private String bookId2;
    private int currentChapterIndex = -1;
    private DurationRecorder mReadCounter;
    private DurationRecorder mChapterReadCounter;
    private TtsController ttsController;
    private Searcher searcher;
    private boolean isResumeDrm;
    private boolean isOnlineBook;
    private boolean isDrmChecking;
    private boolean chapterLoaded;
    private ReadDurationEvent chapterCache;
    private ReadDurationEvent bookTopicHolder;

    private BroadcastReceiver broadcastReceiver;

    private boolean isCatalogLoading;
    private boolean autoPageTurnFlag;

    private boolean dialogShown2;
    private long lastClickTime;
    private int pageIndex;
    private SystemBarTintManager systemBarTintManager;
    private boolean ideaBottomMode;

    /**
     * The relation is stored and the fragment is marked loaded.
     */
    private RelationCallback mRelationListener = new RelationCallback() {
        @Override
        public void onRelation(Relation relation) {
            BookBrowserFragment.setRelation(BookBrowserFragment.this, relation);
            BookBrowserFragment.setLoaded(BookBrowserFragment.this, true);
        }
    };

    public class DownloadCancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object obj) {
            // The dialog tag must be a String, or this cast throws ClassCastException. Autoscroll
            // is stopped and the chapter is reported as not loaded, so the core stops waiting for
            // it.
            ChapDownloadManager.getInstance().cancelChapTask((String) obj);
            if (layoutCore != null) {
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
            }

        }
    }

    private void shareNote(String quote, String comment, int type) {
        // The selection is cleared even when sharing then stops for lack of network.
        clearSelectedHighLight();
        // A net type of -1 is treated as offline.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }
        BookItem bookItem = book.getBookItem();
        MessageReqNote messageNote = new MessageReqNote(getString(R.string.share_note_remark), quote, comment, ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        messageNote.mShareType = ShareDialog2.ShareType.SHARE_TYPE_IDEA;
        messageNote.mBookName = bookItem.mName;
        // A null or empty author is sent as an empty string.
        messageNote.mAuthor = StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor;
        messageNote.isHideEdit = false;
        messageNote.mIconPath = PATH.getBookCoverPath(bookItem.mFile);
        messageNote.mBookId = getBookId();
        messageNote.mChapterId = String.valueOf(getCurChapterItemId());
        messageNote.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.getBookItem().mBookID);
        messageNote.mNoteType = type;
        // If building the JSON fails, the share still goes ahead without the extra payload.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", String.valueOf(bookItem.mBookID));
            // "remark" is true only when a non-empty comment accompanies the quote.
            jsonObject.put("remark", !StringUtil.isEmpty(comment));
            messageNote.add(jsonObject.toString());
        } catch (Exception e) {
        }
        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, messageNote, new ShareStatus());
    }

    private final void onJNIEventDownChapByScroll(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isDrmBook()) {
            loadSerializedChapter(bookId, chapId);
        } else {
            String path = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(path)) {
                boolean isSuccess = false;
                ZLError error = new ZLError();
                if (layoutCore != null) {
                    // book and its BookItem must be non-null for the append.
                    isSuccess = layoutCore.appendChap(path, book.getBookItem().mType, error);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(isSuccess);
                }

                // Only failed appends of files that EbookFileChecker accepts are reported, and
                // error code 205 is left out. A null layoutCore also leaves isSuccess false, so
                // that case reaches this check with the ZLError as constructed.
                if (EbookFileChecker.isEbook(bookPath) && !isSuccess && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", bookPath);
                    // When a sibling file with the ".error" suffix exists, the report points at it
                    // instead of the chapter path.
                    map.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    // The scroll, TTS and page-turn paths all report scene_reason 4. Only the
                    // "error_msg" prefix tells them apart.
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportEvent.OPEN_BOOK, map);
                }
            } else {
                // Offline, nothing is requested. The core is told the chapter failed and
                // autoscroll stops.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    if (layoutCore != null) {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                } else {
                    // The requested chapter id is kept in pageIndex while the download runs.
                    pageIndex = chapId;
                    // Waiting tasks for this book are dropped and any running task for this
                    // chapter path is cancelled before the new request, so only this chapter is
                    // queued.
                    ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookId, 1);
                    ChapDownloadManager.getInstance().cancelChapTask(path);
                    String url = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                    // The request url becomes the dialog's tag. On cancel, DownloadCancelListener
                    // passes that tag to cancelChapTask.
                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), url);
                }
            }
        }
    }

    /**
     * Continues reading the current chapter: DRM books reload it, others notify the handler.
     */
    private void resumeReading() {
        // For DRM books, isResumeDrm chooses the fee-chapter reload over the plain DRM chapter
        // reload.
        if (isDrmBook()) {
            if (!isResumeDrm) {
                loadDrmChapter(currentChapterIndex);
            } else {
                // The collector is reset first, so it holds only this resume record.
                LogCollector.getInstance().reset();
                LogCollector.getInstance()
                        .appendLog("chapFee,resumeDrm,bookId=" + getBookID() + ",chapter=" + currentChapterIndex);
                loadFeeChapter(getBookID(), currentChapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    public static void accessSetOpenFailResult(BookBrowserFragment fragment, int error, String msg, String extra) {
        fragment.setOpenFailResult(error, msg, extra);
    }

    public static void accessOnDrmResult(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.onDrmResult(info);
    }

    /**
     * Returns the value it was given, so it can be used inside an expression.
     */
    public static boolean accessSetDialogShown2(BookBrowserFragment fragment, boolean shown) {
        fragment.dialogShown2 = shown;
        return shown;
    }

    public static WindowControl getControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static class ExtendedIdeaHolder extends BaseHolder2 {
        public TextView detailView;

        private ExtendedIdeaHolder() {
            super(null);
        }

    }

    /**
     * 注册时间/电量电池广播
     */
    private void registerTimeReceiver() {
        // The null check keeps the receiver from being registered twice. The field is set before
        // registering, so a registration that throws is logged and not retried.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        BookBrowserFragment.getTime(BookBrowserFragment.this).setToNow();
                        if (layoutCore == null) {
                            // Without a layout core, the time goes to the static UICore setter.
                            UICore.setInformationTimeStatic(BookBrowserFragment.getTime(BookBrowserFragment.this).format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(BookBrowserFragment.getTime(BookBrowserFragment.this).format("%H:%M"));
                        }
                        // On each time tick, the chapter list is refreshed and the page redrawn
                        // after the time is set.
                        if (BookBrowserFragment.getChapterList(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.getChapterList(BookBrowserFragment.this).refresh();
                        }
                        BookBrowserFragment.reloadPage(BookBrowserFragment.this);
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Missing extras default to level 0 and scale 100. A scale of 0 makes the
                        // float division yield Infinity or NaN.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        if (layoutCore == null) {
                            UICore.setInformationPowerStatic(((float) level) / scale);
                        } else {
                            // The core takes power as a fraction: level 45 with scale 50 gives
                            // 0.9.
                            layoutCore.setInformationPowerParam(((float) level) / scale);
                        }
                        // This is stored as a truncated percentage: level 2 with scale 3 gives 66.
                        APP.mCurrentBattery = (int) (level * 100.0F / scale);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                getActivity().registerReceiver(broadcastReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    private final void requestDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        // With no network, syncTimeStamp still runs, with a null result and a marker status.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            syncTimeStamp(null, "NET_TYPE_INVALID=true");
            return;
        }
        // If chapterLoaded is already set, no timestamp request is made. The open is marked failed
        // with 7 and the handler gets 406.
        if (chapterLoaded) {
            setOpenFail(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setDRMTimeStampListener(new StatusListener() {
            @Override
            public void onError(String error) {
                final String msg = error;
                // Listener callbacks are posted to the main thread before they touch fragment
                // state.
                IreaderApplication.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Error text is cut to 500 characters. For example, an 800-character
                        // message keeps its first 500. A null message is recorded as "null".
                        BookBrowserFragment.recordDrmStatusFor(BookBrowserFragment.this, null, "onError=" + (msg != null && msg.length() > 500 ? msg.substring(0, 500) : msg));
                    }
                });
            }

            @Override
            public void onComplete(String resultJson) {
                final String msg = resultJson;
                IreaderApplication.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BookBrowserFragment fragment = BookBrowserFragment.this;
                        // chapterLoaded takes whatever syncTimeStamp returns for the result JSON.
                        BookBrowserFragment.accessSetChapterLoaded(fragment, BookBrowserFragment.recordDrmStatusFor(fragment, msg, "onComplete"));
                    }
                });
            }
        });
        drmHelper.getTimeStamp();
    }

    private void reportOpenErrorMessage(int error, String msg) {
        setOpenFailResult(error, msg, "");
    }

    public static class BrightnessHelper {
        /**
         * Remains null until initField succeeds. Until then, setButtonBrightness does nothing.
         */
        private static Field buttonBrightnessField = null;

        public static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }

        /**
         * The field is looked up once and cached. A failed lookup is logged, returns false, and is
         * tried again on the next call.
         */
        public static boolean initField() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }
    }

    private void updateSystemBar() {
        // While a menu is showing, the window flags are left unchanged.
        if (mControl.hasShowMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            final Activity activity = getActivity();
            // FORCE_NOT_FULLSCREEN and FULLSCREEN conflict, so each branch clears one before
            // setting the other.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The tint manager is created only once and then reused.
            if (systemBarTintManager == null) {
                systemBarTintManager = SystemBarUtil.getSystemBar(activity, true);
            }
        } else {
            final Activity activity = getActivity();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(activity);
        }
    }

    private final void onJNIEventDownChapByTTS(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isDrmBook()) {
            loadSerializedChapter(bookId, chapId);
        } else {
            String path = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(path)) {
                boolean isSuccess = false;
                ZLError error = new ZLError();
                if (layoutCore != null) {
                    isSuccess = layoutCore.appendChap(path, book.getBookItem().mType, error);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(isSuccess);
                }

                if (EbookFileChecker.isEbook(bookPath) && !isSuccess && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", bookPath);
                    map.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportEvent.OPEN_BOOK, map);
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    // Offline during read-aloud, speech is paused instead of stopping autoscroll.
                    ttsController.pauseTts();
                } else {
                    pageIndex = chapId;
                    ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookId, 1);
                    ChapDownloadManager.getInstance().cancelChapTask(path);
                    String url = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), url);
                }
            }
        }
    }

    public static void accessHandleAction(BookBrowserFragment fragment, int action) {
        fragment.handleAction(action);
    }

    public static void accessReportOpenErrorMessage(BookBrowserFragment fragment, int error, String msg) {
        fragment.reportOpenErrorMessage(error, msg);
    }

    public static WindowControl controlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static String accessDescribeRenameState(BookBrowserFragment fragment, String tag, String path, boolean isSuccess) {
        return fragment.describeRenameState(tag, path, isSuccess);
    }

    /**
     * Creates the layout core on first use and binds it to the book view.
     */
    private void initLayoutCore() {
        // The view is looked up on every call. The core is built only once, and the settings below
        // are reapplied each time.
        bookView = (BookView) contentView.findViewById(R.id.bookview);
        if (layoutCore == null) {
            layoutCore = new LayoutCore(new JNIHandler() {
                @Override
                public Handler getHandler() {
                    // The handler is looked up on every call, so the core uses whichever handler
                    // APP holds at that moment.
                    return APP.getCurrHandler();
                }
            });
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);
            MainView mainView = layoutCore.createMainView(getContext());
            bookView.addView(mainView);
            // Runs only after the main view is attached to the book view.
            onCoreCreated();
        }
        // Util.getBatteryLevel is a percentage, so 80 becomes 0.8.
        layoutCore.setInformationPowerParam(Util.getBatteryLevel() / 100.0F);
        layoutCore.setFineBook(book.isFine());
        // ttsController must already exist when this runs.
        ttsController.setCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearch();
        }
        // Fine books follow the EPUB font-switch setting. All other books always use the system
        // font for main text.
        if (book.isFine()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }
        bookView.setOnSizeChangeListener(new BookView.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int width, int height) {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                // Size events can arrive after the core is gone and are ignored then.
                if (fragment.layoutCore == null) {
                    return;
                }
                // Surface-ready is cleared on every size event, even one that changes nothing.
                BookBrowserFragment.accessSetSurfaceReady(fragment, false);
                // Only a real change to a positive size is applied. The order is: store the size,
                // update the layout size, relayout, tell the core, then mark the surface changed.
                if ((BookBrowserFragment.accessSurfaceWidth(BookBrowserFragment.this) != width
                        || BookBrowserFragment.accessSurfaceHeight(BookBrowserFragment.this) != height) && width > 0 && height > 0) {
                    BookBrowserFragment.accessSetSurfaceWidth(BookBrowserFragment.this, width);
                    BookBrowserFragment.accessSetSurfaceHeight(BookBrowserFragment.this, height);
                    BookBrowserFragment.accessUpdateLayoutSize(BookBrowserFragment.this);
                    BookBrowserFragment.accessRelayout(BookBrowserFragment.this);
                    BookBrowserFragment.this.layoutCore.onSurfaceChange(width, height);
                    BookBrowserFragment.accessSetSurfaceChanged(BookBrowserFragment.this, true);
                }
            }
        });
    }

    private final void onJNIEventDownChapByTurn(int bookId, int chapId) {
        if (isDrmBook()) {
            loadSerializedChapter(bookId, chapId);
        } else {
            String path = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(path)) {
                boolean isSuccess = false;
                ZLError error = new ZLError();
                if (layoutCore != null) {
                    isSuccess = layoutCore.appendChap(path, book.getBookItem().mType, error);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(isSuccess);
                }

                if (EbookFileChecker.isEbook(bookPath) && !isSuccess && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", bookPath);
                    map.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportEvent.OPEN_BOOK, map);
                }
            } else {
                // Unlike the scroll and TTS paths, this path has no offline check and keeps other
                // waiting tasks of the book. The dialog tag here is the chapter file path, not the
                // request url.
                pageIndex = chapId;
                ChapDownloadManager.getInstance().cancelChapTask(path);
                ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), path);
            }
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean recordDrmStatusFor(BookBrowserFragment fragment, String result, String status) {
        return fragment.syncTimeStamp(result, status);
    }

    public static WindowControl accessControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void accessHandlePosition(BookBrowserFragment fragment, int first, int second, boolean flag) {
        fragment.handlePosition(first, second, flag);
    }

    public static FragmentPresenter accessPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static int accessCurrentChapter(BookBrowserFragment fragment) {
        return fragment.currentChapter;
    }

    public static boolean accessSetChapterLoaded(BookBrowserFragment fragment, boolean loaded) {
        fragment.chapterLoaded = loaded;
        return loaded;
    }

    public static String accessBookId2(BookBrowserFragment fragment) {
        return fragment.bookId2;
    }

    public static WindowControl accessWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl obtainControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }
}
