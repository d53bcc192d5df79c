package com.torbedor.iReader.bookshelf.ui;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailView;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.softUpdate.UpdateManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.voice.VoicePlayEntry;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.ui.widget.VoiceSearchWidget;
import com.torbedor.read.edu.R;
import java.util.ArrayList;
import app.core.DisplayStateCallback;
import app.core.IShelfView;
import app.core.PlayerListenerAdapter;
import app.core.Refreshable2;
import app.core.ShelfSettings;

/**
 * Bookshelf screen. It builds its views in code, follows the voice player, and switches between
 * normal, edit and drag modes and a folder pager.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements IShelfView {
    private static final Object LOCK  = new Object();

    /**
     * Refreshes the cached shelf entry of a book when playback state changes, an error occurs or
     * playback is cancelled.
     */
    public class VoicePlayerListener extends PlayerListenerAdapter{
        @Override
        public void onPlayerStateChanged(ChapterBean bookBean, String playerName, int state) {
            super.onPlayerStateChanged(bookBean, playerName, state);
            if (bookBean == null){
                return;
            }
            // The second argument is true only for state 3. States 0 and 4 first refresh with
            // false, and then the refresh below runs as well.
            if (state == 0 || state == 4){
                refreshShelfCache(bookBean.mBookId, false);
            }
            refreshShelfCache(bookBean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int what, int extra, Exception e) {
            super.onMediaError(what, extra, e);
            refreshShelfCache(what, false);
        }

        @Override
        public void cancel(int bookId, int result) {
            super.cancel(bookId, result);
            refreshShelfCache(bookId, false);
        }
    }

    public enum AnimationMode {
        NONE, Animation
    }

    public ShelfMode shelfMode = ShelfMode.Normal;

    private boolean animating2 = false;
    private boolean isMoving = false;

    private FrameLayout rootLayout;
    private OpenBookView openBookView;

    private View coverView;
    private View searchBar;
    private View editBar;
    private View headerView;

    private int gridPaddingTop;
    private TextView manageText;
    private TextView readingTimeText;
    private ViewGridBookShelf bookGrid;

    private ViewShelfHeadParent shelfHeadParent;
    private DisplayStateCallback bookMenuHelper;
    private PlayTrendsView playTrendsView;
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag,
    }

    private BookShelfMenuHelper menuHelper;

    private String currentClassName; // 当前展开class名的name

    private BookshelfMorePopup bookDialog;

    private TextView classNameText; // 分组名文本
    private TextView bottomLabel;
    private BookShelfFrameLayout shelfFrame; // 分组浏览布局

    private FolderViewPager folderPager; // 分组页布局

    public FolderPagerAdapter folderPagerAdapter;

    /**
     * Detaches from the book city window and drops the reference before reloading, so the window
     * no longer calls back into this fragment.
     */
    private Refreshable2 recycleListener = new Refreshable2() {
        @Override
        public void onRecycled() {
            if (bookCityWindow != null) {
                bookCityWindow.setIRecyleBkWDCListener(null);
                bookCityWindow = null;
            }
            reloadShelf();
        }
    };

    private ArrayList<String> folderNames; // 分组名数组

    private RelativeLayout bottomHostLayout;
    private RelativeLayout contentContainer;

    private LinearLayout bottomBar;

    private BookCityWindow bookCityWindow;

    private View blankView;

    private View bgView;// 文件夹背景

    private View bottomShadow;
    private View footerLine;
    private View navBarView;
    private View editBarAnchorView;
    private ImageView searchIcon, blurImage, backButton;
    private FrameLayout navBarContainer;

    private DigestLayout digestLayout;

    private int editBarHeight;
    private int editBarHeight2;
    private int signLayoutHeight;
    private int navBarHeight;

    private SignManager signManager;

    private VoiceSearchWidget voiceSearchView;

    private VoicePlayerListener voicePlayerListener;

    private BookDetailView bookDetailCallback = null;
    private Dialog loadingDialog = null;

    private TitleBar titleBar;
    private boolean hasPendingRefresh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The edit manager is shared, so a new view starts in Normal mode with no selection left
        // over.
        BookshelfEditManager.getInstance().clear();
        BookshelfEditManager.getInstance().setShelfMode(ShelfMode.Normal);
        rootLayout = new FrameLayout(getActivity());
        rootLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        shelfHeadParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams shelfHeadParentLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shelfHeadParent.setLayoutParams(shelfHeadParentLp);

        shelfHeadParent.setHeadChangedListener(headChangedListener);
        shelfHeadParent.initParams(getActivity());

        initGridView();

        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        // Reads the same dimension as editBarHeight, but the status bar height is only added to
        // editBarHeight, so this keeps the plain bar height.
        editBarHeight2 = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        signLayoutHeight = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);
        ViewHeadLayout mHeadLayout = new ViewHeadLayout(getActivity());
        // Height is sign layout + edit bar + default top padding, e.g. 100 + 48 + 8 = 156 px.
        // editBarHeight has no status bar offset yet at this point.
        FrameLayout.LayoutParams headLayoutLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, signLayoutHeight + editBarHeight + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding));
        mHeadLayout.setLayoutParams(headLayoutLp);
        shelfHeadParent.addView(mHeadLayout, headLayoutLp);
        shelfHeadParent.setViewHeadLayout(mHeadLayout);
        shelfHeadParent.setmGridBookShelf(bookGrid);

        contentContainer = new RelativeLayout(getActivity());
        int topMargin = 0;
        // In immersive mode the content starts under the status bar, so every top offset below is
        // pushed down by its height.
        if (getIsImmersive()) {
            topMargin = Util.getStatusBarHeight();
        }
        int searchIconWidth = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_avater_width);
        int searchIconHeight = BookImageView.LEFT_PADDING;
        int searchIconPaddingRight = getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding);
        float searchIconMargin = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_icon_margin);
        float searchIconPadding = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_icon_padding);
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.actionbar_bookshelf_cloud);
        backButton.setVisibility(View.GONE);

        blurImage = new ImageView(getActivity());
        blurImage.setId(R.id.actionbar_bookshelf_scan);
        blurImage.setVisibility(View.GONE);

        searchIcon = new ImageView(getActivity());
        searchIcon.setId(R.id.actionbar_bookshelf_search);
        searchIcon.setVisibility(View.GONE);

        FragmentActivity activity = getActivity();
        // Returns no view when the fragment has no activity; the views built above are then
        // dropped.
        if (activity == null) return null;
        View mCoverView = LayoutInflater.from(activity).inflate(R.layout.bookshelf_title_bar, null);

        // Keeps the title bar content below the status bar when immersive.
        if (topMargin > 0) {
            mCoverView.setPadding(mCoverView.getPaddingLeft(), mCoverView.getPaddingTop() + topMargin, mCoverView.getPaddingRight(), mCoverView.getPaddingBottom());
        }

        coverView = mCoverView.findViewById(R.id.bookshelf_title_content);
        searchBar = mCoverView.findViewById(R.id.bookshelf_search_bar);
        editBar = mCoverView.findViewById(R.id.bookshelf_scan_icon);
        headerView = mCoverView.findViewById(R.id.bookshelf_more_container);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap that comes too soon after the last one is ignored.
                if (Util.inQuickClick()) {
                    return;
                }
                BookShelfFragment.this.openSearch();
                PluginRely.bdOnEvent(getActivity(), "1CCF6C_DT5NXDVjT7", "书架-搜索", 1, null);
            }
        });
        editBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                BookShelfFragment.this.clearSelectionState();
            }
        });
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) return;
                dismissFolderView();
            }
        });


        playTrendsView = new PlayTrendsView(getActivity());
        if(DeviceInfor.isTabletDevice()){
            playTrendsView.setViewBig();
        }else {
            playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                    getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                    getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        }
        playTrendsView.setApplyTheme(false);
        // Paired with VoicePlayEntry.removeView in onDestroyView; each created view is registered
        // once.
        VoicePlayEntry.addView(playTrendsView);
        LinearLayout rootTitleBar = (LinearLayout) this.coverView;
        // Inserts the trend view just before headerView, so it sits left of it in the title bar.
        // The cast requires bookshelf_title_content to be a LinearLayout.
        int sort_more_index = rootTitleBar.indexOfChild(headerView);
        int voice_trend_width = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_sort_size);
        int theme_title_padding = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_item_gap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(voice_trend_width, voice_trend_width);
        lp.setMarginEnd(theme_title_padding);
        rootTitleBar.addView(playTrendsView, sort_more_index, lp);

        contentContainer.addView(mCoverView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // From here on editBarHeight includes the status bar height, and the content container
        // height, the nav bar top margin and the anchor top margin all use it. For example, a 48
        // px bar with a 24 px status bar gives 72 px. The head layout above was sized before this
        // step, so it does not include the status bar.
        editBarHeight = editBarHeight + topMargin;
        bookGrid.setPaddingTop(bookGrid.getViewGridOffsetTop() + topMargin);
        FrameLayout.LayoutParams sharedTaskLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight);

        rootLayout.addView(contentContainer, sharedTaskLayoutParams);

        ThemeUtil.setViewBackground(contentContainer);

        navBarView = LayoutInflater.from(activity).inflate(R.layout.layout_shelf_nav_bar, null);

        this.manageText = navBarView.findViewById(R.id.tv_manage);
        readingTimeText = navBarView.findViewById(R.id.tv_reading_time);

        navBarHeight = Util.dipToPixel2(activity, 36);
        FrameLayout.LayoutParams navBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navBarHeight);
        // Places the nav bar directly below the title area.
        navBarLayoutParams.topMargin = editBarHeight;

        navBarContainer = new FrameLayout(activity);
        // Keeps the nav bar view drawing inside its container.
        navBarContainer.setClipChildren(true);
        navBarContainer.setClipToPadding(true);
        navBarContainer.setLayoutParams(navBarLayoutParams);

        FrameLayout.LayoutParams navBarViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navBarHeight);
        navBarContainer.addView(navBarView, navBarViewLayoutParams);
        rootLayout.addView(navBarContainer);

        manageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                // Manage only switches from Normal to Edit_Normal; taps in the other modes are
                // ignored.
                if (shelfMode == ShelfMode.Normal) {
                    setShelfModeFromOutside(ShelfMode.Edit_Normal);
                    resetShelfState();
                }
            }
        });

        // Must run after the padding change above, so the saved value already contains the status
        // bar offset.
        gridPaddingTop = bookGrid.getPaddingTop();
        resetGridAfterDrag();

        editBarAnchorView = new View(APP.getAppContext());
        editBarAnchorView.setAlpha(0);
        editBarAnchorView.setBackgroundResource(R.color.transparent);
        FrameLayout.LayoutParams bottomShadowLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height));
        // The invisible anchor sits right below the title area and nav bar.
        bottomShadowLayoutParams.topMargin = editBarHeight + navBarHeight;
        rootLayout.addView(editBarAnchorView, bottomShadowLayoutParams);

        digestLayout = (DigestLayout) shelfHeadParent.findViewById(R.id.bookshelf_sign);

        digestLayout.refresh();


        digestLayout.setViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) return;
                onShelfHeaderClick(v);
            }
        });
        updateShelfDecoration();

        registerForContextMenu(bookGrid);

        showShelfTipsIfNeeded();

        // Marked as shown every time the view is created.
        ShelfSettings.setGuideShown(true);
        // With the digest showing in Normal mode, the grid scrolls to the top and the head
        // collapses in guide mode; otherwise the head scroll is reset.
        if (signManager.isDigestShowing() && shelfMode == ShelfMode.Normal) {
            bookGrid.smoothScrollToPosition(0);
            shelfHeadParent.setGuideMode(true);
            shelfHeadParent.collapseHead();
        } else {
            shelfHeadParent.scrollTo(0, 0);
        }

        setupScrollListener();
        initShelfHeadTheme();
        return rootLayout;
    }

    public boolean isBookCityWindowShowing() {
        return bookCityWindow != null && bookCityWindow.isContentShown();
    }

    /**
     * Read time is requested before the superclass tears the fragment down.
     */
    @Override
    public void onDestroy() {
        signManager.requestReadTime(getActivity());
        VoicePlayManager.getInstance().removeListener(voicePlayerListener);
        super.onDestroy();
    }

    /**
     * Fragment View销毁时在此方法中释放掉相关资源
     */
    @Override
    public void onDestroyView() {
        // Releases what this view set up. A null token makes removeCallbacksAndMessages drop every
        // pending message and runnable, so nothing posted runs against the destroyed views.
        cancelSlideAnimation();
        VoicePlayEntry.removeView(playTrendsView);
        if (bookDialog != null) {
            bookDialog.dismiss();
            bookDialog = null;
        }
        if (getHandler() != null) {
            getHandler().removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        updateContentMargin();
        updateTopMargin();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (voiceSearchView != null) {
            voiceSearchView.stop();
        }
        // Only acts while blankView is attached. Its animation and pending removal are cancelled
        // before it is removed directly, and the null field stops this from running twice.
        if (blankView != null && blankView.getParent() != null && contentContainer != null) {
            if (footerLine != null) {
                footerLine.clearAnimation();
            }
            if (removeFolderRunnable != null) {
                getHandler().removeCallbacks(removeFolderRunnable);
            }
            contentContainer.removeView(blankView);
            blankView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //上报神策数据
        SensorDataUtil.INSTANCE.updateCurrentPage("bookshelf");
        bookGrid.setDrawingCacheEnabled(true);
        reloadShelf();
        // When a folder is open, its contents are reloaded as well as the main shelf.
        if (shelfFrame != null
                && shelfFrame.getVisibility() == View.VISIBLE) {
            loadFolderContent(currentClassName, true);
        }
        // Clears animation flags that an interrupted animation could have left set while the
        // fragment was not in front.
        animating2 = false;
        isMoving = false;
        refreshBookCityWindow();
        signManager.refreshDigest();
        if (voiceSearchView != null) {
            voiceSearchView.start();
        }
        // The flag is cleared whether or not the dialog comes back. The detail dialog reopens only
        // if the previous one is still showing and at least one book is still selected.
        if (BookshelfEditManager.getInstance().pendingDetailRefresh) {
            BookshelfEditManager.getInstance().pendingDetailRefresh = false;
            if (bookDetailCallback != null && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                if (BookshelfEditManager.getInstance().getEditSize() > 0) {
                    showBookDetailDialog();
                }
            }
        }
        ReadOrderDispatcher.getInstance().setCurrFeeSuccess(false);
        UpdateManager.startAutoCheck();
    }

    @Override
    public void onStart() {
        if (bookGrid != null) {
            bookGrid.setDrawingCacheEnabled(true);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the opening animation view so it is not left on screen when the fragment comes
        // back.
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean onMenuOpened() {
        return false;
    }

    @Override
    public void onThemeChanged(boolean isTempTheme) {
        super.onThemeChanged(isTempTheme);
        onThemeRefresh();
        ThemeUtil.setViewBackground(titleBar);
        // SRC_ATOP recolours each icon with the title colour while keeping the icon's own alpha
        // shape.
        if (backButton != null && backButton.getDrawable() != null) {
            backButton.getDrawable().setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        }
        if (searchIcon != null && searchIcon.getDrawable() != null) {
            searchIcon.getDrawable().setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        }
        if (blurImage != null && blurImage.getDrawable() != null) {
            blurImage.getDrawable().setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        }
        if (playTrendsView != null){
            playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        }
        if (bottomShadow != null && bottomBar != null) {
            bottomShadow.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.drawable_common_divide_line_horiz));
        }
        editBarAnchorView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.drawable_common_divide_line_horiz));
        updateShelfDecoration();
    }

    private void onThemeRefresh() {
    }

    private void onScrollProgress(float perecent) {
    }

    private void refreshHeadLayout() {
    }

    public boolean isEditBarShowing() {
        return false;
    }

    /**
     * Rebuilds the folder pager from every class stored in the database. A null className opens
     * the first class, which needs a non-empty list or get(0) throws. A name that is not in the
     * list gives -1, which skips onFirstFolderShown, and ViewPager clamps the item to 0.
     */
    public void initFolderView(String className) {
        bgView = shelfFrame.findViewById(R.id.view_bg);
        bookGrid.clearDragState();
        // -1 means no item is being dragged; drag state is cleared before the folder view takes
        // over.
        bookGrid.dragPosition = -1;
        bookGrid.refreshDragState();
        ArrayList<String> list = DBAdapter.getInstance().queryShelfItemAllClass();
        folderNames = list;
        int position = 0;
        if (className == null) {
            currentClassName = list.get(0);
        } else {
            currentClassName = className;
            position = list.indexOf(className);
        }
        classNameText.setText(currentClassName);
        folderPager = (FolderViewPager) shelfFrame.findViewById(R.id.folder_view_pager);
        folderPager.setBookShelfFragment(this);
        if (folderPagerAdapter == null) {
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), folderNames);
        } else {
            folderPagerAdapter.setFolderNames(folderNames);
        }
        folderPager.setAdapter(folderPagerAdapter);
        // Selecting the page that is already current does not fire onPageSelected, so the first
        // folder is handled here explicitly.
        if (position == 0) {
            onFirstFolderShown();
        }
        folderPager.setCurrentItem(position);
        // The listener is set after setCurrentItem, so the initial selection does not run
        // onFolderPageChanged.
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                classNameText.setText(folderNames.get(position));
                onFolderPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
        updateEditCount(BookshelfEditManager.getInstance().getEditSize());
    }

    public void setmIGridFolderDismissListener(DisplayStateCallback listener) {
        bookMenuHelper = listener;
    }

    /**
     * Any Throwable is logged and swallowed, so a failed reload cannot crash the lifecycle
     * callbacks that call this method.
     */
    public void reloadShelf() {
        try {
            updateSelectedCount();
            bindShelfAdapter();
        } catch (Throwable e) {
            LOG.e(e);
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    /**
     * Each call builds a new detail view and dialog and replaces the stored ones. Closing the
     * detail view dismisses the dialog.
     */
    public void showBookDetailDialog() {
        bookDetailCallback = new BookDetailView(getActivity());
        loadingDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.BOTTOM)
                .setContent(bookDetailCallback.getContentView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog zyDialog, int i, KeyEvent keyEvent) {
                        // Consumes only the menu key on release (action 1 is ACTION_UP); every
                        // other key passes through.
                        return keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == keyEvent.getAction();
                    }
                }).create();
        bookDetailCallback.setDissmissListener(new BookDetailPagerAdapter.DismissListener() {
            @Override
            public void onDismiss() {
                loadingDialog.dismiss();
            }
        });
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    /**
     * Callback for the result of leaving edit mode.
     */
    public interface ShelfActionListener {
        void onCancel();

        void onComplete();
    }

    /**
     * Dispatches on the requested mode. Drag starts differently from Edit_Normal and from Normal,
     * and in any other current mode a drag request is ignored. The click timer is reset before and
     * after, so the quick-click guard does not swallow the next tap.
     */
    public void onShelfItemAction(final ShelfMode items, final BookImageView view,
                                  final ShelfActionListener l) {
        Util.resetLastClickTime();
        if (items == ShelfMode.Normal) {
            exitEditMode(l);
        } else if (items == ShelfMode.Eidt_Drag) {
            if (shelfMode == ShelfMode.Edit_Normal) {
                enterDragMode();// 拖动
            } else if (shelfMode == ShelfMode.Normal) {
                startDragMode(view);
            }
        } else if (items == ShelfMode.Edit_Normal) {
            toggleEditMode(view);
        }
        Util.resetLastClickTime();
    }
}
