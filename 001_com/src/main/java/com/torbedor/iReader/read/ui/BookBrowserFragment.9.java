package com.torbedor.iReader.read.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.english.EnglishHelper;
import com.torbedor.iReader.guide.ReadGuideHelper;
import com.torbedor.iReader.idea.BaseIdeaLoader;
import com.torbedor.iReader.idea.ChapterIdeaLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.ui.chap.ChapterListPanel;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.voice.VoiceRelationHelper;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.read.edu.R;
import com.torbedor.report.collector.ReportCollector;
import app.core.AutoOrderFeeManager;
import app.core.BaseBook;
import app.core.DurationRecorder;
import app.core.ReadDurationEvent;
import app.core.SlideConfigManager;
import app.core.StringUtil;
import app.core.TaskCallback;
import app.core.ViewMeasureUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, IWatched {
    /**
     * Static, so the flag is shared by every instance.
     */
    public static boolean isDebugMode;

    private Activity_BookBrowser_TXT activity;
    public LayoutCore layoutCore;
    private LayoutInflater layoutInflater;
    public AbsBook book;
    private ViewHighLight viewHighLight;
    private BookImagePopup activeWindow;
    private ChapterListPanel chapPackController;
    private OperateManager operateManager;
    private BookHighLight highLight;

    private int barHeight;
    private int chapterIndex;
    private int currentChapter = -1;
    private int pendingChapterIndex;

    private boolean bookOpened;
    private boolean isLocalBook;
    private boolean hasResource;
    private boolean isNightMode;
    private boolean bookLoading;
    private boolean isCatalogLoading;
    private boolean dialogShown2;
    private boolean chapterLoaded;
    private boolean isHighlightShown;

    private HighLighter highLighter;
    private IdeaManager ideaManager;
    private ConfigChangeObserver chapterListener;
    private AudioViewHelper audioView;

    public BookView bookView;
    private MagazinePanel bookShelfTask;
    private GalleryManager galleryManager;
    private ReadMarkController chapPackHelper;
    private ReadGuideHelper guideHelper;
    private View contentView;
    private FrameLayout contentFrame;
    private float lastScrollOffset;
    public String bookPath;
    private String bookKey;
    private AbsWindow popupWindow;
    private DurationRecorder mReadCounter;
    private ReadDurationEvent chapterCache;

    /**
     * The relation is stored before the loaded flag is set.
     */
    private VoiceRelationHelper.RelationCallback mRelationListener = new VoiceRelationHelper.RelationCallback() {
        @Override
        public void onRelation(Relation relation) {
            setRelation(BookBrowserFragment.this, relation);
            setLoaded(BookBrowserFragment.this, true);
        }
    };

    /**
     * Stores the window and returns it, so the call can be used inside an expression.
     */
    public static AbsWindow setWindow(BookBrowserFragment fragment, AbsWindow newWindow) {
        fragment.popupWindow = newWindow;
        return newWindow;
    }

    public static ListDialogHelper getListDialogHelper(BookBrowserFragment fragment) {
        return fragment.mListDialogHelper;
    }

    public static int readBookId(BookBrowserFragment fragment) {
        return fragment.getBookID();
    }

    public static WindowControl getControl4(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    private void handleDrmError(DrmResultInfo drmInfo) {
        String message;
        // Any progress dialog is dismissed first on every path.
        APP.hideProgressDialog();
        // Auto-order books skip the dialog entirely. The chapter fee is requested and the method
        // returns.
        if (isDrmBook() && AutoOrderFeeManager.isAutoOrder(drmInfo.bookId)) {
            TaskCallback callback = new TaskCallback() {
                @Override
                public void onTaskFinished(SerialTask task, boolean state, Object data) {
                    APP.hideProgressDialog();
                    // On success, a book that is not online resumes paging. An online book without
                    // a book item records a pending tag, updates its position and reloads the fee
                    // page. Otherwise it jumps to the paid chapter.
                    if (state) {
                        if (!BookBrowserFragment.isOnlineBook(BookBrowserFragment.this)) {
                            BookBrowserFragment.notifyDividePageEnd(BookBrowserFragment.this);
                        } else if (BookBrowserFragment.this.book == null || BookBrowserFragment.this.book.getBookItem() == null) {
                            BookBrowserFragment.setPendingTag(BookBrowserFragment.this, "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder");
                            BookBrowserFragment.updateBookPosition(BookBrowserFragment.this, drmInfo.bookId, drmInfo.chapterId, false);
                            BookBrowserFragment.this.reloadFeeHtmlPage(drmInfo.chapterId);
                        } else {
                            BookBrowserFragment.applyPagePosition(BookBrowserFragment.this, BookBrowserFragment.this.book.getBookItem().mBookID, drmInfo.chapterId, true);
                        }
                    } else if (BookBrowserFragment.this.layoutCore != null) {
                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            StringBuilder sb = new StringBuilder();
            sb.append("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=");
            sb.append(drmInfo.bookId);
            sb.append(",chapter=");
            sb.append(drmInfo.chapterId);
            // The log line reads like
            // "chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=12,chapter=3".
            ReportCollector.getInstance().appendLog(sb.toString());
            ReadOrderDispatcher.getInstance().requestChapFee(drmInfo.bookId, drmInfo.chapterId, callback, false);
            return;
        }
        // An empty server message falls back to the generic DRM failure text.
        if (StringUtil.isEmpty(drmInfo.msg)) {
            message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        } else {
            message = drmInfo.msg;
        }
        final DrmResultInfo drmResultInfo3 = drmInfo;
        String messageDetail = message;
        String btnCancel = getString(R.string.btn_cancel);
        String btnConfirm = getString(R.string.drm_error_dialog_positive);
        String btnNeutral = "";
        boolean singleDrm = false;

        // The first matching branch picks the buttons, so code checks win over msgType and
        // mStatus. Only mStatus 3 switches to a single confirm button with an empty cancel label.
        if (drmResultInfo3.code == 20709 || drmResultInfo3.code == 20712) {
            btnNeutral = getString(R.string.drm_error_dialog_neutral_vip);
        } else if (5 == drmResultInfo3.msgType || drmResultInfo3.code == 20711) {
            btnNeutral = getString(R.string.drm_error_dialog_neutral);
        } else if (drmResultInfo3.code == 20710) {
            btnNeutral = getString(R.string.drm_error_dialog_neutral_coupons);
        } else if (1 == drmResultInfo3.mStatus) {
            btnNeutral = getString(R.string.drm_error_dialog_neutral);
        } else if (3 == drmResultInfo3.mStatus) {
            btnConfirm = getString(R.string.drm_error_dialog_single_btn);
            btnCancel = "";
            singleDrm = true;
        } else if (!this.bookOpened && !this.book.getBookItem().isMagazine()) {
            btnNeutral = getString(R.string.drm_error_dialog_free_read);
        }
        // These final copies are captured by the listener below.
        final String neutralText = btnNeutral;
        final boolean isSingleBtn = singleDrm;
        ActivityBase activityBase = (ActivityBase) getActivity();
        activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int state, Object obj) {
                // Neutral button
                if (state == 13) {
                    // Code 20710 sends the neutral button down the same path as a non-single
                    // positive press.
                    if (drmResultInfo3.code == 20710) {
                        BookBrowserFragment.handleDrmResult(BookBrowserFragment.this, drmResultInfo3);
                    } else if (BookBrowserFragment.this.getString(R.string.drm_error_dialog_free_read).equals(neutralText)) {
                        if (BookBrowserFragment.canShowTts(BookBrowserFragment.this)) {
                            // The open position is reset to the start of chapter 0 before paging
                            // resumes.
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                BookBrowserFragment.this.book.setOpenBookPosition(position);
                            }
                            BookBrowserFragment.notifyDividePageEnd(BookBrowserFragment.this);
                        } else if (BookBrowserFragment.this.book.getDefaultBookType() == 5 && BookBrowserFragment.checkActivityAlive(BookBrowserFragment.this)) {
                            BookBrowserFragment.getActivity2(BookBrowserFragment.this).startFreeRead(BookBrowserFragment.this.book.getBookItem().mBookID, BookBrowserFragment.this.bookPath);
                        }
                    } else {
                        BookBrowserFragment.handleDrmInfo(BookBrowserFragment.this, drmResultInfo3);
                    }
                    return;
                }
                // In single-button mode the positive press falls through to the close path below
                // instead of handling the DRM result.
                boolean isPositive = state == 11;
                if (isPositive && !isSingleBtn) {
                    BookBrowserFragment.handleDrmResult(BookBrowserFragment.this, drmResultInfo3);
                } else {
                    // The reader stays open only when TTS can be shown and the book is online.
                    // Otherwise it finishes before TTS is stopped and the menu is refreshed.
                    if (!BookBrowserFragment.canShowTts(BookBrowserFragment.this) || !BookBrowserFragment.isOnlineBook(BookBrowserFragment.this)) {
                        BookBrowserFragment.this.finish();
                    }
                    if (BookBrowserFragment.getTtsController(BookBrowserFragment.this) != null) {
                        BookBrowserFragment.getTtsController(BookBrowserFragment.this).stopTtsWithFlag(BID.StopReason.fee, true);
                    }
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                    }
                }
            }
        });
        activityBase.getAlertDialogController().showDialog(activityBase, messageDetail, getString(R.string.ask_tital), btnCancel, btnNeutral, btnConfirm, true, false);
    }

    /**
     * Does nothing once the activity is gone.
     */
    private final void refreshBookView() {
        if (!isActivityAlive()) {
            return;
        }
        activity.showLoadingDelayed();
    }

    /**
     * The stored value is a comma-separated list of keys. A match means isCatalogLoading becomes
     * true.
     */
    private void loadSerialNotifyState() {
        String input = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(input)) {
            isCatalogLoading = false;
            return;
        }
        String[] list = input.split(",");
        // A value made only of commas, such as ",,", splits into an empty array.
        if (list.length == 0) {
            isCatalogLoading = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        // With no user name or no bookKey, isCatalogLoading keeps its previous value.
        if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(bookKey)) {
            // The key is the decimal form of an int hash and may be negative, for example
            // "-12345".
            String key = String.valueOf((bookKey + userName).hashCode());
            int length = list.length;
            boolean found = false;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (list[i].equals(key)) {
                    found = true;
                    break;
                } else {
                    i++;
                }
            }
            isCatalogLoading = found;
        }
    }

    /**
     * Synchronized on the fragment, so two resizes never interleave their layout changes.
     */
    private synchronized void resizeIdeaDialog(ListView anchorView, boolean isExpand) {
        ListView listView = anchorView;
        boolean z = isExpand;
        int margin10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int margin = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
        IdeaListAdapter adapter = null;
        if (listView.getAdapter() instanceof IdeaListAdapter) {
            adapter = (IdeaListAdapter) listView.getAdapter();
        } else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (IdeaListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        }
        int lineWidth = Util.dipToPixel(getActivity(), 54);
        int contentWidth = lineWidth;
        if (adapter != null && adapter.getCount() != 0) {
            // The width passed is the book view width minus the side margin, doubled by the shift.
            // Example: (1000 - 40) << 1 = 1920.
            contentWidth = ViewMeasureUtil.measureHeight(listView, adapter, 3, (this.bookView.getMeasuredWidth() - margin) << 1);
        }
        WindowControl windowControl = this.mControl;
        // Nothing is resized unless this window id is showing and holds a WindowIdea.
        if (windowControl != null && windowControl.isShowing(900000002)) {
            AbsWindow w2 = this.mControl.getWindow(900000002);
            if (w2 != null && (w2 instanceof WindowIdea)) {
                View container2 = ((WindowIdea) w2).getChildAt(0);
                View container3 = container2.findViewById(R.id.idea_dialog_bg_context_view);
                View rl_idea_dialog_out_list_control = container3.findViewById(R.id.idea_dialog_out_list_control);
                // Offset is the extra height beyond the 54dp baseline. It stays 0 when there is no
                // adapter or the adapter is empty.
                int offset = contentWidth - lineWidth;
                // When expanding, the dialog grows downward, so offset is clamped to keep its
                // bottom inside the book view. Example: topMargin 600, height 400, offset 300 and
                // view height 1200 give 1300 ≥ 1200, so offset becomes 200.
                if (z) {
                    int maxHeight = this.bookView.getMeasuredHeight();
                    if (((RelativeLayout.LayoutParams) container2.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) container2.getLayoutParams()).height + offset >= maxHeight) {
                        offset = maxHeight - (((RelativeLayout.LayoutParams) container2.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) container2.getLayoutParams()).height);
                    }
                } else if (offset > ((RelativeLayout.LayoutParams) container2.getLayoutParams()).topMargin) {
                    offset = ((RelativeLayout.LayoutParams) container2.getLayoutParams()).topMargin;
                }
                int targetTopMargin;
                if (z) {
                    targetTopMargin = ((RelativeLayout.LayoutParams) container2.getLayoutParams()).topMargin;
                } else {
                    targetTopMargin = ((RelativeLayout.LayoutParams) container2.getLayoutParams()).topMargin - offset;
                }
                // Fresh params are built here, so only width, height, leftMargin and topMargin
                // carry over from the old ones.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(container2.getWidth(), container2.getHeight() + offset);
                params.leftMargin = ((RelativeLayout.LayoutParams) container2.getLayoutParams()).leftMargin;
                params.topMargin = targetTopMargin;
                container2.setLayoutParams(params);
                container3.setLayoutParams(new RelativeLayout.LayoutParams(container3.getWidth(), container3.getHeight() + offset));
                if (!z && rl_idea_dialog_out_list_control != null) {
                    rl_idea_dialog_out_list_control.setLayoutParams(new RelativeLayout.LayoutParams(rl_idea_dialog_out_list_control.getWidth(), rl_idea_dialog_out_list_control.getHeight() + offset));
                }
                ViewGroup.LayoutParams listParams = listView.getLayoutParams();
                listParams.height = listView.getHeight() + offset;
                listView.setLayoutParams(listParams);
                if (z) {
                    View rl_idea_dialog_bottom_click_layout = container3.findViewById(R.id.idea_dialog_bottom_click_layout_up);
                    if (rl_idea_dialog_bottom_click_layout != null) {
                        animateViewsFrame(new View[]{container3, rl_idea_dialog_bottom_click_layout}, new int[]{container3.getHeight(), 0}, new int[]{container3.getHeight() + offset, 0}, new int[]{0, ((RelativeLayout.LayoutParams) rl_idea_dialog_bottom_click_layout.getLayoutParams()).topMargin}, new int[]{0, ((RelativeLayout.LayoutParams) rl_idea_dialog_bottom_click_layout.getLayoutParams()).topMargin + offset}, 300);
                    }
                } else {
                    View rl_idea_dialog_bottom_click_layout2 = container3.findViewById(R.id.idea_dialog_bottom_click_layout_down);
                    if (rl_idea_dialog_bottom_click_layout2 != null && rl_idea_dialog_out_list_control != null) {
                        animateViewsFrame(new View[]{container3, rl_idea_dialog_bottom_click_layout2, rl_idea_dialog_out_list_control}, new int[]{container3.getHeight(), 0, rl_idea_dialog_out_list_control.getHeight()}, new int[]{container3.getHeight() + offset, 0, rl_idea_dialog_out_list_control.getHeight() + offset}, new int[]{((RelativeLayout.LayoutParams) container3.getLayoutParams()).topMargin + offset + margin10, ((RelativeLayout.LayoutParams) rl_idea_dialog_bottom_click_layout2.getLayoutParams()).topMargin, 0}, new int[]{((RelativeLayout.LayoutParams) container3.getLayoutParams()).topMargin + margin10, ((RelativeLayout.LayoutParams) rl_idea_dialog_bottom_click_layout2.getLayoutParams()).topMargin + offset, 0}, 300);
                    }
                }
            }
        }
    }

    public static WindowControl getWindowControl4(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void jumpToPosition(BookBrowserFragment fragment, int offset, String position) {
        fragment.sendFeedback(offset, position);
    }

    public static ReadDurationEvent getChapterCache(BookBrowserFragment fragment) {
        return fragment.chapterCache;
    }

    public static WindowControl getControlRef(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    private void refreshChapter(int offset) {
        applyHighlightColor(offset, true);
    }

    /**
     * Does nothing while layoutCore is null.
     */
    private final void refreshBookOpened() {
        if (layoutCore == null) {
            return;
        }
        onBookOpened(-9527);
    }

    public static boolean isBookLoading(BookBrowserFragment fragment) {
        return fragment.bookLoading;
    }

    public static OperateManager getOperateHelper(BookBrowserFragment fragment) {
        return fragment.operateManager;
    }

    public static DurationRecorder getReadTimer(BookBrowserFragment fragment) {
        return fragment.mReadCounter;
    }

    public static HighLighter getHighLighter(BookBrowserFragment fragment) {
        return fragment.highLighter;
    }

    private void refreshChapterAt(int offset, boolean scrollToStart) {
        applyHighlightColor(offset, scrollToStart);
    }

    /**
     * Does nothing unless layoutCore exists and the activity is alive.
     */
    private final void onBookOpened(int state) {
        if (layoutCore != null && isActivityAlive()) {
            activity.fadeOutPreLayout();
            // These flags are reset before any failure check, so the failure paths also see
            // loading as finished.
            pendingChapterIndex = -1;
            isHighlightShown = false;
            bookLoading = false;
            if (isDrmBook()) {
                // Fine DRM books take their catalog status here. Other DRM books do it only after
                // the highlight-support check below.
                if (book.isFineBook() && fillSerialCatalog()) {
                    layoutCore.setCatalogStatus(((EpubBook) book).getIsCompleted());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((EpubBook) book).getIsCompleted() ? 1 : 0;
                    }
                }
            } else if (book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1) {
                layoutCore.setCatalogStatus(true);
            }
            // A book without highlight support counts as an open failure. The exception is a DRM
            // book whose open error is in the retry list.
            if (!book.supportsHighlight()) {
                if (isDrmBook()) {
                    ZLError openError = layoutCore.getOpenError();
                    int code;
                    // These open errors are retried while a progress dialog is shown
                    if (openError != null && ((code = openError.code) == 601 || code == 603 || code == 607
                            || code == 608 || code == 609 || code == 610 || code == 613)) {
                        // Only 601 and 603 increment barHeight.
                        if (code == 601 || code == 603) {
                            barHeight++;
                        }
                        showProgressDialog(getResources().getString(R.string.opening_tip), new APP.ProgressDialogListener() {
                            @Override
                            public void onCancel(Object o) {
                                // Cancelling only acts for books that are not online. Online books
                                // ignore the cancel.
                                if (!BookBrowserFragment.isOnlineBook(BookBrowserFragment.this)) {
                                    BookBrowserFragment.setBookLoading(BookBrowserFragment.this, true);
                                    SerializedEpubTaskManager.getInstance().cancelFrontTask();
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                        // Code 613 additionally sets isHighlightShown. Returning here leaves
                        // bookOpened false.
                        if (openError.code == 613) {
                            isHighlightShown = true;
                        }
                        return;
                    }
                }
                // The message records -1 when either layoutCore or its open error is null.
                setOpenFailResult(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + (layoutCore == null ? -1 : layoutCore.getOpenError() == null ? -1 : layoutCore.getOpenError().code) + "::");
                finish();
                return;
            }
            if (isDrmBook() && !book.isFineBook() && fillSerialCatalog()) {
                if (layoutCore != null) {
                    layoutCore.setCatalogStatus(((EpubBook) book).getIsCompleted());
                }
                if (book.getBookItem() != null) {
                    book.getBookItem().mBookOverStatus = ((EpubBook) book).getIsCompleted() ? 1 : 0;
                }
            }
            // These loaders' ranges are static and shared. The book opened last sets them for
            // every instance: 1 chapter each side with lookahead 4, or 5 each side with lookahead
            // 20 for non-fine DRM books.
            if (!isDrmBook() || book.isFineBook()) {
                ChapterIdeaLoader.prevRange = 1;
                ChapterIdeaLoader.nextRange = 1;
                BaseIdeaLoader.chapterOffsetBefore = 1;
                BaseIdeaLoader.chapterOffsetAfter = 1;
                BaseIdeaLoader.chapterLookahead = 4;
            } else {
                ChapterIdeaLoader.prevRange = 5;
                ChapterIdeaLoader.nextRange = 5;
                BaseIdeaLoader.chapterOffsetBefore = 5;
                BaseIdeaLoader.chapterOffsetAfter = 5;
                BaseIdeaLoader.chapterLookahead = 20;
            }
            // currentChapter is the core's current index plus one. It stays -1 until a book opens.
            currentChapter = layoutCore.getChapIndexCur() + 1;
            EnglishHelper.release();
            EnglishHelper.activate();
            refreshPageWithOptions(true, true);
            ideaManager.refreshAll(currentChapter, chapterListener);
            setBookPageIndex(book.getCurrChapIndex());
            loadCloudBookMarks();
            initTouchHandling();
            initKeyListener();
            chapPackHelper = new ReadMarkController(activity, bookView, highLighter, layoutCore, book);
            if (book instanceof BaseBook) {
                BaseBook bookFile = (BaseBook) book;
                bookFile.initChapters();
                bookFile.loadChapters(false, null);
                bookFile.checkChapterUpdate();
            }
            BookItem item = book.getBookItem();
            // bookKey becomes "0" when there is no book item. loadSerialNotifyState builds its key
            // from this value.
            bookKey = item == null ? "0" : String.valueOf(item.mBookID);
            // A cover is fetched only when there is an item, its id is non-zero and no cover file
            // exists.
            if (!(item == null || item.mBookID == 0 || FILE.isExist(item.mCoverPath))) {
                String url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookKey);
                VolleyLoader.getInstance().get(url, PATH.getCoverPathName(item.mFile), null);
            }
            if (book.getBookItem().mResourceType == 1) {
                bookShelfTask = new MagazinePanel(activity, layoutCore, book);
                // Each source is consulted only while hasResource is still false. Once true, it
                // stays true.
                if (!hasResource) {
                    hasResource = SPHelper.getInstance().getInt(String.valueOf(book.getBookItem().mResourceId), 0) != 0;
                }
                if (!hasResource) {
                    hasResource = Ebk3DownloadManager.getInstance().getDownloadedCount(book.getBookItem().mResourceId) > 0;
                }
            }
            // The guide keeps appearing until the guideNew15 flag is true.
            if (!SPHelperTemp.getInstance().getBoolean("guideNew15", false)) {
                if (guideHelper == null) {
                    guideHelper = new ReadGuideHelper();
                }
                guideHelper.showReadCenterGuide(getActivity(), "guideNew15");
            }
            galleryManager = new GalleryManager(activity, layoutCore);
            // chapterIndex counts from 1, and 0 means no jump. Example: 3 goes to
            // createPosition(2, 0, false).
            if (chapterIndex != 0) {
                layoutCore.onGotoPosition(core.createPosition(chapterIndex - 1, 0, false));
            }
            if (book.getBookItem().mBookID != 0) {
                VoiceRelationHelper.getInstance().fetchRelation(book.getBookItem().mBookID, 3, 1, mRelationListener);
            }
            // bookOpened is set only after all setup, and touch is enabled only afterward.
            // handleDrmError offers free reading only while this flag is false.
            bookOpened = true;
            if (bookView != null) {
                bookView.setTouchEnabled(true);
            }
            resumeTtsPlayback();
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading_detail");
            map.put("page_name", "电子书阅读页");
            map.put("cli_res_name", "页面曝光");
            map.put("cli_res_type", "expose");
            map.put("cli_res_id", getBookId());
            BEvent.showEvent(map, true, null);
            SensorDataUtil instance = SensorDataUtil.INSTANCE;
            instance.updateCurrentPage("reading");
            instance.readerEnterReadPage(getBookId(), getBookName(), getCid(), getCidName(), getProgress(), getBookTypeForBi(), getPageTurnForBi(), String.valueOf(activity.getStartOpenBookTime()));
            // The network chapter limit is pushed only when the new chapter count is positive.
            if (!(book == null || book.getBookItem() == null || book.getBookItem().mNewChapCount <= 0)) {
                layoutCore.setNetMaxChapterIndex(book.getBookItem().mNewChapCount);
            }
            showChapterDeleteDialog();
            SlideConfigManager.getInstance().refresh();
        }
    }

    /**
     * Returns 0 when there is no book or no book item.
     */
    private int getBookID() {
        if (book == null || book.getBookItem() == null) {
            return 0;
        }
        return book.getBookItem().mBookID;
    }

    /**
     * Returns its argument, so the assignment can be used inside a condition.
     */
    public static boolean setBookLoading(BookBrowserFragment fragment, boolean isLoading) {
        fragment.bookLoading = isLoading;
        return isLoading;
    }
}
