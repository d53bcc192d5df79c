package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.ChapDownloadTask;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import app.core.AnimUtil;
import app.core.BookFile;
import app.core.BookInfo3;
import app.core.DisplayStateCallback;
import app.core.DownloadListener;
import app.core.LifecycleCallbacks;
import app.core.LoadCallback;
import app.core.PdfUpdateHelper;
import app.core.PlayerListenerAdapter;
import app.core.ShelfHost;
import app.core.ShelfItem;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements LifecycleCallbacks {

    private static final Object LOCK = new Object();

    /**
     * Computed once when the class loads, so the app context must already exist by then.
     */
    private static final int DEFAULT_MARGIN_PX = Util.dipToPixel2(APP.getAppContext(), 8);

    private long shortAnimDuration = 150;
    private int pendingPosition = -1;
    private int gridPaddingTop;
    public enum AnimationMode {
        NONE, Animation
    }

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    public ShelfMode shelfMode = ShelfMode.Normal;

    private Point firstPoint;
    private OpenBookView openBookView;
    private BookInfo3 currentBook = null; //需要打开的book
    private ArrayList<String> folderNames; //文件夹名称集合

    // 文件分类名称
    private String currentClassName;
    private int dragTargetIndex;

    private RelativeLayout folderOnlyLayout;

    private LinearLayout bottomBar;
    private LinearLayout bottomBar2;
    private BookShelfFrameLayout bottomFrame;
    private GuideHelper guideHelper;

    private BookShelfFrameLayout shelfFrame;

    private ShelfHost hostActivity;

    private View dimView;
    private BookImageView clickedBookView;
    private TitleBar titleBar;
    private TextView editTitleView;
    private TextView classNameText;
    private View classNameBar;

    private TextView doneButton;
    private boolean allSelected = false;
    private EditText searchEdit;
    private boolean isMoving = false;
    private TextView editButtonText; // 全选 取消全选
    private Dialog loadingDialog = null;
    private TextView deleteButtonText;
    private TextView bottomLabel;

    private FrameLayout rootLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf bookGrid;
    private TextView cancelText;
    private DisplayStateCallback bookMenuHelper;
    private FrameLayout folderContainer;

    private TextView selectedBooksTitle;
    // 可选书籍总数
    private int selectableCount = 0;
    private ArrayList<MenuItem> sortMenuItems = null;
    private boolean isFirstLoad = true;
    private boolean isAnimating = false;
    private RelativeLayout bottomHostLayout;

    private LoadCallback searchListener = new LoadCallback() {

        @Override
        public void onNotify(String keyword) {
            BookShelfFragment.onSearchTextChanged(BookShelfFragment.this, keyword);
        }
    };

    private int navBarHeight;

    private VoicePlayerListener playerListener;

    public class VoicePlayerListener extends PlayerListenerAdapter {
        @Override
        public void cancel(int bookId, int reason) {
            super.cancel(bookId, reason);
            refreshShelfCache(BookShelfFragment.this, bookId, false);
        }

        @Override
        public void onMediaError(int bookId, int chapIndex, Exception e) {
            super.onMediaError(bookId, chapIndex, e);
            refreshShelfCache(BookShelfFragment.this, bookId, false);
        }

        @Override
        public void onPlayerStateChanged(ChapterBean chapterBean, String context, int state) {
            super.onPlayerStateChanged(chapterBean, context, state);
            if (chapterBean == null) {
                return;
            }
            if (state == 0 || state == 4) {
                refreshShelfCache(BookShelfFragment.this, chapterBean.mBookId, false);
            }
            // This final call always runs. It passes true only when state is 3, so states 0 and 4
            // finish with false, like every state other than 3.
            refreshShelfCache(BookShelfFragment.this, chapterBean.mBookId, state == 3);
        }
    }

    /**
     * Only visible children of the main grid and of the open folder grid are checked. Each loop
     * stops at the first child that refreshOnlineStatus reports as matching.
     */
    private void highlightBookInGrids(String path, boolean highlight) {
        if (path == null || path.equals("")) return;
        if (bookGrid != null && bookGrid.isShown()) {
            int start = bookGrid.getFirstVisiblePosition();
            int end = bookGrid.getLastVisiblePosition();
            // end - start + 1 children are visible, so the loop runs to end - start inclusive.
            for (int i = 0; i <= end - start; ++i) {
                BookImageView item = (BookImageView) bookGrid.getChildAt(i);
                if (refreshOnlineStatus(item, path, highlight)) break;
            }
        }
        if (shelfFrame != null && shelfFrame.isShown()) {
            ViewGridFolder grid = getCurrentFolderGrid();
            if (grid != null) {
                int start = grid.getFirstVisiblePosition();
                int end = grid.getLastVisiblePosition();
                for (int i = 0; i <= end - start; ++i) {
                    BookImageView item = (BookImageView) grid.getChildAt(i);
                    if (refreshOnlineStatus(item, path, highlight)) break;
                }
            }
        }
    }

    public static Dialog getProgressDialog(BookShelfFragment arg0) {
        return arg0.loadingDialog;
    }

    public static LinearLayout getBottomBar(BookShelfFragment arg0) {
        return arg0.bottomBar;
    }

    public static TextView getFolderTitle(BookShelfFragment arg0) {
        return arg0.editTitleView;
    }

    @SuppressLint("InflateParams")
    private void initFolderOnlyView() {
        // Built once. The early return also keeps the status-bar padding below from being added
        // more than once.
        if (bottomFrame != null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService("layout_inflater");
        bottomFrame = (BookShelfFrameLayout) inflater.inflate(R.layout.bookshelf_folder_only, null, false);
        folderOnlyLayout = (RelativeLayout) bottomFrame.findViewById(R.id.bookshelf_folder_only_ll);
        dimView = bottomFrame.findViewById(R.id.move_to_folder_view_bg);
        selectedBooksTitle = (TextView) bottomFrame.findViewById(R.id.title_selected_books);
        // 沉浸式时标题下移状态栏高度
        if (getIsImmersive() && selectedBooksTitle != null) {
            selectedBooksTitle.setPadding(selectedBooksTitle.getPaddingLeft(),
                    selectedBooksTitle.getPaddingTop() + Util.getStatusBarHeight(),
                    selectedBooksTitle.getPaddingRight(), selectedBooksTitle.getPaddingBottom());
        }
        bottomFrame.setmIClickShadowAreaListener(footerClickListener);
        bottomHostLayout = (RelativeLayout) folderOnlyLayout.findViewById(R.id.folder_only_top_bar);
        bottomHostLayout.setOnClickListener(toolbarClickListener);
    }

    private void openBookByMode(BookInfo3 book, View itemView, AnimationMode mode) {
        // Multi-window mode, and types 26 and 27, always open without the animation.
        if (!APP.isInMultiWindowMode) {
            if (book != null && (book.bookType == 26 || book.bookType == 27)) {
                mode = AnimationMode.NONE;
            }
        } else {
            mode = AnimationMode.NONE;
        }
        switch (mode) {
            case Animation:
                openBookWithAnim(book, itemView);
                break;
            case NONE:
                firstPoint = new Point();
                if (bookGrid != null && bookGrid.getChildCount() > 0) {
                    BookImageView firstChild = (BookImageView) bookGrid.getChildAt(0);
                    int firstX = getItemX(firstChild);
                    firstPoint.x = firstX;
                }
                // With no animation, the open view starts from the first visible grid cell. y is
                // the grid's top edge in the head parent, plus padding and BookImageView.r1 and
                // x1, minus the current scroll. x stays 0 when the grid has no children.
                int firsYt = Math.round(bookGrid.getY()) + bookGrid.getPaddingTop() + shelfHeadParent.getTop() + BookImageView.r1 + BookImageView.x1
                        - shelfHeadParent.getScrollY();
                firstPoint.y = firsYt;
                if (openBookView != null) {
                    openBookView.setFirstPoint(firstPoint);
                }
                openShelfBook(false);
                break;
            default:
                break;
        }
    }

    private void reorderBooksBySortMode(int sortType) {
        String sqlNoFolder = "";
        String sqlInFolder = "";
        switch (sortType) {
            // Name sort and folder-first sort share the same query: books ordered by ext_txt3,
            // with ties broken by most recent read.
            case 1:// 姓名
            case 2:// 文件夹在前
                sqlNoFolder = "select id , name , ext_txt3 from booklist "
                        + "where class == ? "
                        + " and (isdeleted IS NULL OR isdeleted = 0) "
                        + " order by ext_txt3 , readlasttime desc ";
                break;
            case 3:// 最近阅读
                sqlNoFolder = "select id , name , readlasttime from booklist "
                        + "where class == ? "
                        + " and (isdeleted IS NULL OR isdeleted = 0) "
                        + " order by readlasttime desc "
                        + " , ext_txt3";
                break;
            case 4:// 本地在前
                sqlNoFolder = "select id , name , bookid from booklist "
                        + "where class == ? "
                        + " and bookid == 0 "
                        + " and type != 13"
                        + " and (isdeleted IS NULL OR isdeleted = 0) "
                        + " order by ext_txt3";
                sqlInFolder = "select id , name , bookid from booklist "
                        + "where class == ? "
                        + " and bookid != 0 "
                        + " and (isdeleted IS NULL OR isdeleted = 0) "
                        + " order by ext_txt3";
                break;
        }
        ArrayList<String> folders = DBAdapter.getInstance().queryShelfItemAllClass();
        if (folders != null && !folders.isEmpty()) {
            for (String folder : folders) {
                // 文件夹内排序
                int folderCounter = updateBookOrder(sqlNoFolder, folder, 1000000);
                // 本地在前要多分一次
                if (sortType == 4) {
                    // Local-first sorting runs two passes. The first query numbers local books
                    // (bookid 0, not type 13), and this pass continues from its counter, so online
                    // books always come after local ones in the same folder.
                    updateBookOrder(sqlInFolder, folder, folderCounter);
                }
            }
        }
    }

    public static GuideHelper getGuideHelper(BookShelfFragment arg0) {
        return arg0.guideHelper;
    }

    public static LinearLayout setBottomBar(BookShelfFragment arg0, LinearLayout arg1) {
        arg0.bottomBar = arg1;
        return arg1;
    }

    public static void refreshShelf(BookShelfFragment arg0) {
        arg0.toggleSelectAll();
    }

    private void updateSelectedCount() {
        if (shelfMode == ShelfMode.Normal) {
            return;
        }
        if (titleBar == null) {
            return;
        }
        CloudSyncManager asyncManager = CloudSyncManager.getInstance();
        selectableCount = 0;
        // Selectable count: a folder item (type 2) adds the number of its books, and a type 1 item
        // adds one only when it has a book. Other types add nothing.
        for (int i = 0; i < asyncManager.getCount(); i++) {
            CloudSyncManager.SyncShelfItem checkable = asyncManager.getShelfItem(i);
            if (checkable != null && checkable.shelfItem != null) {
                if (checkable.shelfItem.type == 2) {
                    CopyOnWriteArrayList<BookInfo3> list = CloudSyncManager.getInstance().getFolderBooks(checkable.shelfItem.folderName);
                    selectableCount += list == null ? 0 : list.size();
                } else {
                    if (checkable.shelfItem.type == 1 && checkable.book != null) {
                        selectableCount++;
                    }
                }
            }
        }
        if (titleBar.getTitleView() != null) {
            // The title action is disabled when nothing can be selected.
            titleBar.getTitleView().setEnabled(selectableCount != 0 ? true : false);
        }
        // Select-all shows as checked only when the edit selection size equals a non-zero
        // selectable count.
        if (selectableCount == 0 || BookshelfEditManager.getInstance().getEditSize() != selectableCount) {
            setSelectAllChecked(false);
        } else {
            setSelectAllChecked(true);
        }
    }

    private void openBookWithFixCheck(final BookInfo3 fileName, final View v, final AnimationMode mode) {
        if (fileName == null) {
            return;
        }
        // Only types 9 and 10 are checked. Their open-fail marker file, if it exists, makes the
        // user choose between fixing the book and going on.
        if (fileName.bookType == 9 || fileName.bookType == 10) {
            if (FILE.isExist(PATH.getBookNameCheckOpenFail(fileName.bookPath))) {
                IDefaultFooterListener footerListener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int tag, Object value) {
                        // Tag 11 is the fix choice, and it needs a network connection. The cached
                        // data and the book file are deleted before the database lookup by path.
                        // If the book has a positive id, chapter 1 is downloaded again; otherwise
                        // only a cannot-fix toast is shown.
                        if (tag == 11) {
                            if (Device.getNetType() == -1) {
                                APP.showToast(R.string.tips_cannot_fix_net_invalid);
                                return;
                            }
                            FILE.delete(PATH.getBookCachePathNamePostfix(fileName.bookPath));
                            FILE.delete(fileName.bookPath);
                            BookItem bookItem = DBAdapter.getInstance().queryBook(fileName.bookPath);
                            if (bookItem != null && bookItem.mBookID > 0) {
                                String id = PATH.getChapPathName(bookItem.mBookID, 1);
                                String sId = URL.appendURLParam(Util.getBookChapTmpDownloadURL(bookItem.mBookID, 1));
                                final ChapDownloadTask ChapDownload = new ChapDownloadTask(sId, fileName.bookPath, id, bookItem.mBookID, 1);
                                APP.ProgressDialogListener listener = new APP.ProgressDialogListener() {

                                    @Override
                                    public void onCancel(Object arg0) {
                                        ChapDownload.cancel();
                                    }
                                };
                                ChapDownload.setListener(new DownloadListener() {

                                    @Override
                                    public void onStart() {
                                        APP.showProgressDialog("", listener, ChapDownload);
                                    }

                                    @Override
                                    public void onFailed() {
                                        APP.hideProgressDialog();
                                        APP.showToast(R.string.tips_fix_fail);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        APP.hideProgressDialog();
                                        // The open-fail marker is removed only after a successful
                                        // download, so a failed fix shows the prompt again on the
                                        // next open.
                                        FILE.delete(PATH.getBookNameCheckOpenFail(fileName.bookPath));
                                        APP.showToast(R.string.tips_fix_success);
                                    }
                                });
                                ChapDownload.start();
                            } else {
                                APP.showToast(R.string.tips_cannot_fix);
                            }
                        } else {
                            bindEditItemView(BookShelfFragment.this, fileName, v, mode);
                        }
                    }
                };
                APP.showDialog(getString(R.string.title_fix_lastopen), getString(R.string.tips_lastopen_fail), R.array.alert_btn_fix_openfail,
                        footerListener, null);
            } else {
                openBookByMode(fileName, v, mode);
            }
        } else {
            openBookByMode(fileName, v, mode);
        }

    }

    public static GuideHelper setGuideHelper(BookShelfFragment arg0, GuideHelper arg1) {
        arg0.guideHelper = arg1;
        return arg1;
    }

    public static ArrayList getMenuItems(BookShelfFragment arg0) {
        return arg0.sortMenuItems;
    }

    public static void refreshFolderView2(BookShelfFragment arg0) {
        arg0.showRenameEditor();
    }

    /**
     * Returns true only when the book may be opened now. Every false path has already acted on the
     * click itself: it toggled a download, routed the book elsewhere, showed a delete prompt or
     * showed a plugin prompt.
     */
    private boolean checkBookBeforeOpen(BookInfo3 bookInfo3) {
    	 // currentBook is set before any check, so it holds this book even when the open is
    	 // refused.
    	 currentBook = bookInfo3;
        // 正在下载 取消
        if (bookInfo3 != null && bookInfo3.extra.status != 0) {
        	// A book whose extra.status is not 0 has a download task. The click toggles that task
        	// instead of opening the book, then refreshes its look on the visible grids.
        	Ebk3DownloadManager.getInstance().toggleTaskStatus(currentBook.bookPath);
            // 更新本书架状态显示
        	highlightBookInGrids(currentBook.bookPath, false);
            return false;
        }

        if (bookInfo3 != null && !TextUtils.isEmpty(bookInfo3.bookPath) && !new File(currentBook.bookPath).exists() &&
                !CartoonUtil.isCompleteFlag(currentBook.totalSize)) {
            // Types 26, 27 and 29 pass even when the file is missing. Other types with a missing
            // file and no complete flag are refused.
            if (currentBook.bookType != 26 && currentBook.bookType != 27 && currentBook.bookType != 29) {
                // A missing book with a non-zero bookId goes to K12Rely.openBook. One with bookId
                // 0 is local, so the user is asked to delete its shelf entry.
                if (bookInfo3.bookId != 0) {
                    K12Rely.openBook(bookInfo3.bookId);
                } else {
                    // 本地书已删除，提示删除
                    showDeleteBookDialog(currentBook.bookPath, currentBook.bookName, currentBook.bookId);
                }
                return false;
            }
        }
        if (currentBook != null && currentBook.bookType == 12) {
            if (!BookshelfIntentRouter.ensurePdfPluginReady()) {
                return false;
            }
        }
        //判断是否打开的是office文件，需要先安装插件
        if (currentBook != null && BookFile.isOfficeType(currentBook.bookType)) {
            // Office-type books need plugin_office installed. Without it, an install dialog is
            // shown and the open is cancelled.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfIntentRouter.showOfficeInstallDialog();
                return false;
            }
        }
        return true;
    }

    private void setSelectAllChecked(boolean check) {
        allSelected = check;
        if (editButtonText != null) {
            editButtonText.setText(check ? R.string.bookshelf_cancel_select_all : R.string.public_select_all);
        }
        if (titleBar != null) {
            // When everything is selected, the title action becomes cancel.
            titleBar.setTitle(check ? R.string.btn_cancel : R.string.public_select_all);
        }
    }

    public static BookImageView getDragBookView(BookShelfFragment arg0) {
        return arg0.clickedBookView;
    }

    public static ArrayList setMenuItems(BookShelfFragment arg0, ArrayList arg1) {
        arg0.sortMenuItems = arg1;
        return arg1;
    }

    public static View getClassNameBar(BookShelfFragment arg0) {
        return arg0.classNameBar;
    }

    private void initListeners() {
        classNameBar.setOnClickListener(toolbarClickListener);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
            	 // 失去焦点，关闭虚拟键盘和搜索view
                if (!hasFocus && getBottomContainer(BookShelfFragment.this) != null && getBottomContainer(BookShelfFragment.this).isShown()) {
                    UiUtil.hideVirtualKeyboard(getActivity(), getSearchEdit(BookShelfFragment.this));
                    collapseSearch(BookShelfFragment.this);
                    BookShelfFragment.this.reloadShelf();
                }
                // The frame's edit state follows the search field's focus.
                if (getShelfFrameLayout(BookShelfFragment.this) != null) {
                    getShelfFrameLayout(BookShelfFragment.this).setEditState(hasFocus);
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                	onSearchAction(BookShelfFragment.this);
                }
                // Returns true for every action, so the editor never falls back to its default
                // handling, even for actions it does not search on.
                return true;
            }
        });
    }

    private boolean isNetBook(BookInfo3 bookInfo3) {
    	if (bookInfo3 != null && bookInfo3.bookPath != null && bookInfo3.bookPath.equals("Net_Book_Path")) {
            return true;
        }
    	return false;
    }

    private void updateEditSubtitle(int selectedCount) {
        if (deleteButtonText == null) {
            return;
        }
        if (selectedCount > 0) {
            // The selected count fills the format placeholder. A count of 0 or less shows the hint
            // instead.
            deleteButtonText.setText(String.format(getString(R.string.bookshelf_edit_subtitle_selected), selectedCount));
        } else {
            deleteButtonText.setText(R.string.bookshelf_edit_subtitle_hint);
        }
    }

    public static int[] getBookLocation(BookShelfFragment arg0, BookImageView arg1) {
        return arg0.getViewLocation(arg1);
    }

    public static TitleBar setTitleBar(BookShelfFragment arg0, TitleBar arg1) {
        arg0.titleBar = arg1;
        return arg1;
    }

    public static void updateFolderLayout(BookShelfFragment arg0) {
        arg0.selectAllEditItems();
    }

    private void refreshCurrentFolder() {
        ViewGridFolder grid = getCurrentFolderGrid();
        if (grid != null) {
        	currentClassName = grid.getmClassName();
            grid.setiNotifyListener(searchListener);
            grid.setIDismissFolderLitener(dragListener);
            grid.setmILongClickListener(gridDragListener);
            grid.setOnBookItemClickListener(gridItemListener);
            // In Edit_Normal mode, the folder items are redrawn so they match the current edit
            // state.
            if (BookshelfEditManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
                FolderGridAdapter adapter = (FolderGridAdapter) grid.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
        updateSelectAllText();
    }

    private void onBookClick(final BookInfo3 book) {
        // Entries whose path is the literal Net_Book_Path ignore clicks.
        if (isNetBook(book)) {
            return;
        }
        if (checkBookBeforeOpen(book)) {
          // For a PDF while a plugin update is pending: index 1 dismisses, 11 starts the PDF
          // plugin update, and any other choice opens the book without animation. That last route
          // skips openBookWithFixCheck.
          if (book != null && book.bookType == 12 && PdfUpdateHelper.needUpdate()) {
        	  final String message = APP.getString(R.string.tip_confirm_update_pdf);
	            APP.showDialog(APP.getString(R.string.ask_tital), message, R.array.alert_btn_d,
	                    new IDefaultFooterListener() {
	
	                @Override
	                public void onEvent(int index, Object msg) {
	                    if (index == 1) {
	                        return;
	                    }
	                    if (index == 11) {
	                        Plugin.startPluginPDF(APP.getCurrActivity());
	                    } else {
	                        animateBookToView(BookShelfFragment.this, book, null, AnimationMode.NONE);
	                    }
	                }
	            }, null);
        	} else {
        		openBookWithFixCheck(book, null, AnimationMode.NONE);
			}
        }
    }

    /**
     * Rewrites the shelf order of every row the query returns, one consecutive number per row
     * starting at number. Returns the next unused number, so a second pass can continue the
     * sequence.
     */
    private int updateBookOrder(String sql, String folder, int number) {
        Cursor sortCursor = DBAdapter.getInstance().queryShelfFolderBooks(sql, new String[]{folder});
        int iBookId = -1;
        int order = number;
        while (sortCursor.moveToNext()) {
            // The column index is looked up only once, on the first row, and reused for the rest.
            if (iBookId == -1) {
                iBookId = sortCursor.getColumnIndex("id");
            }
            int bookId = sortCursor.getInt(iBookId);
            DBAdapter.getInstance().updateShelfOrderInFolderById(bookId, order++);
        }
        // The cursor is closed only after the loop has finished reading it.
        Util.close(sortCursor);
        return order;
    }

    /**
     * Returns getItemX for the view, not a position in the grid.
     */
    public static int getBookIndex(BookShelfFragment arg0, BookImageView arg1) {
        return arg0.getItemX(arg1);
    }

    public static void clearSelectionState(BookShelfFragment arg0) {
        arg0.handleBackPressed();
    }

    public static void closeFolder(BookShelfFragment arg0) {
        arg0.exitEditModeIfNeeded();
    }

    private void updateSortText() {
        if (bottomLabel == null) {
            return;
        }
        int value = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
        switch (value) {
            case 1:
                bottomLabel.setText(R.string.bookshelf_sort_by_name);
                break;
            case 2:
                bottomLabel.setText(R.string.bookshelf_sort_by_folder);
                break;
            case 3:
                bottomLabel.setText(R.string.bookshelf_sort_by_time);
                break;
            case 4:
                bottomLabel.setText(R.string.bookshelf_sort_by_local);
                break;
            // Unknown sort modes show the same label as mode 3.
            default:
                bottomLabel.setText(R.string.bookshelf_sort_by_time);
                break;
        }
    }

    private void animateFolderShow() {
        int translationY = Math.round(bookGrid.getTranslationY());
        int startY = translationY < 0 ? 0 : translationY;
        // The start offset is clamped to the range 0 to navBarHeight. For example, a translation
        // of -20 starts at 0, and one above navBarHeight starts at navBarHeight.
        if (startY > navBarHeight) {
            startY = navBarHeight;
        }
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(bottomBar, "alpha", 0f, 1f);
        ValueAnimator slideUp = ValueAnimator.ofInt(startY, 0);
        slideUp.addUpdateListener(animation -> applyGridTranslation(animation));
        AnimatorSet set = new AnimatorSet();
        set.setDuration(shortAnimDuration);
        set.playTogether(fadeIn, slideUp);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                onFolderAnimationEnd(BookShelfFragment.this);
            }

            // Cancel also runs the end handler, so the grid layout is reset even when the
            // animation is interrupted.
            @Override
            public void onAnimationCancel(Animator animation) {
                onFolderAnimationEnd(BookShelfFragment.this);
            }
        });
        set.start();

        // The folder container is faded out only when it is attached directly to rootLayout.
        if (folderContainer != null && folderContainer.getParent() == rootLayout) {
            AnimUtil.animateAlpha(folderContainer, 1f, 0f, shortAnimDuration, true, null);
        }
    }

    private void renameCurrentClass() {
        String folderName = searchEdit.getText().toString().trim();
        // Empty names, an unchanged name and names that already exist are ignored.
        if (TextUtils.isEmpty(folderName) || folderName.equals(currentClassName)) {
            return;
        }
        if (isFolderNameDuplicate(folderName)) {
            return;
        }
        // The in-memory list is updated at the old name's position, keeping the folder order.
        int index = folderNames.indexOf(currentClassName);
        folderNames.set(index, folderName);
        classNameText.setText(folderName);
        // 修改书架文件名
        DBAdapter.getInstance().updateShelfClassByClass(currentClassName, folderName);
        DBAdapter.getInstance().updateClass(currentClassName, folderName);
        // 修改文件分类名称
        currentClassName = folderName;
        ViewGridFolder grid = getCurrentFolderGrid();
        grid.setmClassName(folderName);
        // 修改文件名
        loadFolder(currentClassName);
    }

    public static ViewShelfHeadParent getShelfHeadParent(BookShelfFragment arg0) {
        return arg0.shelfHeadParent;
    }

    public static TextView setSelectAllText(BookShelfFragment arg0, TextView arg1) {
        arg0.editButtonText = arg1;
        return arg1;
    }

    public static void onFolderAnimationEnd(BookShelfFragment arg0) {
        arg0.resetGridLayout();
    }

}
