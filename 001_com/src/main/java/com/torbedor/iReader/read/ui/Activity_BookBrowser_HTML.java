/*
 * Shows a book made of HTML pages in a WebView, with reading menus, brightness, zoom, bookmark and
 * chapter-list windows around it. onCreate builds the book engine from the FilePath extra, and
 * onResume asks the engine to open through the activity handler. handleMessage reacts to the
 * results; message 401 loads the first page and only then installs the gesture detector and key
 * listener. loadPage stores a target scroll position in positionX and positionY, and
 * ProgressChromeClient applies it once loading reaches full progress. Scroll percentages are
 * written back to the book on pause, on focus loss and on finish.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.duration.DurationTracker;
import com.torbedor.iReader.guide.ReadGuide;
import com.torbedor.iReader.read.Book.BookBase;
import com.torbedor.iReader.read.Book.BookEngineBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.HtmlBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.chap.BookmarkAdapter;
import com.torbedor.iReader.read.ui.chap.ChapterListAdapter;
import com.torbedor.iReader.read.ui.chap.ChapterListPanel;
import com.torbedor.iReader.read.ui.chap.ChapterTreeAdapter;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowHTMLZoom;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.CheckListener;
import app.core.DurationRecorder;
import app.core.FileBrowserItem;
import app.core.ItemClickListener;
import app.core.ListBaseAdapter;
import app.core.PageLoadMessage;
import app.core.Refreshable;

/**
 * 提供HTML书籍（CHM）的浏览功能。
 */
public class Activity_BookBrowser_HTML extends ActivityBase implements Refreshable {

    /**
     * Engine for the open book. It stays null when BookBase.create yields something that is not a
     * BookEngineBase, and onCreate then finishes. Several methods cast it to HtmlBook.
     */
    private BookEngineBase book;
    private BookView_Web bookView;
    /**
     * Fraction from 0 to 1, set in onResume as the system brightness setting divided by 255. It is
     * used when auto brightness is on.
     */
    private float systemBrightness;
    private int screenOffTimeout;
    private ConfigChanger configChanger;
    /**
     * Tracks reading time: created in onCreate, given the book id and started in onResume, then
     * stored and stopped in onStop.
     */
    private DurationRecorder durationRecorder;
    private LoadRequest loadRequest;

    /**
     * Stays null until message 401 arrives, so onKeyDown and onKeyUp skip it before the book has
     * opened.
     */
    private View.OnKeyListener keyListener;

    private ProgressChromeClient chromeClient;
    private BrowserWebViewClient webViewClient;
    private LinearLayout bottomLayout;
    /**
     * Set while the menu bar built by showMenu exists and cleared in its onClosed callback.
     * getBottomView and onGlobalLayoutChanged check it for null.
     */
    private WindowMenu_Bar menuBar;
    /**
     * zoomWindow and brightWindow follow the same pattern: each is set when its window is shown
     * under id 900000001 and nulled in its onClosed callback.
     */
    private AbsWindow zoomWindow;
    /**
     * Assigned false in onCreate and in saveReadingProgress. saveReadingProgress sets result code
     * 4 whenever it is false.
     */
    private boolean resultSet;
    private ReadGuide guide;
    private Bundle savedState;
    private SystemBarTintManager systemBarTint;
    /****************章节列表**********************/
    private ChapterListPanel chapterWindow;
    private AbsWindow brightWindow;
    private View rootView;
    /**
     * Null until message 401. Until then dispatchTouchEvent passes touches on without running the
     * tap-zone logic.
     */
    private GestureDetector gestureDetector;
    private BroadcastReceiver timeTickReceiver;
    private WebSettings webSettings;
    /**
     * Both layout fields point to the same view. nightLayout is toggled by the night menu item and
     * gives the chapter panel its size; htmlLayout receives the top padding.
     */
    private NightShadowFrameLayout nightLayout;
    private NightShadowFrameLayout htmlLayout;
    /**
     * 页面加载完成后要恢复到的滚动位置。
     */
    private float positionX, positionY;

    /**
     * 保存加载网页所需要的信息：URL和坐标。
     */
    public class LoadRequest {
        public String url;
        public float positionX;
        public float positionY;
    }

    /**
     * 删除当前页的书签。
     *
     * @return 是否删除成功
     */
    private boolean isPageMarked() {
        // Casts book to HtmlBook, so the engine must be an HtmlBook. The result is whatever
        // deleteBookmark reports for the page shown in bookView.
        return ((HtmlBook) book).deleteBookmark(this.bookView);
    }

    /**
     * 保存阅读进度（滚动位置）并设置返回结果。
     */
    private void saveReadingProgress() {
        // Writes the current scroll position as percentages of the content, then persists it. Both
        // steps are skipped when no book was created.
        if (book != null) {
            book.updatePosition(bookView, bookView.getScrollXPercent(),
                    bookView.getScrollYPercent());
            this.book.saveProgress();
        }
        // Result code 4 is set whenever resultSet is false, and the flag is left false, so each
        // call sets it again.
        if (!resultSet) {
            setResult(4);
            resultSet = false;
        }
    }

