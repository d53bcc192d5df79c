package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.ShelfBookDeleteThread;
import com.torbedor.iReader.bookshelf.manager.ShelfBookManager;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.read.edu.R;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import app.core.AnimUtil;
import app.core.BookInfo3;
import app.core.ChapterCacheManager;
import app.core.GuideConfig;
import app.core.LifecycleCallbacks;
import app.core.OpenModeManager;
import app.core.PreferenceStore;
import app.core.RootViewHost;
import app.core.ShelfCursorProvider;
import app.core.SyncMessage;
import app.core.VoteCacheManager;

public class BookShelfFragment extends BaseFragment<com.torbedor.iReader.ui.presenter.BookShelfPresenter> implements LifecycleCallbacks {

    private static final long ANIM_DURATION_MS = 160L;
    private static final int SEARCH_INPUT_LIMIT = 10;
    /**
     * This object identifies this fragment's request to the progress dialog listener.
     */
    private static final Object LOCK = new Object();
    private static final int DEFAULT_MARGIN_PX ;
    private static final int DEFAULT_PADDING_PX;

    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialogHelper;
    private FolderCloseListener bookEditHelper;
    private TitleBar titleBar;
    private ArrayList<String> folderNames;
    private com.torbedor.iReader.guide.GuideHelper guideHelper;
    private SyncMessage bookAnimationConfig;
    private EditText searchEdit;
    private ShelfBookDeleteThread bookManager;
    private ImageView backButton;
    private com.torbedor.iReader.sign.SignController signController;
    private ImageView searchIcon;
    private String currentClassName;
    private Point firstPoint;
    private boolean isDragging;
    private View headerView;
    private boolean isPendingExit;
    private boolean hasPendingRefresh;
    private TextView cancelText;
    private TextView deleteButtonText;
    private TextView tipText;
    private int navBarHeight;
    private int gridPaddingTop;
    private RootViewHost hostActivity;
    private ImageView backgroundBlur;
    private TextView classNameText;
    private TextView editButtonText;
    private View bgView;
    private FrameLayout rootLayout;
    private LinearLayout folderContainer;
    private LinearLayout bottomContainer;
    private LinearLayout editBottomBar;
    private RelativeLayout bottomRoot;
    private RelativeLayout topLayout;
    private BookShelfFrameLayout folderLayout;
    private View blankView;
    private DigestLayout digestLayout;
    private View footerLine;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf bookGrid;
    private FolderViewPager folderPager;
    private long animDuration = 250L;
    private int currentPosition = -1;
    private Time currentTime = new Time();
    public ShelfMode shelfMode = ShelfMode.Normal;
    private BookInfo3 currentBook = null;
    private boolean needRefreshShelf = false;
    private boolean hasShownGuide = false;
    private boolean isFolderOpening = false;
    private boolean isSyncing = false;
    private boolean isAnimating = false;

    /**
     * The edit count is refreshed before the static notifiers run, so they see the new count.
     */
    private BookshelfEditManager.OnEditChangeListener dataChangeListener = new BookshelfEditManager.OnEditChangeListener() {

        @Override
        public void onEditCountChanged(int nSelSize) {
            BookShelfFragment.this.updateEditCount();
            onEditSizeChanged(BookShelfFragment.this, nSelSize);
            onBookSelectionUpdated(BookShelfFragment.this);
        }
    };

    static {
        // Both values are 8 dip, converted once when the class loads. The application context must
        // therefore already exist before this class is first touched.
        int dip2 = 0x8;
        int i = 0x8;
        DEFAULT_MARGIN_PX = Util.dipToPixel2(APP.getAppContext(), dip2);
        DEFAULT_PADDING_PX = Util.dipToPixel2(APP.getAppContext(), i);
    }

    public interface ShelfActionListener {
        void onComplete();

        void onStart();
    }

