package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.read.edu.R;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import app.core.AnimUtil;
import app.core.BookCoverInfo;
import app.core.BookInfo3;
import app.core.LifecycleCallbacks;
import app.core.Refreshable2;
import app.core.RootViewProvider;
import app.core.WindowShowHelper;

public class BookShelfFragment extends BaseFragment<com.torbedor.iReader.ui.presenter.BookShelfPresenter>
        implements LifecycleCallbacks {

    private EditText searchEdit;
    private ImageView badgeView;
    private boolean isDragging;
    private View coverView;
    private View navBarView;
    private FrameLayout navBarContainer;
    private int editBarHeight2;
    private int originGridBottom;
    private TextView bottomLabel;
    private TextView doneButton;
    private int navBarHeight;
    private ShelfEventHandler shelfEventHandler;
    private int gridPaddingTop;
    private RootViewProvider hostActivity;
    private ValueAnimator fadeAnimator;
    private ImageView blurImage;
    private ShelfActionHandler actionHandler;
    private TextView classNameText;
    private com.torbedor.iReader.voice.ui.widget.VoiceSearchView voiceSearchView;
    private TextView editTitleView;
    public FolderPagerAdapter folderPagerAdapter;
    private TextView cancelText;
    private View classNameBar;
    private View bgView;
    private View dimView;
    private Runnable toScoreHomeRunnable;
    private FrameLayout rootLayout;
    private TextView cancelButton;
    private FrameLayout folderContainer;
    private TextView deleteButtonText;
    private BottomEditLayout bottomEditLayout;
    private Bitmap blurBitmap;
    private LinearLayout folderContainer2;
    private LinearLayout bottomBar;
    private View overlayView;
    private LinearLayout bottomContainer;
    private RelativeLayout contentContainer;
    private RelativeLayout folderOnlyLayout;
    private BookShelfFrameLayout shelfFrame;
    private com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowView bookCityWindow;
    private BookShelfFrameLayout bottomFrame;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf bookGrid;
    private View editBarAnchorView;
    private FolderViewPager folderPager;

    /**
     * Duration in milliseconds for the edit bar and folder fades.
     */
    private long shortAnimDuration = 150L;

    /**
     * -1 means no scroll sample has been taken yet.
     */
    private int pendingPosition = -1;

    private boolean isEditAnimating = false;

    public ShelfMode shelfMode = ShelfMode.Normal;

    private int selectedCount = 0;

    private boolean isFirstLoad = true;

    private ViewGridBookShelf.IDrawCompleteListener drawCompleteListener = new ViewGridBookShelf.IDrawCompleteListener() {
        @Override
        public void onDrawComplete() {
            // This is a one-shot listener that unregisters itself after the first completed draw.
            accessGetBookGrid(BookShelfFragment.this).setIdrawCompleteListener(null);
        }
    };

    private Refreshable2 shelfRefreshable = new Refreshable2() {
        @Override
        public void refresh() {
            // The window's listener is detached and the reference dropped before the shelf
            // reloads.
            if (bookCityWindow != null) {
                bookCityWindow.setIRecyleBkWDCListener(null);
                bookCityWindow = null;
            }
            refreshBookShelf();
        }
    };

    public enum AnimationMode {
        NONE, Animation
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    // Fades the edit bar out while sliding the grid back; on end the bar is hidden or detached.
    private void hideEditBarAnimated(boolean hideOnly) {
        cancelEditAnimations();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(bottomBar, "alpha", new float[]{1.0F, 0.0F});
        ValueAnimator offsetAnimator = ValueAnimator.ofInt(0, navBarHeight);
        offsetAnimator.addUpdateListener(animation -> onEditBarAnimationUpdate(animation));
        AnimatorSet set = new AnimatorSet();
        set.setDuration(shortAnimDuration);
        set.playTogether(alphaAnimator, offsetAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                resetAnimationState();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                resetAnimationState();
                clearEditBar(hideOnly);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // The nav bar is restored to fully visible, with no offset, before the grid slides
                // back.
                if (coverView != null) {
                    coverView.setVisibility(View.VISIBLE);
                }
                if (navBarView != null) {
                    navBarView.setTranslationY(0.0F);
                    navBarView.setAlpha(1.0F);
                    navBarView.setVisibility(View.VISIBLE);
                }
                accessSetNavBarOffset(BookShelfFragment.this, 0);
                accessSetAnimating(BookShelfFragment.this, false);
            }
        });
        set.start();
        // The folder container fades in only while it is a direct child of the root layout.
        if (folderContainer != null && folderContainer.getParent() == rootLayout) {
            AnimUtil.startAlpha(folderContainer, 0.0F, 1.0F, shortAnimDuration, Boolean.TRUE, null);
        }
        if (editBarAnchorView != null) {
            editBarAnchorView.setVisibility(View.VISIBLE);
        }
    }

    // Shows or hides the nav bar depending on the scroll direction.
    private void handleScrollOffset(int offset) {
        // While editing, or before the views and nav bar height exist, only the latest offset is
        // recorded. The first comparison after returning to normal mode then starts from a current
        // value.
        if (ShelfMode.Normal != shelfMode || navBarView == null || bookGrid == null || navBarHeight <= 0) {
            pendingPosition = offset;
            return;
        }
        if (!isEditAnimating && getShelfNavBarHost().getVisibility() != View.VISIBLE) {
            pendingPosition = offset;
            return;
        }

        final int touchSlop = Util.dipToPixel2(APP.getAppContext(), 10);

        // A negative value means no earlier sample exists, so the first call only records the
        // offset.
        if (pendingPosition < 0) {
            pendingPosition = offset;
            return;
        }

        // Each call compares against the previous sample, not against where the scroll started.
        // With a 10 dp slop of, say, 30 px, going from 100 to 140 gives a diff of 40, which hides
        // the bar. Slow scrolling in steps under the slop never moves the bar.
        int diff = offset - pendingPosition;
        // Near the top of the list the bar is always shown, whatever the direction.
        if (offset <= touchSlop) {
            animateNavBarVisibility(true, true);
        } else if (diff > touchSlop) {
            animateNavBarVisibility(false, true);
        } else if (diff < -touchSlop) {
            animateNavBarVisibility(true, true);
        }

        // The sample is updated even when no threshold was crossed.
        pendingPosition = offset;
    }

    // Static accessors used by the inner classes of this fragment.
    public static com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowView accessGetBookCityWindow(
            BookShelfFragment fragment) {
        return fragment.bookCityWindow;
    }

    public static TextView accessSetBottomLabel(BookShelfFragment fragment, TextView view) {
        fragment.bottomLabel = view;
        return view;
    }

    public static void accessOnBookClick(BookShelfFragment fragment, BookInfo3 book, View view, AnimationMode mode) {
        fragment.onBookClick(book, view, mode);
    }

    private void refreshThemeViews() {
        onThemeRefresh();
        addThemeView(shelfHeadParent);
    }

    private void clearEditBar(final boolean hideOnly) {
        // Posted to the handler so the work runs after the current animation callback returns.
        IreaderApplication.getInstance().getHandler().post(
                new Runnable() {

                    public void run() {
                        if (accessGetBottomBar(BookShelfFragment.this) != null) {
                            // INVISIBLE keeps the bar's layout space. Otherwise the bar is
                            // detached and every reference to it and its child views is dropped.
                            if (hideOnly) {
                                accessGetBottomBar(BookShelfFragment.this).setVisibility(View.INVISIBLE);
                            } else {
                                BookSHUtil.removeFromParent(accessGetBottomBar(BookShelfFragment.this));
                                accessSetEditItems(BookShelfFragment.this, null);
                                accessSetBottomBar(BookShelfFragment.this, null);
                                accessSetEditTitleBar(BookShelfFragment.this, null);
                                accessSetEditTitleText(BookShelfFragment.this, null);
                                bottomLabel = null;
                                doneButton = null;
                            }
                        }
                    }
                }
        );
    }

    public static com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowView accessSetBookCityWindow(
            BookShelfFragment fragment, com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowView window) {
        fragment.bookCityWindow = window;
        return window;
    }

    public static TextView accessSetDoneButton(BookShelfFragment fragment, TextView view) {
        fragment.doneButton = view;
        return view;
    }

    public static void accessSwitchEditState(BookShelfFragment fragment, boolean enable) {
        fragment.switchEditState(enable);
    }

    private void refreshBookCityWindow() {
        // The window refreshes only while WindowShowHelper allows it to be shown.
        if (bookCityWindow != null && WindowShowHelper.canShow()) {
            bookCityWindow.refresh();
        }
    }

    public static void accessRefreshShelfState(BookShelfFragment fragment) {
        fragment.refreshShelfState();
    }

    public static View accessGetCoverView(BookShelfFragment fragment) {
        return fragment.coverView;
    }

    // Collects the online books of the current selection and opens the "add to book list" dialog.
    private void addSelectedToBookList(ArrayMap<String, String> params) {
        ConcurrentHashMap<Long, BookInfo3> cloneEditList = BookshelfEditManager.getInstance().getCloneEditList();
        Iterator<Map.Entry<Long, BookInfo3>> iterator = cloneEditList.entrySet().iterator();
        // The array is sized for every selected entry, but only the first count slots are filled.
        // copyOf trims it so no null ids are passed on.
        String[] bookIds = new String[cloneEditList.size()];
        boolean partial = false;
        int count = 0;
        while (iterator.hasNext()) {
            BookInfo3 book = iterator.next().getValue();
            if (book != null) {
                int bookId = book.bookId;
                // Entries without a positive id, and the two excluded book types, are left out of
                // the list.
                if (bookId > 0) {
                    int bookType = book.bookType;
                    if (bookType != 26 && bookType != 27) {
                        bookIds[count] = String.valueOf(bookId);
                        count++;
                    }
                }
            }
        }
        // When nothing qualifies, a toast is shown and no login prompt or dialog appears.
        if (count == 0) {
            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
            return;
        }
        final String[] validIds = Arrays.copyOf(bookIds, count);
        params.put("page", "4");
        // This is true whenever at least one selected entry was left out. For example, 5 selected
        // with 2 left out gives 3 ids and true.
        final boolean hasSkippedBooks = count < cloneEditList.size() ? true : partial;
        com.torbedor.iReader.account.AccountHelper.runWithLogin(getActivity(), new Runnable() {
            @Override
            public void run() {
                APP.showAdd2BookListDialog(BookShelfFragment.this.getActivity(), hasSkippedBooks, "", validIds, null);
            }
        });
    }

    private void recycleBlurBitmap() {
        if (blurImage != null) {
            blurImage.setImageBitmap(null);
        }
        if (blurBitmap != null) {
            if (!blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            blurBitmap = null;
        }
    }

    public static RelativeLayout accessGetFolderOnlyLayout(BookShelfFragment fragment) {
        return fragment.folderOnlyLayout;
    }

    public static void accessResetAnimationState(BookShelfFragment fragment) {
        fragment.resetAnimationState();
    }

    private void ensureBlurImage() {
        if (blurImage == null) {
            blurImage = new ImageView(getActivity());
            // FIT_START keeps the top-third blur bitmap aligned to the top of the full-size view.
            blurImage.setScaleType(ImageView.ScaleType.FIT_START);
            blurImage.setVisibility(View.GONE);
        }
        // The view is created once, but it is re-added whenever it has been detached from the
        // root.
        if (blurImage.getParent() == null) {
            rootLayout.addView(blurImage, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    private boolean refreshOnlineStatus(BookImageView cover, String bookPath, boolean isOnline) {
        boolean isRefresh = false;
        if (cover != null) {
            if (!cover.isFolder) {
                isRefresh = refreshChildOnlineStatus(cover, bookPath, isOnline, 0);
            }
            else {
                // Only the first four child slots of a folder cover are checked. The loop stops at
                // the first slot whose path matches.
                int count = cover.getChildHolderCount() > 4 ? 4 : cover.getChildHolderCount();
                for (int i = 0; i < count; i++) {
                    isRefresh = refreshChildOnlineStatus(cover, bookPath, isOnline, i);
                    if (isRefresh)
                        break;
                }
            }

        }
        return isRefresh;
    }

    public static View accessGetOverlayView(BookShelfFragment fragment) {
        return fragment.overlayView;
    }

    public static void accessClearEditBar(BookShelfFragment fragment, boolean hideOnly) {
        fragment.clearEditBar(hideOnly);
    }

    @SuppressLint("InflateParams")
    private void inflateFolderLayout() {
        if (getActivity() != null) {
            ViewGroup root = hostActivity == null ? null : hostActivity.getRootView();
            if (root == null) {
                root = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            shelfFrame = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.bookshelf_folder_layout, null);
            shelfFrame.setClipToPadding(false);
            editTitleView = (TextView) shelfFrame.findViewById(R.id.tv_folder_select_all);
            editTitleView.setOnClickListener(toolbarClickListener);
            editTitleView.setTextColor(ThemeManager.getInstance().getColorStateList(com.apm.applog.R.color.white));

            classNameText = shelfFrame.findViewById(R.id.tv_folder_name);
            classNameText.setOnClickListener(toolbarClickListener);
            searchEdit = shelfFrame.findViewById(R.id.etv_folder_name);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            bottomContainer = shelfFrame.findViewById(R.id.ll_folder_name);
            classNameBar = shelfFrame.findViewById(R.id.iv_folder_name);

            shelfFrame.setmIClickShadowAreaListener(footerClickListener);
            cancelButton = (TextView) shelfFrame.findViewById(R.id.title_selected_books);

            // The edit bar height includes the status bar only in immersive mode. Otherwise the
            // value already in the field is kept.
            if (getIsImmersive()) {
                editBarHeight2 = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height) + Util.getStatusBarHeight();
            }
            if (cancelButton != null) {
                cancelButton.setLayoutParams(new FrameLayout.LayoutParams(-1, editBarHeight2));
                if (getIsImmersive()) {
                    cancelButton.setPadding(cancelButton.getPaddingLeft(), cancelButton.getPaddingTop() + Util.getStatusBarHeight(), cancelButton.getPaddingRight(), cancelButton.getPaddingBottom());
                }
            }
            folderContainer2 = shelfFrame.findViewById(R.id.bookshelf_folder_ll);

            updateContentMargin();
            // Inserting at the edit layout's index places the folder frame beneath it in drawing
            // order. If the edit layout is not in root, the index is -1 and the frame is appended
            // at the end.
            int index = root.indexOfChild(bottomEditLayout);
            root.addView(shelfFrame, index);
            updateEditSubtitle2(BookshelfEditManager.getInstance().getEditSize());
        }
    }

    private boolean isFolderNameDuplicate(String foldername) {
        String file = getResources().getString(R.string.bookshelf__general__without_category);
        // Bookshelf-type folder names and the "without category" label are reserved. Both checks
        // compare exact, case-sensitive strings, and both show the same toast before returning
        // true.
        if (DBAdapter.isFolderTypeBookShelf(foldername) || foldername.equals(file)) {
            APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
            return true;
        } else {
            LinkedList<String> mClassFyLists = DBAdapter.getInstance().queryAllClassfy();
            for (int i = 0; i < mClassFyLists.size(); i++) {
                if (foldername.equals(mClassFyLists.get(i))) {
                    APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                    return true;
                }
            }
        }
        return false;
    }

    private boolean refreshChildOnlineStatus(BookImageView cover, String bookPath, boolean isOnline, int which) {
        BookInfo3 bookHolder = cover.getBookHolder(which);
        if (bookHolder != null) {
            if (!TextUtils.isEmpty(bookHolder.bookPath)
                    && bookHolder.bookPath.equals(bookPath)) {
                BookCoverInfo newState = DBAdapter.getInstance().initState(bookHolder.bookPath);
                BookCoverInfo oldState = bookHolder.extra;
                // The new states are copied into the existing extra object, so the holder keeps
                // the same instance.
                oldState.secondaryState = newState.secondaryState;
                oldState.primaryState = newState.primaryState;
                BookCoverDrawable coverDrawable = cover.getCoverAt(which);
                // Slot 10 is used when the child slot has no drawable of its own. The online flag
                // is only ever set, never cleared here.
                if (coverDrawable == null) {
                    coverDrawable = cover.getCoverAt(10);
                }
                if (coverDrawable != null) {
                    if (isOnline) {
                        coverDrawable.setOnline(true);
                    }
                }
                cover.postInvalidate();
                // A path match counts as refreshed even when no drawable was found.
                return true;
            }
        }
        return false;
    }

    public static int accessGetGridShelfListScrollOffsetRaw(BookShelfFragment fragment) {
        return fragment.getGridShelfListScrollOffsetRaw();
    }

    public static void accessApplyEditState(BookShelfFragment fragment, boolean enable) {
        fragment.applyEditState(enable);
    }

    // Moves the header views along with the grid while it scrolls.
    private void setupGridScrollListener() {
        APP.setPauseOnScrollListener(bookGrid, new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int firstTop = view.getChildAt(0) == null ? 0 : view.getChildAt(0).getTop();
                if (accessGetHeaderView(BookShelfFragment.this) != null) {
                    // The header follows the grid's scroll plus its own offset and translation.
                    // The value is clamped at 0 so the header never moves below its resting place.
                    int offset = -firstTop + view.getFirstVisiblePosition() * BookImageView.sItemHeight
                            + accessGetBookGrid(BookShelfFragment.this).getViewGridOffsetTop()
                            + Math.round(accessGetBookGrid(BookShelfFragment.this).getTranslationY());
                    int clamped = offset < 0 ? 0 : offset;
                    accessGetHeaderView(BookShelfFragment.this).setTranslationY(-clamped);
                }
                if (accessGetTopBarContainer(BookShelfFragment.this) != null) {
                    // The top bar moves up by at most its own height and never moves down.
                    int translation = -Math.min(Math.max(0, getGridViewScrollOffset()),
                            accessGetTopBarContainer(BookShelfFragment.this).getHeight());
                    accessSetTopBarTranslation(BookShelfFragment.this, translation);
                }
                // The overlay fades in over one cover height plus padding. For example, an offset
                // of 150 against 300 gives alpha 0.5, and anything past 300 stays at 1.
                overlayView.setAlpha(Math.min(Math.max(0, getGridViewScrollOffset()) * 1.0F
                        / (BookImageView.sCoverHeight + BookImageView.sCoverPadding), 1.0F));
                handleScrollOffset(getGridShelfListScrollOffsetRaw());
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
    }

    private void refreshFolderTitle() {
        ViewGridFolder currentFolderGrid = getCurrentFolderGrid();
        if (currentFolderGrid != null && currentFolderGrid.isShown()) {
            updateSelectAllText();
            updateFolderName(currentFolderGrid.getmClassName());
        }
    }

    // Draws the top third of the root layout into a bitmap and blurs it.
    private void getBlurBitmap() {
        if (rootLayout != null && bookGrid != null && getActivity() != null) {
            int measuredWidth = rootLayout.getMeasuredWidth();
            int height = rootLayout.getMeasuredHeight() / 3;
            // Nothing is drawn until the root has been measured. The previous blur bitmap is
            // released only once a new one is about to be made.
            if (measuredWidth > 0 && height > 0) {
                recycleBlurBitmap();
                // Drops the drawing caches of up to two rows of visible cells so the root draw
                // below renders them as they are now.
                int min = Math.min(bookGrid.getChildCount(), bookGrid.getNumColumns() * 2);
                for (int i = 0; i < min; i++) {
                    View childAt = bookGrid.getChildAt(i);
                    if (childAt != null) {
                        childAt.destroyDrawingCache();
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(measuredWidth, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                rootLayout.draw(canvas);
                blurBitmap = ImageBlur.blur(getActivity(), bitmap, 80);
            }
        }
    }

    private FolderGridAdapter getCurrentFolderAdapter() {
        GridView currentFolderGrid = getCurrentFolderGrid();
        if (currentFolderGrid != null) {
            return (FolderGridAdapter) currentFolderGrid.getAdapter();
        }
        return null;
    }

    private ViewGridFolder getCurrentFolderGrid() {
        if (folderPager != null) {
            // Folder pages are looked up by an id equal to their pager position. The fragment is
            // attached on every lookup.
            ViewGridFolder folder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
            if (folder != null) {
                folder.setBookShelfFragment(this);
            }
            return folder;
        }
        return null;
    }

    // Returns the folder shared by all edited books, or null when they differ.
    private String getEditSameFolder() {
        String folderName = null;
        for (BookInfo3 book : BookshelfEditManager.getInstance().getEditList().values()) {
            if (folderName == null) {
                folderName = book.className;
                continue;
            }
            // All bookshelf-type folders count as one group. A mix of bookshelf-type and named
            // folders, or two different names, gives null. An empty edit list also gives null. A
            // null className on the first book lets the next book's folder be adopted.
            if (DBAdapter.isFolderTypeBookShelf(folderName)) {
                if (!DBAdapter.isFolderTypeBookShelf(book.className)) {
                    return null;
                }
                continue;
            }
            if (DBAdapter.isFolderTypeBookShelf(book.className)) {
                return null;
            }
            if (!folderName.equals(book.className)) {
                return null;
            }
        }
        return folderName;
    }

    private int getGridShelfListScrollOffsetRaw() {
        AbsViewGridBookShelf grid = bookGrid;
        if (grid == null) {
            return 0;
        }
        int numColumns = grid.getNumColumns();
        int columns = numColumns <= 0 ? 1 : numColumns;
        // numColumns can be zero or negative before the grid is laid out, so it is clamped to 1
        // above to avoid dividing by zero. With 3 columns and first visible position 7, row is 2
        // and the offset is 2 * sRowHeight plus the hidden part of the first child plus the top
        // padding.
        int row = bookGrid.getFirstVisiblePosition() / columns;
        View childAt = bookGrid.getChildAt(0);
        int childOffset = childAt != null ? 0 - childAt.getTop() : 0;
        return row * BookImageView.sRowHeight + childOffset + bookGrid.getPaddingTop();
    }

    private View getShelfNavBarHost() {
        View view = navBarContainer;
        return view == null ? navBarView : view;
    }

    private Runnable getToScoreHomeRunnable() {
        // Created once and reused, so the same instance is returned on every call.
        if (toScoreHomeRunnable == null) {
            toScoreHomeRunnable = new Runnable() {
                @Override
                public void run() {
                    String scoreHomeUrl = URL.URL_GROUP_SCORE_HOME;
                    String url = String.format(scoreHomeUrl, "bookshelf");
                    url = PluginRely.appendURLParam(url);
                    PluginRely.startActivityOrFragmentForResult(getActivity(), url, null, 8473, true);
                }
            };
        }
        return toScoreHomeRunnable;
    }

    public static void accessHandleScrollOffset(BookShelfFragment fragment, int offset) {
        fragment.handleScrollOffset(offset);
    }

    public static BookShelfFrameLayout accessGetBottomFrame(BookShelfFragment fragment) {
        return fragment.bottomFrame;
    }

    private void addEditBook(BookInfo3 data) {
        BookshelfEditManager.getInstance().addBook(data);
    }

    private void updateSelectAllText() {
        if (editTitleView == null) {
            return;
        }
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            editTitleView.setVisibility(View.VISIBLE);
            FolderGridAdapter adapter = getCurrentFolderAdapter();
            // Without an adapter, the label is made visible but keeps its previous text.
            if (adapter != null) {
                if (adapter.isAllSelected()) {
                    editTitleView.setText(R.string.public_cancel_select_all);
                } else {
                    editTitleView.setText(R.string.public_select_all);
                }
            }

        } else {
            editTitleView.setVisibility(View.GONE);
        }
    }

    public static ValueAnimator accessSetFadeAnimator(BookShelfFragment fragment, ValueAnimator animator) {
        fragment.fadeAnimator = animator;
        return animator;
    }

    public static boolean accessIsDragging(BookShelfFragment fragment) {
        return fragment.isDragging;
    }

    private void removeEditBook(BookInfo3 data) {
        BookshelfEditManager.getInstance().addBookQuietly(data);
    }

    private void onGridTranslateUpdate(ValueAnimator animator) {
        int intValue = (Integer) animator.getAnimatedValue();
        bookGrid.setTranslationY(intValue);
        bookGrid.setPaddingTop(gridPaddingTop);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
        if (layoutParams != null) {
            // Setting the bottom margin to the same value as the translation shrinks the grid by
            // as much as it moves down. Its bottom edge therefore stays at the parent's bottom on
            // every frame.
            layoutParams.bottomMargin = intValue;
            bookGrid.setLayoutParams(layoutParams);
        }
        bookGrid.requestLayout();
    }

    private void updateEditSubtitle2(int count) {
        if (cancelButton != null) {
            if (shelfMode == ShelfMode.Normal) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                String title;
                // A count of zero or less shows the hint instead of a selected count. The
                // select-all text is refreshed in every mode.
                if (count <= 0) {
                    title = getResources().getString(R.string.bookshelf_edit_subtitle_hint);
                } else {
                    title = getResources().getString(R.string.bookshelf_edit_subtitle_selected, count);
                }
                cancelButton.setText(title);
            }
        }
        updateSelectAllText();
    }

    public static View accessGetNavBarView(BookShelfFragment fragment) {
        return fragment.navBarView;
    }

    public static boolean accessSetDragging(BookShelfFragment fragment, boolean dragging) {
        fragment.isDragging = dragging;
        return dragging;
    }
}
