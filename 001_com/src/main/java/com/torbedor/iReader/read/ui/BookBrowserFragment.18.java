package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.collection.ArrayMap;
import androidx.core.view.MotionEventCompat;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataPage;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3FeeManager;
import com.torbedor.iReader.english.EnglishManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.NormeZaBook;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsManager;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import app.core.StringUtil;
import app.core.CommonWindowManager;
import app.core.ReadSessionManager;
import app.core.ICloseIconClickListener;
import app.core.IdeaItem;

/**
 * Reading screen that holds the open book and its layout core. book and layoutCore may be null
 * before a book is opened, so most methods check them first.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    private boolean updateNotifyOn;
    public LayoutCore layoutCore;
    private AbsWindow ideaWindow;
    private boolean feeFromReadMenu;
    private boolean ideaBottomMode;
    private int bottomViewOffset;
    private CommonWindow commonWindow;
    private TtsManager ttsController;
    private IdeaManager ideaManager;
    private WindowWebView webWindow;
    private BrowserHelper browserHelper;
    private BrowserController browserController;
    private int ideaPageIndex;
    public BookView bookView;
    private Activity_BookBrowser_TXT activity;
    private ViewHighLight viewHighLight;
    private boolean isDestroyed;
    public boolean feeConfirmed;
    private boolean readFlag;
    private ChapterLoader chapterLoader;
    private BookHighLight bookHighLight;
    public AbsBook book;
    private GuideHelper guideHelper;
    private boolean isAudioPlaying;
    private String extraInfo;
    private String bookIdString;
    private boolean ideaListShown = false;
    private int ideaIndex = -1;
    private boolean isAnimating2 = false;

    public interface ChapterListListener {
        void onDataLoaded(ListView listView, ArrayList<IdeaItem> items);

        void onLoadMore();
    }

    public void showPluginUpdateDialog() {
        APP.showDialog_custom(getString(R.string.ask_tital), getString(R.string.dict_dlg_has_update_message), R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                // Button 11 starts the dictionary plugin and button 1 does nothing.
                switch (which) {
                    case 1:
                        break;
                    case 11:
                        Plugin.startPluginDICT(getActivity());
                        break;
                }
            }
        }, true, null);
    }

    public boolean isBookReady() {
        return book != null && book.isFineBook();
    }

    public void showPushPermissionDialog() {
        AlertDialogController controller = new AlertDialogController();
        String message = getString(R.string.warn_push_permission);
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                // Button 12 only reports the cancel click and returns before the activity check,
                // so the report is sent even after detach.
                if (which == 12) {
                    if (book != null && book.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", book.getBookItem().mName);
                        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        map.put("cli_res_type", "cancel");
                        map.put("block_type", "window");
                        map.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                // Button 11 opens settings for a result with request code 36866 and then reports
                // the click.
                if (which == 11) {
                    Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                    getActivity().startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    if (book != null && book.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", book.getBookItem().mName);
                        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        map.put("cli_res_type", "set");
                        map.put("block_type", "window");
                        map.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                }
            }
        });
        controller.showDialog(getActivity(), message, "", getString(R.string.op_no),
                getString(R.string.op_go_to_settings), true, true);
        // The exposure event is sent as soon as the dialog is shown. All three events need a book
        // item.
        if (book != null && book.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
            map.put("block_id", "");
            map.put("block_pos", "");
            PluginRely.showEvent(map, true, null);
        }
    }

    public void toggleUpdateNotify() {
        // Without a book id no request is sent.
        if (StringUtil.isEmpty(bookIdString)) {
            return;
        }
        // asks the server to switch the update notification to the opposite state
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookIdString + "&set=" + (!updateNotifyOn ? 1 : 0);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object data, Object... params) {
                String result = String.valueOf(data);
                // Event 0 reports no network and event 5 carries the response. All other events
                // are ignored.
                if (event != 0) {
                    if (event == 5) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.optInt("code") == 0) {
                                JSONObject body = json.optJSONObject("body");
                                if (body != null) {
                                    // The state returned by the server is stored, not the
                                    // requested one, and the toast reports the stored state. If
                                    // body is missing, the toast shows the previous state.
                                    BookBrowserFragment.setPendingOpen(BookBrowserFragment.this, body.optBoolean("state"));
                                    CartoonHelper.setUpdateNotify(BookBrowserFragment.getBookName2(BookBrowserFragment.this),
                                            BookBrowserFragment.isPendingOpen(BookBrowserFragment.this));
                                    if (book != null && book.getBookItem() != null) {
                                        BookBrowserFragment.reportUpdateNoticeEvent(BookBrowserFragment.getBookName2(BookBrowserFragment.this),
                                                book.getBookItem().mName,
                                                BookBrowserFragment.isPendingOpen(BookBrowserFragment.this));
                                    }
                                }
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(BookBrowserFragment.isPendingOpen(BookBrowserFragment.this)
                                                ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                    }
                                });
                            } else {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    APP.showToast(R.string.toast_update_notify_failed);
                                }
                            });
                        }
                    }
                } else {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            APP.showToast(R.string.open_book_drm_no_net);
                        }
                    });
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    public ChapterItem getNextChapterItem() {
        List<ChapterItem> items = book.getChapters(false);
        if (null != items && items.size() > 0) {
            // A current chapter id of -1 returns the first chapter. A null or empty chapter list
            // returns null. book must be non-null.
            if (getCurChapterItemId() == -1) {
                return items.get(0);
            } else {
                for (ChapterItem item : items) {
                    if (getCurChapterItemId() == item.getId() + 1) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public void hideNavigationBarIfNoWindow() {
        // The navigation bar is closed only when none of these four windows is showing.
        if (mControl != null && !mControl.isShowing(900000001) && !mControl.isShowing(900000000) && !mControl.isShowing(800000000) && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    public void showBuyChapterPage(int submitNum) {
        showBuyChapterPage(submitNum, null);
    }

    public void loadIdeaList(ListView listView, TextView countView, final boolean isCloudOrLocal, final int type, final int chapterId,
            final int pageIndex, final String orderBy, final boolean refresh, final View footView) {
        ideaListShown = true;
        final ListLoadListener loadListener = new ListLoadListener(listView, countView, getResources(), footView, isCloudOrLocal);
        addIdeaRecord(isCloudOrLocal, type, chapterId, pageIndex, orderBy, loadListener);
        loadListener.setUpdateListener(new ChapterListListener() {
            @Override
            public void onDataLoaded(ListView view, ArrayList<IdeaItem> items) {
                BookBrowserFragment.refreshListView(BookBrowserFragment.this, view, refresh);
            }

            @Override
            public void onLoadMore() {
                BookBrowserFragment.nextIdeaPage(BookBrowserFragment.this);
                // Shows the loading image and hides the failure text before the next page is
                // requested.
                footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                footView.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                BookBrowserFragment.dispatchReadAction(BookBrowserFragment.this, isCloudOrLocal, type, chapterId, pageIndex, orderBy, loadListener);
            }
        });
    }

    public void showBuyChapterPage(int submitNum, String buyFrom) {
        // A net type of -1 stops the purchase before any activity is started.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        int bookId = layoutCore.getBookProperty().getBookId();
        String feeUrl;
        if (!isDrmBook()) {
            int chapIndex = core.getPositionChapIndex(layoutCore.getPosition()) + 1;
            String chapDir = PATH.getChapDir();
            if (!new File(chapDir).exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // find the first missing chapter after the current one
            for (; book.getChapterCount() > chapIndex; chapIndex++) {
                String chapPathName = PATH.getChapPathName(bookId, chapIndex);
                LOG.I("LOG", "bookID:" + bookId + " chapID:" + chapIndex);
                // A chapter counts as missing only when layoutCore flags it and its file is also
                // absent from the chapter directory.
                if (layoutCore.isMissingChap(chapIndex) && !new File(chapPathName).exists()) {
                    break;
                }
            }
            // cid is one-based. With the current chapter at index 4 the scan starts at 5, and if 7
            // is the first missing chapter, cid is 8. If no chapter is missing, chapIndex ends at
            // getChapterCount().
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (chapIndex + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy="
                    + submitNum;
        } else {
            int chapIndex = book.getCurrChapIndex() + 1;
            if (layoutCore.isHtmlFeePageCur()) {
                chapIndex = book.getCurrChapIndex() + 1;
            }
            // Here chapIndex is already one-based and isFeeChapter receives the zero-based index.
            // With the current chapter at index 4 and the first fee chapter at index 6, the loop
            // stops at 7 and 7 is sent as cid. This branch casts book to NormeZaBook.
            for (; book.getChapterCount() > chapIndex && !((NormeZaBook) book).isFeeChapter(chapIndex - 1); chapIndex++) {}
            feeFromReadMenu = true;
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + chapIndex + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + submitNum;
        }
        SensorDataPage currentPage = SensorDataUtil.INSTANCE.getCurrentPage();
        // buyFrom is concatenated as given, so null becomes the text "null". If UTF-8 encoding
        // fails, the page values are appended unencoded.
        try {
            feeUrl = Util.pinUrlParam(feeUrl,
                    "book_buy_from=" + buyFrom + "&from_page=" + URLEncoder.encode(currentPage.getPage(), "UTF-8")
                    + "&from_page_type=" + URLEncoder.encode(currentPage.getPageType(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            feeUrl = Util.pinUrlParam(feeUrl,
                    "book_buy_from=" + buyFrom + "&from_page=" + currentPage.getPage() + "&from_page_type="
                    + currentPage.getPageType());
        }
        // The reorder callback is registered before the fee activity starts. Its result comes back
        // under request code 4096.
        CommonWindowManager.getInstance().setIJSReOrderCallbk(reOrderCallback);
        intent.putExtra("feeUrl", feeUrl);
        startActivityForResult(intent, 4096);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading_detail");
        map.put("page_name", "\u7535\u5b50\u4e66\u9605\u8bfb\u9875");
        map.put("cli_res_name", "\u70b9\u51fb\u8d2d\u4e70");
        map.put("cli_res_type", "purchase");
        map.put("cli_res_id", getBookId());
        BEvent.clickEvent(map, true, null);
    }

    public void reloadFeeHtmlPage(final int index) {
        //index == -1 表示重新加载当前页，index == -2 表示加载全部 ， 其他加载对应页
        if (book.isFineBook())
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (layoutCore == null)
                    return ;
                // Index -2 leaves chaps null. Any other index except -1 is one-based and is turned
                // into a zero-based chapter index. The page is refreshed only when reloadFeeHtml
                // returns true.
                int[] chaps = null;
                if (index == -1) {
                    chaps = new int[]{book.getCurrChapIndex()};
                } else if (index == -2) {
                    //全部加载
                } else {
                    chaps = new int[]{index - 1};
                }
                if (layoutCore.reloadFeeHtml(chaps)) {
                    layoutCore.onRefreshPage(true);
                }
            }
        });

    }

    public void showWebWindow(String url) {
        commonWindow = new CommonWindow(getActivity());
        commonWindow.setSize(3);
        commonWindow.setAnimationListener(windowStateListener);
        commonWindow.setIClickCloseIconListener(new ICloseIconClickListener() {
            @Override
            public void onCloseClick() {
                CommonWindowManager.getInstance().unregisterWindow(4, BookBrowserFragment.getCommonWindow(BookBrowserFragment.this));
            }
        });
        webWindow = commonWindow.getWebView();
        webWindow.setmIWbViewProgListener(webViewCallback);

        webWindow.loadUrl(url);

        CommonWindowManager.getInstance().setIJSBkrdMazineCallBack(jsBridgeListener);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The window is added hidden and registered under key 4. Its close icon unregisters the
        // same window from that key. Each call builds a new window and replaces commonWindow and
        // webWindow.
        commonWindow.setVisibility(View.GONE);
        getActivity().addContentView(commonWindow, lp);
        CommonWindowManager.getInstance().registerWindow(4, commonWindow);
    }

    public void updateBookViewLayout(boolean isUpdateBookView) {
        // False resets the scroll. True only requests a layout, and only when bookView exists.
        if (!isUpdateBookView) resetBookScroll();
        else if (bookView != null) {
            bookView.requestLayout();
        }
    }

    public void refreshPageNow() {
        // Cancels the delayed refresh and clears its flag before refreshing at once, so the same
        // page is not refreshed a second time by the delayed runnable.
        getHandler().removeCallbacks(refreshRunnable);
        hasIdeaPanel = false;
        if (layoutCore == null) {
            return;
        }
        layoutCore.onRefreshPage(true);
    }

    public void adjustBottomViewOffset(View view) {
        if (view != null && view.findViewById(android.R.id.content) != null) {
            if (ideaWindow != null && ideaWindow.getBottomView() != null && ideaBottomMode) {
                // remember the initial gap between the window bottom and its bottom view
                if (bottomViewOffset == 0) {
                    // The gap is measured once, on the first call that has a bottom view in bottom
                    // mode, and then kept. For example, a window bottom of 1920 and a bottom view
                    // ending at 1800 store 120. If the window bottom later becomes 1700, the
                    // target is 1580 and the view moves by -220. A measured gap of zero is taken
                    // again on every call.
                    bottomViewOffset = ideaWindow.getBottom() - ideaWindow.getBottomView().getBottom();
                }
                int bottom = ideaWindow.getBottomView().getBottom();
                int targetBottom = ideaWindow.getBottom() - bottomViewOffset;
                ideaWindow.getBottomView().offsetTopAndBottom(targetBottom - bottom);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isActivityAlive()) {
                activity.restScreenOn();
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mControl.isShowing(900000001)) {

                // Back while window 900000001 is showing closes and releases the chapter loader
                // instead of leaving the reader. Without a loader the key falls through.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (chapterLoader != null) {
                        chapterLoader.dismiss();
                        chapterLoader.release();
                        return true;
                    }
                }

            }
        }
        // In immersive reading, Back closes window 900000000 and finishes the reader 100 ms later.
        // The key is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersiveReading() &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dissmiss(900000000);

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }

        // While the guide is showing, every key is consumed. Back dismisses the guide and all
        // other keys are swallowed. ttsController must be non-null for keys other than Back.
        if (guideHelper != null && guideHelper.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.guideHelper.dismiss();
                return true;
            } else if (ttsController.hasTtsPlay() &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                            || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            } else if (this.guideHelper != null && this.guideHelper.isShowing()) {
                return true;
            }
        }

        // mControl gets the remaining keys before the base class. It is dereferenced here without
        // a null check.
        if (mControl.dispathKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private float downY;
    private float brightnessValue;
    private boolean isBound;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downY = ev.getY();
                brightnessValue = ev.getX();
                // Records whether TTS was playing at touch down. CANCEL then resumes only a
                // playback that was running when this gesture began and is now paused.
                isBound = ttsController.isTtsStatus(TTSStatus.Play);
                if (isActivityAlive()) {
                    activity.restScreenOn();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                ev.getX();
                PluginRely.getDisplayWidth();
                break;
            case MotionEvent.ACTION_MOVE:
                ev.getX();
                ev.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isBound) {
                    if (ttsController.isTtsStatus(TTSStatus.Pause)) {
                        ttsController.resumeTts();
                    }
                }
                break;
            default:
                break;
        }

        // If message 8000 is still queued at finger-up, it is removed and the selected highlight
        // is cleared.
        if (ev.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler().hasMessages(8000)) {
            getHandler().removeMessages(8000);
            clearSelectedHighLight();
        }
        if (viewHighLight != null && viewHighLight.isSelecting()) {
            viewHighLight.onTouchEvent(ev);
        }

        // While isAnimating2 is set, masked actions 5 and 6 (ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP) are consumed, so a second finger never reaches the child views.
        boolean value = isAnimating2
                && (MotionEventCompat.getActionMasked(ev) == 5
                || MotionEventCompat.getActionMasked(ev) == 6);
        return value ? true : super.dispatchTouchEvent(ev);
    }

    public void scheduleRefreshPage() {
        // hasIdeaPanel marks a refresh as already scheduled, so calls made within the 200 ms delay
        // merge into a single refresh.
        if (hasIdeaPanel) {
            return;
        }

        hasIdeaPanel = true;
        getHandler().removeCallbacks(refreshRunnable);
        getHandler().postDelayed(refreshRunnable, 200);
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (layoutCore == null)
                return;
            layoutCore.onRefreshPage(true);

            // The pending flag is cleared only after a refresh has run. If layoutCore is null the
            // flag stays set, and scheduleRefreshPage then does nothing until refreshPageNow
            // resets it.
            hasIdeaPanel = false;
        }
    };
    public boolean hasIdeaPanel = false;

    @Override
    public void finish() {
        try {
            if (ttsController != null) {
                ttsController.unregisterNetReceiver();
            }
            // The TTS network receiver is unregistered before this early return, so it is released
            // even when no book is open and no audio plays. In that case the session is not ended
            // and the reader does not exit.
            if (layoutCore != null && !layoutCore.isBookOpened() && !isAudioPlaying) {
                return;
            }
            if (checkCacheBeforeExit())
                return;
            ReadSessionManager.getInstance().endSession();
            // A new book is cleaned up only once isDestroyed is set. Its shelf record is deleted
            // when no fee was confirmed, the fee-success flag is not set, and no download is
            // running for its file.
            boolean isNewBook = isDestroyed && book != null && book.isNewBook();

            BookItem tmpBook = book == null ? null : book.getBookItem();
            // Falls back to this fragment's hash code as the download key, so the lookup still has
            // a key without a book item.
            String filePath = tmpBook == null ? String.valueOf(this.hashCode()) : tmpBook.mFile;
            boolean isDownLoading = Ebk3DownloadManager.getInstance().isDownloading(filePath);
            if (isNewBook && !feeConfirmed) {
                // The fee-success flag is consumed here. It is reset, and the book record is kept
                // this one time.
                if (Ebk3FeeManager.getInstance().getFeeSuccess()) {
                    Ebk3FeeManager.getInstance().setFeeSuccess(false);
                } else {
                    if (!isDownLoading) {
                        BookItem deleteTmp = tmpBook == null ? null : DBAdapter.getInstance().queryBookIDWithoutPath(tmpBook.mBookID, tmpBook.mFile);
                        if (deleteTmp != null) {
                            DBAdapter.getInstance().deleteBook(deleteTmp.mID);
                        }
                    }
                }
            }
            if (BookBrowserPresenter.readOrderCache != null) {
                BookBrowserPresenter.readOrderCache.clear();
            }

            exitReader();
        } catch (Exception e) {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    public void clearHighlightsAndRefresh() {
        Runnable clearHighlightsRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (layoutCore != null) {
                        layoutCore.deleteHighlightItemByType(101);
                        layoutCore.deleteHighlightItemByType(102);
                        layoutCore.deleteHighlightItemByType(104);
                        EnglishManager.release();
                        EnglishManager.activate();
                        BookBrowserFragment.setStatusBarVisible(BookBrowserFragment.this, true);
                    }

                }
            }
        };
        // Runs 200 ms later on bookView if present, otherwise on the fragment handler. The
        // runnable checks the activity and layoutCore again because either may be gone by then.
        if (bookView != null) {
            bookView.postDelayed(clearHighlightsRunnable, 200);
        } else {
            getHandler().postDelayed(clearHighlightsRunnable, 200);
        }

    }

    public String getAuthor() {
        String author = "";
        if (book != null && book.getBookItem() != null) {
            // Empty when there is no book item. A null author becomes the text "null".
            author = String.valueOf(book.getBookItem().mAuthor);
        }
        return author;
    }

}
