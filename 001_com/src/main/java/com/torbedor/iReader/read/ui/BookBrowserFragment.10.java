package com.torbedor.iReader.read.ui;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.CloudNoteManager;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.task.DrmTokenTask;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.core.serializedEpub.task.TaskListeners;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.ReaderBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.ui.chap.ChapterListPanel;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;
import com.torbedor.report.Reporter;
import com.torbedor.report.collector.ReportCollector;
import com.torbedor.report.report.ReportType;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.json.JSONObject;
import app.core.Annotation;
import app.core.BookNotes;
import app.core.EbookFileChecker;
import app.core.HttpEventListener;
import app.core.IdeaItem;
import app.core.MultiTouchHandler;
import app.core.StringUtil;
import app.core.TaskCallback;

/**
 * Reader screen fragment that receives the layout core's JNI events and token requests. The many
 * static accessors below let the anonymous callbacks and other classes read and write its private
 * state.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    public static boolean isDebugMode;
    private boolean hasPendingState;
    private boolean isCatalogLoading;
    public LayoutCore layoutCore;
    private boolean bookOpened;
    private HighLighter highLighter;
    public String bookPath;
    private boolean openCanceled;
    private Searcher searcher;
    private String pendingTag;
    private IdeaManager ideaManager;
    private IdeaEditDialog ideaDialog;
    private ReadController readController;
    private int pendingChapterIndex;
    private boolean tokenLoaded;
    private JNIDividePageCallback dividePageCallback;
    private boolean refreshBookmarksOnChange;
    private BookVideoPlayer bookPresenter;
    private ReadSearchPresenter audioView;
    private ViewHighLight viewHighLight;
    private FrameLayout contentFrame;
    private OperateManager operateManager;
    private ChapterListPanel chapPackController;
    private AbsWindow autoScrollWindow;
    private LayoutInflater layoutInflater;
    private AbsWindow popupWindow;
    public boolean feeConfirmed;
    private AbsWindow noteWindow;
    private int pageIndex;
    private String bookName;
    private float lastScrollOffset;
    private String bookId;
    private boolean isFullScreen;
    private WindowBase baseWindow;
    private ReadUiHelper readUiHelper;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private AbsWindow catalogWindow;
    private BookHighLight highLight;
    private long lastClickTime;
    public ReaderBook book;
    private MultiTouchHandler gestureHandler;
    private BookNotes mainMenu;
    private Time time = new Time();
    private boolean isAnimating = true;
    private boolean isChapFeeLoading = false;
    private int[] margins = {0, 0, 0, 0};
    /**
     * Converted from dip to pixels once, when the fragment is constructed.
     */
    private int infobarExtraHeight = Util.dipToPixel2(6);

    public interface ChapterListListener {
        void onLoaded(ListView listView, ArrayList<IdeaItem> items);

        void onRetry();
    }

    /**
     * This and the other WindowControl accessors all return the same mControl field.
     */
    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void refreshPageView(BookBrowserFragment fragment) {
        fragment.clearPendingAds();
    }

    public static void updateBookMarks(BookBrowserFragment fragment, ArrayList list) {
        fragment.uploadBookMarks(list);
    }

    /**
     * The colour is saved first, so the next new highlight uses it even when nothing is selected.
     * The flag argument is not read.
     */
    private void changeHighlightColor(int color, boolean flag) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        HighLighter lighter = highLighter;
        if (lighter != null) {
            lighter.setSelectColor(color);
        }
        BookHighLight current = highLight;
        // With a highlight selected, the change goes to the book, the core, the page and the idea
        // manager, in that order.
        if (current != null) {
            book.updateHighlightColor(current, color);
            core core1 = layoutCore;
            BookHighLight edited = highLight;
            core1.editHighlightItem(edited.id, edited.getType(), highLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.updateHighlight(highLight);
            clearSelectedHighLight();
        } else {
            // A negative id from addHighlight is reported as a note that already exists.
            if (book.addHighlight(null, color) < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
            clearSelectedHighLight();
        }
    }

    /**
     * Requests made through here are always marked as user-triggered.
     */
    private final void requestDrmToken(int bookId, int chapterId) {
        requestDrmTokenInner(bookId, chapterId, true);
    }

    public static ReadSearchPresenter setSearchPresenter(BookBrowserFragment fragment, ReadSearchPresenter audioView) {
        fragment.audioView = audioView;
        return audioView;
    }

    public static Searcher getSearcher(BookBrowserFragment fragment) {
        return fragment.searcher;
    }

    public static boolean isLoaded(BookBrowserFragment fragment) {
        // Reads hasPendingState; setLoaded writes the same field.
        return fragment.hasPendingState;
    }

    public static WindowControl controlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * Copies the selected note's summary, or the core's current selection when no note is
     * selected. Converts the text when mLanguage is set.
     */
    private void copyHighlightContent() {
        Annotation annotation = highLight;
        String summary;
        if (annotation != null) {
            summary = annotation.summary;
        } else {
            summary = layoutCore.getHighlightContent(-1, 0);
        }
        String text = ConfigMgr.getInstance().getReadConfig().mLanguage ? core.convertStrFanJian(summary, 1) : summary;
        try {
            ((ClipboardManager) getActivity().getApplicationContext().getSystemService("clipboard")).setText(text);
            APP.showToast(getResources().getString(R.string.content_copy));
        } catch (Throwable e) {
            // A clipboard failure is only logged. The selection is still cleared below.
            LOG.e(e);
        }
        clearSelectedHighLight();
    }

    /**
     * Fetches a DRM token for one chapter. A repeat of the last successful request fails at once
     * instead of fetching again.
     */
    private final void requestDrmTokenInner(int bookId, int chapterId, boolean userTriggered) {
        boolean opened = bookOpened;
        boolean failed = false;
        ZLError error = null;
        // The progress dialog only appears once the book is open. Cancelling it sets the loading
        // flag, and the failure callback below then skips error reporting.
        if (opened) {
            openCanceled = false;
            showProgressDialog(getResources().getString(R.string.opening_tip),
                    new TaskListeners.CancelListener() {
                @Override
                public void onCancel(Object o) {
                    BookBrowserFragment.setBookLoading(BookBrowserFragment.this, true);
                    super.onCancel(o);
                }
            }, null);
        }
        // Set before any early return, so the book item carries the requested ID even when this
        // request fails.
        book.getBookItem().mBookID = bookId;
        // No network: fail the open at once
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            // Every early return must hide the dialog that may have been shown above.
            hideProgressDialog();
            setOpenFail(6);
            getHandler().sendEmptyMessage(405);
            return;
        }
        // A repeated request for the same chapter (or book) counts as a failure
        if (isDrmBook()) {
            // pendingChapterIndex is only set after a successful token for that chapter. For other
            // books, tokenLoaded turns true after the first success, so any later request fails
            // here.
            if (pendingChapterIndex == chapterId) {
                failed = true;
            }
        } else {
            failed = tokenLoaded;
        }
        if (failed) {
            hideProgressDialog();
            setOpenFail(8);
            getHandler().sendEmptyMessage(405);
            // Failures are only reported when the book file passes the validity check.
            if (EbookFileChecker.isValid(bookPath)) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("book_id", String.valueOf(bookId));
                map.put("bookPath", bookPath);
                if (isDrmBook()) {
                    // DRM books report the core's last error and the others report its open error.
                    // With no layoutCore, the report has no code or message.
                    core core1 = layoutCore;
                    if (core1 != null) {
                        error = core1.getLastError();
                    }
                    map.put("serialized_epub_mark", String.valueOf(1));
                    map.put("chapter_id", String.valueOf(chapterId));
                } else {
                    core core1 = layoutCore;
                    if (core1 != null) {
                        error = core1.getOpenError();
                    }
                }
                if (error != null) {
                    map.put("scene_reason_code", String.valueOf(error.code));
                    String message = error.toString();
                    if (isDrmBook()) {
                        // Produces "getLastError=<a> ; getOpenError=<b> ; <pendingTag>". The <b>
                        // part is empty when there is no open error.
                        StringBuilder builder = new StringBuilder().append("getLastError=").append(message)
                                .append(" ; getOpenError=");
                        core core1 = layoutCore;
                        message = builder.append(core1 != null && core1.getOpenError() != null
                                ? layoutCore.getOpenError().toString() : "").append(" ; ").append(pendingTag).toString();
                    }
                    map.put("error_msg", message);
                }
                map.put("scene_reason", String.valueOf(3));
                // "0" means the book is already open and goes to the read-error report. "1" means
                // it is still opening and goes to the OPEN_BOOK report.
                map.put("isOpenBook", bookOpened ? "0" : "1");
                if (bookOpened) {
                    ReportCollector.getInstance().reportReadError(map);
                } else {
                    Reporter.report(ReportType.OPEN_BOOK, map);
                }
            }
            return;
        }
        ReportCollector.getInstance()
                .appendLog("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);
        DrmTokenTask task = new DrmTokenTask(bookId, chapterId, userTriggered);
        SerializedEpubTaskManager.getInstance().execute(task, new TaskCallback() {
            @Override
            public void onFinish(SerialTask serialTask, boolean success, Object result) {
                // The dialog is hidden before any outcome is handled.
                BookBrowserFragment.this.hideProgressDialog();
                if (success) {
                    try {
                        // On success, the chapter is recorded for the repeat check above. Then the
                        // fragment either moves to that chapter or finishes opening at it,
                        // depending on whether the book is already open.
                        if (BookBrowserFragment.canShowTts(BookBrowserFragment.this)) {
                            BookBrowserFragment.setChapterId(BookBrowserFragment.this, chapterId);
                            if (BookBrowserFragment.isBookOpened(BookBrowserFragment.this)) {
                                BookBrowserFragment.setPendingTag(BookBrowserFragment.this,
                                        "onJNIEventDRMTokenInner,chapterId=" + chapterId);
                                BookBrowserFragment.updateBookPosition(BookBrowserFragment.this, bookId, chapterId, true);
                            } else {
                                BookBrowserFragment.notifyBookOpened(BookBrowserFragment.this, chapterId);
                            }
                        } else {
                            // Without the canShowTts branch, success only sets tokenLoaded, so the
                            // next request for this book fails early.
                            BookBrowserFragment.setTokenLoaded(BookBrowserFragment.this, true);
                            BookBrowserFragment.this.getHandler().sendEmptyMessage(410);
                        }
                        return;
                    } catch (Exception e) {
                        // An exception while applying the token is handled with the same 405
                        // message as a failed fetch.
                        LOG.e(e);
                        BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
                        return;
                    }
                }
                // A failed result that is not a DrmResultInfo causes nothing beyond hiding the
                // dialog.
                if (result instanceof DrmResultInfo) {
                    DrmResultInfo info = (DrmResultInfo) result;
                    int code = info.code;
                    // Codes 20708 to 20712 inclusive go to handleDrmResult2. They are neither sent
                    // the 405 message nor reported here.
                    if (20708 <= code && 20712 >= code) {
                        BookBrowserFragment.handleDrmResult2(BookBrowserFragment.this, info);
                    } else {
                        BookBrowserFragment.reportOpenErrorFor(BookBrowserFragment.this, code, info.msg);
                        BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
                        // Nothing is reported after the user cancelled the dialog or when the file
                        // is not valid.
                        if (!BookBrowserFragment.isBookLoading(BookBrowserFragment.this)
                                && EbookFileChecker.isValid(BookBrowserFragment.this.bookPath)) {
                            int resultCode = info.code;
                            // These four codes are never reported.
                            if (resultCode != -9527 && resultCode != 20706 && resultCode != 20707 && resultCode != 20704) {
                                ArrayMap<String, String> reportMap = new ArrayMap<>();
                                reportMap.put("book_id", BookBrowserFragment.this.getBookId());
                                if (BookBrowserFragment.canShowTts(BookBrowserFragment.this)) {
                                    reportMap.put("serialized_epub_mark", String.valueOf(1));
                                    reportMap.put("chapter_id", String.valueOf(chapterId));
                                }
                                reportMap.put("bookPath", BookBrowserFragment.this.bookPath);
                                reportMap.put("scene_reason_code", String.valueOf(info.code));
                                reportMap.put("error_msg", info.msg);
                                reportMap.put("scene_reason", String.valueOf(2));
                                reportMap.put("isOpenBook",
                                        BookBrowserFragment.isBookOpened(BookBrowserFragment.this) ? "0" : "1");
                                if (BookBrowserFragment.isBookOpened(BookBrowserFragment.this)) {
                                    ReportCollector.getInstance().reportReadError(reportMap);
                                } else {
                                    Reporter.report(ReportType.OPEN_BOOK, reportMap);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only acts when the list has a footer. The loading image turns INVISIBLE, so it still takes
     * space, and the fail text turns VISIBLE.
     */
    private void showListFooterFail(ListView listView, View footerView, ChapterListListener listener) {
        if (listView.getFooterViewsCount() > 0) {
            footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(4);
            TextView failText = (TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt);
            failText.setVisibility(0);
            failText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChapterListListener retryListener = listener;
                    // Without a listener, a tap hides the whole footer (GONE) instead of retrying.
                    if (retryListener != null) {
                        retryListener.onRetry();
                    } else {
                        footerView.setVisibility(8);
                    }
                }
            });
        }
    }

    public static BookVideoPlayer setBookPresenter(BookBrowserFragment fragment, BookVideoPlayer presenter) {
        fragment.bookPresenter = presenter;
        return presenter;
    }

    public static WindowControl getControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static boolean setLoaded(BookBrowserFragment fragment, boolean loaded) {
        fragment.hasPendingState = loaded;
        return loaded;
    }

    public static MultiTouchHandler getMultiTouchHandlerRef(BookBrowserFragment fragment) {
        return fragment.gestureHandler;
    }

    private void deleteHighlight() {
        BookHighLight current = highLight;
        if (current != null) {
            book.addLocalIdea(current);
            if (highLight != null) {
                // The cloud note key joins the book identifier with the highlight's start and end
                // positions. The local cloud delete is skipped when the book has no identifier.
                String bookIdentifier = CloudUtil.getBookIdentifier(book.getBookItem());
                if (!StringUtil.isEmpty(bookIdentifier)) {
                    String ideaIdentifier = CloudUtil.concatThree(bookIdentifier, highLight.positionS, highLight.positionE);
                    ArrayList<String> ideaIdentifierList = new ArrayList<>();
                    ideaIdentifierList.add(ideaIdentifier);
                    CloudNoteManager.getInstance().deleteNotesLocal(2, bookIdentifier, ideaIdentifierList);
                }
                highLight = null;
            }
        } else {
            book.release();
        }
        clearSelectedHighLight();
    }

    /**
     * The callback always gets the new page. Bookmarks are refreshed only when
     * refreshBookmarksOnChange is set.
     */
    private final void onDividePageChange(int page) {
        JNIDividePageCallback callback = dividePageCallback;
        if (callback != null) {
            callback.onChange(page);
        }
        if (refreshBookmarksOnChange) {
            refreshBookmarks();
        }
    }

    /**
     * Both the cache check and the network reply write gestureHandler, so whichever is handled
     * last wins.
     */
    private void loadBookRecommend() {
        PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(String s, Object... objects) {
                boolean result = false;
                if (!TextUtils.isEmpty(s)) {
                    try {
                        final JSONObject json = new JSONObject(s);
                        // A cached response counts as usable only when its code is 0 and the body
                        // parses to a non-null object.
                        if (json.optInt("code") == 0) {
                            gestureHandler = JSON.parseObject(json.optString("body"), MultiTouchHandler.class);
                            result = gestureHandler != null;
                        }
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                }

                return result;
            }
        };

        PluginRely.getUrlString(true, URL.appendURLParam(URL.URL_BOOK_RECOMMEND + getBookId()), new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventId, T Param, Object... objects) {
                // Only event 5 is handled. A non-zero code or a parse error sets gestureHandler to
                // null instead of keeping an older value.
                if (eventId == 5) {
                    try {
                        final String json = (String) Param;
                        final JSONObject data = new JSONObject(json);
                        if (data.optInt("code") == 0) {
                            gestureHandler = JSON.parseObject(data.optString("body"), MultiTouchHandler.class);
                        } else {
                            gestureHandler = null;
                        }
                    } catch (Throwable e) {
                        gestureHandler = null;
                        LOG.e(e);
                    }
                }
            }
        }, cacheListener);
    }

    public static int setChapterId(BookBrowserFragment fragment, int id) {
        fragment.pendingChapterIndex = id;
        return id;
    }

    public static void showQuickReadWindowOf(BookBrowserFragment fragment) {
        fragment.showQuickReadWindow();
    }

    public static WindowControl obtainWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static MultiTouchHandler setMultiTouchHandlerRef(BookBrowserFragment fragment, MultiTouchHandler handler) {
        fragment.gestureHandler = handler;
        return handler;
    }

    /**
     * With nothing selected, a highlight is first created in the saved colour, and its id is kept
     * in lastClickTime. In both cases the record is reloaded from the database by id before the
     * dialog opens.
     */
    private void showIdeaDialog() {
        Annotation annotation = highLight;
        long id;
        if (annotation == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            id = book.addHighlight(null, color);
            lastClickTime = id;
        } else {
            id = annotation.id;
        }
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(id);
        boolean hasBookId = true;
        exitHighlightMode(true);
        Annotation saved = highLight;
        // Returns without a dialog when the database has no record and the new id was not
        // positive.
        if (saved == null && lastClickTime <= 0L) {
            APP.showToast(R.string.add_bookNote_isExist);
            return;
        }
        String remark = saved.remark;
        String summary = saved.summary;
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
            summary = core.convertStrFanJian(summary, 1);
        }
        boolean remarkEmpty = TextUtils.isEmpty(remark);
        BookHighLight current;
        boolean isPrivate;
        // A note that already has a remark keeps its own privacy setting. A new or empty note
        // takes the config default.
        if (!remarkEmpty && (current = highLight) != null) {
            isPrivate = current.isPrivate();
        } else {
            isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
        }
        ReaderBook currentBook = book;
        Bundle bundle = IdeaEditDialog.buildArguments(summary, remark, isPrivate,
                currentBook == null || currentBook.getBookItem() == null || book.getBookItem().mBookID <= 0 ? false : hasBookId);
        putBookInfoToBundle(bundle);
        boolean ideaPrivate = isPrivate;
        (ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSubmitListener() {
            @Override
            public void onSubmit(String content, String summaryText, boolean forSelf) {
                // The submit path also gets the remark and privacy the dialog opened with,
                // alongside the new values.
                BookBrowserFragment.applyDisplayOptions(BookBrowserFragment.this, content, forSelf, remark, ideaPrivate, remarkEmpty);
                BookBrowserFragment.saveNoteContent(BookBrowserFragment.this, content, summaryText, forSelf);
            }
        }, bundle)).show();
    }

    /**
     * Does nothing when layoutCore is null. Unsupported fonts are only checked for EPUB books, and
     * the callback's onEnd always runs last.
     */
    private final void onDividePageEnd() {
        UICore uiCore = layoutCore;
        if (uiCore == null) {
            return;
        }
        uiCore.onRefreshInfobar();
        if (book.isEpub()) {
            String[] unSupportFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupportFonts);
            if (unSupportFonts != null) {
                for (int i = 0; i < unSupportFonts.length; i++) {
                    LOG.E("LOG", "unsp font:" + unSupportFonts[i]);
                }
            }
            showLostFontsTip(unSupportFonts);
        }
        JNIDividePageCallback callback = dividePageCallback;
        if (callback != null) {
            callback.onEnd();
        }
    }

    public static void notifyBookOpened(BookBrowserFragment fragment, int chapterIndex) {
        fragment.onBookOpened(chapterIndex);
    }

    public static void callInitTouchHandling(BookBrowserFragment fragment) {
        fragment.initTouchHandling();
    }

    public static WindowControl fetchWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static boolean isPendingOpen(BookBrowserFragment fragment) {
        return fragment.isCatalogLoading;
    }

    /**
     * Builds a form-style body in which chap is always 0, then posts it as UTF-8. Java always
     * supports UTF-8, so the catch only logs.
     */
    private void sendFindError(int type, String message) {
        String mName = book.getBookItem().mName;
        StringBuffer buffer = new StringBuffer().append("time=" + System.currentTimeMillis())
                .append("&user=" + Account.getInstance().getUserName()).append("&book=" + mName)
                .append("&bookid=" + book.getBookItem().mBookID).append("&chap=0").append("&type=" + type)
                .append("&message=" + message);
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel channel, int eventType, Object data) {
                // Event 0 shows the failure toast. Event 5 counts as success when the reply
                // contains "ok" in any case. Other events are ignored.
                if (eventType != 0) {
                    if (eventType == 5) {
                        if (((String) data).toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                    }
                } else {
                    APP.showToast(R.string.feedback_false);
                }
            }
        });
        try {
            client.postData(URL.appendURLParam(URL.URL_FIND_ERROR), buffer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }
        // The selection is cleared as soon as postData returns, without waiting for the reply.
        clearSelectedHighLight();
    }

    private final void onDividePageStart() {
        JNIDividePageCallback callback = dividePageCallback;
        if (callback != null) {
            callback.onStart();
        }
    }

    private void resetMultiWindowMode() {
        WindowControl mControl = this.mControl;
        // Only reapplies multi-window layout when a window is showing.
        if (mControl != null && mControl.hasShowWindow()) {
            this.mControl.resetByMultiWindow(isImmersiveReading());
            this.mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    public static boolean isBookOpened(BookBrowserFragment fragment) {
        return fragment.bookOpened;
    }

    public static boolean setTokenLoaded(BookBrowserFragment fragment, boolean loaded) {
        fragment.tokenLoaded = loaded;
        return loaded;
    }

    public static BookNotes getPageTurner(BookBrowserFragment fragment) {
        return fragment.mainMenu;
    }

    public static WindowControl accessWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static boolean setPendingOpen(BookBrowserFragment fragment, boolean pending) {
        fragment.isCatalogLoading = pending;
        return pending;
    }

    private void addDefaultHighlight() {
        // Does nothing while a highlight is selected. Otherwise it adds one in the saved colour
        // and clears the selection.
        if (highLight == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            if (book.addHighlight(null, color) < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
            clearSelectedHighLight();
        }
    }

    private void closeMenuWindow() {
        BookVideoPlayer presenter = bookPresenter;
        // Forwards the change only while video is visible.
        if (presenter != null && presenter.isVideoVisible()) {
            bookPresenter.onConfigurationChanged();
        }
    }

    public static void notifyDividePageEnd(BookBrowserFragment fragment) {
        fragment.refreshBookOpened();
    }

    public static void onPageLoadFinished(BookBrowserFragment fragment) {
        fragment.applyReadConfig();
    }

    public static BookNotes setPageTurner(BookBrowserFragment fragment, BookNotes notes) {
        fragment.mainMenu = notes;
        return notes;
    }

    public static WindowControl readWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void refreshIdeaDialog(BookBrowserFragment fragment) {
        fragment.showReadSearchWindow();
    }
}
