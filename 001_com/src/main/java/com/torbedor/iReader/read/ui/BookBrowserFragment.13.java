package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.english.EnglishHelper;
import com.torbedor.iReader.guide.ReadGuide;
import com.torbedor.iReader.online.ui.ActivityDictOnline;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ReadLayout;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowEnglishSentence;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.read.edu.R;
import app.core.BookNotes;
import app.core.CustomStyle;
import app.core.EnglishWord;
import app.core.EnglishWordManager;
import app.core.KeyRecord;
import app.core.SlideConfigManager;
import app.core.TtsLogUtil;
import app.core.WordBean;
import app.core.WordDatabase;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    private boolean hasPendingState;
    private boolean autoPageTurnFlag;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    private TtsController ttsController;
    private GestureDetector gestureDetector;
    private PluginDict dictPlugin;
    public BookView bookView;
    private BookVideoPlayer videoPlayer;
    private BookImagePopup imagePopup;
    private Activity_BookBrowser_TXT activity;
    private BookAudioView audioView;
    private ViewHighLight viewHighLight;
    private Rect clipRect;
    private AbsWindow popupWindow;
    private BookHighLight highLight;
    public BaseBook book;
    private ReadGuide guideHelper;
    private String bookKey;
    private float brightnessValue;
    private BookNotes mainMenu;
    private float downY;
    private String bookFilePath;
    /**
     * -1 until the view has been measured.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    private Time time = new Time();

    public MotionEvent touchEvent = null;

    private KeyRecord gestureHelper = new KeyRecord();

    private boolean touchEnabled = true;

    public class ExtraKeys {
        public final static String KEY_BEFORE_CLOSE = "before_close";
        public final static String KEY_CALLBACK = "callback";
        public final static String KEY_DATA = "data";
        public final static String KEY_LOCATION = "location";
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
            boolean ret = layoutCore.onKey(code, action);

            return ret;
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
        // Types 102 and 104 are English marks and resolve through highlightIndexMap. Every other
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
        EnglishWord word;
        // Type 104 indexes the word list and 102 the phrase list. The id must be a key of
        // highlightIndexMap.
        if (type == 104) {
            word = EnglishWordManager.getInstance().getWordByIndex(EnglishHelper.highlightIndexMap.get(id).intValue());
        } else {
            word = EnglishWordManager.getInstance().getPhraseByIndex(EnglishHelper.highlightIndexMap.get(id).intValue());
        }
        if (word == null) {
            clearHighlightSelection();
            return;
        }
        String originWord = word.getOriginWord();
        WordBean meaning = EnglishHelper.getCachedWord(originWord);
        // A cached entry with no meanings counts as a miss and is looked up again. Whatever the
        // database returns, or an empty placeholder, replaces the cache entry.
        if (meaning == null || meaning.meaningCount <= 0) {
            meaning = WordDatabase.getInstance().query(originWord);
            if (meaning == null) {
                meaning = EnglishHelper.createEmptyWord(originWord);
            }
            EnglishHelper.cacheWord(originWord, meaning);
        }
        // clipRect anchors the popup. Without it nothing is shown and the selection is cleared,
        // and the word is not logged.
        if (clipRect != null) {
            TwoPointF points = new TwoPointF();
            points.mPoint1 = new PointF(clipRect.left, clipRect.top);
            points.mPoint2 = new PointF(clipRect.right, clipRect.bottom);
            showWordWindow(points, word, meaning, type);
            TtsLogUtil.logWord(word.wordKey);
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
                setPopupWindow(BookBrowserFragment.this, null);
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
                    refreshReadView();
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
        ReadStyle readStyle = ReadStyle.getStyle(ConfigMgr.getInstance().getReadConfig().mUseStyle);
        ReadLayout readLayout = ReadLayout.getLayout(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);
        // Current values use the same scales as the listener, rounded with rint, e.g. padding 0.25
        // gives 25 and line space 1.2 gives 12. The maxima below are truncated by the int cast
        // instead.
        int paddingTB = (int) Math.rint(readLayout.paddingTB * 100.0F);
        int paddingLR = (int) Math.rint(readLayout.paddingLR * 100.0F);
        int lineSpace = (int) Math.rint(readStyle.lineSpace * 10.0F);
        int sectSpace = (int) Math.rint(readStyle.sectSpace * 10.0F);
        window.setLRDistance((int) (ReadLayout.maxPaddingLR * 100.0F), 0, 1, paddingLR);
        window.setUDDistance((int) (ReadLayout.maxPaddingTB * 100.0F), 0, 1, paddingTB);
        window.setLineDistance((int) (ReadStyle.maxLineSpace * 10.0F), 0, 1, lineSpace);
        window.setDuanDistance((int) (ReadStyle.maxSectSpace * 10.0F), 0, 1, sectSpace);
        window.setInited(true);
    }

    // Accessors used by nested and anonymous classes.

    public static void callRefreshReadState(BookBrowserFragment fragment) {
        fragment.refreshReadState();
    }

    public static void callResetAutoPage(BookBrowserFragment fragment) {
        fragment.resetAutoPage();
    }

    /**
     * Returns the value so the call can be used inside an expression.
     */
    public static boolean setTouchEnabled(BookBrowserFragment fragment, boolean enabled) {
        fragment.touchEnabled = enabled;
        return enabled;
    }

    public static ReadGuide getGuideHelper(BookBrowserFragment fragment) {
        return fragment.guideHelper;
    }

    public static WindowControl getFragmentWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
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

        final WindowEnglishSentence theMenu = new WindowEnglishSentence(getActivity().getApplicationContext(), mTp, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0, bookID, bookName, (int) ARROW_OFFSET, (int) top,
                (int) maxMenuWidth, (int) ARROW_HEIGHT, 2);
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
                    getHighlighter(BookBrowserFragment.this).clearPicture();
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
        theMenu.setParams((int) ARROW_OFFSET, (int) top, (int) maxMenuWidth, ARROW_HEIGHT, mTp, WidthPixels,
                HeightPixels, 2, diff, marginH);
    }

    public static void callSetFullScreen(BookBrowserFragment fragment, boolean fullScreen) {
        fragment.setFullScreen(fullScreen);
    }

    public static void callHideMenuWindows(BookBrowserFragment fragment) {
        fragment.hideMenuWindows();
    }

    public static BookImagePopup setImagePopup(BookBrowserFragment fragment, BookImagePopup popup) {
        fragment.imagePopup = popup;
        return popup;
    }

    public static float callGetViewOffset(BookBrowserFragment fragment, View view, boolean flag) {
        return fragment.getViewOffset(view, flag);
    }

    public static boolean callIsMenuShowing(BookBrowserFragment fragment) {
        return fragment.isMenuShowing();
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

}
