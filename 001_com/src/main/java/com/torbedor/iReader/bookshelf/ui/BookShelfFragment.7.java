package com.torbedor.iReader.bookshelf.ui;

import android.animation.ValueAnimator;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.GiftPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.ui.widget.VoiceSearchWidget;
import com.torbedor.read.edu.R;
import java.util.concurrent.CopyOnWriteArrayList;
import app.core.BookFile;
import app.core.BookInfo3;
import app.core.Completion;
import app.core.DisplayStateCallback;
import app.core.FolderGridAdapter;
import app.core.LifecycleCallbacks;
import app.core.NetworkUtil;
import app.core.SearchTextListener;

public class BookShelfFragment extends BaseFragment<GiftPresenter> implements LifecycleCallbacks {
    /**
     * 8 dp converted to pixels once, when the class loads.
     */
    private static final int DEFAULT_MARGIN_PX = Util.dipToPixel2(APP.getAppContext(), 8);

    private ShelfGridAdapter bookEditHelper;
    private SignManager signManager;
    private View headView;
    private View navBarView;
    private int editBarHeight;
    private int navBarHeight;
    private int gridPaddingTop;
    private DisplayStateCallback bookMenuHelper;
    private ValueAnimator fadeAnimator;
    private VoiceSearchWidget voiceSearchView;
    private FrameLayout rootLayout;
    private TextView titleView;
    private FrameLayout folderContainer;
    private TextView doneButton;
    private BottomEditLayout bottomEditLayout;
    private Bitmap blurBitmap;
    private LinearLayout folderContainer2;
    private View overlayView;
    private View editBarAnchorView;
    private BookImageView bookImageView;
    private LinearLayout bottomBar2;
    private BookShelfMenuHelper menuHelper;
    private RelativeLayout folderOnlyLayout;
    public WindowControl windowControl;
    private RelativeLayout topLayout;
    public ZYDialog dialog;
    public ZYDialog moreDialog;
    private BookShelfFrameLayout shelfFrame;
    private BookShelfFrameLayout bottomFrame;
    private View blankView;
    private DigestLayout digestLayout;
    private View footerLine;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf bookGrid;
    private FolderViewPager folderViewPager;

    // State flags
    private int pendingPosition = -1;
    private boolean isEditAnimating = false;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private BookInfo3 currentBook = null;
    private boolean guideShowing = false;
    private boolean allSelected = false;
    private int selectedCount = 0;
    private boolean isFirstLoad = true;

    private ViewGridBookShelf.DrawCompleteListener drawCompleteListener = new ViewGridBookShelf.DrawCompleteListener() {
        @Override
        public void onDrawComplete() {
            // Removes itself on the first completed draw, so it fires only once per registration.
            getGridView(BookShelfFragment.this).setIdrawCompleteListener(null);
        }
    };
    private boolean isShelfReady = false;
    private BookshelfEditManager.SelectChangeListener dataChangeListener = new BookshelfEditManager.SelectChangeListener() {
        @Override
        public void onSelectChanged(int count) {
            // Each selection change refreshes the edit count, the count display and the selection
            // state.
            BookShelfFragment.this.updateEditCount();
            updateSelectCount(BookShelfFragment.this, count);
            onBookSelectionUpdated(BookShelfFragment.this);
        }
    };
    private SearchTextListener searchTextListener = new SearchTextListener() {
        @Override
        public void onTextChanged(String text) {
            onSearchTextChanged(BookShelfFragment.this, text);
        }
    };

    public interface ShelfActionListener {
        void onDismiss();

        void onShow();
    }