    public enum AnimationMode {
        NONE,
        Animation
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * This only acts while the footer view is still attached. The field is nulled after removal,
     * so a second run does nothing. The adapter reload is posted so it runs after the view removal
     * has been processed.
     */
    private Runnable removeFolderRunnable = new Runnable() {

        @Override
        public void run() {
            if (getFooterView(BookShelfFragment.this) != null
                    && getFooterView(BookShelfFragment.this).getParent() != null) {
                getTopLayout(BookShelfFragment.this).removeView(getFooterView(BookShelfFragment.this));
                setFooterView(BookShelfFragment.this, null);
                BookShelfFragment.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadShelfAdapter(BookShelfFragment.this);
                    }
                });
            }
        }
    };

    public BookShelfFragment() {
        setPresenter(new com.torbedor.iReader.ui.presenter.BookShelfPresenter(this));
    }

    /**
     * This returns isAnimating, which is also cleared when the progress dialog is dismissed.
     */
    public static boolean isItemDragging(BookShelfFragment bookShelfFragment) {
        return bookShelfFragment.isAnimating;
    }

    public static OpenBookView setOpenBookView(BookShelfFragment bookShelfFragment, OpenBookView view) {
        bookShelfFragment.openBookView = view;
        return view;
    }

    public static void reloadShelf(BookShelfFragment bookShelfFragment) {
        bookShelfFragment.refreshAll();
    }

    /**
     * msg.obj carries the count of unsynced books; anything that is not an Integer counts as 0. If
     * the blank view is absent or detached, the adapter is rebound only when that count is
     * positive. Otherwise the footer line fades out over 300 ms and the footer is removed 2000 ms
     * later.
     */
    private void handleFadeMessage(Message msg) {
        int nUnsyncNum = msg.obj instanceof Integer ? (int) msg.obj : 0;

        if (blankView == null || blankView.getParent() == null) {

            if (nUnsyncNum > 0) {
                bindShelfAdapter();
            }
        } else {

            final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setAnimationListener(new OnUpdateCountAnimationListener(this, nUnsyncNum));
            alphaAnimation.setDuration(0x12c);
            footerLine.startAnimation(alphaAnimation);
            getHandler().postDelayed(removeFolderRunnable, 0x7d0);
        }
    }

    /**
     * A missing SD card stops only the add path; a refresh without adding still runs. Playback
     * stops first if edit mode is on or the selected book is the current voice book.
     */
    private void refreshFromSdcard(boolean isAdd) {
        if (!SDCARD.hasSdcard() && isAdd) {
            showOkDialog(APP.getString(R.string.no_sdcard), APP.getString(R.string.tip_sdcard_file_not_can),
                    null);
            return;
        }
        if (BookshelfEditManager.getInstance().isEnabled() || BookshelfEditManager.getInstance().isCurrentVoiceBookSelected()) {
            com.torbedor.iReader.voice.media.PlayNotificationManager.getInstance().stopPlayback();
        }
        // The listener is registered under LOCK before the thread starts, so a cancel can reach
        // bookManager. bookManager is cleared on every cancel, but the running thread is cancelled
        // only when the object matches getLock().
        progressDialogHelper.setDialogListener(new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object object) {
                if (object.equals(getLock())) {
                    if (bookManager != null)
                        bookManager.cancel();
                }
                bookManager = null;
            }

        }, LOCK);

        bookManager = new ShelfBookDeleteThread(getHandler(), isAdd);
        bookManager.execute();
        // The thread is started before watchers are told, so listeners see the job already
        // running.
        Watcher.getInstance().notifyWatcher(1002, null);
    }


    /**
     * Clicks are ignored in Eidt_Drag mode. Entries whose path is the "Net_Book_Path" marker, or
     * null, never open the detail dialog.
     */
    private void onBookItemSelected(BookInfo3 bookInfo) {

        if (shelfMode == ShelfMode.Eidt_Drag) {
            return;
        }
        if (bookInfo != null && bookInfo.path != null && !bookInfo.path.equals("Net_Book_Path")) {
            currentBook = null;
            currentBook = bookInfo;
            showBookDetailDialog();

        }
    }

    public static boolean setItemDragging(BookShelfFragment bookShelfFragment, boolean value) {
        bookShelfFragment.isAnimating = value;
        return value;
    }

    public static void notifyItemChanged(BookShelfFragment bookShelfFragment, int value) {
        bookShelfFragment.updateEditSubtitle3(value);
    }

    public static void handleItemClick(BookShelfFragment bookShelfFragment, int resId, BookImageView bookImageView) {
        bookShelfFragment.onEditItemClick(resId, bookImageView);
    }

    /**
     * The view is created and attached only once, then reused by making it visible again. It goes
     * into the host's root view, or into the window decor view when there is no host or no root.
     * -1 is MATCH_PARENT for both sizes.
     */
    private void showOpenBookView() {
        if (openBookView == null) {
            openBookView = new OpenBookView(APP.getAppContext());

            ViewGroup rootView = hostActivity == null ? null : hostActivity.getRootView();
            if (rootView == null) {
                rootView = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            rootView.addView(openBookView, new FrameLayout.LayoutParams(-1, -1));
        } else if (openBookView.getVisibility() != View.VISIBLE) {
            openBookView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * This acts only in Edit_Normal. A missing first holder or a holder of type 0x0d ends the
     * click.
     */
    private void onEditItemClick(int groupPosition, BookImageView shelfItem) {
        if (BookshelfEditManager.getInstance().getShelfMode() != ShelfMode.Edit_Normal) {
            return;
        }
        BookInfo3 placeholderBook = shelfItem.getBookHolder(0);
        if (placeholderBook == null || placeholderBook.type == 0x0d) {
            return;
        }
        // Folders open rather than toggle. In group 0 a tap in the close rect closes the folder
        // instead. The grid's touch-down point is shifted into the item's own coordinates before
        // that test.
        if (shelfItem.isFolder) {
            if (Util.inQuickClick()) {
                return;
            }
            if (groupPosition == 0 && bookGrid != null) {
                float touchX = bookGrid.getDownX();
                float touchY = bookGrid.getDownY();
                if (shelfItem.isPointInCloseRect((int) (touchX - shelfItem.getLeft()), (int) (touchY - shelfItem.getTop()))) {
                    if (bookEditHelper != null) {
                        bookEditHelper.onFolderClose(shelfItem.getFolderName());
                    }
                    return;
                }
            }
            openFolderView(shelfItem);
            return;
        }
        BookImageView.ImageStatus imageStatus = shelfItem.getmImageStatus();
        BookImageView.ImageStatus selectedStatus = BookImageView.ImageStatus.Selected;
        // A tap flips between Selected and Edit. Selected goes to Edit through selectItem, and
        // Edit goes to Selected through addEditBook.
        if (imageStatus == selectedStatus) {
            shelfItem.setmImageStatus(BookImageView.ImageStatus.Edit);
            shelfItem.startScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 255.0f, 255.0f, null);
            selectItem(shelfItem.getBookHolder(0));
        } else if (imageStatus == BookImageView.ImageStatus.Edit) {
            shelfItem.setmImageStatus(selectedStatus);
            shelfItem.startScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 255.0f, 255.0f, null);
            addEditBook(shelfItem.getBookHolder(0));
        }
        updateEditCount();
        // Group 1 is inside an open folder. The folder tile on the shelf keeps its own count: it
        // goes down when the item is now Edit and up when it is now Selected.
        if (groupPosition == 1) {
            BookImageView shelfItemFolder = bookGrid.findFolderView(shelfItem.getFolderName());
            if (shelfItemFolder != null) {
                if (shelfItem.getmImageStatus() == BookImageView.ImageStatus.Edit) {
                    shelfItemFolder.decrementSelectedCount();
                } else {
                    shelfItemFolder.incrementSelectedCount();
                }
                shelfItemFolder.invalidate();
            }
            updateSelectAllText();
        }
        if (groupPosition == 0) {
            updateSelectedCount();
        }
    }

    public static void showProgress(BookShelfFragment bookShelfFragment, String tip) {
        bookShelfFragment.showProgressMessage(tip);
    }

    /**
     * This returns isPendingExit.
     */
    public static boolean isPopupShowing(BookShelfFragment bookShelfFragment) {
        return bookShelfFragment.isPendingExit;
    }

    public static void onEditItemRemove(BookShelfFragment bookShelfFragment, BookImageView shelfItem) {
        bookShelfFragment.openFolderView(shelfItem);
    }

    /**
     * The open-dialog check is repeated after the 800 ms delay because a dialog may have appeared
     * in the meantime.
     */
    private void showFolderGuide() {
        if (rootLayout == null) {
            return;
        }
        if (DialogManager.getInstance().isShow()) {
            return;
        }
        if (GuideConfig.needShowGuide("guideNew2", 1001)) {
            rootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getGuideHelper(BookShelfFragment.this) == null)
                        setGuideHelper(BookShelfFragment.this, new com.torbedor.iReader.guide.GuideHelper());

                    if (DialogManager.getInstance().isShow()) {
                        return;
                    }

                    BookShelfFragment fragment = BookShelfFragment.this;
                    int[] location = getBookLocation(fragment, getDragBookView(fragment));
                    // With time sort, the guide points at the first visible grid child instead of
                    // the drag book. Its y is the grid's top plus paddings plus the header's
                    // offset, minus the header's scroll.
                    if (BookSHUtil.isTimeSort() && getGridView(BookShelfFragment.this) != null
                            && getGridView(BookShelfFragment.this).getChildCount() > 0) {
                        BookImageView item = (BookImageView) getGridView(BookShelfFragment.this).getChildAt(0);
                        location[0] = getBookIndex(BookShelfFragment.this, item);
                        location[1] = (Math.round(getGridView(BookShelfFragment.this).getY())
                                + getGridView(BookShelfFragment.this).getPaddingTop())
                                + getShelfHeadParent(BookShelfFragment.this).getTop() + BookImageView.HEADER_PADDING
                                + BookImageView.TOP_PADDING - getShelfHeadParent(BookShelfFragment.this).getScrollY();
                    }
                    // The status bar height is added only when the activity does not draw under a
                    // transparent status bar.
                    location[1] += ((ActivityBase) getActivity()).isTransparentStatusBarAble() ? 0
                            : Util.getStatusBarHeight();
                    getGuideHelper(BookShelfFragment.this).showGuide(getActivity(),
                            getDragBookView(BookShelfFragment.this), location, "guideNew2");
                }
            }, 0x320);
        }
    }


    private void enterDragMode() {
        setShelfMode(ShelfMode.Eidt_Drag);

    }

    /**
     * This is skipped while an animation runs. The field is set up only after the scale-in ends,
     * and that work is posted again so the edit view is laid out first.
     */
    private void showRenameEditor() {
        if (isAnimationRunning()) {
            return;
        }
        String text = classNameText.getText().toString();
        searchEdit.setText(text);
        editButtonText.setVisibility(View.GONE);
        classNameText.setVisibility(View.INVISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);

        AnimUtil.scaleAnimation(bottomContainer, 0.0f, 1.0f, 1.0f, 1.0f, 200L, Boolean.TRUE, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getSearchEdit(BookShelfFragment.this).post(new Runnable() {
                    @Override
                    public void run() {
                        getSearchIcon(BookShelfFragment.this)
                                .setOnClickListener(getRenameClickListener(BookShelfFragment.this));
                        getSearchEdit(BookShelfFragment.this).setFocusableInTouchMode(true);
                        getSearchEdit(BookShelfFragment.this).requestFocus();
                        // Null text is treated as empty. Text longer than 10 characters is cut to
                        // 10 before the input limit is applied, so the existing name fits the
                        // filter.
                        String str = getSearchEdit(BookShelfFragment.this).getText() == null ? ""
                                : getSearchEdit(BookShelfFragment.this).getText().toString();
                        int length = str.length();
                        if (length > SEARCH_INPUT_LIMIT) {
                            getSearchEdit(BookShelfFragment.this).setText(str.substring(0, SEARCH_INPUT_LIMIT));
                        }
                        try {
                            Util.limitInputLength(getSearchEdit(BookShelfFragment.this), SEARCH_INPUT_LIMIT);
                            getSearchEdit(BookShelfFragment.this)
                                    .setSelection(getSearchEdit(BookShelfFragment.this).getText().length());
                            getSearchEdit(BookShelfFragment.this).selectAll();
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        getSearchEdit(BookShelfFragment.this).setHighlightColor(
                                ThemeManager.getInstance().getColor(R.color.theme_red_font_color)
                        );
                        // The keyboard request is posted once more so it runs after the focus
                        // request has taken effect.
                        BookShelfFragment.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.requestVirtualKeyboard(
                                        BookShelfFragment.this.getActivity(),
                                        getSearchEdit(BookShelfFragment.this)
                                );
                            }
                        });
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static void moveItemAnimated(BookShelfFragment bookShelfFragment, BookImageView bookImageView, String bookPath, Runnable runnable) {
        bookShelfFragment.loadCoverAsync(bookImageView, bookPath, runnable);
    }

    public static boolean setPopupShowing(BookShelfFragment bookShelfFragment, boolean value) {
        bookShelfFragment.isPendingExit = value;
        return value;
    }

    public static boolean canDragBook(BookShelfFragment bookShelfFragment, BookInfo3 bookInfo) {
        return bookShelfFragment.isNetBook(bookInfo);
    }


    /**
     * Books are removed only when their file is gone, the path is not the net-book marker, and the
     * book is neither downloading nor caching. Complete-flagged cartoons and types 26 and 27 are
     * never touched. Any throwable is logged and ends the scan.
     */
    private void removeMissingBooks() {
        try {
            Cursor cursor = new ShelfCursorProvider().getCursor();
            while (cursor != null && cursor.moveToNext()) {
                int downtotalsize = cursor.getInt(cursor
                        .getColumnIndex("downtotalsize"));
                int bookdType = cursor.getInt(cursor
                        .getColumnIndex("type"));
                if (com.torbedor.iReader.cartoon.CartoonUtil.isCompleteFlag(downtotalsize) || bookdType == 26
                        || bookdType == 27) {
                    continue;
                }
                String path = cursor.getString(cursor
                        .getColumnIndex("path"));
                if (!FILE.isExist(path) && !path.equals("Net_Book_Path")
                        && !com.torbedor.iReader.core.ebk3.Ebk3DownloadManager.getInstance().isDownloading(path)
                        && !ChapterCacheManager.getInstance().isCaching(path)) {
                    // The search index entry goes first, then the DB row, the files, and every
                    // cache keyed by the book id.
                    com.torbedor.iReader.bookshelf.search.BookSearchManager.getInstance().removeBook(path);
                    String coverPath = cursor.getString(cursor
                            .getColumnIndex("coverpath"));
                    int bookId = cursor.getInt(cursor
                            .getColumnIndex("bookid"));
                    DBAdapter.getInstance().deleteBook(path);
                    FILE.delete(path);
                    FILE.delete(coverPath);
                    FILE.delete(PATH.getChapListPathName_New(bookId));
                    FILE.clearChapCache(bookId);
                    com.torbedor.iReader.chapadv.ChapAdvUtil.deleteDir(
                            String.valueOf(bookId));
                    VoteCacheManager.clear(String.valueOf(bookId));
                    OpenModeManager.getInstance().remove(String.valueOf(bookId));
                    PreferenceStore.getInstance().remove(String.valueOf(bookId));
                }
            }
            // The shelf is put back in Normal mode once the scan finishes.
            onShelfItemAction(ShelfMode.Normal, null, null);
            Util.close(cursor);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    private void startDragMode(BookImageView selectView) {
        if (selectView == null) {
            return;
        }
        setShelfMode(ShelfMode.Eidt_Drag);
        setDragViewSelected(selectView);
        setupShelf();
    }

    /**
     * The blur view must exist before the blur bitmap is taken. The folder container slides up
     * from one full height of itself to its resting place.
     */
    private void enterEditMode() {
        ensureBlurView();
        updateEditSubtitle2(BookshelfEditManager.getInstance().getEditSize());
        folderLayout.setVisibility(View.VISIBLE);
        bgView.setVisibility(View.VISIBLE);
        getBlurBitmap();
        setCoverVisible(true);
        AnimUtil.alphaAnimation(bgView, 0.0f, 1.0f, animDuration, Boolean.FALSE, null);
        AnimUtil.alphaAnimation(backgroundBlur, 0.0f, 1.0f, animDuration, Boolean.FALSE, null);
        AnimUtil.translateAnimation(folderContainer, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0f, animDuration,
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        onFolderOpenStart(BookShelfFragment.this);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The current page is looked up using its pager index as the view id.
                        // Listeners are attached only after the slide-in ends; if no view is
                        // found, none are attached.
                        ViewGridFolder viewFolder = (ViewGridFolder) getFolderViewPager(BookShelfFragment.this).findViewById(
                                getFolderViewPager(BookShelfFragment.this).getCurrentItem()
                        );
                        if (viewFolder != null) {
                            viewFolder.setBookShelfFragment(BookShelfFragment.this);
                            viewFolder.setiNotifyListener(getNotifyListener(BookShelfFragment.this));
                            viewFolder.setIDismissFolderLitener(getDismissListener(BookShelfFragment.this));
                            viewFolder.setmILongClickListener(getLongClickListener(BookShelfFragment.this));
                            viewFolder.setOnBookItemClickListener(getItemClickListener(BookShelfFragment.this));
                        }
                    }
                });
        updateSelectAllText();

    }

    public static void refreshFolderView(BookShelfFragment bookShelfFragment) {
        bookShelfFragment.dismissLoadingDialog();
    }

    /**
     * This returns hasPendingRefresh.
     */
    public static boolean isEditDragging(BookShelfFragment bookShelfFragment) {
        return bookShelfFragment.hasPendingRefresh;
    }

    public static BookInfo3 setPendingBook(BookShelfFragment bookShelfFragment, BookInfo3 bookInfo) {
        bookShelfFragment.currentBook = bookInfo;
        return bookInfo;
    }

    /**
     * At 20 or more folders a toast is shown instead of the dialog.
     */
    private void showCreateFolderDialog(Activity activity) {
        int folderLimit = 20;
        if (DBAdapter.getInstance().queryAllClassfy().size() >= folderLimit) {
            APP.showToast(this.getString(R.string.bookshelf_folder_count_limit));
            return;
        }
        BookshelfDialogs.showNewFolderDialog(activity, APP.getString(R.string.add_new_folder_name), dialogListener);

    }

    /**
     * Normal goes to Edit_Normal only when a view was pressed. Eidt_Drag drops back to
     * Edit_Normal. Edit_Normal is left as it is.
     */
    private void toggleEditMode(BookImageView selectView) {
        if (shelfMode == ShelfMode.Normal) {
            if (selectView == null) {
                return;
            }
            setShelfMode(ShelfMode.Edit_Normal);
            setDragViewSelected(selectView);
            setupShelf();
        } else {
            if (shelfMode == ShelfMode.Eidt_Drag) {
                setShelfMode(ShelfMode.Edit_Normal);
                notifyAdaptersChanged();
            }
        }
    }


    private void showProgressMessage(String message) {
        progressDialogHelper.showDialog(message, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                setItemDragging(BookShelfFragment.this, false);
            }


        });
    }

    public static void onBookDragged(BookShelfFragment bookShelfFragment, BookInfo3 bookInfo, BookDragView dragView) {
        bookShelfFragment.endBookDrag(bookInfo, dragView);
    }

    public static boolean setEditDragging(BookShelfFragment bookShelfFragment, boolean value) {
        bookShelfFragment.hasPendingRefresh = value;
        return value;
    }

    public static boolean isBookMovable(BookShelfFragment bookShelfFragment, BookInfo3 bookInfo) {
        return bookShelfFragment.checkBookBeforeOpen(bookInfo);
    }

    /**
     * A null view yields {0, 0}. The status bar height is subtracted when it is not transparent.
     * For example, a window y of 400 with a 50 px status bar gives 350 plus the top paddings.
     */
    private int[] getViewLocation(BookImageView view) {
        int[] location = new int[2];
        if (view == null) {
            return location;
        }
        view.getLocationInWindow(location);

        int statusBarHeight = 0;
        if (!((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            statusBarHeight = Util.getStatusBarHeight();
        }

        location[1] = location[1] + BookImageView.imagePaddingTop
                + BookImageView.TOP_PADDING - statusBarHeight;
        location[0] += BookImageView.LEFT_PADDING;

        return location;
    }

    /**
     * The current button label decides the direction. Select all adds every non-null book and sets
     * the folder tile count to the list size. The other branch deselects them all and sets the
     * count to 0.
     */
    private void toggleSelectAll() {
        if (isAnimationRunning()) {
            return;
        }
        String text = editButtonText.getText().toString();
        CopyOnWriteArrayList<BookInfo3> folderBooks = ShelfBookManager.getInstance().getFolderBooks(currentClassName);
        BookImageView folderView;
        if (this.getResources().getString(R.string.public_select_all).equals(text)) {
            int count = 0;
            if (folderBooks != null) {
                count = folderBooks.size();
                for (int i = 0; i < folderBooks.size(); i++) {
                    BookInfo3 shelfBook = folderBooks.get(i);
                    if (shelfBook != null) {
                        addEditBook(shelfBook);
                    }
                }
            }
            folderView = bookGrid.findFolderView(currentClassName);
            if (folderView != null) {
                folderView.setFolderSelectedBookCounts(count);
                folderView.invalidate();
            }
            editButtonText.setText(R.string.public_cancel_select_all);
        } else {
            if (folderBooks != null) {
                for (int i = 0; i < folderBooks.size(); i++) {
                    BookInfo3 shelfBook = folderBooks.get(i);
                    if (shelfBook != null) {
                        selectItem(shelfBook);
                    }
                }
            }

            folderView = bookGrid.findFolderView(currentClassName);
            if (folderView != null) {
                folderView.setFolderSelectedBookCounts(0);
                folderView.invalidate();
            }
            editButtonText.setText(R.string.public_select_all);
        }
        BaseAdapter adapter = getCurrentFolderAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    private BookshelfMorePopup bookDialog;

    /**
     * A popup that is already showing is dismissed before showing it again. It is created once and
     * then reused.
     */
    private void showMoreMenu() {
        if (bookDialog != null && bookDialog.isShowing()) {
            bookDialog.dismiss();
        }
        if (null == bookDialog) {
            bookDialog = new BookshelfMorePopup(getActivity());
            bookDialog.setOnMenuItemClickListener(new BookshelfMorePopup.MenuItemClickListener() {
                @Override
                public void onCloudBooksClick() {
                    com.torbedor.iReader.Entrance.PageEntrance.openCloudFragment(getActivity());
                    PluginRely.bdOnEvent(getActivity(), "1CCF6C_lOx3BI4N1R", "书架-我的书籍", 1, null);
                }

                @Override
                public void onOtherItemClick() {
                    onMoreMenuItemClick(BookShelfFragment.this);
                }
            });
        }
        bookDialog.showAt(headerView);

    }

    public static void showFolderNameDialog(BookShelfFragment bookShelfFragment, boolean editMode, ShelfActionListener listener) {
        bookShelfFragment.hideSearchPanel(editMode, listener);
    }

    public static void createFolder(BookShelfFragment bookShelfFragment, Activity activity) {
        bookShelfFragment.showCreateFolderDialog(activity);
    }

    public static void animateBookToView(BookShelfFragment bookShelfFragment, BookInfo3 bookInfo, View dragView, AnimationMode mode) {
        bookShelfFragment.openBookWithFixCheck(bookInfo, dragView, mode);
    }

    /**
     * This is the x position within the shelf. For example, a grid left of 20 and an item left of
     * 100 gives 120 plus LEFT_PADDING.
     */
    private int getItemX(BookImageView draggedShelfItem) {
        return bookGrid.getLeft() + draggedShelfItem.getLeft() + BookImageView.LEFT_PADDING;
    }

}
