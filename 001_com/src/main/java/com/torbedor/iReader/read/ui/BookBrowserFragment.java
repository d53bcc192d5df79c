package com.torbedor.iReader.read.ui;

import android.app.Dialog;

import bookinfo.UserBookInfo;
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
import android.widget.Toast;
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
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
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
import app.core.BatchDownloadDispatcher;
import app.core.Annotation;
import app.core.StringUtil;
import app.core.ImageSaver;
import app.core.BookNameStore;
import app.core.OpenBookRecorder;
import app.core.ReadSessionManager;
import app.core.MessageListener;
import app.core.CustomStyle;
import app.core.ReorderCallback;
import app.core.CommonWindowManager;
import app.core.CheckListener;
import app.core.WebViewHandler;
import app.core.BookNotes;
import app.core.ItemCallback;
import com.torbedor.iReader.idea.IdeaManager;
import app.core.ReadDurationEvent;
import app.core.DurationRecorder;
import app.core.TtsLogUtil;
import android.content.SharedPreferences;
import android.os.Build;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import app.core.AutoOrderFeeManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BaseBook;
import app.core.ListenerChangeSeek;
import app.core.PageRouter;
import app.core.TTSListener;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.NormeZaChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.iReader.voice.VoiceRelationHelper;
import java.util.List;
import app.core.CacheEventListener;
import android.widget.LinearLayout;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Tts.TtsManager;
import com.torbedor.iReader.english.EnglishDataManager;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.report.ReportManager;
import com.torbedor.report.collector.OpenBookSlientUploader;
import com.torbedor.report.report.ReportType;
import app.core.EbookFileChecker;
import app.core.FlagStore;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.AdapterView;
import androidx.annotation.NonNull;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.duration.DurationUtil;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import java.net.URLEncoder;
import app.core.FamilyPasswordChecker;
import app.core.ParentPhoneLoader;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.fileDownload.FileDownload;
import app.core.IdeaItem;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.ui.chap.ChapterListPanel;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.VoiceRelationHelper.RelationCallback;
import java.util.Map;
import java.util.UUID;
import app.core.BasePlugin;
import app.core.FeeStrings;
import app.core.PreferenceStore;
import app.core.ServerIdeaNumDao;
import app.core.ServerIdeaTable;
import app.core.TaskCallback;
import app.core.ThemeSettings;
import app.core.UserThemeStore;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.widget.ListView;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.task.DrmTokenTask;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookReadManager;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import app.core.DeleteCallback;
import app.core.GiftEventReporter;
import app.core.SyncMessage;
import app.core.VoteHelper;
import android.annotation.TargetApi;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.HeaderViewListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.collection.SimpleArrayMap;
import com.torbedor.iReader.chapgift.ChapGiftResponse;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import app.core.ReadProgress;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.read.Config.ReadStyleConfig;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.idea.BaseIdeaLoader;
import com.torbedor.iReader.idea.IdeaCache;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.ui.window.WindowIdea;
import app.core.SlideConfigManager;
import app.core.ViewMeasureUtil;
import android.content.ClipboardManager;
import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.report.ReportManager;
import java.io.UnsupportedEncodingException;
import app.core.HttpEventListener;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareCardDialog;
import com.torbedor.iReader.Platform.Share.ShareType;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.report.collector.OpenBookSlientUploader;
import com.torbedor.report.report.ReportType;
import java.lang.reflect.Field;
import app.core.StatusListener;
import android.graphics.RectF;
import android.view.ViewConfiguration;
import androidx.fragment.app.FragmentActivity;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.chap.ChapterExpandAdapter;
import com.torbedor.iReader.read.ui.chap.NotesAdapter;
import com.torbedor.iReader.read.ui.chap.ChapterListAdapter;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import app.core.ChapterListItem;
import app.core.ItemClickListener;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.ActivityDictOnline;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.ui.window.WindowEnglishSentence;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import app.core.WordBean;
import app.core.WordDatabase;
import com.torbedor.iReader.ui.window.WindowEnglishWord;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import app.core.StarDictWord;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.AbsListView;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import android.provider.Settings;
import android.widget.CheckBox;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.window.WindowGravity;
import java.io.FilenameFilter;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import app.core.PushHelper;
import app.core.StatusBarHelper;
import androidx.core.view.MotionEventCompat;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataPage;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.core.ebk3.PackRangeDownloadManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import app.core.ICloseIconClickListener;
import com.torbedor.iReader.core.serializedEpub.task.ChapPackDownloadTask.ProgressListener;
import java.text.DecimalFormat;
import android.graphics.Point;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.core.serializedEpub.bean.ChargingInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubDownloadTask;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportType;
import app.core.FileDownloadInfo;
import android.content.res.Configuration;
import android.view.WindowInsets;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.duration.DurationReporter;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import java.util.TimeZone;
import app.core.StarDictAdapter;
import android.widget.BaseAdapter;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.read.manager.ReadCacheManager;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.ui.view.DrawableCover;
import app.core.AdLoader;
import app.core.OrderStateManager;
import app.core.RequestDataManager;
import android.content.res.Resources;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
        GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {

    // Reapplies the layout config when ideas change in the chapter being read.
    public static class ConfigChangeObserver implements IdeaManager.CountCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment browserFragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(browserFragment);
        }

        @Override
        public void onResult(boolean refresh, ArrayList<Integer> chaps) {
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
    private WindowWebView webWindow;
    private boolean mIsTtsMode;
    private boolean mIsAutoScroll;
    private Relation relation;
    private ConfigChangeObserver configChangeObserver;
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
    public BookView bookView;
    private boolean mIsFromShelf;
    private int mStatusBarHeight;
    private Activity_BookBrowser_TXT browserActivity;
    private View contentView;
    private ViewHighLight viewHighLight;
    private boolean mIsGuideShowing;
    private FrameLayout containerLayout;
    private boolean mIsAutoRead;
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
    private boolean mIsTouchMoved;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private ReadDurationEvent readDurationEvent;
    private Rect clipRect;
    private BookImagePopup activeWindow;
    private ReadDurationEvent lastReadDurationEvent;
    private BookHighLight highLight;
    private DurationRecorder readCounter;
    private long mLastClickTime;
    public AbstractBook book;
    private DurationRecorder chapterCounter;
    private com.torbedor.iReader.guide.GuideHelper guideHelper;
    private Calendar calendar;
    private String bookId;
    private com.alibaba.fastjson.JSONObject multiTouchHandler;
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
    private boolean surfaceChanged;
    private int viewHeight = -1;
    private Time time = new Time();
    private boolean mIsExiting = false;
    private boolean mIsStopped = false;
    private MotionEvent downEvent = null;
    public MotionEvent gestureEvent = null;
    private MotionEvent lastGestureEvent = null;
    private boolean mIsFirstResume = true;
    private ZLError gestureHelper = new ZLError();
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
            com.torbedor.iReader.english.EnglishDataManager.setStarTag(value);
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
        public void onItemSelected(final CustomStyle style, int type) {
            if (type == 1) {
                BookBrowserFragment.runOnReader(BookBrowserFragment.this, new Runnable() {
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
                        reloadFeeHtmlPage(-2);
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
        public void onReorder(String json) {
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
    private app.core.AnimationListener windowStateListener = new app.core.AnimationListener() {

        @Override
        public void onAnimation(int event) {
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
                                    BookBrowserFragment.invokeRemoveWebView(BookBrowserFragment.this);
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
                        CommonWindowManager.getInstance().unregisterWindow(4, BookBrowserFragment.getCommonWindow(BookBrowserFragment.this));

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
        public void onWebViewEvent(WindowWebView webView, int code, final Object param1) {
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
            BookBrowserFragment.this.hasTingRelation = true;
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
                                : app.core.IdeaManager.getInstance().queryByUnique(uniqueCheck);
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



    public static ActionObservable.ActionReceiver getActionReceiver(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.actionReceiver;
    }

    public static WindowControl getControl(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mControl;
    }

    private void initSearch() {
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


    private boolean autoReadShown = false;
    private boolean hasPendingFee = false;
    public static boolean isDrmEnabled;

    private boolean bookLoaded;
    public MotionEvent touchEvent = null;
    private MotionEvent lastMotionEvent = null;
    private FrameLayout contentFrame;
    private Activity_BookBrowser_TXT activity;
    private MagazinePanel bookShelfTask;
    private boolean isDestroyed;
    private ChapterLinkHandler bookOpener;
    private boolean batchOrderPending;
    private boolean isBound;
    private float brightnessValue;

    private boolean isAudioPlaying;
    private TtsManager ttsController;
    private boolean hasPendingState;
    private boolean autoPageTurnFlag;
    private int pageIndex;
    private String lastMessage = "";

    private boolean chapterDeleteDialogShown = false;

    private final void showImagePreview(JNIMessageStrs params, int mode, Rect bounds, boolean preview) {
        // No image preview is opened while the current page is an HTML fee page.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // Works on a copy, so the caller's bounds are never shifted.
        Rect drawingRect = new Rect(bounds);
        // Below API 19, with the system bar shown, the rect moves down by the status bar height.
        // Top and bottom both move, so the height is unchanged.
        if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            int statusBarHeight = Util.getStatusBarHeight();
            drawingRect.top += statusBarHeight;
            drawingRect.bottom += statusBarHeight;
        }
        activeWindow = new BookImagePopup(getActivity(), contentFrame, drawingRect,
                new PinchImageView.onImageViewStateChangeListener() {
                    @Override
                    public void onImageViewDismiss() {
                        // Dismissing the preview clears the active window reference.
                        setActiveWindow(BookBrowserFragment.this, null);
                    }

                    @Override
                    public void onShareShow() {

                    }

                    @Override
                    public void onImageViewShow() {

                    }

                    @Override
                    public void onShareHide() {

                    }
                });
        activeWindow.show(layoutCore, params.str1, params.str2, preview, false);
    }

    private void dismissWindow(int windowId) {
        // Once the window is gone, the bookshelf task view is shown again if one exists.
        mControl.dissmiss(windowId);
        if (bookShelfTask != null) {
            bookShelfTask.showView();
        }
    }

    // Accessors used by nested classes
    public static void callRefreshMenuState(BookBrowserFragment bookBrowserFragment, boolean show) {
        bookBrowserFragment.onToggleBar(show);
    }

    public static void callHandlePageAction(BookBrowserFragment bookBrowserFragment, int action, boolean flag) {
        bookBrowserFragment.refreshChapterAt(action, flag);
    }

    /** The batch download of an online book's chapters: the pack order page from the first missing one. */
    public static void openBatchDownload(BookBrowserFragment fragment) {
        BatchDownloadDispatcher.getInstance().setBatchMode(true);
        fragment.showBuyChapterPage(0);
    }

    public static WindowControl getWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static BookHighLight getHighLight(BookBrowserFragment fragment) {
        return fragment.highLight;
    }

    public static void callHandleDrmErrorNeedBuy(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.handleDrmErrorNeedBuy(info);
    }

    public static boolean callIsDrmBook(BookBrowserFragment fragment) {
        return fragment.isDrmBook();
    }

    private void showDictPluginDialog() {
        String url = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        // The plugin counts as installed when the download manager has a task for its full
        // download path.
        boolean pluginInstalled = (FileDownloadManager.getInstance().getTask(url) != null);
        if (pluginInstalled) {
            Plugin.startPluginDICT(getActivity());
        } else {
            APP.showDialog_custom(getString(R.string.dict_dlg_restmind_title), getString(R.string.dict_dlg_notinstall_message), R.array.alert_btn_tip_install_dict, new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object arg1) {
                    // Only footer event 11 launches the plugin. Event 1 and every other code do
                    // nothing.
                    if(what==1){
                        return;
                    }
                    if (what == 11) {
                        Plugin.startPluginDICT(getActivity());
                    }
                }
            }, true, null);
        }
    }

    private void setupTtsListener() {
        ttsController.setTTSListener(new TTSListener() {
            @Override
            public void onTimeoutChanged(int statTime) {
                // The timeout is forwarded only while window 900000004 is showing and is a
                // WindowReadTTS.
                if (getTtsControl(BookBrowserFragment.this) != null && getChapterControl(BookBrowserFragment.this).isShowing(900000004)) {
                    AbsWindow window = getControl5(BookBrowserFragment.this).getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(statTime);
                    }
                }
            }

            @Override
            public void onExit() {
                // The page is refreshed before the window check, so the page is redrawn even when
                // nothing else runs.
                refreshPageView(BookBrowserFragment.this);
                if (isLoaded(BookBrowserFragment.this) && getExitControl(BookBrowserFragment.this) != null) {
                    if (!getExitWindowControl(BookBrowserFragment.this).isShowing(900000004)) {
                        onChapterSelected(BookBrowserFragment.this, 0);
                    }
                }
                String making = String.valueOf(book.getBookItem().mBookID);
                String.valueOf(book.getCurrChapIndex());
                // Leaving TTS pauses the reading trackers and starts both TTS trackers for this
                // book. onStart below does the reverse.
                getPopupHelper(BookBrowserFragment.this).pause();
                getReadTimer(BookBrowserFragment.this).pause();
                getTtsTimerPlayerAlt(BookBrowserFragment.this).setBookId(making).setFormat(getBookIdField(BookBrowserFragment.this));
                getTtsTimerPlayerAlt(BookBrowserFragment.this).start();
                getSecondaryTtsTask(BookBrowserFragment.this).setBookId(making).setFormat(getBookIdField(BookBrowserFragment.this));
                getSecondaryTtsTask(BookBrowserFragment.this).start();
            }

            @Override
            public void onStatusChanged(TTSStatus ttsStatus) {
                switch (ttsStatus) {
                    case Play: {
                        String bookIdStr;
                        // The tracker id is getBookName2 when it is non-empty, and otherwise the
                        // numeric book id.
                        if (TextUtils.isEmpty(getBookName2(BookBrowserFragment.this))) {
                            bookIdStr = String.valueOf(book.getBookItem().mBookID);
                        } else {
                            bookIdStr = getBookName2(BookBrowserFragment.this);
                        }
                        String chapId = String.valueOf(getCurChapterItemId());
                        // The first tracker always gets chapter size 0. Only the second gets the
                        // real chapter size.
                        getTtsTimerPlayerAlt(BookBrowserFragment.this).setChapter(chapId, 0).setBookId(bookIdStr);
                        getTtsTimerPlayerAlt(BookBrowserFragment.this).start();
                        getSecondaryTtsTask(BookBrowserFragment.this).setChapter(chapId, getCurrentChapterSize()).setBookId(bookIdStr);
                        getSecondaryTtsTask(BookBrowserFragment.this).start();
                        break;
                    }
                    // Pause and Stop both pause the two TTS trackers. Other states leave them
                    // untouched.
                    case Pause:
                    case Stop:
                        getTtsTimerPlayerAlt(BookBrowserFragment.this).pause();
                        getSecondaryTtsTask(BookBrowserFragment.this).pause();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onHideWindow() {
                if (getPopupControl2(BookBrowserFragment.this) != null && getDialogControl(BookBrowserFragment.this).isShowing(900000004)) {
                    getReaderControl(BookBrowserFragment.this).dissmiss(900000002);
                }
            }

            @Override
            public void onModeChanged(int type) {
                // The mode is saved first, so the voice settings read below belong to the new
                // mode.
                configChanger.ttsModeTo(type);
                if (getModeControl(BookBrowserFragment.this) != null && getModeWindowControl(BookBrowserFragment.this).isShowing(900000004)) {
                    AbsWindow window = getMenuControl2(BookBrowserFragment.this).getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSCheckText(type,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onShowWindow() {
                // onChapterSelected(1) runs only while window 900000004 is not already showing.
                // onExit passes 0 under the same check.
                if (getFragmentWindowControl(BookBrowserFragment.this) != null && !getPopWindowControl(BookBrowserFragment.this).isShowing(900000004)) {
                    onChapterSelected(BookBrowserFragment.this, 1);
                }
            }

            @Override
            public void onStart() {
                refreshRestTimeWindows();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String bookId2 = String.valueOf(getCurChapterItemId());
                // The TTS trackers are stored and stopped before the reading trackers restart, so
                // both sets never run together from here.
                getTtsTimerPlayerAlt(BookBrowserFragment.this).storageAndStop();
                getSecondaryTtsTask(BookBrowserFragment.this).storageAndStop();
                getPopupHelper(BookBrowserFragment.this).setChapter(bookId2, getCurrentChapterSize()).setBookId(bookId).setFormat(getBookIdField(BookBrowserFragment.this));
                getPopupHelper(BookBrowserFragment.this).start();
                getReadTimer(BookBrowserFragment.this).setChapter(bookId2, 0).setBookId(bookId).setFormat(getBookIdField(BookBrowserFragment.this));
                getReadTimer(BookBrowserFragment.this).start();
            }
        });
    }

    public static Relation getRelation(BookBrowserFragment fragment) {
        return fragment.relation;
    }

    /**
     * Returns the value it stored, so the call can be used inside an expression.
     */
    public static BookHighLight setHighLight(BookBrowserFragment fragment, BookHighLight highLight) {
        fragment.highLight = highLight;
        return highLight;
    }

    public static boolean callIsActivityAlive(BookBrowserFragment fragment) {
        return fragment.isActivityAlive();
    }

    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    private void setupReadMenuBar(ReadMenu_Bar bar) {
        // With no layout core the bar is left uninitialised and no listeners are attached.
        if (layoutCore == null) {
            return;
        }
        boolean positionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is 2 in two-page layout and 1 otherwise.
        bar.initWindowReadProgress(layoutCore, positionByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // Captured once, when the bar is set up. Every seek, step and chapter jump records this
        // same position as the last goto position, so "Reset" returns to where the menu was
        // opened, not to where the previous jump landed.
        final String currentPosition = layoutCore.getPosition();
        bar.setListenerChangeSeek(new ListenerChangeSeek() {
            @Override
            public void onSeekChange(View v, float position) {
                book.setLastGotoPosition(currentPosition);
                if (positionByPage) {
                    book.gotoPage((int) position);
                } else {
                    // In percent mode the seek value is divided by 10000, so 5000 goes to
                    // gotoPercent as 0.5.
                    float percent = position / 10000f;
                    book.gotoPercent(percent);
                }
            }
        });
        bar.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int mark, int delta, boolean isMin, boolean isMax) {
                book.setLastGotoPosition(currentPosition);
                // Books of type 10 and other books differ when both isMin and isMax are set. For
                // type 10, isMin is checked first and moves to the next chapter. For other books,
                // isMax is checked first.
                if (book.getBookItem().mType != 10) {
                    if (isMax) {
                        book.prevPage(0, 0);
                    } else if (isMin) {
                        book.nextPage(0, 0);
                    } else if (positionByPage) {
                        book.gotoPage(mark + delta);
                    } else {
                        if (delta > 0) {
                            book.nextPage(0, 0);
                        } else if (delta < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                } else {
                    if (isMin) {
                        book.nextChapter();
                    } else if (isMax) {
                        book.prevPage(0, 0);
                    } else if (positionByPage) {
                        book.gotoPage(mark + delta);
                    } else {
                        if (delta > 0) {
                            book.nextPage(0, 0);
                        } else if (delta < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                }
            }
        });
        bar.setPreNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must be a non-null String, or the cast or the equalsIgnoreCase call
                // throws. Any tag other than Reset, Pre or Next is ignored.
                String id = (String) v.getTag();
                if (id.equalsIgnoreCase("Reset")) {
                    String lastChapterPosition = book.getLastGotoPosition();
                    // Nothing was recorded yet, so stay in place. The bar is still refreshed.
                    if (lastChapterPosition != null) {
                        book.gotoPosition(lastChapterPosition);
                    }
                    notifyReadMenuBar(BookBrowserFragment.this, bar);
                } else if (id.equalsIgnoreCase("Pre")) {
                    book.setLastGotoPosition(currentPosition);
                    // At the first or last chapter, only a toast is shown. The bar is refreshed
                    // either way.
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();

                    }
                    notifyReadMenuBar(BookBrowserFragment.this, bar);
                } else if (id.equalsIgnoreCase("Next")) {
                    book.setLastGotoPosition(currentPosition);
                    AutoOrderFeeManager.getInstance().setPk("CLI_bkmu1001", "ReadMenu");
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();

                    }
                    notifyReadMenuBar(BookBrowserFragment.this, bar);
                }
            }
        });
        // The divide-page callback exists only in page mode. In percent mode it is null, so the
        // bar gets no divide-status updates.
        if (positionByPage) {
            dividePageCallback = new JNIDividePageCallback() {
                @Override
                public void onChange(int status) {
                    bar.onChangeDivideStatus(status);
                }

                @Override
                public void onEnd() {
                    bar.onChangeDivideStatus(99);
                }

                @Override
                public void onStart() {

                }
            };

        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                // A successful navigation reports status 99, the same value onEnd sends.
                bar.onChangeDivideStatus(99);
            }
        };

    }

    private final void handleJNIMessage(JNIMessageStrs params) {
        if (bookOpener == null || book == null || book.getBookItem() == null) {
            return;
        }
        // Named actions return early. An empty str1 skips them and falls through to the prefix
        // checks below.
        if (!TextUtils.isEmpty(params.str1)) {
            int chapterId = book.getCurrChapIndex();
            // In book effect mode 3, the chapter comes from pageIndex instead of the book's
            // current chapter index.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                chapterId = pageIndex;
            }
            if ("fee_reload".equals(params.str1)) {
                mPresenter.retryLoad(String.valueOf(book.getBookItem().mBookID), chapterId);
                return;
            } else if ("chapter_order".equals(params.str1)) {
                loadChapterForTurn(book.getBookItem().mBookID, chapterId);
                return;
            } else if ("batch_order".equals(params.str1)) {
                showBuyChapterPage(0, null);
                // The pending batch order flag is cleared only after the buy page has been
                // requested.
                batchOrderPending = false;
                return;
            } else if ("ad_button_href".equals(params.str1)) {
                if (BookBrowserPresenter.readOrderMap != null && BookBrowserPresenter.readOrderMap.size() > 0) {
                    // The cache key is the book id followed by the one-based chapter number. Book
                    // 123 at index 4 gives "1235".
                    ReadOrder readOrder = BookBrowserPresenter.readOrderMap.get(book.getBookItem().mBookID + "" + (chapterId + 1));
                    if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)) {
                        OnlineLauncher.openOnlineCurrent(readOrder.mAdInfo.mUrl, "");
                    }
                }
                return;
            }
        }
        if (params.str1.startsWith("iReaderGiftSend://1") ||
                params.str1.startsWith("iReaderGiftSend://2")) {
            bookOpener.noopAction(getActivity(), params.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getCurrChapIndex());
        } else if (params.str1.startsWith("iReaderDianZhan://")) {
            if (book instanceof BaseBook) {
                // likeChapter takes a one-based chapter number, so index 4 becomes 5.
                int uiId = book.getCurrChapIndex() + 1;
                ((BaseBook) book).likeChapter(uiId);
                if (layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                }
                // The chapter patch is reloaded before the refresh, so the redrawn page shows the
                // new like state.
                scheduleRefreshPage();
            }
        } else if (params.str1.startsWith("iReaderComment://")) {
            mPresenter.openBbs();
        } else {
            // Any link not matched by a prefix above goes to the generic URL handler.
            bookOpener.handleUrl(getActivity(), book, params.str1);
        }
    }

    private void showAutoScrollWindow() {
        if (layoutCore == null)
            return;
        // Auto-scroll is suspended while the window is open. onClosed resumes it only when the
        // closed id matches this window.
        layoutCore.onSuspendAutoScroll();
        WindowAutoScroll autoScroll = new WindowAutoScroll(getActivity().getApplicationContext());
        autoScrollWindow = autoScroll;
        int min = 1;
        int max = 100;
        // The stored speed and the slider value run in opposite directions: slider = 101 - stored
        // speed, so stored 30 shows as 71 on a 1..100 scale. changeSpeed applies the same formula,
        // so slider 71 saves 30 again.
        int speed = 101 - (ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        autoScroll.init(max, min, speed);
        autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeScrollStatus(boolean stop) {
                // Stopping ends the scroll in the core and then closes the window.
                if (layoutCore != null)
                    layoutCore.onStopAutoScroll();
                autoScroll.close();
            }

            @Override
            public void changeSpeed(int percentage) {
                if (layoutCore == null)
                    return;
                int speed = 101 - percentage;
                configChanger.autoScrollSpeedTo(speed);
                layoutCore.setConfigScrollSpeed(speed);
            }
        });
        autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int winId) {
                if (autoScroll.getId() == winId) {
                    if (layoutCore != null)
                        layoutCore.onResumeAutoScroll();
                }
                // The window reference is cleared on every close, whichever id closed.
                setAutoScrollWindow(BookBrowserFragment.this, null);
            }

            @Override
            public void onOpened(int winId) {
            }
        });
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
        autoScroll.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle between the two auto-scroll modes
                int mode = 0;
                // Toggles between modes 0 and 1 using the stored "AutoScrollMode". Any stored
                // value other than 0 switches to 0.
                if (preferences.getInt("AutoScrollMode", 0) == 0) {
                    mode = 1;
                }
                // The mode is saved before the core applies it and reloads the scroll effect.
                configChanger.autoScrollEffectTo(mode);
                if (layoutCore != null) {
                    layoutCore.setConfigScrollMode(mode);
                    layoutCore.reloadScrollEffect();
                }
                autoScroll.setAotoScrollText(mode);
                getControl2(BookBrowserFragment.this).dissmiss(autoScroll.getId());
            }
        });
        mControl.show(900000001, autoScroll);
        // The label is set after the window is shown, from the stored mode.
        autoScroll.setAotoScrollText(preferences.getInt("AutoScrollMode", 0));

    }

    public static Relation setRelation(BookBrowserFragment fragment, Relation relation) {
        fragment.relation = relation;
        return relation;
    }


    public static void callHandleChapterMessage(BookBrowserFragment fragment, String first, String second, int value) {
        JNIMessageStrs strs = new JNIMessageStrs();
        strs.str1 = first;
        strs.str2 = second;
        fragment.handleMessageStrs(strs, value, 0);
    }

    public static void callOpenVipPage(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.openVipPage(info);
    }

    public static WindowControl controlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    private void showBookTail(boolean fromEnd) {
        // The tail page opens only for completed books, books whose mBookOverStatus is 1, or book
        // id 0. Otherwise the call does nothing.
        if (book.isCompleted() || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0) {
            Bundle bundle = new Bundle();
            if (book != null && book.getBookItem() != null) {
                bundle.putString("bId", String.valueOf(book.getBookItem().mBookID));
                bundle.putInt("chapterId", book.getCurrChapIndex());
                bundle.putString("name", book.getBookItem().mName);
                bundle.putString("author", book.getBookItem().mAuthor);
                bundle.putString("coverPic", book.getBookItem().mCoverPath);
            }
            bundle.putInt("fromType", 2);
            // overStatus is 0 only when the book is not completed and mBookOverStatus is 0. Every
            // other case sends 1.
            if (!book.isCompleted() && book.getBookItem().mBookOverStatus == 0) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            PageRouter.open(true, getActivity(), PageRouter.buildPath("BookTailFragment"), bundle, -1, true);
        }
    }

    private boolean isActivityAlive() {
        // Alive means an activity is set and it is not finishing.
        return activity != null && !activity.isFinishing();
    }


    private boolean chapterLoaded;
    private boolean hasTingRelation;
    private boolean autoPlayPending;
    private boolean isOnlineBook;
    private boolean isCatalogLoading;

    private String bookName2;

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

    public static void applyPagePosition(BookBrowserFragment fragment, int bookId, int chapterId, boolean userTriggered) {
        fragment.requestDrmTokenInner(bookId, chapterId, userTriggered);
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

    private boolean isLandscape() {
        return !APP.isScreenPortrait;
    }

    public static boolean isFullScreenMode(BookBrowserFragment fragment) {
        return !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar;
    }

    private boolean isImmersiveReading() {
        ConfigMgr configMgr = ConfigMgr.getInstance();
        return configMgr.getReadConfig().isImmersive();

    }
    private ConfigChangeObserver chapterListener;
    private boolean dialogShown2;
    private IdeaManager ideaManager;
    private boolean isHighlightShown;
    private OperateManager operateManager;
    private boolean bookLoading;
    private int[] margins = new int[]{0, 0, 0, 0};
    private int pendingChapterIndex;
    private int chapterIndex;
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
                getLinkJumper(BookBrowserFragment.this).handleUrl(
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
        tagView.loadContent();
    }
    public static void notifyReadMenuBar(BookBrowserFragment browserFragment, ReadMenu_Bar menuBar)
    {
        browserFragment.updateIdeaEntranceVisibility(menuBar);
        menuBar.refreshChapUI();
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
                                OpenBookSlientUploader.getInstance().enqueueUpload(map);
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
    public static ChapterLinkHandler getLinkJumper(BookBrowserFragment browserFragment)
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
        AbstractBook currentBook = this.book;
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
                    accessStartTtsPlugin(BookBrowserFragment.this);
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
                    accessLockScreenOrientation(BookBrowserFragment.this);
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
                    openReaderSetting();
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
        return browserFragment.book != null && browserFragment.book.getBookItem().mShelfHide;
    }

	private boolean isAnimating = true;


	private ChapterItem currentChapterItem;
	private WindowWebView windowWebView;
	private View overlayView;
	private boolean dialogShown;
	private boolean menuShown;
	public boolean feeConfirmed;
	private boolean feePending = false;

	private boolean isChapFeeLoading = false;
	private int currentChapterIndex = -1;

	private DurationRecorder readDurationRecorder;
	private DurationRecorder listenDurationRecorder;
	private ReadDurationEvent listenDurationEvent;

	private PluginDict dictPlugin;

	/**
	 * Covers the page with snapshots of the core's background and text bitmaps and fades them out
	 * over the new content. With no core, or with either bitmap missing, onDone runs at once and
	 * nothing fades.
	 */
	private void runAfterBackgroundFade(final Runnable onDone) {
		if (layoutCore == null) {
			if (onDone != null) {
				onDone.run();
			}
			return;
		}
		Bitmap bgBmp, fontBmp;
		bgBmp = layoutCore.getBgBitmap();
		fontBmp = layoutCore.getFontBitmap();
		if (bgBmp == null || fontBmp == null) {
			if (onDone != null) {
				onDone.run();
			}
			return;
		}
		final ImageView bg = new ImageView(getActivity());
		final ImageView font = new ImageView(getActivity());
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		font.setScaleType(ImageView.ScaleType.FIT_XY);
		bg.setImageBitmap(bgBmp);
		font.setImageBitmap(fontBmp);
		// The background snapshot goes directly above bookView, and the text snapshot goes above
		// that, so the text is drawn over the background.
		int index = contentFrame.indexOfChild(bookView);
		contentFrame.addView(bg, index + 1, new FrameLayout.LayoutParams(-1, -1));
		// The text layer fills the width but keeps the bitmap's own height. FIT_XY stretches it
		// only sideways.
		contentFrame.addView(font, index + 2, new FrameLayout.LayoutParams(-1, fontBmp.getHeight()));
		// Posting waits until the overlays have been added to the layout. onDone then runs before
		// the fade starts, so whatever it changes is already hidden under the snapshot.
		font.post(new Runnable() {
			@Override
			public void run() {
				if (onDone != null) {
					onDone.run();
				}
				ValueAnimator a = ValueAnimator.ofFloat(0, 1);
				a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// The animated value runs from 0 to 1, so alpha runs from 1 to 0. At 0.4
						// both layers are at 0.6 opacity.
						bg.setAlpha(1 - ((Float) animation.getAnimatedValue()));
						font.setAlpha(1 - ((Float) animation.getAnimatedValue()));
					}
				});
				a.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The overlays are removed in a later handler message, after this end
						// callback has returned.
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								BookSHUtil.removeFromParent(bg);
								BookSHUtil.removeFromParent(font);
							}
						});

					}
				});
				a.setDuration(250);
				a.start();
			}
		});

	}

	/**
	 * Only an item whose mType is 24 counts. A null book or a null book item gives false.
	 */
	private boolean isDrmBook() {
		return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
	}

	/** Item types 10 and 24 are sold by chapter pack (the menu shows the pack-order entry for them). */
	private boolean isChapPackBook() {
		return book != null && book.getBookItem() != null
				&& (book.getBookItem().mType == 10 || book.getBookItem().mType == 24);
	}

	/**
	 * The offset is ignored. Every request toggles the menu.
	 */
	private final void onToggleRequested(int bottomViewOffset) {
		toggleReadMenu();
	}

	/**
	 * Each key is the list position. The item listener passes that position on to jumpToPosition,
	 * so changing the order changes what each row reports.
	 */
	private void showErrorReportDialog() {
		ArrayMap<Integer, String> hashMap = new ArrayMap<>();
		hashMap.put(0, APP.getString(R.string.book_error_font));
		hashMap.put(1, APP.getString(R.string.book_error_content));
		hashMap.put(2, APP.getString(R.string.book_error_chapSort));
		hashMap.put(3, APP.getString(R.string.book_error_ad));
		hashMap.put(4, APP.getString(R.string.book_error_contentTitle));
		hashMap.put(5, APP.getString(R.string.book_error_other));
		mListDialogHelper = new ListDialogHelper(getActivity(), hashMap);

		ReadMenu_ListDialogOnItemClickListener itemClickListener = new ReadMenu_ListDialogOnItemClickListener();
		ListDialogDismissListener dismissListener = new ListDialogDismissListener();

		mListDialogHelper.buildDialogSys(getActivity(), itemClickListener, dismissListener).show();
	}

	class ReadMenu_ListDialogOnItemClickListener implements
			OnZYItemClickListener {
		@Override
		public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
			getListDialogHelper(BookBrowserFragment.this).updateView(position);

			// The summary of the current highlight is preferred. Without a highlight, the content
			// comes from layoutCore.getHighlightContent(-1, 0).
			if(getHighLight(BookBrowserFragment.this) != null) {
				jumpToPosition(BookBrowserFragment.this, position, getHighLight(BookBrowserFragment.this).summary);
			} else {
				jumpToPosition(BookBrowserFragment.this, position, layoutCore.getHighlightContent(-1, 0));
			}
		}
	}

	class ListDialogDismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface d) {
			refreshCatalogView(BookBrowserFragment.this);
			BookBrowserFragment.this.hideNavigationBarIfNoWindow();
		}

	}

	public static RestMindUnlockDialog getUnlockDialog(BookBrowserFragment f) { return f.chapterLoader; }

	private RestMindUnlockDialog chapterLoader;

	public static boolean setAudioPlaying(BookBrowserFragment f, boolean v) { f.isAudioPlaying = v; return v; }

	public static boolean setLoading(BookBrowserFragment f, boolean v) { f.isLoading = v; return v; }

	public static boolean getLoadingBook(BookBrowserFragment f) { return f.isLoadingBook; }

	private boolean isLoadingBook;

	private boolean hasDictEngine() {
		return dictPlugin != null && dictPlugin.getDictEngine() != null;
	}

	private final void stopAutoScroll() {
		if (layoutCore != null) {
			layoutCore.onStopAutoScroll();
		}
	}

	/**
	 * The dialog is built only after the parent phone lookup returns. It is skipped if the
	 * presenter's view has detached by then.
	 */
	private void showUnlockDialog(final int cancelUiIndex, final int unlockUiIndex) {
		mPresenter.fetchWithProgress(new ParentPhoneLoader.Callback() {
			@Override
			public void onResult(boolean success, @NonNull String phone) {
				if (!((BookBrowserPresenter) getPresenter(BookBrowserFragment.this)).isViewAttached()) return;
				chapterLoader = new RestMindUnlockDialog(getActivity());
				chapterLoader.setPasswordVerifier(new FamilyPasswordChecker());
				chapterLoader.setParentPhoneNumber(phone);
				chapterLoader.setShowResultToast(true);
				chapterLoader.setUnlockResultListener(new RestMindUnlockDialog.UnlockResultListener() {
					@Override
					public void onUnlockSuccess() {
						// Menu index 0, 1, 2 stands for a rest reminder after 90, 60, 30 minutes
						int minutes = unlockUiIndex == 0 ? 90
								: (unlockUiIndex == 1 ? 60
								: (unlockUiIndex == 2 ? 30 : 0));
						// Any index other than 0, 1 or 2 sets the time to 0.
						ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(minutes);
						hideRestMindWindow(BookBrowserFragment.this);
						if (getReadMenuBar(BookBrowserFragment.this) != null) {
							getReadMenuBar(BookBrowserFragment.this).setSelectIndex(unlockUiIndex);
						}
						// Both outcomes clear the field, so getUnlockDialog returns null once the
						// dialog has finished.
						chapterLoader = null;
					}

					@Override
					public void onUnlockFailed() {
						if (getReadMenuBar(BookBrowserFragment.this) != null) {
							// On cancel the menu goes back to the selection it had before the
							// unlock attempt.
							getReadMenuBar(BookBrowserFragment.this).setSelectIndex(cancelUiIndex);
						}
						chapterLoader = null;
					}
				});
				// The options shown depend on whether the phone lookup succeeded.
				chapterLoader.updateOptions(success);
				chapterLoader.hideDivider();
				chapterLoader.show();
			}
		});
	}

	public static RestMindUnlockDialog setUnlockDialog(BookBrowserFragment f, RestMindUnlockDialog v) { f.chapterLoader = v; return v; }

	public static int setCurrentPageIndex(BookBrowserFragment f, int v) { f.currentPageIndex = v; return v; }

	public static MotionEvent getLastMotionEvent(BookBrowserFragment f) { return f.lastMotionEvent; }

	public static boolean setLoadingBook(BookBrowserFragment f, boolean v) { f.isLoadingBook = v; return v; }

	/**
	 * When the current hour no longer matches the read recorder's hourKey, all four read and
	 * listen trackers are reset together. For example, at 14:05 with hourKey "13", everything
	 * resets. The calendar and all four trackers must already exist.
	 */
	private void refreshRestTimeWindows() {
		calendar.setTimeInMillis(DurationUtil.getCurrent());
		// The hour is compared as a string because hourKey holds a string.
		if (!StringUtil.isEqual(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), mReadCounter.hourKey)) {
			mReadCounter.reset();
			chapterCache.reset();
			bookTopicHolder.reset();
			endPoint.reset();
		}
	}

	/**
	 * The core must be attached before the book is opened. A book that is already open only gets
	 * its touch and key handling set up.
	 */
	private final void openBookCore() {
		if (book != null) {
			book.setCore(layoutCore);
			if (!book.isBookOpened()) {
				book.openIfClosed();
			} else {
				initTouchHandling();
				initKeyListener();
			}
		}
	}

	public static void hideRestMindWindow(BookBrowserFragment f) {
		f.restoreScreenTimeout();
	}

	private void showQuickReadWindow() {
		final WindowReadQuick quick = new WindowReadQuick(getActivity().getApplicationContext());
		quick.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				// Only the close of this quick window leaves search highlighting.
				if (quick.getId() == windowId) {
					if (layoutCore != null) {
						layoutCore.exitSearchHighlight();
						scheduleRefreshPage();
					}
				}

			}
		});

		quick.setSearchRectListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null view is treated as a request to close the window.
				if (v == null) {
					quick.close();
					return;
				}
				int id = v.getId();
				if (R.id.search_quick == id) {
					quick.close();
					refreshIdeaDialog(BookBrowserFragment.this);
				} else if (R.id.search_next == id) {
					if (getSearcher(BookBrowserFragment.this) != null) {
						getSearcher(BookBrowserFragment.this).gotoNextPage();
					}

				} else if (R.id.search_prev == id) {
					if (getSearcher(BookBrowserFragment.this) != null) {
						getSearcher(BookBrowserFragment.this).gotoPrevPage();
					}
				}
			}
		});
		mControl.show(900000002, quick);
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
	}

	/**
	 * Returns the value before the decrement. With an index of 3 it returns 3 and leaves 2.
	 */
	public static int getAndDecrementPageIndex(BookBrowserFragment f) { return f.currentPageIndex--; }

	public static void setupReadMenuBarOf(BookBrowserFragment f, ReadMenu_Bar bar) { f.setupReadMenuBar(bar); }

	private void updateIdeaEntranceVisibility(ReadMenu_Bar bar) {
		if (layoutCore == null)
			return;
		// INVISIBLE keeps the entrance's space in the bar when the page does not support ideas.
		bar.setIdeaEntranceVisibility(layoutCore.isCurtPageSupportWriteIdea() ? View.VISIBLE : View.INVISIBLE);
	}

	private void handleDrmErrorNeedBuy(DrmResultInfo docDrmResultInfo) {
		// A net type of -1 ends here with open failure code 10. The reader closes unless the book
		// is both a DRM book and an online book.
		if (Device.getNetType() == -1) {
			setOpenFail(10);
			if (!isDrmBook() || !isOnlineBook) {
				finish();
			}
			return;
		}
		// This is set before branching, so both paths count as fee loading.
		isChapFeeLoading = true;
		if (isDrmBook() ) {

			// The failing chapter is remembered before the order request is sent.
			currentChapterIndex = docDrmResultInfo.chapterId;
			APP.showProgressDialog(APP.getString(R.string.loading_order), new ReadOrderDispatcher.ProgressCancelListener() {
				@Override
				public void onCancel(Object dialogInterface) {
					super.onCancel(dialogInterface);
					// Cancelling the progress dialog closes the reader only for a book that is not
					// online.
					if (!isOnlineBook(BookBrowserFragment.this)) {
						finish();
					}
				}
			}, null);

			OpenBookSlientUploader.getInstance().appendLog("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + docDrmResultInfo.bookId + ",chapter=" + docDrmResultInfo.chapterId);
			ReadOrderDispatcher.getInstance().requestChapFee(docDrmResultInfo.bookId, docDrmResultInfo.chapterId, null, false);
		} else {
			// Non-DRM books reopen through the epub book URL, with the fee marked as pending.
			feePending = true;
			if (book != null && book.getBookItem() != null) {
				String bookUrl = "iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
				bookOpener.handleUrl(getActivity(), book, bookUrl);
			}
		}
	}

	private final void notifyTtsStateChanged(JNIMessageStrs msgContent, int msgWhat, int msgArg) {
		// ttsController must be non-null here.
		ttsController.resumeFromMessage(msgContent, msgWhat, msgArg);
	}

	private void showReadSearchWindow() {
		// Without a searcher there is nothing to search, so no window is shown.
		if (searcher == null) {
			return;
		}
		final WindowReadSearch search = new WindowReadSearch(getActivity(), searcher);
		search.isImmersive = isImmersiveReading();
		search.mIsScreenPortrait = activity != null && APP.isScreenPortrait;
		search.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {

			}

			@Override
			public void onClosed(int windowId) {
				if (windowId == search.getId()) {
					// A failure while exiting the search is only logged, so the navigation bar is
					// still closed below.
					try {
						if (getSearcher(BookBrowserFragment.this) != null) {
							getSearcher(BookBrowserFragment.this).exit();
						}
						search.hideInput();
					} catch (Exception e) {
						LOG.e(e);
					}
				}
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
		mControl.show(800000000, search);
		// In immersive mode the content is padded by the navigation bar height. Otherwise it has
		// no padding.
		search.setContentPadding(search.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);

		search.loadSearchRecord();
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search.hideInput();
				SystemBarUtil.closeNavigationBar(getActivity());
				if (getSearcher(BookBrowserFragment.this) != null) {
					getSearcher(BookBrowserFragment.this).exit();
				}
				// The search window is dismissed before the jump to the selected hit.
				getWindowControl(BookBrowserFragment.this).dissmiss(search.getId());
				SearchItem searchItem = (SearchItem) search.mSearchBaseAdapter.getItem(position);
				if (searchItem != null) {
					getSearcher(BookBrowserFragment.this).setSelectPosition(position);
					// Highlighting is turned on with the current keywords before the jump to the
					// hit's start position.
					layoutCore.enterSearchHighlight(getSearcher(BookBrowserFragment.this).getSearchKeywords());
					book.gotoPosition(searchItem.mSearchPositionS);
					showQuickReadWindowOf(BookBrowserFragment.this);
				}
			}
		});
	}
	private boolean ideaShowing;

	private IdeaEditDialog ideaDialog;

	private boolean ideaBottomMode;

	private int currentIndex;

	public static int getViewWidth(BookBrowserFragment f) { return f.viewWidth; }

	public static AbsWindow setCurrentWindowRef(BookBrowserFragment f, AbsWindow v) { f.currentWindow = v; return v; }

	public static boolean isBookViewReady(BookBrowserFragment f) { return f.isBookViewHelperReady(); }

	private boolean isLocked;

	private float lastScrollOffset;

	public static SystemBarTintManager getSystemBarTintManager(BookBrowserFragment f) { return f.systemBarTintManager; }

	private void setupTouchListeners() {
		if (bookView != null) {
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false consumes nothing, so the view's own touch handling still
					// runs.
					return false;
				}
			};
			bookView.setOnTouchListener(touchListener);
			// This listener is stored here but not attached to any view.
			keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			};
		}
	}

	private void openVipPage(DrmResultInfo errorObject) {
		isLocked = true;
		if (isDrmBook()) {
			currentChapterIndex = errorObject.chapterId;
		}
		openVipMenu();
	}

	/** The VIP page, opened from the reading menu or for a locked chapter. */
	private void openVipMenu() {
		// The chapter field uses currentChapter, not the DRM chapter id. For example, bookKey
		// "abc" with chapter 5 gives {"bid":"abc","cid":"5"}, which is then URL-encoded into the
		// track parameter.
		String track = String.format("{\"bid\":\"%s\",\"cid\":\"%s\"}", bookKey, Integer.valueOf(currentChapter));
		String url = Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_VIP_K12), "pk=CLI_my_vip&pca=reading&track=" + URLEncoder.encode(track));
		OnlineLauncher.openUrl(getActivity(), url, false, false);
	}

	private void showVideoPlayer(final JNIMessageStrs msgContent, Rect rect) {
		// A pending dialog is dismissed first so it does not sit over the video.
		dismissPendingDialog();
		bookPresenter = new BookVideoPlayer(getActivity(), book, contentFrame, rect);
		bookPresenter.setVideoPlayListener(new ReadActionCallback() {
			@Override
			public void onVideoEnd() {
				// The player reference is cleared when the video ends, and the reading pendant
				// hidden below is shown again.
				setBookPresenter(BookBrowserFragment.this, null);
				if (getOperateHelper(BookBrowserFragment.this) != null) {
					getOperateHelper(BookBrowserFragment.this).showReadingPendantView();
				}
			}

			@Override
			public void onVideoStart() {

			}

			@Override
			public void onCancel() {

			}
		});
		if (operateManager != null) {
			operateManager.hideReadingPendantView();
		}
		// str1 of the message is what gets played.
		bookPresenter.play(msgContent.str1);
	}

	private String noteBookName, noteBookPath; // the note's own pair: the open book's name and path stay

	private void setBookInfo(String bookpath, String bookName, boolean isOnlineBook) {
		this.noteBookName = bookName;
		this.noteBookPath = bookpath;
		// Animation is on only when the path is null or empty.
		this.isAnimating = TextUtils.isEmpty(bookpath);
	}

	public static AbsWindow setAutoScrollWindow(BookBrowserFragment f, AbsWindow v) { f.autoScrollWindow = v; return v; }

	public static boolean setIdeaBottomMode(BookBrowserFragment f, boolean v) { f.ideaBottomMode = v; return v; }

	public static Time getTime(BookBrowserFragment f) { return f.time; }

	public static void refreshWindowsAfterLayout(BookBrowserFragment f) { f.exitReader(); }

	/**
	 * Nothing is reported when the book or its item is null.
	 */
	private void trackReadingClickEvent(String resType) {
		if (book != null && book.getBookItem() != null) {
			ArrayMap<String, String> properties = new ArrayMap<>();
			properties.put("page_type", "reading");
			properties.put("page_name", book.getBookItem().mName);
			properties.put("page_key", String.valueOf(book.getBookItem().mBookID));
			properties.put("cli_res_type", resType);
			BEvent.clickEvent(properties, true, null);
		}
	}
    public static boolean isDebugMode;
    private ConfigChangeObserver configObserver;
    private ChapterAudioPlayer audioView;
    private ChapterListPanel chapPackController;
    private boolean isInitialized;
    private boolean isPaused;
    private boolean finishing;
    private ReadDurationEvent chapterCache;
    private ReadDurationEvent bookTopicHolder;
    private ReadMarkController chapPackHelper;
    private DurationRecorder mReadCounter;
    private long lastClickTime;
    private DurationRecorder endPoint;
    private boolean isHighlightMode = false;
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
                setNightEnabled(BookBrowserFragment.this, !isNightModeOn(BookBrowserFragment.this));
                getReadMenuBar(BookBrowserFragment.this).startNightAnim(isNightModeOn(BookBrowserFragment.this));
                if (getHighLighter(BookBrowserFragment.this) != null) {
                    getHighLighter(BookBrowserFragment.this).setNightMode(isNightModeOn(BookBrowserFragment.this));
                }
                configChanger.enableNightMode(isNightModeOn(BookBrowserFragment.this),
                        book.isFineBook());
                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                }
                SystemBarUtil.invalidateAll(getSystemBarTintManager(BookBrowserFragment.this));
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
                configChanger.themeTo(temp.name);
                switch (type){
                    case 1:
                        int col = (int) v.getTag();
                        configChanger.fontColorTo(col);
                        break;
                    case 2:
                        // Theme names starting with "theme_bg_yejian" switch the general config
                        // into night mode. Any other theme is recorded as the reading style and
                        // turns night mode off.
                        if (temp.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(temp.name);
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
                        configChanger.themeTo(temp.name);
                        if (temp.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(temp.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        reloadFeeHtmlPage(-2);
                        // Recovery reapplies the user's stored settings: a background image or
                        // colour, then the font colour.
                        UserThemeStore themeSettings2 = ConfigMgr.getInstance().getConfig_UserStore();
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
                    if (!callIsDrmBook(BookBrowserFragment.this) || isOnlineBook(BookBrowserFragment.this)) {
                        return;
                    }
                }
                // Buttons 1, 12 and 13 delete the book and its server idea records. Other buttons
                // only refresh the windows.
                if (what == 1 || what == 12 || what == 13) {
                    BookItem bookItem = book == null ? null : book.getBookItem();
                    AbstractBook.deleteBook2(bookItem);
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
                bookTopicHolder.setChapter(chapId,getCurrentChapterSize()).setBookId(bookKey).setBookName(mPresenter.getBookName()).setFormat(bookIdValue);
                endPoint.setChapter(chapId, 0).setBookId(bookKey).setFormat(bookIdValue);
                if (ttsController.isTtsStatus(TTSStatus.Play)) {
                    bookTopicHolder.start();
                    endPoint.start();
                }
            } else {
                chapterCache.setChapter(chapId, getCurrentChapterSize()).setBookId(bookKey).setBookName(mPresenter.getBookName()).setFormat(bookIdValue);
                chapterCache.start();
                mReadCounter.setChapter(chapId, 0).setBookId(bookKey).setFormat(bookIdValue);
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
    private static int[] parseIntArray(String[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        int[] result = new int[values.length];
        int index = 0;
        while (true) {
            if (index >= values.length) {
                return result;
            }
            try {
                result[index] = Integer.parseInt(values[index].trim());
            } catch (NumberFormatException e) {
                result[index] = -1;
            }
            index++;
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
            OpenBookSlientUploader.getInstance().clearLogBuffer();
            OpenBookSlientUploader.getInstance().appendLog("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookIdx + ",chapter=" + nextChapIdx);

            ReadOrderDispatcher.getInstance().requestChapFee(bookIdx, nextChapIdx,
                    new TaskCallback() {

                        @Override
                        public void onResult(SerialTask task, boolean taskFinish, Object data) {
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
                                        applyPagePosition(BookBrowserFragment.this, bookIdx, chapIdx + 1, false);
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

    public static void applyDisplayOptions(BookBrowserFragment bookBrowserFragment, String idea, boolean isPublic, String oldIdea, boolean oldIsPublic, boolean isEdit) {
        bookBrowserFragment.saveIdea(idea, isPublic, oldIdea, oldIsPublic, isEdit);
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
            PercentIdea item = new PercentIdea();
            item.bookDbId = book.getBookItem().mID;
            item.scale = layoutCore.getPageMaxPercentInChapter();
            item.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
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
            item.notesType = blockMode ? 1 : 2;
            // The unique key is the percent, an underscore and a random UUID, for example "0.42_"
            // followed by the UUID.
            item.unique = item.scale + "_" + UUID.randomUUID().toString();
            item.summary = summary;
            // Any stored copy of the item is deleted before it is saved and added to the helper.
            ideaManager.deleteIdea(item, false, null);
            app.core.IdeaManager.getInstance().saveIdea(item);
            ideaManager.addNote(item);
            layoutCore.onRefreshInfobar();
            setSelectionMode(blockMode);
        }
    }
	
	private BookVideoPlayer bookPresenter;
	private boolean isReady;
	private boolean isBookOpen;

	private boolean isNightMode;
	private boolean hasResource;

	private boolean drmFailed;

	/**
	 * Starts the reader settings after 300 ms, with the system status bar restored first. The
	 * result returns under request code 17.
	 */
	private void openReaderSetting() {
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				restoreSystemStatusBar();
				Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
				intent.putExtra("setting_type", "default");
				startActivityForResult(intent, 17);
				Util.overridePendingTransition(getActivity(),
						R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}, 300);
	}

	/**
	 * Playback is stopped only while the video is visible. The reference is always dropped.
	 */
	private void dismissPendingDialog() {
		if (bookPresenter != null) {
			if (bookPresenter.isVideoVisible()) {
				bookPresenter.stopPlayback();
			}
		}
		bookPresenter = null;
	}

	/**
	 * Returns the value passed in so callers can chain the assignment.
	 */
	public static AbsWindow setCurrentWindow(BookBrowserFragment fragment, AbsWindow window) {
		fragment.catalogWindow = window;
		return window;
	}

	public static void refreshListView(BookBrowserFragment fragment, ListView listView, boolean show) {
        fragment.resizeIdeaDialog(listView, show);
	}

	public static String setPendingTag(BookBrowserFragment fragment, String tag) {
		fragment.bookId = tag;
		return tag;
	}

	public static WindowControl getReaderWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	/**
	 * The highlight refresh is posted to the handler and re-checks its fields there, because the
	 * reader may have been torn down by the time it runs.
	 */
	private void loadCloudBookMarks() {
		BookItem bookItem = book.getBookItem();
		CloudSyncManager.getInstance().restoreBook(layoutCore,
				bookItem.mID, new DeleteCallback() {
					@Override
					public void onSuccess(ArrayList result) {
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (getHighLighter(BookBrowserFragment.this) != null && book != null && layoutCore != null) {
									getHighLighter(BookBrowserFragment.this).setBookMarks(book.getBookMarkList());
									layoutCore.onRefreshPage(false);
								}
							}
						});
						// Only a non-empty result moves the page. Its first entry is cast to
						// BookNotes, then message 2006 is sent after DRM checking is cleared.
						int size = result == null ? 0 : result.size();
						if (layoutCore != null && book != null && size > 0) {
							BookNotes firstBook = (BookNotes) result.get(0);
							setPageTurner(BookBrowserFragment.this, firstBook);
							// The syncer keeps the cloud readpostion, updatetime and deviceName in
							// bookPath, timestamp and bookAuthor; 2006 offers to jump there.
							ReadProgress progress = new ReadProgress();
							progress.position = firstBook.bookPath;
							progress.time = firstBook.timestamp;
							progress.deviceName = firstBook.bookAuthor;
							cloudProgress = progress;
							setDrmChecking(BookBrowserFragment.this, false);

							if(getHandler() != null) {
								getHandler().sendEmptyMessage(2006);
							}
						}
					}

					// Errors are ignored, so local bookmarks stay as they were.
					@Override
					public void onError(int code) {

					}
				});
	}

	/**
	 * Reports a finished chapter download to the core. It does nothing once exitReader has
	 * released the core.
	 */
	private void notifyChapterDownloaded(int chapterId, int e, boolean isFinish) {
		if (layoutCore == null) {
			return;
		}
		layoutCore.notifyDownLoadChapFinish(true);

	}

	/**
	 * Book types 3 and 4, and books without a cloud identifier, are skipped. A null list yields an
	 * empty key list. Each key joins the book id with the mark position.
	 */
	private void uploadBookMarks(ArrayList<BookMark> bookMarks) {
		if(book.getBookItem().mType == 3
				|| book.getBookItem().mType == 4) {
			return;
		}
		String bookId = CloudUtil.getBookIdentifier(book.getBookItem());
		if (StringUtil.isEmpty(bookId)) {
			return;
		}
		ArrayList<String> list = new ArrayList<>();
		int size = bookMarks == null ? 0 : bookMarks.size();
		for (int i = 0; i < size; i++) {
			BookMark bookMark = bookMarks.get(i);
			list.add(CloudUtil.concatTwo(bookId, bookMark.mPositon));
		}
		CloudSyncManager.getInstance().deleteNotesLocal(
				1,
				bookId, list);
	}


	public static void runOnReader(BookBrowserFragment fragment, Runnable runnable) {
		fragment.runAfterBackgroundFade(runnable);
	}

	public static void dispatchReadAction(BookBrowserFragment fragment, boolean flag, int first, int second, int third,
			String text, ListLoadListener listener) {
		fragment.addIdeaRecord(flag, first, second, third, text, listener);
	}

	public static ReadDurationEvent getSecondaryTtsTask(BookBrowserFragment fragment) {
		return fragment.bookTopicHolder;
	}

	public static void saveNoteContent(BookBrowserFragment fragment, String content, String tag, boolean isPublic) {
        fragment.setBookInfo(content, tag, isPublic);
	}

	private void clearSelectedHighLight() {
		highLight = null;
		exitHighlightMode(true);
	}

	/**
	 * Blocked in multi-window mode and for fine books. Otherwise the current orientation is
	 * recorded in the config before switching to landscape.
	 */
	private void lockScreenOrientation() {
		if (APP.isInMultiWindowMode) {
			APP.showToast(R.string.tip_read_screendir_limit_m);
			return;
		}

		if (!book.isFineBook()) {
			configChanger.screenDirectionTo(activity.getRequestedOrientation());
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			APP.showToast(R.string.tip_read_screendir_limit);
		}
	}
	
	/**
	 * Without a book the bundle stays empty. The page opens only while an activity is attached,
	 * with request code 8455.
	 */
	private void openSendGiftPage() {
		Bundle bundle = new Bundle();
		if (book != null && book.getBookItem() != null) {
			if (book != null && book.getBookItem() != null) {
				bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
				bundle.putInt("chapterId", book.getCurrChapIndex());
				bundle.putInt("fromType", 2);
				bundle.putString("name", book.getBookItem().mName);
			}

			GiftEventReporter.reportGiftClick(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);

		}
		if (getActivity() != null)
		PageRouter.openUrlCore(true,
				getActivity(),
				PageRouter.pluginUrl("pluginwebdiff_k12bookstore2") + "/SendGiftFragment"
				, bundle
				, 8455, true);
	}

	/**
	 * Runs only for a DRM book with a pending order task. The pending task is reset before the
	 * async start, so a second call does not start it again.
	 */
	private void startSerialOrderTask(final boolean forceRetry, final int chapter) {
		boolean isOpenDrmFlow = isDrmBook() &&
				ReadOrderDispatcher.getInstance().hasPendingTask();
		if (isOpenDrmFlow) {
			feeConfirmed = true;
			ReadOrderDispatcher.getInstance().resetPendingTask();
			APP.showProgressDialog(getActivity(), FeeStrings.PROGRESS_MESSAGE,
					new ReadOrderDispatcher.ProgressCancelListener());
			SerializedEpubTaskManager.getInstance().postStartFrontTask(
					new TaskCallback() {
						@Override
						public void onResult(SerialTask task, boolean isOrdered, Object unused) {
							APP.hideProgressDialog();
							// The progress dialog is hidden on every result. An ordered local book
							// ends page division, and an ordered online book either jumps to the
							// requested chapter (forceRetry) or reloads the fee page.
							if (isOrdered) {
								if (!isOnlineBook(BookBrowserFragment.this)) {
									notifyDividePageEnd(BookBrowserFragment.this);
								} else {

									if (forceRetry && book != null && book.getBookItem() != null) {
										OpenBookSlientUploader.getInstance().clearLogBuffer();
										OpenBookSlientUploader.getInstance().appendLog("chapFee,"
												+ "tryStartSerializedEpubOrderTask,bookId="
												+ book.getBookItem().mBookID + ",chapter=" + chapter);
										applyPagePosition(BookBrowserFragment.this, book.getBookItem().mBookID,
												chapter, true);
									} else {
										setPendingTag(BookBrowserFragment.this, "tryStartSerializedEpubOrderTask");
										applyPagePosition(BookBrowserFragment.this,
												readBookId(BookBrowserFragment.this), chapter, false);

										reloadFeeHtmlPage(-1);

									}
								}
                            } else {
                                // A failed order stops auto scroll and tells the core the chapter
                                // download did not finish.
                                if (layoutCore != null) {
                                    layoutCore.onStopAutoScroll();
                                    layoutCore.notifyDownLoadChapFinish(false);
                                }
                            }
						}
					});
		}
	}

	public static WindowControl getBrowserWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static IdeaListAdapter obtainListItemInfo(BookBrowserFragment fragment, ListView listView, boolean show) {
		return fragment.getFooterAdapter(listView, show);
	}

	public static WindowControl getFragmentWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static void submitNote(BookBrowserFragment fragment, String content, String tag, boolean isPublic) {
        fragment.addIdeaNote(content, tag, isPublic);
	}

	private void exitReader() {
		SensorDataUtil.INSTANCE.readerClickReadContent(
				getBookId(),
				getBookName(),
				getBookTypeForBi(),
				getCid(),
				getCidName(),
				fontDialogShown ? "2" : "1",
				getProgress()
		);

		fontDialogShown = false;
		APP.clearBookStatus();
		// Any exception in this teardown is logged and swallowed, and the steps after it are
		// skipped. The vote report, book cleanup and finish() below still always run.
		try {
			feeConfirmed = false;
			isDestroyed = false;
			if (book != null) {
				book.onTouchDown(0, 0);
				if (layoutCore != null) {
					layoutCore.cancelOpen();
				}
				if (book instanceof BaseBook) {
					BaseBook baseBook = (BaseBook) book;
					baseBook.cancelLoading();
					baseBook.release();
				}
			}
			if (highLighter != null) {
				highLighter.recycle();
				highLighter = null;
			}

			EnglishDataManager.release();

			setupTouchListeners();

			if (getHandler() != null) {
				// Drop every queued message and runnable first, so nothing posted earlier (such as
				// the bookmark refresh in loadCloudBookMarks) runs while the book is being
				// released.
				getHandler().removeCallbacksAndMessages(null);
			}
			// Detach the core from the field before handing it over for release.
			LayoutCore layoutRef = layoutCore;
			layoutCore = null;
			EnglishDataManager.closeCoreDeferred(layoutRef);

			// A result of 4 is set only when the reader neither became ready nor opened the book.
			if (!isReady && !isBookOpen) {
				setResult(4);
                isReady = false;
			}
			BookItem bookItem = book.getBookItem();
			CloudSyncManager.getInstance().backupBook(bookItem.mID,
					DeviceInfor.mBrand + DeviceInfor.mModelNumber);
			PackDownloadManager.getInstance().cancelPack(bookItem.mFile);
			if (bookShelfTask != null) {
				bookShelfTask.cancelLoad();
			}
			if (APP.mBookShelfHandler != null) {
				SyncMessage msg = new SyncMessage();
				msg.resourceType = bookItem.mResourceType;
				msg.bookPath = bookItem.mFile;
				msg.coverPath = bookItem.mCoverPath;
				msg.type = bookItem.mType;
				msg.name = bookItem.mName;
				msg.bookId = bookItem.mBookID;
				msg.isFolder = DBAdapter.isFolderTypeBookShelf(bookItem.mClass);
				Message message = Message.obtain();
				message.what = 1111115;
				message.obj = msg;
				APP.mBookShelfHandler.sendMessage(message);
			}
			if (operateManager != null) {
				operateManager.clearPendantData();
			}
        } catch (Exception e) {
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}

		VoteHelper.reportFailedVotes();
		SerializedEpubHelper.cancelTasksForBook(getBookID());
		DrmTokenTask.clearLockMap();

		getActivity().finish();
		Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
	}

	/**
	 * Returns true when a confirm dialog was shown, meaning the caller should not exit yet. With
	 * no book item, the key falls back to this fragment's hash code and the book id to "0".
	 */
	private boolean checkCacheBeforeExit() {
		BookItem bookItem = (book == null ? null : book.getBookItem());
		final String cacheKey;
		String bookId;
		if (bookItem == null) {
			cacheKey = String.valueOf(hashCode());
			bookId = "0";
		} else {
			cacheKey = bookItem.mFile;
			bookId = "" + bookItem.mBookID;
		}
		final String taskKey = SerializedEpubHelper.chapPackTask1Key(bookId);
		boolean hasActiveTask = isDrmBook() ?
				SerializedEpubTaskManager.getInstance().hasTask(taskKey) :
				PackDownloadManager.getInstance().isPending(cacheKey);
		if (hasActiveTask) {
			APP.showDialog(
					getString(R.string.exit_reading),
					APP.getString(R.string.chap_download_cache_tip),
					R.array.chap_cache_download,
					new IDefaultFooterListener() {
						@Override
						public void onEvent(int type, Object extra) {
							// Type 1 leaves everything as is. Type 12 cancels the pending chapter
							// download, chosen by canShowTts, then refreshes the windows.
							if (type == 1) {
								return;
							}
							if (type == 12) {
								if (callIsDrmBook(BookBrowserFragment.this)) {
									SerializedEpubTaskManager.getInstance().cancelTask(taskKey);
								} else {
									PackDownloadManager.getInstance().cancelPack(cacheKey);
								}
								refreshWindowsAfterLayout(BookBrowserFragment.this);
							}
						}
					}, null);
			return true;
		}
		return false;
	}

	private void refreshPage(boolean isEpub) {
		refreshPageWithOptions(isEpub, false);
	}

	private void refreshPageWithOptions(boolean isEpub, boolean isDoubleColumn) {
		// The core is given one less than currentChapter, e.g. 5 becomes 4. While currentChapter
		// is still -1 this passes -2.
		EnglishDataManager.reloadChapter(this, layoutCore, currentChapter - 1, isEpub, isDoubleColumn);

	}

	private void refreshPageWithCallback(boolean isEpub, boolean isDoubleColumn, Runnable runnable) {
		EnglishDataManager.reloadChapterAsync(this, layoutCore, currentChapter - 1, isEpub, isDoubleColumn, runnable);
	}


	/**
	 * unregisterReceiver throws when the receiver is not registered. The field is cleared in every
	 * case.
	 */
	private void unregisterNetworkReceiver() {
		try {
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (Throwable e) {
			LOG.e(e);
		} finally {
			broadcastReceiver = null;
		}
	}

	public static WindowControl getMainWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static TtsManager getTtsController(BookBrowserFragment fragment) {
		return fragment.ttsController;
	}

	public static WindowControl getPopWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static WindowControl getDialogWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private void putBookInfoToBundle(Bundle bundle) {
		if (book != null && book.getBookItem() != null) {
			IdeaEditDialog.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
		}

	}

	private void showIdeaDialog(final ArrayList<IdeaItem> ideaItemList, final boolean isTts,
			final String summary, int currentChapterIndex, final int groupId) {
		final int ideaGroupId;
		final boolean hasRemark = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
		final String mergedRemark;
		final String ideaRemark;
		final boolean noSpecialFlag;
		// TTS path: group 1 takes the group of an existing highlight keyed by the chapter index,
		// else the first idea item's group, else -1. Group -3 uses the chapter index itself as the
		// group.
		if (isTts) {
			if (groupId == 1) {
				BookHighLight existingNote = DBAdapter.getInstance().queryHighLightByKeyID(currentChapterIndex);
				if (existingNote != null) {
					ideaGroupId = (int) existingNote.getGroupId();
				} else if (ideaItemList != null && ideaItemList.size() > 0) {
					ideaGroupId = (int) ideaItemList.get(0).getGroupId();
				} else {
					ideaGroupId = -1;
				}
			} else if (groupId == -3) {
				ideaGroupId = currentChapterIndex;
			} else {
				ideaGroupId = -1;
			}

			layoutCore.highlightParagraph(ideaGroupId);
			mergedRemark = layoutCore.getHighlightContent(-1, 0);
			// The core's paragraph chapter index plus one, e.g. 3 becomes 4. This is the same
			// offset that refreshPageWithOptions subtracts.
			ideaRemark = ideaManager.getMergerRemark(layoutCore.getHighlightParagraphChapterIndex() + 1, ideaGroupId);

			noSpecialFlag = TextUtils.isEmpty(ideaRemark);
		} else {
			mergedRemark = layoutCore.getPageContent();
			ideaRemark = "";
			noSpecialFlag = true;
			ideaGroupId = -1;
		}

		Bundle args = IdeaEditDialog.createArgs(
				mergedRemark,
				summary,
				ideaRemark,
				hasRemark,
				book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);

		putBookInfoToBundle(args);

		ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.IdeaDoneListener() {

			@Override
			public void onDone(final String content, String tag, final boolean isPublic) {
				// The note content is always saved first. Without TTS, empty content ends here;
				// otherwise the note is submitted.
				saveNoteContent(BookBrowserFragment.this, content, tag, isPublic);

				if (!isTts) {

					if (TextUtils.isEmpty(content)) {
						return;
					}

					submitNote(BookBrowserFragment.this, content, tag, isPublic);

					return;
				}

				// The highlight colour comes from preferences, with -36352 as the default.
				int colorType = SPHelper.getInstance().getInt("HighlightColor", -36352);


				long id;
				boolean isNoteWithoutLink = false;
				if (book instanceof BookReadManager) {
					// The paragraph is highlighted again before createHighlight so the new record
					// covers the same group as the dialog.
					layoutCore.highlightParagraph(ideaGroupId);
					setHighLight(BookBrowserFragment.this,
							((BookReadManager) book).createHighlight(null, colorType, false));
					if (getHighLight(BookBrowserFragment.this) != null) {
						isNoteWithoutLink = getHighLight(BookBrowserFragment.this).hasRemark;
					}
					id = setBookId(BookBrowserFragment.this, getHighLight(BookBrowserFragment.this).id);
					// When no id is returned, look up an existing record by "<bookId>_" followed
					// by the start and end highlight positions, with nothing between them.
					if (id == -1) {
						String uniqueId = book.getBookItem().mBookID + "_" + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false);
						BookHighLight highLight = DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, uniqueId);
						if (highLight != null) {
							id = getHighLight(BookBrowserFragment.this).id = highLight.id;
							if (getHighLight(BookBrowserFragment.this) != null) {
								getHighLight(BookBrowserFragment.this).remark = highLight.remark;
							}
							DBAdapter.getInstance().updateHighLight(getHighLight(BookBrowserFragment.this));
						}
					}
				} else {
					id = setBookId(BookBrowserFragment.this,
							book.getChapterOffset(content, colorType));
				}

				exitHighlightMode(true);
				if (id != -1) {
					setHighLight(BookBrowserFragment.this,
							DBAdapter.getInstance().queryHighLightByKeyID(id));
					// Gives the re-read highlight a non-empty remark when the created one had
					// hasRemark set.
					if (isNoteWithoutLink) {
						if (getHighLight(BookBrowserFragment.this) != null ) {
							getHighLight(BookBrowserFragment.this).remark = "remark";
						}
					}
					applyDisplayOptions(BookBrowserFragment.this, content, isPublic, tag, hasRemark, noSpecialFlag);
				}

			}
		}, args);
		ideaDialog.show();
		// The dialog is shown before window 900000002 is dismissed.
		mControl.dissmiss(900000002);
		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("page_type", "reading");
		params.put("page_name", "书籍阅读页");
		params.put("page_key", String.valueOf(book.getBookItem().mBookID));
		params.put("cli_res_type", "take_note");
		params.put("cli_res_name", "写想法");
		params.put("block_type", "window");
		params.put("block_name", "想法弹窗");
		BEvent.clickEvent(params, true, null);
	}

	public static Runnable getPendingRunnable(BookBrowserFragment fragment) {
		return fragment.startLocalImageRunnable;
	}

	public static void handleListViewClick(BookBrowserFragment fragment, ListView listView, View view) {
		fragment.showFooterLoading(listView, view);
	}

	public static void onChapterSelected(BookBrowserFragment fragment, int chapIndex) {
		fragment.showTtsWindow(chapIndex);
	}

	public static WindowControl getOverlayWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}
    private ChapterItem curChapterItem;
    private boolean cloudProgressChecked;
    private boolean isDrmChecking;
    private int openChapterIndex;
    private int lastPageIndex;
    private float touchDownX;
    private boolean isScrolling;
    private long highLightId;
    private ReadProgress cloudProgress;
    private String pageName = "";
    private int itemSpace = Util.dipToPixel2(6);

    public static class ExtendedIdeaHolder extends BaseHolder {
        public TextView detailView;

        private ExtendedIdeaHolder() {
            super();
        }
    }

    public static class BaseHolder {
        public ImageView arrowView;
        public ImageView iconView;
        public ImageView authorIcon;
        public AnimateCircleImageView avatar;
        public ImageView vipIcon;
        public TextView nameText;
        public TextView contentText;
        public View container;
        public TextView contentText2;
        public String tag;
        public TextView likeCount;
        public ViewGroup rowView;

        private BaseHolder() {
        }
    }

    public interface ChapterListListener {
        void onDataLoaded(ListView listView, ArrayList<IdeaItem> items);

        void onLoadMore();
    }

    /**
     * Returns the list's own adapter, unwrapping it when headers or footers were added. Otherwise
     * it returns a new empty adapter that is not attached to the list.
     */
    private IdeaListAdapter getFooterAdapter(ListView lv, boolean isPopMenu) {
        IdeaListAdapter adapter = new IdeaListAdapter(null, false, isPopMenu);
        if (lv.getAdapter() instanceof IdeaListAdapter) {
            adapter = (IdeaListAdapter) lv.getAdapter();
        } else if (lv.getAdapter() instanceof HeaderViewListAdapter) {
            // The wrapped adapter is cast to IdeaListAdapter. Any other wrapped type throws
            // ClassCastException.
            adapter = (IdeaListAdapter) (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter());
        }
        return adapter;
    }

    /**
     * Reuses one Rect so repeated layout calls do not allocate.
     */
    private final void setPageRect(int left, int top, int right, int bottom) {
        if (clipRect == null) {
            clipRect = new Rect();
        }

        clipRect.left = left;
        clipRect.top = top;
        clipRect.right = right;
        clipRect.bottom = bottom;
    }

    /**
     * 动画改变视图的上边距和高度
     */
    private void animateViewsFrame(final View[] views, final int[] fromsHeight, final int[] tosHeight,
                                   final int[] fromsTop, final int[] tosTop, int duration) {
        // Every array is indexed by the view index, so each must be at least as long as views.
        if (views == null)
            return;
        // Looks up View.setFrame once, before the animation starts. If the lookup returns null,
        // only the layout params change and the frame is never set per tick.
        final Method method = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class, int.class);
        android.animation.ValueAnimator valueAnimator = android.animation.ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            @TargetApi(11)
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();
                for (int i = 0; i < views.length; i++) {

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) views[i].getLayoutParams();
                    // A pair of zeros means the top is not animated, and the existing margin is
                    // kept.
                    if (fromsTop[i] != 0 || tosTop[i] != 0) {
                        float t = (tosTop[i] - fromsTop[i]) * currentValue;
                        // Rounds a positive fractional step up so growth reaches whole pixels
                        // early. For example, 10 * 0.25 = 2.5 becomes 3.5 and then casts to 3.
                        // Negative steps only truncate toward zero, so -2.5 gives -2. At the end
                        // value 1 the delta has no fraction, so the final size is exact.
                        t = t > 0 && t % 1 != 0 ? (t + 1) : t;
                        lp.topMargin = (int) (fromsTop[i] + t);
                    }

                    if (fromsHeight[i] != 0 || tosHeight[i] != 0) {
                        float h = (tosHeight[i] - fromsHeight[i]) * currentValue;
                        // Uses the same rounding as the top margin. A height growing by 10 at 0.25
                        // lands on +3, not +2.
                        h = h > 0 && h % 1 != 0 ? (h + 1) : h;
                        lp.height = (int) (fromsHeight[i] + h);
                    }

                    try {
                        if (method != null) {
                            // The bottom is topMargin plus lp.height even when the height pair is
                            // zero. The view's height param must therefore hold a real pixel
                            // value. A value like MATCH_PARENT (-1) would put the bottom above the
                            // top.
                            method.invoke(views[i], views[i].getLeft(), lp.topMargin, views[i].getRight(),
                                    lp.topMargin + lp.height);
                        }
                    } catch (IllegalAccessException e) {
                        LOG.e(e);
                    } catch (InvocationTargetException e) {
                        LOG.e(e);
                    }
                }

            }

        });

        valueAnimator.setDuration(duration).start();
    }

    private void onChapterStateChanged() {
        refreshChapterState();
    }

    private void refreshChapterState() {
        saveChapterCaches();
    }

    /**
     * 刷新章节缓存
     */
    private void saveChapterCaches() {

        // Counters are keyed by chapter id. Read and page counters get the chapter size, and stay
        // counters start from 0.
        String key = String.valueOf(getCurChapterItemId());
        chapterCache.setChapter(key, getCurrentChapterSize());
        bookTopicHolder.setChapter(key, getCurrentChapterSize());
        mReadCounter.setChapter(key, 0);
        endPoint.setChapter(key, 0);
        if (autoPlayPending) {
            refreshBookmarks();
        }
    }

    /**
     * 重命名前后两个文件的状态信息
     */
    private String describeRenameState(String oldPath, String newPath, boolean isBefore) {
        StringBuilder builder = new StringBuilder();
        builder.append(isBefore ? "Rename Before, " : "Rename After, ");
        File oldFile = new File(oldPath);
        builder.append("fileZero=");
        // Paths go only into the "before" entry. The "after" entry carries just the file flags.
        if (isBefore) {
            builder.append(oldPath);
        }
        builder.append(", isHidden=");
        builder.append(oldFile.isHidden());
        builder.append(", exists=");
        builder.append(oldFile.exists());
        builder.append(", canRead=");
        builder.append(oldFile.canRead());
        builder.append(", canWrite=");
        builder.append(oldFile.canWrite());
        File newFile = new File(newPath);
        // A full-width semicolon separates the old-file and new-file parts.
        builder.append(" \uff1b fileNew=");
        if (isBefore) {
            builder.append(newPath);
        }
        return builder.append(", isHidden=").append(newFile.isHidden()).append(", exists=").append(newFile.exists())
                .append(", canRead=").append(newFile.canRead()).append(", canWrite=").append(newFile.canWrite()).toString();
    }

    private final void initAudioView(JNIMessageStrs strs, Rect rect) {
        audioView = new ChapterAudioPlayer(getActivity(), contentFrame, book);
        audioView.setonAudioViewStateChangeListener(new ChapterAudioPlayer.AudioStateListener() {
            @Override
            public void onPlayStopped() {
                // Clearing the field on dismiss lets the next call build a fresh player.
                audioView = null;
            }

            @Override
            public void onPlayStarted() {
            }
        });
        audioView.startPlayback(strs.str1);
    }

    /**
     * 刷新书签
     */
    private void refreshBookmarks() {
        ReadCacheManager.getInstance().recordLayout(getBookId(), getCurChapterItemId(), layoutCore);
    }

    private void showFooterLoadFail(ListView lv, View view, String msg) {
        // Only a list with a footer has the loading and failure views to update.
        if (lv.getFooterViewsCount() > 0) {
            view.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView err = (TextView) view.findViewById(R.id.idea_list_view_foot_fail_txt);
            err.setVisibility(View.VISIBLE);
            err.setText(msg);
        }
    }

    @TargetApi(11)
    private float getViewOffset(View view, boolean is) {
        // true reads the X translation, false reads the Y translation.
        return is ? view.getTranslationX() : view
                .getTranslationY();
    }

    /**
     * 亮屏
     */
    private final void enableScreenOn() {
        if (!isActivityAlive())
            return;
        activity.mForceScreenOn = true;
        // Drops any pending screen-off runnable so it cannot switch the screen off after it was
        // forced on.
        if (getHandler() != null)
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        activity.setScreenOn();

    }

    private void removeWebView() {
        if (commonWindow != null) {
            ViewGroup pv = (ViewGroup) commonWindow.getParent();
            if (pv != null)
                pv.removeView(commonWindow);
        }
        // The fields and the JS callback are cleared even when no window was attached.
        commonWindow = null;
        webWindow = null;

        CommonWindowManager.getInstance().setIJSBkrdMazineCallBack(null);
    }

    private void notifyChapGift(ChapGiftResponse.ReceivedGift info) {
        if (book instanceof BaseBook) {
            ((BaseBook) book).updateChapGift(true, info);
        }
    }

    /**
     * 云端进度比本地靠后时，提示是否跳转到云端的阅读进度
     */
    private void checkCloudReadProgress() {
        if (layoutCore == null || cloudProgress == null) {
            return;
        }
        if (cloudProgressChecked) {
            return;
        }
        // Chapter-pack books return before the flag is set. The check stays available until
        // autoPlayPending is true.
        if (isChapPackBook() && !autoPlayPending) {
            return;
        }
        // The flag is set before the remaining guards. A temporary position, a cloud position on
        // the current page, or a local position already at or after the cloud one all use up the
        // single prompt.
        cloudProgressChecked = true;
        if (layoutCore.isTempChapterPosition(cloudProgress.position)) {
            return;
        }
        if (StringUtil.isEmpty(cloudProgress.position) || StringUtil.isEmpty(layoutCore.getPosition())) {
            return;
        }
        if (layoutCore.isPositionInCurPage(cloudProgress.position)) {
            return;
        }
        // Returns when the local position is equal to or after the cloud position. The prompt
        // appears only when the cloud is ahead.
        if (core.comparePosition(layoutCore.getPosition(), cloudProgress.position) >= 0) {
            return;
        }
        if (ttsController != null && ttsController.getTTSStatus() == TTSStatus.Play || isFinishing()) {
            return;
        }
        View parent = (View) contentFrame.getParent();
        View decorView = getActivity().getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ((ViewGroup) decorView).getChildCount();
        }
        // Any sibling next to the content frame counts as something covering the page, and the
        // prompt is skipped. A parent that is not a ViewGroup counts as one child.
        int childCount = parent instanceof ViewGroup ? ((ViewGroup) parent).getChildCount() : 1;
        if (childCount > 1) {
            return;
        }
        if ((mControl != null && mControl.hasShowWindow()) || cloudProgress == null) {
            return;
        }
        String format = getString(ConfigMgr.getInstance().getGeneralConfig().mEnableNight
                ? R.string.cloud_load_book_sys_night : R.string.cloud_load_book_sys);
        String day = Util.compareToday(cloudProgress.time, System.currentTimeMillis()) ? getString(R.string.today)
                : Util.getyyyy_MM_dd(cloudProgress.time);
        if (StringUtil.isEmpty(cloudProgress.position)) {
            return;
        }
        String chapterName = layoutCore.getChapterNameByPosition(cloudProgress.position);
        LOG.I("LOG", "rsp.mReadpostion:" + cloudProgress.position + " chapName:" + chapterName);
        String chapName = StringUtil.isEmpty(chapterName) ? APP.getString(R.string.chap_name_none)
                : chapterName;
        Spanned spanned = Html.fromHtml(String.format(format, day, Util.getHH_mm(cloudProgress.time),
                StringUtil.isEmpty(cloudProgress.deviceName) ? getString(R.string.device_none) : cloudProgress.deviceName,
                chapName));
        activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object msg) {
                // Type 1 leaves cloudProgress set and the dialog controller untouched. Every other
                // type dismisses the dialog and drops the progress.
                if (type == 1) {
                    return;
                }
                // Type 11 jumps to the cloud position before the shared cleanup below.
                if (type == 11) {
                    if (layoutCore != null && cloudProgress != null) {
                        layoutCore.onGotoPosition(cloudProgress.position);
                    }
                }
                activity.getAlertDialogController().dismiss();
                if (mControl != null) {
                    mControl.dissmiss(900000003);
                }
                // Clearing this makes the first guard return on every later call.
                cloudProgress = null;
            }
        });
        ViewGroup defaultContent = DefaultView.getDefaultContent("", new SpannableStringBuilder(spanned));
        activity.getAlertDialogController().showDialog(getActivity(), defaultContent,
                APP.getString(R.string.syc_read_progress), false, false);
    }

    /**
     * 退出自动阅读
     */
    private final void exitAutoRead() {
        // Auto-scroll is stopped in the core before the activity check, so it stops even when the
        // activity is gone.
        if (layoutCore != null) {
            layoutCore.mIsAutoScrolling = false;
        }
        if (!isActivityAlive()) {
            return;
        }
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        activity.offScreenOn();
        // Hides the navigation bar 300 ms after the menu dismissal and toast.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
            }
        }, 300L);
    }

    public static void reportUpdateNotice(String page_key, String page_name, boolean isOpen) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = "update_notice";
        SimpleArrayMap map = new ArrayMap<>();
        map.put("type", isOpen ? "open" : "close");
        data.ext = map;
        Util.clickEvent(data);
    }

    /**
     * 处理章节包购买结果：需下载的章节交给下载任务，否则直接提示
     */
    private void handleChapPackFee(Message message) {
        if (!isChapPackBook()) {
            return;
        }
        Object obj = message.obj;
        if (!(obj instanceof ChapPackFeeInfo)) {
            return;
        }
        ChapPackFeeInfo info = (ChapPackFeeInfo) obj;
        // A start after the end is treated as a failed purchase. The result is shown only when the
        // start falls inside a non-empty catalog.
        if (info.startIndex > info.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int catalogCount;
            if (layoutCore != null) {
                catalogCount = layoutCore.getCatalogCount();
            } else {
                catalogCount = 0;
            }
            if (catalogCount > 0 && info.startIndex <= catalogCount) {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                showBuyChapterPage(0, "5");
            }
        } else {
            boolean noneToDownload;
            if (!StringUtil.isEmptyOrNull(info.assetInfo)) {
                try {
                    boolean needDownload = false;
                    // assetInfo is a comma list of "start-end" ranges. With "3-5,8-10" and
                    // startIndex 4, the first range is clamped to 4..5 and the second is checked
                    // from 8. Entries without exactly one dash are skipped.
                    String[] ranges = info.assetInfo.split(",");
                    for (int i = 0; i < ranges.length; i++) {
                        String[] bounds = ranges[i].split("-");
                        if (bounds.length == 2) {
                            int end = Integer.parseInt(bounds[1].trim());
                            if (end >= info.startIndex) {
                                int start = Integer.parseInt(bounds[0].trim());
                                // Reversed ranges such as "9-2" are skipped.
                                if (start <= end) {
                                    if (start <= info.startIndex) {
                                        start = info.startIndex;
                                    }
                                    for (; start <= end; start++) {
                                        // Range values are 1-based and the book's chapter index is
                                        // 0-based. Chapter 4 checks index 3.
                                        if (((EpubBook) book).needsDownload(start - 1)) {
                                            needDownload = true;
                                            break;
                                        }
                                    }
                                }
                                if (needDownload) {
                                    break;
                                }
                            }
                        }
                    }
                    noneToDownload = !needDownload;
                } catch (Exception e) {
                    noneToDownload = false;
                }
            } else {
                // An empty asset list also dispatches the download task.
                noneToDownload = false;
            }
            if (noneToDownload) {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                showBuyChapterPage(0, "5");
            } else {
                ReadOrderDispatcher.getInstance()
                        .startTask(1, "", info, getChapPackDownloadObserver(), getChapPackDownloadListener());
            }
        }
    }

    private final void exitWithFail(boolean isFileBroken) {
        // A broken file reports code 4, and any other failure reports code 1.
        setOpenFail(isFileBroken ? 4 : 1);
        finish();

    }

    /**
     * 保存想法内容及公开状态
     */
    private void saveIdea(String idea, boolean isPublic, String oldIdea, boolean oldIsPublic, boolean isEdit) {
        if (TextUtils.isEmpty(idea) && TextUtils.isEmpty(oldIdea)) {
            return;
        }
        // An unchanged non-empty text with the same visibility is a no-op. An empty new text with
        // a non-empty old one continues, which handles deletion.
        if (!TextUtils.isEmpty(idea) && idea.equals(oldIdea) && oldIsPublic == isPublic) {
            return;
        }
        if (ideaManager == null) {
            return;
        }
        boolean empty = TextUtils.isEmpty(idea);
        // Loads the highlight lazily by highLightId when none is held.
        if (highLight == null) {
            highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
        }
        if (highLight != null && highLight.mIdea != null) {
            highLight.mIdea.notesType = isPublic ? 1 : 2;
            String bookKey = CloudUtil.getBookIdentifier(book.getBookItem());
            highLight.unique = CloudUtil.concatThree(bookKey, highLight.positionS, highLight.positionE);
            // A chapterIndex of 0 means the position data is not filled yet. It is stored 1-based,
            // so core chapter 0 is saved as 1.
            if (highLight.mIdea.chapterId == 0) {
                highLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                highLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                highLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                highLight.mIdea.highlightId = highLight.id;
                // Falls back to a numbered label using the 1-based chapter number when the current
                // chapter has no name.
                highLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur())
                        ? String.format(APP.getString(R.string.idea_from_chapter),
                        Integer.valueOf(layoutCore.getChapIndexCur() + 1)) : layoutCore.getChapterNameCur();
                ideaManager.addHighLight(highLight);
            }
        }
        book.updateIdea(highLight, idea);
        // Goes to the publish/delete branch when the new idea is private, or when a previously
        // private idea gets text outside editing. Every other case only saves locally.
        if (!oldIsPublic && !TextUtils.isEmpty(idea) && !isEdit || !isPublic) {
            if (TextUtils.isEmpty(idea)) {
                if (!isEdit) {
                    ideaManager.deleteHighLight(highLight);
                    if (!oldIsPublic) {
                        ideaManager.uploadIdea(highLight, false);
                    }
                }
            } else if (!isPublic) {
                // With isPublic false, keepPrivate is true when editing with text or when the idea
                // was public before. The flag passed to publishIdea is its inverse.
                boolean keepPrivate = isEdit && !empty || oldIsPublic;
                ideaManager.publishIdea(highLight, !keepPrivate, null);
            } else {
                // This branch is reached only when idea is non-empty and isEdit is false. empty ==
                // isEdit is therefore true here, and the sync below always runs.
                ideaManager.publishIdea(highLight, empty == isEdit, null);
                if (!empty) {
                    ideaManager.uploadIdea(highLight, false);
                }
            }
        } else {
            ideaManager.addHighLight(highLight);
        }
        clearHighlightSelection();
        refreshPage();
        mControl.dissmiss(900000002);
        logVisibility(isPublic);
    }

    private int barHeight;

    private boolean bookOpened;
    private AbsWindow popupWindow;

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
                public void onResult(SerialTask task, boolean state, Object data) {
                    APP.hideProgressDialog();
                    // On success, a book that is not online resumes paging. An online book without
                    // a book item records a pending tag, updates its position and reloads the fee
                    // page. Otherwise it jumps to the paid chapter.
                    if (state) {
                        if (!BookBrowserFragment.isOnlineBook(BookBrowserFragment.this)) {
                            BookBrowserFragment.notifyDividePageEnd(BookBrowserFragment.this);
                        } else if (BookBrowserFragment.this.book == null || BookBrowserFragment.this.book.getBookItem() == null) {
                            BookBrowserFragment.setPendingTag(BookBrowserFragment.this, "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder");
                            BookBrowserFragment.applyPagePosition(BookBrowserFragment.this, drmInfo.bookId, drmInfo.chapterId, false);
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
            OpenBookSlientUploader.getInstance().appendLog(sb.toString());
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
                        BookBrowserFragment.callHandleDrmErrorNeedBuy(BookBrowserFragment.this, drmResultInfo3);
                    } else if (BookBrowserFragment.this.getString(R.string.drm_error_dialog_free_read).equals(neutralText)) {
                        if (BookBrowserFragment.callIsDrmBook(BookBrowserFragment.this)) {
                            // The open position is reset to the start of chapter 0 before paging
                            // resumes.
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                BookBrowserFragment.this.book.setOpenBookPosition(position);
                            }
                            BookBrowserFragment.notifyDividePageEnd(BookBrowserFragment.this);
                        } else if (BookBrowserFragment.this.book.getDefaultBookType() == 5 && BookBrowserFragment.checkActivityAlive(BookBrowserFragment.this)) {
                            BookBrowserFragment.getActivity2(BookBrowserFragment.this).downloadBook(BookBrowserFragment.this.book.getBookItem().mBookID, BookBrowserFragment.this.bookPath);
                        }
                    } else {
                        BookBrowserFragment.callOpenVipPage(BookBrowserFragment.this, drmResultInfo3);
                    }
                    return;
                }
                // In single-button mode the positive press falls through to the close path below
                // instead of handling the DRM result.
                boolean isPositive = state == 11;
                if (isPositive && !isSingleBtn) {
                    BookBrowserFragment.callHandleDrmErrorNeedBuy(BookBrowserFragment.this, drmResultInfo3);
                } else {
                    // The reader stays open only when TTS can be shown and the book is online.
                    // Otherwise it finishes before TTS is stopped and the menu is refreshed.
                    if (!BookBrowserFragment.callIsDrmBook(BookBrowserFragment.this) || !BookBrowserFragment.isOnlineBook(BookBrowserFragment.this)) {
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
                IdeaCache.prevRange = 1;
                IdeaCache.nextRange = 1;
                BaseIdeaLoader.chapterOffsetBefore = 1;
                BaseIdeaLoader.chapterOffsetAfter = 1;
                BaseIdeaLoader.chapterLookahead = 4;
            } else {
                IdeaCache.prevRange = 5;
                IdeaCache.nextRange = 5;
                BaseIdeaLoader.chapterOffsetBefore = 5;
                BaseIdeaLoader.chapterOffsetAfter = 5;
                BaseIdeaLoader.chapterLookahead = 20;
            }
            // currentChapter is the core's current index plus one. It stays -1 until a book opens.
            currentChapter = layoutCore.getChapIndexCur() + 1;
            EnglishDataManager.release();
            EnglishDataManager.activate();
            refreshPageWithOptions(true, true);
            ideaManager.refreshAll(currentChapter, chapterListener);
            setBookPageIndex(book.getCurrChapIndex());
            loadCloudBookMarks();
            initTouchHandling();
            // The page swallows touches until the book is open.
            bookView.setTouchEnabled(true);
            initKeyListener();
            chapPackHelper = new ReadMarkController(activity, bookView, highLighter, layoutCore, book);
            if (book instanceof BaseBook) {
                BaseBook bookFile = (BaseBook) book;
                // Builds the chapter list from its cache and asks the server for updates.
                bookFile.getChapters(false);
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
                    // Issues of this magazine already on the shelf (book_ext rows of its resource id).
                    android.database.Cursor issues = DBAdapter.getInstance().queryMagazineByMagazineId(book.getBookItem().mResourceId);
                    hasResource = issues != null && issues.getCount() > 0;
                    Util.close(issues);
                }
            }
            // The guide keeps appearing until the guideNew15 flag is true.
            if (!SPHelperTemp.getInstance().getBoolean("guideNew15", false)) {
                if (guideHelper == null) {
                    guideHelper = new com.torbedor.iReader.guide.GuideHelper();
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
                loadBookRecommend();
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
            SlideConfigManager.getInstance().syncPlugins();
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
    private boolean openCanceled;
    private String pendingTag;
    private boolean tokenLoaded;
    private boolean refreshBookmarksOnChange;
    private boolean isFullScreen;
    private UserBookInfo gestureHandler;
    private BookNotes mainMenu;
    /**
     * Converted from dip to pixels once, when the fragment is constructed.
     */
    private int infobarExtraHeight = Util.dipToPixel2(6);

    public static void refreshPageView(BookBrowserFragment fragment) {
        fragment.refreshPageNow();
    }

    public static void updateBookMarks(BookBrowserFragment fragment, ArrayList list) {
        fragment.uploadBookMarks(list);
    }

    /**
     * The colour is saved first, so the next new highlight uses it even when nothing is selected.
     * The flag argument is not read.
     */
    private void applyHighlightColor(int color, boolean flag) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        HighLighter lighter = highLighter;
        if (lighter != null) {
            lighter.setSelectColor(color);
        }
        BookHighLight current = highLight;
        // With a highlight selected, the change goes to the book, the core, the page and the idea
        // manager, in that order.
        if (current != null) {
            book.addHighLight(current, color);
            core core1 = layoutCore;
            BookHighLight edited = highLight;
            core1.editHighlightItem(edited.id, edited.getType(), highLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.addHighLight(highLight);
            clearSelectedHighLight();
        } else {
            // A negative id from addHighlight is reported as a note that already exists.
            if (((BookReadManager) book).createHighlight(null, color, false).id < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
            clearSelectedHighLight();
        }
    }

    /**
     * Requests made through here are always marked as user-triggered.
     */
    private final void loadChapterWithDrm(int bookId, int chapterId) {
        requestDrmTokenInner(bookId, chapterId, true);
    }

    public static ChapterAudioPlayer setSearchPresenter(BookBrowserFragment fragment, ChapterAudioPlayer audioView) {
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
                    new CancelListener() {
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
                                ? layoutCore.getOpenError().toString() : "").append(" ; ").append(BookBrowserFragment.this.bookId).toString();
                    }
                    map.put("error_msg", message);
                }
                map.put("scene_reason", String.valueOf(3));
                // "0" means the book is already open and goes to the read-error report. "1" means
                // it is still opening and goes to the OPEN_BOOK report.
                map.put("isOpenBook", bookOpened ? "0" : "1");
                if (bookOpened) {
                    OpenBookSlientUploader.getInstance().enqueueUpload(map);
                } else {
                    ReportManager.report(ReportType.OPEN_BOOK, map);
                }
            }
            return;
        }
        OpenBookSlientUploader.getInstance()
                .appendLog("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);
        DrmTokenTask task = new DrmTokenTask(bookId, chapterId, userTriggered);
        SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(task, new TaskCallback() {
            @Override
            public void onResult(SerialTask serialTask, boolean success, Object result) {
                // The dialog is hidden before any outcome is handled.
                BookBrowserFragment.this.hideProgressDialog();
                if (success) {
                    try {
                        // On success, the chapter is recorded for the repeat check above. Then the
                        // fragment either moves to that chapter or finishes opening at it,
                        // depending on whether the book is already open.
                        if (BookBrowserFragment.callIsDrmBook(BookBrowserFragment.this)) {
                            BookBrowserFragment.setChapterId(BookBrowserFragment.this, chapterId);
                            if (BookBrowserFragment.isBookOpened(BookBrowserFragment.this)) {
                                BookBrowserFragment.setPendingTag(BookBrowserFragment.this,
                                        "onJNIEventDRMTokenInner,chapterId=" + chapterId);
                                BookBrowserFragment.applyPagePosition(BookBrowserFragment.this, bookId, chapterId, true);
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
                    // Codes 20708 to 20712 inclusive go to handleDrmError. They are neither sent
                    // the 405 message nor reported here.
                    if (20708 <= code && 20712 >= code) {
                        BookBrowserFragment.this.handleDrmError(info);
                    } else {
                        BookBrowserFragment.accessReportOpenErrorMessage(BookBrowserFragment.this, code, info.msg);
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
                                if (BookBrowserFragment.callIsDrmBook(BookBrowserFragment.this)) {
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
                                    OpenBookSlientUploader.getInstance().enqueueUpload(reportMap);
                                } else {
                                    ReportManager.report(ReportType.OPEN_BOOK, reportMap);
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
            footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView failText = (TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt);
            failText.setVisibility(View.VISIBLE);
            failText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChapterListListener retryListener = listener;
                    // Without a listener, a tap hides the whole footer (GONE) instead of retrying.
                    if (retryListener != null) {
                        retryListener.onLoadMore();
                    } else {
                        footerView.setVisibility(View.GONE);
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

    public static UserBookInfo getMultiTouchHandlerRef(BookBrowserFragment fragment) {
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
                    CloudSyncManager.getInstance().deleteNotesLocal(2, bookIdentifier, ideaIdentifierList);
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
     * Loads the book's and the user's info (getBookFeeInfo). Both the cache check and the network reply write gestureHandler, so whichever is handled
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
                            gestureHandler = JSON.parseObject(json.optString("body"), UserBookInfo.class);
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
            public void onHttpEvent(int eventId, Object Param, Object... objects) {
                // Only event 5 is handled. A non-zero code or a parse error sets gestureHandler to
                // null instead of keeping an older value.
                if (eventId == 5) {
                    try {
                        final String json = (String) Param;
                        final JSONObject data = new JSONObject(json);
                        if (data.optInt("code") == 0) {
                            gestureHandler = JSON.parseObject(data.optString("body"), UserBookInfo.class);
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

    public static UserBookInfo setMultiTouchHandlerRef(BookBrowserFragment fragment, UserBookInfo handler) {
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
            id = ((BookReadManager) book).createHighlight(null, color, false).id;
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
        AbstractBook currentBook = book;
        Bundle bundle = IdeaEditDialog.createBundle(summary, remark, isPrivate,
                currentBook == null || currentBook.getBookItem() == null || book.getBookItem().mBookID <= 0 ? false : hasBookId);
        putBookInfoToBundle(bundle);
        boolean ideaPrivate = isPrivate;
        (ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.IdeaDoneListener() {
            @Override
            public void onDone(String content, String summaryText, boolean forSelf) {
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
    private void sendFeedback(int type, String message) {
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
            client.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), buffer.toString().getBytes("UTF-8"));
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
            if (((BookReadManager) book).createHighlight(null, color, false).id < 0L) {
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
    private String bookId2;
    private DurationRecorder mChapterReadCounter;
    private boolean isResumeDrm;

    public class DownloadCancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object obj) {
            // The dialog tag must be a String, or this cast throws ClassCastException. Autoscroll
            // is stopped and the chapter is reported as not loaded, so the core stops waiting for
            // it.
            ChapDownloadManager.getInstance().cancelTask((String) obj);
            if (layoutCore != null) {
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
            }

        }
    }

    private void shareNote(String quote, String comment, int type) {
        // The selection is cleared even when sharing then stops for lack of network.
        clearSelectedHighLight();
        // A net type of -1 is treated as offline.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }
        BookItem bookItem = book.getBookItem();
        MessageReqNote messageNote = new MessageReqNote(getString(R.string.share_note_remark), quote, comment, ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        messageNote.mShareType = ShareType.SHARE_TYPE_IDEA;
        messageNote.mBookName = bookItem.mName;
        // A null or empty author is sent as an empty string.
        messageNote.mAuthor = StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor;
        messageNote.isHideEdit = false;
        messageNote.mIconPath = PATH.getBookCoverPath(bookItem.mFile);
        messageNote.mBookId = getBookId();
        messageNote.mChapterId = String.valueOf(getCurChapterItemId());
        messageNote.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.getBookItem().mBookID);
        messageNote.mNoteType = type;
        // If building the JSON fails, the share still goes ahead without the extra payload.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", String.valueOf(bookItem.mBookID));
            // "remark" is true only when a non-empty comment accompanies the quote.
            jsonObject.put("remark", !StringUtil.isEmpty(comment));
            messageNote.add(jsonObject.toString());
        } catch (Exception e) {
        }
        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, messageNote, new ShareStatus());
    }

    private final void loadChapterForScroll(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isDrmBook()) {
            loadSerializedChapter(bookId, chapId);
        } else {
            String path = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(path)) {
                boolean isSuccess = false;
                ZLError error = new ZLError();
                if (layoutCore != null) {
                    // book and its BookItem must be non-null for the append.
                    isSuccess = layoutCore.appendChap(path, book.getBookItem().mType, error);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(isSuccess);
                }

                // Only failed appends of files that EbookFileChecker accepts are reported, and
                // error code 205 is left out. A null layoutCore also leaves isSuccess false, so
                // that case reaches this check with the ZLError as constructed.
                if (EbookFileChecker.isEbook(bookPath) && !isSuccess && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", bookPath);
                    // When a sibling file with the ".error" suffix exists, the report points at it
                    // instead of the chapter path.
                    map.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    // The scroll, TTS and page-turn paths all report scene_reason 4. Only the
                    // "error_msg" prefix tells them apart.
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportType.OPEN_BOOK, map);
                }
            } else {
                // Offline, nothing is requested. The core is told the chapter failed and
                // autoscroll stops.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    if (layoutCore != null) {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                } else {
                    // The requested chapter id is kept in pageIndex and mPageIndex (which 111 checks) while the download runs.
                    pageIndex = mPageIndex = chapId;
                    // Waiting tasks for this book are dropped and any running task for this
                    // chapter path is cancelled before the new request, so only this chapter is
                    // queued.
                    ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookId, 1);
                    ChapDownloadManager.getInstance().cancelTask(path);
                    String url = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                    // The request url becomes the dialog's tag. On cancel, DownloadCancelListener
                    // passes that tag to cancelChapTask.
                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), url);
                }
            }
        }
    }

    /**
     * Continues reading the current chapter: DRM books reload it, others notify the handler.
     */
    private void resumeReading() {
        // For DRM books, isResumeDrm chooses the fee-chapter reload over the plain DRM chapter
        // reload.
        if (isDrmBook()) {
            if (!isResumeDrm) {
                loadChapterWithDrm(getBookID(), currentChapterIndex);
            } else {
                // The collector is reset first, so it holds only this resume record.
                OpenBookSlientUploader.getInstance().clearLogBuffer();
                OpenBookSlientUploader.getInstance()
                        .appendLog("chapFee,resumeDrm,bookId=" + getBookID() + ",chapter=" + currentChapterIndex);
                requestDrmTokenInner(getBookID(), currentChapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    public static void accessSetOpenFailResult(BookBrowserFragment fragment, int error, String msg, String extra) {
        fragment.setOpenFailResult(error, msg, extra);
    }

    public static void accessOnDrmResult(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.handleDrmError(info);
    }

    /**
     * Returns the value it was given, so it can be used inside an expression.
     */
    public static boolean accessSetDialogShown2(BookBrowserFragment fragment, boolean shown) {
        fragment.dialogShown2 = shown;
        return shown;
    }

    /**
     * 注册时间/电量电池广播
     */
    private void registerTimeReceiver() {
        // The null check keeps the receiver from being registered twice. The field is set before
        // registering, so a registration that throws is logged and not retried.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        BookBrowserFragment.getTime(BookBrowserFragment.this).setToNow();
                        if (layoutCore == null) {
                            // Without a layout core, the time goes to the static UICore setter.
                            UICore.setInformationTimeStatic(BookBrowserFragment.getTime(BookBrowserFragment.this).format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(BookBrowserFragment.getTime(BookBrowserFragment.this).format("%H:%M"));
                        }
                        // On each time tick, the chapter list is refreshed and the page redrawn
                        // after the time is set.
                        if (BookBrowserFragment.getChapterList(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.getChapterList(BookBrowserFragment.this).onResume();
                        }
                        BookBrowserFragment.reloadPage(BookBrowserFragment.this);
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Missing extras default to level 0 and scale 100. A scale of 0 makes the
                        // float division yield Infinity or NaN.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        if (layoutCore == null) {
                            UICore.setInformationPowerStatic(((float) level) / scale);
                        } else {
                            // The core takes power as a fraction: level 45 with scale 50 gives
                            // 0.9.
                            layoutCore.setInformationPowerParam(((float) level) / scale);
                        }
                        // This is stored as a truncated percentage: level 2 with scale 3 gives 66.
                        APP.mCurrentBattery = (int) (level * 100.0F / scale);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                getActivity().registerReceiver(broadcastReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    private final void requestDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        // With no network, syncTimeStamp still runs, with a null result and a marker status.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            syncTimeStamp(null, "NET_TYPE_INVALID=true");
            return;
        }
        // If chapterLoaded is already set, no timestamp request is made. The open is marked failed
        // with 7 and the handler gets 406.
        if (chapterLoaded) {
            setOpenFail(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setDRMTimeStampListener(new StatusListener() {
            @Override
            public void onError(String error) {
                final String msg = error;
                // Listener callbacks are posted to the main thread before they touch fragment
                // state.
                IreaderApplication.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // Error text is cut to 500 characters. For example, an 800-character
                        // message keeps its first 500. A null message is recorded as "null".
                        BookBrowserFragment.recordDrmStatusFor(BookBrowserFragment.this, null, "onError=" + (msg != null && msg.length() > 500 ? msg.substring(0, 500) : msg));
                    }
                });
            }

            @Override
            public void onStatus(String resultJson) {
                final String msg = resultJson;
                IreaderApplication.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        BookBrowserFragment fragment = BookBrowserFragment.this;
                        // chapterLoaded takes whatever syncTimeStamp returns for the result JSON.
                        BookBrowserFragment.accessSetChapterLoaded(fragment, BookBrowserFragment.recordDrmStatusFor(fragment, msg, "onComplete"));
                    }
                });
            }
        });
        drmHelper.getTimeStamp();
    }

    private void reportOpenErrorMessage(int error, String msg) {
        setOpenFailResult(error, msg, "");
    }

    public static class BrightnessHelper {
        /**
         * Remains null until initField succeeds. Until then, setButtonBrightness does nothing.
         */
        private static Field buttonBrightnessField = null;

        public static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }

        /**
         * The field is looked up once and cached. A failed lookup is logged, returns false, and is
         * tried again on the next call.
         */
        public static boolean initField() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }
    
        private static Field sbuttonBrightnessField;

        /**
         * Check that the buttonBrightness field is provided by the current SDK.
         */
        public static boolean ensureButtonBrightnessField() {
            // We only want to load this once.
            if (BrightnessHelper.sbuttonBrightnessField != null) {
                return true;
            }

            // The field is looked up by name at run time, so this class loads on SDKs that lack
            // it. On failure the cache stays null and the next call tries again.
            try {
                BrightnessHelper.sbuttonBrightnessField = Class
                        .forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
                return true;
            } catch (final ClassNotFoundException e) {
                LOG.e(e);
            } catch (final NoSuchFieldException e) {
                LOG.e(e);
            }

            return false;
        }

        @SuppressWarnings("rawtypes")
        public static boolean initBrightnessField()
        {
            // The field is cached after the first lookup, so later calls return true right away. A
            // missing class or field returns false and leaves the cache null.
            if (buttonBrightnessField != null)
            {
                return true;
            }
            try
            {
                Class clazz = Class
                        .forName("android.view.WindowManager$LayoutParams");

                buttonBrightnessField = clazz.getField("buttonBrightness");
            } catch (ClassNotFoundException e)
            {
                LOG.e(e);
                return false;
            } catch (NoSuchFieldException e)
            {
                LOG.e(e);
                return false;
            }

            return true;
        }
}

    private void updateSystemBar() {
        // While a menu is showing, the window flags are left unchanged.
        if (mControl.hasShowMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            final Activity activity = getActivity();
            // FORCE_NOT_FULLSCREEN and FULLSCREEN conflict, so each branch clears one before
            // setting the other.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The tint manager is created only once and then reused.
            if (systemBarTintManager == null) {
                systemBarTintManager = SystemBarUtil.getSystemBar(activity, true);
            }
        } else {
            final Activity activity = getActivity();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(activity);
        }
    }

    private final void onJNIEventDownChapByTTS(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isDrmBook()) {
            loadSerializedChapter(bookId, chapId);
        } else {
            String path = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(path)) {
                boolean isSuccess = false;
                ZLError error = new ZLError();
                if (layoutCore != null) {
                    isSuccess = layoutCore.appendChap(path, book.getBookItem().mType, error);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(isSuccess);
                }

                if (EbookFileChecker.isEbook(bookPath) && !isSuccess && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", bookPath);
                    map.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportType.OPEN_BOOK, map);
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    // Offline during read-aloud, speech is paused instead of stopping autoscroll.
                    ttsController.pauseTts();
                } else {
                    pageIndex = chapId;
                    ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookId, 1);
                    ChapDownloadManager.getInstance().cancelTask(path);
                    String url = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), url);
                }
            }
        }
    }


    public static void accessReportOpenErrorMessage(BookBrowserFragment fragment, int error, String msg) {
        fragment.reportOpenErrorMessage(error, msg);
    }

    public static String accessDescribeRenameState(BookBrowserFragment fragment, String tag, String path, boolean isSuccess) {
        return fragment.describeRenameState(tag, path, isSuccess);
    }

    /**
     * Creates the layout core on first use and binds it to the book view.
     */
    private void initLayoutCore() {
        // The view is looked up on every call. The core is built only once, and the settings below
        // are reapplied each time.
        bookView = (BookView) contentView.findViewById(R.id.bookview);
        if (layoutCore == null) {
            layoutCore = new LayoutCore(new JNIHandler() {
                @Override
                public Handler getHandler() {
                    // The handler is looked up on every call, so the core uses whichever handler
                    // APP holds at that moment.
                    return APP.getCurrHandler();
                }
            });
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);
            MainView mainView = layoutCore.createMainView(getContext());
            bookView.addView(mainView);
            // Runs only after the main view is attached to the book view.
            onCoreCreated();
        }
        // Util.getBatteryLevel is a percentage, so 80 becomes 0.8.
        layoutCore.setInformationPowerParam(Util.getBatteryLevel() / 100.0F);
        layoutCore.setFineBook(book.isFineBook());
        // ttsController must already exist when this runs.
        ttsController.setCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearch();
        }
        // Fine books follow the EPUB font-switch setting. All other books always use the system
        // font for main text.
        if (book.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }
        bookView.setSizeListener(new BookView.SizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                // Size events can arrive after the core is gone and are ignored then.
                if (fragment.layoutCore == null) {
                    return;
                }
                // Surface-ready is cleared on every size event, even one that changes nothing.
                BookBrowserFragment.accessSetSurfaceReady(fragment, false);
                // Only a real change to a positive size is applied. The order is: store the size,
                // update the layout size, relayout, tell the core, then mark the surface changed.
                if ((BookBrowserFragment.accessSurfaceWidth(BookBrowserFragment.this) != width
                        || BookBrowserFragment.accessSurfaceHeight(BookBrowserFragment.this) != height) && width > 0 && height > 0) {
                    BookBrowserFragment.accessSetSurfaceWidth(BookBrowserFragment.this, width);
                    BookBrowserFragment.accessSetSurfaceHeight(BookBrowserFragment.this, height);
                    BookBrowserFragment.accessUpdateLayoutSize(BookBrowserFragment.this);
                    BookBrowserFragment.accessRelayout(BookBrowserFragment.this);
                    BookBrowserFragment.this.layoutCore.onSurfaceChange(width, height);
                    BookBrowserFragment.accessSetSurfaceChanged(BookBrowserFragment.this, true);
                }
            }
        });
    }

    private final void loadChapterForTurn(int bookId, int chapId) {
        if (isDrmBook()) {
            loadSerializedChapter(bookId, chapId);
        } else {
            String path = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(path)) {
                boolean isSuccess = false;
                ZLError error = new ZLError();
                if (layoutCore != null) {
                    isSuccess = layoutCore.appendChap(path, book.getBookItem().mType, error);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(isSuccess);
                }

                if (EbookFileChecker.isEbook(bookPath) && !isSuccess && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId());
                    map.put("bookPath", bookPath);
                    map.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportType.OPEN_BOOK, map);
                }
            } else {
                // Unlike the scroll and TTS paths, this path has no offline check and keeps other
                // waiting tasks of the book. The dialog tag here is the chapter file path, not the
                // request url.
                pageIndex = mPageIndex = chapId;
                ChapDownloadManager.getInstance().cancelTask(path);
                ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), path);
            }
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean recordDrmStatusFor(BookBrowserFragment fragment, String result, String status) {
        return fragment.syncTimeStamp(result, status);
    }

    public static void accessHandleAction(BookBrowserFragment fragment, int action) {
        fragment.changePage(action);
    }

    public static void accessHandlePosition(BookBrowserFragment fragment, int first, int second, boolean flag) {
        fragment.requestDrmTokenInner(first, second, flag);
    }

    public static WindowControl accessControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }


    public static FragmentPresenter accessPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static int accessCurrentChapter(BookBrowserFragment fragment) {
        return fragment.currentChapter;
    }

    public static boolean accessSetChapterLoaded(BookBrowserFragment fragment, boolean loaded) {
        fragment.chapterLoaded = loaded;
        return loaded;
    }

    public static String accessBookId2(BookBrowserFragment fragment) {
        return fragment.bookId2;
    }

    public static WindowControl obtainControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * Pushes the saved reading settings into the layout core. It does nothing before the core
     * exists, reloads the config on every call, and rebuilds configChanger against the current
     * core.
     */
    private void applyReadConfig() {
        if (layoutCore == null) {
            return;
        }
        ConfigMgr config = ConfigMgr.getInstance();
        config.load();
        Config_Read readConfig = config.getReadConfig();
        RenderConfig renderConfig = readConfig.buildRenderConfig();
        // A drag must travel 1.5 times the platform touch slop before the core treats it as
        // movement, e.g. slop 16 px gives 24 px.
        layoutCore.setTouchMinMoveDistance((int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5));
        layoutCore.setConfigEffectMode(readConfig.mBookEffectMode);
        layoutCore.setConfigEnableFlag(readConfig.getEnableFlag());
        layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
        layoutCore.setConfigFontColor(renderConfig.getFontColor());
        // Inner line spacing is half the line spacing, e.g. 0.6 gives 0.3; section spacing uses
        // one value for both.
        layoutCore.setConfigLineSpaceInnerPer(readConfig.mRead_Style.lineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(readConfig.mRead_Style.lineSpace);
        layoutCore.setConfigSectSpaceInnerPer(readConfig.mRead_Style.sectSpace);
        layoutCore.setConfigSectSpacePer(readConfig.mRead_Style.sectSpace);
        layoutCore.setConfigScrollMode(readConfig.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(readConfig.mAutoScrollSpeed);
        layoutCore.setConfigFontFamily(readConfig.mFontFamily);
        // When the English font setting holds this marker value, the Chinese font family is used
        // for both scripts.
        layoutCore.setConfigFontEnFamily("跟随中文".equals(readConfig.mFontEnFamily) ? readConfig.mFontFamily : readConfig.mFontEnFamily);
        layoutCore.setConfigDefFontSize(renderConfig.getDefFontSize());
        layoutCore.setConfigFontSize(renderConfig.getFontSize());
        layoutCore.setConfigInfobarFontSize(renderConfig.getInfobarFontSize());
        layoutCore.setConfigActiveImageBorder(3.0f);
        layoutCore.setConfigMargin(renderConfig.getMarginLeft(), renderConfig.getMarginTop(), renderConfig.getMarginRight(), renderConfig.getMarginBottom());
        layoutCore.setEnableNewTTS(false);
        layoutCore.setUseNewHighLighterStyle(true);
        boolean vivoNavEnabled = false;
        boolean isPortrait = true;
        FragmentActivity activity = getActivity();
        // Outside an ActivityBase the defaults apply: no navigation bar and portrait.
        if (!(activity == null || !(activity instanceof ActivityBase))) {
            vivoNavEnabled = ((ActivityBase) activity).phoneHasNav();
            isPortrait = APP.isScreenPortrait;
        }
        // On irregular (notched) screens, edges not covered by a bar get the default padding.
        int topPadding = DiffShapeScreenUtil.mIsDiffScreen && !readConfig.mEnableShowTopInfobar && !readConfig.mEnableShowSysBar && !isBookReady() && (isPortrait || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom)) ? 1 : 0;
        // The default padding replaces the configured bottom padding only in portrait, with no
        // bottom infobar and no navigation bar. Like the top, it applies only while isBookReady()
        // is false.
        int bottomPadding = DiffShapeScreenUtil.mIsDiffScreen && !readConfig.mEnableShowBottomInfobar && !vivoNavEnabled && !isBookReady() && isPortrait ? 1 : 0;
        boolean rightPadding = DiffShapeScreenUtil.mIsDiffScreen && !vivoNavEnabled ? !isPortrait : false;
        // In landscape on a notched screen the left padding is at least 1.2 times margins[0], e.g.
        // margin 50 gives 60. The right padding is at least two thirds of the default padding,
        // e.g. 30 gives 20 (integer division).
        layoutCore.setConfigPadding(DiffShapeScreenUtil.mIsDiffScreen && !isPortrait ? (int) Math.max((double) renderConfig.getPaddingLeft(), (double) this.margins[0] * 1.2d) : renderConfig.getPaddingLeft(), topPadding != 0 ? DiffShapeScreenUtil.mDefaultPadding : renderConfig.getPaddingTop(), rightPadding ? Math.max((DiffShapeScreenUtil.mDefaultPadding * 2) / 3, renderConfig.getPaddingRight()) : renderConfig.getPaddingRight(), bottomPadding != 0 ? DiffShapeScreenUtil.mDefaultPadding : renderConfig.getPaddingBottom());
        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), readConfig.mMiddleRidgeWidth));
        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));
        // Notched vivo phones in portrait without a navigation bar get a second infobar height, 6
        // dp taller than the configured one.
        if (!DiffShapeScreenUtil.mIsDiffScreen || !Util.isVivoPhone() || !isPortrait || vivoNavEnabled) {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight());
        } else {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight(), renderConfig.getInfoBarHeight() + infobarExtraHeight);
        }
        // Before a book is open the configured vertical-layout preference is used; once open, the
        // book's own layout wins. The highlighter must share the same orientation and size.
        if (book == null || !book.isBookOpened()) {
            autoPageTurnFlag = readConfig.mIsVLayout;
        } else {
            autoPageTurnFlag = book.isVerticalLayout();
        }
        layoutCore.setConfigIsVerticalLayout(autoPageTurnFlag);
        if (highLighter != null) {
            highLighter.setIsVertical(autoPageTurnFlag);
            highLighter.setCurrentWidth(viewWidth, viewHeight);
        }
        configChanger = new ConfigChanger(layoutCore);
        // The idea rect is centred in the view. For example, width 1080 and bar width 200 give
        // left 440 and right 640. The rect's top sits one infobar height above the bottom edge.
        float textIdeaLeft = (this.viewWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity()) : this.viewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        float textIdeaRight = ((float) APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) + textIdeaLeft;
        // Before the view is measured, the bottom falls back to the display height, minus the
        // status bar when the system bar is shown.
        float textIdeaBottom = (float) (this.viewHeight <= 0 ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0) : this.viewHeight);
        layoutCore.setInformationIdeaRectParam(new RectF(textIdeaLeft, textIdeaBottom - ((float) renderConfig.getInfoBarHeight()), textIdeaRight, textIdeaBottom));
    }

    // Sets the core's clock from the server time stamp, falling back to the phone's time.
    private boolean syncTimeStamp(String timeStamp, String extraMsg) {
        // Starting at -1 makes an empty time stamp fall through to the phone clock.
        int checkCode = -1;
        String errorMsg = "";
        if (!StringUtil.isEmpty(timeStamp)) {
            checkCode = core.setMemTime(timeStamp);
            if (checkCode != 0) {
                errorMsg = "setMemTime=" + checkCode + ",timeStamp=" + timeStamp;
            }
        }
        if (checkCode != 0) {
            // The phone time is passed in seconds, not milliseconds.
            long currentTime = System.currentTimeMillis() / 1000;
            checkCode = core.setPhoneCurtTime(currentTime);
            if (checkCode != 0) {
                errorMsg = errorMsg + " ; setPhoneCurtTime=" + checkCode + ",curTime=" + currentTime;
            }
        }
        // Succeeds if either clock was accepted. A DRM book only refreshes its opened state when
        // it is local. A failure marks the open as failed and reports both error messages. Online
        // books queue the report through the collector; local books send it at once.
        if (checkCode == 0) {
            if (isDrmBook()) {
                if (!isOnlineBook) {
                    this.refreshBookOpened();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            setOpenFail(7);
            getHandler().sendEmptyMessage(406);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("book_id", getBookId());
            params.put("bookPath", bookPath);
            params.put("error_msg", errorMsg + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + extraMsg);
            params.put("scene_reason", String.valueOf(8));
            params.put("isOpenBook", isOnlineBook ? "0" : "1");
            if (isOnlineBook) {
                OpenBookSlientUploader.getInstance().enqueueUpload(params);
            } else {
                ReportManager.report(ReportType.OPEN_BOOK, params);
            }
        }
        return checkCode == 0;
    }

    /**
     * The result code is 0 once the fragment is ready and 4 before. The fail code and message are
     * also kept on gestureHelper.
     */
    private void setOpenFailResult(int failCode, String failMsg, String statusCode) {
        setResult(isReady ? 0 : 4, new Intent().putExtra("OpenFailCode", failCode).putExtra("OpenFailMessage", failMsg));
        gestureHelper.code = failCode;
        gestureHelper.message = failMsg;
        isBookOpen = true;
        this.showOpenBookError(statusCode);
    }

    /**
     * These static accessors let nested and anonymous classes reach private fields.
     */
    public static ConfigChangeObserver getConfigChangeObserver(BookBrowserFragment fragment) {
        return fragment.chapterListener;
    }

    public static void refreshReadView(BookBrowserFragment fragment) {
        fragment.releaseSearchTask();
    }

    public static void setStatusBarVisible(BookBrowserFragment fragment, boolean visible) {
        fragment.refreshPage(visible);
    }

    public static PluginDict getPlugin(BookBrowserFragment fragment) {
        return fragment.dictPlugin;
    }

    public static IdeaManager getIdeaManager(BookBrowserFragment fragment) {
        return fragment.ideaManager;
    }

    public static WindowControl getControlWindow(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static BookImagePopup getMultiTouchHandler(BookBrowserFragment fragment) {
        return fragment.activeWindow;
    }

    public static String setBookTitle(BookBrowserFragment fragment, String title) {
        fragment.bookId2 = title;
        return title;
    }

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * Dispatch order for two or more pointers is multi-touch handler, then pinch image view, then
     * the core's two-finger press. With one pointer, the gallery is tried next. Anything not
     * consumed falls through to the gesture detector. The listener is only installed when both
     * book and bookView exist.
     */
    private void initTouchHandling() {
        this.gestureDetector = new FragmentGestureDetector(new GestureHandler());
        if (this.book != null && this.bookView != null) {
            this.bookView.setLongClickable(true);
            this.bookView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    BookBrowserFragment.getTtsController(BookBrowserFragment.this).touchActiveTime();
                    // Masking with ACTION_MASK drops the pointer index. A new DOWN closes any open
                    // menu first.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action == MotionEvent.ACTION_DOWN && BookBrowserFragment.getOperateHelper(BookBrowserFragment.this) != null) {
                        BookBrowserFragment.getOperateHelper(BookBrowserFragment.this).closeMenu();
                    }

                    int pointerCount = event.getPointerCount();
                    if (pointerCount > 1) {
                        if (BookBrowserFragment.getMultiTouchHandler(BookBrowserFragment.this) != null && (BookBrowserFragment.getMultiTouchHandler(BookBrowserFragment.this).getIsMutilPoint() || BookBrowserFragment.getMultiTouchHandler(BookBrowserFragment.this).isImageShown())) {
                            // The saved down event is replayed before the current one so the
                            // handler sees the gesture from its start. It is then recycled and
                            // cleared so it is neither replayed twice nor left holding a pooled
                            // MotionEvent.
                            if (BookBrowserFragment.getDownEvent(BookBrowserFragment.this) != null) {
                                BookBrowserFragment.getMultiTouchHandler(BookBrowserFragment.this).handleTouch(view, BookBrowserFragment.getDownEvent(BookBrowserFragment.this));
                                BookBrowserFragment.getDownEvent(BookBrowserFragment.this).recycle();
                                BookBrowserFragment.setLastMotionEvent(BookBrowserFragment.this, null);
                            }

                            boolean result = BookBrowserFragment.getMultiTouchHandler(BookBrowserFragment.this).handleTouch(view, event);
                            // Multi-point mode ends on CANCEL, DOWN, UP or POINTER_UP, so the next
                            // gesture starts undecided.
                            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                BookBrowserFragment.getMultiTouchHandler(BookBrowserFragment.this).setIsMutilPoint(false);
                            }

                            return result;
                        }

                        if (BookBrowserFragment.getGalleryManager(BookBrowserFragment.this) != null && BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).getCurrPinchImageView() != null) {
                            // Same replay-then-recycle rule as above, for the pinch image view's
                            // saved event.
                            if (BookBrowserFragment.this.touchEvent != null) {
                                BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).getCurrPinchImageView().onTouchEvent(BookBrowserFragment.this.touchEvent);
                                BookBrowserFragment.this.touchEvent.recycle();
                                BookBrowserFragment.this.touchEvent = null;
                            }

                            return BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).getCurrPinchImageView().onTouchEvent(event);
                        }

                        // Core two-finger handling needs an opened book; without one the event is
                        // reported unhandled.
                        if (BookBrowserFragment.this.layoutCore == null || !BookBrowserFragment.this.layoutCore.isBookOpened()) {
                            return false;
                        }

                        // When the core accepts a second finger going down, the detector gets this
                        // same event turned into ACTION_CANCEL so any single-finger gesture it was
                        // tracking is dropped. Copies are then kept with ACTION_POINTER_DOWN so the
                        // multi-touch handler or pinch view can be fed the start of the gesture
                        // before the next event.
                        if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2 && BookBrowserFragment.this.layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1))) {
                            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                BookBrowserFragment.getGestureDetector(BookBrowserFragment.this).onTouchEvent(event);
                            }

                            BookBrowserFragment.setLastMotionEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                            BookBrowserFragment.getDownEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_POINTER_DOWN);
                            BookBrowserFragment.this.touchEvent = MotionEvent.obtain(event);
                            BookBrowserFragment.this.touchEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            return true;
                        }
                    }

                    if (pointerCount == 1) {
                        // A single pointer goes to the gallery when it lands inside the gallery
                        // rect, or when it is not a DOWN while a book is loading. If the gallery
                        // does not consume it, the event still reaches the detector.
                        if (BookBrowserFragment.getGalleryManager(BookBrowserFragment.this) != null && (event.getAction() != MotionEvent.ACTION_DOWN && BookBrowserFragment.isLoadingBook(BookBrowserFragment.this) || BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).isTouchInsideRect(event))) {
                            if (BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this) != null) {
                                BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).forwardTouchEvent(BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this));
                                BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this).recycle();
                                BookBrowserFragment.setGalleryDownEvent(BookBrowserFragment.this, null);
                            }

                            boolean result = BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).forwardTouchEvent(event);
                            if (result) {
                                // The gallery stays marked as touching until it sees UP, CANCEL or
                                // OUTSIDE.
                                BookBrowserFragment.setLoading(BookBrowserFragment.this, event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_OUTSIDE);
                                return result;
                            }
                        } else {
                            BookBrowserFragment.setLoading(BookBrowserFragment.this, false);
                        }

                        // Every single-pointer DOWN is copied so it can be forwarded to the
                        // gallery ahead of later events of the same gesture.
                        if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                            BookBrowserFragment.setGalleryDownEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                            BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_DOWN);
                        }
                    }

                    // While gestures are blocked the detector never sees the event and the touch
                    // is reported unhandled.
                    return !BookBrowserFragment.isGestureBlocked(BookBrowserFragment.this) ? BookBrowserFragment.getGestureDetector(BookBrowserFragment.this).onTouchEvent(event) : false;
                }
            });
        }
    }

    private final void updateDisplaySize(int bookId, int chapterId) {
        this.requestDrmTokenInner(bookId, chapterId, false);
    }

    private void initChapterWindow(boolean enableListSelector) {
        if (chapPackController == null) {
            this.chapPackController = new ChapterListPanel(getActivity());
            chapPackController.setIdeaManager(ideaManager);
        }

        chapPackController.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowType) {
            }

            @Override
            public void onClosed(int windowType) {
                // On close the list is released and the download listener is unbound. Which
                // listener depends on canShowTts. The book id is "0" when there is no book item.
                BookBrowserFragment.getChapterList(BookBrowserFragment.this).release();
                if (BookBrowserFragment.callIsDrmBook(BookBrowserFragment.this)) {
                    String bookId = "0";
                    if (BookBrowserFragment.this.book != null && BookBrowserFragment.this.book.getBookItem() != null) {
                        bookId = "" + BookBrowserFragment.this.book.getBookItem().mBookID;
                    }
                    ReadOrderDispatcher.getInstance().bindDownloadListener(bookId, null);
                } else {
                    PackDownloadManager.getInstance().setEBK3DownloadProgressListener(null);
                }
            }
        });
        chapPackController.setListenerItemClick(new ItemClickListener() {
            @Override
            public void onItemClick(Object item, Object viewHolder, int position) {
                if (BookBrowserFragment.this.layoutCore != null) {
                    // The window is dismissed before jumping, so the page change is not hidden
                    // behind it.
                    BookBrowserFragment.getBrowserWindowControl(BookBrowserFragment.this).dissmiss(900000001);
                    if (viewHolder instanceof ChapterListAdapter) {
                        ChapterItem chapterItem = (ChapterItem) item;
                        BookBrowserFragment.this.layoutCore.onGotoChap(chapterItem.getId());
                        AutoOrderFeeManager.getInstance().setPk("CLI_bkmu0901", "chapList");
                    } else if (viewHolder instanceof com.torbedor.iReader.read.ui.chap.BookMarkListAdapter) {
                        BookMark mark = (BookMark) item;
                        BookBrowserFragment.this.layoutCore.onGotoPosition(mark.mPositon);
                    } else if (viewHolder instanceof NotesAdapter) {
                        if (item instanceof BookHighLight) {
                            BookHighLight highlight = (BookHighLight) item;
                            BookBrowserFragment.this.layoutCore.onGotoPosition(highlight.positionS);
                        } else {
                            PercentIdea idea = (PercentIdea) item;
                            BookBrowserFragment.this.layoutCore.onGotoPosition(idea.positionE);
                        }
                    } else if (viewHolder instanceof ChapterExpandAdapter) {
                        ChapterListItem chapterItem = (ChapterListItem) item;
                        BookBrowserFragment.this.layoutCore.onGotoChap(chapterItem.getId());
                        AutoOrderFeeManager.getInstance().setPk("CLI_bkmu0901", "chapList");
                    }
                }
            }

            @Override
            public void onItemLongClick(Object item, Object viewHolder, int position) {
                // Long press acts only on bookmark and note rows; chapter rows ignore it.
                if (BookBrowserFragment.getChapterList(BookBrowserFragment.this) != null && !(viewHolder instanceof ChapterListAdapter)) {
                    if (viewHolder instanceof com.torbedor.iReader.read.ui.chap.BookMarkListAdapter) {
                        BookBrowserFragment.getChapterList(BookBrowserFragment.this).showMarkMenu(BookBrowserFragment.this.getActivity(), item);
                    } else if (viewHolder instanceof NotesAdapter) {
                        BookBrowserFragment.getChapterList(BookBrowserFragment.this).showNoteMenu(BookBrowserFragment.this.getActivity(), item, position);
                    }
                }
            }
        });
        // Sizes are 0 when contentView has not been created.
        chapPackController.showChapList(mControl, book, layoutCore, configChanger.getRenderConfig(), contentView == null ? 0 : contentView.getWidth(), contentView == null ? 0 : contentView.getHeight(), isBookInvalid());
    }

    private void setAdjustStatusAfterBuild(WindowReadType readType) {
        boolean isPortrait = activity.isScreenPortrait();
        // The label names the orientation to switch to, so portrait shows the horizontal option.
        readType.setAdjustScreenStatus(isPortrait, R.drawable.menu_screen_icon_h, APP.getString(isPortrait ? R.string.dialog_menu_read_screen_H : R.string.dialog_menu_read_screen_V));
        readType.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    /**
     * Reports the failure code with no message.
     */
    private void setOpenFail(int failCode) {
        reportOpenErrorMessage(failCode, null);
    }
    private BookVideoPlayer videoPlayer;
    private BookImagePopup imagePopup;
    private float downY;
    private String bookFilePath;

    private boolean touchEnabled = true;

    public class ExtraKeys {
        public final static String KEY_BEFORE_CLOSE = "before_close";
        public final static String KEY_CALLBACK = "callback";
        public final static String KEY_DATA = "data";
        public final static String KEY_LOCATION = "location";
    
        public static final String BEFORE_CLOSE = "before_close";
        public static final String LOCATION = "location";
        public static final String DATA = "data";
        public static final String CALLBACK = "callback";
}

    /**
     * Holds the views of one list item.
     */
    public static class ItemHolder {
        public ImageView iconView;
        public ImageView actionIconView;
        public ImageView statusIconView;
        public AnimateCircleImageView avatarView;
        public ImageView extraIconView;
        public TextView titleView;
        public TextView contentView;
        public View dividerView;
        public TextView timeView;
        public String itemId;
        public TextView nameView;
        public ViewGroup rootView;

        /**
         * Only code inside BookBrowserFragment can create holders.
         */
        private ItemHolder() {}
    }

    /**
     * 快捷键事件监听器
     */
    public class FragmentKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Without a layout core no key is consumed.
            if (layoutCore == null) {
                return false;
            }

            // 弹层显示的时候，接口调节音量
            if (getKeyWindowControl(BookBrowserFragment.this) != null && getShowingWindowControl(BookBrowserFragment.this).hasShowWindow() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                // While a popup window is showing, volume keys are left unconsumed so they reach
                // the window and the system instead of being passed to the layout core.
                return false;
            }

            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);

            // The layout core's result decides whether the key counts as handled.
            return layoutCore.onKey(code, action);
        }

    }

    private void initDictPlugin() {
        // On unsupported devices the plugin is never created, so later checks see a null
        // dictPlugin.
        if (DeviceInfor.isDictUnsupportedDevice()) {
            LOG.D("BookBrowserFragment", "词典功能已禁用：Android 7.0/7.1 低内存设备不支持词典插件");
            dictPlugin = null;
            return;
        }
        try {
            dictPlugin = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
            if (hasDictEngine()) {
                if (dictPlugin.initDictEngine() != null) {
                    // The stored version, default 1, is appended to the file name, e.g. version 3
                    // gives "<market dir>dict.utf8.xdb3".
                    int v = SPHelper.getInstance().getInt("FileVersdict.utf8.xdb", 1);
                    core.setDictPath(PATH.getMarketDir() + "dict.utf8.xdb" + v);
                    LOG.D("BookBrowserFragment", "词典初始化成功");
                } else {
                    LOG.E("BookBrowserFragment", "词典初始化失败，dictEngine 为 null");
                    dictPlugin = null;
                }
            } else {
                // With no dictionary engine, the slide configuration is reset rather than left
                // pointing at dictionary features.
                SlideConfigManager.getInstance().reset();
            }
        } catch (UnsatisfiedLinkError e) {
            LOG.E("BookBrowserFragment", "词典初始化失败，找不到 so 文件: " + e.getMessage());
            LOG.e(e);
            dictPlugin = null;
        } catch (Exception e) {
            LOG.E("BookBrowserFragment", "词典初始化异常: " + e.getMessage());
            LOG.e(e);
            dictPlugin = null;
        }
    }

    /**
     * Handles a click on a highlight: 102 and 104 are English word marks, any other type is a note highlight.
     */
    private final void handleHighLightClick(int id, int type) {
        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        // Types 102 and 104 are English marks and resolve through highlightLevels. Every other
        // type is looked up as a stored note highlight by its key id.
        if (type != 102 && type != 104) {
            // The result is kept in the highLight field for the window that follows. A missing row
            // just clears the selection.
            if ((highLight = DBAdapter.getInstance().queryHighLightByKeyID(id)) == null) {
                clearHighlightSelection();
                return;
            }
            if (clipRect != null) {
                TwoPointF points = new TwoPointF();
                points.mPoint1 = new PointF(clipRect.left, clipRect.top);
                points.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
                showHighlightWindow(points, true, true);
            } else {
                clearHighlightSelection();
            }
            return;
        }
        StarDictWord word;
        // Type 102 looks the dictionary id up in the words and 104 in the phrases, as
        // EnglishDataManager registers them. The id must be a key of highlightLevels.
        if (type == 102) {
            word = EnglishDataManager.getWordById(EnglishDataManager.highlightLevels.get(id).intValue());
        } else {
            word = EnglishDataManager.getPhraseById(EnglishDataManager.highlightLevels.get(id).intValue());
        }
        if (word == null) {
            clearHighlightSelection();
            return;
        }
        String originWord = TextUtils.isEmpty(word.originWord) ? word.word : word.originWord;
        WordBean meaning = EnglishDataManager.getWordInfo(originWord);
        // A cached entry with no meanings counts as a miss and is looked up again. Whatever the
        // database returns, or an empty placeholder, replaces the cache entry.
        if (meaning == null || TextUtils.isEmpty(meaning.meaning)) {
            meaning = WordDatabase.getInstance().queryWord(originWord);
            if (meaning == null) {
                meaning = EnglishDataManager.createEmptyWordInfo(originWord);
            }
            EnglishDataManager.putWordInfo(originWord.toLowerCase(), meaning);
        }
        // clipRect anchors the popup. Without it nothing is shown and the selection is cleared,
        // and the word is not logged.
        if (clipRect != null) {
            TwoPointF points = new TwoPointF();
            points.mPoint1 = new PointF(clipRect.left, clipRect.top);
            points.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
            showEnglishWordWindow(points, meaning, word, type);
            TtsLogUtil.logWord(word.word);
            return;
        }
        clearHighlightSelection();
    }

    private void showCustomDistanceWindow(CustomStyle style) {
        final WindowReadCustomDistance window = new WindowReadCustomDistance(getActivity().getApplicationContext());
        // Kept so the close listener below can reset it to null.
        popupWindow = window;
        window.isImmersive = isImmersiveReading();
        window.setCustomSummary(style);
        window.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View view, int value, int max) {
                CustomStyle customSummary = window.getCustomSummary();
                if (customSummary != null) {
                    // The custom style and its layout are re-applied before each change, so the
                    // new spacing lands on that custom style and not on the previous one.
                    configChanger.styleTo(customSummary.name);
                    configChanger.layoutTo(customSummary.name, 0, isFullScreenMode(BookBrowserFragment.this), isLandscape());
                }
                // Spacing bars use tenths, e.g. 15 gives 1.5. Padding bars use hundredths of an
                // inch converted to pixels, e.g. 25 gives 0.25 in.
                if (window.mDuanLine_SeekBar == view) {
                    configChanger.sectSpaceTo(value / 10.0F);
                } else if (window.mLineLine_SeekBar == view) {
                    configChanger.lineSpaceTo(value / 10.0F);
                } else if (window.mUDLine_SeekBar == view) {
                    int inToPixel = Util.inToPixel(getActivity().getApplicationContext(), value / 100.0F);
                    configChanger.paddingTBTo(inToPixel, isLandscape());
                } else if (window.mLRLine_SeekBar == view) {
                    int inToPixel = Util.inToPixel(getActivity().getApplicationContext(), value / 100.0F);
                    configChanger.paddingLRTo(inToPixel, isLandscape());
                }
                // Keeps the selection in the font window, if it is open, in step with the edited
                // custom style.
                WindowReadFont fontWindow = (WindowReadFont) getFontWindowControl(BookBrowserFragment.this).getWindow(900000001);
                if (fontWindow != null) {
                    fontWindow.changeStyleSelected(customSummary);
                }
            }

            @Override
            public void onSeek(View view, int value, int max) {}
        });
        window.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int id) {
                setWindow(BookBrowserFragment.this, null);
            }

            @Override
            public void onOpened(int id) {}
        });
        window.setOnResetListener(new Runnable() {
            @Override
            public void run() {
                CustomStyle customSummary = window.getCustomSummary();
                if (customSummary != null) {
                    configChanger.styleTo(customSummary.name);
                    // Reset assumes the font window is open, since its result is used without a
                    // null check.
                    CustomStyle layoutStyle = ((WindowReadFont) getResetWindowControl(BookBrowserFragment.this).getWindow(900000001)).getStyle2Layout(customSummary.name);
                    configChanger.layoutTo(layoutStyle.name, 0, isFullScreenMode(BookBrowserFragment.this), isLandscape());
                    refreshPageNow();
                }
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookId();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);
            }
        });
        // Bars are filled only after the window is shown, and setInited(true) comes last.
        mControl.show(900000002, window);
        ReadStyleConfig readStyle = ReadStyleConfig.load(ConfigMgr.getInstance().getReadConfig().mUseStyle);
        LayoutConfig readLayout = LayoutConfig.load(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);
        // Current values use the same scales as the listener, rounded with rint, e.g. padding 0.25
        // gives 25 and line space 1.2 gives 12. The maxima below are truncated by the int cast
        // instead.
        int paddingTB = (int) Math.rint(readLayout.paddingTop * 100.0F);
        int paddingLR = (int) Math.rint(readLayout.paddingLeft * 100.0F);
        int lineSpace = (int) Math.rint(readStyle.lineSpace * 10.0F);
        int sectSpace = (int) Math.rint(readStyle.sectSpace * 10.0F);
        window.setLRDistance((int) (LayoutConfig.DEFAULT_PADDING_LR * 100.0F), 0, 1, paddingLR);
        window.setUDDistance((int) (LayoutConfig.DEFAULT_PADDING_TB * 100.0F), 0, 1, paddingTB);
        window.setLineDistance((int) (ReadStyleConfig.defaultLineSpace * 10.0F), 0, 1, lineSpace);
        window.setDuanDistance((int) (ReadStyleConfig.defaultSectSpace * 10.0F), 0, 1, sectSpace);
        window.setInited(true);
    }

    // Accessors used by nested and anonymous classes.

    public static void callRefreshReadState(BookBrowserFragment fragment) {
        fragment.refreshPageNow();
    }

    public static void callResetAutoPage(BookBrowserFragment fragment) {
        fragment.stopAutoScroll();
    }



    /**
     * Returns the value so the call can be used inside an expression.
     */
    public static boolean setTouchEnabled(BookBrowserFragment fragment, boolean enabled) {
        fragment.touchEnabled = enabled;
        return enabled;
    }

    public static boolean isGestureBlocked(BookBrowserFragment fragment) {
        return !fragment.touchEnabled;
    }

    public static com.torbedor.iReader.guide.GuideHelper getGuideHelper(BookBrowserFragment fragment) {
        return fragment.guideHelper;
    }

    private void showFooterLoading(ListView listView, View footerView) {
        // The loading state is shown only when exactly one footer is attached. A footer without an
        // AnimationDrawable is removed instead.
        if (listView.getFooterViewsCount() == 1) {
            footerView.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
            ((TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.INVISIBLE);
            ImageView loadingView = (ImageView) footerView.findViewById(R.id.idea_list_view_foot_loading_img);
            loadingView.setVisibility(View.VISIBLE);
            Drawable drawable = loadingView.getDrawable();
            if (drawable != null && drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            } else {
                listView.removeFooterView(footerView);
            }
        }
    }

    /**
     * Detaches the highlight view, dismisses window 900000003 and always clears the field, even
     * when no view was attached.
     */
    /** The selection overlay follows the core's draw visibility. */
    private void onSelectModeChanged(boolean visible) {
        if (viewHighLight != null) {
            viewHighLight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private final void removeViewHighLight() {
        View highLightView = viewHighLight;
        if (highLightView != null) {
            ViewGroup parent = (ViewGroup) highLightView.getParent();
            if (parent != null) {
                parent.removeView(viewHighLight);
            }
            mControl.dissmiss(900000003);
        }
        viewHighLight = null;
    }

    private void showEnglishSentenceWindow(TwoPointF mTp, final JNIPositionContent content) {
        int WidthPixels = bookView.getMeasuredWidth();
        int HeightPixels = bookView.getMeasuredHeight();
        int marginH = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        int ARROW_HEIGHT = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        int diff = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        int ARROW_OFFSET = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        // The popup top sits half an arrow height (30dp) below the selection's first point.
        float top = mTp.mPoint1.y + ARROW_HEIGHT / 2;
        float maxMenuWidth = Util.dipToPixel(getActivity().getApplicationContext(), 350);
        // Width is capped at 350dp, or the view width minus 10dp when narrower, then reduced by
        // the screen side padding on both sides. For example, a 900px view at density 3 gives 1050
        // > 900, so 870px.
        if (maxMenuWidth > WidthPixels) {
            maxMenuWidth = WidthPixels - marginH;
        }
        int paddindLR = DiffShapeScreenUtil.getPaddingArray()[0];
        maxMenuWidth = maxMenuWidth - paddindLR * 2;
        String bookName = "";
        String bookID = "";
        if (book != null && book.getBookItem() != null) {
            bookID = String.valueOf(book.getBookItem().mBookID);
            bookName = book.getBookItem().mName;
        }
        final String contentText = content.content;

        final WindowEnglishSentence theMenu = new WindowEnglishSentence(getActivity().getApplicationContext(), mTp, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0, bookID, bookName, ARROW_OFFSET, (int) top,
                (int) maxMenuWidth, ARROW_HEIGHT, 2);
        theMenu.noPaddingTop = true;
        theMenu.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                // Only this menu's own close clears the temporary type-103 highlight. Its key must
                // match the one used when it was added: the hash of the concatenated start and end
                // positions.
                if (id == theMenu.getId()) {
                    getHighLighter(BookBrowserFragment.this).clearPicture();
                    layoutCore.deleteHighlightItem((content.posStart + content.posEnd).hashCode(), 103);
                    layoutCore.exitHighlight();
                    layoutCore.onRefreshPage(true);
                }
            }
        });
        theMenu.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons carry their dictionary type as a numeric tag. Untagged views are
                // ignored.
                if (v.getTag() == null) {
                    return;
                }
                String urlText = contentText;
                if (urlText == null) {
                    urlText = "";
                }
                Intent intent = new Intent(getActivity(), ActivityDictOnline.class);
                int dictType = Integer.parseInt(v.getTag().toString());
                // Type 5 uses the plugin's search URL when an engine is loaded, otherwise the web
                // fallback. Types other than 3, 4 and 5 open the activity without a url extra.
                if (dictType == 5) {
                    if (getPlugin(BookBrowserFragment.this) != null && getPlugin(BookBrowserFragment.this).getDictEngine() != null) {
                        intent.putExtra("url", PluginDict.getSearchUrl(urlText));
                    } else {
                        intent.putExtra("url", String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(urlText.trim())));
                    }
                } else if (dictType == 4) {
                    intent.putExtra("url", "https://wap.iciba.com/cword/" + Uri.encode(urlText.trim()));
                } else if (dictType == 3) {
                    intent.putExtra("url", String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(urlText.trim())));
                }
                startActivity(intent);
                Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(900000003, theMenu);
        TtsLogUtil.logShow();
        if (hasDictEngine()) {
            // The flag passed is the negation of the stored "dictionarySwitch" setting (default
            // true). Without a dictionary engine it is always false.
            boolean isDiction = !SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
            theMenu.setDictText(contentText.toLowerCase(), dictPlugin != null ? dictPlugin.getDictEngine() : null, isDiction);
        } else {
            theMenu.setDictText(contentText.toLowerCase(), dictPlugin != null ? dictPlugin.getDictEngine() : null, false);
        }
        theMenu.setParams(ARROW_OFFSET, (int) top, (int) maxMenuWidth, ARROW_HEIGHT, mTp, WidthPixels,
                HeightPixels, 2, diff, marginH);
    }



    public static void callSetFullScreen(BookBrowserFragment fragment, boolean fullScreen) {
        fragment.onToggleBar(!fullScreen);
    }

    public static void callHideMenuWindows(BookBrowserFragment fragment) {
        fragment.hideAllWindows();
    }

    public static BookImagePopup setImagePopup(BookBrowserFragment fragment, BookImagePopup popup) {
        fragment.imagePopup = popup;
        return popup;
    }

    public static float callGetViewOffset(BookBrowserFragment fragment, View view, boolean flag) {
        return fragment.getViewOffset(view, flag);
    }

    public static boolean callIsMenuShowing(BookBrowserFragment fragment) {
        return fragment.mControl != null && fragment.mControl.isShowing(900000000);
    }


    private void activateVisibilityFlag() {
        // Forced on API 26+ when in landscape or when the view is at least 1.89 times taller than
        // wide, e.g. 2340/1080 ≈ 2.17. Before measurement both sizes are -1, giving a ratio of
        // 1.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (!activity.isScreenPortrait() || viewHeight * 1.0f / viewWidth >= 1.89f)) {
            layoutCore.setForceFullscreenBgContainLayout(true);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(false);
        }
    }

    /**
     * Shows the "no long press while scrolling" tip, at most three times.
     */
    private final void showLongPressTip() {
        // The count is stored only when the tip is shown, so it stops at 3 and the tip never
        // appears again.
        int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0) + 1;
        if (count <= 3) {
            APP.showToast(R.string.tip_no_longpress_on_scroll);
            SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
    }
	private boolean isHorizontal;
	private ChapterItem mPayInfo;
	private CommonWindow mCommonWindow;
	private String highLightKey;
	private boolean hasIdeaPanel;
	private GalleryManager mGallery;
	private boolean isLocked2;
	private boolean isAnimating2 = false;
	private Runnable finishCallback = new Runnable() {
		@Override
		public void run() {
			UICore uiCore = layoutCore;
			if (uiCore == null)
				return;

			// The page is refreshed before the pending flag is cleared; with no core the flag
			// stays set.
			uiCore.onRefreshPage(true);
			refreshPagePending = false;
		}
	};

	private void showEnglishWordWindow(TwoPointF point, WordBean wordBean, StarDictWord dictWord, int highlightType) {
		final int mScreen_width = bookView.getMeasuredWidth();
		final int mScreen_height = bookView.getMeasuredHeight();
		final int mHighlight_margin_Screen = Util.dipToPixel(getActivity().getApplicationContext(), 10);
		int contentH = Util.dipToPixel(getActivity().getApplicationContext(), 60);
		int aboveH = Util.dipToPixel(getActivity().getApplicationContext(), 5);
		float underH = Util.dipToPixel(getActivity().getApplicationContext(), 5);
		int halfContentH = contentH / 2;
		// Width is capped at 350dp; a narrower view uses its width minus the 10dp margin. At
		// density 3, a 1080px view gives 1050px and a 720px view gives 690px, before the padding
		// below is removed.
		int w = Util.dipToPixel(getActivity().getApplicationContext(), 350) > mScreen_width ? (mScreen_width - mHighlight_margin_Screen) : Util.dipToPixel(getActivity().getApplicationContext(), 350);
		w = w - 2 * DiffShapeScreenUtil.getPaddingArray()[0];
		int x = (int) underH;

		WindowEnglishWord wordWindow = new WindowEnglishWord(getActivity(), point, x, w, 0);
		wordWindow.noPaddingTop = true;
		wordWindow.enableFocus();
		wordWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onClosed(int id) {
				if (id == wordWindow.getId()) {
					// A word marked as mastered removes every highlight item mapped to its wordId,
					// from the core and from the shared map.
					if (wordWindow.isWordMaster()) {
						if (dictWord != null && dictWord.id >= 0) {
							// drop the highlight items that belong to the mastered word
							for (Map.Entry<Integer, Integer> entry : EnglishDataManager.highlightLevels.entrySet()) {
								if (entry.getValue().intValue() == dictWord.id) {
									Integer key = entry.getKey();
									layoutCore.deleteHighlightItem(key.intValue(), highlightType);
									EnglishDataManager.highlightLevels.remove(key);
								}
							}
						}
					}
					// Any close of this window clears the selection picture and leaves highlight
					// mode.
					getHighLighter(BookBrowserFragment.this).clearPicture();
					layoutCore.exitHighlight();
				}
			}

			@Override
			public void onOpened(int id) {
			}
		});

		String word = wordBean.word;
		// If lowercasing fails, the error is logged and the word is used as it was.
		try {
			word = word.toLowerCase();
		} catch (Throwable e) {
			LOG.e(e);
		}
		// The dictionary engine is null when no dict plugin is loaded.
		wordWindow.setStarDict(word, dictWord, wordBean, dictPlugin != null ? dictPlugin.getDictEngine() : null);
		mControl.show(900000003, wordWindow);
		wordWindow.updateDictLayout(x, w, point, mScreen_width, mScreen_height, 0, aboveH);
		wordWindow.performTranslate();
	}

	public static void accessLockScreenOrientation(BookBrowserFragment fragment) {
		fragment.lockScreenOrientation();
	}

	public static void accessCopyHighlightContent(BookBrowserFragment fragment) {
		fragment.copyHighlightContent();
	}

	/**
	 * Returns the value it stored so callers can use it inline.
	 */
	public static boolean setLocked2(BookBrowserFragment fragment, boolean locked) {
		fragment.isLocked2 = locked;
		return locked;
	}

	public static void accessShowRelationDialog(BookBrowserFragment fragment) {
		fragment.showRelationDialog();
	}

	private void initHighlighter() {
		// Created once and reused; the bindings below are refreshed on every call, so layoutCore
		// and book must be set.
		if (highLighter == null)
			highLighter = new HighLighter(getHandler());

		highLighter.setIsVertical(autoPageTurnFlag);
		highLighter.setIdeaManager(ideaManager);
		highLighter.setCore(layoutCore);
		// The core draws through highLighter from here on.
		layoutCore.setCoreDrawCallback(highLighter);
		highLighter.setBookMarks(book.getBookMarkList());
	}

	private final void handleHighlightSelection(int key, int eventType, int touchIndex, Rect anchorRect) {
		if (layoutCore == null)
			return;

		// Event type 101 takes the English-highlight path; any other type opens the idea popup
		// anchored at anchorRect.
		if (eventType == 101) {
			if (highLighter != null) {
				JNIPositionContent highlightContent = EnglishDataManager.highlightContents.get(key);

				if (highlightContent != null) {
					TwoPointF point = new TwoPointF();

					RectF[] rects = layoutCore.getLineRectBewteen(highlightContent.posStart, highlightContent.posEnd);
					if (rects != null && rects.length > 0) {
						// The anchor runs from the top-left of the first line rect to the
						// bottom-right of the last.
						point.mPoint1 = new PointF(rects[0].left, rects[0].top);
						point.mPoint2 = new PointF(rects[rects.length - 1].right, rects[rects.length - 1].bottom);
					} else {
						// With no line rects and no clip rect there is nothing to anchor the
						// window to, so the selection is dropped.
						if (clipRect == null) {
							clearSelectedHighLight();
							return;
						}

						point.mPoint1 = new PointF(clipRect.left, clipRect.top);
						point.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
					}
					// The key is the hash of posStart + posEnd, so the same range always maps to
					// the same item key.
					layoutCore.addHighlightItem((highlightContent.posStart + highlightContent.posEnd).hashCode(), 103, highlightContent.posStart, highlightContent.posEnd);
					showEnglishSentenceWindow(point, highlightContent);
					layoutCore.onRefreshPage(true);
				} else {
					clearSelectedHighLight();
				}
			}
		} else {
			showIdeaPopup(anchorRect, true, key, touchIndex, eventType);
		}
	}

	private final void showHighlightWindow(TwoPointF point, boolean clearUI, boolean translucent) {
		final int mScreen_width = bookView.getMeasuredWidth();
		final int mScreen_height = bookView.getMeasuredHeight();
		final int mHighlight_margin_Screen = Util.dipToPixel(getActivity().getApplicationContext(), 10);
		int contentH = Util.dipToPixel(getActivity().getApplicationContext(), 60);
		int aboveH = Util.dipToPixel(getActivity().getApplicationContext(), 5);
		float underH = Util.dipToPixel(getActivity().getApplicationContext(), 5);

		// Example: a selection top at y=400 with contentH of 180px gives 490.
		float underWindowH = point.mPoint1.y + contentH / 2;
		int w = Util.dipToPixel(getActivity().getApplicationContext(), 350) > mScreen_width ? (mScreen_width - mHighlight_margin_Screen) : Util.dipToPixel(getActivity().getApplicationContext(), 350);
		w = w - 2 * DiffShapeScreenUtil.getPaddingArray()[0];

		String bookName = "";
		String bookId = "";
		if (book != null && book.getBookItem() != null) {
			bookId = String.valueOf(book.getBookItem().mBookID);
			bookName = book.getBookItem().mName;
		}
		// The third argument is true only when the book has a positive book id.
		WindowReadHighlight mHighlightMenu = new WindowReadHighlight(getActivity().getApplicationContext(), point, book != null && book.getBookItem()!= null && book.getBookItem().mBookID > 0, bookId, bookName, (int) underH, (int) underWindowH, w, contentH, 0);
		mHighlightMenu.noPaddingTop = true;
		int paintColor;

		// An existing highlight always shows the eraser and keeps its own color.
		if (highLight != null) {
			mHighlightMenu.setShowRubber(true);
			paintColor = highLight.color;
		} else {
			// A fresh selection shows the eraser only if it overlaps a highlight under either
			// check; its color is the stored HighlightColor, or -36352 when unset.
			if (layoutCore.isHighlightOverlap(0) || layoutCore.isHighlightOverlap(1))
				mHighlightMenu.setShowRubber(true);
			paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
		}

		mHighlightMenu.setPaintColor(paintColor);

		// clearUI decides both focus and whether closing the menu clears the selection.
		if (clearUI)
			mHighlightMenu.enableFocus();
		else
			mHighlightMenu.disableFocus();

		final int finalPaintColor = paintColor;
		mHighlightMenu.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int id) {
			}

			@Override
			public void onClosed(int id) {
				if (id == mHighlightMenu.getId()) {
					// Detaching the click listener stops clicks from reaching this fragment after
					// close.
					mHighlightMenu.setListener(null);

					if (clearUI) {
						getHighLighter(BookBrowserFragment.this).clearPicture();
						layoutCore.exitHighlight();
					}

					if (getGuideHelper(BookBrowserFragment.this) != null && getGuideHelper(BookBrowserFragment.this).getGuideSN() == 9527) {
						getGuideHelper(BookBrowserFragment.this).dismissGuide();
					}
				}
			}
		});

		mHighlightMenu.setListener(new WindowReadHighlight.OnHighlightClickListener() {
			@Override
			public void onClick(int paintStyle) {
				// Styles 1 to 4 pass fixed color values to updatePageIndex; style 11 passes the
				// color the menu opened with.
				switch (paintStyle) {
					case 0:
						showIdeaDialog();
						break;
					case 1:
						updatePageIndex(BookBrowserFragment.this, -36352);
						break;
					case 2:
						updatePageIndex(BookBrowserFragment.this, -11093194);
						break;
					case 3:
						updatePageIndex(BookBrowserFragment.this, -12408335);
						break;
					case 4:
						updatePageIndex(BookBrowserFragment.this, -6004769);
						break;
					case 5:
						shareHighlight(BookBrowserFragment.this);
						break;
					case 6:
						// The note button opens the idea editor for the selection.
						showIdeaDialog();
						break;
					case 7:
						accessCopyHighlightContent(BookBrowserFragment.this);
						break;
					case 8:
						accessShowErrorReportDialog(BookBrowserFragment.this);
						break;
					case 9:
						String openText = "";
						String remark = "";
						// An existing highlight supplies its summary and remark; a fresh selection
						// supplies only its text.
						if (getHighLight(BookBrowserFragment.this) != null) {
							openText = getHighLight(BookBrowserFragment.this).summary;
							remark = getHighLight(BookBrowserFragment.this).remark;
						} else {
							openText = layoutCore.getHighlightContent(-1, 0);
						}

						if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
							openText = core.convertStrFanJian(openText, 1);
						}
						// The share button shares the passage, with its remark when there is one.
						shareNote(openText, remark, TextUtils.isEmpty(remark) ? 1 : 2);
						break;
					case 10:
						int mInstallDictStatus = WindowReadHighlight.mInstallDictStatus;
						// Status 2 or 3 shows the update dialog and status 1 refreshes page state;
						// the catalog refresh and stored version update run for every status.
						if (mInstallDictStatus == 3 || mInstallDictStatus == 2) {
							showPluginUpdateDialog();
						} else if (mInstallDictStatus == 1) {
							refreshPageState(BookBrowserFragment.this);
						}
						refreshCatalogView(BookBrowserFragment.this);

						double currentdictPluginVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
						// The plugin version is stored as a float, narrowed from the double.
						SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) currentdictPluginVersion);
						break;
					case 11:
						updatePageIndex(BookBrowserFragment.this, finalPaintColor);
						break;
					default:
				}
			}
		});
		final boolean isChinese;
		String sentence = null;

		if (highLight != null) {
			sentence = highLight.summary;
		} else {
			sentence = layoutCore.getHighlightContent(-1, 0);
		}

		final String text = sentence;
		mHighlightMenu.setDictListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Views without a tag are ignored; a non-numeric tag makes parseInt throw.
				if (v.getTag() == null) {
					return;
				}

				// A null selection is searched as an empty string.
				String txt = text != null ? text : "";
				Intent intent = new Intent(getActivity(), ActivityDictOnline.class);
				int tag = Integer.parseInt(v.getTag().toString());
				// Tag 5 uses the plugin search URL when the plugin has an engine, otherwise the
				// same search as tag 3; other tags start the activity with no url extra.
				if (tag == 5) {
					if (getPlugin(BookBrowserFragment.this) != null && getPlugin(BookBrowserFragment.this).getDictEngine() != null) {
						String url = PluginDict.getSearchUrl(txt);
						intent.putExtra("url", url);
					} else {
						String baiduKey = String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(txt.trim()));
						intent.putExtra("url", baiduKey);
					}

				} else if (tag == 4) {
					String c = "https://wap.iciba.com/cword/" + Uri.encode(txt.trim());
					intent.putExtra("url", c);
				} else if (tag == 3) {
					String baiduKey = String.format("https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(txt.trim()));
					intent.putExtra("url", baiduKey);
				}


				startActivity(intent);
				Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
			}
		});


		// The menu is shown before its dictionary text and layout params are set.
		mControl.show(900000003, mHighlightMenu);

		// This check runs on the text before lowercasing.
		isChinese = layoutCore != null && sentence != null && layoutCore.isStringParticiple(sentence);

		// A failed lowercase is ignored and the original text is kept.
		try {
			if (sentence != null) {
				sentence = sentence.toLowerCase();
			}
		} catch (Throwable e) {
		}

		// With a dict engine the last argument is the inverse of dictionarySwitch, which defaults
		// to true; without one it is always false.
		if (hasDictEngine()) {
			boolean isDictOpen = SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
			mHighlightMenu.setDictText(sentence, dictPlugin != null ? dictPlugin.getDictEngine() : null, isChinese, !isDictOpen);
		} else {
			mHighlightMenu.setDictText(sentence, dictPlugin != null ? dictPlugin.getDictEngine() : null, isChinese, false);
		}

		mHighlightMenu.setParams((int) underH, (int) underWindowH, w, contentH, point, mScreen_width, mScreen_height, 0, aboveH, mHighlight_margin_Screen);

	}


	public static void accessUpdateReadState(BookBrowserFragment fragment) {
		fragment.onReadPositionChanged(true);
	}

	public static void accessShowErrorReportDialog(BookBrowserFragment fragment) {
		fragment.showErrorReportDialog();
	}

	public static CommonWindow getCommonWindow(BookBrowserFragment fragment) {
		return fragment.commonWindow;
	}

	public static WindowControl getWindowControlAlt2(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	public static void accessStartTtsPlugin(BookBrowserFragment fragment) {
		fragment.startTtsPlugin();
	}

	/**
	 * 初始化按键事件
	 */
	private void initKeyListener() {
		keyListener = new BookBrowserFragment.FragmentKeyListener();
	}

	/**
	 * 显示hover高亮
	 */
	private final void initViewHighLight() {
		// Any selected highlight is forgotten before the overlay is built.
		highLight = null;
		viewHighLight = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true, bookView.getMeasuredWidth(), bookView.getMeasuredHeight());

		// The overlay fills bookView's parent; if bookView has no parent it is created but never
		// attached.
		ViewGroup vv = (ViewGroup) bookView.getParent();

		WindowManager.LayoutParams lpr = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		if (vv != null) {
			vv.addView(viewHighLight, lpr);
			viewHighLight.invalidate();
		}
	}
	private int bottomViewOffset;
	private boolean needRefresh;

	// Builds the idea list popup and shows it above or below the given source rect.
	private final void showIdeaPopup(final Rect source, final boolean isHighLight, final int ideaType, final int chapterid, final int paragraphid) {
		currentPageIndex = 1;
		int count = 0;
		ArrayList<IdeaItem> list = null;
		if (isHighLight) {
			if (paragraphid == 1) {
				BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(ideaType);
				// With no stored highlight, -1 is passed as the group.
				double groupType = highLight == null ? -1 : highLight.getGroupId();
				count = ideaManager.getParagraphCount(chapterid, groupType, highLight);
				list = ideaManager.getParagraphIdeas(chapterid, groupType, highLight);
			} else if (paragraphid == -3) {
				// When hasIdeas returns true, count stays 0 and the method returns without a
				// popup. Any paragraphid other than 1 or -3 also leaves count at 0.
				if (!ideaManager.hasIdeas(chapterid, ideaType)) {
					double groupType = ideaType;
					count = ideaManager.getParagraphCount(chapterid, groupType, null);
					list = ideaManager.getParagraphIdeas(chapterid, groupType, null);
				}
			}
		} else if (ideaManager != null) {
			// Layout chapter indices are shifted by one before they are passed to ideaManager.
			final int start = layoutCore.getPageMinChapterIndex() + 1;
			final int end = layoutCore.getPageMaxChapterIndex() + 1;
			float min = layoutCore.getPageMinPercentInChapter();
			float max = layoutCore.getPageMaxPercentInChapter();
			// When the page crosses into another chapter, the range is widened to the end of the
			// start chapter, since only the start chapter is queried.
			if (end != start)
				max = 1.0f;
			// Hiding the bottom info bar suppresses this popup for books that are not fine books.
			// The list is still fetched, but count 0 returns below.
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar &&
					!book.isFineBook())
				count = 0;
			else
				count = ideaManager.getPercentCount(start, min, max);
			list = ideaManager.getPercentIdeas(start, min, max);
		}
		// The popup is gated on count, not on the list size. With count above zero and an empty
		// list, the popup still opens at title height and shows the loading tip.
		if (count == 0) {
			return;
		}

		final int iSize = list == null ? 0 : list.size();

		final int contentHeight = bookView.getMeasuredHeight();
		final int transverseMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + DiffShapeScreenUtil.getPaddingArray()[0];
		final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		final int currentPageContentWidth = bookView.getMeasuredWidth() - transverseMargin * 2;
		final int titleHeight = Util.dipToPixel(getActivity(), 54);
		final int footHeight = Util.dipToPixel(getActivity(), 50);
		final int containHeight = Util.dipToPixel(getActivity(), 24);
		boolean isNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		final IdeaListView listView = new IdeaListView(getActivity());
		final View emptyView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
		listView.setId(R.id.idea_dialog_listView);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(0));
		listView.setVerticalScrollBarEnabled(false);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The footer is added before setAdapter because ListView on older platform versions
		// rejects footers added after an adapter is set.
		listView.addFooterView(emptyView);
		final IdeaListAdapter adapter = new IdeaListAdapter(list, isNightMode, isHighLight);
		listView.setAdapter(adapter);
		// The footer loading state is shown only when there are initial items.
		if(iSize > 0) {
			showFooterLoading(listView, emptyView);
		}
		Bitmap bitmap0 = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);
		Bitmap bitmap1 = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);
		// Integer math on the arrow bitmap height: a 46 px bitmap gives 46 * 10 / 23 = 20 px.
		// barOffset below gives 46 * 3 / 23 = 6 px.
		final int triangleOffset = bitmap0.getHeight() * 10 / 23;

		// Joins the unique ids of the reader's own non-private ideas, for example "a,b". The
		// trailing comma is dropped. The string is empty when no item qualifies. It is passed on
		// every load call.
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < iSize; i++) {
			IdeaItem item = list.get(i);
			if (!item.isOrthersIdea() && !item.isPrivate()) {
				builder.append(item.getUnique());
				builder.append(",");
			}
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		
		boolean isExist = iSize > 0;
		// Without ideas, the content area is sized to the title height instead of measuring the
		// list.
		int contentDisplay = !isExist ? titleHeight : ViewMeasureUtil.measureHeight(listView, adapter, 3, currentPageContentWidth);

		int barHeight = bitmap1.getHeight();
		int barOffset = bitmap0.getHeight() * 3 / 23;

		// Only the branch that opens above the source uses this total as its height cap.
		int curMaxHeight = contentDisplay + verticalMargin + barHeight + barOffset + footHeight;
		int curPageWidth = bitmap1.getWidth();

		final TextView containText = new TextView(getActivity());
		containText.setGravity(Gravity.CENTER);
		containText.setTextSize(13.5f);
		int color = isNightMode ? APP.getResources().getColor(R.color.color_dark_text_primary) : APP.getResources().getColor(R.color.color_common_text_primary);
		containText.setTextColor(color);

		RelativeLayout container = new RelativeLayout(getActivity());
		final RelativeLayout contentLayout = new RelativeLayout(getActivity());
		contentLayout.setId(R.id.idea_dialog_bg_context_view);
		final ImageView imageView = new ImageView(getActivity());
		imageView.setId(R.id.idea_dialog_arrow_icon);
		RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());
		View topLineView = new View(getActivity());
		topLineView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
		bottomClickLayout.addView(topLineView, new RelativeLayout.LayoutParams(-1, 1));

		final TextView textTip = new TextView(getActivity());
		textTip.setTextSize(14.0f);
		textTip.setSingleLine();
		textTip.setGravity(Gravity.CENTER_VERTICAL);

		String str = getResources().getString(R.string.idea_list_bottom_tip);
		textTip.setText(str);
		int txtColor = isNightMode ? R.color.bookshelf_idea_night_click_color : R.color.color_common_text_tertiary;
		textTip.setTextColor(APP.getResources().getColor(txtColor));
		RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(-1, footHeight);
		tipLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tipLayoutParams.leftMargin = Util.dipToPixel(getActivity(),12);
		tipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		//处理图标
		int wh = Util.dipToPixel(getContext(), 20);
		Drawable drawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
		drawable.setBounds(0, 0, wh, wh);
		textTip.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
		textTip.setCompoundDrawables(drawable,null,null,null);

		bottomClickLayout.addView(textTip, tipLayoutParams);
		final ArrayList<IdeaItem> ideaList = list;
		textTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSearchResults(BookBrowserFragment.this, ideaList, isHighLight, str, ideaType, paragraphid);
			}
		});

		// Free space above and below the source, each reduced by verticalMargin.
		Rect curSource = source;
		int top = curSource.top;
		int contentSpace = top - verticalMargin;
		int bottom = contentHeight - curSource.bottom;
		bottom = bottom - verticalMargin;
		RelativeLayout.LayoutParams layoutParams;
		int rightSpace = contentSpace;
		int maxSpace = bottom;
		boolean oneState;
		int showHeight;  //处理widow show Y的位置
		int windowHeight;
		int contentHeightNew; //处理contentlayout height
		int listviewLayoutHeight;  //处理listview所处的layout的height
		float pivotY = 0;
		// Strict comparison, so equal space above and below puts the popup above the source.
		if (contentSpace < bottom) {
			int postRealSpace = contentDisplay + verticalMargin + bitmap0.getHeight() + triangleOffset + footHeight;
			curPageWidth = bitmap0.getWidth();
			oneState = true;
			showHeight = source.bottom + 0;
			int realSpace = maxSpace;
			// Caps the wanted height to the space below, so the window never runs past the bottom
			// of bookView.
			if (realSpace <= postRealSpace) {
				postRealSpace = realSpace;
			}
			windowHeight = postRealSpace;

			//处理index
			imageView.setImageResource(isNightMode ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on);

			layoutParams = new RelativeLayout.LayoutParams(bitmap0.getWidth(), bitmap0.getHeight());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int offset = source.left + (source.right - source.left)/2;
			int minMarginLeft = Util.dipToPixel(getActivity(), 4);
			// Centers the arrow on the source, taking off transverseMargin because the window
			// starts at that x. The result is clamped between 4 dp and the content width minus the
			// arrow width minus 4 dp. For example, center 300, arrow 40 and margin 45 give 300 -
			// 20 - 45 = 235.
			layoutParams.leftMargin = Math.min(Math.max(minMarginLeft, offset - curPageWidth/2 - transverseMargin), currentPageContentWidth - curPageWidth - Util.dipToPixel(getActivity(), 4));
			layoutParams.topMargin = 0;
			contentLayout.addView(imageView, layoutParams);

			//处理中间内容
			contentHeightNew = postRealSpace - verticalMargin;
			listviewLayoutHeight = contentHeightNew - footHeight;
			int contentTxtHeight = listviewLayoutHeight;
			// The list sits under the top arrow, so its height loses the arrow height and
			// triangleOffset.
			RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(-1, contentTxtHeight - triangleOffset - bitmap0.getHeight());
			listViewLayoutParams.setMargins(0, bitmap0.getHeight() + 0 + 0, 0, 0);
			contentLayout.addView(listView, listViewLayoutParams);

			RelativeLayout bottomClickLayout1 = new RelativeLayout(getActivity());
			bottomClickLayout1.setId(R.id.idea_dialog_bottom_click_layout_up);
			RelativeLayout.LayoutParams bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight);
			bottomClickParams.leftMargin = Util.dipToPixel(getActivity(), 3);
			bottomClickParams.rightMargin = Util.dipToPixel(getActivity(), 3);
			bottomClickParams.bottomMargin = triangleOffset + 0;
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			bottomClickLayout1.addView(bottomClickLayout, bottomClickParams);

			//处理bottomClick
			int increaseHeight = this.getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin);
			bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight + increaseHeight + 0);
			int bottomOffset = postRealSpace - footHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - verticalMargin;
			bottomOffset -= 0;
			bottomClickParams.topMargin = bottomOffset;
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.addView(bottomClickLayout1, bottomClickParams);

			//添加阴影
			View checkView = new View(getActivity());
			checkView.setBackgroundResource(isNightMode ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
			RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
			int topMargin = bitmap0.getHeight() + 0 + 0;
			topLayoutParams.topMargin = topMargin;
			topLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			topLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			contentLayout.addView(checkView, topLayoutParams);

			RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, containHeight);
			// Centers the tip text in the list area, shifted down by half the arrow height and up
			// by half its own height.
			int offsetCenter = (listviewLayoutHeight - 0)/2;
			int changeoffsetCenter = bitmap0.getHeight()/2 + offsetCenter;
			changeoffsetCenter = changeoffsetCenter - txtLayoutParams.height/2;
			txtLayoutParams.topMargin = changeoffsetCenter;
			txtLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			contentLayout.addView(containText, txtLayoutParams);


			contentLayout.setBackgroundResource(isNightMode ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);

			int originHeight = contentHeightNew;
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, originHeight + 0);
			contentParams.bottomMargin = verticalMargin;
			container.addView(contentLayout, contentParams);
			if (!isExist) {
				bottomClickLayout.setBackgroundResource(isNightMode ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg);
			}
		} else {
			// Height is the smaller of the space above and curMaxHeight. showHeight then places
			// the window's bottom edge on the source top.
			rightSpace = curMaxHeight;
			int realSpace = 0;
			oneState = false;
			if (contentSpace <= rightSpace) {
				realSpace = contentSpace;
			} else {
				realSpace = rightSpace;
			}

			rightSpace = realSpace;
			int offset = rightSpace;
			showHeight = curSource.top - offset;
			windowHeight = rightSpace;

			RelativeLayout listViewLayout = new RelativeLayout(getActivity());
			listViewLayout.setId(R.id.idea_dialog_out_list_control);
			contentHeightNew = rightSpace - verticalMargin;
			listviewLayoutHeight = contentHeightNew - footHeight;
			int contentTxtHeight = listviewLayoutHeight;
			// Here the arrow is at the bottom, so the list loses the height of the down arrow
			// instead.
			RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(-1, contentTxtHeight - bitmap1.getHeight() + 0);
			listViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int listviewTop = listViewLayoutParams.topMargin = barOffset + 0;
			listViewLayout.addView(listView, listViewLayoutParams);
			contentLayout.addView(listViewLayout, new RelativeLayout.LayoutParams(-1, contentTxtHeight - bitmap1.getHeight()));

			//添加最下面部分
			RelativeLayout bottomClickLayout1 = new RelativeLayout(getActivity());

			bottomClickLayout1.setId(R.id.idea_dialog_bottom_click_layout_down);
			RelativeLayout.LayoutParams bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight);
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomClickParams.bottomMargin = bitmap1.getHeight() - 0;
			bottomClickParams.leftMargin = Util.dipToPixel(getActivity(), 3);
			if (isNightMode) {
				bottomClickParams.rightMargin = Util.dipToPixel(getActivity(), 3) - 0;
			} else {
				bottomClickParams.rightMargin = Util.dipToPixel(getActivity(), 3);
			}

			bottomClickLayout1.addView(bottomClickLayout, bottomClickParams);
			imageView.setImageResource(isNightMode ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down);
			layoutParams = new RelativeLayout.LayoutParams(bitmap1.getWidth(), bitmap1.getHeight());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			int offset1 = curSource.left + (curSource.right - curSource.left)/2;
			int minMarginLeft = Util.dipToPixel(getActivity(), 4);

			layoutParams.leftMargin = Math.min(Math.max(minMarginLeft, offset1 - curPageWidth/2 - transverseMargin), currentPageContentWidth - curPageWidth - Util.dipToPixel(getActivity(), 4));
			bottomClickLayout1.addView(imageView, layoutParams);

			int increaseHeight = getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin);
			bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight + increaseHeight + bitmap1.getHeight() + 0);
			// Pushes the footer block down to the bottom of the window, less verticalMargin.
			bottomClickParams.topMargin = rightSpace - bottomClickParams.height - verticalMargin;
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.addView(bottomClickLayout1, bottomClickParams);

			//添加阴影
			View checkView = new View(getActivity());
			checkView.setBackgroundResource(isNightMode ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
			RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
			topLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
			topLayoutParams.topMargin = listviewTop;
			topLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			topLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			contentLayout.addView(checkView, topLayoutParams);

			RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, containHeight);

			int offsetCenter = (contentTxtHeight - bitmap1.getHeight())/2;
			int changeoffsetCenter = offsetCenter - txtLayoutParams.height/2;
			txtLayoutParams.topMargin = changeoffsetCenter + 0;
			txtLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			contentLayout.addView(containText, txtLayoutParams);

			contentLayout.setBackgroundResource(isNightMode ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
			final int originHeight = contentHeightNew;
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, originHeight);
			contentParams.topMargin = verticalMargin;
			container.addView(contentLayout, contentParams);
			// Pivot 1 grows the window from its bottom edge, next to the source. The other branch
			// keeps 0 and grows from the top.
			pivotY = 1;
		}

		// Final copies so the listeners below can capture them.
		final TextView finalContainText = containText;
		final IdeaListView finalListView = listView;
		final boolean finelShow = oneState;

		finalContainText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tap restarts loading from page 1. The text is disabled until loading resets
				// it, so repeated taps do not stack loads.
				updatePageIndex(BookBrowserFragment.this, 1);

				finalContainText.setEnabled(false);
				if (finalListView.getAdapter().getCount() > 0) {
					finalContainText.setText("");
				} else {
					finalContainText.setText(getResources().getString(R.string.idea_loading_tip));
				}

				loadIdeaList(finalListView, finalContainText, isHighLight, ideaType, chapterid
						, paragraphid, builder.toString(), finelShow, emptyView);
			}
		});
		// Starts disabled, because the first load is started right below.
		finalContainText.setEnabled(false);
		if (iSize == 0) {
			containText.setText(getResources().getString(R.string.idea_loading_tip));
		}

		loadIdeaList(finalListView, finalContainText, isHighLight, ideaType, chapterid
				, paragraphid, builder.toString(), oneState, emptyView);

		WindowIdea windowIdea;
		//处理没有内容的情况


		if (!isExist) {
			// With no ideas, the window is built through the constructor that takes an extra false
			// argument.
			windowIdea = new WindowIdea(getActivity().getApplicationContext(), transverseMargin, showHeight, currentPageContentWidth, windowHeight, false);
		} else {
			windowIdea = new WindowIdea(getActivity().getApplicationContext(), transverseMargin, showHeight, currentPageContentWidth, windowHeight);
		}
		currentWindow = ideaWindow = windowIdea;
		// True for percent (bottom) mode, false when opened from a highlight.
		ideaBottomMode = !isHighLight;
		windowIdea.noPaddingTop = true;
		// The x pivot is the arrow center as a fraction of the width. For example, (235 + 20) /
		// 990 ≈ 0.26.
		windowIdea.setWindowPivotY(pivotY, (layoutParams.leftMargin + curPageWidth / 2) * 1.0f / currentPageContentWidth);
		windowIdea.setBodyView(container);
		windowIdea.setListenerWindowStatus(new ListenerWindowStatus() {

			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				scheduleRefreshPage();
				if (getIdeaManager(BookBrowserFragment.this) != null) {
					getIdeaManager(BookBrowserFragment.this).setPercentVisible(!isHighLight);
				}
				setCurrentWindow(BookBrowserFragment.this, null);
				setDialogShown(BookBrowserFragment.this, false);
			}
		});
		mControl.show(900000002, windowIdea);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// No paging while a download is in progress.
				if (isDownloading(BookBrowserFragment.this))
					return;
				// Counts as the bottom when within 3 rows of the end. For example, first 10 plus 5
				// visible gives 15, which is >= 18 - 3.
				final boolean atBottom = (firstVisibleItem + visibleItemCount) >= (totalItemCount - 3);
				if (atBottom && finalListView.getFooterViewsCount() > 0) {
					View rootView = emptyView.findViewById(R.id.root_view);
					int visibility = rootView.getVisibility();
					// More rows load only while the footer's root view is visible.
					if (visibility == View.VISIBLE) {
						loadIdeaList(finalListView, finalContainText, isHighLight, ideaType, chapterid
								, paragraphid, builder.toString(), finelShow, emptyView);
					}
				}
			}
		});
		// Both click events are the same except for note_type: "number" from a highlight, "bottom"
		// otherwise.
		if (isHighLight) {
			ArrayMap<String, String> eventMap = new ArrayMap<>();
			eventMap.put("page_type", "reading");
			eventMap.put("page_name", "书籍阅读页");
			eventMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
			eventMap.put("cli_res_type", "entre_note");
			eventMap.put("cli_res_name", "想法入口");
			eventMap.put("note_type", "number");
			BEvent.clickEvent(eventMap, true, null);
		} else {
			ArrayMap<String, String> eventMap = new ArrayMap<>();
			eventMap.put("page_type", "reading");
			eventMap.put("page_name", "书籍阅读页");
			eventMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
			eventMap.put("cli_res_type", "entre_note");
			eventMap.put("cli_res_name", "想法入口");
			eventMap.put("note_type", "bottom");
			BEvent.clickEvent(eventMap, true, null);
		}
	}


	private final void logVisibility(final boolean show) {
		LOG.E("LOG", "setVisibility:" + show);
	}


	/**
	 * Returns the dialogShown flag, which onClosed sets back to false.
	 */
	public static boolean isScrolling(BookBrowserFragment fragment) {
		return fragment.dialogShown;
	}


	public static void reloadIdeas(BookBrowserFragment fragment) {
		fragment.updateSystemBar();
	}

	public static WindowWebView getWebWindow(BookBrowserFragment fragment) {
		return fragment.webWindow;
	}

	public static void applyOpenFail(BookBrowserFragment fragment, int type) {
		fragment.setOpenFail(type);
	}
    private boolean ttsHelpShown;
    private boolean pendingFlag;

    private void showRelationDialog()
    {
        // An already visible dialog or an unusable activity ends the call. A dialog kept from an
        // earlier call is reused instead of rebuilt.
        if ((dialog != null && dialog.isShowing()) || !Util.isActivityAvaliable(getActivity())) {
            return ;
        }
        if (dialog == null) {
            dialog = ZYDialog.newDialog(getActivity()).setRootView(new ReadTtsSelectView(getActivity(), new ReadTtsSelectView.TtsSelectListener() {
                @Override
                public void onSelect(int position) {
                    switch (position) {
                    case 1:
                        accessStartTtsPlugin(BookBrowserFragment.this);
                        // Analytics failures are swallowed, so they never block starting the
                        // reader or closing the dialog.
                        try {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", book.getBookItem().mName);
                            map.put("page_key", getBookId());
                            map.put("cli_res_type", "tts");
                            map.put("cli_res_name", "语音朗读");
                            map.put("block_type", "window");
                            map.put("block_name", "阅读方式弹窗");
                            BEvent.clickEvent(map, true, null);
                        } catch (Throwable throwable) {
                        }
                        break;
                    case 2:
                        // The TTS is stopped only when dispatchRelation accepts the hand-off. The
                        // chapter passed is one past the page's max chapter index, e.g. index 4 is
                        // sent as 5.
                        if (getTtsController(BookBrowserFragment.this) != null && layoutCore != null
                                && VoiceRelationHelper.getInstance().dispatchRelation(BookBrowserFragment.getRelation(BookBrowserFragment.this), 1, (layoutCore.getPageMaxChapterIndex() + 1))) {
                            getTtsController(BookBrowserFragment.this).stopTtsWithFlag(BID.RecordMode.notRecord, true);
                        }
                        try {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", book.getBookItem().mName);
                            map.put("page_key", getBookId());
                            map.put("cli_res_type", "treader");
                            map.put("cli_res_name", "真人朗读");
                            map.put("block_type", "window");
                            map.put("block_name", "阅读方式弹窗");
                            BEvent.clickEvent(map, true, null);
                        } catch (Throwable throwable) {
                        }
                        break;
                    default:
                        break;
                    }
                    // Count how often the reading-mode dialog was answered for this book
                    int count = PreferenceStore.getInstance().getInt("bookRelation" + getBookId(), 0);
                    PreferenceStore.getInstance().putInt("bookRelation" + getBookId(), count + 1);
                    if (getDialog(BookBrowserFragment.this) != null) {
                        getDialog(BookBrowserFragment.this).dismiss();
                        setDialog(BookBrowserFragment.this, null);
                    }
                }
            })).setGravity(17).create();
        }
        // If show() throws, no exposure event is sent and the error is not propagated.
        try{
            dialog.show();
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookKey);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable t) {
        }
    }

    // Static accessors used by inner classes and other parts of the fragment
    public static boolean setPendingFlag(BookBrowserFragment fragment, boolean pendingFlag) {
        fragment.pendingFlag = pendingFlag;
        return pendingFlag;
    }

    public static void invokeDeleteHighlight(BookBrowserFragment fragment) {
        fragment.deleteHighlight();
    }

    public static void invokeRemoveWebView(BookBrowserFragment fragment) {
        fragment.removeWebView();
    }

    public static void invokeOpenSendGiftPage(BookBrowserFragment fragment) {
        fragment.openSendGiftPage();
    }

    /**
     * The system bar is refreshed first, so it still updates if reading the system timeout fails.
     * That failure is only logged.
     */
    private void restoreScreenTimeout() {
        updateSystemBar();

        try {
            activity.mScreenTimeOut =  Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            activity.restScreenOn();
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    private final void handleSelectMessage(JNIMessageStrs msg, Rect rect) {
        showTaggingPopup(msg.str1, rect);
    }

    private void showImagePop(JNIMessageStrs strs, Rect rect) {
        showImagePreview(strs, 0, rect, false);
    }

    /**
     * The image popup's two actions on the book picture at path: share hands a copy to the share
     * channels, save puts it in the picture folder.
     */
    private void handleLinkClick(String path, boolean share, boolean save) {
        if (layoutCore == null || TextUtils.isEmpty(path)) {
            return;
        }
        try {
            if (save) {
                InputStream in = layoutCore.createResStream(path);
                ImageSaver.saveImage(getActivity(), BitmapFactory.decodeStream(in));
                Util.close(in);
            }
            if (share) {
                String copy = PATH.getCacheDir() + new File(path).getName();
                if (FILE.copy(layoutCore.createResStream(path), copy) > 0) {
                    MessageReqImage message = new MessageReqImage(book.getBookItem().mName, "", "", ShareUtil.getPosReading(),
                            ShareUtil.getTypeImage(), copy);
                    Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, message, new ShareStatus());
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /** After a jump the engine reports the new position: the read position is taken up again. */
    private void onJumpPosition(int position) {
        onReadPositionChanged(true);
    }

    /** A chapter pack finished opening: its loading dialog goes and the page is drawn again. */
    private void onChapPackOpened() {
        hideProgressDialog();
        scheduleRefreshPage();
    }

    private Toast chapterTip;

    /** Names the chapter the page turn reached. */
    private void showChapterTip(int chapIndex) {
        if (layoutCore == null) {
            return;
        }
        String name = layoutCore.getChapterNameCur();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        hideChapterTip();
        chapterTip = Toast.makeText(APP.getAppContext(), name, Toast.LENGTH_SHORT);
        chapterTip.show();
    }

    private void hideChapterTip() {
        if (chapterTip != null) {
            chapterTip.cancel();
            chapterTip = null;
        }
    }

    /** Read-aloud moved on to another sentence: the notification shows where it reads now. */
    private void onTTSPosition(int position, int length) {
        if (ttsController != null && ttsController.hasTtsPlay()) {
            ttsController.updateNotification();
        }
    }

    private void refreshEyeProtectImage() {
        AbsWindow menuWindow = mControl.getMenuWindows();
        if (menuWindow != null && menuWindow instanceof ReadMenu_Bar) {
            ((ReadMenu_Bar) menuWindow).refreshEyeProtectImage();
        }
    }

    /** The eye-protection setting may have changed on another screen: the reader's icon follows it. */
    private void refreshEyeProtect() {
        if (mControl != null) {
            refreshEyeProtectImage();
        }
    }

    /** Negative turns back a page, otherwise forward; the engine crosses chapters itself. */
    private void changePage(int direction) {
        if (layoutCore == null) {
            return;
        }
        if (direction < 0) {
            layoutCore.onPrevPage(0, 0);
        } else {
            layoutCore.onNextPage(0, 0);
        }
    }

    private void dismissPopWindows() {
        if (activeWindow != null && activeWindow.isImageShown()) {
            activeWindow.dismiss();
        }
        if (mControl != null) {
            mControl.dissmiss(900000002);
        }
    }

    private void onToggleBar(boolean show) {
        if (mControl != null && show != mControl.isShowing(900000000)) {
            toggleReadMenu();
        }
    }

    public static BookImagePopup setActiveWindow(BookBrowserFragment fragment, BookImagePopup window) {
        fragment.activeWindow = window;
        return window;
    }

    private void showLostFontsTip(String[] fontNames) {

        // A null font list shows nothing. The tip is also skipped while an image popup, the video
        // player or the audio panel is present.
        if (fontNames == null)
            return;
        if (activeWindow != null ||bookPresenter != null || audioView != null) {
            return;
        }

        if (Util.isToday(SPHelperTemp.getInstance().getInt("showLostFonts", 0)))
            return;

        boolean showPrompt = false;

        // The tip needs at least one non-empty font name. A list of only null or empty entries
        // shows nothing.
        for (int j = 0; j < fontNames.length; j++) {

            if (!TextUtils.isEmpty(fontNames[j])) {
                showPrompt = true;
                break;
            }

        }

        if (showPrompt && !mControl.hasShowWindow()) {
            // The date is stored before the window is shown, so the tip appears at most once per
            // day whether or not it is tapped.
            SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());

            WindowGravity bw = new WindowGravity(getActivity().getApplicationContext());
            View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.read_fonts_download, null);
            bw.setBodyView(v);
            bw.setBodyGravity(Gravity.BOTTOM);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This must use the same window id as the show call below, or the tip stays
                    // open.
                    getWindowControl(BookBrowserFragment.this).dissmiss(900000004);
                    // The font page opens 300 ms after the tip is dismissed rather than in the
                    // same click.
                    BookBrowserFragment.this.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Plugin.startFont(BookBrowserFragment.this.getActivity(), null, 18);
                        }
                    }, 300L);
                }
            });

            bw.setButtomBackground(R.drawable.bg_bar_buttom);
            mControl.show(900000004, bw);

        }

    }

    public void showChapterDeleteDialog() {
        if (chapterDeleteDialogShown) {
            return;
        }

        // The dialog needs the per-book preference flag to be set. It also only applies to EPUB
        // books that are not fine books.
        if (!PreferenceStore.getInstance().getBoolean("chapter_content_delete_dialog" + getBookID(), false)) {
            return;
        }

        if (getActivity() == null || !(getActivity() instanceof ActivityBase)) {
            return;
        }
        if (!(book instanceof EpubBook) || book.isFineBook()) {
            return;
        }
        // Set before the dialog is built, so the dialog shows at most once per fragment instance
        // even if it is never answered.
        chapterDeleteDialogShown = true;
        ActivityBase activityBase = (ActivityBase) getActivity();
        AlertDialogController alertController = activityBase.getAlertDialogController();
        final ViewGroup localView = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(localView);
        final TextView cc = (TextView) localView.findViewById(R.id.delete_content_show);
        cc.setText(R.string.read_chap_error_delete_content);
        final CheckBox checkBox = (CheckBox) localView.findViewById(R.id.delete_source_checkbox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so "unshow" is recorded only when the box
                // becomes checked.
                if (checkBox.isChecked()) {
                    openBookPath(BookBrowserFragment.this, "unshow");
                }

            }
        });
        View checkBoxContainer = localView.findViewById(R.id.checkbox_container);
        checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box by hand, so the state is read before the toggle.
                // This records "unshow" on the same transition as a direct checkbox click.
                if (!checkBox.isChecked()) {
                    openBookPath(BookBrowserFragment.this, "unshow");
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        alertController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object value) {
                switch (type) {
                    // Type 1 does nothing and leaves the prompt flag in place.
                    case 1:
                        break;
                    case 11:
                        finish();
                        // Only files ending in ".zycp" in the book's serialized EPUB directory are
                        // removed. The prompt flag is then cleared so the dialog does not return
                        // for this book.
                        File file = new File(PATH.getSerializedEpubBookDir(readBookId(BookBrowserFragment.this)));
                        if (file.isDirectory()) {
                            File[] files = file.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    if (!TextUtils.isEmpty(filename)) {
                                        if (filename.endsWith(".zycp")) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                            for (File f : files) {
                                f.delete();
                                if (file.isFile() && file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                        PreferenceStore.getInstance().remove("chapter_content_delete_dialog"
                                + readBookId(BookBrowserFragment.this));
                        openBookPath(BookBrowserFragment.this, "confirm");
                        break;
                    default:
                        // On cancel, the prompt flag is cleared only when the box is checked.
                        // Otherwise the dialog can show again in a later fragment instance.
                        if (checkBox.isChecked()) {
                            PreferenceStore.getInstance().remove("chapter_content_delete_dialog"
                                    + readBookId(BookBrowserFragment.this));
                        }
                        openBookPath(BookBrowserFragment.this, "cancel");
                        break;
                }
            }
        });
        alertController.showDialogSingle(getActivity(), localView, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);

    }

    /**
     * Receives a ready idea list together with its ListView, and a reset signal.
     */
    public interface IdeaListCallback {
        void onListReady(ListView listView, ArrayList<IdeaItem> items);

        void onReset();
    }

    /**
     * Cancels a chapter download. The tag passed to onCancel must be the String the download was
     * started with.
     */
    public class ChapterDownloadCancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object tag) {
            ChapDownloadManager.getInstance().cancelTask((String) tag);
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
     * Cancelling the book open records open failure 2 before the activity finishes.
     */
    public class OpenBookCancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object tag) {
            BookBrowserFragment.applyOpenFail(BookBrowserFragment.this, 2);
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
                BookBrowserFragment.setupReadMenuBarOf(BookBrowserFragment.this, BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this));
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
                            toggleNightMode();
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
                                // MENU_BAR_SEARCH: the menu closes and the search window opens.
                                BookBrowserFragment.getControlRef(BookBrowserFragment.this).dissmiss(arg0);
                                showReadSearchWindow();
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
                                readMoreMenuHelper.showReadMoreMenu(getActivity(), BookBrowserFragment.getWindowControl(BookBrowserFragment.this), this, BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this) != null && BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo != null && !(BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.httpRequest), BookBrowserFragment.isPendingOpen(BookBrowserFragment.this), true, false, arg3, h, BookBrowserFragment.getHighLighter(BookBrowserFragment.this).currPageIsHasBookMark(), false, true);
                            }
                            break;
                            case 5:
                                // MENU_BAR_PROTECT_EYES: the menu's eye icon switches eye protection.
                                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                                refreshEyeProtectImage();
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
                                ((BookBrowserPresenter) BookBrowserFragment.getReaderPresenter(BookBrowserFragment.this)).openBbs();
                                break;
                            case 9:
                                BookBrowserFragment.refreshReadView(BookBrowserFragment.this);
                                BookBrowserFragment.getWindowControl6(BookBrowserFragment.this).dissmiss(arg0);
                                // When dict is supported, the voice read panel opens. Otherwise
                                // the English word reader is stopped first, so the two voices
                                // don't play together.
                                if (BookBrowserFragment.this.hasTingRelation)
                                    BookBrowserFragment.accessShowRelationDialog(BookBrowserFragment.this);
                                else {
                                    TTSEnglishWordManager.getInstance().stop();
                                    BookBrowserFragment.accessStartTtsPlugin(BookBrowserFragment.this);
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
                                // The magazine history button: the menu closes and the issue panel shows.
                                dismissWindow(arg0);
                                break;
                            case 11:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 12: {
                                // The id is appended directly after URL_BOOK_REWARD, e.g. id 42
                                // gives URL_BOOK_REWARD + "42&pk=client_reReward&type=book".
                                String rewardUrl = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                OnlineLauncher.openUrl(getActivity(), rewardUrl, false, false);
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
                                BookBrowserFragment.getIdeaManager(BookBrowserFragment.this).refreshAll(BookBrowserFragment.getPendingChapterIndex(BookBrowserFragment.this) + 1, BookBrowserFragment.getConfigChangeObserver(BookBrowserFragment.this));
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
                                    BookBrowserFragment.this.toggleUpdateNotify();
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
                                    bundle.putString("desc", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.description);
                                    bundle.putString("pic", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.picUrl);
                                    bundle.putString("name", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.bookName);
                                } else {
                                    bundle.putString("pic", URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookItem.mBookID));
                                    bundle.putString("name", bookItem.mName);
                                }
                                if (BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo != null) {
                                    bundle.putInt("status", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.status);
                                    bundle.putString("statusText", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.statusText);
                                    bundle.putInt("roleType", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.roleType);
                                    bundle.putString("uname", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).userInfo.name);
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
                                bundle.putString("pic", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.picUrl);
                                bundle.putString("desc", BookBrowserFragment.getBookFeeInfo(BookBrowserFragment.this).bookInfo.description);
                                bundle.putString("author", StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor);
                                bundle.putInt("sourceType", 2);
                                PluginRely.startActivityOrFragmentForResult(getActivity(), Util.makePluginUrl("pluginwebdiff_k12bookstore2") + "/TeacherManagerBookCornerFragment", bundle, 0, true);
                            }
                            break;
                            case 24: {
                                BookBrowserFragment.getTimeControl(BookBrowserFragment.this).dissmiss(arg0);
                                ((BookBrowserPresenter) BookBrowserFragment.getPresenter3(BookBrowserFragment.this)).openVocabulary();
                            }
                            break;
                            case 38: {
                                BookBrowserFragment.getWindowControl8(BookBrowserFragment.this).dissmiss(arg0);
                                BookBrowserFragment.openBatchDownload(BookBrowserFragment.this);
                                break;
                            }
                            case 39:
                                ((BookBrowserPresenter) BookBrowserFragment.getFragmentPresenter2(BookBrowserFragment.this)).shareBook();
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
                                        initChapterWindow(false);
                                    }
                                }, 200L);
                                break;
                            case 6:
                                openVipMenu();
                                break;
                            case 7:
                                // Attendance: the sign-in page.
                                SignManager.getInstance().doSign();
                                break;
                            case 9:
                                ((BookBrowserPresenter) BookBrowserFragment.getFragmentPresenter2(BookBrowserFragment.this)).shareBook();
                                break;
                            case 14:
                                toggleNightMode();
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
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).setAudioShowClickListener(new PlayTrendsView.EventListener() {
                    @Override
                    public void onShown() {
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
                    public void onPlayEntryClick() {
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
    private boolean updateNotifyOn;
    private AbsWindow ideaWindow;
    private boolean feeFromReadMenu;
    private int ideaPageIndex;
    private boolean readFlag;
    private BookHighLight bookHighLight;
    private String extraInfo;
    private String bookIdString;
    private boolean ideaListShown = false;
    private int ideaIndex = -1;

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
        if (StringUtil.isEmpty(bookKey)) {
            return;
        }
        // asks the server to switch the update notification to the opposite state
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookKey + "&set=" + (!isCatalogLoading ? 1 : 0);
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
                                    CartoonBook.updateNotifyList(BookBrowserFragment.getBookName2(BookBrowserFragment.this),
                                            BookBrowserFragment.isPendingOpen(BookBrowserFragment.this));
                                    if (book != null && book.getBookItem() != null) {
                                        BookBrowserFragment.reportUpdateNotice(BookBrowserFragment.getBookName2(BookBrowserFragment.this),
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

    /** Closes the reader's menu windows (the ones hideNavigationBarIfNoWindow checks). */
    private void hideAllWindows() {
        if (mControl == null) {
            return;
        }
        mControl.dissmiss(900000000);
        mControl.dissmiss(900000001);
        mControl.dissmiss(800000000);
        mControl.dissmiss(900000004);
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
                BookBrowserFragment.getAndDecrementPageIndex(BookBrowserFragment.this);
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
            // stops at 7 and 7 is sent as cid. This branch casts book to EpubBook.
            for (; book.getChapterCount() > chapIndex && !((EpubBook) book).needsDownload(chapIndex - 1); chapIndex++) {}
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
        CommonWindowManager.getInstance().setIJSReOrderCallbk(jsonCallbackListener);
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
                        chapterLoader = null;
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
        if (guideHelper != null && guideHelper.isGuideShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.guideHelper.dismissGuide();
                return true;
            } else if (ttsController.hasTtsPlay() &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                            || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            } else if (this.guideHelper != null && this.guideHelper.isGuideShowing()) {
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
        if (viewHighLight != null && viewHighLight.isActive()) {
            viewHighLight.onTouchEvent(ev);
        }

        // While isAnimating2 is set, second-finger downs and ups are consumed, so a second finger
        // never reaches the child views.
        boolean value = isAnimating2
                && (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_POINTER_DOWN
                || MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_POINTER_UP);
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

    @Override
    public void finish() {
        try {
            if (ttsController != null) {
                ttsController.unregisterNetReceiver();
            }
            // The TTS network receiver is unregistered before this early return, so it is released
            // even when no book is open and no audio plays. In that case (a book that failed to
            // open) the reader closes without the exit steps an open book needs.
            if (layoutCore != null && !layoutCore.isBookOpened() && !isAudioPlaying) {
                getActivity().finish();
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
                if (PackRangeDownloadManager.getInstance().getFeeSuccess()) {
                    PackRangeDownloadManager.getInstance().setFeeSuccess(false);
                } else {
                    if (!isDownLoading) {
                        BookItem deleteTmp = tmpBook == null ? null : DBAdapter.getInstance().queryBookIDWithoutPath(tmpBook.mBookID, tmpBook.mFile);
                        if (deleteTmp != null) {
                            DBAdapter.getInstance().deleteBook(deleteTmp.mID);
                        }
                    }
                }
            }
            if (BookBrowserPresenter.readOrderMap != null) {
                BookBrowserPresenter.readOrderMap.clear();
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
                        EnglishDataManager.release();
                        EnglishDataManager.activate();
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

    public String getBookId()
    {
        // Falls back to "0" when there is no book or book item.
        if (book != null && book.getBookItem() != null)
            return String.valueOf(book.getBookItem().mBookID);
        return "0";
    }

    public String getBookName()
    {
        if (book != null && book.getBookItem() != null)
            return book.getBookItem().mName;
        return "";
    }

    public String getBookTypeForBi()
    {
        // Uses getBookID(), so a numeric ID of 0 reports type "2".
        return getBookID() == 0 ? "2" : "1";
    }

    /**
     * 书籍中的所有底部View
     */
    public ArrayList<View> getBottomViews()
    {
        ArrayList<View> bottomViews = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null)
            bottomViews.add(readMenuBar.getBottomView());
        if (baseWindow != null && baseWindow.getBottomView() != null)
            bottomViews.add(baseWindow.getBottomView());
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null)
            bottomViews.add(autoScrollWindow.getBottomView());
        if (catalogWindow != null && catalogWindow.getBottomView() != null)
            bottomViews.add(catalogWindow.getBottomView());
        if (backgroundThemeWindow != null && backgroundThemeWindow.getBottomView() != null)
            bottomViews.add(backgroundThemeWindow.getBottomView());
        if (popupWindow != null && popupWindow.getBottomView() != null)
            bottomViews.add(popupWindow.getBottomView());
        if (noteWindow != null && noteWindow.getBottomView() != null)
            bottomViews.add(noteWindow.getBottomView());
        // Returns null rather than an empty list when no window has a bottom view, unlike
        // getTopView, which returns an empty list.
        return bottomViews.size() > 0 ? bottomViews : null;
    }

    public ProgressListener getChapPackDownloadListener()
    {
        if (chapPackController != null)
        {
            return chapPackController.getChapPackDownloadListener();
        }
        return null;
    }

    public TaskCallback getChapPackDownloadObserver()
    {
        if (chapPackController != null)
        {
            return chapPackController.getChapPackDownloadObserver();
        }
        return null;
    }

    /**
    * 章节ID ，从1开始
    */
    public String getCid()
    {
        int curChapterIndex;
        if (isDrmBook())
        {
            curChapterIndex = book.getCurrChapIndex();
        } else
        {
            curChapterIndex = core.getPositionChapIndex(layoutCore.getPosition());
        }
        // Chapter indexes are zero-based, so one is added to give the one-based ID. DRM books read
        // the index from the book, and other books derive it from the layout position.
        curChapterIndex++;
        return String.valueOf(curChapterIndex);
    }

    public String getCidName()
    {
        String chapterName = layoutCore.getChapterNameCur();
        if (TextUtils.isEmpty(chapterName))
            return "";
        return chapterName;
    }

    public ChapterItem getCurChapterItem()
    {
        // The first non-null result is cached and is not refreshed here, even when the reading
        // position moves.
        if (chapterItem == null)
            chapterItem = getNextChapterItem();
        return chapterItem;
    }

    /**
     * 获取当前chapterItem的Id
     */
    public int getCurChapterItemId()
    {
        Object curChapterItem = layoutCore.getCatalogItemCur();
        if (curChapterItem != null && curChapterItem instanceof ChapterItem)
        {
            // One-based like getCid. Returns -1 when there is no current catalog item or it is not
            // a ChapterItem.
            return ((ChapterItem) curChapterItem).getId() + 1;
        }
        return -1;
    }

    /**
     * 获取当前章节长度
     */
    public int getCurrentChapterSize()
    {
        int curSize = 0;
        ChapterItem curChapterItem = getCurChapterItem();
        // A missing chapter item counts as zero words.
        return curChapterItem == null ? curSize : curChapterItem.mWordCount;
    }

    public String getPageTurnForBi()
    {
        // Effect modes other than 1 to 3 map to an empty string.
        switch (ConfigMgr.getInstance().getReadConfig().mBookEffectMode)
        {
        case 1:
            return "3";
        case 2:
            return "1";
        case 3:
            return "2";
        }
        return "";
    }

    public String getProgress()
    {
        // Truncates rather than rounds to two decimals: 0.123456 becomes 1234, then "12.34%".
        double val = Math.floor(layoutCore.getPositionPercent() * 10000.0F);
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(val / 100.0) + "%";
    }

    public void getPushState()
    {
        // With no network, the state is loaded locally and no request is sent.
        if (Device.getNetType() == -1)
        {
            loadSerialNotifyState();
            return;
        }

        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookKey;
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener()
        {

            @Override
            public <T> void onHttpEvent(int action, Object objValue, Object... objParams)
            {
                String url = String.valueOf(objValue);
                // Only action 5 is handled, and objValue is parsed as the JSON response text. The
                // pending-open state is set only when code is 0 and a body is present. A missing
                // "state" key gives false.
                if (action == 5)
                {
                    try
                    {
                        JSONObject job = new JSONObject(url);
                        int code = job.optInt("code");
                        if (code == 0)
                        {
                            JSONObject body = job.optJSONObject("body");
                            if (body != null)
                            {
                                BookBrowserFragment.setPendingOpen(BookBrowserFragment.this, body.optBoolean("state"));
                            }
                        }

                    } catch (JSONException e)
                    {
                        // Malformed responses are logged and otherwise ignored, so the state stays
                        // unchanged.
                        LOG.e(e);
                    }
                }
            }
        };

        url = PluginRely.appendURLParam(url);

        PluginRely.getUrlString(false, url, httpListener, null);
    }

    public ArrayList<View> getTopView()
    {
        ArrayList<View> topViews = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null)
            topViews.add(readMenuBar.getTopView());
        return topViews;
    }

    public void showAutoScrollTip()
    {
        // Throws NumberFormatException if the version string is not numeric. The counter defaults
        // to the version itself, so for version 500 the tip shows at stored values 500, 501 and
        // 502, and stops once 503 is stored.
        int internalVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
        int lastTime = SPHelperTemp.getInstance().getInt("AutoScrollNum", internalVersion);
        // Show the tip at most three times per app version
        if (lastTime < internalVersion || lastTime >= internalVersion + 3)
        {
            return;
        }
        lastTime++;
        SPHelperTemp.getInstance().setInt("AutoScrollNum", lastTime);
        APP.showToast(R.string.tip_auto_scroll);
    }
    private boolean mHasResource;
    private boolean mDialogShown;
    private boolean mSilentChapFee;
    private boolean mIsControllerShowing;
    public boolean mIsFeeConfirmed;
    private int mPageIndex;
    private float mLastScrollY;
    private boolean isClickHighlight;
    private boolean mIsAnimating;
    /** Shown and hidden on core messages 90059/90060; nothing in this build creates one. */
    private interface ChapPackHelper {
        void show(int x, int y, float scale);

        void hide(int x);
    }

    private ChapPackHelper mChapPackHelper;
    private float mHelperScale;
    private boolean mIsReloading;
    private String mBookName;
    private boolean mAutoReadOrder = false;
    private MotionEvent mLastTouchEvent = null;
    private ArrayMap<String, String> mExtraInfoMap = new ArrayMap<>();
    private boolean mIsHelperShowing = false;

    /**
     * One switch routes the engine and app messages. It returns true for every matched id,
     * including those that return early from inside a case. Only unmatched ids reach the base
     * class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LOG.D("word", "msg ---------------------- msg.id" + msg.what);
        // messages not handled here go to the base class
        boolean consumed = true;
        // msg.obj and msg.arg1/arg2 mean something different for each id. The casts below rely on
        // the sender passing the matching type, and a wrong type throws.
        switch (msg.what) {
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                // The loading state is reset only when an open was in progress, so a later 413
                // starts from a clean state.
                if (isLoadingBook) {
                    isLoadingBook = false;
                    currentChapterIndex = -1;
                    // Only an online DRM book keeps the reader open after this error; every other
                    // book closes.
                    if (!isDrmBook() || !isOnlineBook) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114: {
                // msg.obj must be an Integer. It is stored as the over status, and the value 1
                // turns the catalog status on.
                book.getBookItem().mBookOverStatus = (Integer) msg.obj;
                if (layoutCore != null) {
                    layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
                }
                break;
            }
            case 111: {
                try {
                    // For DRM books, msg.obj is the chapter file path. Success depends only on
                    // that file existing.
                    if (isDrmBook()) {
                        String path = (String) msg.obj;
                        if (!StringUtil.isEmptyNull(path) && FILE.isExist(path)) {
                            if (layoutCore != null) {
                                layoutCore.notifyDownLoadChapFinish(true);
                            }
                        } else if (!isOnlineBook) {
                            setOpenFailResult(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else if (layoutCore != null) {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                        if (chapId != mPageIndex) {
                            // This break leaves the whole switch, not just the if. For any chapter
                            // other than the awaited one, neither reloadFeeHtmlPage(-1) nor
                            // hideProgressDialog() runs, so the dialog stays up.
                            break;
                        }
                        // mPageIndex is cleared before the append. A repeated finish message for
                        // the same chapter then fails the check above and is skipped.
                        mPageIndex = -1;
                        String chapPathName = PATH.getChapPathName(book.getBookItem().mBookID, chapId);
                        LOG.E("LOG", "append chap:" + chapPathName);

                        ZLError err = new ZLError();
                        // appendChap runs only with an engine. The engine, when present, is always
                        // told the outcome, including failure.
                        boolean isSuccess = layoutCore != null
                                && layoutCore.appendChap(chapPathName, book.getBookItem().mType, err);

                        if (layoutCore != null) {
                            layoutCore.notifyDownLoadChapFinish(isSuccess);
                        }
                        // Failed appends are reported only for supported formats and only when the
                        // error code is not 205. An ".error" file next to the chapter, if present,
                        // is reported instead of the chapter path.
                        if (EbookFileChecker.isSupported(bookPath) && !isSuccess && err.code != 205) {
                            ArrayMap arrayMap = new ArrayMap<>();
                            arrayMap.put("book_id", getBookId());
                            arrayMap.put("bookPath", bookPath);
                            arrayMap.put("chapPath", FILE.isExist(chapPathName + ".error") ? (chapPathName + ".error") : chapPathName);
                            arrayMap.put("scene_reason_code", String.valueOf(err.code));
                            arrayMap.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + err.toString());
                            arrayMap.put("scene_reason", String.valueOf(4));
                            ReportManager.report(ReportType.OPEN_BOOK, arrayMap);
                        }
                    }
                    // This runs after both the DRM and non-DRM branches unless the break above
                    // left the switch. Exceptions are logged, and the dialog is hidden afterwards.
                    reloadFeeHtmlPage(-1);
                } catch (Exception e) {
                    LOG.e(e);
                }
                hideProgressDialog();
                break;
            }
            case 112: {
                // Failure of the awaited chapter clears mPageIndex and shows a toast. Failure of
                // any other chapter sends 118, which this switch consumes with no action.
                if (PATH.getChapIDByChapPathName((String) msg.obj) == mPageIndex) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    mPageIndex = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                if (layoutCore != null) {
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                break;
            }
            case 113:
                initChapterWindow(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            // These ids are consumed here only so that they never reach the base class.
            case 117:
            case 118:
            case 363:
            case 450:
            case 451:
            case 1000:
            case 90039:
            case 90040:
                // consumed without further action
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                // The data bundle must carry "downloadInfo"; if it is missing, the filePath read
                // throws.
                FileDownloadInfo downloadInfo = (FileDownloadInfo) msg.getData().getSerializable("downloadInfo");
                // Download progress of a magazine issue: its row in the issue panel is redrawn.
                if (bookShelfTask != null) {
                    bookShelfTask.refreshCoverByPath(downloadInfo.filePathName);
                }
                break;
            }
            case 122:
                if (bookShelfTask != null) {
                    bookShelfTask.refreshAdapter();
                }
                break;
            case 123:
                APP.showToast(
                        FILE.getNameNoPostfix((String) msg.obj)
                                + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (bookShelfTask != null) {
                    bookShelfTask.refreshCoverByPath((String) msg.obj);
                }
                break;
            case 141:
                hideProgressDialog();
                // The engine is told of a catalog update only when the catalog was filled and
                // msg.obj is Boolean.TRUE.
                if (fillSerialCatalog()) {
                    Object obj = msg.obj;
                    if (obj instanceof Boolean && (Boolean) obj) {
                        if (layoutCore != null) {
                            layoutCore.setCatalogUpdated();
                        }
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                mPageIndex = -1;
                break;
            case 300:
                if (layoutCore != null) {
                    layoutCore.onRefreshPage(true);
                }
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookMarkList());
                }
                // Effect mode 3 skips the refresh on a single-page layout. Two-page layouts always
                // refresh.
                if (layoutCore != null && (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage())) {
                    layoutCore.onRefreshPage(true);
                }
                if (chapPackController != null && book != null) {
                    chapPackController.updateBookmarks(book);
                }
                break;
            case 361:
                ChapDownloadManager.getInstance().requestChap(msg.arg1, msg.arg2, 1);
                break;
            case 362: {
                // A net type of -1 is treated as no network. The method returns before mPageIndex
                // or any download is touched.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int bookId = book.getBookItem().mBookID;
                int chapId = (Integer) msg.obj;
                PATH.getChapPathName(bookId, chapId);
                // mPageIndex records the chapter being waited for. Cases 111, 112 and 250 compare
                // against it or clear it, so only one chapter download is tracked at a time.
                mPageIndex = chapId;
                // Queued tasks are cleared and any running download of the same chapter is
                // cancelled, so requestChap starts fresh. The url it returns becomes the dialog
                // tag, which DownloadCancelListener casts to String and cancels.
                ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookId, 1);
                ChapDownloadManager.getInstance().cancelTask(PATH.getChapPathName(bookId, chapId));
                String url = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), url);
                break;
            }
            case 405:
                hideProgressDialog();
                if (!isDrmBook() || !isOnlineBook) {
                    finish();
                }
                break;
            case 406:
                hideProgressDialog();
                if (!isDrmBook() || !isOnlineBook) {
                    finish();
                }
                break;
            case 410:
                book.reloadBookInfo();
                break;
            case 411:
                if (layoutCore != null) {
                    layoutCore.reloadChapterPatchItem(false);
                }
                scheduleRefreshPage();
                break;
            case 413: {
                // Returns early when the fragment is finishing or no book item exists, before any
                // loading flag changes.
                if (isFinishing()) {
                    return true;
                }
                if (book == null || book.getBookItem() == null) {
                    return true;
                }
                // Both flags are set before the DRM chapter check below. They stay set even when
                // that check returns early.
                isLoadingBook = true;
                feePending = true;
                int bookId = book.getBookItem().mBookID;
                if (isDrmBook()) {
                    // For DRM books the chapter index here is 1-based, the same convention as
                    // 90056 and 90058, which add 1 to the engine index. A value below 1 means no
                    // chapter is known yet.
                    if (currentChapterIndex < 1) {
                        return true;
                    }
                    // Cancelling this dialog closes the reader for local books; online books stay
                    // open.
                    APP.showProgressDialog(APP.getString(R.string.loading_order), new ReadOrderDispatcher.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object result) {
                            super.onCancel(result);
                            if (!isOnlineBook) {
                                BookBrowserFragment.this.finish();
                            }
                        }
                    }, null);

                    OpenBookSlientUploader.getInstance().appendLog("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookId + ",chapter=" + currentChapterIndex);
                    ReadOrderDispatcher.getInstance().requestChapFee(bookId, currentChapterIndex, new TaskCallback() {
                        @Override
                        public void onResult(SerialTask taskData, boolean callBackOk, Object data) {
                            APP.hideProgressDialog();
                            if (!isOnlineBook) {
                                notifyDividePageEnd(BookBrowserFragment.this);
                            }
                        }
                    }, false);
                    break;
                }
                String url = "iReaderEpub://book?bookid=" + bookId;
                bookOpener.handleUrl(getActivity(), book, url);
                break;
            }
            case 600: {
                CommonWindowManager.getInstance().setIJSReOrderCallbk(jsonCallbackListener);
                // The fee screen opens only while TTS plays, or while the reader is active and
                // enabled. Otherwise the pending auto-order download is cancelled.
                if (!ttsController.isTtsStatus(TTSStatus.Play) && (isStoped() || !bookView.isEnabled())) {
                    AutoOrderFeeManager.getInstance().cancelCurrDownload();
                } else {
                    if (ttsController.isTtsStatus(TTSStatus.Play)) {
                        ttsController.setShowTTSMenu(false);
                        ttsController.pauseTts();
                        ttsController.setShowTTSMenu(true);
                    }
                    Intent intentFee = new Intent(getActivity(), ActivityFee.class);
                    intentFee.putExtra("start_from", 1);
                    // Request code 4096 belongs to ActivityFee and 4097 to ActivityReFee. bookView is
                    // disabled while a fee screen is up, so a later 600 or 627 finds it disabled
                    // and cancels the pending download instead of opening a second screen.
                    startActivityForResult(intentFee, 4096);
                    bookView.setEnabled(false);
                    if (bookShelfTask != null && bookShelfTask.orderText != null) {
                        bookShelfTask.orderText.setEnabled(false);
                    }
                    Util.feeEnterAnim(getActivity());
                }
                APP.hideProgressDialog();
                break;
            }
            case 607:
                mIsFeeConfirmed = true;
                break;
            case 627: {
                // bookId2 is sent as the "url" extra. When it is empty or there is no network, the
                // message is consumed silently.
                if (TextUtils.isEmpty(bookId2)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intentReFee = new Intent(getActivity(), ActivityReFee.class);
                    intentReFee.putExtra("url", bookId2);
                    startActivityForResult(intentReFee, 4097);
                    bookView.setEnabled(false);
                    Util.feeEnterAnim(getActivity());
                } else {
                    AutoOrderFeeManager.getInstance().cancelCurrDownload();
                }
                APP.hideProgressDialog();
                break;
            }
            case 1141: {
                // Online books hide the dialog even when the fragment is finishing.
                if (isOnlineBook) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                if (isHighlightShown) {
                    hideProgressDialog();
                    refreshBookOpened();
                } else if (isOnlineBook) {
                    if (fillEbkCatalog()) {
                        // Completion is stored as 1 or 0, the same encoding that -114 receives.
                        int isCompleted = ((EpubBook) book).getIsCompleted() ? 1 : 0;
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = isCompleted;
                        }

                        if (layoutCore != null) {
                            layoutCore.setCatalogStatus(isCompleted != 0);
                            layoutCore.setCatalogUpdated();
                        }
                    }
                    checkCloudReadProgress();
                }
                if (chapPackController != null) {
                    // Sizes of 0 are passed when the content view does not exist yet.
                    chapPackController.showChapList(mControl, book, layoutCore, configChanger.getRenderConfig(),
                            contentView != null ? contentView.getWidth() : 0, contentView != null ? contentView.getHeight() : 0,
                            isBookInvalid());
                }
                break;
            }
            case 2000: {
                Object obj = msg.obj;
                if (obj == null) {
                    return true;
                }
                TwoPointF point = (TwoPointF) obj;
                // The earlier selected highlight is dropped so the menu acts on the new selection.
                highLight = null;
                showHighlightWindow(point, false, false);
                break;
            }
            case 2001:
                // Only line-mode selections become highlights, using the saved color or -36352
                // when none is saved. The selection is cleared in every mode.
                if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        ((BookReadManager) book).createHighlight(null, color, false);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                clearHighlightSelection();
                break;
            case 2003:
                if (mControl != null) {
                    mControl.dissmiss(900000003);
                }
                break;
            case 2006:
                if (isFinishing()) {
                    return true;
                }
                if (layoutCore == null) {
                    return true;
                }
                // Book data is rebuilt before the info update and the idea refresh read it.
                book.initBookData();
                if (mControl != null && layoutCore.isBookOpened()) {
                    onReadPositionChanged(true);
                }
                if (ideaManager != null) {
                    ideaManager.refreshAll(currentChapter, chapterListener);
                }
                checkCloudReadProgress();
                break;
            case 7007:
                if (viewHighLight != null && msg.obj instanceof TwoPointF) {
                    viewHighLight.showSelection((TwoPointF) msg.obj, msg.arg1);
                }
                break;
            case 7008:
                if (viewHighLight != null) {
                    viewHighLight.invalidate();
                }
                break;
            case 7009:
                onSelectModeChanged(msg.arg1 == 1);
                break;
            case 8000:
                initViewHighLight();
                break;
            case 8001:
                removeViewHighLight();
                break;
            case 10101:
                handleLinkClick((String) msg.obj, false, true);
                break;
            case 10102:
                handleLinkClick((String) msg.obj, true, false);
                break;
            case 90001:
                openBookCore();
                break;
            case 90002:
                refreshBookView();
                break;
            case 90003:
                exitWithFail(false);
                break;
            case 90004:
                try {
                    refreshBookOpened();
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90005:
                exitWithFail(true);
                break;
            case 90006:
                showFirstPageToast();
                break;
            case 90007:
                handleLastPage(false);
                break;
            case 90008:
                handleLastPage(true);
                break;
            case 90009:
                // A local book with barHeight above 2 records result code 9 and closes instead of
                // loading the chapter.
                if (!isOnlineBook && barHeight > 2) {
                    setOpenFailResult(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                loadChapterForTurn(msg.arg1, msg.arg2);
                break;
            case 90010:
                loadChapterForScroll(msg.arg1, msg.arg2);
                break;
            case 90012:
            case 90013:
                onJumpPosition(msg.arg1);
                break;
            case 90014:
                refreshPage();
                break;
            case 90016:
                if (!isDrmBook()) {
                    setBookIdAndReload(msg.arg1);
                }
                break;
            case 90017:
                enableScreenOn();
                break;
            case 90018:
                onChapPackOpened();
                break;
            case 90019:
                changePage(-1);
                break;
            case 90020:
                changePage(1);
                break;
            case 90022:
                stopAutoScroll();
                break;
            case 90023:
                handleHighLightClick(msg.arg1, msg.arg2);
                break;
            case 90024: {
                int chapIndex;
                if (msg.obj != null) {
                    // The idea popup gets a 1-based chapter: the message's chapter plus 1, the
                    // current engine chapter plus 1, or 0 without an engine.
                    chapIndex = ((JNIMessageInts) msg.obj).x + 1;
                } else if (layoutCore == null) {
                    chapIndex = 0;
                } else {
                    chapIndex = layoutCore.getChapIndexCur() + 1;
                }
                handleHighlightSelection(msg.arg1, msg.arg2, chapIndex, clipRect);
                break;
            }
            case 90025:
                showVideoPlayer((JNIMessageStrs) msg.obj, clipRect);
                break;
            case 90026:
                handleJNIMessage((JNIMessageStrs) msg.obj);
                break;
            case 90028:
                showImagePop((JNIMessageStrs) msg.obj, clipRect);
                break;
            case 90029:
                handleSelectMessage((JNIMessageStrs) msg.obj, clipRect);
                break;
            case 90030:
                showImagePreview((JNIMessageStrs) msg.obj, msg.arg1, clipRect, false);
                break;
            case 90031:
                showImagePreview((JNIMessageStrs) msg.obj, msg.arg1, clipRect, true);
                break;
            case 90032:
                showStrsTagging((JNIMessageStrs) msg.obj, clipRect);
                break;
            case 90034:
                showChapterTip(msg.arg1);
                break;
            case 90035:
                hideChapterTip();
                break;
            case 90036: {
                // The event rect: arg1/arg2 are left/top, the JNIMessageInts point right/bottom.
                Point point = (JNIMessageInts) msg.obj;
                setPageRect(msg.arg1, msg.arg2, point.x, point.y);
                break;
            }
            case 90037:
                try {
                    dismissPopWindows();
                    onToggleBar(msg.arg1 == 1);
                } catch (Throwable e) {
                    LOG.e(e);
                }
                break;
            case 90038:
                showBookTail(true);
                break;
            case 90041: {
                ttsController.stopTtsWithFlag(BID.StopReason.notRecord, false);
                // The TTS timeout is reset to 0 before the window closes.
                if (mControl != null && mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            }
            case 90042:
                ttsController.stopTtsWithFlag(BID.StopReason.back, true);
                break;
            case 90043:
                ttsController.nextSentence2();
                break;
            case 90044:
                ttsController.prevSentence();
                break;
            case 90045:
                ttsController.setShowTTSMenu(false);
                ttsController.pauseTts();
                ttsController.setShowTTSMenu(true);
                break;
            case 90046:
                ttsController.resumeTts();
                break;
            case 90047:
                ttsController.cancelTts(true);
                break;
            case 90048:
                updateBookName((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90049:
                if (guideHelper != null && guideHelper.isGuideShowing()) {
                    guideHelper.dismissGuide();
                }
                if (mControl != null) {
                    // This toggles the TTS window: a second message closes a window that is
                    // already shown.
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                        break;
                    }
                    showTtsWindow(0);
                }
                break;
            case 90050:
                onTTSPosition(msg.arg1, msg.arg2);
                break;
            case 90052:
                if (galleryManager != null) {
                    galleryManager.show(clipRect, 2, msg.arg2, msg.arg1, true);
                }
                break;
            case 90053:
                if (galleryManager != null) {
                    galleryManager.show(clipRect, 1, msg.arg2, msg.arg1, false);
                }
                break;
            case 90054:
                if (galleryManager != null) {
                    galleryManager.show(clipRect, 2, msg.arg2, msg.arg1, false);
                }
                break;
            case 90055:
                notifyTtsStateChanged((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90056: {
                OpenBookSlientUploader.getInstance().clearLogBuffer();
                StringBuilder logBuffer = new StringBuilder();
                // The log buffer is cleared first so it holds only this token request. DRM books
                // log and pass the engine chapter plus 1, and other books pass -9527.
                logBuffer.append("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=")
                        .append(msg.arg1)
                        .append(",chapter=")
                        .append((isDrmBook() ? (msg.arg2 + 1) : -9527));

                OpenBookSlientUploader.getInstance().appendLog(logBuffer.toString());
                updateDisplaySize(msg.arg1, (isDrmBook() ? (msg.arg2 + 1) : -9527));
                break;
            }
            case 90057:
                hideProgressDialog();
                requestDrmTimeStamp();
                break;
            case 90058: {
                OpenBookSlientUploader.getInstance().clearLogBuffer();
                StringBuilder logBuffer = new StringBuilder();
                logBuffer.append("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=")
                        .append(msg.arg1)
                        .append(",chapter=")
                        .append((isDrmBook() ? (msg.arg2 + 1) : -9527));

                OpenBookSlientUploader.getInstance().appendLog(logBuffer.toString());
                loadChapterWithDrm(msg.arg1, (isDrmBook() ? (msg.arg2 + 1) : -9527));
                break;
            }
            case 90059:
                dismissPopWindows();
                // The helper is shown only when the current page is neither a fee page nor a temp
                // chapter, the effect mode is not 3 and no auto scroll runs. mIsHelperShowing is
                // set true even when it is not shown.
                if (mChapPackHelper != null && layoutCore != null && !layoutCore.isHtmlFeePageCur() && !layoutCore.isTempChapterCur()
                        && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !layoutCore.mIsAutoScrolling) {
                    if (galleryManager != null) {
                        galleryManager.close();
                    }
                    mChapPackHelper.show(msg.arg1, msg.arg2, mHelperScale);
                }
                mIsHelperShowing = true;
                break;
            case 90060:
                if (mChapPackHelper != null && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                        && layoutCore != null && !layoutCore.mIsAutoScrolling) {
                    mChapPackHelper.hide(msg.arg1);
                }
                // The flag is cleared whether or not hide() ran.
                mIsHelperShowing = false;
                break;
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) msg.obj;
                if (strs != null) {
                    // A later value for the same key replaces the earlier one. A null obj is
                    // ignored.
                    mExtraInfoMap.put(strs.str1, strs.str2);
                }
                break;
            }
            case 90064:
                initAudioView((JNIMessageStrs) msg.obj, clipRect);
                break;
            case 90065:
                handleMessageStrs((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90066: {
                ConfigMgr configMgr = ConfigMgr.getInstance();
                configMgr.load();
                RenderConfig config = configMgr.getReadConfig().buildRenderConfig();
                int width = viewWidth;
                // The idea rect is centred on the view: with viewWidth 1080 and a 200 px bar, left
                // = (1080 - 200) / 2 = 440 and right = 640. When the width is not yet known (<=
                // 0), left is half the display width and the bar starts at the centre.
                float left = (width <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                        : width - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                int height = viewHeight;
                // bottom is the view height when known, e.g. 1920; with a 60 px info bar, top is
                // 1860. Otherwise it is the display height less the status bar when the system bar
                // is shown.
                float bottom = height <= 0
                        ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
                        ? Util.getStatusBarHeight() : 0) : height;
                float top = bottom - config.getInfoBarHeight();
                Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
                // The chapter passed is 1-based, or 0 when there is no engine.
                showIdeaPopup(rect, false, layoutCore != null ? layoutCore.getChapIndexCur() + 1 : 0, 0, 0);
                break;
            }
            case 90067: {
                final int bookId = msg.arg1;
                String url = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
                // The download is written to the version-0 path first. After it finishes, the real
                // version is read from the file and the file is renamed to that version's path.
                final String pubResPath = PATH.getSerializedEpubResPathName(bookId, 0);
                try {
                    SerializedEpubDownloadTask task = new SerializedEpubDownloadTask(bookId, url, pubResPath);
                    SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(task, new TaskCallback() {
                        @Override
                        public void onResult(SerialTask t, boolean taskFinish, Object data) {
                            APP.hideProgressDialog();

                            String versionTag = "";
                            boolean renamed;
                            String filePathName;
                            if (taskFinish) {
                                // For a local book, a missing temp file with resources already
                                // present counts as done. Dividing pages ends without a rename.
                                if (!isOnlineBook && !FILE.isExist(pubResPath) && SerializedEpubHelper.hasResources(bookId)) {
                                    notifyDividePageEnd(BookBrowserFragment.this);
                                    return;
                                }
                                int version = core.getNormeZaPubResVersion(pubResPath);
                                filePathName = PATH.getSerializedEpubResPathName(bookId, version);

                                versionTag = describeRenameState(pubResPath, filePathName, true);
                                // If the rename fails but the versioned file already exists, this
                                // counts as success, because the resource for that version is
                                // present either way.
                                renamed = FILE.rename(pubResPath, filePathName);
                                if (!renamed) {
                                    renamed = FILE.isExist(filePathName);
                                }
                                if (renamed) {
                                    if (!isOnlineBook) {
                                        notifyDividePageEnd(BookBrowserFragment.this);
                                    } else if (layoutCore != null) {
                                        layoutCore.notifyDownLoadChapFinish(true);
                                    }
                                }
                            } else {
                                filePathName = "";
                                renamed = false;
                            }

                            // Any failure, whether the download failed or the file was not
                            // renamed, closes a local book with result code 9 and a diagnostic
                            // text. An online book stops auto scrolling and reports the chapter as
                            // failed, so the engine stops waiting.
                            if (!renamed) {
                                if (!isOnlineBook) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=").append(taskFinish);
                                    if (!taskFinish) {
                                        builder.append(" ; data=").append((data == null) ? "null" : data.toString());
                                    } else {
                                        builder.append(" \uff1b ").append(Util.testWriteFile());
                                        builder.append(" \uff1b ").append(versionTag);
                                        builder.append(" \uff1b ").append(describeRenameState(pubResPath, filePathName, false));
                                    }
                                    builder.append("::");
                                    setOpenFailResult(9, null, builder.toString());
                                    BookBrowserFragment.this.finish();
                                } else if (layoutCore != null) {
                                    layoutCore.onStopAutoScroll();
                                    layoutCore.notifyDownLoadChapFinish(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // a failure to start the resource download is ignored
                }
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stopTtsWithFlag(BID.StopReason.notRecord, true);
                    // TTS stops in every case. The engine jumps only when arg1 differs from the
                    // current chapter.
                    int chapIndex = book.getCurrChapIndex();
                    if (chapIndex != msg.arg1 && layoutCore != null) {
                        layoutCore.onGotoChap(msg.arg1);
                    }
                }
                break;
            case 90070:
                stopAutoScroll();
                // The engine turns the page only when the current chapter differs from arg1.
                if (book.getCurrChapIndex() != msg.arg1 && layoutCore != null) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                // Only paid books are handled. An order without download info, or for another
                // book, is ignored.
                if (msg.obj != null && book != null && !book.isFreeBook()) {
                    ReadOrder order = (ReadOrder) msg.obj;
                    DownloadInfo downloadInfo = order.downloadInfo;
                    if (downloadInfo == null || downloadInfo.bookId != book.getBookItem().mBookID) {
                        break;
                    }
                    // The key is the book id followed by the chapter id as text, e.g. bookId 12
                    // and chapterId 3 give "123". Cases 90071 and 90072 must build it the same
                    // way.
                    String key = String.valueOf(order.downloadInfo.bookId) + order.downloadInfo.chapterId;
                    ReadOrder cachedOrder = BookBrowserPresenter.readOrderMap.get(key);
                    if (cachedOrder != null) {
                        BookBrowserPresenter.readOrderMap.remove(cachedOrder);
                        // A preview fetched earlier is carried over to the new order unless it
                        // holds the "fee_preview_load_error" marker. The marker is dropped so the
                        // preview is requested again.
                        if (!TextUtils.isEmpty(cachedOrder.mPreReadValue)
                                && !"fee_preview_load_error".equals(cachedOrder.mPreReadValue)) {
                            order.mPreReadValue = cachedOrder.mPreReadValue;
                        }
                    }
                    BookBrowserPresenter.readOrderMap.put(String.valueOf(order.downloadInfo.bookId)
                            + order.downloadInfo.chapterId, order);
                    DownloadInfo orderDownloadInfo = order.downloadInfo;
                    if (orderDownloadInfo != null) {
                        ChargingInfo chargingInfo = order.chargingInfo;
                        if (chargingInfo != null && chargingInfo.price > 0.0F) {
                            BookBrowserPresenter presenter = (BookBrowserPresenter) mPresenter;
                            // feeUnit 0 means no priced order has been seen yet. Only the first
                            // priced order reloads the fee page, with -2.
                            boolean isFirstFee = presenter.chargeMode == 0;
                            presenter.chargeMode = orderDownloadInfo.feeUnit;
                            if (isFirstFee) {
                                reloadFeeHtmlPage(-2);
                            }
                        }
                    }
                    ChargingInfo chargingInfo = order.chargingInfo;
                    // Free chapters stop here. A missing chargingInfo does not stop here and goes
                    // on to preview handling.
                    if (chargingInfo != null && chargingInfo.price == 0.0F) {
                        break;
                    }
                    BookBrowserPresenter presenter = (BookBrowserPresenter) mPresenter;
                    // With no preview text and no preview url, the fee page is reloaded at once
                    // without a preview. With a url, the preview is requested and the reload is
                    // left to that request.
                    if (TextUtils.isEmpty(order.mPreReadValue)) {
                        if (TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
                            presenter.hasPreRead = false;
                            reloadFeeHtmlPage(order.downloadInfo.chapterId);
                            break;
                        }
                        presenter.hasPreRead = true;
                        presenter.loadPreReadContent(String.valueOf(order.downloadInfo.bookId), order);
                        break;
                    }
                    presenter.hasPreRead = true;
                }
                break;
            case 90072: {
                if (book != null && !book.isFreeBook()) {
                    int bookId = msg.arg1;
                    if (bookId != book.getBookItem().mBookID) {
                        break;
                    }
                    int chapId = msg.arg2;
                    String key = String.valueOf(bookId) + chapId;
                    ReadOrder order = BookBrowserPresenter.readOrderMap.get(key);
                    if (order == null) {
                        // Storing the error marker, even in a new empty order, stops 90071 from
                        // reusing a failed preview. An order that already has preview text is left
                        // as it is.
                        ReadOrder errorOrder = new ReadOrder();
                        errorOrder.mPreReadValue = "fee_preview_load_error";
                        BookBrowserPresenter.readOrderMap.put(key, errorOrder);
                        reloadFeeHtmlPage(chapId);
                    } else if (TextUtils.isEmpty(order.mPreReadValue)) {
                        order.mPreReadValue = "fee_preview_load_error";
                        reloadFeeHtmlPage(chapId);
                    }
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            }
            case 90073:
                try {
                    if (msg.obj != null && book != null && !book.isFreeBook()) {
                        reloadFeeHtmlPage((Integer) msg.obj);
                    }
                } catch (Exception e) {
                    // an invalid chapter id is ignored
                }
                break;
            case 920001:
                // The engine is told of the finished chapter only when the fee was not silent and
                // arg1 is 1. mSilentChapFee is reset after every result, so silence covers a
                // single round.
                if (!mSilentChapFee && msg.arg1 == 1) {
                    if (layoutCore != null) {
                        layoutCore.notifyDownLoadChapFinish(true);
                    }
                }
                reloadFeeHtmlPage(-1);
                mSilentChapFee = false;
                break;
            case 920002:
                if (isHighlightShown) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                if (!mSilentChapFee) {
                    // Without a break this falls into 920004. A local book therefore finishes
                    // right after the dialog is shown, and an online one only refreshes the menu
                    // bar.
                    APP.showProgressDialog(FeeStrings.LOADING_TIP, new ReadOrderDispatcher.ProgressCancelListener());
                }
                // falls through
            case 920004:
                if (!isOnlineBook) {
                    finish();
                } else if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920005: {
                if (!isOnlineBook) {
                    Object obj = msg.obj;
                    String detail = obj == null ? "" : String.valueOf(obj);
                    setOpenFailResult(9, null,
                            "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                                    + (detail.length() > 3000 ? detail.substring(0, 3000) : detail));
                    finish();
                } else if (layoutCore != null) {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            }
            case 920008:
                SystemBarUtil.closeNavigationBar(getActivity());
                break;
            case 920017:
                showChapterDeleteDialog();
                break;
            case 920018:
                handleChapPackFee(msg);
                break;
            default:
                consumed = false;
                break;
        }
        // The base handler runs only when no case matched.
        return consumed || super.handleMessage(msg);
    }

    public void restoreSystemStatusBar() {
        // Applies only on API level 18 exactly, and only when the read config hides the system
        // bar.
        if (Build.VERSION.SDK_INT == 18 && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            activity.showSystemStatusBar();
        }
    }
    private int readState;

    /**
     * The token bytes are returned at once. The text collected into tokenBuilder is handed to
     * setPendingTag later, on the main thread, so it is not yet applied when this method returns.
     */
    @Override
    public byte[] loadToken(int bookId, int type) {
        StringBuilder tokenBuilder = new StringBuilder();
        byte[] bytes = DrmTokenTask.readDrmTokenBytes(bookId, type, tokenBuilder);
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.setPendingTag(BookBrowserFragment.this, tokenBuilder.toString());
            }
        });
        return bytes;
    }

    public final void setBookPageIndex(int position) {
        book.onPageChanged(position);
    }

    @Override
    public void notifyWatcher(int type, Object data) {
        // 1001 stores the state of all four duration recorders. 1003 stops TTS with the notRecord
        // reason. Other types are ignored.
        switch (type) {
            case 1001: {
                bookTopicHolder.storeState();
                chapterCache.storeState();
                endPoint.storeState();
                mReadCounter.storeState();
                break;
            }

            case 1003: {
                if (ttsController != null) {
                    ttsController.stopTtsWithFlag(BID.StopReason.notRecord, true);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Feeds a touch-down at (0, 0) to the book. Does nothing when no book is open.
     */
    public void resetBookScroll() {
        if (book != null) {
            book.onTouchDown(0f, 0f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // On cancel, the chapter-fee branch returns early. That leaves isEnabled as it was and
            // skips updateSystemBar at the end of this method.
            case 4096:
                BatchDownloadDispatcher.getInstance().setBatchMode(false);
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (layoutCore != null) {
                        layoutCore.onStopAutoScroll();
                    }
                    if (isLocked2 && isEnabled) {
                        getHandler().sendEmptyMessage(627);
                        isLocked2 = false;
                    }
                    ttsController.stopTtsWithFlag(BID.StopReason.fee, true);
                    if (mControl != null && mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }
                    if (isChapFeeLoading) {
                        isChapFeeLoading = false;
                        currentChapterIndex = -1;
                        // A DRM book read online stays open after the fee page is cancelled. Any
                        // other book closes the reader.
                        if (!isDrmBook() || !isOnlineBook) {
                            finish();
                        }
                        return;
                    }
                    if (!isOnlineBook) {
                        finish();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (isChapFeeLoading && !isDrmBook()) {
                        PluginRely.mRefreshBookDetail = true;
                    }
                    // Must run before isChapFeeLoading and currentChapterIndex are reset below,
                    // because it receives their current values.
                    startSerialOrderTask(isChapFeeLoading, currentChapterIndex);
                    if (intent != null && intent.getBooleanExtra("from_login", false)) {
                        showBuyChapterPage(0, null);
                    }
                    if (chapPackController != null) {
                        ReadOrderDispatcher.getInstance().bindDownloadListener(getBookId(), getChapPackDownloadListener());
                    }
                }
                // Reached by the RESULT_OK path and by a cancel with no chapter-fee load pending.
                // Any other result code only resets these fields.
                isChapFeeLoading = false;
                currentChapterIndex = -1;
                isEnabled = true;
                break;

            case 9:
                applyReadConfig();
                setupTouchListeners();
                if (book != null && book.isBookOpened()) {
                    initTouchHandling();
                    initKeyListener();
                }
                isDrmEnabled = true;
                if (backgroundThemeWindow != null && mControl != null) {
                    backgroundThemeWindow.resetCurrentTheme();
                    WindowReadFont readFontWindow = (WindowReadFont) mControl.getWindow(900000001);
                    if (readFontWindow != null) {
                        readFontWindow.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
                    }
                }
                break;

            case 8451:
                if (layoutCore != null) {
                    layoutCore.onStopAutoScroll();
                }
                // On RESULT_OK the handler gets message 413, and isChapFeeLoading and
                // currentChapterIndex are deliberately left set. Only a failed result clears them
                // here.
                if (isChapFeeLoading) {
                    if (Activity.RESULT_OK == resultCode) {
                        getHandler().sendEmptyMessage(413);
                    } else {
                        isChapFeeLoading = false;
                        currentChapterIndex = -1;
                        if (!isDrmBook() || !isOnlineBook) {
                            finish();
                        }
                    }
                    return;
                }
                break;

            case 36866:
                if (resultCode == Activity.RESULT_OK) {
                    toggleUpdateNotify();
                }
                break;

            case 8481:
                if (resultCode == Activity.RESULT_OK) {
                    clearHighlightsAndRefresh();
                }
                break;

            case 8455:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing keys fall back to optInt's 0 and optString's "". Malformed JSON is
                    // swallowed, so no gift is notified.
                    if (intent != null && intent.getStringExtra("gift") != null) {
                        try {
                            String giftString = intent.getStringExtra("gift");
                            JSONObject giftJson = new JSONObject(giftString);
                            ChapGiftResponse.ReceivedGift giftInfo = new ChapGiftResponse.ReceivedGift();
                            giftInfo.giftId = giftJson.optInt("gift_id");
                            giftInfo.image = giftJson.optString("image");
                            giftInfo.userName = giftJson.optString("user_name");
                            giftInfo.userNick = giftJson.optString("user_nick");
                            giftInfo.commentStyle = giftJson.optInt("comment_style");
                            giftInfo.defaultComment = giftJson.optString("default_comment");
                            giftInfo.giftName = giftJson.optString("gift_name");
                            giftInfo.arc = giftJson.optInt("arc");
                            notifyChapGift(giftInfo);
                        } catch (Exception e) {
                        }
                    }
                }
                break;

            case 28672:
                // Resubmits only while the dialog is still showing and has its submitted flag set.
                if ((Activity.RESULT_OK == resultCode) && ideaDialog != null && ideaDialog.isShowing() && ideaDialog.submitted) {
                    ideaDialog.submit2();
                }
                break;

            // Config is applied and pushed into the layout core before openBookCore, so the book
            // reopens with the new settings.
            case 17:
            case 18:
                applyReadConfig();
                if (layoutCore != null) {
                    layoutCore.applyConfigChange();
                }
                hideNavigationBarIfNoWindow();
                setupTouchListeners();
                openBookCore();
                isDrmEnabled = true;
                bookView.requestLayout();
                break;

            default:
                break;
        }
        // Runs for every request code except the early returns above.
        updateSystemBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null for any other host. onCreateView retries through getActivity() and
        // bails out on a mismatch.
        if (context instanceof Activity_BookBrowser_TXT) {
            activity = (Activity_BookBrowser_TXT) context;
        }
    }

    @Override
    public boolean onBackPress() {
        // Flag is set before finish(). The back press is always consumed.
        fontDialogShown = true;
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (bookPresenter != null && bookPresenter.isVideoVisible()) {
            bookPresenter.stopPlayback();
        }

        if (activeWindow != null && activeWindow.isImageShown()) {
            activeWindow.dismiss();
        }

        setupTouchListeners();
        if (book != null && book.isBookOpened()) {
            initTouchHandling();
            initKeyListener();
        }

        if (mControl != null) {
            mControl.dismissWithoutAnimation(900000002);
        }
        // Message 910038 is delayed 100 ms and the idea dialog is hidden after 500 ms, both later
        // than the window dismissals done here.
        getHandler().sendEmptyMessageDelayed(910038, 100);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideIdeaDialog(BookBrowserFragment.this);
            }
        }, 500);

        if (bookPresenter != null) {
            bookPresenter.showControls(0);
        }

        if (viewHighLight != null) {
            clearSelectedHighLight();
        }

        if (operateManager != null) {
            operateManager.onConfigurationChanged(newConfig);
        }

        hideNavigationBarIfNoWindow();
        if (APP.isInMultiWindowMode && chapPackController != null) {
            chapPackController.onConfigurationChanged(newConfig);
        }
        // The superclass is notified only after this fragment's own windows and controllers have
        // reacted.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chapterCache = new ReadDurationEvent("read");
        bookTopicHolder = new ReadDurationEvent("TTS");
        mReadCounter = new DurationRecorder("read");
        endPoint = new DurationRecorder("TTS");
        // Fixed GMT+8 zone, not the device zone.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            FragmentActivity fragmentActivity = getActivity();
            if (!(fragmentActivity instanceof Activity_BookBrowser_TXT)) {
                LOG.E("BookBrowserFragment", "getActivity() 返回 null 或类型不匹配");
                return null;
            }
            activity = (Activity_BookBrowser_TXT) fragmentActivity;
        }
        // These flags are reset on every view creation. The arguments below are read only while no
        // book exists yet, so a recreated view reuses the open book.
        isDestroyed = false;
        feeConfirmed = false;
        dialogShown = false;
        barHeight = 0;
        OpenBookSlientUploader.getInstance().clearLogBuffer();
        if (book == null) {
            Bundle b = getArguments();
            bookPath = b.getString(Activity_BookBrowser_TXT.FILE_PATH_KEY);
            bookKey = b.getString(Activity_BookBrowser_TXT.BOOK_ID_KEY, "");

            // This local shadows the field. It defaults to -1, meaning no start chapter, while the
            // field takes GOTO_CHAPTER_KEY with default 0.
            int chapterIndex = b.getInt(Activity_BookBrowser_TXT.CHAP_INDEX_KEY, -1);
            boolean isOnlineRead = b.getBoolean(Activity_BookBrowser_TXT.ONLINE_READ_KEY, false);
            isOnlineBook = isOnlineRead;
            boolean isShelfHide = b.getBoolean(Activity_BookBrowser_TXT.SHELF_HIDE_KEY, false);
            // isDestroyed was reset to false above. Here it takes the FROM_WEB_KEY argument, which
            // is then passed to setOpenByOnlineRead.
            isDestroyed    = b.getBoolean(Activity_BookBrowser_TXT.FROM_WEB_KEY, false);
            this.chapterIndex = b.getInt(Activity_BookBrowser_TXT.GOTO_CHAPTER_KEY, 0);

            // An empty or null path ends the activity with fail code 5. The first-open flag is
            // cleared so the next open is not treated as first.
            if (bookPath == null || "".equals(bookPath)) {
                Activity_BookBrowser_TXT.sFirstOpenFlag = false;
                setOpenFail(5);
                getActivity().finish();
                return null;
            }

            FileDownloadManager.getInstance().removeRecommedDb(bookPath);
            book = AbstractBook.create(bookPath);

            if (book != null) {
                book.setOpenByOnlineRead(isDestroyed);
                // The book item's numeric id is used only when no BOOK_ID_KEY argument was given.
                if (book.getBookItem() != null && TextUtils.isEmpty(bookKey)) {
                    bookKey = String.valueOf(book.getBookItem().mBookID);
                }
            }

            // The start chapter is applied only on the first open and only for a non-online read.
            // Its position is built at offset 0 of that chapter.
            if (book != null && chapterIndex >= 0 && !isOnlineRead) {
                if (Activity_BookBrowser_TXT.sFirstOpenFlag) {
                    String mPos = core.createPosition(chapterIndex, 0, false);
                    if (mPos != null) {
                        book.setOpenBookPosition(mPos);
                    }
                }
            }
            if (book != null && isShelfHide) {
                book.getBookItem().mShelfHide = isShelfHide;
            }
            // Cleared after the first creation, so later opens do not jump to CHAP_INDEX_KEY
            // again.
            Activity_BookBrowser_TXT.sFirstOpenFlag = false;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        contentView = View.inflate(getActivity(), R.layout.browser_txt, null);
        contentFrame = contentView.findViewById(R.id.brower_txt_id);
        // setOnApplyWindowInsetsListener exists from API 20. Null insets reset the shared
        // Config_Read insets to 0.
        if (Build.VERSION.SDK_INT >= 20) {
            contentFrame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (insets != null) {
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    return insets;
                }
            });
        }

        ConfigMgr.getInstance().mBakDBBookOpening = false;
        BookNameStore.getInstance().setBookNameStr("");

        if (checkSdcardUnavailable()) {
            finish();
            return null;
        }

        // Fail code 4 covers a path that AbstractBook.create could not open.
        if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            setOpenFail(4);
            finish();
            return null;
        }

        bookIdValue = BitmapUtil.getBookTypeLabel(book.getBookItem().mType, book.getBookItem().mFile);
        // the reading counters start on resume, before the opened book names its chapter
        chapterCache.setBookId(bookKey).setFormat(bookIdValue);
        mReadCounter.setBookId(bookKey).setFormat(bookIdValue);

        // True only when the book item reports at least one new chapter.
        hasResource = book.getBookItem().mNewChapCount > 0 ? true : false;

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isReady = false;
        bookOpener = new ChapterLinkHandler();

        ttsController = new TtsManager(
                APP.getAppContext(),
                layoutCore,
                book
        );
        setupTtsListener();

        OpenBookRecorder.getInstance().setOpenBookId(book.getBookItem().mID);

        // Applies to Meizu devices on API 14 to 22 only.
        if (Build.VERSION.SDK_INT <= 22 && Build.VERSION.SDK_INT >= 14) {
            if ("Meizu".equalsIgnoreCase(Build.BRAND)) {
                contentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // Static chapter-list and font-window positions are reset so each opened book starts from
        // the first tab and the top of its lists.
        WindowUIChapList.gTabIndex = 1;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);

        chapterListener = new ConfigChangeObserver(this);

        ideaManager = new IdeaManager(book.getBookItem());
        // The book gets only a weak reference. This fragment owns ideaManager, and onDestroy
        // releases it and clears the book's reference.
        book.setIdeaManager(new WeakReference<>(ideaManager));

        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);


        Watcher.getInstance().registerDataSetObserver(this);
        // Static handle for native callbacks. onDestroy sets it back to null.
        com.torbedor.iReader.JNI.reflect.JNIHandler.mBookBrowserHandler = getHandler();

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EnglishDataManager.release();

        Watcher.getInstance().unregisterObserver(this);
        CommonWindowManager.getInstance().setIJSReOrderCallbk(null);
        FlagStore.getInstance().clear();
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

        if (highLighter != null) {
            highLighter.recycle();
            highLighter = null;
        }

        if (ttsController != null) {
            ttsController.stopTtsWithFlag(BID.StopReason.notRecord, true);
        }
        setupTouchListeners();

        // Pending messages are dropped before layoutCore is nulled, so queued work does not run
        // against a closed core.
        if (getHandler() != null) {
            getHandler().removeCallbacksAndMessages(null);
        }

        // The field is cleared first, so later callbacks see null, while the old core is handed
        // off to be closed deferred.
        final LayoutCore layoutCoreToClose = layoutCore;
        layoutCore = null;
        EnglishDataManager.closeCoreDeferred(layoutCoreToClose);

        if (mControl != null) {
            mControl.clear();
        }

        releaseSearchTask();

        // Must run before activity is set to null at the end of this method.
        if (isActivityAlive()) {// 恢复默认亮度
            activity.setBrightnessToSystem();
        }

        if (ttsController != null) {
            ttsController.unregisterNetReceiver();
            ttsController.clearNotification();
            ttsController.setTTSListener(null);

        }

        if (ideaManager != null) {
            ideaManager.release(currentChapter);
        }
        ideaManager = null;
        chapterListener = null;

        if (book != null) {
            book.setIdeaManager(null);
        }

        // Any exception from unregistering the receiver is swallowed, so the rest of teardown
        // still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(actionReceiver);
        } catch (Exception e) {
        }

        AutoOrderFeeManager.getInstance().clearPk();

        // Cache clearing runs on the FIFO pool, off the main thread.
        FifoThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ReadCacheManager.getInstance().clearBookCaches();
                ReadCacheManager.getInstance().clearUserChapters();
            }
        });

        DurationReporter.startUpload();
        StarDictAdapter.getInstance().close();
        WordDatabase.getInstance().close();
        com.torbedor.iReader.JNI.reflect.JNIHandler.mBookBrowserHandler = null;

        if (dictPlugin != null) {
            dictPlugin.releaseDictEngine();
            dictPlugin = null;
        }

        activity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isMainTextUseSystemFont) {
        if (layoutCore != null) {
            if (book instanceof EpubBook && book.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(isMainTextUseSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(isMainTextUseSystemFont);
            }
        }

        // 数据上报统计
        EventMapData data = new EventMapData();
        data.page_type = "font";
        data.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", isMainTextUseSystemFont ? "open" : "close");
        data.ext = ext;
        Util.clickEvent(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (galleryManager != null) {
            if (galleryManager.onKeyEvent(keyCode, event)) {
                return true;
            }
        }

        if (activeWindow != null) {
            if (activeWindow.handleKeyEvent(keyCode, event)) {
                return true;
            }
        }

        if (bookPresenter != null && bookPresenter.onKeyDown(keyCode, event)) {
            return true;
        }

        if (this.audioView != null && this.audioView.isAudioPlaying()) {
            if (this.audioView.handleVolumeKey(keyCode, event)) {
                return true;
            }
        }

        if (webWindow != null && webWindow.canGoBack()) {
            webWindow.goBack();
            return true;
        }

        if (commonWindow != null && commonWindow.isShown()) {
            // While the common window is shown it gets message 4 and every key is consumed.
            CommonWindowManager.getInstance().unregisterWindow(4, commonWindow);
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && bookShelfTask != null && bookShelfTask.isViewAttached()) {
            bookShelfTask.dismissView();
            return true;
        }

        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled) {
                return handled;
            }
        }

        // The search key opens the search window only when no other window is showing. It still
        // falls through to super and is not consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && !mControl.hasShowWindow()) {
            showReadSearchWindow();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (bookPresenter != null && bookPresenter.onKeyUp(keyCode, event)) {
            return true;
        }
        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled) {
                return handled;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapterIndex) {
        if (!isDrmBook()) {
            return null;
        }

        if (book.isFineBook()) {
            return null;
        }

        EpubBook epubBook = (EpubBook) book;

        if (!epubBook.hasNoCatalogChapter(chapterIndex)) {
            return null;
        }

        if (AutoOrderFeeManager.isAutoOrder(book.getBookItem().mBookID)) {
            return null;
        }

        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }

        return mPresenter.buildHtmlItem(String.valueOf(book.getBookItem().mBookID), chapterIndex);
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int chapterIndex, float percent, int endChapterIndex, float endPercent) {
        // A range that spans chapters counts to the end of the start chapter
        if (chapterIndex != endChapterIndex) {
            endPercent = 1.0F;
        }
        int count = 0;
        try {
            // Idea counts use a 1-based chapter number, so 0-based chapter 4 is queried as 5. A
            // failed lookup reports "0" rather than throwing into the layout core.
            count = ideaManager.getPercentCount(chapterIndex + 1, percent, endPercent);
        } catch (Exception e) {
            LOG.e(e);
        }
        return String.valueOf(count);
    }

    @Override
    public JNIAdItem[] onLoadPagePatchAdItem(int chapterIndex, int pageIndex, int startOffset, int endOffset, boolean isFirstPage, boolean isLastPage, boolean b3) {
        return AdLoader.loadAd(this, chapterIndex, pageIndex, startOffset, endOffset, isFirstPage, isLastPage, b3);
    }

    @Override
    public void onMultiWindowModeChanged(boolean z) {
        super.onMultiWindowModeChanged(z);
        // A mode change alters the window size, so a visible video is stopped and a shown image
        // popup is dismissed before the layout is reset.
        if (this.bookPresenter != null && this.bookPresenter.isVideoVisible()) {
            this.bookPresenter.stopPlayback();
        }
        if (this.activeWindow != null && this.activeWindow.isImageShown()) {
            this.activeWindow.dismiss();
        }
        resetMultiWindowMode();
        if (this.operateManager != null) {
            this.operateManager.onMultiWindowChanged(z);
        }
        if (this.ideaDialog != null && this.ideaDialog.isShowing()) {
            this.ideaDialog.onMultiWindowChanged(z);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.ideaShowing = true;
        dismissPendingDialog();
        if (this.layoutCore != null) {
            this.layoutCore.onSuspendAutoScroll();
            this.layoutCore.exitHighlight();
        }
        if (this.mControl != null) {
            this.mControl.dissmiss(900000003);
        }
        if (this.book != null) {
            this.book.onTouchDown(0.0F, 0.0F);
        }
        unregisterNetworkReceiver();
        if (this.ideaDialog != null && this.ideaDialog.isShowing()) {
            this.ideaDialog.onPauseEditor();
        }
        // Pauses the same two timers that onResume starts, so time spent in the background is not
        // counted.
        this.chapterCache.pause();
        this.mReadCounter.pause();
        // Resets the cache for this book on each pause.
        ReadCacheManager.getInstance().resetBook(getBookId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns before any reading state is restored when the activity is already closing.
        if (isFinishing()) {
            return;
        }
        SensorDataUtil.INSTANCE.updateCurrentPage("reading");
        ideaShowing = false;
        syncAutoOrder();
        initDictPlugin();
        // When the storage check fails, everything below is skipped, including the timers and
        // auto-scroll.
        if (checkSdcardUnavailable()) {
            return;
        }
        // If the pending check ends as not allowed, the book is deleted and the reader finishes.
        // The reset runs after finish so the check is not repeated on the next resume.
        if (OrderStateManager.getInstance().isPendingCheck()) {
            isDestroyed = false;
            if (!OrderStateManager.getInstance().isAllowed()) {
                AbstractBook.deleteBook2(book.getBookItem());
                finish();
                OrderStateManager.getInstance().reset();
                return;
            }
        }
        if (AutoOrderFeeManager.getInstance().isAutoOrderPending()) {
            feeConfirmed = true;
            if (AutoOrderFeeManager.getInstance().hasAutoOrderBook() && book.getBookItem() != null) {
                book.getBookItem().mAutoOrder = 1;
            }
            boolean is_CurrFeeActive = AutoOrderFeeManager.getInstance().isCurrFeeActive();
            String currPath = AutoOrderFeeManager.getInstance().getCurrEBK3DownloadPath();
            // With a fee pending, the current download is cancelled and the display is updated,
            // instead of completing the auto order.
            if (!feePending) {
                // The fee result applies to this book only when it is not resource type 1, or when
                // its file is the path the current download targets. Only then is it marked with
                // download status 3 and given the new URL.
                if (is_CurrFeeActive && (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(currPath))) {
                    book.getBookItem().mDownStatus = 3;
                    book.getBookItem().mDownUrl = AutoOrderFeeManager.getInstance().getCurrDownloadURL();
                }
                AutoOrderFeeManager.getInstance().completeAutoOrder();
            } else {
                AutoOrderFeeManager.getInstance().cancelCurrDownload();
                OpenBookSlientUploader.getInstance().clearLogBuffer();
                OpenBookSlientUploader.getInstance().appendLog("chapFee,onResume,bookId=" + this.book.getBookItem().mBookID + ",chapter=" + -9527);
                updateDisplaySize(this.book.getBookItem().mBookID, -9527);
            }
            // A matching, active fee result closes the reader unless a fee was pending. A
            // non-matching one only refreshes the panel adapter.
            if (is_CurrFeeActive) {
                if (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(currPath)) {
                    if (!feePending) {
                        finish();
                        return;
                    }
                } else if (bookShelfTask != null) {
                    bookShelfTask.refreshAdapter();
                }
            }
            // Cleared on every auto-order pass, so the pending state counts for one resume only.
            feePending = false;
        } else if (Ebk3DownloadManager.getInstance().isOrderPack()) {
            isDestroyed = false;
            Ebk3DownloadManager.getInstance().setOrderPack(false);
            finish();
            return;
        }
        if (ReadOrderDispatcher.getInstance().isCurrFeeSuccess()) {
            feeConfirmed = true;
            ReadOrderDispatcher.getInstance().setCurrFeeSuccess(false);
        }
        refreshEyeProtect();
        updateSystemBar();
        refreshRestTimeWindows();
        registerTimeReceiver();
        restoreScreenTimeout();
        bookView.setEnabled(true);
        hideNavigationBarIfNoWindow();
        activity.setBrightnessToConfig();
        if (bookShelfTask != null) {
            bookShelfTask.refreshAdapter();
        }
        if (bookShelfTask != null && bookShelfTask.orderText != null) {
            bookShelfTask.orderText.setEnabled(true);
        }
        // Auto-scroll resumes only if that menu window is not showing.
        if (layoutCore != null && mControl != null && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }
        if (Build.VERSION.SDK_INT >= 14) {
            // Settles only when no message of that code is queued and the view is still shifted
            // vertically.
            if (chapPackHelper != null && !getHandler().hasMessages(910038) && bookView != null && bookView.getTranslationY() != 0.0f) {
                chapPackHelper.onSettle(1);
            }
        }
        // Reading timers run only for online books, and not while TTS is playing, so listening
        // time is not counted as reading.
        if (isOnlineBook && (ttsController == null || !ttsController.hasTtsPlay())) {
            chapterCache.start();
            mReadCounter.start();
            if (autoPlayPending) {
                refreshBookmarks();
            }
        }
        // The lock is handled once per resume; the chapter index goes back to its initial value of
        // -1.
        if (isLocked) {
            resumeReading();
            isLocked = false;
            currentChapterIndex = -1;
        }
        loadSerialNotifyState();
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onResumeEditor();
        }
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure during start closes the host activity, so a reader that only partly started
        // is never shown.
        try {
            prepareOnStart();
            restoreOnStart();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both timers are stored and stopped before the records are saved.
        this.chapterCache.storageAndStop();
        this.mReadCounter.storageAndStop();
        // The read records are saved to the cache files on the thread pool (uploaded later from
        // there). They may still be running after releaseOnStop returns, and read the user name then.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                ReadCacheManager.getInstance().saveBookCache(Account.getInstance().getUserName(), BookBrowserFragment.this.getBookId());
                ReadCacheManager.getInstance().saveChapterCache(Account.getInstance().getUserName(), BookBrowserFragment.this.getBookId());
            }
        });
        releaseOnStop();
    }

    public void setDiffScreenPaddingArray(int[] margins) {
        // Keeps the caller's array itself, so later changes by the caller take effect here.
        this.margins = margins;
    }

    @Override
    public void startActivity(Intent intent) {
        // Orientation 2 is landscape in Android's Configuration. Exit animations are turned off
        // only for activities started from landscape.
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == 2);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == 2);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public JNIAdItem[] onLoadPagePatchAdItem(int a, int b, int c, int d, boolean c1, boolean c2) {
        return AdLoader.loadAdBasic(this, a, b, c, d, c1, c2);
    }

    private final void onMessageStrs(JNIMessageStrs messageStrs, Rect rect) {
    }

    private boolean isPageLocked() {
        return false;
    }

    /** Keeps the note's only-for-self choice as the default of the next note. */
    private void setSelectionMode(boolean isEnable) {
        ConfigMgr.getInstance().getReadConfig().changeSendIdeaOnlyForself(isEnable);
    }

    private void releaseTempViews() {
    }

    private void showPageHint(String hint, boolean isShowSetting, boolean isInsert) {
    }

    private void initExtraViews() {
    }

    @Override
    public boolean hasSurfaceView() {
        return true;
    }

    @Override
    public JNIHtmlItem onLoadPageAdHtml(int adType, int chapterIndex, RectF rectF, RectF rectF2, int pageIndex, boolean hasTitle) {
        return null;
    }

    @Override
    public JNIAdItem onLoadPageAdItem(int adType, int chapterIndex, int pageIndex, int eventType, RectF rectF, RectF rectF2, int page, boolean hasTitle) {
        return null;
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int a, int b, boolean c1, boolean c2) {
        return null;
    }

    @Override
    public void onNightChanged() {
    }

    @Override
    public void onPageEventChange(int type, int pageIndex, int chapterIndex, int offset, int length) {
    }

    public static class BaseHolder2 {
        public ImageView iconView;
        public ImageView arrowView;
        public ImageView authorIcon;
        public AnimateCircleImageView avatar;
        public ImageView vipIcon;
        public TextView likeCount;
        public TextView contentText;
        public View container;
        public TextView contentText2;
        public String tag;
        public TextView userName;
        public ViewGroup rootLayout;

        private BaseHolder2() {
        }
    

        public ViewGroup containerGroup;
        public TextView nickText;
}

    public class IdeaListAdapter extends BaseAdapter {

        public class IdeaItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {

            }
        }

        public final BookBrowserFragment fragment = BookBrowserFragment.this;
        private IdeaItemClickListener clickListener = new IdeaItemClickListener();
        private ArrayList<IdeaItem> ideas;
        private boolean showAvatar;
        private boolean isLocalOnly;

        public IdeaListAdapter(ArrayList<IdeaItem> annotations, boolean showAvatar, boolean isLocalOnly) {
            this.ideas = annotations;
            this.showAvatar = showAvatar;
            this.isLocalOnly = isLocalOnly;
        }

        private void bindAvatar(final BaseHolder2 holder, final IdeaItem idea) {
            String userAvatar;
            if (idea.isOrthersIdea()) {
                userAvatar = idea.getUserIcon();
            } else {
                userAvatar = Account.getInstance().getUserAvatar();
            }
            String frameUrl = idea.isOrthersIdea() ? idea.getUserAvatarUrl() : RequestDataManager.getInstance().getData().frameUrl;
            // The tag is set before the request. The callback checks the cache key against it, so
            // a recycled row never gets a late bitmap meant for another idea.
            holder.tag = PATH.getUsrHeadPicPath(userAvatar);
            // The default avatar goes in first, so a recycled row never shows the previous user's
            // picture while loading.
            holder.avatar.setImageResource(R.drawable.idea_default_avatar);
            holder.avatar.setFrame(frameUrl);
            // Other users' avatars always load. The reader's own avatar loads only after a
            // successful login.
            if (!StringUtil.isEmpty(userAvatar) && (idea.isOrthersIdea() || PluginRely.isLoginSuccess())) {
                VolleyLoader.getInstance().get(userAvatar, holder.tag, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtil.isRecycled(response.mBitmap) && response.mCacheKey.equals(holder.tag)) {
                            holder.avatar.setImageBitmap(response.mBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                });
            }
        }

        private void bindClickListener(ImageView arrowView, TextView likeCount, TextView contentText, IdeaItem idea, int position) {
            LikeClickListener clickListener = new LikeClickListener(this, arrowView, idea, likeCount, contentText, position);
            arrowView.setOnClickListener(clickListener);
        }

        private void showEditDialog(final IdeaItem idea, int position) {
            // Ignores repeated taps that come too quickly.
            if (Util.inQuickClick()) {
                return;
            }
            // Only private ideas open the editor. The click event below is still reported for
            // every tap that passes the quick-click check.
            if (idea.isPrivate()) {
                // Inside this branch the idea is private, so this is always false.
                final boolean isOpenSelfIdea = !idea.isPrivate();
                final boolean isEmptyContent = TextUtils.isEmpty(idea.getRemark());
                String content = idea.getSummary();
                String remark = idea.getRemark();
                // The last flag is true only when a book whose ID is above zero is open.
                Bundle bundle = IdeaEditDialog.createBundle(content, remark, true, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                restoreState(BookBrowserFragment.this, bundle);
                setIdeaPresenter(BookBrowserFragment.this, new IdeaEditDialog(getActivity(), new IdeaEditDialog.IdeaDoneListener() {
                    @Override
                    public void onDone(String remark, String summary, boolean isPrivate) {
                        boolean isUpdatedNoteToCloud = false;
                        // Nothing changes when a non-empty remark and its privacy are both
                        // unchanged. An empty remark always goes through.
                        if (!TextUtils.isEmpty(remark) && remark.equals(idea.getRemark()) && idea.isPrivate() == isPrivate) {
                            return;
                        }
                        if (getIdeaManager(BookBrowserFragment.this) == null) {
                            return;
                        }
                        ((Annotation) idea).summary = summary;
                        ((Annotation) idea).style = System.currentTimeMillis();
                        boolean isNewEmptyContent = TextUtils.isEmpty(remark);
                        // Percent ideas are handled as PercentIdea, with type 1 for private and 2
                        // for public, and are saved through app.core.IdeaManager. All other ideas
                        // are treated as BookHighLight.
                        if (idea.isPercent()) {
                            ((PercentIdea) idea).notesType = isPrivate ? 1 : 2;
                            ((PercentIdea) idea).style = System.currentTimeMillis();
                            ((PercentIdea) idea).remark = remark;
                            app.core.IdeaManager.getInstance().update((PercentIdea) idea);
                        } else {
                            BookHighLight highlight = (BookHighLight) idea;
                            highlight.mIdea.type = isPrivate ? 1 : 2;
                            book.updateIdea((Annotation) idea, remark);
                        }
                        if (idea instanceof BookHighLight) {
                            getIdeaManager(BookBrowserFragment.this).removeHighLight((BookHighLight) idea);
                        }
                        // A private result only re-lays out and refreshes the page. It returns
                        // before any delete, upload or save.
                        if (!isOpenSelfIdea && isPrivate) {
                            layoutCore.applyConfigChange();
                            scheduleRefreshPage();
                            return;
                        }
                        if (isPrivate) {
                            getIdeaManager(BookBrowserFragment.this).deleteIdea((Annotation) idea, true, null);
                            if (!isNewEmptyContent) {
                                getIdeaManager(BookBrowserFragment.this).uploadIdea((Annotation) idea, false);
                            }
                            if (idea instanceof PercentIdea) {
                                getIdeaManager(BookBrowserFragment.this).saveIdea((PercentIdea) idea, 2);
                            }
                        } else {
                            if (!(isEmptyContent && !isNewEmptyContent) && isOpenSelfIdea) {
                                isUpdatedNoteToCloud = false;
                            } else {
                                isUpdatedNoteToCloud = true;
                            }
                            getIdeaManager(BookBrowserFragment.this).deleteIdea((Annotation) idea, !isUpdatedNoteToCloud, null);
                            if (idea instanceof PercentIdea && !isOpenSelfIdea) {
                                getIdeaManager(BookBrowserFragment.this).saveIdea((PercentIdea) idea, 1);
                            }
                        }
                        scheduleRefreshPage();
                        saveNoteContent(BookBrowserFragment.this, remark, summary, isPrivate);
                    }
                }, bundle));
                getIdeaPresenter(BookBrowserFragment.this).show();
                // The menu window is closed after the editor is shown.
                getMenuWindowControl2(BookBrowserFragment.this).dissmiss(900000002);
            }
            ArrayMap<String, String> data = new ArrayMap<String, String>();
            data.put("page_type", "reading");
            data.put("page_name", "书籍阅读页");
            data.put("page_key", String.valueOf(book.getBookItem().mBookID));
            data.put("cli_res_type", "note");
            data.put("cli_res_name", "想法");
            data.put("block_type", "window");
            data.put("block_name", "想法弹窗");
            data.put("cli_res_pos", String.valueOf(position));
            data.put("cli_res_id", idea.getId());
            BEvent.clickEvent(data, true, null);
        }

        private void bindViews(BaseHolder2 holder, View convertView) {
            holder.containerGroup = holder.rootLayout = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
            holder.nickText = holder.userName = (TextView) convertView.findViewById(R.id.tv_user);
            holder.avatar = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_permission);
            holder.likeCount = (TextView) convertView.findViewById(R.id.tv_up);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_up);
            holder.vipIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.iv_author);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.container = convertView.findViewById(R.id.divide_line);
            holder.contentText2 = (TextView) convertView.findViewById(R.id.tv_count_anim);
            Bitmap bitmap = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawableCover = new DrawableCover(getActivity(), null, bitmap, null, -1);
            holder.avatar.setImageDrawable(drawableCover);
            convertView.setTag(holder);
        }

        /**
         * Synchronized so page loads do not interleave their changes to the list.
         */
        public synchronized void updateData(ArrayList<IdeaItem> annotations, int pageNo) {
            // A null list clears the adapter, and getCount then reports 0.
            if (annotations == null) {
                ideas = null;
            } else {
                // The list is replaced on page 1 or when it is empty, using a shallow copy so the
                // caller's list is not shared. An empty first page leaves the old items in place.
                if (ideas == null || ideas.size() == 0 || pageNo == 1) {
                    if (annotations.size() > 0) {
                        ideas = (ArrayList<IdeaItem>) annotations.clone();
                    }
                } else {
                    // Later pages append what Util.getDifferent returns for the current list and a
                    // copy of the new page.
                    ideas.addAll(Util.getDifferent(ideas, (ArrayList) annotations.clone()));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ideas == null ? 0 : ideas.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }
    
        private boolean night;

        public void setIsNight(boolean isNight)
        {//夜间模式
            night = isNight;
        }

        @Override
        public long getItemId(int arg0)
        {
            // The item id is the position, so ids are not stable across data updates.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final IdeaItem idea = ideas.get(position);
            BaseHolder2 holder;

            if (convertView == null)
            {
                holder = new BaseHolder2();
                convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);

                bindViews(holder, convertView);
            } else
            {
                // Recycled rows carry their holder as the view tag, so initHolder must leave it
                // there.
                holder = (BaseHolder2) convertView.getTag();
            }
            if (night)
            {
                holder.nickText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.contentText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else
            {
                holder.nickText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.contentText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            // Rows are recycled, so every branch below sets the visibility of each widget it uses.
            // Otherwise a recycled row would keep the state of an earlier idea.
            holder.iconView.setVisibility(idea.isPrivate() ? View.VISIBLE : View.INVISIBLE);
            // Vip, like and author widgets appear only for non-private ideas when isLocalOnly is
            // set.
            if (idea.isPrivate() == false && isLocalOnly)
            {

                holder.vipIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams tempLayoutParams = (RelativeLayout.LayoutParams) holder.vipIcon.getLayoutParams();
                if (idea.is_vip)
                {
                    holder.vipIcon.setImageResource(R.drawable.vip_list);
                    // The margin is set in both branches so a recycled row does not keep a 5 dp
                    // gap from a vip idea.
                    tempLayoutParams.rightMargin = Util.dipToPixel2(getActivity(), 5);
                } else
                {
                    holder.vipIcon.setImageDrawable(null);
                    tempLayoutParams.rightMargin = 0;
                }
                // Likes need both a circle id and a topic id. An empty or null id hides the like
                // arrow and count.
                if (TextUtils.isEmpty(idea.getCycleId()) == false &&
                        TextUtils.isEmpty(idea.getTopicId()) == false)
                {//有圈子和话题时才显示赞数量
                    holder.arrowView.setVisibility(View.VISIBLE);
                    holder.likeCount.setVisibility(View.VISIBLE);
                    //作者标示
                    if (idea.isAuthor)
                    {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams tempLayoutParams2 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // addRule with 0 clears ALIGN_PARENT_RIGHT, so the author icon sits left
                        // of the like arrow instead of at the right edge.
                        tempLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        tempLayoutParams2.addRule(RelativeLayout.LEFT_OF, holder.arrowView.getId());
                    } else
                    {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (idea.liked)
                    {
                        holder.arrowView.setImageResource(R.drawable.up_press);
                    } else
                    {
                        holder.arrowView.setImageResource(R.drawable.up_default);
                    }
                    holder.arrowView.setClickable(true);
                    bindClickListener(holder.arrowView, holder.likeCount, holder.contentText2, idea, position);
                    holder.likeCount.setText(Util.getFormatNum(idea.likeNum));
                    holder.vipIcon.setTag(idea);
                    holder.vipIcon.setOnClickListener(clickListener);
                } else
                {
                    holder.arrowView.setVisibility(View.INVISIBLE);
                    holder.likeCount.setVisibility(View.INVISIBLE);
                    //作者标示
                    if (idea.isAuthor)
                    {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams tempLayoutParams2 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // With no like arrow, the author icon goes back to the right edge.
                        tempLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else
                    {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else
            {
                holder.arrowView.setVisibility(View.INVISIBLE);
                holder.likeCount.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.vipIcon.setVisibility(View.INVISIBLE);
            }
            holder.nickText.setText(idea.getNickName());

            // The formatted remark is preferred; the raw remark is used when it is null.
            holder.contentText.setText(idea.getRemarkFormat() == null ? idea.getRemark() : idea.getRemarkFormat());

            // The divider is hidden only under the last row of a short list. For example, with 10
            // items row 9 hides it; with 20 items every row keeps it. The limit of 15 matches the
            // one used for the end footer.
            holder.container.setVisibility(position == getCount() - 1 && (getCount() < 15) ? View.INVISIBLE
                    : View.VISIBLE);
            bindAvatar(holder, idea);

            holder.nickText.setTag(idea);
            holder.avatar.setTag(idea);
            holder.nickText.setOnClickListener(clickListener);
            holder.avatar.setOnClickListener(clickListener);
            holder.containerGroup.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    showEditDialog(idea, position);
                }
            });

            return convertView;
        }
}

    public class ListLoadListener implements IdeaManager.IdeaCallback
    {
        public ListLoadListener(ListView listView, TextView noDataView, Resources resources,
                                View footerView, boolean isFirstPage)
        {
            listRef = new WeakReference<ListView>(listView);
            hintRef = new WeakReference<TextView>(noDataView);
            resourcesRef = new WeakReference<Resources>(resources);
            footerRef = new WeakReference<View>(footerView);
            this.isFirstPage = isFirstPage;
        }

        private WeakReference<ListView> listRef;

        private WeakReference<TextView> hintRef;

        private WeakReference<Resources> resourcesRef;

        private WeakReference<View> footerRef;

        private boolean isFirstPage;

        private ChapterListListener listener;

        @Override
        public void onResult(boolean isSuccess, ArrayList<IdeaItem> ideas,
                             int pageIndex, int pageSize, boolean isDone)
        {
            // The views are held weakly so a pending load does not keep a closed list alive; if
            // the list, hint or resources are gone, the result is dropped without touching
            // anything.
            if (listRef == null || listRef.get() == null)
                return;
            if (hintRef == null || hintRef.get() == null)
                return;
            if (resourcesRef == null || resourcesRef.get() == null)
                return;
            if (isSuccess)
            {
                IdeaListAdapter adapter = BookBrowserFragment.obtainListItemInfo(BookBrowserFragment.this,
                        listRef.get(), isFirstPage);
                boolean needInit = false;
                // needInit is true only when the adapter was empty before this update, so
                // onDataLoaded fires once, for a first page that fills an empty list, and not on
                // later pages.
                if (adapter != null && ideas != null && ideas.size() > 0)
                {
                    if (adapter.getCount() == 0)
                    {
                        needInit = true;
                    }
                    adapter.updateData(ideas, pageIndex);
                    if (needInit && pageIndex == 1)
                    {
                        listener.onDataLoaded(listRef.get(), ideas);
                    }

                }
                // More pages remain after page 1, so the list and footer are wired for further
                // loading.
                if (!isDone && pageIndex == 1)
                {
                    BookBrowserFragment.handleListViewClick(BookBrowserFragment.this, listRef.get(),
                            footerRef.get());
                }
                // No pages remain, so the scroll listener is dropped and the downloading flag is
                // set to true, the same value used after a failure.
                if (isDone)
                {
                    BookBrowserFragment.setDownloading(BookBrowserFragment.this, true);
                    listRef.get().setOnScrollListener(null);
                    // Lists of 15 or more items keep the footer and show the end text; shorter
                    // lists drop the footer.
                    if (adapter.getCount() >= 15)
                    {
                        BookBrowserFragment.showFooterFailure(BookBrowserFragment.this, listRef.get(),
                                footerRef.get(), APP.getResources()
                                        .getString(R.string.idea_loading_end));
                    } else
                    {
                        if (listRef.get().getFooterViewsCount() > 0)
                        {
                            try
                            {
                                listRef.get().removeFooterView(footerRef.get());
                            } catch (Throwable t)
                            {
                                if (footerRef.get() != null)
                                {
                                    footerRef.get().setVisibility(View.GONE);
                                }

                            }
                        }
                    }
                } else
                {
                    BookBrowserFragment.setDownloading(BookBrowserFragment.this, false);
                }
                // The empty-list text shows only when nothing is on screen at all: no new ideas,
                // first page and an empty adapter.
                if ((ideas == null || ideas.size() == 0) && pageIndex <= 1 && adapter.getCount() == 0)
                {
                    listRef.get().setVisibility(View.INVISIBLE);
                    hintRef.get().setText(
                            resourcesRef.get().getString(
                                    R.string.idea_delete_all));
                } else
                {
                    hintRef.get().setText("");
                }
                hintRef.get().setEnabled(false);
            } else
            {
                BookBrowserFragment.setDownloading(BookBrowserFragment.this, true);
                // The footer listener is bound only when the list still has a footer.
                if (listRef.get().getFooterViewsCount() > 0)
                    BookBrowserFragment.bindFooterListener(BookBrowserFragment.this,
                            listRef.get(), footerRef.get(), listener);
                // A failed later page leaves the hint alone. A failed first page shows the error
                // only if the list is still empty. The hint is enabled only in that case.
                if (pageIndex <= 1)
                {

                    if (listRef.get().getAdapter().getCount() > 0)
                    {
                        hintRef.get().setEnabled(false);
                        hintRef.get().setText("");
                    } else
                    {
                        hintRef.get().setEnabled(true);
                        hintRef.get().setText(
                                resourcesRef.get().getString(R.string.idea_loading_error));
                    }
                }
            }
        }

        public void setUpdateListener(ChapterListListener listener)
        {
            this.listener = listener;
        }
    }

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY)
        {
            // The first event can be null when the detector never saw the down event. Gestures go
            // to the engine only once a book is open.
            if (e1 == null || e2 == null || layoutCore == null
                    || !layoutCore.isBookOpened())
            {
                return false;
            }

            // The engine gets the gesture first; the default handling runs only if it does not
            // consume it.
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(),
                    (int) e2.getX(), (int) e2.getY(), velocityX, velocityY))
            {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if (e == null)
                return;

            if (layoutCore != null && layoutCore.isBookOpened())
            {
                if (layoutCore.onLongPress((int) e.getX(), (int) e.getY()))
                {
                    return;
                }
                // The default long press runs only when a book is open and the engine did not take
                // the event.
                super.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2,
                                float distanceX, float distanceY)
        {

            if (e1 == null || e2 == null || layoutCore == null
                    || !layoutCore.isBookOpened())
            {
                return false;
            }
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(),
                    (int) e2.getX(), (int) e2.getY(), distanceX, distanceY))
            {
                return true;
            }
            // A vertical drag the engine does not take pulls the page for the bookmark ribbon.
            if (chapPackHelper != null && Math.abs(distanceY) > Math.abs(distanceX))
            {
                chapPackHelper.onScroll(distanceY > 0, (int) -distanceY, e1.getY());
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (e == null)
            {
                return false;
            }
            if (layoutCore != null && layoutCore.isBookOpened())
            {
                if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY()))
                {
                    return true;
                }
                return super.onSingleTapUp(e);
            }
            return false;
        }
    }

    public class FragmentGestureDetector extends GestureDetector
    {
        public FragmentGestureDetector(OnGestureListener listener)
        {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event == null)
            {
                return false;
            }
            // A showing guide takes the whole touch: it is dismissed and the event goes no
            // further.
            if (BookBrowserFragment.getGuideHelper(BookBrowserFragment.this) != null
                    && BookBrowserFragment.getGuideHelper(BookBrowserFragment.this).isGuideShowing())
            {
                BookBrowserFragment.getGuideHelper(BookBrowserFragment.this).dismissGuide();
                return true;
            }
            int action = Util.getJNIMotionEventAction(event);
            int eventX = (int) event.getX();
            int eventY = (int) event.getY();
            int startX;
            int startY;
            // From API 14 on, startX and startY add the offsets from measureViewHeight for
            // bookView. Below that they equal the event coordinates.
            if (Build.VERSION.SDK_INT >= 14)
            {
                startX = (int) (eventX + getViewOffset(bookView, true));
                startY = (int) (eventY + getViewOffset(bookView, false));
            } else
            {
                startX = eventX;
                startY = eventY;
            }

            if (layoutCore != null && layoutCore.isBookOpened())
            {
                // The order matters. The engine may consume the touch before the detector sees it.
                // The after hook runs only when neither the engine nor the detector consumed it.
                if (layoutCore.onTouchEventBeforeGST(eventX, eventY,
                        startX, startY, action))
                {
                    return true;
                }

                boolean isFinish = false;
                try
                {
                    isFinish = super.onTouchEvent(event);
                } catch (Exception e)
                {
                    LOG.e(e);
                }
                // The release settles a pulled page: it toggles the bookmark or snaps back.
                if (action == com.torbedor.iReader.JNI.ui.JNIEnum.TouchAction.TouchAction_Up.ordinal() && chapPackHelper != null
                        && bookView.getTranslationY() != 0.0f)
                {
                    chapPackHelper.onSettle(0);
                }
                if (isFinish)
                {
                    return true;
                }
                layoutCore.onTouchEventAfterGST(eventX, eventY, startX,
                        startY, action);
            }
            // Touches are never consumed while no book is open.
            return false;
        }
    }

    /**
     * Runs once the core and its main view exist: the read settings and the highlighter are
     * bound to it.
     */
    private void onCoreCreated() {
        applyReadConfig();
        initHighlighter();
    }

    private void prepareOnStart() {
        initLayoutCore();
    }

    /**
     * Opens the book in the core when it is not open yet (the core's opened event, 90004, then
     * lays out the read position); a book the core could not open ends the reader with the
     * core's fail reason.
     */
    private void restoreOnStart() {
        if (book == null || layoutCore == null) {
            return;
        }
        boolean wasOpened = book.isBookOpened();
        openBookCore();
        if (!wasOpened && !book.isBookOpened()) {
            showOpenError(this, book.getOpenFailReason(), null, "restoreOnStart -- openBook");
        }
    }

    private void releaseOnStop() {
        stopAutoScroll();
        if (layoutCore != null) {
            layoutCore.exitHighlight();
        }
    }

    public static void showOpenError(BookBrowserFragment fragment, int failCode, String failMsg, String statusCode) {
        fragment.setOpenFailResult(failCode, failMsg, statusCode);
        fragment.finish();
    }

    public static int getDisplayWidth(BookBrowserFragment fragment) {
        return fragment.viewWidth;
    }

    public static int getDisplayHeight(BookBrowserFragment fragment) {
        return fragment.viewHeight;
    }

    public static int accessSurfaceWidth(BookBrowserFragment fragment) {
        return fragment.viewWidth;
    }

    public static int accessSurfaceHeight(BookBrowserFragment fragment) {
        return fragment.viewHeight;
    }

    public static void accessSetSurfaceWidth(BookBrowserFragment fragment, int width) {
        fragment.viewWidth = width;
    }

    public static void accessSetSurfaceHeight(BookBrowserFragment fragment, int height) {
        fragment.viewHeight = height;
    }

    public static void accessSetSurfaceReady(BookBrowserFragment fragment, boolean ready) {
        fragment.isReady = ready;
    }

    public static void accessSetSurfaceChanged(BookBrowserFragment fragment, boolean changed) {
        fragment.surfaceChanged = changed;
    }

    public static void accessUpdateLayoutSize(BookBrowserFragment fragment) {
        fragment.applyReadConfig();
    }

    public static void accessRelayout(BookBrowserFragment fragment) {
        fragment.layoutCore.applyConfigChange();
    }

    // Accessors the nested listeners use.
    public static WindowControl getControl2(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getWindowControl6(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getWindowControl8(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getWindowControl11(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getKeyControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getKeyWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getMenuControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getMenuShowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getPageControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getTimeControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getToolbarControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getTtsControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getChapterControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getControl5(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getExitControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getExitWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getPopupControl2(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getDialogControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getReaderControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getModeControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getModeWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getMenuControl2(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getControl3(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getShowingWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getResetWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getMenuWindowControl2(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static UserBookInfo getBookFeeInfo(BookBrowserFragment fragment) {
        return fragment.gestureHandler;
    }

    public static ReadMarkController getChapPackHelper(BookBrowserFragment fragment) {
        return fragment.chapPackHelper;
    }

    public static ReadDurationEvent getPopupHelper(BookBrowserFragment fragment) {
        return fragment.chapterCache;
    }

    public static void setDialogShown(BookBrowserFragment fragment, boolean value) {
        fragment.dialogShown = value;
    }

    public static void setDrmChecking(BookBrowserFragment fragment, boolean value) {
        fragment.isDrmChecking = value;
    }

    public static void setWebEntryShown(BookBrowserFragment fragment, boolean value) {
        fragment.mIsWebEntryEnabled = value;
    }

    public static void hideIdeaDialog(BookBrowserFragment fragment) {
        if (fragment.ideaDialog != null && fragment.ideaDialog.isShowing()) {
            fragment.ideaDialog.dismiss();
        }
    }

    /** Shares the selected text; with a note on it, the share carries the note (idea type 2). */
    public static void shareHighlight(BookBrowserFragment fragment) {
        BookHighLight selected = fragment.highLight;
        String quote = selected != null ? selected.summary : fragment.layoutCore.getHighlightContent(-1, 0);
        String comment = selected != null ? selected.remark : "";
        fragment.shareNote(quote, comment, TextUtils.isEmpty(comment) ? 1 : 2);
    }

    public static BookBrowserPresenter getReaderPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static BookBrowserPresenter getPresenter3(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static BookBrowserPresenter getFragmentPresenter2(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static Activity_BookBrowser_TXT getBrowserActivity(BookBrowserFragment fragment) {
        return fragment.activity;
    }

    public static Activity_BookBrowser_TXT getHostActivity(BookBrowserFragment fragment) {
        return fragment.activity;
    }

    public static boolean isOnlineBook(BookBrowserFragment fragment) {
        return fragment.isOnlineBook;
    }

    public static String getWebUrl(BookBrowserFragment fragment) {
        return fragment.webUrl;
    }

    public static boolean isAutoReadShown(BookBrowserFragment fragment) {
        return fragment.autoReadShown;
    }

    public static boolean isNightEnabled(BookBrowserFragment fragment) {
        return fragment.isNightMode;
    }

    public static boolean isNightModeOn(BookBrowserFragment fragment) {
        return fragment.isNightMode;
    }

    public static int getPendingChapterIndex(BookBrowserFragment fragment) {
        return fragment.pendingChapterIndex;
    }

    public static String getBookIdField(BookBrowserFragment fragment) {
        return fragment.bookIdValue;
    }

    public static void setWebUrl(BookBrowserFragment fragment, String value) {
        fragment.webUrl = value;
    }

    public static void setAutoReadShown(BookBrowserFragment fragment, boolean value) {
        fragment.autoReadShown = value;
    }

    public static void setNightEnabled(BookBrowserFragment fragment, boolean value) {
        fragment.isNightMode = value;
    }

    public static void setYejianTheme(BookBrowserFragment fragment, boolean value) {
        fragment.isNightMode = value;
    }

    public static void setBrightnessChanged(BookBrowserFragment fragment, boolean value) {
        fragment.mIsBrightnessChanged = value;
    }

    public static void setWebEntryEnabled(BookBrowserFragment fragment, boolean value) {
        fragment.mIsWebEntryEnabled = value;
    }

    public static boolean checkActivityAlive(BookBrowserFragment fragment) {
        return fragment.isActivityAlive();
    }

    private void clearHighlightSelection() {
        if (layoutCore != null) {
            layoutCore.exitHighlight();
        }
    }

    private void refreshPage() {
        if (layoutCore != null) {
            layoutCore.onRefreshPage(false);
        }
    }

    public static MotionEvent getGalleryDownEvent(BookBrowserFragment fragment) {
        return fragment.downEvent;
    }

    public static void setGalleryDownEvent(BookBrowserFragment fragment, MotionEvent event) {
        fragment.downEvent = event;
    }

    public static void showFooterFailure(BookBrowserFragment fragment, ListView listView, View footerView, String msg) {
        fragment.showFooterLoadFail(listView, footerView, msg);
    }

    public static void bindFooterListener(BookBrowserFragment fragment, ListView listView, View footerView, ChapterListListener listener) {
        fragment.showListFooterFail(listView, footerView, listener);
    }
}
