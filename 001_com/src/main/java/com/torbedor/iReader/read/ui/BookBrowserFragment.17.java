package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.WebEntrance;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.Book;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReaderPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.read.edu.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import app.core.BaseBook;
import app.core.BasePlugin;
import app.core.IdeaItem;
import app.core.PushHelper;
import app.core.StatusBarHelper;
import app.core.StringUtil;

/**
 * Reader fragment. It drives LayoutCore and Book, and answers epub font switches, JNI events and
 * token loads.
 */
public class BookBrowserFragment extends BaseFragment<ReaderPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, IWatched {
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    public Book book;

    /**
     * Key names for values passed in and out of this fragment.
     */
    public class ExtraKeys {
        public static final String BEFORE_CLOSE = "before_close";
        public static final String LOCATION = "location";
        public static final String DATA = "data";
        public static final String CALLBACK = "callback";
    }

    /**
     * Receives a ready idea list together with its ListView, and a reset signal.
     */
    public interface IdeaListCallback {
        void onListReady(ListView listView, ArrayList<IdeaItem> items);

        void onReset();
    }

    private GuideHelper guideHelper;//新手界面帮助类
    private long lastClickTime;
    private BookVideoPlayer bookPresenter;
    private int viewWidth = -1, viewHeight = -1;

    @SuppressWarnings("deprecation")
    private Time time = new Time();

    private String bookName2;

    private String bookKey;

    private boolean isLoadingBook;

    private boolean hasPendingState;

    private BookHighLight highLight;

    private HighLighter highLighter;

    private boolean isAudioPlaying;

    private boolean isNightMode;

    private boolean dialogShown2;

    // 配置改变回调
    public static class ConfigChangeObserver implements IdeaManager.IdeaChangeListener {
        /**
         * Held weakly, so a registered listener does not keep a closed fragment alive.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean all, ArrayList<Integer> list) {
            // Returns early when the fragment is gone or has no layout core.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            // The all flag is not read. Only a list that contains the pending chapter index
            // triggers a refresh.
            if (!list.contains(BookBrowserFragment.getPendingChapterIndex(fragmentRef.get())))
                return;
            // The config is applied before the refresh is scheduled, so the redrawn page uses it.
            fragmentRef.get().layoutCore.applyConfigChange();
            fragmentRef.get().scheduleRefreshPage();
        }
    }

    /**
     * Cancels a chapter download. The tag passed to onCancel must be the String the download was
     * started with.
     */
    public class ChapterDownloadCancelListener implements APP.OnCancelListener {
        @Override
        public void onCancel(Object tag) {
            ChapDownloadManager.getInstance().cancelDownload((String) tag);
            LayoutCore core = BookBrowserFragment.this.layoutCore;
            if (core != null) {
                // Auto scroll stops before the core is told that the chapter download ended
                // without success.
                core.onStopAutoScroll();
                BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
            }
        }
    }

