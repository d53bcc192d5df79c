package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.MenuItemSelectView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ISettingListener;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.read.edu.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import app.core.Annotation;
import app.core.StringUtil;
import app.core.MessageListener;
import app.core.KeyRecord;
import app.core.CustomStyle;
import app.core.ReorderCallback;
import app.core.CommonWindowManager;
import app.core.CheckListener;
import app.core.WebViewHandler;
import app.core.BookNotes;
import app.core.MultiTouchHandler;
import app.core.WindowStateListener;
import app.core.ItemCallback;
import app.core.IdeaManager;
import app.core.ReadDurationEvent;
import app.core.DurationRecorder;
import app.core.TtsLogUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
        GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {

    // Reapplies the layout config when ideas change in the chapter being read.
    public static class ConfigChangeObserver implements com.torbedor.iReader.idea.IdeaHelper.ChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment browserFragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(browserFragment);
        }

        @Override
        public void onChanged(boolean refresh, ArrayList<Integer> chaps) {
            WeakReference<BookBrowserFragment> ref = fragmentRef;
            if (ref != null && ref.get() != null && fragmentRef.get().layoutCore != null
                    && chaps.contains(BookBrowserFragment.getPendingChapterIndex(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    public static boolean sIsReading;
    public static boolean sTwoPageChanged;
    private boolean mIsFirstShow;
    private boolean mIsLayoutReady;
    private boolean mIsPaused;
    private boolean mIsBookOpened;
    public LayoutCore layoutCore;
    private ChapterItem chapterItem;
    private boolean mHasGuideShown;
    public ConfigChanger configChanger;
    private int mChapterIndex;
    private boolean mIsMenuShowing;
    private HighLighter highLighter;
    public String bookPath;
    private boolean mIsFeeLoading;
    private Searcher searcher;
    private ReadMenu_Bar readMenuBar;
    private String webUrl;
    private AbsWindow currentWindow;
    private boolean mIsWebEntryEnabled;
    private boolean mIsScreenLocked;
    private int mScreenOrientation;
    private CommonWindow commonWindow;
    private com.torbedor.iReader.read.Tts.TtsHelper ttsHelper;
    private com.torbedor.iReader.idea.IdeaHelper ideaHelper;
    private WindowWebView webWindow;
    private boolean mIsTtsMode;
    private boolean mIsAutoScroll;
    private com.torbedor.iReader.idea.IdeaController ideaController;
    private Relation relation;
    private ConfigChangeObserver configChangeObserver;
    private ReadStateHelper readStateHelper;
    private BookOpenHelper bookOpenHelper;
    private boolean mIsChapterLoaded;
    private int mLastOrientation;
    private CountDownTimer countDownTimer;
    private boolean mIsNightChanged;
    private View.OnKeyListener keyListener;
    private boolean mIsVolumeKeyDown;
    private JNIDividePageCallback dividePageCallback;
    private boolean mIsDividePageDone;
    private JNINavigationCallback navigationCallback;
    private boolean mIsTwoPage;
    private BroadcastReceiver broadcastReceiver;
    private boolean mIsBrightnessChanged;
    private GestureDetector gestureDetector;
    private com.torbedor.iReader.plugin.PluginHelper pluginHelper;
    public BookView bookView;
    private boolean mIsFromShelf;
    private PageHelper pageHelper;
    private int mStatusBarHeight;
    private ChapterHelper chapterHelper;
    private Activity_BookBrowser_TXT browserActivity;
    private AudioHelper audioHelper;
    private View contentView;
    private ViewHighLight viewHighLight;
    private boolean mIsGuideShowing;
    private FrameLayout containerLayout;
    private com.torbedor.iReader.operate.OperateHelper operateHelper;
    private boolean mIsAutoRead;
    private com.torbedor.iReader.read.ui.chap.ChapterListHelper chapterListHelper;
    private AbsWindow catalogWindow;
    private boolean mIsLoaded;
    private LayoutInflater layoutInflater;
    private AbsWindow noteWindow;
    public boolean isEnabled;
    private AbsWindow autoScrollWindow;
    private int mTouchSlop;
    private String bookName;
    private float mTextScale;
    private String chapName;
    private boolean mIsLongPress;
    private WindowBase baseWindow;
    private TipHelper tipHelper;
    private boolean mIsTouchMoved;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private ReadDurationEvent readDurationEvent;
    private Rect clipRect;
    private AbsWindow activeWindow;
    private ReadDurationEvent lastReadDurationEvent;
    private BookHighLight highLight;
    private MarkHelper markHelper;
    private DurationRecorder readCounter;
    private long mLastClickTime;
    public com.torbedor.iReader.read.Book.AbsBook book;
    private DurationRecorder chapterCounter;
    private com.torbedor.iReader.guide.GuideHelper guideHelper;
    private Calendar calendar;
    private String bookId;
    private MultiTouchHandler multiTouchHandler;
    private float lastTouchX;
    private boolean mIsFullScreen;
    private BookNotes bookNotes;
    private float lastTouchY;
    private boolean mIsVertical;
    private SystemBarTintManager systemBarTintManager;
    private String bookKey;
    private GalleryManager galleryManager;
    private String chapterKey;
    private boolean mIsImmersive;
    private boolean mIsHideStatusBar;
    private Dialog dialog;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private Time time = new Time();
    private boolean mIsExiting = false;
    private boolean mIsStopped = false;
    private MotionEvent downEvent = null;
    public MotionEvent gestureEvent = null;
    private MotionEvent lastGestureEvent = null;
    private boolean mIsFirstResume = true;
    private KeyRecord gestureHelper = new KeyRecord();
    private boolean mCanTurnPage = true;
    private boolean isLoading = false;
    private String bookIdValue = "";
    private ArrayMap<String, String> extraParams = new ArrayMap<>();
    private boolean fontDialogShown = false;
    private int currentPageIndex = 1;
    private int lastChapterIndex = -1;
    private boolean mIsFeeChecked = false;
    private boolean mIsOrderChecked = false;
    private int currentChapter = -1;
    private int[] txtMargin = {0, 0, 0, 0};
    private int edgePadding = Util.dipToPixel2(6);
    private boolean mHasRefreshed = false;
    private Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            UICore uiCore = layoutCore;
            if (uiCore == null) {
                return;
            }
            uiCore.onRefreshPage(true);
            refreshPagePending = false;
        }
    };
    public boolean refreshPagePending = false;
    public ISettingListener settingListener = new ISettingListener() {

        @Override
        public void onChangeFontSize(int size) {
            configChanger.sizeTo(size);
        }

        @Override
        public void onChangeTurnPage(int page) {
            // effect mode 3 is vertical scrolling
            int kTurnEffectMode = (page + 1) % 4;
            if (kTurnEffectMode == 3 && book.isVerticalLayout()) {
                APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                return;
            }
            if (kTurnEffectMode == 3 && layoutCore != null && layoutCore.isHtmlFeePageCur()) {
                APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                return;
            }
            configChanger.turnBookEffectTo(kTurnEffectMode);
            if (kTurnEffectMode == 3) {
                configChanger.readModeTo(Config_Read.ReadMode.Scroll);
            } else {
                configChanger.readModeTo(Config_Read.ReadMode.Read);
            }
            LayoutCore core = layoutCore;
            if (core != null) {
                core.setConfigEffectMode(kTurnEffectMode);
            }
            UICore uiCore = layoutCore;
            if (uiCore != null) {
                uiCore.reloadTurnEffect();
            }
            scheduleRefreshPage();
        }

        @Override
        public void onChangeVocabularyLevel(int level, String value) {
            com.torbedor.iReader.english.EnglishHelper.setStarTag(value);
            clearHighlightsAndRefresh();
            TtsLogUtil.d(value);
        }

        @Override
        public void tryLoadFont() {
            BookBrowserFragment.getFontWindowControl(BookBrowserFragment.this).dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Plugin.startFont(getActivity(), null, 18);
                }
            }, 300L);
        }
    };
    public MenuItemSelectView.OnItemClickListener menuItemSelectListener = new MenuItemSelectView.OnItemClickListener() {
        @Override
        public void onItemClick(final int oldPos, final int pos) {
            if (pos == oldPos) {
                return;
            }
            if (PluginRely.isLoginSuccess()) {
                BookBrowserFragment.relayoutPage(BookBrowserFragment.this, oldPos, pos);
            } else {
                PluginRely.login(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        BookBrowserFragment.relayoutPage(BookBrowserFragment.this, oldPos, pos);
                    }
                });
                if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                    BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setSelectIndex(oldPos);
                }
            }
        }
    };
    public CheckListener twoPageCheckListener = new CheckListener() {

        @Override
        public void onCheck(View view, boolean isCheck) {
            sTwoPageChanged = true;
            configChanger.enableTwoPage(isCheck);
            if (layoutCore != null && layoutCore.isBookOpened()) {
                int displayW = BookBrowserFragment.getDisplayWidth(BookBrowserFragment.this);
                int displayH = BookBrowserFragment.getDisplayHeight(BookBrowserFragment.this);
                if (displayW > 0 && displayH > 0) {
                    layoutCore.onSurfaceChange(BookBrowserFragment.getDisplayWidth(BookBrowserFragment.this),
                            BookBrowserFragment.getDisplayHeight(BookBrowserFragment.this));
                }
            }
        }
    };
    public ItemCallback themeSelectListener = new ItemCallback() {
        @Override
        public void onSelect(final CustomStyle style, int type) {
            if (type == 1) {
                BookBrowserFragment.runThemeTask(BookBrowserFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        configChanger.themeTo(style.name);
                        if (style.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(style.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig()
                                    .changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.setNightEnabled(BookBrowserFragment.this,
                                    ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
                            BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this)
                                    .setNightCheck(BookBrowserFragment.isNightEnabled(BookBrowserFragment.this));
                            BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                            SystemBarUtil.invalidateAll(BookBrowserFragment.getSystemBarTintManager(BookBrowserFragment.this));
                            BookBrowserFragment.getBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
                        }
                        onThemeChanged(-2);
                    }
                });
            }
        }
    };
    public ListenerBright brightnessListener = new ListenerBright() {
        @Override
        public void onChangeBright(float value) {
            if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                configChanger.neightBrightnessTo(value / 100f);
                configChanger.enableNeightAutoBrightness(false);
            } else {
                configChanger.brightnessTo(value / 100f);
                configChanger.enableAutoBrightness(false);
            }
            BookBrowserFragment.setBrightnessChanged(BookBrowserFragment.this, true);
            BookBrowserFragment.getBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
        }

        @Override
        public void onSwitchNight(boolean isNight) {
            configChanger.enableNightMode(isNight, book.isFineBook());
        }

        @Override
        public void onSwitchSys(boolean isSys) {
            if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                configChanger.enableNeightAutoBrightness(isSys);
            } else {
                configChanger.enableAutoBrightness(isSys);
            }
            if (isSys) {
                BookBrowserFragment.getBrowserActivity(BookBrowserFragment.this).setBrightnessToSystem();
            } else {
                BookBrowserFragment.getBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
            }
        }
    };
    private Runnable startLocalImageRunnable = new Runnable() {
        @Override
        public void run() {
            hideAllWindows();
            Intent intent = new Intent(getActivity(), ActivityLocalImage.class);
            intent.putExtra("BookPath", "");
            startActivityForResult(intent, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };
    private ReorderCallback jsonCallbackListener = new ReorderCallback() {
        @Override
        public void onCallback(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                BookBrowserFragment.setWebUrl(BookBrowserFragment.this, jsonObject.optString("url", ""));
                if (TextUtils.isEmpty(BookBrowserFragment.getWebUrl(BookBrowserFragment.this))) {
                    BookBrowserFragment.setWebEntryShown(BookBrowserFragment.this, false);
                    BookBrowserFragment.setWebEntryEnabled(BookBrowserFragment.this, false);
                    return;
                }
                BookBrowserFragment.setWebEntryEnabled(BookBrowserFragment.this, true);
            } catch (Exception ex) {
                LOG.e(ex);
            }
        }
    };
    private WindowStateListener windowStateListener = new WindowStateListener() {

        @Override
        public void onEvent(int event) {
            if (BookBrowserFragment.getCommonWindow(BookBrowserFragment.this) == null) return;
            switch (event) {
                case 1:
                    BookBrowserFragment.getCommonWindow(BookBrowserFragment.this).setVisibility(View.VISIBLE);
                    BookBrowserFragment.getCommonWindow(BookBrowserFragment.this).setShowTitleBar(true);
                    BookBrowserFragment.getCommonWindow(BookBrowserFragment.this)
                            .setMaskArea(BookBrowserFragment.getWebWindow(BookBrowserFragment.this).getTop());
                    break;
                case 2:
                    if (BookBrowserFragment.getCommonWindow(BookBrowserFragment.this).getIsShowMask()) {
                        BookBrowserFragment.getCommonWindow(BookBrowserFragment.this)
                                .setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (BookBrowserFragment.getCommonWindow(BookBrowserFragment.this) != null
                            && BookBrowserFragment.getCommonWindow(BookBrowserFragment.this).getIsShowMask()) {
                        BookBrowserFragment.getCommonWindow(BookBrowserFragment.this)
                                .setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                    }
                    break;
                case 4:
                    IreaderApplication.getInstance().getHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    BookBrowserFragment.onCommonWindowDismissed(BookBrowserFragment.this);
                                }
                            }
                    );
                    break;
            }
        }
    };
    private MessageListener jsBridgeListener = new MessageListener() {
        @Override
        public void onMessage(final String json) {
            if (APP.getCurrActivity() == null) {
                return;
            }
            APP.getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BookBrowserFragment.getCommonWindow(BookBrowserFragment.this) == null || BookBrowserFragment.getWebWindow(BookBrowserFragment.this) == null)
                        return;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String callback = jsonObject.optString("callback", null);
                        String data = jsonObject.optString("data", "");
                        String before_close = jsonObject.optString("before_close", "");
                        String location = jsonObject.optString("location", "");
                        if (!StringUtil.isEmpty(before_close) && !StringUtil.isEmpty(data)) {
                            BookBrowserFragment.getWebWindow(BookBrowserFragment.this).loadUrl("javascript:" + before_close + "(" + data + ")");
                        } else if (!StringUtil.isEmpty(before_close)) {
                            BookBrowserFragment.getWebWindow(BookBrowserFragment.this).loadUrl("javascript:" + before_close + "()");
                        }
                        CommonWindowManager.getInstance().dispatchEvent(4, BookBrowserFragment.getCommonWindow(BookBrowserFragment.this));

                        if (!StringUtil.isEmpty(location)) {
                            BookBrowserFragment.getWebWindow(BookBrowserFragment.this).loadUrl(location);
                        } else if (!StringUtil.isEmpty(callback) && !StringUtil.isEmpty(data)) {
                            BookBrowserFragment.getWebWindow(BookBrowserFragment.this).loadUrl("javascript:" + callback + "(" + data + ")");
                        } else if (!StringUtil.isEmpty(callback)) {
                            BookBrowserFragment.getWebWindow(BookBrowserFragment.this).loadUrl("javascript:" + callback + "()");
                        }

                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            });
        }
    };
    private WebViewHandler webViewCallback = new WebViewHandler() {
        @Override
        public void onWebViewMessage(WindowWebView webView, int code, final Object param1) {
            if (code == 2) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (BookBrowserFragment.getCommonWindow(BookBrowserFragment.this) != null)
                            BookBrowserFragment.getCommonWindow(BookBrowserFragment.this).setTitleText(true, (String) param1);
                    }
                });
            }
        }
    };
    private com.torbedor.iReader.voice.VoiceRelationHelper.RelationCallback relationListener = new com.torbedor.iReader.voice.VoiceRelationHelper.RelationCallback() {

        @Override
        public void onRelation(Relation r) {
            BookBrowserFragment.setRelation(BookBrowserFragment.this, r);
            BookBrowserFragment.setRelationLoaded(BookBrowserFragment.this, true);
        }
    };
    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null) {
                return;
            }
            final int bid = extras.getInt("bookid");
            if (bid == book.getBookItem().mBookID) {
                BookBrowserFragment.getActionReceiver(BookBrowserFragment.this).abortBroadcastImp();
                final String uniqueCheck = extras.getString("uniquechek");
                final boolean isHighlight = extras.getBoolean("type");
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Annotation ic = isHighlight ? DBAdapter.getInstance().queryHighLightByUnique(bid, uniqueCheck)
                                : IdeaManager.getInstance().queryByUnique(uniqueCheck);
                        book.addLocalIdea(ic);
                        scheduleRefreshPage();
                    }
                });
            }
        }
    };
    private boolean mIsReceiverRegistered = false;

    public BookBrowserFragment() {
        super();
        setPresenter(new BookBrowserPresenter(this));
    }

    public static void callRefreshMenuState(BookBrowserFragment bookBrowserFragment, boolean show) {
        bookBrowserFragment.refreshMenuState(show);
    }

    public static void callHandlePageAction(BookBrowserFragment bookBrowserFragment, int action, boolean flag) {
        bookBrowserFragment.handlePageAction(action, flag);
    }

    public static ActionObservable.ActionReceiver getActionReceiver(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.actionReceiver;
    }

    public static WindowControl getControl(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mControl;
    }

    private void setSearchListener() {
        this.searcher.setListener(new Searcher.OnSearchListener() {

            private WindowReadSearch getWindow() {
                AbsWindow absWindow = BookBrowserFragment.getControlWindow(BookBrowserFragment.this).getWindow(800000000);
                if (absWindow instanceof WindowReadSearch)
                    return (WindowReadSearch) absWindow;
                return null;
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch windowReadSearch = getWindow();
                if (windowReadSearch != null) windowReadSearch.onSearchChange();
            }

            @Override
            public void onSearchComplete(boolean complete, boolean hasResult) {
                WindowReadSearch windowReadSearch = getWindow();
                if (windowReadSearch != null) {
                    if (complete) windowReadSearch.onSearchEnd(hasResult);
                    else windowReadSearch.onSearchOK();
                }
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch windowReadSearch = getWindow();
                if (windowReadSearch != null) windowReadSearch.onSearchStart();
            }
        });
    }
}
