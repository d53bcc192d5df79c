package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.NormeZaChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.iReader.voice.VoiceRelationHelper;
import com.torbedor.read.edu.R;
import java.util.List;
import app.core.CacheEventListener;
import app.core.ListenerChangeSeek;
import app.core.StringUtil;

public class BookBrowserFragment extends BaseFragment<com.torbedor.iReader.ui.presenter.BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    public com.torbedor.iReader.read.Book.ReadBook book;

    private TrialPayReceiver mTrialPayReceiver;

    private boolean chapterLoaded;
    private boolean hasPendingState;
    private boolean hasTingRelation;
    private boolean autoPlayPending;
    private boolean autoPageTurnFlag;
    private boolean isOnlineBook;
    private boolean isCatalogLoading;
    private boolean fontDialogShown = false;

    private String bookName2;
    private String bookKey;
    private boolean hasPendingFee;
    private MagazinePanel bookShelfTask;
    private BookImagePopup activeWindow;
    private Dialog dialog;
    public BookView bookView;
    private ReadMenu_Bar readMenuBar;

    private AbsWindow catalogWindow;
    private FrameLayout contentFrame;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    private ChapterItem chapterItem;
    private JNINavigationCallback navigationCallback;
    private JNIDividePageCallback dividePageCallback;

    private MotionEvent downEvent = null;
    public MotionEvent touchEvent = null;
    private MotionEvent lastMotionEvent = null;

    private int currentPageIndex = 1;
    private int currentChapter = -1;
    private com.torbedor.iReader.read.Tts.TtsController ttsController;

    private void showReadProgress() {
        if (layoutCore == null) {
            return;
        }

        ConfigMgr configMgr = ConfigMgr.getInstance();
        boolean byPage = configMgr.getReadConfig().mEnableShowPositionByPage;
        final WindowReadProgress readProgress = new WindowReadProgress(getActivity().getApplicationContext());
        // A two-page layout steps by two pages, otherwise by one.
        readProgress.init(layoutCore, byPage, 0, (layoutCore.isTwoPage() ? 2 : 1));
        // Captured once when the panel opens. Every seek records it as the last goto position, so
        // "Reset" returns to where the reader was before the panel was used.
        final String position = layoutCore.getPosition();
        readProgress.setListenerChangeSeek(new ListenerChangeSeek() {
            @Override
            public void onSeekChange(View anchor, float progress) {
                book.setLastGotoPosition(position);

                if (byPage) {
                    // In page mode the seek value is a page number and its fraction is dropped.
                    int c = (int) progress;
                    book.gotoPage(c);
                } else {
                    // In percent mode the seek value is scaled down by 10000, so a value of 5000
                    // becomes 0.5 before gotoPercent.
                    progress /= 10000F;
                    book.gotoPercent(progress);
                }

            }
        });
        readProgress.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int currPage, int prePage, boolean isChapterEnd, boolean isChapterStart) {
                book.setLastGotoPosition(position);
                // Type 10 books move to the next chapter at a chapter end; all other types page
                // forward with nextPage instead.
                if (book.getBookItem().mType != 10) {
                    if (isChapterStart) {
                        book.prevPage(0, 0);
                    } else if (isChapterEnd) {
                        book.nextPage(0, 0);
                    } else if (byPage) {
                        book.gotoPage(currPage + prePage);
                    } else {
                        if (prePage > 0) {
                            book.nextPage(0, 0);
                        } else if (prePage < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                } else {// 连载，可以跳转下章
                    if (isChapterEnd) {
                        book.nextChapter();
                    } else if (isChapterStart) {
                        book.prevPage(0, 0);
                    } else if (byPage) {
                        book.gotoPage(currPage + prePage);
                    } else {
                        if (prePage > 0) {
                            book.nextPage(0, 0);
                        } else if (prePage < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                }
            }
        });
        readProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tag = (String)v.getTag();
                if (tag.equalsIgnoreCase("Reset")) {
                    String curPos = book.getLastGotoPosition();
                    if (curPos != null) {
                        book.gotoPosition(curPos);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) { // 上一章
                    book.setLastGotoPosition(position);
                    if (book.hasPrevChapter()) {
                        book.prevChapter();
                    } else {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    }

                } else if (tag.equalsIgnoreCase("Next")) {// 下一章
                    book.setLastGotoPosition(position);
                    if (book.hasNextChapter()) {
                        book.nextChapter();
                    } else {
                        APP.showToast(R.string.read_next_Chap_last);
                    }
                }

            }
        });
        // The divide-page callback only exists in page mode. onEnd reports status 99, the same
        // value a successful navigation reports.
        if (byPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    readProgress.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int status) {
                    readProgress.onChangeDivideStatus(status);
                }
            };
        } else {
            dividePageCallback = null;
        }

        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                readProgress.onChangeDivideStatus(99);
            }
        };
        mControl.show(900000001, readProgress);
    }

    public static Dialog getDialog(BookBrowserFragment fragment) {
        return fragment.dialog;
    }

    public static Dialog setDialog(BookBrowserFragment fragment, Dialog dialog) {
        fragment.dialog = dialog;
        return dialog;
    }

    public static WindowControl getWindowControl2(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getPopupControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getSiteControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static MotionEvent getDownEvent(BookBrowserFragment fragment) {
        return fragment.downEvent;
    }

    public static void updatePageIndex(BookBrowserFragment fragment, int index) {
        fragment.refreshChapter(index);
    }

    public static void refreshPageState(BookBrowserFragment fragment) {
        fragment.showDictPluginDialog();
    }

    public static ReadMenu_Bar getReadMenuBar(BookBrowserFragment fragment) {
        return fragment.readMenuBar;
    }

    public static void refreshCatalogView(BookBrowserFragment fragment) {
        fragment.clearSelectedHighLight();
    }

    public static void applyPagePosition(BookBrowserFragment fragment, int i, int i2, boolean z) {
        fragment.refreshPageRange(i, i2, z);
    }

    private final void setBookIdAndReload(int bookId) {
        // A zero id leaves the current book id unchanged.
        if (bookId != 0) {
            book.getBookItem().mBookID = bookId;
        }
        SharedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                // The task runs later on a pool thread, so the book may be gone or the fragment
                // closing by then.
                if (fragment.book == null || fragment.isFinishing()) {
                    return;
                }
                fragment.book.getChapters(false);
            }
        });
    }

    public static void openBookPath(BookBrowserFragment fragment, String bookPath) {
        fragment.trackReadingClickEvent(bookPath);
    }

    /**
     * 填充 EBK3 章节的目录信息
     */
    private boolean fillEbkCatalog() {
        if (layoutCore == null) {
            return false;
        }
        // Returns false with no layout core, or with a null or empty chapter list. The loaded flag
        // and chapter caches are set only after addCatalogOver.
        List<ChapterItem> chapters = book.getChapters(false);
        if (chapters != null) {
            int len = chapters.size();
            if (len <= 0) {
                return false;
            }
            // The old catalog is cleared before the new one starts. Null and non-EBK3 entries are
            // skipped, so the catalog may hold fewer items than the list.
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(book.getChapterVs(), book.getChapterPvs());
            for (int i = 0; i < len; i++) {
                ChapterItem item = chapters.get(i);

                if (item == null) {
                    continue;
                }
                if (!(item instanceof EBK3ChapterItem)) {
                    continue;
                }
                EBK3ChapterItem chapterItem = (EBK3ChapterItem) item;
                layoutCore.addCatalogItem(chapterItem.mName, chapterItem.mWordCount, chapterItem.getChapIndex(), chapterItem.getEditVersion(), chapterItem.isDeleted());
            }
            layoutCore.addCatalogOver();

            chapterLoaded = true;
            saveChapterCaches();
            return true;
        }

        return false;
    }

    /**
     * 填充连载 epub 章节的目录信息，仅在 isDrmBook() 为真时执行
     */
    private boolean fillSerialCatalog() {
        if (layoutCore == null) {
            return false;
        }
        // Only DRM books are filled here; for others this returns false without touching the
        // catalog.
        if (!isDrmBook()) {
            return false;
        }
        List<ChapterItem> chapters = book.getChapters(false);
        if (chapters != null) {
            int len = chapters.size();
            if (len <= 0) {
                return false;
            }
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(book.getChapterVs(), book.getChapterPvs());
            for (int i = 0; i < len; i++) {
                ChapterItem item = chapters.get(i);

                if (item == null) {
                    continue;
                }
                if (!(item instanceof NormeZaChapterItem)) {
                    continue;
                }
                NormeZaChapterItem chapterItem = (NormeZaChapterItem) item;
                layoutCore.addCatalogItem(chapterItem.mName, chapterItem.mWordCount, chapterItem.getChapIndex(), chapterItem.getEditVersion(), chapterItem.isDeleted());
                // A null file list is replaced with an empty string so split() cannot fail. The
                // item itself is changed, and "".split(";") yields one empty entry, not zero.
                if (chapterItem.mChapFiles == null) {
                    chapterItem.mChapFiles = "";
                }
                // Empty word or size lists are passed as null rather than as an empty array.
                layoutCore.addCatalogData(chapterItem.getChapIndex(), chapterItem.mLevel, chapterItem.mChapFiles.split(";"), TextUtils.isEmpty(chapterItem.mChapWords) ? null : parseIntArray(chapterItem.mChapWords.split(";")),
                        TextUtils.isEmpty(chapterItem.mChapSizes) ? null : parseIntArray(chapterItem.mChapSizes.split(";")));
            }
            layoutCore.addCatalogOver();

            chapterLoaded = true;
            saveChapterCaches();
            return true;
        }

        return false;
    }

    private boolean isBookViewHelperReady() {
        return activeWindow != null && activeWindow.isImageShown();
    }

    private final void handleMessageStrs(JNIMessageStrs strs, int val1, int val2) {
        bookName2 = strs.str1;
        if (book != null && book.getBookItem() != null) {
            final String bookName = book.getBookItem().mName;
            final String bookPath = String.valueOf(book.getBookItem().mBookID);
        }
    }

    private void showTtsWindow(int type) {
        // Playback pauses while the menu is open. The menu flag is cleared around the pause, and
        // the window's onClosed resumes playback.
        if (ttsController.isTtsStatus(TTSStatus.Play)) {
            ttsController.setShowTTSMenu(false);
            ttsController.pauseTts();
            ttsController.setShowTTSMenu(true);
        }
        Config_Read configRead = ConfigMgr.getInstance().getReadConfig();
        // 0：本地   1：在线
        final boolean isTtsModeOnline = configRead.mTTSMode != 0 ? true : false;
        final WindowReadTTS ttsWindow = new WindowReadTTS(getActivity().getApplicationContext());
        catalogWindow = ttsWindow;
        if (hasTingRelation) {
            ttsWindow.showRelationTing();
        }
        ttsWindow.setListener(new CacheEventListener() {
            @Override
            public void onStart() {
                WindowReadTTSTimeOut ttsTimeOut = new WindowReadTTSTimeOut(getActivity());
                ttsTimeOut.init(getTtsController(BookBrowserFragment.this).getTTSTimeout());
                ttsTimeOut.setListener(new ListenerTTSTimeout() {
                    @Override
                    public void onChangeTTSTimeout(int state) {
                        getTtsController(BookBrowserFragment.this).setTTSExitTimeout(state);
                        // The play-by-change flag is set only for the duration of this resume.
                        getTtsController(BookBrowserFragment.this).setPlayByChange(true);
                        getTtsController(BookBrowserFragment.this).resumeTts();
                        getTtsController(BookBrowserFragment.this).setPlayByChange(false);
                        ttsWindow.setTTSTimeout(state);
                    }
                });
                getWindowControlBackup(BookBrowserFragment.this).show(900000002, ttsTimeOut);
            }

            @Override
            public boolean onCheck(int type, String msg) {
                // Switching to online mode is refused while there is no network (net type -1). The
                // config is left unchanged and false is returned.
                if (type == 1) {
                    if (Device.getNetType() == -1) {
                        APP.showToast(R.string.tts_tip_auto_switch_local);
                        return false;
                    }
                }
                configChanger.ttsModeTo(type);
                getTtsController(BookBrowserFragment.this).setTTSMode(type);
                return true;
            }

            @Override
            public void onStop() {
                if (layoutCore != null && VoiceRelationHelper.getInstance().dispatchRelation(getRelation(BookBrowserFragment.this), 1,
                        layoutCore.getPageMaxChapterIndex() + 1)) {
                    getTtsController(BookBrowserFragment.this).stopTtsWithFlag(BID.ExitReason.notRecord, true);
                }
                getWindowControlAlt(BookBrowserFragment.this).dissmiss(900000004);
            }

            @Override
            public void onReport(int type, String id, String desc) {
                if (type == 0) {
                    configChanger.ttsVoiceLocalTo(id);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(desc);
                } else if (type == 1) {
                    configChanger.ttsVoiceOnlineTo(id);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(desc);
                }
                getTtsController(BookBrowserFragment.this).setTTSVoice(id);
            }

            @Override
            public void onSpeedChange(int i) {
                configChanger.ttsSpeedTo(i);
                getTtsController(BookBrowserFragment.this).setTTSSpeed(i);
            }

            @Override
            public void onClose() {
                getTtsController(BookBrowserFragment.this).stopTtsWithFlag(BID.ExitReason.menu, true);
                // Closing is posted to the handler so the window closes after this callback has
                // returned.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ttsWindow.close();
                    }
                });
            }
        });
        ttsWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                // Only closing this TTS window resumes playback, but the navigation bar and
                // current window are reset for any id.
                if (ttsWindow.getId() == id) {
                    getTtsController(BookBrowserFragment.this).resumeTts();
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                setCurrentWindow(BookBrowserFragment.this, null);
            }
        });
        ttsWindow.init(configRead.mTTSSpeed, ttsController.getTTSTimeout(), ttsController.getLocalVoiceIds(), ttsController.getLocalVoiceNames(),
                ttsController.getOnlineVoiceIds(), ttsController.getOnlineVoiceNames(), ttsController.getSupplier());
        mControl.show(900000004, ttsWindow);
        ttsWindow.setTTSCheckText(isTtsModeOnline ? 1 : 0, configRead.mTTSVoiceL, configRead.mTTSVoiceO);
        // Any failure while reporting the exposure is swallowed, since the window is already
        // shown.
        try {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", book.getBookItem().mName);
            params.put("page_key", bookKey);
            params.put("cli_res_type", "expose");
            params.put("block_type", "window");
            params.put("block_name", "tts弹窗");
            BEvent.showEvent(params, true, null);
        } catch (Throwable throwable) {
        }
    }

    private final void handleLastPage(boolean jump) {
        // 快速点击就不会去片尾
        if (Util.inQuickClick(1000L)) {
            return;
        }
        // Captured before TTS is stopped on the next line, because stopping changes the status;
        // the toast and book tail appear only when TTS was not playing.
        boolean startedManual = !ttsController.isTtsStatus(TTSStatus.Play);
        ttsController.stopTtsWithFlag(BID.ExitReason.reachEnd, true);
        // Trial books return only after TTS has been stopped, so playback still ends at the last
        // page.
        if (book.isZyEpubTrial()) {
            return;
        }
        dismissPendingDialog();
        releaseSearchTask();
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        if (startedManual) {
            APP.showToast(R.string.tip_already_last_page);
            // The tail is shown with the inverse of the jump flag.
            showBookTail(jump == false);
        }
    }

    private final void showFirstPageToast() {
        // Reaching the first page stops TTS with the same reach-end reason as the last page.
        ttsController.stopTtsWithFlag(BID.ExitReason.reachEnd, true);
        APP.showToast(R.string.tip_already_first_page);
    }

    private final void showTaggingTip(String message, Rect rect, View.OnClickListener listener) {
        int w = bookView.getMeasuredWidth();
        int h = bookView.getMeasuredHeight();
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int padding2 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Text width is capped at the display width minus four paddings. The tip adds two
        // paddings, so with a 100 px text and 15 px padding the tip is 130 px wide.
        int maxWidth = (DeviceInfor.DisplayWidth(getActivity()) - (padding << 2));
        TaggingLayout taggingLayout = new TaggingLayout(getActivity());
        TaggingView tv = new TaggingView(getActivity().getApplicationContext(), message, maxWidth);
        int width = tv.mWidth + (padding << 1);
        int height = tv.mHeight + (padding2 << 1) + taggingLayout.getTriangleHeight();
        // Centered over the rect. A rect spanning 100 to 300 with a 120 px tip gives x = 200 - 60
        // = 140.
        int x = rect.left + ((rect.right - rect.left) / 2) - width / 2;
        int y = rect.top - height - 5;
        float pivotY = 0;
        int tw = taggingLayout.getTriangleWidth();
        // A tip past the left edge starts one padding in. One past the right edge ends one padding
        // before it.
        if (x < 0) {
            x = padding;
        } else if (x + width > w) {
            x = w - width - padding;
        }
        // The arrow offset is measured from the tip's left edge, so it still points at the rect
        // center after x was clamped.
        tw = rect.left + ((rect.right - rect.left) / 2) - (tw / 2 + x);
        taggingLayout.setTriangle(tw, true);
        // There is no room 5 px above the rect, so the side with more space is chosen and the
        // height is cut to fit it.
        if (y < 0) {
            int spaceHeightVertical = 5; //pix
            int spaceHeightTop = rect.top - spaceHeightVertical;
            // y is set to the rect bottom inside this expression, so the space below is the view
            // height minus that bottom minus 5 px.
            int spaceHeightbottom = h - (y = rect.bottom) - spaceHeightVertical;
            if (spaceHeightTop < spaceHeightbottom) { // show bottom
                taggingLayout.setTriangle(tw, false);
                pivotY = 0;
                y = rect.bottom;
                if (spaceHeightbottom <= height) {
                    height = spaceHeightbottom;
                }
            } else { //show top
                pivotY = 1;
                if (spaceHeightTop <= height) {
                    height = spaceHeightTop;
                }
                y = rect.top - height;
            }
        } else {
            pivotY = 1; //top
        }
        ScrollView view = new ScrollView(getActivity());

        view.setLayoutParams(new WindowManager.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(tv);
        view.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(view);
        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(padding, padding2, padding, padding2);
        if (listener != null) {
            tv.setOnClickListener(listener);
        }

        WindowSite s = new WindowSite(getActivity().getApplicationContext(), x, y, width, height);
        // The arrow position as a fraction of the tip width. Center 200, x 140 and width 120 give
        // 0.5.
        float triangpX = (rect.left + ((rect.right - rect.left) / 2) - x) * 1.0F / width;
        s.setWindowPivotY(pivotY, triangpX);
        s.setBodyView(taggingLayout);
        mControl.show(900000002, s);

    }

    private void loadUserAvatar(final ImageView imageView, String url) {
        // The default avatar shows until a bitmap arrives, and stays if loading fails.
        imageView.setImageResource(R.drawable.idea_default_avatar);
        final String key = PATH.getUsrHeadPicPath(url);
        // The key is stored on the view so a late response is used only if the view still asks for
        // the same image.
        imageView.setTag(R.id.bitmap_str_key, key);

        // Nothing is fetched when the account has no avatar.
        if (!StringUtil.isEmpty(Account.getInstance().getUserAvatar())) {
            VolleyLoader.getInstance().get(url, key, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley arg0) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean arg1) {
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(imageView.getTag(R.id.bitmap_str_key))) {
                        imageView.setImageBitmap(response.mBitmap);
                    }
                }
            });
        }
    }

    private boolean isImmersiveReading() {
        ConfigMgr configMgr = ConfigMgr.getInstance();
        return configMgr.getReadConfig().isImmersive();

    }

}
