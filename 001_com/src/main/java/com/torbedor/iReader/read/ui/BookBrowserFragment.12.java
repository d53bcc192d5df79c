package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.chap.ChapterExpandAdapter;
import com.torbedor.iReader.read.ui.chap.ChapterListPanel;
import com.torbedor.iReader.read.ui.chap.ChapterSelection;
import com.torbedor.iReader.read.ui.chap.MarkAdapter;
import com.torbedor.iReader.read.ui.chap.NotesAdapter;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.read.edu.R;
import com.torbedor.report.ReportManager;
import com.torbedor.report.collector.ReportCollector;
import com.torbedor.report.report.ReportEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import app.core.AutoOrderFeeManager;
import app.core.ChapterListItem;
import app.core.ItemClickListener;
import app.core.KeyRecord;
import app.core.MultiTouchHandler;
import app.core.StringUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    public ReadBook book;
    public ConfigChanger configChanger;
    private View contentView;
    public LayoutCore layoutCore;
    public BookView bookView;

    public String bookPath;
    private String bookKey;
    private boolean chapterLoaded;

    public MotionEvent touchEvent = null;
    private Activity_BookBrowser_TXT activity;
    private GuideHelper guideHelper;
    private WindowWebView webWindow;
    private boolean isBookOpen;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private IdeaManager ideaManager;
    private HighLighter highLighter;
    private CommonWindow commonWindow;
    private boolean isHighlightShown = false;
    private ChapterListPanel chapPackController;
    private boolean bookLoading;
    private boolean isAudioPlaying;

    private int[] margins = new int[]{0, 0, 0, 0};
    private int infobarExtraHeight = Util.dipToPixel2(6);
    private KeyRecord gestureHelper = new KeyRecord();

    private boolean isReady;
    private boolean autoReadShown;
    private GestureDetector gestureDetector;
    private Calendar calendar;
    private boolean autoPageTurnFlag;
    private String bookId;
    private boolean isOnlineBook;
    private PluginDict dictPlugin;
    private MultiTouchHandler gestureHandler;
    private CountDownTimer countDownTimer;
    private boolean batchOrderPending;
    private MagazinePanel bookShelfTask;
    private ConfigChangeObserver chapterListener;
    private BookImagePopup activeWindow;
    private String bookId2;
    private boolean isLocalBook;

    /**
     * Holds the fragment weakly so the idea manager's listener list does not keep a destroyed
     * fragment alive.
     */
    public static class ConfigChangeObserver implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeasChanged(boolean hasMore, ArrayList<Integer> chapterIndices) {
            // Relayout and repaint happen only when the changed chapters include the one being
            // read.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null
                    && chapterIndices.contains(BookBrowserFragment.getChapterIndex(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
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
                ReportCollector.getInstance().enqueueUpload(params);
            } else {
                ReportManager.report(ReportEvent.OPEN_BOOK, params);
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

    public static WindowControl getReaderWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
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
                    // Masking with 255 (ACTION_MASK) drops the pointer index, so 0 is DOWN, 1 UP,
                    // 3 CANCEL, 4 OUTSIDE, 5 POINTER_DOWN and 6 POINTER_UP. A new DOWN closes any
                    // open menu first.
                    int action = event.getAction() & 255;
                    if (action == 0 && BookBrowserFragment.getOperateHelper(BookBrowserFragment.this) != null) {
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
                            if (action == 3 || action == 0 || action == 1 || action == 6) {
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
                        // same event turned into ACTION_CANCEL (3) so any single-finger gesture it
                        // was tracking is dropped. Copies are then kept with ACTION_POINTER_DOWN
                        // (5) so the multi-touch handler or pinch view can be fed the start of the
                        // gesture before the next event.
                        if (action == 5 && pointerCount == 2 && BookBrowserFragment.this.layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1))) {
                            if (action == 5) {
                                event.setAction(3);
                                BookBrowserFragment.getGestureDetector(BookBrowserFragment.this).onTouchEvent(event);
                            }

                            BookBrowserFragment.setLastMotionEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                            BookBrowserFragment.getDownEvent(BookBrowserFragment.this).setAction(5);
                            BookBrowserFragment.this.touchEvent = MotionEvent.obtain(event);
                            BookBrowserFragment.this.touchEvent.setAction(5);
                            return true;
                        }
                    }

                    if (pointerCount == 1) {
                        // A single pointer goes to the gallery when it lands inside the gallery
                        // rect, or when it is not a DOWN while a book is loading. If the gallery
                        // does not consume it, the event still reaches the detector.
                        if (BookBrowserFragment.getGalleryManager(BookBrowserFragment.this) != null && (event.getAction() != 0 && BookBrowserFragment.isLoadingBook(BookBrowserFragment.this) || BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).isTouchInsideRect(event))) {
                            if (BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this) != null) {
                                BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).forwardTouchEvent(BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this));
                                BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this).recycle();
                                BookBrowserFragment.setGalleryDownEvent(BookBrowserFragment.this, null);
                            }

                            boolean result = BookBrowserFragment.getGalleryManager(BookBrowserFragment.this).forwardTouchEvent(event);
                            if (result) {
                                // The gallery stays marked as touching until it sees UP, CANCEL or
                                // OUTSIDE.
                                BookBrowserFragment.setGalleryTouching(BookBrowserFragment.this, event.getAction() != 3 && event.getAction() != 1 && event.getAction() != 4);
                                return result;
                            }
                        } else {
                            BookBrowserFragment.setGalleryTouching(BookBrowserFragment.this, false);
                        }

                        // Every single-pointer DOWN is copied so it can be forwarded to the
                        // gallery ahead of later events of the same gesture.
                        if (action == 0 && pointerCount == 1) {
                            BookBrowserFragment.setGalleryDownEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                            BookBrowserFragment.getGalleryDownEvent(BookBrowserFragment.this).setAction(0);
                        }
                    }

                    // While gestures are blocked the detector never sees the event and the touch
                    // is reported unhandled.
                    return !BookBrowserFragment.isGestureBlocked(BookBrowserFragment.this) ? BookBrowserFragment.getGestureDetector(BookBrowserFragment.this).onTouchEvent(event) : false;
                }
            });
        }
    }

    private final void updateDisplaySize(int width, int height) {
        this.applyDisplaySize(width, height, false);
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
                if (BookBrowserFragment.canShowTts(BookBrowserFragment.this)) {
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
                    if (viewHolder instanceof ChapterSelection) {
                        ChapterItem chapterItem = (ChapterItem) item;
                        BookBrowserFragment.this.layoutCore.onGotoChap(chapterItem.getId());
                        AutoOrderFeeManager.getInstance().setPk("CLI_bkmu0901", "chapList");
                    } else if (viewHolder instanceof MarkAdapter) {
                        BookMark mark = (BookMark) item;
                        BookBrowserFragment.this.layoutCore.onGotoPosition(mark.mPositon);
                    } else if (viewHolder instanceof NotesAdapter) {
                        if (item instanceof BookHighLight) {
                            BookHighLight highlight = (BookHighLight) item;
                            BookBrowserFragment.this.layoutCore.onGotoPosition(highlight.positionS);
                        } else {
                            IdeaBean idea = (IdeaBean) item;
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
                if (BookBrowserFragment.getChapterList(BookBrowserFragment.this) != null && !(viewHolder instanceof ChapterSelection)) {
                    if (viewHolder instanceof MarkAdapter) {
                        BookBrowserFragment.getChapterList(BookBrowserFragment.this).showMarkMenu(BookBrowserFragment.this.getActivity(), item);
                    } else if (viewHolder instanceof NotesAdapter) {
                        BookBrowserFragment.getChapterList(BookBrowserFragment.this).showNoteMenu(BookBrowserFragment.this.getActivity(), item, position);
                    }
                }
            }
        });
        // Sizes are 0 when contentView has not been created.
        chapPackController.showChapWindow(mControl, book, layoutCore, configChanger.getRenderConfig(), contentView == null ? 0 : contentView.getWidth(), contentView == null ? 0 : contentView.getHeight(), isBookInvalid());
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
}