    /**
     * Eidt_Drag and Edit_Normal both count as edit mode in updateBottomPadding.
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    private void initGridView() {
        FrameLayout.LayoutParams gridLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        bookGrid = new ViewGridBookShelf(getActivity());
        bookGrid.setLayoutParams(gridLp);
        bookGrid.setCacheColorHint(0);
        // Children and padding are not clipped, so items can draw outside their cells and into the
        // padding area.
        bookGrid.setClipChildren(false);
        bookGrid.setClipToPadding(false);
        bookGrid.setColumnWidth(IreaderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        bookGrid.setFadingEdgeLength(0);
        bookGrid.setHorizontalSpacing(IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        bookGrid.setSelector(R.color.transparent);
        // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many columns of the given width as the grid
        // allows and spreads the leftover space into the columns.
        bookGrid.setNumColumns(GridView.AUTO_FIT);
        bookGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        bookGrid.setFastScrollEnabled(false);
        bookGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        bookGrid.setBookShelfFragment(this);
        bookGrid.setIdrawCompleteListener(drawCompleteListener);
        bookGrid.setOnBookItemClickListener(gridItemListener);
        bookGrid.setmILongClickListener(gridDragListener);
        bookGrid.setScrollingCacheEnabled(false);
        bookGrid.setVerticalScrollBarEnabled(false);
        bookGrid.setHorizontalScrollBarEnabled(false);
        bookGrid.setHeadParent(shelfHeadParent);
        rootLayout.addView(bookGrid, gridLp);
    }

    private void applyGridTranslation(ValueAnimator animation) {
        // The animated value must be an Integer, as from ValueAnimator.ofInt, unlike
        // applyAnimationFrame, which expects a Float.
        int animValue = ((Integer) animation.getAnimatedValue()).intValue();
        bookGrid.setTranslationY(animValue);
        bookGrid.setPaddingTop(gridPaddingTop);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
        if (lp != null) {
            // Translation and bottom margin get the same value. With a full-size grid and v = 40,
            // the grid is laid out 40 px shorter and drawn 40 px lower, so its top moves down
            // while its bottom stays at the parent's bottom.
            lp.bottomMargin = animValue;
            bookGrid.setLayoutParams(lp);
        }

        bookGrid.requestLayout();
    }

    private void updateEditSubtitle3(int selectCount) {
        if (bottomFrame != null && bottomFrame.getVisibility() == View.VISIBLE && doneButton != null) {
            doneButton.setVisibility(View.VISIBLE);
            // A count of 0 or less shows the hint; otherwise the formatted selected-count text.
            // This only happens while bottomFrame is visible.
            String subTitle = selectCount <= 0
                    ? getResources().getString(R.string.bookshelf_edit_subtitle_hint)
                    : getResources().getString(R.string.bookshelf_edit_subtitle_selected, selectCount);
            doneButton.setText(subTitle);
        }
    }

    public static void setShelfNavBarVisible(BookShelfFragment fragment, int visible) {
        fragment.setShelfNavBarHostVisible(visible);
    }

    public static BookShelfFrameLayout getShelfFrameLayout(BookShelfFragment fragment) {
        return fragment.shelfFrame;
    }

    private void setFooterTranslationY(float translationY) {
        folderContainer.setTranslationY(translationY);
    }

    private void applyAnimationFrame(int bottomMarginStart, int bottomMarginEnd,
                                     int editBarTopStart, int editBarTopEnd,
                                     int navTranslationStart, int navTranslationEnd,
                                     ValueAnimator animation) {
        // The animated value must be a Float fraction, as from ValueAnimator.ofFloat(0f, 1f). An
        // Integer animator would throw ClassCastException here.
        float fraction = ((Float) animation.getAnimatedValue()).floatValue();

        // Linear interpolation of each pair by the animator's fraction. For example, start 0, end
        // 120 and fraction 0.25 give round(0 + 120 * 0.25) = 30.
        int interpolatedMargin = Math.round(bottomMarginStart + (bottomMarginEnd - bottomMarginStart) * fraction);
        int interpolatedTop = Math.round(editBarTopStart + (editBarTopEnd - editBarTopStart) * fraction);
        int interpolatedNavTy = Math.round(navTranslationStart + (navTranslationEnd - navTranslationStart) * fraction);

        navBarView.setTranslationY(interpolatedNavTy);
        navBarView.setAlpha(calcNavAlpha(interpolatedNavTy));

        bookGrid.setTranslationY(interpolatedMargin);
        bookGrid.setPaddingTop(gridPaddingTop);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = interpolatedMargin;
            bookGrid.setLayoutParams(layoutParams);
        }

        if (editBarAnchorView != null) {
            FrameLayout.LayoutParams lp3 = (FrameLayout.LayoutParams) editBarAnchorView.getLayoutParams();
            if (lp3 != null) {
                lp3.topMargin = interpolatedTop;
                editBarAnchorView.setLayoutParams(lp3);
            }
        }

        bookGrid.requestLayout();
    }

    /**
     * n chooses the order: 1 by pinyin, 2 folders first, 3 by last read time, 4 by pinyin after a
     * reorder. Any other value leaves sql unset.
     */
    private void loadShelfItems(final int n) {
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                String sql = "";
                // This default limit is large enough to act as no limit for cases 1 to 3.
                int limit = 1000000;
                switch (n) {
                    case 1:
                        // Books sort by booklist.ext_txt3 and folders by shelfitem.item_ext_txt1.
                        // The left join keeps folders that have no booklist row, and "isdeleted IS
                        // NULL" lets those rows through.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " +
                                " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id" +
                                " where (b.isdeleted IS NULL OR b.isdeleted = 0)" +
                                " order by  sortpinyin ";
                        break;
                    case 2:
                        // shelfItemType desc puts folders (2) before books (1), each group in
                        // pinyin order.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " +
                                " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id" +
                                " where (b.isdeleted IS NULL OR b.isdeleted = 0)" +
                                " order by shelfItemType desc  ,  sortpinyin ";
                        break;
                    case 3:
                        // For a folder, time is the latest readlasttime among its non-deleted
                        // books. A folder with no such book gets NULL, which SQLite sorts lowest,
                        // so it lands last under "desc".
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin ," +
                                " case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass AND (isdeleted IS NULL OR isdeleted = 0) " +
                                " order by readlasttime desc " +
                                " limit 1 offset 0 ) end as time " +
                                " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id" +
                                " where (b.isdeleted IS NULL OR b.isdeleted = 0) " +
                                " order by  time desc , sortpinyin";
                        break;
                    case 4:
                        // reorderShelfItems runs before the query is built, and its return value
                        // replaces the default limit. This query also drops books whose bookid is
                        // 0.
                        limit = reorderShelfItems();
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " +
                                " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                " a  left join booklist b  on shelfItemId == id" +
                                " where " +
                                " case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end " +
                                " and (b.isdeleted IS NULL OR b.isdeleted = 0) " +
                                " order by  sortpinyin ";
                        break;
                }

                // Holds the DBAdapter singleton's lock for the whole transaction, so other code
                // that synchronizes on the same instance cannot interleave with it. The shelf
                // rewrite and the title count update commit together.
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();
                    onBookShelfCommand(BookShelfFragment.this, sql, limit);
                    updateTitleCount(BookShelfFragment.this, n);
                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }
                // The adapter reload, dialog dismissal, scroll to top and sort-flag reset run on
                // the UI thread, only after the transaction has committed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadShelfAdapter(BookShelfFragment.this);
                        getProgressDialogHelper(BookShelfFragment.this).dismissDialog();
                        getGridView(BookShelfFragment.this).smoothScrollToPosition(0);
                        setSortInProgress(BookShelfFragment.this, false);
                    }
                });
            }
        });

    }

    /**
     * Returns the value it stores, so callers can use the call as an expression.
     */
    public static boolean setScrollPending(BookShelfFragment fragment, boolean pending) {
        fragment.isEditAnimating = pending;
        return pending;
    }

    public static void dismissFolderView(BookShelfFragment fragment) {
        fragment.showMoreMenu();
    }

    private void maybeRefreshShelf(boolean isUserInside) {
        if (isUserInside) {
            openLocalBooks();
        }
    }

    private void showSignGuideDelayed() {
        if (canShowSignGuide()) {
            // Runs after one second. With no network the digest layout is refreshed; otherwise the
            // digest is marked as shown.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil.isNoNetwork()) {
                        getDigestLayout(BookShelfFragment.this).refresh();
                    } else {
                        getSignHelper(BookShelfFragment.this).setDigestShown(true);
                    }
                }
            }, 1000);
        }
    }

    public static View getFooterView(BookShelfFragment fragment) {
        return fragment.footerLine;
    }

    public static void setDragDismissFolderEnd(BookShelfFragment fragment, BookInfo3 book) {
        fragment.setDataForDragDismissFolderEnd(book);
    }

    private void updateBottomPadding() {
        if (folderContainer2 == null || shelfFrame == null) {
            return;
        }

        int paddingBottom = 0;
        // In either edit mode the bottom padding matches the bottom tab height, so the last row
        // stays above the tab. In Normal mode it is 0.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            paddingBottom = getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height);
        }

        folderContainer2.setPadding(folderContainer2.getPaddingLeft(), folderContainer2.getPaddingTop(),
                folderContainer2.getPaddingRight(), paddingBottom);
    }

    private void showMoveToFolderView(int n) {
        initFolderOnlyView();
        updateTopMargin();

        String currentBookClass = getEditSameFolder();
        String sql;
        // An empty class lists every folder. A folder-type shelf class excludes the three built-in
        // names. Any other class excludes only the folder the books are already in.
        if (TextUtils.isEmpty(currentBookClass)) {
            sql = "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder";
        } else {
            if (DBAdapter.isFolderTypeBookShelf(currentBookClass)) {
                sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '全部分类' and shelfItemClass != '全部图书' and shelfItemClass != '书架' order by shelfItemOrder";
            } else {
                // 转义单引号，避免文件夹名破坏 SQL 语句
                sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '" + currentBookClass.replace("'", "''") + "' order by shelfItemOrder";
            }
        }
        Cursor data = DBAdapter.getInstance().execRawQuery(sql);
        // With no cursor, nothing is bound, although the folder-only view has already been set up
        // above.
        if (data == null) {
            return;
        }
        ViewGridMoveToFolder folderOnlyView = (ViewGridMoveToFolder) folderOnlyLayout.findViewById(R.id.floder_only_grid_view);

        TextView addFolderClass = (TextView) folderOnlyLayout.findViewById(R.id.tv_add_folder_class);
        ImageView addIcon = (ImageView) folderOnlyLayout.findViewById(R.id.bookshelf__folder_only_view__add_new_category_icon);

        boolean showAdd = false;
        // The add-folder entry is offered except when the class is a folder-type shelf.
        if (TextUtils.isEmpty(currentBookClass) || !DBAdapter.isFolderTypeBookShelf(currentBookClass)) {
            showAdd = true;
        }

        FolderGridAdapter folderGridAdapter = new FolderGridAdapter(APP.getAppContext(), folderOnlyView, data, showAdd);
        folderOnlyView.setAdapter(folderGridAdapter);

        // 将 bottomFrame 添加到 Activity 的内容视图中
        if (bottomFrame.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.BOTTOM
            );
            getActivity().addContentView(bottomFrame, lp);
        }

        folderOnlyView.setOnItemClickListener(folderItemClickListener);
        // The cursor's row count and the add entry decide how the panel animates in.
        animateShowShelf(showAdd, data.getCount());
    }


    private void releaseFolderFrame() {
        if (shelfFrame != null) {
            // Nulled after release, so repeated calls do nothing.
            BookSHUtil.releaseView(shelfFrame);
            shelfFrame = null;
        }
    }

    public static int getShelfTopPadding(BookShelfFragment fragment) {
        return fragment.gridPaddingTop;
    }

    public static void reloadShelfAdapter(BookShelfFragment fragment) {
        fragment.bindShelfAdapter();
    }

    private void resetGridLayout() {
        if (bookGrid == null) {
            return;
        }

        FrameLayout.LayoutParams defaultLp = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
        if (defaultLp != null) {
            defaultLp.bottomMargin = 0;
            bookGrid.setLayoutParams(defaultLp);
        }
        bookGrid.setTranslationY(0);
        bookGrid.setPaddingTop(gridPaddingTop);
    }

    /**
     * 异步加载封面
     *
     * @param imageView  图片对象
     * @param coverPathName 当前封面路径
     */
    private void loadCoverAsync(BookImageView imageView, String coverPathName, Runnable runnable) {
        // Each call starts a new thread.
        new Thread(new MoveItemsTask(this, coverPathName, imageView, runnable)).start();
    }

    private void releaseFolderLayout() {
        if (bottomBar2 != null) {
            BookSHUtil.releaseView(bottomBar2);
            bottomBar2 = null;
        }
    }

    public static SignManager getSignHelper(BookShelfFragment fragment) {
        return fragment.signManager;
    }

    public static void releaseFolderFrameStatic(BookShelfFragment fragment) {
        fragment.releaseFolderFrame();
    }

    private void resetGridAfterDrag() {
        if (bookGrid == null) {
            return;
        }

        // navBarHeight of 0 or less means there is no offset to keep, so the grid and nav bar
        // return to zero offsets.
        if (navBarHeight <= 0) {
            bookGrid.setTranslationY(0);
            bookGrid.setPaddingTop(gridPaddingTop);
            FrameLayout.LayoutParams defaultLp = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
            if (defaultLp != null) {
                defaultLp.bottomMargin = 0;
                bookGrid.setLayoutParams(defaultLp);
            }
            if (navBarView != null) {
                navBarView.setTranslationY(0);
                navBarView.setAlpha(1f);
            }
            setShelfNavBarHostVisible(View.VISIBLE);
            isEditAnimating = false;
            pendingPosition = -1;
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
        if (lp != null) {
            lp.bottomMargin = navBarHeight;
            bookGrid.setLayoutParams(lp);
        }
        bookGrid.setTranslationY(navBarHeight);
        bookGrid.setPaddingTop(gridPaddingTop);

        if (navBarView != null) {
            navBarView.setTranslationY(0);
            navBarView.setAlpha(1f);
            navBarView.setVisibility(View.VISIBLE);
        }
        setShelfNavBarHostVisible(View.VISIBLE);
        isEditAnimating = false;
        pendingPosition = -1;

        if (editBarAnchorView != null) {
            FrameLayout.LayoutParams lp3 = (FrameLayout.LayoutParams) editBarAnchorView.getLayoutParams();
            if (lp3 != null) {
                // The edit bar anchor sits below both bars. With editBarHeight 48 and navBarHeight
                // 56, the top margin is 104.
                lp3.topMargin = editBarHeight + navBarHeight;
                editBarAnchorView.setLayoutParams(lp3);
            }
        }
    }

    private void autoScrollHeadBack() {
        int scrollYPos = shelfHeadParent.getScrollY();
        // Springs the header back. Below -DEFAULT_MARGIN_PX it moves one step down and posts a
        // message to repeat 10 ms later. Within one step of 0 it snaps to 0 and ends the guide. At
        // 0 or above it does nothing. With an 8 px step, -20 goes to -12, then -4, then 0.
        if (scrollYPos >= 0 || scrollYPos < -DEFAULT_MARGIN_PX) {
            if (scrollYPos < 0) {
                shelfHeadParent.scrollBy(0, DEFAULT_MARGIN_PX);
                getHandler().sendEmptyMessageDelayed(70100, 10);
            }
        } else {
            shelfHeadParent.scrollTo(0, 0);
            guideShowing = false;
            shelfHeadParent.setGuideMode(false);
            // Persisted so the header guide counts as seen.
            SPHelper.getInstance().setBoolean("guideHeadRecommend", true);
        }
    }

    private void selectItem(BookInfo3 item) {
        BookshelfEditManager.getInstance().removeBook(item);
    }

    public static DigestLayout getDigestLayout(BookShelfFragment fragment) {
        return fragment.digestLayout;
    }

    public static DisplayStateCallback getDragDismissHelper(BookShelfFragment fragment) {
        return fragment.bookMenuHelper;
    }

    private void resetShelfToTop() {
        reloadShelf();
        hideSearchPanel(true, null);

        // Scrolls to the top 300 ms later, after the reload and the search panel hide have been
        // posted.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getGridView(BookShelfFragment.this).smoothScrollToPosition(0);
            }
        }, 300);
    }

    private void deselectItem(BookInfo3 item) {
        BookshelfEditManager.getInstance().removeBookQuietly(item);
    }

    private void checkNewUserFirstLoad() {
        if (!Account.getInstance().isLastLoginOk()) {
            // Set once, and only for users whose last login did not succeed.
            if (!SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false)) {
                SPHelper.getInstance().setBoolean("newuser_first_loadshelf", true);
            }
        }
    }

    public static void refreshShelfCache(BookShelfFragment fragment, int i, boolean z) {
        fragment.refreshShelfData(i, z);
    }

    public static void updateShelfState(BookShelfFragment fragment) {
        fragment.clearOpenBook();
    }

    private void refreshShelfData(final int i, final boolean b) {
        if (bookEditHelper != null) {
            // Runs on the UI thread. Any running voice search is stopped and dropped before the
            // shelf refresh.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 停止可能在运行的语音搜索
                    if (getVoiceSearchView(BookShelfFragment.this) != null) {
                        getVoiceSearchView(BookShelfFragment.this).stop();
                        setVoiceSearchView(BookShelfFragment.this, null);
                    }

                    CloudSyncManager.getInstance().refreshBookshelf(i, b);
                    if (getBookShelfAdapter(BookShelfFragment.this) != null) {
                        getBookShelfAdapter(BookShelfFragment.this).notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void checkPluginsBeforeOpen() {
        // Type 12 books need the pluginwebdiff_k12pdf plugin. When it is missing, the book is not
        // opened.
        if (currentBook.bookType == 12) {
            if (!PluginManager.isInstall("pluginwebdiff_k12pdf")) {
                BookshelfIntentRouter.ensurePdfPluginReady();
                return;
            }
        }
        // Office types need plugin_office installed, or an install dialog is shown instead of
        // opening the book.
        if (currentBook != null && BookFile.isOfficeType(currentBook.bookType)) {
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfIntentRouter.showOfficeInstallDialog();
                return;
            }
        }

        openShelfBook(true);
    }

    private void exitEditMode2(final ShelfActionListener actionListener) {
        allSelected = false;
        setSelectAllChecked(false);
        // Detached before the selection is cleared, so this fragment stops updating its counters
        // from the manager.
        BookshelfEditManager.getInstance().removeListener(dataChangeListener);

        if (bottomEditLayout != null) {
            BookSHUtil.releaseView(bottomEditLayout);
            bottomEditLayout = null;
        }

        releaseFolderFrame();

        setShelfMode(ShelfMode.Normal);

        // clear data
        BookshelfEditManager.getInstance().clear();

        // The grid offsets are reset after the mode returns to Normal and before the shelf
        // reloads.
        if (bookGrid != null) {
            resetGridAfterDrag();
        }
        reloadShelf();

        if (actionListener != null) {
            actionListener.onDismiss();
        }
    }

    public static ViewGridBookShelf getGridView(BookShelfFragment fragment) {
        return fragment.bookGrid;
    }

    public static VoiceSearchWidget getVoiceSearchView(BookShelfFragment fragment) {
        return fragment.voiceSearchView;
    }

    public static void handleMenuItem(BookShelfFragment fragment, MenuItem item) {
        fragment.onSortMenuItemClick(item);
    }

    /**
     * 停止并销毁动画
     */
    private void cancelSlideAnimation() {
        if (fadeAnimator != null) {
            // Cancelled and nulled, so a second call does nothing.
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    private void bindShelfAdapter() {
        if (bookGrid == null) {
            return;
        }

        CloudSyncManager.getInstance().reloadIfChanged();

        // The adapter is created and bound once. Later calls only notify it, and the grid's
        // completion callback reloads the shelf.
        if (bookEditHelper == null) {
            bookEditHelper = new ShelfGridAdapter(getActivity());
            bookGrid.setAdapter(bookEditHelper);
            bookGrid.setiNotifyListener(new Completion() {
                @Override
                public void onComplete() {
                    reloadShelf();
                }
            });
        } else {
            bookEditHelper.notifyDataSetChanged();
        }

        // An empty shelf with no cover preview shows the empty tip. First-run files are prepared
        // only on the first such load for this fragment instance. A non-empty shelf releases
        // bottomBar2.
        if (CloudSyncManager.getInstance().getCount() == 0 && !isCoverPreviewShown()) {
            showEmptyBookTip();
            if (isFirstLoad) {
                isFirstLoad = false;
                FileOps.prepareFirstRunFiles();
            }
        } else {
            releaseFolderLayout();
        }
    }

    private void selectAllEditItems() {
        if (isCoverPreviewShown()) {
            return;
        }

        if (isFolderShowing()) {
            return;
        }

        if (guideShowing) {
            return;
        }

        if (shelfMode == ShelfMode.Edit_Normal) {
            CloudSyncManager mgr = CloudSyncManager.getInstance();
            selectedCount = 0;

            // selectedCount counts every book visited: all books of each folder plus each type-1
            // item with a book. It is the same whichever way the toggle goes.
            for (int i = 0; i < mgr.getCount(); i++) {
                CloudSyncManager.SyncShelfItem syncItem = mgr.getShelfItem(i);
                if (syncItem == null || syncItem.shelfItem == null) {
                    continue;
                }

                // 2: folder, 1: book
                if (syncItem.shelfItem.itemType == 2) {
                    CopyOnWriteArrayList<BookInfo3> folderBooks =
                            CloudSyncManager.getInstance().getFolderBooks(syncItem.shelfItem.className);
                    // A null folder list counts as an empty folder.
                    final int folderBookSize = folderBooks == null ? 0 : folderBooks.size();
                    for (int j = 0; j < folderBookSize; j++) {
                        if (allSelected) {
                            deselectItem(folderBooks.get(j));
                        } else {
                            removeEditBook(folderBooks.get(j));
                        }
                    }
                    selectedCount += folderBookSize;
                } else {
                    final BookInfo3 book = syncItem.book;
                    if (book != null && syncItem.shelfItem.itemType == 1) {
                        selectedCount++;
                        if (allSelected) {
                            deselectItem(book);
                        } else {
                            removeEditBook(book);
                        }
                    }
                }
            }
            // Listeners are notified once after the loop, not once per book.
            BookshelfEditManager.getInstance().notifyListeners();

            setSelectAllChecked(!allSelected);
            bookEditHelper.notifyDataSetChanged();
        }
    }

    public static View getEmptyView(BookShelfFragment fragment) {
        return fragment.blankView;
    }

    public static VoiceSearchWidget setVoiceSearchView(BookShelfFragment fragment, VoiceSearchWidget voiceSearchWidget) {
        fragment.voiceSearchView = voiceSearchWidget;
        return voiceSearchWidget;
    }

    public static void refreshEditState(BookShelfFragment fragment) {
        fragment.checkPermissionAndScan();
    }

}