    /**
     * Cancelling the book open sets close state 2 before the activity finishes.
     */
    public class OpenBookCancelListener implements APP.OnCancelListener {
        @Override
        public void onCancel(Object tag) {
            BookBrowserFragment.setCloseState(BookBrowserFragment.this, 2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    /**
     * Sends key events to the layout core. The return value tells whether the key was consumed.
     */
    public class ReadViewKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            BookBrowserFragment fragment = BookBrowserFragment.this;
            if (fragment.layoutCore == null)
                return false;
            // volume keys are left to the window that is showing
            if (BookBrowserFragment.getKeyControl(fragment) != null
                    && BookBrowserFragment.getKeyWindowControl(BookBrowserFragment.this).hasShowWindow()
                    && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
                return false;
            int jniKeyEventCode = Util.getJNIKeyEventCode(event);
            int jniKeyEventAction = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.layoutCore.onKey(jniKeyEventCode, jniKeyEventAction);
        }
    }

    /**
     * Toggles the read menu. It does nothing until the book is open, or while the guide shows. If
     * the menu can be closed it is closed and nothing else runs. If it can't be opened, it opens
     * only after window 900000004 is dismissed, and stops when that window isn't showing.
     */
    public void toggleReadMenu() {
        if (layoutCore == null || !layoutCore.isBookOpened())
            return;
        if (guideHelper != null && guideHelper.isGuideShowing())
            return;
        dismissPendingDialog();
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        } else if (!mControl.canOpenMenu()) {
            if (!mControl.isShowing(900000004))
                return;
            mControl.dissmiss(900000004);
        }
        SystemBarUtil.openNavigationBar(getActivity());
        // handle immersive reading
        final boolean isImmersiveReading = isImmersiveReading();
        // The task waits 100 ms in immersive reading and 0 ms otherwise. Window state can change
        // during the wait, so the open/close checks are repeated inside the task.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Repeats the outer checks, because the menu may have been opened or closed while
                // the task waited.
                if (BookBrowserFragment.getWindowControl(BookBrowserFragment.this) == null)
                    return;
                if (BookBrowserFragment.getControl(BookBrowserFragment.this).canCloseMenu()) {
                    BookBrowserFragment.getWindowControl11(BookBrowserFragment.this).dissmiss(900000000);
                    return;
                } else if (!BookBrowserFragment.getMenuControl(BookBrowserFragment.this).canOpenMenu()) {
                    if (!BookBrowserFragment.getWindowControl2(BookBrowserFragment.this).isShowing(900000004))
                        return;
                    BookBrowserFragment.getPopupControl(BookBrowserFragment.this).dissmiss(900000004);
                }

                // A new menu bar is built on every open, so every listener must be attached again
                // each time.
                ReadMenu_Bar readMenuBar = new ReadMenu_Bar(getActivity(), book.getBookItem().mBookID,
                        layoutCore != null && layoutCore.isCurtPageSupportWriteIdea(),
                        book instanceof BaseBook && ((BaseBook) book).showsExtraMenu());
                BookBrowserFragment.setReadMenuBar(BookBrowserFragment.this, readMenuBar);
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setListenerStyleItem(themeSelectListener);
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setListenerBright(brightnessListener);
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setListenerCheck(twoPageCheckListener);
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setListenerSetting(settingListener);
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setItemClickListener(menuItemSelectListener);
                String curFontFamily = configChanger.getRenderConfig().getFontFamily();
                // A null or empty font family is shown as the system default label.
                if (curFontFamily == null || curFontFamily.equals(""))
                    curFontFamily = "系统默认";
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setCurrentFontNameSize(curFontFamily,
                        configChanger.getRenderConfig().getFontSize());
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isImmersive = isImmersiveReading;
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setAddBkVisible(
                        !BookBrowserFragment.isRefreshing(BookBrowserFragment.this) && BookBrowserFragment.checkFlipState(BookBrowserFragment.this));
                // mUseTheme must be non-null here. The night theme flag is true only when the
                // theme name starts with "theme_bg_yejian".
                BookBrowserFragment.setYejianTheme(BookBrowserFragment.this, ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian"));
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setNightCheck(BookBrowserFragment.isNightModeOn(BookBrowserFragment.this));
                BookBrowserFragment.applyReadMenuBarStyle(BookBrowserFragment.this, BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this));
                LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                // When the config hides the system bar, it is turned on while the menu shows and
                // the bar is padded by MENU_HEAD_HEI. onClosed hides it again under the same
                // config check.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(BookBrowserFragment.getHostActivity(BookBrowserFragment.this), true);
                    BookBrowserFragment.getActivity2(BookBrowserFragment.this).showSystemStatusBar();
                    BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                    StatusBarHelper.setStatusBarEnabled(getActivity(), true);
                }
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setMenus(IMenu.initReadMenu());
                // The page text is read once, when the menu is built. The idea editor at tag 20
                // uses this text even if the page changes while the menu stays open.
                String pageContent = layoutCore != null ? layoutCore.getPageContent() : "";
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The button tag must be an Integer, or the cast throws. 20 opens the idea
                        // editor and 19 refreshes the layout; other tags are ignored.
                        int tag = (Integer) v.getTag();
                        if (tag == 20) {
                            if (layoutCore != null && layoutCore.isHtmlFeePageCur()) {
                                APP.showToast(R.string.book_pre_read_idea);
                                return;
                            }
                            Bundle data = IdeaEditDialog.createBundle(pageContent, "", ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself,
                                    book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                            BookBrowserFragment.restoreState(BookBrowserFragment.this, data);
                            BookBrowserFragment.setIdeaPresenter(BookBrowserFragment.this, new IdeaEditDialog(getActivity(), new IdeaEditDialog.IdeaDoneListener() {

                                @Override
                                public void onDone(String note, String content, boolean onlyForBookReader) {
                                    // The dialog is dismissed and the note saved even when the
                                    // note is empty. Only a non-empty note is also submitted.
                                    BookBrowserFragment.getControl2(BookBrowserFragment.this).dissmiss(900000002);
                                    BookBrowserFragment.saveNoteContent(BookBrowserFragment.this, note, content, onlyForBookReader);
                                    if (TextUtils.isEmpty(note))
                                        return;
                                    BookBrowserFragment.submitNote(BookBrowserFragment.this, note, content, onlyForBookReader);
                                }
                            }, data));
                            BookBrowserFragment.getIdeaPresenter(BookBrowserFragment.this).show();
                            if (BookBrowserFragment.getDialogWindowControl(BookBrowserFragment.this).canCloseMenu())
                                BookBrowserFragment.getOverlayWindowControl(BookBrowserFragment.this).dissmiss(900000000);
                        } else if (tag == 19) {
                            BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
                        }
                    }
                });
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setListenerWindowStatus(new ListenerWindowStatus() {

                    @Override
                    public void onClosed(int id) {
                        // The flag is cleared before the event is sent, so the brightness click is
                        // logged once per setting of the flag.
                        if (BookBrowserFragment.isAutoReadShown(BookBrowserFragment.this)) {
                            BookBrowserFragment.setAutoReadShown(BookBrowserFragment.this, false);
                            Map<String, String> bookStoreParam = new ArrayMap<>();
                            bookStoreParam.put("bar", "mutil");
                            bookStoreParam.put("page_type", "reading");
                            bookStoreParam.put("cli_res_type", "change_brightness");
                            bookStoreParam.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                            bookStoreParam.put("book_type", BookBrowserFragment.getBookIdField(BookBrowserFragment.this));
                            BEvent.clickEvent(bookStoreParam, true, null);
                        }
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(BookBrowserFragment.getHostActivity(BookBrowserFragment.this), false);
                            BookBrowserFragment.getActivity2(BookBrowserFragment.this).hideSystemStatusBar();
                        }
                        // The navigation bar is closed only while window 900000001 isn't showing
                        // and the activity exists and isn't finishing.
                        if (BookBrowserFragment.getToolbarControl(BookBrowserFragment.this) != null && !BookBrowserFragment.getControl4(BookBrowserFragment.this).isShowing(900000001) && getActivity() != null && !getActivity().isFinishing()) {
                            SystemBarUtil.closeNavigationBar(getActivity());
                        }
                    }

                    @Override
                    public void onOpened(int arg0) {
                    }

                });
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setListenerMenuBar(new ListenerMenuBar() {

                    @Override
                    public void onMenuBar(int arg0, int arg1, int arg2, int arg3) {
                        // arg1 picks the action and arg0 is the window id passed to dissmiss. arg3
                        // is used only by case 4.
                        switch (arg1) {
                            case 1:
                                BookBrowserFragment.getControlRef(BookBrowserFragment.this).dissmiss(arg0);
                                // finish runs 100 ms after the dismiss, not in the same call.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 100L);
                                break;
                            case 2:
                                BookBrowserFragment.handleReturnItem(BookBrowserFragment.this);
                                break;
                            case 3: {
                                if (layoutCore != null && layoutCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_book_mark);
                                    return;
                                }
                                // A true result from onPressAt is reported as a duplicate.
                                // Otherwise onLongPress tries to add the mark; message 309 is sent
                                // only when it succeeds, and a false result is also reported as a
                                // duplicate.
                                if (book.onPressAt(null, 0.0F, 0.0F))
                                    APP.showToast(R.string.bookmark_duplicate);
                                else if (book.onLongPress(null, 0.0F, 0.0F)) {
                                    APP.sendEmptyMessage(309);
                                    APP.showToast(R.string.bookmark_added);
                                } else
                                    APP.showToast(R.string.bookmark_duplicate);
                                SystemBarUtil.closeNavigationBar(getActivity());
                            }
                            break;
                            case 4: {
                                int h;
                                // The threshold is inclusive, so density 1.5 gets 170 dp and
                                // density 2.0 gets 150 dp.
                                if (BookBrowserFragment.this.getResources().getDisplayMetrics().density <= 1.5)
                                    h = Util.dipToPixel(APP.getAppContext(), 170);
                                else {
                                    h = Util.dipToPixel(APP.getAppContext(), 150);
                                }

                                final ReadMoreMenuHelper readMoreMenuHelper = new ReadMoreMenuHelper(book);
                                readMoreMenuHelper.showReadMoreMenu(getActivity(), BookBrowserFragment.getPopupData(BookBrowserFragment.this), this, BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this) != null && BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo != null && !(BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.httpRequest), BookBrowserFragment.isPendingOpen(BookBrowserFragment.this), true, false, arg3, h, BookBrowserFragment.getHighLighter(BookBrowserFragment.this).currPageIsHasBookMark(), false, true);
                            }
                            break;
                            case 6: {
                                BookBrowserFragment.getPageControl(BookBrowserFragment.this).dissmiss(arg0);
                                showBuyChapterPage(0, "4");
                            }
                            break;
                            case 8:
                                // The counter key joins the prefix and the id, e.g. id 42 gives
                                // "circle_recent_count42". It is reset only for positive ids.
                                if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0)
                                    SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
                                ((ReaderPresenter) BookBrowserFragment.getReaderPresenter(BookBrowserFragment.this)).openBbs();
                                break;
                            case 9:
                                BookBrowserFragment.refreshReadView(BookBrowserFragment.this);
                                BookBrowserFragment.getWindowControl6(BookBrowserFragment.this).dissmiss(arg0);
                                // When dict is supported, the voice read panel opens. Otherwise
                                // the English word reader is stopped first, so the two voices
                                // don't play together.
                                if (BookBrowserFragment.isDictSupported(BookBrowserFragment.this))
                                    BookBrowserFragment.showVoiceReadPanel(BookBrowserFragment.this);
                                else {
                                    TTSEnglishWordManager.getInstance().stop();
                                    BookBrowserFragment.startVoiceRead(BookBrowserFragment.this);
                                }
                                ArrayMap<String, String> dataEvent = new ArrayMap<>();
                                dataEvent.put("page_type", "reading_detail");
                                dataEvent.put("page_name", "电子书阅读页");
                                dataEvent.put("cli_res_name", "点击语音朗读");
                                dataEvent.put("cli_res_type", "voice_read");
                                dataEvent.put("cli_res_id", getBookId());
                                BEvent.clickEvent(dataEvent, true, null);
                                break;
                            case 10:
                                BookBrowserFragment.applyPageIndex(BookBrowserFragment.this, arg0);
                                break;
                            case 11:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 12: {
                                // The id is appended directly after URL_BOOK_REWARD, e.g. id 42
                                // gives URL_BOOK_REWARD + "42&pk=client_reReward&type=book".
                                String rewardUrl = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                WebEntrance.openUrl(getActivity(), rewardUrl, false, false);
                            }
                            break;
                            case 14:
                                // The switch is stored before the refresh, so the redrawn page
                                // reads the new value.
                                SPHelper.getInstance().setIdeaSwitch(false);
                                scheduleRefreshPage();
                                break;
                            case 15:
                                SPHelper.getInstance().setIdeaSwitch(true);
                                // Ideas reload from the pending chapter index plus one, e.g. index
                                // 4 gives 5.
                                BookBrowserFragment.getIdeaManager(BookBrowserFragment.this).refreshAll(BookBrowserFragment.getPendingChapterIndex(BookBrowserFragment.this) + 1, BookBrowserFragment.getFragmentListener(BookBrowserFragment.this));
                                scheduleRefreshPage();
                                break;
                            case 16: {
                                ArrayList<BookMark> delMarks = new ArrayList<>();
                                // Marks are collected first and removed afterwards. Removing from
                                // the same list while iterating it would throw
                                // ConcurrentModificationException.
                                for (BookMark mark : BookBrowserFragment.getHighLighter(BookBrowserFragment.this).getBookMarks()) {
                                    if (layoutCore != null && layoutCore.isPositionInCurPage(mark.mPositon))
                                        delMarks.add(mark);
                                }
                                if (delMarks.size() > 0) {
                                    // On success the marks are removed from the highlighter's list
                                    // as well. On failure that list is reloaded from the book, so
                                    // both stay in step.
                                    if (book.removeBookMarks(delMarks)) {
                                        BookBrowserFragment.getHighLighter(BookBrowserFragment.this).getBookMarks().removeAll(delMarks);
                                        BookBrowserFragment.updateBookMarks(BookBrowserFragment.this, delMarks);
                                        APP.showToast(R.string.bookmark_deleted);
                                        APP.sendEmptyMessage(309);
                                    } else
                                        BookBrowserFragment.getHighLighter(BookBrowserFragment.this).setBookMarks(book.getBookMarkList());
                                    // The page is refreshed in every case except single-page view
                                    // with effect mode 3.
                                    if (layoutCore != null && (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()))
                                        layoutCore.onRefreshPage(false);
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());
                            }
                            break;
                            case 18: {
                                // isRefreshing reads this flag at the next menu open, and a true
                                // value hides the item controlled by setAddBkVisible.
                                BookBrowserFragment.setRefreshing(BookBrowserFragment.this, true);
                                APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                // add shelf event
                                ArrayMap<String, String> addShelfEvent = new ArrayMap<>();
                                addShelfEvent.put("page_type", "reading");
                                addShelfEvent.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                addShelfEvent.put("cli_res_type", "fn_join_bookshelf");
                                PluginRely.clickEvent(addShelfEvent, true, null);
                            }
                            break;
                            case 21: {
                                // Cases 21, 22 and 23 need a login. Without one, the login screen
                                // opens and the action is dropped; the user has to choose it
                                // again.
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                // With push enabled, or with the pending-open flag set, the switch
                                // is updated right away. Otherwise the permission dialog is shown.
                                if (PushHelper.isPushEnabled() || BookBrowserFragment.isPendingOpen(BookBrowserFragment.this))
                                    BookBrowserFragment.this.requestUpdateNotifySwitch();
                                else
                                    BookBrowserFragment.this.showPushPermissionDialog();
                            }
                            break;
                            case 22: {
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                final BookItem bookItem = book.getBookItem();
                                Bundle bundle = new Bundle();
                                bundle.putString("bid", getBookId());
                                bundle.putInt("select_chapter_source_type", 5);
                                // A null or empty author is sent as an empty string.
                                bundle.putString("author", StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor);
                                bundle.putInt("sourceType", 3);
                                // getBookFeeInfo must be non-null here. Without bookInfo, the
                                // cover URL is built from the book id and the name comes from the
                                // book item; desc and wordCount are left out.
                                if (BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo != null) {
                                    bundle.putInt("wordCount", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.getWordCount());
                                    bundle.putString("desc", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.desc);
                                    bundle.putString("pic", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.source);
                                    bundle.putString("name", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.name);
                                } else {
                                    bundle.putString("pic", URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookItem.mBookID));
                                    bundle.putString("name", bookItem.mName);
                                }
                                if (BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo != null) {
                                    bundle.putInt("status", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.status);
                                    bundle.putString("statusText", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.statusText);
                                    bundle.putInt("roleType", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.roleType);
                                    bundle.putString("uname", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.userName);
                                }
                                PluginRely.startActivityOrFragmentForResult(getActivity(), Util.makePluginUrl("pluginwebdiff_k12bookstore2") + "/TeacherSelectChapterFragment", bundle, 0, true);
                            }
                            break;
                            case 23: {
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                final BookItem bookItem = book.getBookItem();
                                Bundle bundle = new Bundle();
                                bundle.putString("bid", getBookId());
                                bundle.putString("name", bookItem.mName);
                                // Requires getBookFeeInfo and its bookInfo to be non-null.
                                bundle.putString("pic", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.source);
                                bundle.putString("desc", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.desc);
                                bundle.putString("author", StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor);
                                bundle.putInt("sourceType", 2);
                                PluginRely.startActivityOrFragmentForResult(getActivity(), Util.makePluginUrl("pluginwebdiff_k12bookstore2") + "/TeacherManagerBookCornerFragment", bundle, 0, true);
                            }
                            break;
                            case 24: {
                                BookBrowserFragment.getTimeControl(BookBrowserFragment.this).dissmiss(arg0);
                                ((ReaderPresenter) BookBrowserFragment.getPresenter3(BookBrowserFragment.this)).openVocabulary();
                            }
                            break;
                            case 38: {
                                BookBrowserFragment.getWindowControl8(BookBrowserFragment.this).dissmiss(arg0);
                                BookBrowserFragment.openBatchDownload(BookBrowserFragment.this);
                                break;
                            }
                            case 39:
                                ((ReaderPresenter) BookBrowserFragment.getFragmentPresenter2(BookBrowserFragment.this)).shareBook();
                                break;
                            default:
                                break;
                        }
                    }
                });
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setIWindowMenu(new IWindowMenu() {

                    @Override
                    public void onClickItem(MenuItem item, View v) {
                        if (item == null)
                            return;
                        // These ids are the ids of menu items. They are separate from the arg1
                        // action codes in onMenuBar.
                        switch (item.mId) {
                            case 5:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                // The flag is cleared 200 ms after the navigation bar closes, not
                                // at the same time.
                                getHandler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        BookBrowserFragment.setBoolState(BookBrowserFragment.this, false);
                                    }
                                }, 200L);
                                break;
                            case 6:
                                BookBrowserFragment.openVipMenu(BookBrowserFragment.this);
                                break;
                            case 7:
                                BookBrowserFragment.openAttendance(BookBrowserFragment.this);
                                break;
                            case 9:
                                BookBrowserFragment.openShareMenu(BookBrowserFragment.this);
                                break;
                            case 14:
                                BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
                                break;
                        }
                    }

                    @Override
                    public void onLongClickItem(MenuItem arg0, View arg1) {
                    }

                });
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                    @Override
                    public void onViewShow(int id, View view) {
                        if (id == 9) {
                            // The red dot on item 9 shows only when all three hold: a download
                            // task exists, the stored version is below the newest, and the plugin
                            // reports an update.
                            String packagePath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                            FileDownloadManager instance = FileDownloadManager.getInstance();
                            FileDownload task = instance.getTask(packagePath);

                            BasePlugin pluginTTS = new PluginLoader("plugin_tts");
                            SPHelperTemp sp = SPHelperTemp.getInstance();
                            // The stored version defaults to 0, so any positive newest version
                            // passes this part of the check.
                            float sp_version = sp.getFloat("tts_plug_version", 0.f);
                            double newVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
                            if (task != null && sp_version < newVersion && pluginTTS.hasUpdate(newVersion))
                                view.setVisibility(View.VISIBLE);
                            else
                                view.setVisibility(View.GONE);
                        }
                    }
                });
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setAudioShowClickListener(new PlayTrendsView.OnAudioShowListener() {
                    @Override
                    public void onShow() {
                        // The expose event is sent only when isScrolling is false. The flag set
                        // afterwards is set on that path only.
                        final boolean mAutoReadShowState = BookBrowserFragment.isScrolling(BookBrowserFragment.this);
                        if (!mAutoReadShowState) {
                            //  电子书阅读页 - 功能入口
                            Map<String, String> params = new ArrayMap<>();
                            params.put("page_type", "reading");
                            params.put("page_key", getBookId());
                            params.put("cli_res_type", "expose");
                            params.put("block_type", "fn_play");
                            BEvent.showEvent(params, true, null);
                            BookBrowserFragment.setPendingFlag(BookBrowserFragment.this, true);
                        }
                    }

                    @Override
                    public void onClick() {
                        Map<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_key", getBookId());
                        params.put("cli_res_type", "fn_play");
                        BEvent.clickEvent(params, true, null);
                    }
                });
                // The menu is shown only after every listener above is attached, so no callback
                // fires on a half-built bar.
                BookBrowserFragment.getMenuShowControl(BookBrowserFragment.this).show(900000000, BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this));
                // Only mResourceType 1 counts as a magazine. Item types 10 and 24 also show the
                // pack-order entry after the menu is up.
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isMagazine(book.getBookItem().mResourceType == 1);

                if (book.getBookItem().mType == 10 ||
                        book.getBookItem().mType == 24)
                    BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).VISIBLEPackOrder();
            }

        }, isImmersiveReading ? 100L : 0L);
    }

}
