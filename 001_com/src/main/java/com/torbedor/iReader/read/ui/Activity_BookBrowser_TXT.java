/*
 * Hosts the plain-text reader: it copies the launch extras into an argument Bundle and shows
 * BookBrowserFragment inside a full-screen cover layout, with a loading overlay (preLayout)
 * stacked above it. If the book file already exists, the fragment starts at once. Otherwise, when
 * a positive book id is given, it waits for a queued serialized-epub chapter task, styling the
 * overlay from the reading config. downloadListener then either opens the fragment or shows a
 * retry view. handleMessage shows download percentages and opens the fragment once a file fetched
 * through downloadBook lands in this book's directory, and onDestroy cancels a task still pending
 * and may delete the book's directory.
 */
package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.serializedEpub.task.EpubTask;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import app.core.ActivityFrameLayout;
import app.core.FileDownloadInfo;
import app.core.Refreshable;
import app.core.TaskCallback;

public class Activity_BookBrowser_TXT extends ActivityBase implements Refreshable {
    /**
     * Extra keys shared by the launching Intent and fragmentArgs; initReadPage copies each extra
     * into the Bundle under the same key.
     */
    public static String FILE_PATH_KEY = "FilePath";
    public static String CHAP_INDEX_KEY = "ChapIndex";
    public static String GOTO_CHAPTER_KEY = "gotoChapter";
    public static String ONLINE_READ_KEY = "OnlineRead";
    public static String SHELF_HIDE_KEY = "ShelfHide";
    public static String FROM_WEB_KEY = "FromWeb";
    public static String BOOK_ID_KEY = "BookId";
    // Names the launchers use for the same extras (a position given as an int is a chapter index).
    public static final String KEY_BOOK_PATH = FILE_PATH_KEY;
    public static final String KEY_BOOK_ID = BOOK_ID_KEY;
    public static final String KEY_READ_POSITION = CHAP_INDEX_KEY;
    public static final String KEY_JUMP_POSITION = GOTO_CHAPTER_KEY;
    public static final String KEY_NET_BOOK = SHELF_HIDE_KEY;
    public static final String KEY_FROM_WEB = FROM_WEB_KEY;
    public static final String KEY_DRAW = ONLINE_READ_KEY;

    /**
     * Threshold in the units of FileDownloadInfo.fileTotalSize: only larger files get a
     * percentage, which also keeps fileTotalSize / 100 at 1500 or more, so the divisor in
     * handleMessage is never zero.
     */
    public static final int LARGE_FILE_SIZE = 150000;
    /**
     * coverLayout holds the reader fragment; preLayout is added to contentContainer after it, so
     * it draws on top until fadeOutPreLayout removes it.
     */
    private FrameLayout coverLayout;
    private ViewGroup contentContainer;
    View preLayout;

    /**
     * -1 when the Intent has no id; BookDownloadListener overwrites it with the FileId from the
     * server response.
     */
    int bookId;
    /**
     * Set by fadeOutPreLayout so the delayed task in showLoadingDelayed does not bring the spinner
     * back after the overlay has gone.
     */
    private boolean fadedOut = false;
    private View loadingContainer;
    MaterialProgressBar loadingProgressBar;
    private TextView loadErrorView;
    TextView downloadRateView;

    public static boolean sFirstOpenFlag = false;
    public static boolean sLastOpenFlag = false;
    /**
     * True while a front download task is waiting for downloadListener; onDestroy uses it to
     * decide whether to cancel and clean up.
     */
    private boolean taskRegistered = false;
    /**
     * Kept so the retry click can restart it through clone(); cleared once a download succeeds.
     */
    private EpubTask downloadTask;
    /**
     * Set by FragmentReplaceRunnable before a downloadBook request; handleMessage case 123 accepts
     * a finished file only while it is set, then deletes that file and clears the field.
     */
    String downloadFilePath;
    BookBrowserFragment bookBrowserFragment;
    /**
     * Built once in initReadPage and reused for every start of bookBrowserFragment;
     * DownloadSuccessRunnable later replaces its path and id.
     */
    Bundle fragmentArgs;

    /**
     * downloadRateView is only looked up in the download branch of initReadPage or in
     * DownloadSuccessRunnable, so for a book that was already on disk this does nothing.
     */
    private void showDownloadPercent(int progress) {
        if (downloadRateView == null) {
            return;
        }
        downloadRateView.setVisibility(View.VISIBLE);
        downloadRateView.setText(progress + "%");
    }