    /**
     * 清除强制非全屏标志。
     */
    private void clearFullscreenFlag() {
        // Undoes the FLAG_FORCE_NOT_FULLSCREEN that showMenu sets when the status bar is
        // configured hidden, so FLAG_FULLSCREEN takes effect again after the menu closes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * 加载页面。
     *
     * @param url
     * @param positionX
     * @param positionY
     * @param zoomSize  缩放尺寸，如果小于等于0则不设置缩放
     */
    private void loadPage(String url, float positionX, float positionY, int zoomSize) {
        // Saved before loading so ProgressChromeClient can scroll to these percentages when the
        // page reaches full progress. Callers pass 0, 0 to start at the top.
        this.positionX = positionX;
        this.positionY = positionY;

        BookItem bookItem = book.getBookItem();
        // A zoomSize of 0 or less keeps the current zoom. Menu and chapter navigation pass -1,
        // while message 401 passes the book's stored mReadZoom.
        if (zoomSize > 0) {
            this.bookView.setZoom(zoomSize);
        }

        // A null mCharset leaves the WebView's existing default text encoding unchanged.
        String encoding = bookItem.mCharset;
        if (encoding != null) {
            webSettings.setDefaultTextEncodingName(encoding);
        }

        this.bookView.loadUrl(url);
    }

    /**
     * 获取bookId。
     *
     * @return 一本书对应一个id。
     */
    private int getBookId() {
        // Returns 0 when either the engine or its BookItem is null. onResume turns the result into
        // the book id string for the duration recorder.
        BookEngineBase bookEngine = this.book;
        if (bookEngine != null) {
            BookItem bookItem = bookEngine.getBookItem();
            if (bookItem != null)
                return bookItem.mBookID;
        }

        return 0;
    }

    /**
     * 获取系统亮度，读取失败时返回0。
     *
     * @return
     */
    private int getSystemBrightness() {
        ContentResolver cr = this.getContentResolver();
        int brightness = 0;
        // Settings.System reports a value from 0 to 255. Any failure is logged and leaves 0;
        // onResume then gets a system brightness of 0, which the brightness methods raise to 0.03.
        try {
            brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            LOG.e(e);
        }
        return brightness;

    }

    /**
     * 应用状态栏设置。
     */
    private void updateSystemBar() {
        // While the menu is up, showMenu has set its own status bar state. Applying the configured
        // fullscreen mode here would override that state, so the call returns early.
        if (mControl.hasShowMenu()) return;
        // With mEnableShowSysBar false, the window goes fullscreen and the tint manager is kept so
        // showMenu and the menu's onClosed can toggle it. Otherwise the two fullscreen flags are
        // swapped.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)// 隐藏状态栏
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            systemBarTint = com.torbedor.iReader.app.SystemBarUtil.getSystemBar(this, false);
        } else  // 显示状态栏
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            com.torbedor.iReader.app.SystemBarUtil.setSystemBarNoFull(this);
        }
    }


    /**
     * 初始化HTML的View。
     */
    private void initWebView() {
        this.bookView = (BookView_Web) findViewById(R.id.bookview);
        htmlLayout = (NightShadowFrameLayout) findViewById(R.id.brower_html_id);
        nightLayout = htmlLayout;
        // OnApplyWindowInsetsListener exists from API 20 on, so on older devices the static inset
        // values in Config_Read are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            htmlLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    // Insets are copied into static Config_Read fields shared with the rest of the
                    // reader. A null insets object resets all three to 0 instead of keeping the
                    // old values.
                    if (windowInsets != null) {
                        Config_Read.mSystemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    return windowInsets;
                }
            });
        }
        this.bookView.setLongClickable(true);
        webViewClient = new BrowserWebViewClient();
        chromeClient = new ProgressChromeClient();

        webSettings = bookView.getSettings();

        this.bookView.setWebViewClient(webViewClient);
        this.bookView.setWebChromeClient(chromeClient);

        // Scripts may run but cannot open windows by themselves. LOAD_NO_CACHE together with
        // clearCache makes pages load from the book source instead of from cached copies.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        this.bookView.clearCache(true);

        bookView.setHapticFeedbackEnabled(false);
    }

    /**
     * 注册时间变化广播接收器（每分钟一次）。
     */
    private void registerTimeTickReceiver() {
        // The receiver's onReceive body is empty. onResume registers it and onPause undoes that
        // through unregisterTimeTickReceiver.
        timeTickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Only senders holding CONSTANT.PERMISSION_BROADCAST can deliver to this receiver.
        // ACTION_TIME_TICK arrives once a minute.
        registerReceiver(timeTickReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
    }

    /**
     * 初始化手势处理器。
     */
    private void initGestureDetector() {
        // Built only after message 401. TouchGestureListener decides whether a tap opens the menu.
        gestureDetector = (GestureDetector) new SafeGestureDetector(this, new TouchGestureListener());
    }

    /**
     * 初始化KEY监听器。
     */
    private void initKeyListener() {
        // EmptyKeyListener returns false for every key, so both key hooks go on to their remaining
        // handling.
        this.keyListener = new EmptyKeyListener();
    }

    /**
     * 读取系统熄屏时间并保持屏幕常亮。
     */
    private void saveScreenOffTimeout() {
        // A SettingNotFoundException also skips restScreenOn, because that call sits inside the
        // same try block.
        try {
            screenOffTimeout = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }
    }

    /**
     * 为当前页添加书签，标题为空时使用当前章节名。
     *
     * @return 是否添加成功
     */
    private boolean hasBookmark() {
        // Uses the WebView page title as the bookmark title. When the title is null or empty it
        // uses the current chapter's mName, or an empty title if no chapter matches. The bookmark
        // is added here, and the return value is addBookmark's result.
        boolean flag = true;
        HtmlBook htmlBook = (HtmlBook) book;
        String title = bookView.getTitle();
        if (title == null || title.equals("")) {
            ChapterItem chapterItem = (FileBrowserItem) htmlBook.getCurrentChapter(bookView);
            if (chapterItem == null) {
                title = "";
            } else {
                title = chapterItem.mName;
            }
        }
        flag = htmlBook.addBookmark(bookView, title);
        return flag;
    }

    /**
     * 切换屏幕方向。
     */
    private void switchScreenDirection() {
        // Orientation changes are refused with a toast in multi-window mode.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }
        // The current orientation goes to the config changer first. The LANDSCAPE request that
        // follows passes through the overridden setRequestedOrientation, which replaces it when
        // mScreenDirection is 0 or 1.
        this.configChanger.screenDirectionTo(this.getRequestedOrientation());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    /**
     * 显示或关闭阅读菜单栏。
     */
    private void showMenu() {
        LOG.I("LOG", "-------onMenuOpened---------");
        // Works as a three-way toggle. A showing guide is dismissed first; otherwise an open menu
        // is closed; only if neither applies is a new menu bar built and shown.
        if (guide != null && guide.isGuideShowing()) {
            guide.dismissGuide();
        } else if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else if (mControl.canOpenMenu()) {
            // A new WindowMenu_Bar is built on each open, and it is also stored in menuBar.
            final WindowMenu_Bar menu = menuBar = new WindowMenu_Bar(this);
            menu.isImmersive = isEnableImmersive();
            // When the status bar is configured hidden, opening the menu shows it, forces
            // non-fullscreen and pads the bar by the menu head height. The menu's onClosed
            // callback reverses these changes.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
            // 隐藏状态栏
            {
                SystemBarUtil.setSystemBarEnabled(this.systemBarTint, true);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                menu.setBarPadding(IMenu.MENU_HEAD_HEI);
            }
            menu.setMenus(IMenu.initReadHTMLMenu());
            menu.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(int menuId, int itemId, int fromType, int pos) {
                    // itemId selects the action. Ids not listed fall through to default and do
                    // nothing.
                    switch (itemId) {
                        case 1:// 退出阅读
                            mControl.dissmiss(menuId);

                            // finish runs on the activity handler 200 ms after the dismiss call,
                            // not at once.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity_BookBrowser_HTML.this.finish();
                                }
                            }, 200);
                            break;
                        case 3:// 添加书签
                            // Both cases show the duplicate toast: a page that is already marked,
                            // and an add that fails.
                            if (!book.isBookmarked(bookView)) {
                                if (hasBookmark())
                                    APP.showToast(R.string.bookmark_added);
                                else
                                    APP.showToast(R.string.bookmark_duplicate);
                            } else
                                APP.showToast(R.string.bookmark_duplicate);
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                        case 16:// 删除书签
                            // isPageMarked deletes the page's bookmark. No toast appears when
                            // nothing was deleted.
                            if (isPageMarked()) {
                                APP.showToast(R.string.bookmark_deleted);
                            }
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                        case 5:// 护眼模式
                            Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                            menu.refreshEyeProtectImage();
                            break;
                        case 19:// 夜间模式
                            // The new state is the inverse of the general config's night flag. It
                            // is applied both to the shadow layer and through the config changer.
                            boolean isNight = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                            nightLayout.enableNightShadow(isNight);
                            configChanger.enableNightMode(isNight, false);
                            break;
                        case 11:
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                        case 7:// 护眼设置
                            mControl.dissmiss(menuId);
                            APP.startActivity(new Intent(Activity_BookBrowser_HTML.this, ActivitySettingProtectEyes.class));
                            com.torbedor.iReader.tools.Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                            break;
                        case 4:
                            /************************* 更多菜单start *****************************/
                            int width = Util.dipToPixel(APP.getAppContext(), 130);
                            // The more-menu is 130 dp wide, converted to pixels above. It also
                            // receives whether the current page is already bookmarked.
                            ReadMoreMenuHelper mReadMoreMenuHelper = new ReadMoreMenuHelper(book);
                            mReadMoreMenuHelper.show(Activity_BookBrowser_HTML.this, mControl, this, false,
                                    false, false, false, pos, width, book.isBookmarked(bookView), false, true);
                            /************************* 更多菜单end *****************************/
                            break;
                        default:
                            break;
                    }
                }
            });

            menu.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onClickItem(MenuItem item, View anchor) {
                    // These ids belong to the bar's own items, a separate id space from itemId in
                    // onMenuBar. For example, 3 here opens brightness while 3 there adds a
                    // bookmark.
                    if (item == null) return;
                    int id = item.mId;
                    switch (id) {
                        case 3:// 亮度
                            showBrightnessWindow();
                            break;
                        case 13:// 缩放
                            showZoomWindow();
                            break;
                        case 9:// 方向
                            switchScreenDirection();
                            break;
                        case 7:// 设置
                            // The settings screen opens 300 ms later, with setting_type set to
                            // chm.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(
                                            Activity_BookBrowser_HTML.this,
                                            ActivityReaderSetting.class);
                                    i.putExtra("setting_type", "chm");
                                    startActivity(i);
                                    com.torbedor.iReader.tools.Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                                }
                            }, 300);
                            break;
                        case 10:// 回到首页
                            // Goes to the book's index page at the top; -1 keeps the current zoom.
                            HtmlBook htmlBook = (HtmlBook) book;
                            String p = htmlBook.getIndexHtml();
                            loadPage(htmlBook.getUrl(p), 0, 0, -1);
                            break;
                        case 12: //下一篇目录
                            loadNextChapter();
                            break;
                        case 11:// 前一个
                            // The current scale, in percent, is set as the initial scale before
                            // going back, so the zoom carries over. For example, a scale of 1.25
                            // gives 125.
                            int initialScale = (int) (bookView.getScale() * 100);
                            bookView.setInitialScale(initialScale);
                            bookView.goBack();
                            break;
                        case 5:// 目录
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            // The navigation bar closes at once, and the chapter panel opens 200
                            // ms later.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showChapterList();
                                }
                            }, 200);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onLongClickItem(MenuItem item, View anchor) {

                }
            });

            menu.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int windowId) {

                }

                @Override
                public void onClosed(int windowId) {
                    // Undoes the status bar changes made when the menu opened.
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                    // 隐藏状态栏
                    {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                        clearFullscreenFlag();
                    }
                    // The navigation bar stays open while a window under id 900000001 is showing,
                    // which covers both the brightness and the zoom window.
                    if (!mControl.isShowing(900000001))
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                    // Cleared so getBottomView and onGlobalLayoutChanged stop using the closed
                    // bar.
                    menuBar = null;
                }
            });

            // The navigation bar opens now. The menu itself shows 100 ms later in immersive mode,
            // or on the next handler turn otherwise.
            SystemBarUtil.openNavigationBar(this);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again inside the delayed task, because another call may
                    // have shown the menu during the delay. If so, the menu is closed instead of
                    // being shown twice.
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                    } else if (!mControl.canOpenMenu()) {
                        return;
                    } else {
                        // 显示Menu
                        mControl.show(900000000, menu);
                        // 打包下载按钮隐藏
                        menu.GonePackOrder();
                        // 隐藏查询词汇
                        menu.goneVocabulary();
                        book.getBookItem();
                        // 隐藏TTS
                        menu.goneTTS();
                    }

                }
            }, menu.isImmersive ? 100 : 0);
        }
    }

    /**
     * 加载下一节。
     */
    private void loadNextChapter() {
        // Finds the chapter shown in bookView within the full chapter list and loads the entry
        // after it.
        HtmlBook htmlBook = (HtmlBook) this.book;

        ChapterItem chapter = (FileBrowserItem) htmlBook.getCurrentChapter(bookView);
        ArrayList<ChapterItem> chapters = this.book.getChapterList(true);
        if (chapters == null) {
            return;
        }

        int size = chapters.size();
        int currIndex = chapters.indexOf(chapter);
        // Stepping past the last index ends navigation. With 5 chapters and the current one at
        // index 4, the index becomes 5 and is replaced by -1. A chapter not found in the list
        // makes indexOf return -1, which steps to 0, the first chapter.
        if (++currIndex > (size - 1)) currIndex = -1;

        if (currIndex < 0) {
            return;
        }

        String path = ((FileBrowserItem) chapters.get(currIndex)).getPath();
        loadPage(htmlBook.getUrl(path), 0, 0, -1);
    }

    /**
     * 刷新护眼的图标
     */
    private void refreshEyeProtectIcon() {
        // The eye-protection icon is refreshed only when the menu window is a WindowMenu_Bar.
        AbsWindow window = this.mControl.getMenuWindows();
        if (window != null && window instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    @Override
    public void onCustomMultiWindowChanged(boolean inMultiWindowMode) {
        super.onCustomMultiWindowChanged(inMultiWindowMode);
        resetControlsForMultiWindow();
    }

    private void resetControlsForMultiWindow() {

        // Only open windows are reset, using the current immersive setting.
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isEnableImmersive());
        }
    }

    /**
     * 应用阅读模式指定的亮度。
     */
    private void applyReadBrightness() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attribute = this.getWindow().getAttributes();

        // With auto brightness on, it uses the system fraction read in onResume; otherwise it uses
        // the stored reading brightness.
        float brightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? this.systemBrightness : ConfigMgr.getInstance().getReadConfig().mBrightness;

        // Values below 0.03 are raised to 0.03. For example, a system value of 5 out of 255 gives
        // about 0.0196, which becomes 0.03.
        if (brightness < 0.03f)
            brightness = 0.03f;

        attribute.screenBrightness = brightness;
        window.setAttributes(attribute);
    }

    /**
     * 应用系统指定的亮度。
     */
    private void applySystemBrightness() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attribute = this.getWindow().getAttributes();

        // Unlike applyReadBrightness, this clamp writes the raised value back into
        // systemBrightness itself.
        if (this.systemBrightness < 0.03f)
            this.systemBrightness = 0.03f;

        attribute.screenBrightness = this.systemBrightness;
        window.setAttributes(attribute);
    }

    /**
     * 显示章节列表。
     */
    private void showChapterList() {
        // The panel is reused while it exists. Its onClosed callback nulls it, so the next call
        // builds a new one.
        if (chapterWindow == null) {
            chapterWindow = new ChapterListPanel(this);
        }

        chapterWindow
                .setListenerWindowStatus(new ListenerWindowStatus() {

                    @Override
                    public void onOpened(int windowId) {
                    }

                    @Override
                    public void onClosed(int windowId) {
                        // Closing collapses every expanded entry in the full chapter list, so the
                        // tree starts folded the next time it opens.
                        ArrayList<ChapterItem> data = book.getChapterList(true);
                        int treeMaxLevel = data == null ? 0 : data.size();
                        for (int iR = 0; iR < treeMaxLevel; iR++) {
                            FileBrowserItem item = (FileBrowserItem) data.get(iR);
                            if (item.isExpanded()) {
                                item.setExpanded(false);
                            }
                        }
                        chapterWindow = null;
                    }
                });

        chapterWindow.setListenerItemClick(new ItemClickListener() {
            @Override
            public void onItemClick(Object item, Object adapter, int pos) {
                HtmlBook htmlBook = (HtmlBook) book;
                if (adapter instanceof ChapterTreeAdapter)    // TOC
                {
                    ListBaseAdapter adp = (ListBaseAdapter) adapter;
                    FileBrowserItem temp = (FileBrowserItem) item;
                    // Leaf entries load their page at the top. Entries with children expand or
                    // collapse in place instead of navigating.
                    if (!temp.hasChildren()) {

                        loadPage(htmlBook.getUrl(temp.getPath()), 0, 0, -1);
                    } else {
                        if (temp.hasChildren()) {

                            int nextLevel = temp.mLevel + 1;
                            if (temp.isExpanded()) {
                                ArrayList<ChapterItem> Delchilds = new ArrayList<ChapterItem>();
                                // Collapsing removes the following rows until it meets the next
                                // row at the clicked item's own level or a shallower one.
                                for (int j = pos + 1; j < adp.getCount(); j++) {
                                    ChapterItem item2 = (FileBrowserItem) adp.getItem(j);
                                    if (item2.mLevel <= temp.mLevel) {
                                        break;
                                    } else {
                                        Delchilds.add(item2);
                                    }
                                }
                                // Removing the collected rows also drops rows shown for expanded
                                // grandchildren, since they sit deeper than the clicked item.
                                adp.getDatas().removeAll(Delchilds);
                            } else {
                                int count = 0;
                                // The scan walks the full chapter list, not the adapter rows. It
                                // starts after the clicked item and stops at its next same-level
                                // sibling or a shallower item.
                                for (int i = Activity_BookBrowser_HTML.this.book.getChapterList(true).indexOf(temp) + 1; i < Activity_BookBrowser_HTML.this.book.getChapterList(true).size(); i++) {
                                    FileBrowserItem temp2 = (FileBrowserItem) Activity_BookBrowser_HTML.this.book.getChapterList(true).get(i);
                                    // Only direct children are inserted, collapsed and in order,
                                    // after the clicked row. With pos 2 and two children, they go
                                    // to rows 3 and 4. Deeper entries are passed over without
                                    // being inserted.
                                    if (temp2.mLevel == nextLevel) {
                                        count++;
                                        temp2.setExpanded(false);
                                        adp.getDatas().add(count + pos, temp2);
                                    } else if (temp2.mLevel <= temp.mLevel) {
                                        break;
                                    }
                                }

                            }

                            // The flag flips after the adapter data has changed, so it shows the
                            // new state when the list redraws.
                            temp.setExpanded(!temp.isExpanded());
                            adp.notifyDataSetChanged();
                        }
                    }
                } else if (adapter instanceof BookmarkAdapter)    // bookmark
                {
                    BookMark mark = (BookMark) item;
                    // The bookmark's mPositon is turned into a URL and loaded from the top, not at
                    // a saved scroll position.
                    loadPage(htmlBook.getUrl(mark.mPositon), 0, 0, -1);

                }
            }

            @Override
            public void onItemLongClick(Object item, Object adapter, int pos) {
                // Long clicks on ChapterListAdapter rows do nothing; bookmark rows open the mark
                // menu.
                if (adapter instanceof ChapterListAdapter) {
                    ;
                } else if (adapter instanceof BookmarkAdapter)    // bookmark
                {
                    chapterWindow.showMarkMenu(Activity_BookBrowser_HTML.this, item);
                }
            }
        });

        // Width and height fall back to 0 when nightLayout is null.
        FileBrowserItem cur = (FileBrowserItem) ((HtmlBook) book).getCurrentChapter(bookView);
        chapterWindow.showBookmarkWindow(mControl, book, cur, nightLayout != null
                ?
                nightLayout.getWidth() : 0, nightLayout != null
                ?
                nightLayout.getHeight() : 0);
    }

    /**
     * 显示亮度调节窗口。
     */
    private void showBrightnessWindow() {
        final WindowReadBright bright = new WindowReadBright(this);
        brightWindow = bright;
        bright.isImmersive = isEnableImmersive();

        bright.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                brightWindow = null;
            }
        });

        // The slider value is the stored fraction times 100, taken from the night or day setting
        // depending on night mode. For example, 0.45 becomes 45.
        int brightnessValue = ConfigMgr.getInstance().getReadConfig().isNightMode() ? (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100) : (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        boolean isSystemBrightness = ConfigMgr.getInstance().getReadConfig().isNightMode() ? ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight : ConfigMgr.getInstance()
                .getReadConfig().mEnableAutoBrightness;
        bright.init(100, 10, brightnessValue, 1, isSystemBrightness);

        // The general night flag comes from the prefix of the current theme id. Outside night mode
        // the theme is also recorded through changeReadStyleRec.
        boolean isNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight);

        if (!ConfigMgr.getInstance().getReadConfig().isNightMode())
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        bright.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean isAuto) {
                // After the toggle, whichever brightness source is now active is applied to the
                // window at once.
                configChanger.enableAutoBrightness(isAuto);
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness)
                    applySystemBrightness();
                else
                    applyReadBrightness();
            }

            @Override
            public void onSwitchNight(boolean isCheck) {
            }

            @Override
            public void onChangeBright(float brightness) {
                // Moving the slider means manual brightness. The 0–100 value is stored as a
                // fraction, so 60 becomes 0.6. Auto brightness is switched off if it was on, and
                // then the reading brightness is applied.
                bright.setEnableSysBright(false);
                configChanger.brightnessTo(brightness / 100.0f);
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                    configChanger.enableAutoBrightness(!ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                    bright.onChangeSysSwitchPDF(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                applyReadBrightness();
            }
        });
        // Shown under 900000001, the same id the zoom window uses.
        mControl.show(900000001, bright);
        bright.goneNight();
        bright.showPDFSystemLight();
    }

    /**
     * 显示缩放菜单。
     */
    private void showZoomWindow() {
        final WindowHTMLZoom zoom = new WindowHTMLZoom(this);
        zoomWindow = zoom;
        zoom.isImmersive = isEnableImmersive();

        zoom.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                zoomWindow = null;
            }
        });

        zoom.setZoomClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The clicked view's tag holds the direction: -1 zooms out, 1 zooms in, and any
                // other value does nothing.
                int type = (Integer) v.getTag();
                switch (type) {
                    case -1:// 变小
                        bookView.zoomOut();
                        break;
                    case 1:// 变大
                        bookView.zoomIn();
                        break;
                }
            }
        });

        zoom.setListenerCheck(new CheckListener() {
            @Override
            public void onCheck(View view, boolean isCheck) {
                // The check state is stored first and then read back from the config, so the
                // WebView's pinch-zoom settings follow the stored value. onResume applies the same
                // value.
                configChanger.enableChmZoom(isCheck);
                webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                webSettings.setSupportZoom(ConfigMgr.getInstance()
                        .getReadConfig().mEnableChmZoom);
                com.torbedor.iReader.tools.Util.setContentDesc(view, "zoom_two_finger_disable"
                        + "/"
                        + (isCheck ? "on" : "off"));
            }
        });

        mControl.show(900000001, zoom);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 注销时间变化广播接收器。
     */
    private void unregisterTimeTickReceiver() {
        // unregisterReceiver throws if the receiver is not registered. The exception is logged,
        // and timeTickReceiver keeps its old value.
        try {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void clearPauseState() {
    }

    /**
     * 没有菜单栏和亮度等窗口显示时隐藏导航栏。
     */
    public void hideNavigationBarIfNeeded() {
        // The navigation bar is hidden only when neither the menu bar (900000000) nor a brightness
        // or zoom window (900000001) is showing.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000)) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    /**
     * 处理KEY消息。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            restScreenOn();
        // In immersive mode, Back while the menu is up closes the menu and then finishes the
        // activity 100 ms later, rather than only closing the menu.
        if (mControl.isShowing(900000000) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dissmiss(900000000);
            getHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 100);
            return true;
        } else
            return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    /**
     * 处理触摸消息。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        // A showing guide consumes the touch that dismisses it, so that touch reaches no view.
        if (guide != null && guide.isGuideShowing()) {
            guide.dismissGuide();
            return true;
        }

        // The detector sees each touch before the views do. TouchGestureListener.onDown returns
        // false, so the down event still goes on to super.
        if (gestureDetector != null) {
            boolean ongesture = gestureDetector.onTouchEvent(ev);
            if (ongesture) return ongesture;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 结束阅读界面。
     */
    @Override
    public void finish() {
        // Progress is saved before super.finish, so each finish call on this activity records it
        // when a book exists. That includes the exit item, Back in immersive mode, a failed open
        // and a cancelled dialog.
        saveReadingProgress();

        super.finish();
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Holds up to three views, one each from the menu bar, the zoom window and the brightness
        // window. Null is returned instead of an empty list.
        ArrayList<View> views = new ArrayList<View>(2);
        if (menuBar != null && menuBar.getBottomView() != null)
            views.add(menuBar.getBottomView());
        if (zoomWindow != null && zoomWindow.getBottomView() != null)
            views.add(zoomWindow.getBottomView());
        if (brightWindow != null && brightWindow.getBottomView() != null)
            views.add(brightWindow.getBottomView());
        if (views.size() == 0)
            return null;
        else
            return views;
    }

    @Override
    public void onRefresh() {
        hideNavigationBarIfNeeded();
    }

    @Override
    public void refresh() {
        onRefresh();
    }

    /**
     * 处理书籍加载等消息。
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Codes handled here are consumed; anything else goes on to ActivityBase.handleMessage.
        boolean result = false;

        switch (msg.what) {
            // 400 shows the opening progress dialog. Cancelling that dialog finishes the activity
            // through CancelListener.
            case 400:
                result = true;
                this.showProgressDialog(this.getResources().getString(R.string.opening_tip), new CancelListener(), null);
                hideNavigationBarIfNeeded();
                break;

            case 401:
                result = true;

                this.hideProgressDialog();
                // A null PageLoadMessage skips the page load but still installs the gesture
                // detector and key listener. The book's stored mReadZoom is used as the zoom.
                PageLoadMessage loadMessage = (PageLoadMessage) msg.obj;
                if (loadMessage != null) {
                    loadPage(loadMessage.url, loadMessage.positionX, loadMessage.positionY, this.book
                            .getBookItem().mReadZoom);
                }

                initGestureDetector();
                initKeyListener();
                break;

            // 402 and 403 both close the reader after a failure toast; only the message differs.
            case 402:
                result = true;
                this.hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail);
                finish();
                break;
            case 403:
                result = true;
                this.hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail_nosupport);
                finish();
                break;
            // 920008 only hides the navigation bar again. 451 is consumed with no action.
            case 920008:
                result = true;
                hideNavigationBarIfNeeded();
                break;

            case 451:
                result = true;
                break;
            default:
                break;
        }

        return result || super.handleMessage(msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In multi-window mode, an open chapter panel is told about the new configuration. The top
        // padding is recomputed on every change.
        if (APP.isInMultiWindowMode && chapterWindow != null) {
            chapterWindow.onScreenConfigChanged(newConfig);
        }
        if (mControl != null && htmlLayout != null) {
            htmlLayout.setPadding(0, DiffShapeScreenUtil.getTopPadding(), 0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_html);

        // A book is created only when none exists yet.
        if (this.book == null) {
            String filePath = this.getIntent().getStringExtra("FilePath");
            if (filePath == null || "".equals(filePath)) {
                finish();
            }

            BookEngineBase book = null;
            BookBase bookBase = BookBase.create(filePath);
            // Only a BookEngineBase is accepted. Any other BookBase result leaves book null, and
            // the activity closes below.
            if (bookBase instanceof BookEngineBase) {
                book = (BookEngineBase) bookBase;
            }

            this.book = book;
        }

        // This goes through the override, so a configured screen direction of 0 or 1 wins over
        // landscape.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        restScreenOn();

        if (this.book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            finish();
            return;
        }

        this.configChanger = new ConfigChanger();

        this.initWebView();

        resultSet = false;
        // Resets static chapter-panel state: the tab index and the remembered bookmark and notes
        // list positions.
        WindowUIChapList.gTabIndex = 1;
        WindowUIChapList.gMarkLastIndex = WindowUIChapList.gMarkLastOffset = WindowUIChapList.gNotesLastIndex = WindowUIChapList.gNotesLastOffset = 0;

        this.durationRecorder = new DurationRecorder("read");
        this.durationRecorder.setType("chm");
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DurationTracker.flush();
    }

    @Override
    public void onGlobalLayoutChanged(final View v) {
        super.onGlobalLayoutChanged(v);
        if (menuBar != null) {
            // Repositions the eye-protection control after each layout change while the menu bar
            // exists.
            menuBar.fixProtectEyePosition();
        }
    }

    /**
     * 拦截onKeyDown。
     * 引导显示时拦截返回键和音量键。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the guide shows, Back dismisses it and the volume keys are swallowed; other keys
        // continue as usual.
        if (guide != null && guide.isGuideShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guide.dismissGuide();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        if (this.keyListener != null) {
            boolean result = keyListener.onKey(null, keyCode, event);
            if (result)
                return result;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 拦截onKeyUp。
     * 菜单键用于显示菜单栏。
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.keyListener != null) {
            boolean result = keyListener.onKey(null, keyCode, event);
            if (result)
                return result;
        }
        // The menu key opens or closes the menu on key up, once the key listener has declined it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // 强制保存进度
        this.book.updatePosition(this.bookView, this.bookView
                .getScrollXPercent(), this.bookView.getScrollYPercent());
        // The position goes to the engine here without saveProgress. saveProgress runs in
        // saveReadingProgress, on finish.
        clearPauseState();
        // Pairs with the registration done in onResume.
        unregisterTimeTickReceiver();

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The top padding comes from DiffShapeScreenUtil and is applied again on configuration
        // changes.
        htmlLayout.setPadding(0, DiffShapeScreenUtil.getTopPadding(), 0, 0);

        webSettings.setMinimumLogicalFontSize(16);
        // Converts the 0–255 system setting to a fraction; for example, 128 gives about 0.502.
        // This must run before applyReadBrightness below, which reads it.
        this.systemBrightness = this.getSystemBrightness() / 255.0f;

        // The engine reports back through the handler as messages 400 to 403. Opening is requested
        // only when the engine is not open yet, so resuming does not reload the book.
        if (!this.book.isOpen()) {
            book.open(this.getHandler());
        }

        // Pinch zoom follows the stored config each time the screen resumes.
        webSettings.setBuiltInZoomControls(ConfigMgr.getInstance()
                .getReadConfig().mEnableChmZoom);
        webSettings.setSupportZoom(ConfigMgr.getInstance()
                .getReadConfig().mEnableChmZoom);

        // 保持屏幕
        saveScreenOffTimeout();

        this.applyReadBrightness();

        updateSystemBar();

        this.registerTimeTickReceiver();

        // 刷新护眼图标
        refreshEyeProtectIcon();
        hideNavigationBarIfNeeded();

        // The book id is refreshed on each resume and is 0 when no item is available.
        this.durationRecorder.setBookId(String.valueOf(getBookId()));
        this.durationRecorder.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.durationRecorder.storageAndStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus stores the scroll percentages in the engine without persisting them.
        if (book != null && bookView != null && !hasFocus) {
            book.updatePosition(bookView, bookView.getScrollXPercent(),
                    bookView.getScrollYPercent());
        }
        // The multi-window reset happens only when focus is gained.
        if (!hasFocus) return;
        resetControlsForMultiWindow();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // mScreenDirection 0 forces portrait and 1 forces landscape, whatever the caller asked
        // for. Other values keep the requested orientation.
        int screenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
        switch (screenDirection) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                break;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public class EmptyKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Declines every key, so callers go on to their remaining handling.
            return false;
        }

    }

    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Taps inside a shown menu bar are left to the bar.
            if (menuBar != null && menuBar.isShown()) {
                if (menuBar.contains(e.getX(), e.getY())) return false;
            }
            // The view is split into a nine-zone grid. Only the middle zone, Nine_Five, toggles
            // the menu, and only when the hit test does not report a link.
            PageZoneHelper.Zone tapZone = PageZoneHelper.getZone(
                    PageZoneHelper.LayoutMode.Nine, bookView.getWidth(), bookView.getHeight(), (int) e.getX(),
                    (int) e.getY());
            switch (tapZone) {
                case Nine_Five:
                    WebView.HitTestResult hitTestResult = bookView.getHitTestResult();
                    // A null hit test result is treated the same as no link.
                    if (hitTestResult == null) {
                        showMenu();
                        break;
                    }
                    int hitType = hitTestResult.getType();
                    switch (hitType) {
                        case WebView.HitTestResult.ANCHOR_TYPE:
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:

                            break;
                        default:
                            showMenu();
                            break;
                    }
                    break;
            }
            // Returning false leaves the down event unclaimed, so the WebView still handles the
            // tap.
            return false;
        }
    }

    public class CancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object dlg) {
            // Cancelling the opening dialog closes the reader.
            finish();
        }

    }

    public class BrowserWebViewClient extends WebViewClient {

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // The scale is stored as a percentage; for example, a new scale of 1.5 becomes 150.
            int newP = (int) (newScale * 100);
            bookView.setZoom(newP);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //简单判断网页加载器的状态
            //如果页面在加载中,则停止加载
            if (view.getProgress() < 100) {
                // A page that is still loading is stopped before the new one starts. Returning
                // true tells the WebView the host handled the URL, and here that handling is
                // loading it in the same view.
                view.stopLoading();
            }
            view.loadUrl(url);
            return true;
        }
    }

    public class ProgressChromeClient extends WebChromeClient {

        /**
         * Set to false when a load completes.
         */
        public boolean restorePending = false;

        private void restoreScrollPosition() {
            float origX = Activity_BookBrowser_HTML.this.positionX;
            float origY = Activity_BookBrowser_HTML.this.positionY;

            // A page with no laid-out content is not scrolled, and the stored target is kept for a
            // later progress callback.
            int contentHeight = Activity_BookBrowser_HTML.this.bookView.getContentHeight();
            if (contentHeight <= 0) {
                // Never scroll if the mContent height is not positive
                return;
            }
            Activity_BookBrowser_HTML.this.bookView.scrollToPercent(origX, origY);

            final int newContentHeight = Activity_BookBrowser_HTML.this.bookView.getContentHeight();
            // If scrolling changed the content height, the target is kept so a later callback can
            // try again. Only a scroll with a stable height resets the target to 0, 0.
            if (contentHeight != newContentHeight) {
                return;
            }

            Activity_BookBrowser_HTML.this.positionX = 0;
            Activity_BookBrowser_HTML.this.positionY = 0;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The restore runs each time progress reports 100 or more.
            if (newProgress >= 100) {
                this.restorePending = false;
                this.restoreScrollPosition();
            }

        }
    }

    public class SafeGestureDetector extends GestureDetector {
        public SafeGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Forwards the event to GestureDetector unchanged.
            return super.onTouchEvent(ev);
        }
    }


    @Override
    public boolean isReadingPage() {
        return true;
    }
}
