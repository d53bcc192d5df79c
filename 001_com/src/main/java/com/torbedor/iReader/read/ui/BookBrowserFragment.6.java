package com.torbedor.iReader.read.ui;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaHelper;
import app.core.IdeaItem;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.read.ui.chap.ChapterListPanel;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.voice.RelationCallback;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.read.edu.R;
import com.torbedor.report.collector.ReportCollector;
import java.util.Map;
import java.util.UUID;
import app.core.BasePlugin;
import app.core.CustomStyle;
import app.core.DurationRecorder;
import app.core.FeeStrings;
import app.core.IdeaManager;
import app.core.PreferenceStore;
import app.core.ReadDurationEvent;
import app.core.ServerIdeaNumDao;
import app.core.ServerIdeaTable;
import app.core.TaskCallback;
import app.core.ThemeSettings;
import app.core.ThemeSettings2;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    public static boolean isDebugMode;
    private boolean hasPendingState;
    private boolean isCatalogLoading;
    public LayoutCore layoutCore;
    private boolean isOnlineBook;
    public ConfigChanger configChanger;
    private String bookId;
    private TTSController ttsController;
    private IdeaHelper ideaManager;
    private IdeaEditDialog ideaDialog;
    private Relation relation;
    private ConfigChangeObserver configObserver;
    private BookBrowserHelper browserHelper;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private boolean autoPlayPending;
    private Activity_BookBrowser_TXT activity;
    private AudioView audioView;
    private ViewHighLight viewHighLight;
    private FrameLayout contentFrame;
    private OperateManager operateManager;
    private ChapterListPanel chapPackController;
    private boolean isInitialized;
    private float lastTouchY;
    private boolean isPaused;
    private boolean finishing;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private ReadDurationEvent chapterCache;
    private ReadDurationEvent bookTopicHolder;
    private ReadMarkController chapPackHelper;
    private DurationRecorder mReadCounter;
    private long lastClickTime;
    public ReadBook book;
    private DurationRecorder endPoint;
    private String bookKey;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private String bookIdValue = "";
    private boolean isHighlightMode = false;
    private int currentPageIndex = 1;
    private boolean dialogShown = false;
    private boolean guideShown = false;
    /**
     * A relation result is stored and the fragment is marked loaded in the same step.
     */
    private RelationCallback mRelationListener = new RelationCallback() {
        @Override
        public void onRelation(Relation _data) {
            setRelation(BookBrowserFragment.this, _data);
            BookBrowserFragment.setLoaded(BookBrowserFragment.this, true);
        }
    };
    private boolean relationRequested = false;

    /**
     * 切换夜间模式
     */
    private void toggleNightMode() {
        runAfterBackgroundFade(new Runnable() {
            @Override
            public void run() {
                // The flag is flipped first; every later call in this runnable reads the new
                // value.
                setNightModeFlag(BookBrowserFragment.this, !isNightModeOn(BookBrowserFragment.this));
                getReadMenuBar(BookBrowserFragment.this).startNightAnim(isNightModeOn(BookBrowserFragment.this));
                if (getHighLighter(BookBrowserFragment.this) != null) {
                    getHighLighter(BookBrowserFragment.this).setNightMode(isNightModeOn(BookBrowserFragment.this));
                }
                configChanger.enableNightMode(isNightModeOn(BookBrowserFragment.this),
                        book.isFineBook());
                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                }
                SystemBarUtil.invalidateAll(getSystemBarManager(BookBrowserFragment.this));
                getActivity2(BookBrowserFragment.this).setBrightnessToConfig();
                Map<String, String> map = new ArrayMap<>();
                map.put("bar", "mutil");
                map.put("page_type", "reading");
                map.put("cli_res_type", "switch_day_and_night");
                // The reported mode is read back from the read config after enableNightMode, not
                // from the local flag.
                map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                map.put("book_type", getBookIdField(BookBrowserFragment.this));
                BEvent.clickEvent(map, true, null);
                // The same -2 argument is passed after theme changes in the background window.
                reloadFeeHtmlPage(-2);
            }
        });
    }

    /**
     * 自定义背景
     */
    private void showBackgroundTheme() {
        backgroundThemeWindow = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        backgroundThemeWindow.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            public void onItemClick(View v, int type, CustomStyle temp) {
                // The font window may not be open, so its selected theme is only updated when it
                // exists.
                WindowReadFont windowReadFont = (WindowReadFont) getMainWindowControl(BookBrowserFragment.this).getWindow(900000001);
                if(windowReadFont != null){
                    windowReadFont.changeThemeSelected(temp);
                }
                // The theme is applied first, so the font or background colour set below overrides
                // what the theme supplies.
                configChanger.themeTo(temp.themeName);
                switch (type){
                    case 1:
                        int col = (int) v.getTag();
                        configChanger.fontColorTo(col);
                        break;
                    case 2:
                        // Theme names starting with "theme_bg_yejian" switch the general config
                        // into night mode. Any other theme is recorded as the reading style and
                        // turns night mode off.
                        if (temp.themeName.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(temp.themeName);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        Object v_Tag = v.getTag();
                        // The clicked view's tag is either an Integer background colour or a
                        // ThemeSettings holding an image path.
                        if (v_Tag instanceof Integer){
                            int col_bg = (int) (v.getTag());
                            configChanger.bgColorTo(col_bg);
                        }else {
                            ThemeSettings themeSettings_tmp = (ThemeSettings) v.getTag();
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(themeSettings_tmp.imgPath);
                        }
                        break;
                }
            }

            @Override
            public void onViewClick(View v, int type, CustomStyle temp) {
                switch (type){
                    case 4:
                        configChanger.themeTo(temp.themeName);
                        if (temp.themeName.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(temp.themeName);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        reloadFeeHtmlPage(-2);
                        // Recovery reapplies the user's stored settings: a background image or
                        // colour, then the font colour.
                        ThemeSettings2 themeSettings2 = ConfigMgr.getInstance().getConfig_UserStore();
                        if (themeSettings2.dayUseBgImg){
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(themeSettings2.dayBgImgPath);
                        }else {
                            configChanger.bgColorTo(themeSettings2.dayBgColor);
                        }
                        configChanger.fontColorTo(themeSettings2.fontColor);
                        WindowReadFont windowReadFont = (WindowReadFont) getControl3(BookBrowserFragment.this).getWindow(900000001);
                        if(windowReadFont != null){
                            windowReadFont.changeThemeSelected(temp);
                        }
                        APP.showToast("设置成功");
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = "书籍阅读页";
                        mapData.page_key = getBookId();
                        mapData.cli_res_type = "recovery";
                        mapData.block_type = "background";
                        mapData.block_name = "自定义背景";
                        Util.clickEvent(mapData);
                        break;
                    case 3:
                        getHandler().removeCallbacks(getPendingRunnable(BookBrowserFragment.this));
                        // Removing before posting means repeated taps within 200 ms collapse into
                        // one run of the pending runnable.
                        getHandler().postDelayed(getPendingRunnable(BookBrowserFragment.this), 200);
                        EventMapData mapDatas = new EventMapData();
                        mapDatas.page_type = "reading";
                        mapDatas.page_name = "书籍阅读页";
                        mapDatas.page_key = getBookId();
                        mapDatas.cli_res_type = "image";
                        mapDatas.block_type = "background";
                        mapDatas.block_name = "自定义背景";
                        Util.clickEvent(mapDatas);
                        break;
                }
            }
        });
        // Width and height stay -1 until they are set through setScreenWidth.
        backgroundThemeWindow.setWindowInfo(APP.isScreenPortrait, isImmersiveReading(), viewWidth, viewHeight);
        mControl.show(900000002, backgroundThemeWindow);
    }

    public static int setScreenWidth(BookBrowserFragment bookBrowserFragment, int i) {
        return bookBrowserFragment.viewWidth = i;
    }

    public static boolean isDownloading(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.isHighlightMode;
    }

    public static ChapterListPanel getChapterList(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.chapPackController;
    }

    public static Activity_BookBrowser_TXT getActivity2(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.activity;
    }

    private void addIdeaRecord(boolean flag, int chapterNumFrom, int chapterNumTo, int id, String title, ListLoadListener callback) {
        double groupId = -1;
        BookHighLight highLight = null;
        if (flag) {
            // With id 1, chapterNumFrom is a highlight key ID whose group is looked up; with -3,
            // it is itself the group id. Any other id keeps groupId -1 and a null highlight.
            if (id == 1) {
                highLight = DBAdapter.getInstance().queryHighLightByKeyID(chapterNumFrom);
                groupId = highLight.getGroupId();
            } else if (id == -3) {
                groupId = chapterNumFrom;
            }
            ideaManager.updateParagraphIdeas(chapterNumTo, groupId, highLight, currentPageIndex++, 15, title, callback);
        } else {
            // Layout core chapter indices are zero-based; the idea helper gets one-based numbers,
            // so index 0 becomes chapter 1.
            int chapterMin = layoutCore.getPageMinChapterIndex() + 1;
            int chapterMax = layoutCore.getPageMaxChapterIndex() + 1;
            float begin = layoutCore.getPageMinPercentInChapter();
            float end = layoutCore.getPageMaxPercentInChapter();
            // When the page spans two chapters, the range is clipped to the end of the first one.
            // For example, a page from 0.9 of chapter 3 into chapter 4 asks for chapter 3, range
            // 0.9 to 1.0.
            if (chapterMax != chapterMin) {
                end = 1f;
            }
            ideaManager.updatePercentIdeas(chapterMin, begin, end, currentPageIndex++, 3, title, callback);
        }
        // The counter starts at 1 and is post-incremented on every request, so the first request
        // leaves it at 2 and reports nothing; the load event is sent from the second request on.
        if (currentPageIndex > 2) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", "书籍阅读页");
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", "load");
            map.put("cli_res_name", "加载");
            map.put("block_type", "window");
            map.put("block_name", "想法弹窗");
            BEvent.clickEvent(map, true, null);
        }

    }

    /**
     * 启动朗读
     */
    private void startTtsPlugin() {
        // Reading aloud is refused on a fee preview page and before layout has finished.
        if(layoutCore.isHtmlFeePageCur()){
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }
        if (book != null && !book.isLayoutDone()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }

        float expectTtsVersion = 2f;
        String downloadFullPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        FileDownload ttsDownloadingTask = FileDownloadManager.getInstance().getTask(downloadFullPath);

        float version = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0f);
        BasePlugin ttsPluginLoader = new PluginLoader("plugin_tts");
        boolean install = ttsPluginLoader.isInstall(0.0, false);
        // An installed plugin older than version 2 must be updated before reading aloud; the load
        // is not attempted.
        if (install&&ttsPluginLoader.getCurrVersion() < expectTtsVersion) {
            ttsController.showUpdateDialog();
            return;
        }

        double ttsPluginNewestVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
        // An update prompt is only considered while a download task for the plugin exists. The
        // newest version is stored before the dialog, so the same version is offered only once.
        if (ttsDownloadingTask != null) {
            if (version < ttsPluginNewestVersion && ttsPluginLoader.hasUpdate(ttsPluginNewestVersion)) {
                SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) ttsPluginNewestVersion);
                ttsController.showHasUpdateDialog();
                return;
            }
        }
        ttsController.loadTtsPlugin();
    }

    public static WindowControl getWindowControl(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mControl;
    }

    /**
     * The assigned value is returned so callers can use it inside an expression.
     */
    public static boolean setDownloading(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.isHighlightMode = z;
        return z;
    }

    public static void reloadPage(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.refreshRestTimeWindows();
    }

    public static void restoreState(BookBrowserFragment bookBrowserFragment, Bundle bundle) {
        bookBrowserFragment.putBookInfoToBundle(bundle);
    }

    /**
     * 询问是否加入书架
     */
    private void showAddToShelfDialog() {
        String str = APP.getString(R.string.wether_add_shelf);
        String message = str;
        if (operateManager != null && operateManager.isPendantReady()) {
            message = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), message, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object arg) {
                // With button 1, the dialog returns without deleting anything or refreshing
                // windows when canShowTts is false or the book is online.
                if (what == 1) {
                    if (!canShowTts(BookBrowserFragment.this) || isOnlineBook(BookBrowserFragment.this)) {
                        return;
                    }
                }
                // Buttons 1, 12 and 13 delete the book and its server idea records. Other buttons
                // only refresh the windows.
                if (what == 1 || what == 12 || what == 13) {
                    BookItem bookItem = book == null ? null : book.getBookItem();
                    ReadBook.deleteBook2(bookItem);
                    if (bookItem != null) {
                        ServerIdeaTable.getInstance().deleteByBookId(bookItem.mBookID);
                        ServerIdeaNumDao.getInstance().deleteByBookId(bookItem.mBookID);
                    }
                }
                refreshWindowsAfterLayout(BookBrowserFragment.this);
            }
        }, null);
        // The bookmark bar is hidden 200 ms later, only when a mark helper exists.
        if (chapPackHelper != null) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getChapPackHelper(BookBrowserFragment.this).hideBookMarkBar();
                }
            }, 200);
        }
    }

    private void resumeTtsPlayback() {
        // Duration recording only runs for online books. While TTS is active the listening
        // recorders are used, and they start only in Play state; otherwise the reading recorders
        // start at once.
        if (isOnlineBook) {
            String chapId = String.valueOf(getCurChapterItemId());
            if (ttsController != null && ttsController.isTtsActive()) {
                bookTopicHolder.setChapter(chapId,getCurrentChapterSize()).setBookId(bookKey).setBookName(mPresenter.getBookName()).setExtra(bookIdValue);
                endPoint.setChapter(chapId, 0).setBookId(bookKey).setExtra(bookIdValue);
                if (ttsController.isTtsStatus(TTSStatus.Play)) {
                    bookTopicHolder.start();
                    endPoint.start();
                }
            } else {
                chapterCache.setChapter(chapId, getCurrentChapterSize()).setBookId(bookKey).setBookName(mPresenter.getBookName()).setExtra(bookIdValue);
                chapterCache.start();
                mReadCounter.setChapter(chapId, 0).setBookId(bookKey).setExtra(bookIdValue);
                mReadCounter.start();
            }
        }

        if (autoPlayPending) {
            refreshBookmarks();
        }
    }

    public static WindowControl getWindowControlAlt(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mControl;
    }

    public static long setBookId(BookBrowserFragment bookBrowserFragment, long j) {
        return bookBrowserFragment.lastClickTime = j;
    }

    public static String getBookName2(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.bookKey;
    }

    public static IdeaEditDialog getIdeaPresenter(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.ideaDialog;
    }

    /**
     * Returns null for a null or empty array. Each entry is trimmed, and one that fails to parse
     * becomes -1, so the output length always equals the input length; for example {" 3", "x"}
     * gives {3, -1}.
     */
    private static int[] parseIntArray(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return null;
        }
        int[] iArr = new int[strArr.length];
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 >= strArr.length) {
                return iArr;
            }
            try {
                iArr[i2] = Integer.parseInt(strArr[i2].trim());
            } catch (NumberFormatException e) {
                iArr[i2] = -1;
            }
            i = i2 + 1;
        }
    }

    private boolean isBookRelationNeeded() {
        // The per-book counter is stored under "bookRelation" plus bookKey; a missing key reads as
        // 0, so the check passes until the counter reaches 2.
        return hasPendingState && PreferenceStore.getInstance().getInt("bookRelation" + bookKey, 0) < 2;
    }

    private void loadSerializedChapter(final int bookIdx, final int chapIdx) {
        // The requested chapter is the one after chapIdx. No fee request is made when its file
        // already exists locally.
        int nextChapIdx = chapIdx + 1;
        if (FILE.isExist(PATH.getSerializedEpubChapPathName(bookIdx, nextChapIdx))) {
            if (!isOnlineBook) {
                refreshBookOpened();
            } else {
                this.bookId = "onSerializedEpubJNITurnChap.isExist";
                notifyChapterDownloaded(bookIdx, nextChapIdx, false);
                reloadFeeHtmlPage(nextChapIdx);
            }
        } else {
            // The collector is cleared first so the record holds only this request.
            ReportCollector.getInstance().clear();
            ReportCollector.getInstance().record("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookIdx + ",chapter=" + nextChapIdx);

            ReadOrderDispatcher.getInstance().requestChapFee(bookIdx, nextChapIdx,
                    new TaskCallback() {

                        @Override
                        public void onTaskFinish(SerialTask task, boolean taskFinish, Object data) {
                            APP.hideProgressDialog();
                            boolean chapterValid = false;
                            if (taskFinish) {
                                // A finished task is not taken as proof the chapter arrived: the
                                // file is checked again, and a failed task or a missing file both
                                // fall through to the error branch.
                                chapterValid = FILE.isExist(PATH.getSerializedEpubChapPathName(bookIdx, chapIdx + 1));
                                if (chapterValid) {
                                    if (!isOnlineBook(BookBrowserFragment.this)) {
                                        notifyDividePageEnd(BookBrowserFragment.this);
                                    } else {
                                        setPendingTag(BookBrowserFragment.this, "onSerializedEpubJNITurnChap.chapFee");
                                        updateBookPosition(BookBrowserFragment.this, bookIdx, chapIdx + 1, false);
                                        reloadFeeHtmlPage(chapIdx + 1);
                                    }
                                }
                            }
                            if (!chapterValid) {
                                if (!isOnlineBook(BookBrowserFragment.this)) {
                                    // The cancel listener sets the book-loading flag, so a chapter
                                    // request the user cancelled ends without the open-error
                                    // dialog; the fragment still finishes below.
                                    if (!isBookLoading(BookBrowserFragment.this)) {
                                        String msg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
                                        if (!taskFinish) {
                                            msg += ", data=" + (data == null ? "null" : data.toString());
                                        }
                                        showOpenError(BookBrowserFragment.this, 9, null, msg + "::");
                                    }
                                    BookBrowserFragment.this.finish();
                                } else {
                                    APP.showToast(BookBrowserFragment.this.getResources().getString(R.string.chapter_accept_fail));

                                    // Auto scroll is stopped and the layout core is told the
                                    // download failed, so it stops waiting for the chapter.
                                    if (layoutCore != null) {
                                        layoutCore.onStopAutoScroll();
                                        layoutCore.notifyDownLoadChapFinish(false);
                                    }
                                }
                                if (getReadMenuBar(BookBrowserFragment.this) != null && getReadMenuBar(BookBrowserFragment.this).isShown()) {
                                    getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                                }
                            }
                        }
                    }, false
            );
            // The progress dialog is shown after the request is dispatched and is hidden first
            // thing in the task callback.
            showProgressDialog(FeeStrings.progressMessage, new ReadOrderDispatcher.ProgressCancelListener() {
                @Override
                public void onCancel(Object data) {
                    // The flag is set before the base cancel handling runs, so the task callback's
                    // isBookLoading check already sees the cancellation.
                    setBookLoading(BookBrowserFragment.this, true);
                    super.onCancel(data);
                    if (layoutCore != null) {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            }, null);
        }
    }

    private void releaseSearchTask() {
        // Playback is stopped and the reference dropped, so a second call does nothing.
        if (audioView != null) {
            audioView.stopPlayback();
        }
        audioView = null;
    }

    public static WindowControl getWindowControlBackup(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mControl;
    }

    public static void applyDisplayOptions(BookBrowserFragment bookBrowserFragment, String str, boolean z, String str2, boolean z2, boolean z3) {
        bookBrowserFragment.saveIdea(str, z, str2, z2, z3);
    }

    public static DurationRecorder getTtsTimerPlayerAlt(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.endPoint;
    }

    public static IdeaEditDialog setIdeaPresenter(BookBrowserFragment bookBrowserFragment, IdeaEditDialog ideaPresenter) {
        return bookBrowserFragment.ideaDialog = ideaPresenter;
    }

    private void addIdeaNote(String remark, String summary, boolean blockMode) {
        // Nothing is saved without a layout core or an idea helper.
        if (layoutCore == null) {
            return;
        }
        if (ideaManager != null) {
            IdeaItem item = new IdeaItem();
            item.bookDbId = book.getBookItem().mID;
            item.percent = layoutCore.getPageMaxPercentInChapter();
            item.chapterIndex = layoutCore.getPageMaxChapterIndex() + 1;
            item.positionS = layoutCore.getPageMinPosition();
            item.positionE = layoutCore.getPageMaxPosition();
            item.style = System.currentTimeMillis();
            String chaptername = layoutCore.getChapterNameCur();
            if (TextUtils.isEmpty(chaptername)) {
                String format = APP.getString(R.string.idea_from_chapter);
                // When the chapter has no name, a numbered name is built from the one-based index;
                // index 4 gives chapter 5.
                chaptername = String.format(format, layoutCore.getChapIndexCur()+1);
            }
            item.chapterName = chaptername;
            item.remark = remark;
            // Block mode gives idea type 1; any other mode gives 2.
            item.ideaType = blockMode ? 1 : 2;
            // The unique key is the percent, an underscore and a random UUID, for example "0.42_"
            // followed by the UUID.
            item.unique = item.percent + "_" + UUID.randomUUID().toString();
            item.summary = summary;
            // Any stored copy of the item is deleted before it is saved and added to the helper.
            ideaManager.deleteIdea(item, false, null);
            IdeaManager.getInstance().saveIdea(item);
            ideaManager.addIdea(item);
            layoutCore.onRefreshInfobar();
            setSelectionMode(blockMode);
        }
    }
}