    private void initReadPage() {
        contentContainer = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        coverLayout = new ActivityFrameLayout(Activity_BookBrowser_TXT.this);
        bookBrowserFragment = new BookBrowserFragment();
        coverLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        bookId = intent.getIntExtra(BOOK_ID_KEY, -1);
        String epubfilename = intent.getStringExtra(FILE_PATH_KEY);
        // -1 when absent, so the task id built below ends in "_0"; for example, bookId 42 with
        // chapIndex 2 gives "ChapDownloadTask_42_3".
        int chapIndex = intent.getIntExtra(CHAP_INDEX_KEY, -1);
        boolean isOnLineRead = intent.getBooleanExtra(ONLINE_READ_KEY, false);
        boolean isShelfHide = intent.getBooleanExtra(SHELF_HIDE_KEY, false);
        boolean isFromWeb = intent.getBooleanExtra(FROM_WEB_KEY, false);
        int gotoChapter = intent.getIntExtra(GOTO_CHAPTER_KEY, 0);
        fragmentArgs = new Bundle();
        fragmentArgs.putString(FILE_PATH_KEY, epubfilename);
        fragmentArgs.putInt(CHAP_INDEX_KEY, chapIndex);
        fragmentArgs.putInt(GOTO_CHAPTER_KEY, gotoChapter);
        fragmentArgs.putBoolean(ONLINE_READ_KEY, isOnLineRead);
        fragmentArgs.putBoolean(SHELF_HIDE_KEY, isShelfHide);
        fragmentArgs.putBoolean(FROM_WEB_KEY, isFromWeb);
        // The fragment receives a BookId only when the Intent carried one.
        if (bookId != -1) {
            fragmentArgs.putString(BOOK_ID_KEY, String.valueOf(bookId));
        }
        String taskId = "ChapDownloadTask_" + bookId + "_" + (chapIndex + 1);
        preLayout = View.inflate(this, R.layout.read_pre_layout, null);
        loadingContainer = preLayout.findViewById(R.id.loading_container);
        // Order matters: the cover is added first and the overlay second, so the overlay hides the
        // reader until it fades out.
        contentContainer.addView(coverLayout);
        contentContainer.addView(preLayout);

        // The file is already on disk, so any queued chapter task with this id is cancelled and
        // the reader opens without waiting.
        if (FILE.isExist(epubfilename)) {
            loadingContainer.setVisibility(View.GONE);
            SerializedEpubTaskManager.getInstance().cancelTask(taskId);
            bookBrowserFragment.setArguments(fragmentArgs);
            getCoverFragmentManager().startFragment(bookBrowserFragment, coverLayout);
        } else if (bookId > 0) {

            // 显示加载进度
            loadingProgressBar = (MaterialProgressBar) preLayout.findViewById(R.id.loading_progress);
            // The spinner takes the theme font colour passed through Util.getNightColor.
            int nightColor = Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
            loadingProgressBar.setProgressColor(nightColor);
            loadErrorView = (TextView) preLayout.findViewById(R.id.load_error);
            downloadRateView = (TextView) preLayout.findViewById(R.id.download_rate);

            // 根据配色更换背景、文字颜色
            ConfigChanger changer = new ConfigChanger();
            if (changer.getRenderConfig().isUseBgImgPath()) {
                Bitmap bitmap = VolleyLoader.getInstance().get(this, changer.getRenderConfig().getBgImgPath());
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                // Themes whose name starts with "theme_bg2" keep BitmapDrawable's default untiled
                // drawing; every other image background is repeated in both directions.
                if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg2")) {
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    drawable.setDither(true);
                }
                preLayout.setBackgroundDrawable(drawable);
            } else {
                preLayout.setBackgroundColor(changer.getRenderConfig().getBgColor());
            }
            int fontColor = changer.getRenderConfig().getFontColor();
            // Keeps the RGB channels and sets alpha to 255 / 2 = 127, so for example 0xFF333333
            // becomes 0x7F333333, a half-transparent tone for the status texts.
            fontColor = Color.argb(255 / 2, Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
            loadErrorView.setTextColor(fontColor);
            downloadRateView.setTextColor(fontColor);

            downloadTask = SerializedEpubTaskManager.getInstance().getTask(taskId);
            // With no task registered under this id there is nothing to wait for, so the activity
            // closes.
            if (downloadTask == null) {
                finish();
            } else {
                // The error view doubles as a retry button: it brings the spinner back, hides
                // itself and starts downloadTask.clone() with the same listener, and any exception
                // leaves the views as just set.
                loadErrorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (loadingContainer != null && loadErrorView != null) {
                                loadingContainer.setVisibility(View.VISIBLE);
                                loadErrorView.setVisibility(View.GONE);
                            }
                            taskRegistered = true;
                            SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(downloadTask.clone(), downloadListener);
                        } catch (Exception e) {
                        }
                    }
                });

                // Marked before posting, so leaving the screen before the callback arrives still
                // makes onDestroy cancel the task.
                taskRegistered = true;
                SerializedEpubTaskManager.getInstance().postStartFrontTask(downloadListener);
            }
        } else {
            finish();
        }
    }

    /**
     * onResult posts its UI work to mHandler and drops it if the activity is finishing; success
     * opens the reader with the original fragmentArgs, while failure swaps the spinner for the
     * retry view and shows a toast.
     */
    private TaskCallback downloadListener = new TaskCallback() {
        @Override
        public void onResult(final SerialTask task, final boolean success, Object result) {
            APP.hideProgressDialog();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    // Cleared for both outcomes, so onDestroy no longer cancels the task or
                    // deletes the book directory after the task has reported.
                    taskRegistered = false;
                    if (success) {
                        downloadTask = null;
                        bookBrowserFragment.setArguments(fragmentArgs);
                        if (loadingProgressBar != null) {
                            loadingProgressBar.stopProgressAnimFillAfter();
                        }
                        getCoverFragmentManager().startFragment(bookBrowserFragment, coverLayout);
                    } else {
                        if (loadingContainer != null && loadErrorView != null) {
                            loadingContainer.setVisibility(View.GONE);
                            loadErrorView.setVisibility(View.VISIBLE);
                        }
                        APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    }
                }
            });
        }
    };

    /**
     * Shows the spinner only if the overlay has not faded out within 100 ms, so quick opens never
     * flash it.
     */
    public void showLoadingDelayed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!fadedOut) {
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    /**
     * fadedOut is set even when preLayout is null, which still stops a pending showLoadingDelayed.
     * The 100 ms fade holds at alpha 0 through fillAfter, and the view is detached in a posted
     * task that runs after onAnimationEnd returns.
     */
    public void fadeOutPreLayout() {
        fadedOut = true;
        if (preLayout == null) {
            return;
        }
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(100);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        preLayout.clearAnimation();
                        preLayout.setVisibility(View.GONE);
                        contentContainer.removeView(preLayout);
                    }
                });
            }
        });
        preLayout.startAnimation(alphaAnimation);
    }

    /**
     * Asks the server for the book by FileId; BookDownloadListener handles the response and builds
     * the local path from the returned file name.
     */
    public void downloadBook(int FileId, final String filePath) {
        CacheHttpClient downloadClient = new CacheHttpClient();
        downloadClient.setOnHttpEventListener(new BookDownloadListener(this, filePath));
        downloadClient.get2(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + FileId));
    }

    /**
     * Acts only on API 18 (JELLY_BEAN_MR2), and only when the reading config hides the system bar.
     */
    public void showSysBarOnApi18() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                showSystemStatusBar();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch that starts a gesture calls restScreenOn; the event is still
                // dispatched normally.
                restScreenOn();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Returns the reader fragment's bottom views, or null while no BookBrowserFragment is on
        // top, for example during the download overlay.
        BaseFragment fragment = getCoverFragmentManager() != null ? getCoverFragmentManager().getTopFragment() : null;
        if (fragment != null && fragment instanceof BookBrowserFragment) {
            BookBrowserFragment bookFragment = (BookBrowserFragment) fragment;
            return bookFragment.getBottomViews();
        }
        return null;
    }

    public long getStartOpenBookTime() {
        // Milliseconds elapsed since onCreate stored mStartOpenBookTime.
        return System.currentTimeMillis() - mStartOpenBookTime;
    }

    @Override
    public ArrayList<View> getTopView() {
        BaseFragment fragment = getCoverFragmentManager() != null ? getCoverFragmentManager().getTopFragment() : null;
        if (fragment != null && fragment instanceof BookBrowserFragment) {
            BookBrowserFragment bookFragment = (BookBrowserFragment) fragment;
            return bookFragment.getTopView();
        }
        return null;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public boolean isTXT() {
        return true;
    }

    /** Called before the font page starts: the reader's font window (id 900000000) closes at once. */
    public void onStartFontPage() {
        if (mControl != null) {
            mControl.dismissWithoutAnimation(900000000);
        }
    }

    @Override
    public void refresh() {
        // Redraws the current page only when the reader fragment is on top.
        BaseFragment topFragment = getCoverFragmentManager() != null ? getCoverFragmentManager().getTopFragment() : null;
        if (topFragment != null && topFragment instanceof BookBrowserFragment) {
            BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
            fragment.refreshPageNow();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;
        switch (msg.what) {
            // Download progress: only this book's preRes.zip above LARGE_FILE_SIZE with
            // downloadStatus 1 or 4 is shown. For example, total 300000 and downloaded 150000 give
            // 150000 / (300000 / 100) = 150000 / 3000 = 50, shown as "50%".
            case 121:
                FileDownloadInfo info = (FileDownloadInfo) msg.getData().getSerializable("downloadInfo");
                if (info != null && !TextUtils.isEmpty(info.filePathName) && info.filePathName.endsWith("/" + bookId + "/preRes.zip") && info.fileTotalSize > LARGE_FILE_SIZE
                        && (info.downloadStatus == 1 || info.downloadStatus == 4)) {
                    int progress = (int) (info.downloadedSize / (info.fileTotalSize / 100));
                    showDownloadPercent(progress);// 显示下载进度
                }
                isHandled = true;
                break;
            // A file finished downloading: only when a downloadBook flow is pending and the path
            // lies in this book's serialized-epub directory does the reader open, with the
            // arguments updated by DownloadSuccessRunnable.
            case 123:
                String filePath = (String) msg.obj;
                if (!TextUtils.isEmpty(downloadFilePath) && !TextUtils.isEmpty(filePath) && filePath.startsWith(PATH.getSerializedEpubBookDir(bookId))) {
                    downloadTask = null;
                    bookBrowserFragment.setArguments(fragmentArgs);
                    if (loadingProgressBar != null) {
                        loadingProgressBar.stopProgressAnimFillAfter();
                    }
                    getCoverFragmentManager().startFragment(bookBrowserFragment, coverLayout);
                    FILE.delete(downloadFilePath);
                    // Cleared so later messages of this kind do not restart the fragment or delete
                    // the file again.
                    downloadFilePath = null;
                }
                isHandled = true;
                break;
            default:
                break;
        }
        // Both cases consume the message even when their filters reject it; every other code goes
        // to the base class.
        if (isHandled) {
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onBackPressed() {
        // An IllegalStateException thrown by the base back handling is logged instead of crashing
        // the reader.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            LOG.e(e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window background, brightness and fullscreen flags are set before super.onCreate.
        // initReadPage runs after it, so the content view it adds to already exists.
        DiffShapeScreenUtil.setDisplayCutoutShortEdges(getWindow());
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        restScreenOn();
        // Button backlight is set to 0 only when BrightnessHelper reports that its field is
        // available.
        if (BookBrowserFragment.BrightnessHelper.initField()) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            BookBrowserFragment.BrightnessHelper.setButtonBrightness(attrs, 0f);
            getWindow().setAttributes(attrs);
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) { // 阅读时显示系统状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setGuestureEnable(false);
        super.onCreate(savedInstanceState);
        initReadPage();
        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one placeholder item so the options menu is not empty; opening it is redirected in
        // onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still pending at destroy time is cancelled, and if the book is not in the
        // database, its serialized-epub directory is deleted so a partial download of an unshelved
        // book is not left on disk.
        if (taskRegistered) {
            SerializedEpubTaskManager.getInstance().cancelFrontTask();
            if (DBAdapter.getInstance().queryBookIDIsExist(bookId) == false) {
                FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(bookId)));
            }
        }
        dealWithRefreshReadTime();
        K12Rely.checkShowDialog();
    }

    @Override
    public void onGlobalLayoutChanged(View rootView) {
        // On each layout change the reader's bottom views are re-offset against the root view, and
        // the eye-protection control is repositioned when the menu bar exists.
        BaseFragment topFragment = getCoverFragmentManager() != null ? getCoverFragmentManager().getTopFragment() : null;
        if (topFragment != null && topFragment instanceof BookBrowserFragment) {
            BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
            fragment.adjustBottomViewOffset(rootView);
            if (BookBrowserFragment.getReadMenuBar(fragment) != null) {
                BookBrowserFragment.getReadMenuBar(fragment).fixProtectEyePosition();
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Toggles the reader's own menu and returns false, so the system options menu is never
        // shown.
        BaseFragment topFragment = getCoverFragmentManager() != null ? getCoverFragmentManager().getTopFragment() : null;
        if (topFragment != null && topFragment instanceof BookBrowserFragment) {
            BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
            fragment.toggleReadMenu();
        }
        return false;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        new StringBuilder().append("hasFocus:").append(hasFocus);
        // Passes the focus change on so the reader can update its book view layout.
        BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
        if (topFragment != null && topFragment instanceof BookBrowserFragment) {
            ((BookBrowserFragment) topFragment).updateBookViewLayout(hasFocus);
        }
    }

    /**
     * 绕过本类的空实现，直接设置屏幕方向
     */
    public void setRequestedOrientationBySuper(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    // 忽略外部的屏幕方向请求
    @Override
    public void setRequestedOrientation(int requestedOrientation) {

    }
}
