package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsManager;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.read.edu.R;
import com.torbedor.report.ReportManager;
import com.torbedor.report.collector.ReportCollector;
import com.torbedor.report.report.ReportType;
import java.util.ArrayList;
import app.core.BaseBook;
import app.core.EbookFileChecker;
import app.core.FlagStore;
import app.core.KeyRecord;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched
{
    public BookView bookView;
    public LayoutCore layoutCore;
    public String bookPath;
    public AbsBook book;
    private boolean autoReadShown = false;
    private MotionEvent downEvent = null;
    private boolean batchOrderPending;
    private LinkJumper bookOpener;
    private ConfigChangeObserver chapterListener;
    private boolean dialogShown2;
    private KeyRecord gestureHelper = new KeyRecord();
    private IdeaManager ideaManager;
    private boolean isHighlightShown;
    private OperateManager operateManager;
    private JNINavigationCallback navigationCallback;
    public ConfigChanger configChanger;
    private TtsManager ttsController;
    private boolean bookLoading;
    private GestureDetector gestureDetector;
    private boolean isAudioPlaying;
    private int[] margins = new int[]{0, 0, 0, 0};
    private String bookName2;
    /**
     * Starts at -1 so the first position change with a chapter index of 0 or more runs the
     * chapter-change branch.
     */
    private int currentChapter = -1;
    private AbsWindow currentWindow;
    private String bookId;
    private int pendingChapterIndex;
    private int chapterIndex;
    private ReadMenu_Bar readMenuBar;
    private ChapterItem chapterItem;
    private HighLighter highLighter;
    private Searcher searcher;
    private boolean isOnlineBook;
    private boolean isLoading = false;
    private GalleryManager galleryManager;
    private boolean isLocalBook;
    public class CancelListener implements APP.ProgressDialogListener
    {
        @Override
        public void onCancel(Object dialog)
        {
            // Cancelling the progress dialog records an open failure with code 2 and closes the
            // activity.
            applyOpenFail(BookBrowserFragment.this, 2);
            getActivity().finish();
        }
    }
    private final void showTaggingPopup(String str, Rect rect)
    {
        final int padX = this.getResources().getDimensionPixelSize(
                R.dimen.padding_margin_15);
        final int padY = this.getResources().getDimensionPixelSize(
                R.dimen.padding_margin_10);
        // Leaves room for two horizontal paddings on each side. For example, with a 1080px display
        // and padX 30, the result is 960.
        final int totalMax = DeviceInfor.DisplayWidth(getActivity())
                - padX * 2 * 2;
        final TaggingViewExtended tagView = new TaggingViewExtended(
                getActivity(), str, totalMax, padX, padY);
        tagView.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener() {
            @Override
            public void onClickLink(String link)
            {
                // Uses the same window id the popup is shown under, so the popup closes before the
                // link is opened.
                getTaggingWindowControl(BookBrowserFragment.this).dissmiss(900000002);
                getLinkJumper(BookBrowserFragment.this).openLink(
                        BookBrowserFragment.this.getActivity(), book, link);
            }
        });
        tagView.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoad(int w, int h)
            {
                ((ViewGroup) tagView.getParent()).removeView(tagView);
                tagView.setVisibility(View.VISIBLE);
                int width = w > totalMax ? totalMax : w;
                int screenW = bookView.getMeasuredWidth();
                int screenH = bookView.getMeasuredHeight();
                TaggingLayout outer = new TaggingLayout(
                        getActivity());
                int totalWidth = width + padX * 2;
                int totalHeight = h + padY * 2
                        + outer.getTriangleHeight();
                // Centres the popup on the selection. For example, with rect 100..300 and
                // totalWidth 400, left = 200 - 200 = 0.
                int left = rect.left
                        + (rect.right - rect.left) / 2 - totalWidth
                        / 2;
                int top = rect.top - totalHeight - 5;
                int offset = outer.getTriangleWidth();
                // A popup that runs off the left edge is moved to padX, not 0. One that runs off
                // the right edge is kept padX away from that edge.
                if (left < 0)
                {
                    left = padX;
                }
                else if (left + totalWidth > screenW)
                {
                    left = screenW - totalWidth - padX;
                }
                // the triangle points at the middle of the selected text
                int triangleX = rect.left
                        + (rect.right - rect.left) / 2 - (offset / 2 + left);
                outer.setTriangle(triangleX, true);
                // Set to 1.0 when the popup sits above the text and 0.0 when it sits below, so the
                // popup grows away from the selection.
                float pivotY;
                if (top < 0)
                {
                    // no room above the text: use the side with more space
                    int spaceAbove = rect.top - 5;
                    top = rect.bottom;
                    int spaceBelow = screenH - top - 5;
                    if (spaceAbove < spaceBelow)
                    {
                        outer.setTriangle(triangleX, false);
                        // The height is capped to the free space. Any overflowing content stays
                        // reachable because the tag view sits inside a ScrollView.
                        totalHeight = spaceBelow <= totalHeight ? spaceBelow : totalHeight;
                        pivotY = 0.0f;
                    }
                    else
                    {
                        if (spaceAbove <= totalHeight)
                        {
                            totalHeight = spaceAbove;
                        }
                        // The popup is placed flush against the top of the selection. Unlike the
                        // default placement, there is no 5px gap here.
                        top = rect.top - totalHeight;
                        pivotY = 1.0f;
                    }
                }
                else
                {
                    pivotY = 1.0f;
                }
                ScrollView sv = new ScrollView(BookBrowserFragment.this.getActivity());
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                sv.setLayoutParams(lp);
                sv.addView(tagView);
                sv.setVerticalScrollBarEnabled(false);
                outer.addView(sv);
                outer.setBackgroundColor(Color.TRANSPARENT);
                outer.setPadding(padX, padY, padX, padY);
                WindowSite site = new WindowSite(getActivity()
                        .getApplicationContext(), left, top, totalWidth,
                        totalHeight);
                // Pivot x is the selection midpoint as a fraction of the popup width.
                site.setWindowPivotY(pivotY, (float) (rect.left + (rect.right - rect.left) / 2 - left) * 1.0f / totalWidth);
                site.setBodyView(outer);
                getMenuWindowControl(BookBrowserFragment.this).show(900000002, site);
            }
        });
        if (getActivity().getWindow() != null)
        {
            getActivity().addContentView(tagView,
                    new LinearLayout.LayoutParams(totalMax,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The tag view is first attached invisibly at its largest width so it can be measured.
        // onLoad then receives the real size and makes it visible again before moving it into the
        // popup.
        tagView.setVisibility(View.INVISIBLE);
        tagView.load();
    }
    public static void notifyReadMenuBar(BookBrowserFragment browserFragment, ReadMenu_Bar menuBar)
    {
        browserFragment.updateIdeaEntranceVisibility(menuBar);
    }
    /**
     * The tagging, font and menu accessors all return the same mControl.
     */
    public static WindowControl getTaggingWindowControl(BookBrowserFragment browserFragment)
    {
        return browserFragment.mControl;
    }
    /**
     * Returns the event it stored, so the call can be used inside an expression.
     */
    public static MotionEvent setLastMotionEvent(BookBrowserFragment browserFragment, MotionEvent event)
    {
        browserFragment.downEvent = event;
        return event;
    }
    /**
     * Returns the bar it stored, so the call can be used inside an expression.
     */
    public static ReadMenu_Bar setReadMenuBar(BookBrowserFragment browserFragment, ReadMenu_Bar menuBar)
    {
        browserFragment.readMenuBar = menuBar;
        return menuBar;
    }
    private void exitHighlightMode(boolean refresh)
    {
        if (mControl != null)
        {
            mControl.dissmiss(900000003);
        }
        if (highLighter != null)
        {
            highLighter.clearPicture();
        }
        // layoutCore is called without a check, so an open core is required. The window and
        // picture cleanup before it is skipped when they are null.
        layoutCore.exitHighlight();
        if (refresh)
        {
            scheduleRefreshPage();
        }
    }
    private final void onReadPositionChanged(boolean changed)
    {
        if (layoutCore == null)
        {
            return;
        }
        // Once set, this flag stays true, because OR never clears it.
        dialogShown2 = changed | dialogShown2;
        if (navigationCallback != null)
        {
            navigationCallback.onNavigationSuccess();
        }
        // ttsController is used without a null check, so it must exist before any position change.
        if (ttsController.hasTtsPlay())
        {
            ttsController.updateNotification();
        }
        if (galleryManager != null)
        {
            galleryManager.close();
        }
        if (book instanceof BaseBook)
        {
            ((BaseBook) book).onPositionChanged();
        }
        // currentChapter holds the core's chapter index plus one. The chapter-specific work runs
        // only when that value changes.
        if (currentChapter != layoutCore.getChapIndexCur() + 1)
        {
            currentChapter = layoutCore.getChapIndexCur() + 1;
            chapterItem = getNextChapterItem();
            ideaManager.refreshAll(currentChapter, chapterListener);
            if (operateManager != null)
            {
                operateManager.onPageChanged(currentChapter);
            }
            // A pending index of -1 means none. It is kept only while it still points at the
            // chapter after the current one.
            if (pendingChapterIndex > -1 && pendingChapterIndex != currentChapter + 1)
            {
                pendingChapterIndex = -1;
            }
            setBookPageIndex(book.getCurrChapIndex());
            refreshPage(false);
        }
        // This runs on every position change, not only when the chapter changes.
        resumeTtsPlayback();
    }
    /**
     * This returns without a toast when there is no record or its code is 0. A toast is shown only
     * when the resulting tip is non-empty.
     */
    private void showOpenBookError(String extraMsg)
    {
        if (gestureHelper == null)
        {
            return;
        }
        int error = gestureHelper.code;
        if (error == 0)
        {
            return;
        }
        // The record's own message is the default tip. Code 20706 keeps it unchanged, and 20704
        // keeps it unless it is empty.
        String tip = gestureHelper.message;
        switch (error)
        {
            case 2:
            case 3:
                tip = getString(R.string.tip_openbook_fail);
                break;
            case 4:
                tip = getString(R.string.tip_openbook_fail_nosupport);
                break;
            case 20704:
                if (TextUtils.isEmpty(tip))
                {
                    tip = getString(R.string.tip_openbook_fail_drm_expired);
                }
                break;
            case 20706:
                break;
            case 20707:
                tip = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                break;
            case 6:
                tip = getString(R.string.tip_openbook_fail_drm_net_invalid);
                break;
            case 7:
                tip = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                break;
            case 8:
                tip = getString(R.string.tip_openbook_fail_drm_invalid);
                break;
            case 10:
                tip = getString(R.string.tip_net_error);
                break;
            case 1:
            case 9:
                {
                    tip = getString(R.string.tip_openbook_fail);
                    // Reporting is skipped while the book is still loading or when the file fails
                    // the validity check. The generic tip is still shown.
                    if (this.bookLoading || !EbookFileChecker.isValid(this.bookPath))
                    {
                        break;
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", this.bookPath);
                    ZLError zlError = null;
                    // DRM books report the core's last error, and other books report the open
                    // error.
                    if (this.isDrmBook())
                    {
                        if (this.layoutCore != null)
                        {
                            zlError = this.layoutCore.getLastError();
                        }
                        map.put("serialized_epub_mark", String.valueOf(1));
                        // layoutCore is used here outside the null check above, so this path
                        // requires an open core. The chapter id is reported as the core index plus
                        // one.
                        map.put("chapter_id", String.valueOf(core.getPositionChapIndex(this.layoutCore.getPosition()) + 1));
                    }
                    else
                    {
                        if (this.layoutCore != null)
                        {
                            zlError = this.layoutCore.getOpenError();
                        }
                    }

                    if (zlError != null && zlError.code > 0)
                    {
                        int code = zlError.code;
                        // Code 408 only marks the book item for re-download and sends no report.
                        if (code == 408)
                        {
                            APP.setReDownloadBookItem(this.book.getBookItem());
                        }
                        else
                        {
                            map.put("scene_reason_code", String.valueOf(code));
                            String errorMsg = zlError.toString();
                            if (this.isDrmBook())
                            {
                                StringBuilder builder = new StringBuilder();
                                builder.append("getLastError=");
                                builder.append(errorMsg);
                                builder.append(" ; getOpenError=");
                                builder.append(this.layoutCore != null && this.layoutCore.getOpenError() != null
                                        ? this.layoutCore.getOpenError().toString() : "");
                                errorMsg = builder.toString();
                            }

                            StringBuilder msgBuilder = new StringBuilder();
                            msgBuilder.append(extraMsg == null ? "" : extraMsg);
                            msgBuilder.append(errorMsg);
                            map.put("error_msg", msgBuilder.toString());
                            // scene_reason is "6" for error 1 and "7" for error 9.
                            map.put("scene_reason", error == 1 ? "6" : "7");
                            map.put("isOpenBook", (this.isOnlineBook ? "0" : "1"));
                            // Online books go to the collector and local books to the report
                            // manager. isOpenBook is "0" for online books and "1" for local ones.
                            if (this.isOnlineBook)
                            {
                                ReportCollector.getInstance().collect(map);
                            }
                            else
                            {
                                ReportManager.report(ReportType.OPEN_BOOK, map);
                            }
                        }
                    }

                    break;
                }
            default:
                {
                    if (this.isDrmBook() && this.isOnlineBook)
                    {
                        tip = getString(R.string.chapter_accept_fail);
                    }
                    else
                    {
                        tip = getString(R.string.tip_openbook_fail);
                    }
                }
        }

        if (!TextUtils.isEmpty(tip))
        {
            APP.showToast(tip);
        }
    }
    public static WindowControl getFontWindowControl(BookBrowserFragment browserFragment)
    {
        return browserFragment.mControl;
    }
    public static LinkJumper getLinkJumper(BookBrowserFragment browserFragment)
    {
        return browserFragment.bookOpener;
    }
    public static GalleryManager getGalleryManager(BookBrowserFragment browserFragment)
    {
        return browserFragment.galleryManager;
    }
    /**
     * Reads the isLocalBook field.
     */
    public static boolean isRefreshing(BookBrowserFragment browserFragment)
    {
        return browserFragment.isLocalBook;
    }
    private void syncAutoOrder()
    {
        AbsBook currentBook = this.book;
        if (currentBook != null)
        {
            BookItem bookItem = currentBook.getBookItem();
            if (bookItem != null)
            {
                // mAutoOrder is overwritten only when a stored flag exists for this book id. true
                // maps to 1 and false to 0.
                if (FlagStore.getInstance().hasFlag(bookItem.mBookID))
                {
                    int autoOrder = FlagStore.getInstance().getFlag(bookItem.mBookID) ? 1 : 0;
                    bookItem.mAutoOrder = autoOrder;
                }
            }
        }
    }
    /**
     * The book counts as invalid if it has no item, is a fine book, has mBookOverStatus 1, or has
     * book id 0.
     */
    private boolean isBookInvalid()
    {
        return this.book == null || this.book.getBookItem() == null || this.book.isFineBook() || this.book.getBookItem().mBookOverStatus == 1 || this.book.getBookItem().mBookID == 0;
    }
    private final void showStrsTagging(JNIMessageStrs strs, Rect rect)
    {
        if (strs != null)
        {
            showTaggingTip(strs.str1, rect, null);
        }
    }
    /**
     * Forwards to showUnlockDialog.
     */
    public static void relayoutPage(BookBrowserFragment browserFragment, int arg1, int arg2)
    {
        browserFragment.showUnlockDialog(arg1, arg2);
    }
    public static WindowControl getMenuWindowControl(BookBrowserFragment browserFragment)
    {
        return browserFragment.mControl;
    }
    public static GestureDetector getGestureDetector(BookBrowserFragment browserFragment)
    {
        return browserFragment.gestureDetector;
    }
    /**
     * Writes isLocalBook and returns the written value.
     */
    public static boolean setRefreshing(BookBrowserFragment browserFragment, boolean refreshing)
    {
        browserFragment.isLocalBook = refreshing;
        return refreshing;
    }
    private void changeAutoScrollSpeed(int increment)
    {
        if (layoutCore == null)
        {
            return;
        }
        // The speed is clamped to 1..100.
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed + increment;

        if (speed > 100)
        {
            speed = 100;
        }
        if (speed < 1)
        {
            speed = 1;
        }
        // The new speed is stored in the config first and then pushed to the running core.
        configChanger.autoScrollSpeedTo(speed);
        layoutCore.setConfigScrollSpeed(speed);
        // The displayed value is inverted: speed 1 shows 100 and speed 100 shows 1.
        APP.showToast(APP.getString(R.string.tip_scroll_speed)
                + (101 - speed));
    }
    private boolean checkSdcardUnavailable()
    {
        // With no book, the path is treated as non-internal, so the sdcard check still runs.
        boolean notInternal = this.book != null ? !PATH.isInternalBook(this.book.getBookItem().mFile) : true;
        // When Util.toastSdcard() returns true, the page is closed and true is returned.
        if (notInternal && Util.toastSdcard())
        {
            this.finish();
            return true;
        }
        return false;
    }
    private final void updateBookName(JNIMessageStrs strs, int p1, int p2)
    {
        // strs must be non-null. The name is updated only for BaseBook and only when it is
        // non-empty.
        String name = strs.str1;
        if (book instanceof BaseBook)
        {
            if (!TextUtils.isEmpty(name))
            {
                ((BaseBook) book).updateName(name);
            }
        }
        if ((book != null) && (book.getBookItem() != null))
        {
            String name2 = book.getBookItem().mName;
            String bookId = String.valueOf(book.getBookItem().mBookID);
        }
    }
    private void setupReadTypeWindow(final WindowReadFont font)
    {
        final WindowReadType readType = font.getWindowReadType();
        readType.isImmersive = isImmersiveReading();
        readType.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowId)
            {
            }
            @Override
            public void onClosed(int windowId)
            {
                // The navigation bar is hidden again whenever this window closes.
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        readType.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Effect mode 3 is tied to scroll reading mode. It is refused for vertical layouts
                // and for the current fee HTML page.
                int effectMode = (Integer) view.getTag();
                if (effectMode == 3 && book.isVerticalLayout())
                {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                    return;
                }
                if (effectMode == 3 && layoutCore
                        != null && layoutCore.isHtmlFeePageCur())
                {
                    APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                    return;
                }
                readType.setPageItemSelector(view);
                configChanger.turnBookEffectTo(effectMode);
                if (effectMode == 3)
                {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                }
                else
                {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }
                // The core must receive the new mode before reloadTurnEffect, and the page is
                // refreshed last.
                if (layoutCore != null)
                {
                    layoutCore.setConfigEffectMode(effectMode);
                }
                if (layoutCore != null)
                {
                    layoutCore.reloadTurnEffect();
                }
                scheduleRefreshPage();
            }
        });
        readType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String tag = (String) v.getTag();
                if ("TTS".equals(tag))
                {
                    startTts(BookBrowserFragment.this);
                }
                else if ("AUTO".equals(tag))
                {
                    // The fee-page check comes before the font window is closed, so this rejection
                    // leaves the menu open. The two-page and vertical rejections below close it
                    // first.
                    if (layoutCore.isHtmlFeePageCur())
                    {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }
                    font.closeWithoutAnimation();
                    if (layoutCore.isTwoPage())
                    {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                    }
                    else if (book.isVerticalLayout())
                    {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                    }
                    else
                    {
                        showAutoScrollTip();
                        if (layoutCore != null)
                        {
                            layoutCore.onTryStartAutoScroll();
                        }
                    }
                }
                else if ("SCREEN".equals(tag))
                {
                    font.closeWithoutAnimation();
                    switchScreen(BookBrowserFragment.this);
                }
                else if ("PROTECT_EYES".equals(tag))
                {
                    // The icon is chosen by reading the config back after the toggle, so it
                    // reflects the stored state.
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                    {
                        readType.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    }
                    else
                    {
                        readType.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                }
                else if ("FULL_SCREEN_FLIP".equals(tag))
                {
                    boolean enableFullScreenNextPage = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    // The icon follows the new value before it is written to the config.
                    if (enableFullScreenNextPage)
                    {
                        readType.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(v, "full_screen_paging/on");
                    }
                    else
                    {
                        readType.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    configChanger.enableFullScreenNextPage(enableFullScreenNextPage);
                }
                else if ("SETTING".equals(tag))
                {
                    font.close();
                    openReadSetting(BookBrowserFragment.this);
                }
            }
        });
        readType.setOnViewLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v)
            {
                String tag = (String) v.getTag();
                // Only PROTECT_EYES consumes the long press. Other tags return false so their
                // normal click still fires.
                if ("PROTECT_EYES".equals(tag))
                {
                    getSiteControl(BookBrowserFragment.this).dissmiss(font.getId());
                    Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    getActivity().startActivity(intent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        });
    }
    public static FragmentPresenter getPresenter(BookBrowserFragment browserFragment)
    {
        return browserFragment.mPresenter;
    }
    /**
     * Forwards to showIdeaDialog with the same arguments.
     */
    public static void showSearchResults(BookBrowserFragment browserFragment, ArrayList list, boolean p2, String p3, int p4, int p5)
    {
        browserFragment.showIdeaDialog(list, p2, p3, p4, p5);
    }
    public static boolean isLoadingBook(BookBrowserFragment browserFragment)
    {
        return browserFragment.isLoading;
    }
    public static boolean checkFlipState(BookBrowserFragment browserFragment)
    {
        return browserFragment.isFlipState();
    }
}
