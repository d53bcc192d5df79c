package com.torbedor.iReader.read.ui;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.Entrance.OnlineEntrance;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.read.edu.R;
import app.core.AutoOrderFeeManager;
import app.core.BaseBook;
import app.core.ListenerChangeSeek;
import app.core.PageRouter;
import app.core.TTSListener;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver
        , JNIEventCallback, JNITokenLoader, IWatched {


    private boolean autoReadShown = false;
    private boolean hasPendingFee = false;
    public static boolean isDrmEnabled;

    private boolean bookLoaded;
    public ReadBook book;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public MotionEvent touchEvent = null;
    private MotionEvent lastMotionEvent = null;
    private FrameLayout contentFrame;
    private Activity_BookBrowser_TXT activity;
    private MagazinePanel bookShelfTask;
    private boolean isDestroyed;
    private BookActionHandler bookOpener;
    private ArrayMap<String, String> extraParams = new ArrayMap<>();
    private Relation relation;
    private boolean batchOrderPending;
    private boolean isBound;
    private float brightnessValue;

    private boolean isAudioPlaying;
    private BookHighLight highLight;
    private TTSController ttsController;
    private AbsWindow autoScrollWindow;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private boolean hasPendingState;
    private boolean autoPageTurnFlag;
    private int pageIndex;
    private BookImagePopup activeWindow;
    private String lastMessage = "";

    private boolean chapterDeleteDialogShown = false;

    private final void showImagePreview(JNIMessageStrs params, int mode, Rect bounds, boolean preview) {
        // No image preview is opened while the current page is an HTML fee page.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // Works on a copy, so the caller's bounds are never shifted.
        Rect drawingRect = new Rect(bounds);
        // Below API 19, with the system bar shown, the rect moves down by the status bar height.
        // Top and bottom both move, so the height is unchanged.
        if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            int statusBarHeight = Util.getStatusBarHeight();
            drawingRect.top += statusBarHeight;
            drawingRect.bottom += statusBarHeight;
        }
        activeWindow = new BookImagePopup(getActivity(), contentFrame, drawingRect,
                new PinchImageView.onImageViewStateChangeListener() {
                    @Override
                    public void onImageViewDismiss() {
                        // Dismissing the preview clears the active window reference.
                        setActiveWindow(BookBrowserFragment.this, null);
                    }

                    @Override
                    public void onShareShow() {

                    }

                    @Override
                    public void onImageViewShow() {

                    }

                    @Override
                    public void onShareHide() {

                    }
                });
        activeWindow.show(layoutCore, params.str1, params.str2, preview, false);
    }

    private void dismissWindow(int windowId) {
        // Once the window is gone, the bookshelf task view is shown again if one exists.
        mControl.dissmiss(windowId);
        if (bookShelfTask != null) {
            bookShelfTask.showView();
        }
    }

    // Accessors used by nested classes
    public static WindowControl getWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static BookHighLight getHighLight(BookBrowserFragment fragment) {
        return fragment.highLight;
    }

    public static void callHandleDrmErrorNeedBuy(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.handleDrmErrorNeedBuy(info);
    }

    public static boolean callIsDrmBook(BookBrowserFragment fragment) {
        return fragment.isDrmBook();
    }

    private void showDictPluginDialog() {
        String url = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        // The plugin counts as installed when the download manager has a task for its full
        // download path.
        boolean pluginInstalled = (FileDownloadManager.getInstance().getTask(url) != null);
        if (pluginInstalled) {
            Plugin.startPluginDICT(getActivity());
        } else {
            APP.showDialog_custom(getString(R.string.dict_dlg_restmind_title), getString(R.string.dict_dlg_notinstall_message), R.array.alert_btn_tip_install_dict, new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object arg1) {
                    // Only footer event 11 launches the plugin. Event 1 and every other code do
                    // nothing.
                    if(what==1){
                        return;
                    }
                    if (what == 11) {
                        Plugin.startPluginDICT(getActivity());
                    }
                }
            }, true, null);
        }
    }

    private void setupTtsListener() {
        ttsController.setTTSListener(new TTSListener() {
            @Override
            public void onTimeoutChanged(int statTime) {
                // The timeout is forwarded only while window 900000004 is showing and is a
                // WindowReadTTS.
                if (getTtsControl(BookBrowserFragment.this) != null && getChapterControl(BookBrowserFragment.this).isShowing(900000004)) {
                    AbsWindow window = getControl5(BookBrowserFragment.this).getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(statTime);
                    }
                }
            }

            @Override
            public void onExit() {
                // The page is refreshed before the window check, so the page is redrawn even when
                // nothing else runs.
                refreshPageView(BookBrowserFragment.this);
                if (isLoaded(BookBrowserFragment.this) && getExitControl(BookBrowserFragment.this) != null) {
                    if (!getExitWindowControl(BookBrowserFragment.this).isShowing(900000004)) {
                        onChapterSelected(BookBrowserFragment.this, 0);
                    }
                }
                String making = String.valueOf(book.getBookItem().mBookID);
                String.valueOf(book.getCurrChapIndex());
                // Leaving TTS pauses the reading trackers and starts both TTS trackers for this
                // book. onStart below does the reverse.
                getPopupHelper(BookBrowserFragment.this).pause();
                getReadTimer(BookBrowserFragment.this).pause();
                getTtsTimerPlayerAlt(BookBrowserFragment.this).setBookId(making).setExtra(getBookIdField(BookBrowserFragment.this));
                getTtsTimerPlayerAlt(BookBrowserFragment.this).start();
                getSecondaryTtsTask(BookBrowserFragment.this).setBookId(making).setExtra(getBookIdField(BookBrowserFragment.this));
                getSecondaryTtsTask(BookBrowserFragment.this).start();
            }

            @Override
            public void onStatusChanged(TTSStatus ttsStatus) {
                switch (ttsStatus) {
                    case Play: {
                        String bookIdStr;
                        // The tracker id is getBookName2 when it is non-empty, and otherwise the
                        // numeric book id.
                        if (TextUtils.isEmpty(getBookName2(BookBrowserFragment.this))) {
                            bookIdStr = String.valueOf(book.getBookItem().mBookID);
                        } else {
                            bookIdStr = getBookName2(BookBrowserFragment.this);
                        }
                        String chapId = String.valueOf(getCurChapterItemId());
                        // The first tracker always gets chapter size 0. Only the second gets the
                        // real chapter size.
                        getTtsTimerPlayerAlt(BookBrowserFragment.this).setChapter(chapId, 0).setBookId(bookIdStr);
                        getTtsTimerPlayerAlt(BookBrowserFragment.this).start();
                        getSecondaryTtsTask(BookBrowserFragment.this).setChapter(chapId, getCurrentChapterSize()).setBookId(bookIdStr);
                        getSecondaryTtsTask(BookBrowserFragment.this).start();
                        break;
                    }
                    // Pause and Stop both pause the two TTS trackers. Other states leave them
                    // untouched.
                    case Pause:
                    case Stop:
                        getTtsTimerPlayerAlt(BookBrowserFragment.this).pause();
                        getSecondaryTtsTask(BookBrowserFragment.this).pause();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onHideWindow() {
                if (getPopupControl2(BookBrowserFragment.this) != null && getDialogControl(BookBrowserFragment.this).isShowing(900000004)) {
                    getReaderControl(BookBrowserFragment.this).dissmiss(900000002);
                }
            }

            @Override
            public void onModeChanged(int type) {
                // The mode is saved first, so the voice settings read below belong to the new
                // mode.
                configChanger.ttsModeTo(type);
                if (getModeControl(BookBrowserFragment.this) != null && getModeWindowControl(BookBrowserFragment.this).isShowing(900000004)) {
                    AbsWindow window = getMenuControl2(BookBrowserFragment.this).getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSCheckText(type,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onShowWindow() {
                // onChapterSelected(1) runs only while window 900000004 is not already showing.
                // onExit passes 0 under the same check.
                if (getFragmentWindowControl(BookBrowserFragment.this) != null && !getPopWindowControl(BookBrowserFragment.this).isShowing(900000004)) {
                    onChapterSelected(BookBrowserFragment.this, 1);
                }
            }

            @Override
            public void onStart() {
                resetReading(BookBrowserFragment.this);
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String bookId2 = String.valueOf(getCurChapterItemId());
                // The TTS trackers are stored and stopped before the reading trackers restart, so
                // both sets never run together from here.
                getTtsTimerPlayerAlt(BookBrowserFragment.this).storageAndStop();
                getSecondaryTtsTask(BookBrowserFragment.this).storageAndStop();
                getPopupHelper(BookBrowserFragment.this).setChapter(bookId2, getCurrentChapterSize()).setBookId(bookId).setExtra(getBookIdField(BookBrowserFragment.this));
                getPopupHelper(BookBrowserFragment.this).start();
                getReadTimer(BookBrowserFragment.this).setChapter(bookId2, 0).setBookId(bookId).setExtra(getBookIdField(BookBrowserFragment.this));
                getReadTimer(BookBrowserFragment.this).start();
            }
        });
    }

    public static Relation getRelation(BookBrowserFragment fragment) {
        return fragment.relation;
    }

    /**
     * Returns the value it stored, so the call can be used inside an expression.
     */
    public static BookHighLight setHighLight(BookBrowserFragment fragment, BookHighLight highLight) {
        fragment.highLight = highLight;
        return highLight;
    }

    public static boolean callIsActivityAlive(BookBrowserFragment fragment) {
        return fragment.isActivityAlive();
    }

    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    private void setupReadMenuBar(ReadMenu_Bar bar) {
        // With no layout core the bar is left uninitialised and no listeners are attached.
        if (layoutCore == null) {
            return;
        }
        boolean positionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is 2 in two-page layout and 1 otherwise.
        bar.initWindowReadProgress(layoutCore, positionByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // Captured once, when the bar is set up. Every seek, step and chapter jump records this
        // same position as the last goto position, so "Reset" returns to where the menu was
        // opened, not to where the previous jump landed.
        final String currentPosition = layoutCore.getPosition();
        bar.setListenerChangeSeek(new ListenerChangeSeek() {
            @Override
            public void onSeekChange(View v, float position) {
                book.setLastGotoPosition(currentPosition);
                if (positionByPage) {
                    book.gotoPage((int) position);
                } else {
                    // In percent mode the seek value is divided by 10000, so 5000 goes to
                    // gotoPercent as 0.5.
                    float percent = position / 10000f;
                    book.gotoPercent(percent);
                }
            }
        });
        bar.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int mark, int delta, boolean isMin, boolean isMax) {
                book.setLastGotoPosition(currentPosition);
                // Books of type 10 and other books differ when both isMin and isMax are set. For
                // type 10, isMin is checked first and moves to the next chapter. For other books,
                // isMax is checked first.
                if (book.getBookItem().mType != 10) {
                    if (isMax) {
                        book.prevPage(0, 0);
                    } else if (isMin) {
                        book.nextPage(0, 0);
                    } else if (positionByPage) {
                        book.gotoPage(mark + delta);
                    } else {
                        if (delta > 0) {
                            book.nextPage(0, 0);
                        } else if (delta < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                } else {
                    if (isMin) {
                        book.nextChapter();
                    } else if (isMax) {
                        book.prevPage(0, 0);
                    } else if (positionByPage) {
                        book.gotoPage(mark + delta);
                    } else {
                        if (delta > 0) {
                            book.nextPage(0, 0);
                        } else if (delta < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                }
            }
        });
        bar.setPreNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must be a non-null String, or the cast or the equalsIgnoreCase call
                // throws. Any tag other than Reset, Pre or Next is ignored.
                String id = (String) v.getTag();
                if (id.equalsIgnoreCase("Reset")) {
                    String lastChapterPosition = book.getLastGotoPosition();
                    // Nothing was recorded yet, so stay in place. The bar is still refreshed.
                    if (lastChapterPosition != null) {
                        book.gotoPosition(lastChapterPosition);
                    }
                    notifyReadMenuBar(BookBrowserFragment.this, bar);
                } else if (id.equalsIgnoreCase("Pre")) {
                    book.setLastGotoPosition(currentPosition);
                    // At the first or last chapter, only a toast is shown. The bar is refreshed
                    // either way.
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();

                    }
                    notifyReadMenuBar(BookBrowserFragment.this, bar);
                } else if (id.equalsIgnoreCase("Next")) {
                    book.setLastGotoPosition(currentPosition);
                    AutoOrderFeeManager.getInstance().setPk("CLI_bkmu1001", "ReadMenu");
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();

                    }
                    notifyReadMenuBar(BookBrowserFragment.this, bar);
                }
            }
        });
        // The divide-page callback exists only in page mode. In percent mode it is null, so the
        // bar gets no divide-status updates.
        if (positionByPage) {
            dividePageCallback = new JNIDividePageCallback() {
                @Override
                public void onChange(int status) {
                    bar.onChangeDivideStatus(status);
                }

                @Override
                public void onEnd() {
                    bar.onChangeDivideStatus(99);
                }

                @Override
                public void onStart() {

                }
            };

        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                // A successful navigation reports status 99, the same value onEnd sends.
                bar.onChangeDivideStatus(99);
            }
        };

    }

    private final void handleJNIMessage(JNIMessageStrs params) {
        if (bookOpener == null || book == null || book.getBookItem() == null) {
            return;
        }
        // Named actions return early. An empty str1 skips them and falls through to the prefix
        // checks below.
        if (!TextUtils.isEmpty(params.str1)) {
            int chapterId = book.getCurrChapIndex();
            // In book effect mode 3, the chapter comes from pageIndex instead of the book's
            // current chapter index.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                chapterId = pageIndex;
            }
            if ("fee_reload".equals(params.str1)) {
                mPresenter.retryLoad(String.valueOf(book.getBookItem().mBookID), chapterId);
                return;
            } else if ("chapter_order".equals(params.str1)) {
                loadChapterForTurn(book.getBookItem().mBookID, chapterId);
                return;
            } else if ("batch_order".equals(params.str1)) {
                showBuyChapterPage(0, null);
                // The pending batch order flag is cleared only after the buy page has been
                // requested.
                batchOrderPending = false;
                return;
            } else if ("ad_button_href".equals(params.str1)) {
                if (BookBrowserPresenter.orderCache != null && BookBrowserPresenter.orderCache.size() > 0) {
                    // The cache key is the book id followed by the one-based chapter number. Book
                    // 123 at index 4 gives "1235".
                    ReadOrder readOrder = BookBrowserPresenter.orderCache.get(book.getBookItem().mBookID + "" + (chapterId + 1));
                    if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)) {
                        OnlineEntrance.openOnlineCurrent(readOrder.mAdInfo.mUrl, "");
                    }
                }
                return;
            }
        }
        if (params.str1.startsWith("iReaderGiftSend://1") ||
                params.str1.startsWith("iReaderGiftSend://2")) {
            bookOpener.noopAction(getActivity(), params.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getCurrChapIndex());
        } else if (params.str1.startsWith("iReaderDianZhan://")) {
            if (book instanceof BaseBook) {
                // likeChapter takes a one-based chapter number, so index 4 becomes 5.
                int uiId = book.getCurrChapIndex() + 1;
                ((BaseBook) book).likeChapter(uiId);
                if (layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                }
                // The chapter patch is reloaded before the refresh, so the redrawn page shows the
                // new like state.
                scheduleRefreshPage();
            }
        } else if (params.str1.startsWith("iReaderComment://")) {
            mPresenter.openBbs();
        } else {
            // Any link not matched by a prefix above goes to the generic URL handler.
            bookOpener.handleUrl(getActivity(), book, params.str1);
        }
    }

    private void showAutoScrollWindow() {
        if (layoutCore == null)
            return;
        // Auto-scroll is suspended while the window is open. onClosed resumes it only when the
        // closed id matches this window.
        layoutCore.onSuspendAutoScroll();
        WindowAutoScroll autoScroll = new WindowAutoScroll(getActivity().getApplicationContext());
        autoScrollWindow = autoScroll;
        int min = 1;
        int max = 100;
        // The stored speed and the slider value run in opposite directions: slider = 101 - stored
        // speed, so stored 30 shows as 71 on a 1..100 scale. changeSpeed applies the same formula,
        // so slider 71 saves 30 again.
        int speed = 101 - (ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        autoScroll.init(max, min, speed);
        autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeScrollStatus(boolean stop) {
                // Stopping ends the scroll in the core and then closes the window.
                if (layoutCore != null)
                    layoutCore.onStopAutoScroll();
                autoScroll.close();
            }

            @Override
            public void changeSpeed(int percentage) {
                if (layoutCore == null)
                    return;
                int speed = 101 - percentage;
                configChanger.autoScrollSpeedTo(speed);
                layoutCore.setConfigScrollSpeed(speed);
            }
        });
        autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int winId) {
                if (autoScroll.getId() == winId) {
                    if (layoutCore != null)
                        layoutCore.onResumeAutoScroll();
                }
                // The window reference is cleared on every close, whichever id closed.
                setAutoScrollWindow(BookBrowserFragment.this, null);
            }

            @Override
            public void onOpened(int winId) {
            }
        });
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
        autoScroll.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle between the two auto-scroll modes
                int mode = 0;
                // Toggles between modes 0 and 1 using the stored "AutoScrollMode". Any stored
                // value other than 0 switches to 0.
                if (preferences.getInt("AutoScrollMode", 0) == 0) {
                    mode = 1;
                }
                // The mode is saved before the core applies it and reloads the scroll effect.
                configChanger.autoScrollEffectTo(mode);
                if (layoutCore != null) {
                    layoutCore.setConfigScrollMode(mode);
                    layoutCore.reloadScrollEffect();
                }
                autoScroll.setAotoScrollText(mode);
                getControl2(BookBrowserFragment.this).dissmiss(autoScroll.getId());
            }
        });
        mControl.show(900000001, autoScroll);
        // The label is set after the window is shown, from the stored mode.
        autoScroll.setAotoScrollText(preferences.getInt("AutoScrollMode", 0));

    }

    public static Relation setRelation(BookBrowserFragment fragment, Relation relation) {
        fragment.relation = relation;
        return relation;
    }

    public static void callHandleChapterMessage(BookBrowserFragment fragment, String first, String second, int value) {
        fragment.handleChapterMessage(first, second, value);
    }

    public static void callOpenVipPage(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.openVipPage(info);
    }

    public static WindowControl controlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    private void openBookTail(boolean fromEnd) {
        // The tail page opens only for completed books, books whose mBookOverStatus is 1, or book
        // id 0. Otherwise the call does nothing.
        if (book.isCompleted() || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0) {
            Bundle bundle = new Bundle();
            if (book != null && book.getBookItem() != null) {
                bundle.putString("bId", String.valueOf(book.getBookItem().mBookID));
                bundle.putInt("chapterId", book.getCurrChapIndex());
                bundle.putString("name", book.getBookItem().mName);
                bundle.putString("author", book.getBookItem().mAuthor);
                bundle.putString("coverPic", book.getBookItem().mCoverPath);
            }
            bundle.putInt("fromType", 2);
            // overStatus is 0 only when the book is not completed and mBookOverStatus is 0. Every
            // other case sends 1.
            if (!book.isCompleted() && book.getBookItem().mBookOverStatus == 0) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            PageRouter.open(true, getActivity(), PageRouter.buildPath("BookTailFragment"), bundle, -1, true);
        }
    }

    private boolean isActivityAlive() {
        // Alive means an activity is set and it is not finishing.
        return activity != null && !activity.isFinishing();
    }

}
