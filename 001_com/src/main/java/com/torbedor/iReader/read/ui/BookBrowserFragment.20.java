package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChargingInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubDownloadTask;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.read.ui.chap.ChapPackController;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.read.edu.R;
import com.torbedor.report.ReportSearch;
import com.torbedor.report.collector.LogCollector;
import com.torbedor.report.report.ReportConstants;
import java.lang.reflect.Field;

import app.core.AutoOrderFeeManager;
import app.core.DownloadInfo2;
import app.core.EbookFileChecker;
import app.core.FeeStrings;
import app.core.ReOrderManager;
import app.core.StringUtil;
import app.core.TaskCallback;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    private boolean mHasResource;
    private boolean mDialogShown;
    public LayoutCore mJNI;
    private boolean mIsOnlineBook;
    public ConfigChanger mConfigChanger;
    private boolean isHighlightShown;
    private HighLighter highLighter;
    public String mBookPath;
    private ReadMenu_Bar mReadMenuBar;
    private boolean mSilentChapFee;
    private TTSController ttsController;
    private IdeaManager mIdeaManager;
    private Dict2Plugin mBookShelfTask;
    private EpubOrderHelper mOrderHelper;
    private boolean mIsControllerShowing;
    private JNIDividePageCallback mDivideCallback;
    private BroadcastReceiver mBroadcastReceiver;
    private GestureDetector mGestureDetector;
    public BookView mAnti;
    private int barHeight;
    private View mContentView;
    private ViewHighLight mViewHighLight;
    private FrameLayout mContentFrame;
    private ChapPackController mChapPackController;
    public boolean mIsFeeConfirmed;
    private int mPageIndex;
    private float mLastScrollY;
    private boolean isClickHighlight;
    private boolean mIsAnimating;
    private Rect mDrawingRect;
    private BookHighLight mSelectHighLight;
    private ChapPackHelper mChapPackHelper;
    private long mLastClickTime;
    public BaseBook book;
    private GuideHelper mGuideHDG;
    private String bookId2;
    private float mHelperScale;
    private boolean mIsReloading;
    private String bookKey;
    private GalleryManager mGalleryManager;
    private String mBookName;
    private boolean mAutoReadShown;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private boolean mAutoReadOrder = false;
    private MotionEvent mLastTouchEvent = null;
    private ArrayMap<String, String> mExtraInfoMap = new ArrayMap<>();
    private boolean feePending = false;
    private boolean isLoadingBook = false;
    private int currentChapterIndex = -1;
    private boolean mIsHelperShowing = false;

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection. The field is looked up
     * once and kept in a static.
     */
    public static class BrightnessHelper {
        private static Field sbuttonBrightnessField;

        /**
         * Does nothing until ensureButtonBrightnessField() has succeeded. Reflection errors are
         * only logged, so callers cannot tell whether the value was applied.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams params,
                                               float brightness) {
            Field field = BrightnessHelper.sbuttonBrightnessField;
            if (field == null) {
                return;
            }

            try {
                field.setFloat(params, brightness);
            } catch (final IllegalArgumentException e) {
                LOG.e(e);
            } catch (final IllegalAccessException e) {
                LOG.e(e);
            }
        }

        /**
         * Check that the buttonBrightness field is provided by the current SDK.
         */
        public static boolean ensureButtonBrightnessField() {
            // We only want to load this once.
            if (BrightnessHelper.sbuttonBrightnessField != null) {
                return true;
            }

            // The field is looked up by name at run time, so this class loads on SDKs that lack
            // it. On failure the cache stays null and the next call tries again.
            try {
                BrightnessHelper.sbuttonBrightnessField = Class
                        .forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
                return true;
            } catch (final ClassNotFoundException e) {
                LOG.e(e);
            } catch (final NoSuchFieldException e) {
                LOG.e(e);
            }

            return false;
        }
    }

    /**
     * Cancels the chapter download whose key was given as the dialog tag, which must be a String.
     * It stops auto scrolling and reports failure so the engine does not wait for the chapter.
     */
    public class DownloadCancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object tag) {
            ChapDownloadManager.getInstance().cancelDownload((String) tag);
            if (null != mJNI) {
                mJNI.onStopAutoScroll();
                // 通知下载章节失败
                mJNI.notifyDownLoadChapFinish(false);
            }
        }
    }

    /**
     * One switch routes the engine and app messages. It returns true for every matched id,
     * including those that return early from inside a case. Only unmatched ids reach the base
     * class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LOG.D("word", "msg ---------------------- msg.id" + msg.what);
        // messages not handled here go to the base class
        boolean consumed = true;
        // msg.obj and msg.arg1/arg2 mean something different for each id. The casts below rely on
        // the sender passing the matching type, and a wrong type throws.
        switch (msg.what) {
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                // The loading state is reset only when an open was in progress, so a later 413
                // starts from a clean state.
                if (isLoadingBook) {
                    isLoadingBook = false;
                    currentChapterIndex = -1;
                    // Only an online DRM book keeps the reader open after this error; every other
                    // book closes.
                    if (!isDrmBook() || !mIsOnlineBook) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114: {
                // msg.obj must be an Integer. It is stored as the over status, and the value 1
                // turns the catalog status on.
                book.getBookItem().mBookOverStatus = (Integer) msg.obj;
                if (mJNI != null) {
                    mJNI.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
                }
                break;
            }
            case 111: {
                try {
                    // For DRM books, msg.obj is the chapter file path. Success depends only on
                    // that file existing.
                    if (isDrmBook()) {
                        String path = (String) msg.obj;
                        if (!StringUtil.isEmptyNull(path) && FILE.isExist(path)) {
                            if (mJNI != null) {
                                mJNI.notifyDownLoadChapFinish(true);
                            }
                        } else if (!mIsOnlineBook) {
                            setOpenFailResult(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else if (mJNI != null) {
                            mJNI.onStopAutoScroll();
                            mJNI.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                        if (chapId != mPageIndex) {
                            // This break leaves the whole switch, not just the if. For any chapter
                            // other than the awaited one, neither reloadFeeHtmlPage(-1) nor
                            // hideProgressDialog() runs, so the dialog stays up.
                            break;
                        }
                        // mPageIndex is cleared before the append. A repeated finish message for
                        // the same chapter then fails the check above and is skipped.
                        mPageIndex = -1;
                        String chapPathName = PATH.getChapPathName(book.getBookItem().mBookID, chapId);
                        LOG.E("LOG", "append chap:" + chapPathName);

                        ZLError err = new ZLError();
                        // appendChap runs only with an engine. The engine, when present, is always
                        // told the outcome, including failure.
                        boolean isSuccess = mJNI != null
                                && mJNI.appendChap(chapPathName, book.getBookItem().mType, err);

                        if (mJNI != null) {
                            mJNI.notifyDownLoadChapFinish(isSuccess);
                        }
                        // Failed appends are reported only for supported formats and only when the
                        // error code is not 205. An ".error" file next to the chapter, if present,
                        // is reported instead of the chapter path.
                        if (EbookFileChecker.isSupported(mBookPath) && !isSuccess && err.code != 205) {
                            ArrayMap arrayMap = new ArrayMap<>();
                            arrayMap.put("book_id", getBookId());
                            arrayMap.put("bookPath", mBookPath);
                            arrayMap.put("chapPath", FILE.isExist(chapPathName + ".error") ? (chapPathName + ".error") : chapPathName);
                            arrayMap.put("scene_reason_code", String.valueOf(err.code));
                            arrayMap.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + err.toString());
                            arrayMap.put("scene_reason", String.valueOf(4));
                            ReportSearch.report(ReportConstants.OPEN_BOOK, arrayMap);
                        }
                    }
                    // This runs after both the DRM and non-DRM branches unless the break above
                    // left the switch. Exceptions are logged, and the dialog is hidden afterwards.
                    reloadFeeHtmlPage(-1);
                } catch (Exception e) {
                    LOG.e(e);
                }
                hideProgressDialog();
                break;
            }
            case 112: {
                // Failure of the awaited chapter clears mPageIndex and shows a toast. Failure of
                // any other chapter sends 118, which this switch consumes with no action.
                if (PATH.getChapIDByChapPathName((String) msg.obj) == mPageIndex) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    mPageIndex = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                if (mJNI != null) {
                    mJNI.notifyDownLoadChapFinish(false);
                }
                break;
            }
            case 113:
                updateChapterList(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            // These ids are consumed here only so that they never reach the base class.
            case 117:
            case 118:
            case 363:
            case 450:
            case 451:
            case 1000:
            case 90039:
            case 90040:
                // consumed without further action
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                // The data bundle must carry "downloadInfo"; if it is missing, the filePath read
                // throws.
                DownloadInfo2 downloadInfo = (DownloadInfo2) msg.getData().getSerializable("downloadInfo");
                if (mBookShelfTask != null) {
                    mBookShelfTask.update(downloadInfo.filePath);
                }
                break;
            }
            case 122:
                if (mBookShelfTask != null) {
                    mBookShelfTask.clear();
                }
                break;
            case 123:
                APP.showToast(
                        FILE.getNameNoPostfix((String) msg.obj)
                                + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (mBookShelfTask != null) {
                    mBookShelfTask.update((String) msg.obj);
                }
                break;
            case 141:
                hideProgressDialog();
                // The engine is told of a catalog update only when the catalog was filled and
                // msg.obj is Boolean.TRUE.
                if (fillSerialCatalog()) {
                    Object obj = msg.obj;
                    if (obj instanceof Boolean && (Boolean) obj) {
                        if (mJNI != null) {
                            mJNI.setCatalogUpdated();
                        }
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                mPageIndex = -1;
                break;
            case 300:
                if (mJNI != null) {
                    mJNI.onRefreshPage(true);
                }
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookMarkList());
                }
                // Effect mode 3 skips the refresh on a single-page layout. Two-page layouts always
                // refresh.
                if (mJNI != null && (mJNI.getcurrentEffectMode() != 3 || mJNI.isTwoPage())) {
                    mJNI.onRefreshPage(true);
                }
                if (mChapPackController != null && book != null) {
                    mChapPackController.refreshBookMarks(book);
                }
                break;
            case 361:
                ChapDownloadManager.getInstance().requestChap(msg.arg1, msg.arg2, 1);
                break;
            case 362: {
                // A net type of -1 is treated as no network. The method returns before mPageIndex
                // or any download is touched.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int bookId = book.getBookItem().mBookID;
                int chapId = (Integer) msg.obj;
                PATH.getChapPathName(bookId, chapId);
                // mPageIndex records the chapter being waited for. Cases 111, 112 and 250 compare
                // against it or clear it, so only one chapter download is tracked at a time.
                mPageIndex = chapId;
                // Queued tasks are cleared and any running download of the same chapter is
                // cancelled, so requestChap starts fresh. The url it returns becomes the dialog
                // tag, which DownloadCancelListener casts to String and cancels.
                ChapDownloadManager.getInstance().clearWaitingTasks(bookId, 1);
                ChapDownloadManager.getInstance().cancelDownload(PATH.getChapPathName(bookId, chapId));
                String url = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), url);
                break;
            }
            case 405:
                hideProgressDialog();
                if (!isDrmBook() || !mIsOnlineBook) {
                    finish();
                }
                break;
            case 406:
                hideProgressDialog();
                if (!isDrmBook() || !mIsOnlineBook) {
                    finish();
                }
                break;
            case 410:
                book.reloadBookInfo();
                break;
            case 411:
                if (mJNI != null) {
                    mJNI.reloadChapterPatchItem(false);
                }
                scheduleRefreshPage();
                break;
            case 413: {
                // Returns early when the fragment is finishing or no book item exists, before any
                // loading flag changes.
                if (isFinishing()) {
                    return true;
                }
                if (book == null || book.getBookItem() == null) {
                    return true;
                }
                // Both flags are set before the DRM chapter check below. They stay set even when
                // that check returns early.
                isLoadingBook = true;
                feePending = true;
                int bookId = book.getBookItem().mBookID;
                if (isDrmBook()) {
                    // For DRM books the chapter index here is 1-based, the same convention as
                    // 90056 and 90058, which add 1 to the engine index. A value below 1 means no
                    // chapter is known yet.
                    if (currentChapterIndex < 1) {
                        return true;
                    }
                    // Cancelling this dialog closes the reader for local books; online books stay
                    // open.
                    APP.showProgressDialog(APP.getString(R.string.loading_order), new ReadOrderDispatcher.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object result) {
                            super.onCancel(result);
                            if (!mIsOnlineBook) {
                                BookBrowserFragment.this.finish();
                            }
                        }
                    }, null);

                    LogCollector.getInstance().appendLog("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookId + ",chapter=" + currentChapterIndex);
                    ReadOrderDispatcher.getInstance().requestChapFeeLogin(bookId, currentChapterIndex, new TaskCallback() {
                        @Override
                        public void onFinish(SerialTask taskData, boolean callBackOk, Object data) {
                            APP.hideProgressDialog();
                            if (!mIsOnlineBook) {
                                notifyDividePageEnd(BookBrowserFragment.this);
                            }
                        }
                    }, false);
                    break;
                }
                String url = "iReaderEpub://book?bookid=" + bookId;
                mOrderHelper.requestOrder(getActivity(), book, url);
                break;
            }
            case 600: {
                ReOrderManager.getInstance().setIJSReOrderCallbk(mReOrderCallback);
                // The fee screen opens only while TTS plays, or while the reader is active and
                // enabled. Otherwise the pending auto-order download is cancelled.
                if (!ttsController.isPlaying() && (isStoped() || !mAnti.isEnabled())) {
                    AutoOrderFeeManager.getInstance().cancelCurrDownload();
                } else {
                    if (ttsController.isPlaying()) {
                        ttsController.setShowTTSMenu(false);
                        ttsController.pause();
                        ttsController.setShowTTSMenu(true);
                    }
                    Intent intentFee = new Intent(getActivity(), ActivityFee.class);
                    intentFee.putExtra("start_from", 1);
                    // Request code 4096 belongs to ActivityFee and 4097 to ActivityReFee. mAnti is
                    // disabled while a fee screen is up, so a later 600 or 627 finds it disabled
                    // and cancels the pending download instead of opening a second screen.
                    startActivityForResult(intentFee, 4096);
                    mAnti.setEnabled(false);
                    if (mBookShelfTask != null && mBookShelfTask.mActionButton != null) {
                        mBookShelfTask.mActionButton.setEnabled(false);
                    }
                    Util.feeEnterAnim(getActivity());
                }
                APP.hideProgressDialog();
                break;
            }
            case 607:
                mIsFeeConfirmed = true;
                break;
            case 627: {
                // bookId2 is sent as the "url" extra. When it is empty or there is no network, the
                // message is consumed silently.
                if (TextUtils.isEmpty(bookId2)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                if (!isStoped() && mAnti.isEnabled()) {
                    Intent intentReFee = new Intent(getActivity(), ActivityReFee.class);
                    intentReFee.putExtra("url", bookId2);
                    startActivityForResult(intentReFee, 4097);
                    mAnti.setEnabled(false);
                    Util.feeEnterAnim(getActivity());
                } else {
                    AutoOrderFeeManager.getInstance().cancelCurrDownload();
                }
                APP.hideProgressDialog();
                break;
            }
            case 1141: {
                // Online books hide the dialog even when the fragment is finishing.
                if (mIsOnlineBook) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                if (isHighlightShown) {
                    hideProgressDialog();
                    refreshBookOpened();
                } else if (mIsOnlineBook) {
                    if (fillEbkCatalog()) {
                        // Completion is stored as 1 or 0, the same encoding that -114 receives.
                        int isCompleted = ((EpubBook) book).getIsCompleted() ? 1 : 0;
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = isCompleted;
                        }

                        if (mJNI != null) {
                            mJNI.setCatalogStatus(isCompleted != 0);
                            mJNI.setCatalogUpdated();
                        }
                    }
                    showSyncProgressDialog();
                }
                if (mChapPackController != null) {
                    // Sizes of 0 are passed when the content view does not exist yet.
                    mChapPackController.showChapWindow(mControl, book, mJNI, mConfigChanger.getRenderConfig(),
                            mContentView != null ? mContentView.getWidth() : 0, mContentView != null ? mContentView.getHeight() : 0,
                            isBookInvalid());
                }
                break;
            }
            case 2000: {
                Object obj = msg.obj;
                if (obj == null) {
                    return true;
                }
                TwoPointF point = (TwoPointF) obj;
                // The earlier selected highlight is dropped so the menu acts on the new selection.
                mSelectHighLight = null;
                showSelectMenu(point, false, false);
                break;
            }
            case 2001:
                // Only line-mode selections become highlights, using the saved color or -36352
                // when none is saved. The selection is cleared in every mode.
                if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        book.addHighLight(null, color);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                clearSelection();
                break;
            case 2003:
                if (mControl != null) {
                    mControl.dissmiss(900000003);
                }
                break;
            case 2006:
                if (isFinishing()) {
                    return true;
                }
                if (mJNI == null) {
                    return true;
                }
                // Book data is rebuilt before the info update and the idea refresh read it.
                book.initBookData();
                if (mControl != null && mJNI.isBookOpened()) {
                    onBookInfoUpdated(true);
                }
                if (mIdeaManager != null) {
                    mIdeaManager.refresh();
                }
                showSyncProgressDialog();
                break;
            case 7007:
                if (mViewHighLight != null && msg.obj instanceof TwoPointF) {
                    mViewHighLight.updateSelectPosition((TwoPointF) msg.obj, msg.arg1);
                }
                break;
            case 7008:
                if (mViewHighLight != null) {
                    mViewHighLight.invalidate();
                }
                break;
            case 7009:
                onSelectModeChanged(msg.arg1 == 1);
                break;
            case 8000:
                onSelectStart();
                break;
            case 8001:
                onSelectEnd();
                break;
            case 10101:
                handleLinkClick((String) msg.obj, false, true);
                break;
            case 10102:
                handleLinkClick((String) msg.obj, true, false);
                break;
            case 90001:
                openBookCore();
                break;
            case 90002:
                refreshBookView();
                break;
            case 90003:
                exitWithFail(false);
                break;
            case 90004:
                try {
                    refreshBookOpened();
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90005:
                exitWithFail(true);
                break;
            case 90006:
                showFirstPageToast();
                break;
            case 90007:
                handleLastPage(false);
                break;
            case 90008:
                handleLastPage(true);
                break;
            case 90009:
                // A local book with barHeight above 2 records result code 9 and closes instead of
                // loading the chapter.
                if (!mIsOnlineBook && barHeight > 2) {
                    setOpenFailResult(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                loadChapterForTurn(msg.arg1, msg.arg2);
                break;
            case 90010:
                loadChapterForScroll(msg.arg1, msg.arg2);
                break;
            case 90012:
            case 90013:
                onJumpPosition(msg.arg1);
                break;
            case 90014:
                refreshCurrentPage();
                break;
            case 90016:
                if (!isDrmBook()) {
                    onNeedChapter(msg.arg1);
                }
                break;
            case 90017:
                enableScreenOn();
                break;
            case 90018:
                onChapPackOpened();
                break;
            case 90019:
                changePage(-1);
                break;
            case 90020:
                changePage(1);
                break;
            case 90022:
                stopAutoScroll();
                break;
            case 90023:
                setChapState(msg.arg1, msg.arg2);
                break;
            case 90024: {
                int chapIndex;
                if (msg.obj != null) {
                    // The picture browser gets a 1-based chapter: the message's chapter plus 1,
                    // the current engine chapter plus 1, or 0 without an engine.
                    chapIndex = ((JNIMessageInts) msg.obj).x + 1;
                } else if (mJNI == null) {
                    chapIndex = 0;
                } else {
                    chapIndex = mJNI.getChapIndexCur() + 1;
                }
                preparePicBrowser(msg.arg1, msg.arg2, chapIndex, mDrawingRect);
                break;
            }
            case 90025:
                openPicBrowser((JNIMessageStrs) msg.obj, mDrawingRect);
                break;
            case 90026:
                addPicLocalRes((JNIMessageStrs) msg.obj);
                break;
            case 90028:
                showImagePop((JNIMessageStrs) msg.obj, mDrawingRect);
                break;
            case 90029:
                showLinkPop((JNIMessageStrs) msg.obj, mDrawingRect);
                break;
            case 90030:
                showNotePop((JNIMessageStrs) msg.obj, msg.arg1, mDrawingRect, false);
                break;
            case 90031:
                showNotePop((JNIMessageStrs) msg.obj, msg.arg1, mDrawingRect, true);
                break;
            case 90032:
                showFootnotePop((JNIMessageStrs) msg.obj, mDrawingRect);
                break;
            case 90034:
                showChapterTip(msg.arg1);
                break;
            case 90035:
                hideChapterTip();
                break;
            case 90036: {
                // JNIMessageInts is a Point, so x and y give the position.
                Point point = (JNIMessageInts) msg.obj;
                showImageAt(msg.arg1, msg.arg2, point.x, point.y);
                break;
            }
            case 90037:
                try {
                    dismissPopWindows();
                    onToggleBar(msg.arg1 == 1);
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90038:
                onReadEnd();
                break;
            case 90041: {
                ttsController.stopTtsWithFlag(BID.StopReason.notRecord, false);
                // The TTS timeout is reset to 0 before the window closes.
                if (mControl != null && mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            }
            case 90042:
                ttsController.stopTtsWithFlag(BID.StopReason.back, true);
                break;
            case 90043:
                ttsController.playNextPart();
                break;
            case 90044:
                ttsController.playPrevPart();
                break;
            case 90045:
                ttsController.setShowTTSMenu(false);
                ttsController.pause();
                ttsController.setShowTTSMenu(true);
                break;
            case 90046:
                ttsController.replay();
                break;
            case 90047:
                ttsController.exitTts(true);
                break;
            case 90048:
                updateBookName((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90049:
                if (mGuideHDG != null && mGuideHDG.isGuideShowing()) {
                    mGuideHDG.dismissGuide();
                }
                if (mControl != null) {
                    // This toggles the TTS window: a second message closes a window that is
                    // already shown.
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                        break;
                    }
                    showTTSWindow(0);
                }
                break;
            case 90050:
                onTTSPosition(msg.arg1, msg.arg2);
                break;
            case 90052:
                if (mGalleryManager != null) {
                    mGalleryManager.show(mDrawingRect, 2, msg.arg2, msg.arg1, true);
                }
                break;
            case 90053:
                if (mGalleryManager != null) {
                    mGalleryManager.show(mDrawingRect, 1, msg.arg2, msg.arg1, false);
                }
                break;
            case 90054:
                if (mGalleryManager != null) {
                    mGalleryManager.show(mDrawingRect, 2, msg.arg2, msg.arg1, false);
                }
                break;
            case 90055:
                updateGalleryInfo((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90056: {
                LogCollector.getInstance().clearLogBuffer();
                StringBuilder logBuffer = new StringBuilder();
                // The log buffer is cleared first so it holds only this token request. DRM books
                // log and pass the engine chapter plus 1, and other books pass -9527.
                logBuffer.append("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=")
                        .append(msg.arg1)
                        .append(",chapter=")
                        .append((isDrmBook() ? (msg.arg2 + 1) : -9527));

                LogCollector.getInstance().appendLog(logBuffer.toString());
                updateDisplaySize(msg.arg1, (isDrmBook() ? (msg.arg2 + 1) : -9527));
                break;
            }
            case 90057:
                hideProgressDialog();
                requestDrmTimeStamp();
                break;
            case 90058: {
                LogCollector.getInstance().clearLogBuffer();
                StringBuilder logBuffer = new StringBuilder();
                logBuffer.append("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=")
                        .append(msg.arg1)
                        .append(",chapter=")
                        .append((isDrmBook() ? (msg.arg2 + 1) : -9527));

                LogCollector.getInstance().appendLog(logBuffer.toString());
                loadChapterWithDrm(msg.arg1, (isDrmBook() ? (msg.arg2 + 1) : -9527));
                break;
            }
            case 90059:
                dismissPopWindows();
                // The helper is shown only when the current page is neither a fee page nor a temp
                // chapter, the effect mode is not 3 and no auto scroll runs. mIsHelperShowing is
                // set true even when it is not shown.
                if (mChapPackHelper != null && mJNI != null && !mJNI.isHtmlFeePageCur() && !mJNI.isTempChapterCur()
                        && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !mJNI.mIsAutoScrolling) {
                    if (mGalleryManager != null) {
                        mGalleryManager.close();
                    }
                    mChapPackHelper.show(msg.arg1, msg.arg2, mHelperScale);
                }
                mIsHelperShowing = true;
                break;
            case 90060:
                if (mChapPackHelper != null && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                        && mJNI != null && !mJNI.mIsAutoScrolling) {
                    mChapPackHelper.hide(msg.arg1);
                }
                // The flag is cleared whether or not hide() ran.
                mIsHelperShowing = false;
                break;
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) msg.obj;
                if (strs != null) {
                    // A later value for the same key replaces the earlier one. A null obj is
                    // ignored.
                    mExtraInfoMap.put(strs.str1, strs.str2);
                }
                break;
            }
            case 90064:
                initAudioView((JNIMessageStrs) msg.obj, mDrawingRect);
                break;
            case 90065:
                updateDisplaySizeTag((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90066: {
                ConfigMgr configMgr = ConfigMgr.getInstance();
                configMgr.load();
                RenderConfig config = configMgr.getReadConfig().buildRenderConfig();
                int width = viewWidth;
                // The idea rect is centred on the view: with viewWidth 1080 and a 200 px bar, left
                // = (1080 - 200) / 2 = 440 and right = 640. When the width is not yet known (<=
                // 0), left is half the display width and the bar starts at the centre.
                float left = (width <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                        : width - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                int height = viewHeight;
                // bottom is the view height when known, e.g. 1920; with a 60 px info bar, top is
                // 1860. Otherwise it is the display height less the status bar when the system bar
                // is shown.
                float bottom = height <= 0
                        ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
                        ? Util.getStatusBarHeight() : 0) : height;
                float top = bottom - config.getInfoBarHeight();
                Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
                // The chapter passed is 1-based, or 0 when there is no engine.
                showIdeaWindow(rect, false, mJNI != null ? mJNI.getChapIndexCur() + 1 : 0, 0, 0);
                break;
            }
            case 90067: {
                final int bookId = msg.arg1;
                String url = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
                // The download is written to the version-0 path first. After it finishes, the real
                // version is read from the file and the file is renamed to that version's path.
                final String pubResPath = PATH.getSerializedEpubResPathName(bookId, 0);
                try {
                    SerializedEpubDownloadTask task = new SerializedEpubDownloadTask(bookId, url, pubResPath);
                    SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(task, new TaskCallback() {
                        @Override
                        public void onFinish(SerialTask t, boolean taskFinish, Object data) {
                            APP.hideProgressDialog();

                            String versionTag = "";
                            boolean renamed;
                            String filePathName;
                            if (taskFinish) {
                                // For a local book, a missing temp file with resources already
                                // present counts as done. Dividing pages ends without a rename.
                                if (!mIsOnlineBook && !FILE.isExist(pubResPath) && SerializedEpubHelper.hasResources(bookId)) {
                                    notifyDividePageEnd(BookBrowserFragment.this);
                                    return;
                                }
                                int version = core.getNormeZaPubResVersion(pubResPath);
                                filePathName = PATH.getSerializedEpubResPathName(bookId, version);

                                versionTag = resolveTextFor(pubResPath, filePathName, true);
                                // If the rename fails but the versioned file already exists, this
                                // counts as success, because the resource for that version is
                                // present either way.
                                renamed = FILE.rename(pubResPath, filePathName);
                                if (!renamed) {
                                    renamed = FILE.isExist(filePathName);
                                }
                                if (renamed) {
                                    if (!mIsOnlineBook) {
                                        notifyDividePageEnd(BookBrowserFragment.this);
                                    } else if (mJNI != null) {
                                        mJNI.notifyDownLoadChapFinish(true);
                                    }
                                }
                            } else {
                                filePathName = "";
                                renamed = false;
                            }

                            // Any failure, whether the download failed or the file was not
                            // renamed, closes a local book with result code 9 and a diagnostic
                            // text. An online book stops auto scrolling and reports the chapter as
                            // failed, so the engine stops waiting.
                            if (!renamed) {
                                if (!mIsOnlineBook) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=").append(taskFinish);
                                    if (!taskFinish) {
                                        builder.append(" ; data=").append((data == null) ? "null" : data.toString());
                                    } else {
                                        builder.append(" \uff1b ").append(Util.testWriteFile());
                                        builder.append(" \uff1b ").append(versionTag);
                                        builder.append(" \uff1b ").append(resolveTextFor(pubResPath, filePathName, false));
                                    }
                                    builder.append("::");
                                    setOpenFailResult(9, null, builder.toString());
                                    BookBrowserFragment.this.finish();
                                } else if (mJNI != null) {
                                    mJNI.onStopAutoScroll();
                                    mJNI.notifyDownLoadChapFinish(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // a failure to start the resource download is ignored
                }
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stopTtsWithFlag(BID.StopReason.notRecord, true);
                    // TTS stops in every case. The engine jumps only when arg1 differs from the
                    // current chapter.
                    int chapIndex = book.getCurrChapIndex();
                    if (chapIndex != msg.arg1 && mJNI != null) {
                        mJNI.onGotoChap(msg.arg1);
                    }
                }
                break;
            case 90070:
                stopAutoScroll();
                // The engine turns the page only when the current chapter differs from arg1.
                if (book.getCurrChapIndex() != msg.arg1 && mJNI != null) {
                    mJNI.onNextPage(0, 0);
                }
                break;
            case 90071:
                // Only paid books are handled. An order without download info, or for another
                // book, is ignored.
                if (msg.obj != null && book != null && !book.isFreeBook()) {
                    ReadOrder order = (ReadOrder) msg.obj;
                    DownloadInfo downloadInfo = order.downloadInfo;
                    if (downloadInfo == null || downloadInfo.bookId != book.getBookItem().mBookID) {
                        break;
                    }
                    // The key is the book id followed by the chapter id as text, e.g. bookId 12
                    // and chapterId 3 give "123". Cases 90071 and 90072 must build it the same
                    // way.
                    String key = String.valueOf(order.downloadInfo.bookId) + order.downloadInfo.chapterId;
                    ReadOrder cachedOrder = BookBrowserPresenter.readOrderMap.get(key);
                    if (cachedOrder != null) {
                        BookBrowserPresenter.readOrderMap.remove(cachedOrder);
                        // A preview fetched earlier is carried over to the new order unless it
                        // holds the "fee_preview_load_error" marker. The marker is dropped so the
                        // preview is requested again.
                        if (!TextUtils.isEmpty(cachedOrder.mPreReadValue)
                                && !"fee_preview_load_error".equals(cachedOrder.mPreReadValue)) {
                            order.mPreReadValue = cachedOrder.mPreReadValue;
                        }
                    }
                    BookBrowserPresenter.readOrderMap.put(String.valueOf(order.downloadInfo.bookId)
                            + order.downloadInfo.chapterId, order);
                    DownloadInfo orderDownloadInfo = order.downloadInfo;
                    if (orderDownloadInfo != null) {
                        ChargingInfo chargingInfo = order.chargingInfo;
                        if (chargingInfo != null && chargingInfo.price > 0.0F) {
                            BookBrowserPresenter presenter = (BookBrowserPresenter) mPresenter;
                            // feeUnit 0 means no priced order has been seen yet. Only the first
                            // priced order reloads the fee page, with -2.
                            boolean isFirstFee = presenter.feeUnit == 0;
                            presenter.feeUnit = orderDownloadInfo.feeUnit;
                            if (isFirstFee) {
                                reloadFeeHtmlPage(-2);
                            }
                        }
                    }
                    ChargingInfo chargingInfo = order.chargingInfo;
                    // Free chapters stop here. A missing chargingInfo does not stop here and goes
                    // on to preview handling.
                    if (chargingInfo != null && chargingInfo.price == 0.0F) {
                        break;
                    }
                    BookBrowserPresenter presenter = (BookBrowserPresenter) mPresenter;
                    // With no preview text and no preview url, the fee page is reloaded at once
                    // without a preview. With a url, the preview is requested and the reload is
                    // left to that request.
                    if (TextUtils.isEmpty(order.mPreReadValue)) {
                        if (TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
                            presenter.hasPreRead = false;
                            reloadFeeHtmlPage(order.downloadInfo.chapterId);
                            break;
                        }
                        presenter.hasPreRead = true;
                        presenter.requestPreRead(String.valueOf(order.downloadInfo.bookId), order);
                        break;
                    }
                    presenter.hasPreRead = true;
                }
                break;
            case 90072: {
                if (book != null && !book.isFreeBook()) {
                    int bookId = msg.arg1;
                    if (bookId != book.getBookItem().mBookID) {
                        break;
                    }
                    int chapId = msg.arg2;
                    String key = String.valueOf(bookId) + chapId;
                    ReadOrder order = BookBrowserPresenter.readOrderMap.get(key);
                    if (order == null) {
                        // Storing the error marker, even in a new empty order, stops 90071 from
                        // reusing a failed preview. An order that already has preview text is left
                        // as it is.
                        ReadOrder errorOrder = new ReadOrder();
                        errorOrder.mPreReadValue = "fee_preview_load_error";
                        BookBrowserPresenter.readOrderMap.put(key, errorOrder);
                        reloadFeeHtmlPage(chapId);
                    } else if (TextUtils.isEmpty(order.mPreReadValue)) {
                        order.mPreReadValue = "fee_preview_load_error";
                        reloadFeeHtmlPage(chapId);
                    }
                }
                if (mReadMenuBar != null && mReadMenuBar.isShown()) {
                    mReadMenuBar.refreshChapUI();
                }
                break;
            }
            case 90073:
                try {
                    if (msg.obj != null && book != null && !book.isFreeBook()) {
                        reloadFeeHtmlPage((Integer) msg.obj);
                    }
                } catch (Exception e) {
                    // an invalid chapter id is ignored
                }
                break;
            case 920001:
                // The engine is told of the finished chapter only when the fee was not silent and
                // arg1 is 1. mSilentChapFee is reset after every result, so silence covers a
                // single round.
                if (!mSilentChapFee && msg.arg1 == 1) {
                    if (mJNI != null) {
                        mJNI.notifyDownLoadChapFinish(true);
                    }
                }
                reloadFeeHtmlPage(-1);
                mSilentChapFee = false;
                break;
            case 920002:
                if (isHighlightShown) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                if (!mSilentChapFee) {
                    // Without a break this falls into 920004. A local book therefore finishes
                    // right after the dialog is shown, and an online one only refreshes the menu
                    // bar.
                    APP.showProgressDialog(FeeStrings.LOADING_TIP, new ReadOrderDispatcher.ProgressCancelListener());
                }
                // falls through
            case 920004:
                if (!mIsOnlineBook) {
                    finish();
                } else if (mReadMenuBar != null && mReadMenuBar.isShown()) {
                    mReadMenuBar.refreshChapUI();
                }
                break;
            case 920005: {
                if (!mIsOnlineBook) {
                    Object obj = msg.obj;
                    String detail = obj == null ? "" : String.valueOf(obj);
                    setOpenFailResult(9, null,
                            "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                                    + (detail.length() > 3000 ? detail.substring(0, 3000) : detail));
                    finish();
                } else if (mJNI != null) {
                    mJNI.onStopAutoScroll();
                    mJNI.notifyDownLoadChapFinish(false);
                }
                if (mReadMenuBar != null && mReadMenuBar.isShown()) {
                    mReadMenuBar.refreshChapUI();
                }
                break;
            }
            case 920008:
                refreshChapFee();
                break;
            case 920017:
                checkChapFee();
                break;
            case 920018:
                handleChapPackFee(msg);
                break;
            default:
                consumed = false;
                break;
        }
        // The base handler runs only when no case matched.
        return consumed || super.handleMessage(msg);
    }
}
