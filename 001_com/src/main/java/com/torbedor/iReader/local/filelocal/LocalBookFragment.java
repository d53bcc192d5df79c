package com.torbedor.iReader.local.filelocal;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.BookshelfDialogs;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.local.fileindex.FileIndexAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileScanTask;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.FilePathPopup;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LocalBookPresenter;
import com.torbedor.iReader.ui.view.OverScrollListView;
import com.torbedor.iReader.ui.view.widget.base.BasePopWindow;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.widget.BottomNavigationLayout;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.BookFile;
import app.core.BookOpener;
import app.core.BrowsePath;
import app.core.FileIndexLabelAdapter;
import app.core.FileLocalLabelAdapter;
import app.core.LabelGridAdapter;
import app.core.LabelGridDialog;
import app.core.LocalBookItem;
import app.core.OpenableBookFile;
import app.core.PdfUpdateHelper;
import app.core.StorageDateUtil;
import app.core.StringUtil;
import app.core.Task;

// 本地书籍列表 Fragment
public class LocalBookFragment extends BaseFragment<LocalBookPresenter> {
    public static final String WIFI_SERVER_URL_KEY = "WIFI_SERVER_URL";
    public static final String IS_FROM_WIFI_KEY = "IS_FROM_WIFISENDBOOK";
    /**
     * Page shown in the pager: 0 is the scanned-index list and 1 is the folder browser. It comes
     * from the "tab" argument, is switched by showTabMenu and is saved under "tab" in
     * onSaveInstanceState.
     */
    private int tabIndex;
    private BottomNavigationLayout bottomLayout;
    private TextView titleView;
    private TextView promptView;
    private TextView toBookcityButton;
    private View notResultView;
    private ImageView clearButton;
    private TextView loadingView;
    private LinearLayout headFastLayout;
    private TextView pathView;
    private TextView backView;
    private EditText searchEdit;
    private InputMethodManager inputMethodManager;
    private View searchButton;
    private View searchLayout;
    private OverScrollListView searchListView;
    private View emptySearchView;
    /**
     * True from openSearchBar until closeSearchBar. While it is set, back presses and the
     * navigation button close the search bar instead of leaving the screen.
     */
    private boolean searchMode;
    private View wifiSendingView;
    private ZYViewPager viewPager;
    private FileLocalListView fileLocalListView;
    private FileIndexListView fileIndexListView;
    private View indexPageView;
    private View localPageView;
    private FileLocalAdapter fileLocalAdapter;
    private FileIndexAdapter fileIndexAdapter;
    private FileIndexAdapter searchAdapter;
    /**
     * Storage volume roots from StorageDateUtil. loadVolumeBooks lists them as folder entries when
     * browsePath is at root.
     */
    private String[] volumePaths;
    /**
     * Items from the last completed scan, replaced in the scan callback. It is the source for page
     * 0 and for every search filter, and the list that pending-open and import callbacks walk to
     * mark books as loaded.
     */
    private ArrayList<LocalBookItem> fileIndexItems;
    /**
     * Entries of the folder being browsed, or the volume list at root. Import and delete callbacks
     * walk it to lock entries whose books reached the shelf.
     */
    private ArrayList<BookFile> fileItems;
    private ValueAnimator wifiSendingAnimator;
    /**
     * Set by setFileExtensions. The search menu item refuses to open until it is true, because the
     * search views rely on the adapters and lists created there.
     */
    private boolean dataLoaded;
    private String bookName;
    /**
     * Folder being browsed. fullPath is the absolute path and is empty at root, relativePath is
     * the path shown after the grey label prefix, measured from rootDir, and atRoot marks the
     * volume list.
     */
    private BrowsePath browsePath;
    private String[] scanPaths;
    /**
     * Storage root that relativePath is measured from. It is empty while the volume list is shown,
     * set to a volume's path when that volume is tapped, and saved to preferences in onDestroy
     * outside Wi-Fi mode.
     */
    private String rootDir = "";
    /**
     * Last keyword given to applySearchKeyword; updateSearchEmptyState puts it into the no-result
     * message.
     */
    private String searchKeyword;
    private ProgressDialogHelper progressHelper;
    /**
     * Scanned items that match searchKeyword. The list is created on the first search and cleared
     * and refilled on each later search, so searchAdapter can keep the same object.
     */
    private ArrayList<LocalBookItem> searchResults;

    /**
     * Checked counts of the folder page and of the index page or search list. getCheckNum writes
     * both, and message 808 sets the folder count from arg1.
     */
    private int localCheckedCount;
    private int indexCheckedCount;

    /**
     * Tab switch menu and the dialog that hosts it. Both are null while the menu is closed,
     * because the dismiss listener clears them.
     */
    private BookNameMenu tabMenu;
    private ZYDialog tabMenuDialog;
    /**
     * Sort menu and its dialog. Both are null while closed, so showSortPopup uses sortMenuDialog
     * to tell whether a tap should open or close the menu.
     */
    private SortMenuView sortMenu;
    private ZYDialog sortMenuDialog;

    // 指定的打开要同步选中状态
    private BookFile selectedFile;
    /**
     * Index or search item last tapped or long-pressed. It is the target of the item menu, of
     * showItemInfo and of the pending-open sync.
     */
    private LocalBookItem selectedItem;

    /**
     * Letter-grid dialogs for the folder and index lists. Each is created on demand and reset to
     * null on dismiss, so the next request builds a fresh one.
     */
    private LabelGridDialog localLabelDialog;
    private LabelGridDialog indexLabelDialog;

    /**
     * Set just before a book is opened from the index or search list (pendingIndexOpen) or from
     * the folder list (pendingFileOpen). syncPendingOpen consumes them on the next resume.
     */
    private boolean pendingIndexOpen = false;
    private boolean pendingFileOpen = false;

    /**
     * The presenter is attached here, before onCreateView, because initViews already asks it
     * whether the screen runs in Wi-Fi mode.
     */
    public LocalBookFragment() {
        setPresenter(new LocalBookPresenter(this));
    }

    /**
     * Called on every resume through refreshData, and handles at most one flag per call, with the
     * index flag first. If the opened book is now in DBAdapter, the opened entry is marked loaded
     * or locked and unchecked, and its adapter's count drops by one if it was checked. The first
     * unloaded, non-folder entry on the other page with the same path gets the same treatment, and
     * then the method returns. When queryBook finds nothing the flag is still cleared and no entry
     * changes.
     */
    private void syncPendingOpen() {
        if (pendingIndexOpen) {
            pendingIndexOpen = false;
            BookItem book = null;
            if (selectedItem != null) {
                book = DBAdapter.getInstance().queryBook(selectedItem.path);
            }
            if (book != null) {
                selectedItem.loaded = true;
                // count is 1 only if the item was checked, so the adapter's selection total drops
                // only in that case. For example, an unchecked item subtracts 0.
                int count = selectedItem.flagged ? 1 : 0;
                selectedItem.flagged = false;
                if (fileIndexAdapter != null) {
                    fileIndexAdapter.subtractSelectedCount(count);
                    fileIndexAdapter.notifyDataSetChanged();
                }
                if (fileItems != null && fileItems.size() > 0) {
                    for (BookFile item : fileItems) {
                        // Entries already loaded, and folders, cannot stand for the opened book
                        // file, so they are skipped before the paths are compared.
                        if (item.isLoaded() || item.isFolder()) {
                            continue;
                        }
                        if (item.getFullPath() == null) {
                            continue;
                        }
                        // Paths are compared with the database record's mFile, not with the tapped
                        // item, so the match follows the path the book was stored under.
                        if (item.getFullPath().equals(book.mFile)) {
                            item.locked = true;
                            count = item.checked ? 1 : 0;
                            item.checked = false;
                            if (fileLocalAdapter != null) {
                                fileLocalAdapter.reduceSelection(count);
                                fileLocalAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    }
                }
            }
        } else if (pendingFileOpen) {
            pendingFileOpen = false;
            BookItem book = null;
            if (selectedFile != null) {
                book = DBAdapter.getInstance().queryBook(selectedFile.getFullPath());
            }
            if (book != null) {
                // From here the folder-page twin of the index branch above runs: lock and uncheck
                // the opened file, then find and mark the first unopened index item with the same
                // path.
                selectedFile.locked = true;
                int count = selectedFile.checked ? 1 : 0;
                selectedFile.checked = false;
                if (fileLocalAdapter != null) {
                    fileLocalAdapter.reduceSelection(count);
                    fileLocalAdapter.notifyDataSetChanged();
                }
                if (fileIndexItems != null && fileIndexItems.size() > 0) {
                    for (LocalBookItem item : fileIndexItems) {
                        if (item.isOpened()) {
                            continue;
                        }
                        if (item.path == null) {
                            continue;
                        }
                        if (item.path.equals(book.mFile)) {
                            item.loaded = true;
                            count = item.flagged ? 1 : 0;
                            item.flagged = false;
                            if (fileIndexAdapter != null) {
                                fileIndexAdapter.subtractSelectedCount(count);
                                fileIndexAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses between the search list and the empty view from searchResults alone. Null and empty
     * results both show the empty view with the formatted no-data message.
     */
    private void updateSearchEmptyState() {
        if (searchResults != null && searchResults.size() > 0) {
            searchListView.setVisibility(View.VISIBLE);
            emptySearchView.setVisibility(View.GONE);
        } else {
            searchListView.setVisibility(View.GONE);
            emptySearchView.setVisibility(View.VISIBLE);
            // A click listener makes the empty view consume taps, so they do not reach the hidden
            // pager underneath.
            emptySearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 空页面占位
                }
            });
            // searchKeyword fills the string's format placeholder; for keyword "abc" the message
            // carries "abc".
            String msg = String.format(APP.getString(R.string.search_no_data), searchKeyword);
            promptView.setText(msg);
        }
    }

    /**
     * Shows FileIndexManager's info screen for selectedItem. If a new path is reported there, the
     * folder-page entry with the item's old path is moved to it, and the index adapter updates its
     * own item.
     */
    private void showItemInfo() {
        FileIndexManager.getInstance().showFileInfo(getActivity(), selectedItem, new FileIndexManager.PathUpdateListener() {
            @Override
            public void onPathUpdated(LocalBookItem item, String path) {
                if (item != null) {
                    // item.path is read here as the old path. It is handed to updateLocalFilePath
                    // before the index adapter is told about the new path.
                    updateLocalFilePath(item.path, path);
                }
                if (fileIndexAdapter != null) {
                    fileIndexAdapter.setItemFile(item, path);
                }
            }
        });
    }

    /**
     * Folder-page counterpart of showItemInfo: LocalFileHelper handles selectedFile, and a
     * reported new path is mirrored into the index list by the file's old absolute path.
     */
    private void indexSelectedFile() {
        LocalFileHelper.getInstance().indexFile(getActivity(), selectedFile, new LocalFileHelper.ItemCallback() {
            @Override
            public void onDone(BookFile item, String path) {
                if (item != null && item.file != null) {
                    updateFileIndexPath(item.file.getAbsolutePath(), path);
                }
                if (fileLocalAdapter != null) {
                    fileLocalAdapter.setItemFile(item, path);
                }
            }
        });
    }

    /**
     * Runs on every text change and when the search button is tapped. An empty keyword restores
     * the pager and hides both search views. Otherwise fileIndexItems is filtered, skipping opened
     * and unnamed items. An item matches when fileName contains the keyword as typed
     * (case-sensitive) or pinYin contains the upper-cased keyword. For example, "xy" misses
     * fileName "XYZ" but matches pinYin "XYZ".
     */
    private void applySearchKeyword(String keyword) {
        searchKeyword = keyword;
        // While the Wi-Fi banner is up, the search views are pushed down 39dp, the same amount the
        // lists get in updateSendProgress.
        if (wifiSendingView.getVisibility() == View.VISIBLE) {
            int paddingTop = Util.dipToPixel(getActivity(), 39);
            if (searchListView != null) {
                searchListView.setPaddingTop(paddingTop);
                searchListView.setTranslationY(paddingTop);
            }
            if (emptySearchView != null) {
                emptySearchView.setPadding(emptySearchView.getPaddingLeft(), paddingTop,
                        emptySearchView.getPaddingRight(), emptySearchView.getPaddingBottom());
            }
        }

        if (TextUtils.isEmpty(keyword)) {
            // Pager visibility is the mode switch that getCheckNum, getCanSelectCount and the
            // select-all toggles test, so it is set before updateSelectionText recounts.
            viewPager.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.GONE);
            emptySearchView.setVisibility(View.GONE);
            updateSelectionText();
            if (tabIndex == 0 && fileIndexAdapter != null) {
                fileIndexAdapter.notifyDataSetChanged();
            }
            return;
        }

        // INVISIBLE rather than GONE keeps the pager laid out while the search list sits over it,
        // and marks search mode for the counting methods.
        viewPager.setVisibility(View.INVISIBLE);
        searchListView.setVisibility(View.GONE);
        emptySearchView.setVisibility(View.GONE);
        if (searchResults == null) {
            searchResults = new ArrayList<LocalBookItem>();
        } else {
            searchResults.clear();
        }

        for (LocalBookItem item : fileIndexItems) {
            if (item.isOpened() || TextUtils.isEmpty(item.fileName)) {
                continue;
            }
            if (item.fileName.contains(keyword) || (!TextUtils.isEmpty(item.pinYin) && item.pinYin.contains(keyword.toUpperCase()))) {
                searchResults.add(item);
            }
        }
        // The search adapter is built on the first search and reused afterwards; only the keyword
        // and the list are replaced.
        if (searchAdapter == null) {
            searchAdapter = new FileIndexAdapter(getActivity(), searchResults, getHandler(), 0, mPresenter);
            searchAdapter.setKeyWord(keyword);
            searchListView.setAdapter(searchAdapter);
        } else {
            searchAdapter.setKeyWord(keyword);
            searchAdapter.setFileIndexList(searchResults);
        }
        if (!TextUtils.isEmpty(keyword)) {
            updateSearchEmptyState();
        } else {
            searchListView.setVisibility(View.VISIBLE);
            emptySearchView.setVisibility(View.GONE);
        }
        // The bar is recounted from searchResults, because the pager is now invisible.
        updateSelectionText();
    }

    /**
     * Empties page 0, shows the loading text, zeroes its checked count and starts a new scan over
     * paths. Results arrive later in the scan callback set up in bindListeners, which replaces
     * fileIndexItems and hides the loading text.
     */
    private void loadIndexFiles(String[] paths) {
        loadingView.setVisibility(View.VISIBLE);
        fileIndexListView.setVisibility(View.INVISIBLE);
        notResultView.setVisibility(View.INVISIBLE);
        fileIndexItems = null;
        fileIndexAdapter.setFileIndexList((ArrayList<LocalBookItem>) fileIndexItems);
        updateSelectionText();
        indexCheckedCount = 0;
        updateSelectionText();
        FileIndexManager.getInstance().startIndexing(mPresenter.isFromWifi(), paths);
    }

    /**
     * Lists the folder at browsePath.fullPath through a background task; nothing happens in Wi-Fi
     * mode. The folder count is zeroed and the header is rewritten first. Results are applied
     * through the handler: the progress dialog closes, the adapter takes the list and the saved
     * "fileSortType" (default 2) is applied to the list view. When bookName is set, the list
     * scrolls near the entry with that file name; otherwise it scrolls to the top.
     */
    private void loadFileLocalBooks(boolean showProgress) {
        if (mPresenter.isFromWifi()) return;
        localCheckedCount = 0;
        updateSelectionText();
        // Header text is the grey label prefix followed by relativePath; for relativePath "/Books"
        // the visible text is the prefix and then "/Books".
        String relPath = String.format("<font color=#666666>" + BrowsePath.LABEL_PREFIX + "</font>") + browsePath.relativePath;
        pathView.setText(Html.fromHtml(relPath));
        FileLocalSearchTask.Callback callback = new FileLocalSearchTask.Callback() {
            @Override
            public void onResult(final ArrayList<BookFile> books, boolean finished) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        progressHelper.dismissDialog();
                        fileItems = books;
                        fileLocalAdapter.replaceItems(fileItems);
                        int sortType = SPHelper.getInstance().getInt("fileSortType", 2);
                        fileLocalListView.setSortType(sortType);
                        refreshPath();
                        if (!StringUtil.isEmpty(bookName)) {
                            int size = fileItems == null ? 0 : fileItems.size();
                            int index = 0;
                            while (index < size) {
                                File file = fileItems.get(index).file;
                                if (file != null && file.getName().equals(bookName)) {
                                    fileLocalListView.setSelection(index - 1);
                                    break;
                                }
                                index = index + 1;
                            }
                        } else {
                            fileLocalListView.setSelection(0);
                        }
                        updateSelectionText();
                    }
                });
            }

            @Override
            public void onStateChanged(final boolean visible) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            String msg = APP.getString(R.string.tip_serch_book);
                            showProgressMessage(msg);
                        }
                    }
                });
            }

            @Override
            public void onItemFound(BookFile item, int position) {
            }
        };
        // showProgress is false for the first load from setFileExtensions and true for navigation,
        // so only user moves can bring up the dialog.
        LocalFileHelper.getInstance().startBackgroundTask(browsePath.fullPath, getHandler(), callback, showProgress);
    }

    /**
     * Shows the storage volumes as folder entries flagged hidden; tapping such an entry later
     * makes its path the new rootDir. Entries are sorted by the saved "fileSortType" (default 2),
     * and only under type 2 are letter headers added. When volumePaths is null it returns after
     * resetting the count and header, and fileItems keeps its old content.
     */
    private void loadVolumeBooks() {
        if (mPresenter.isFromWifi()) return;
        localCheckedCount = 0;
        String relPath = String.format("<font color=#666666>" + BrowsePath.LABEL_PREFIX + "</font>") + browsePath.relativePath;
        pathView.setText(Html.fromHtml(relPath));
        ArrayList<BookFile> files = new ArrayList<BookFile>();
        if (volumePaths == null) {
            return;
        }
        for (int i = 0; i < volumePaths.length; i++) {
            BookFile file = new BookFile(new File(volumePaths[i]));
            file.hidden = true;
            files.add(file);
        }
        fileItems = files;
        int sortType = SPHelper.getInstance().getInt("fileSortType", 2);
        Comparator<BookFile> comparator = FileSortComparator.getComparator(sortType, false);
        if (fileItems != null && !fileItems.isEmpty() && comparator != null) {
            // Sorting happens only when the list is non-empty and FileSortComparator returns a
            // comparator for the saved type.
            Collections.sort(files, comparator);
            // Initial-letter headers are added only under sort type 2, and only when the list is
            // non-empty and a comparator exists.
            if (sortType == 2) {
                LocalFileHelper.getInstance().addInitialHeaders(fileItems);
            }
        }
        fileLocalAdapter.replaceItems(fileItems);
        fileLocalListView.setSortType(sortType);
        refreshPath();
        updateSelectionText();
    }

    /**
     * In page mode, when every selectable item is already checked the index adapter clears its
     * selection, and otherwise it selects all. In search mode the same choice is made on
     * searchAdapter, using the live count from getCheckNum. Returns 1 after selecting and 0 after
     * clearing. When the pager is hidden and searchAdapter is null, nothing changes and 1 is
     * returned.
     */
    private int toggleSelectAllIndex() {
        boolean selecting = true;
        if (viewPager.getVisibility() == View.VISIBLE) {
            int total = getCanSelectCount();
            // indexCheckedCount holds the count from the last getCheckNum call, which
            // updateSelectionText makes after each selection change.
            if (total == indexCheckedCount) {
                fileIndexAdapter.resetSelection();
                selecting = false;
            } else {
                fileIndexAdapter.selectAll();
            }
        } else if (searchAdapter != null) {
            int total = getCanSelectCount();
            if (total == getCheckNum()) {
                searchAdapter.resetSelection();
                selecting = false;
            } else {
                searchAdapter.selectAll();
            }
        }
        return selecting ? 1 : 0;
    }

    /**
     * Folder-page version of the toggle: the adapter's selectable size is compared with
     * localCheckedCount. For example, 5 selectable and 5 checked clears all, and 5 selectable with
     * 3 checked selects all. Search mode is handled exactly as in toggleSelectAllIndex.
     */
    private int toggleSelectAllLocal() {
        boolean selecting = true;
        if (viewPager.getVisibility() == View.VISIBLE) {
            int total = fileLocalAdapter.getCanSelectSize();
            if (total == localCheckedCount) {
                fileLocalAdapter.clearSelection();
                selecting = false;
            } else {
                fileLocalAdapter.selectAll();
            }
        } else if (searchAdapter != null) {
            int total = getCanSelectCount();
            if (total == getCheckNum()) {
                searchAdapter.resetSelection();
                selecting = false;
            } else {
                searchAdapter.selectAll();
            }
        }
        return selecting ? 1 : 0;
    }

    /**
     * Builds a drop-down of the folders from browsePath.fullPath upward and shows it under the
     * header. The walk stops at "/", at an unreadable directory or at rootDir, so rootDir itself
     * is never listed. If the current folder does not exist, no items are added.
     */
    private void showPathPopup() {
        final FilePathPopup pathPopup = new FilePathPopup(BasePopWindow.inflateView(getActivity(), R.layout.file_local_path_tree), null, getActivity().getApplication(), false);
        File current = new File(browsePath.fullPath);
        int index = 1;
        int steps = 0;
        boolean hasParent = current.exists();
        while (hasParent) {
            String fullPath = current.getAbsolutePath();
            boolean readable = StorageDateUtil.isReadableDir(fullPath);
            if (fullPath.equals("/") || !readable || fullPath.equals(rootDir)) {
                break;
            }
            FilePathPopup.PathItem item = new FilePathPopup.PathItem();
            item.isStorage = false;
            item.title = current.getName();
            // Levels count down from 1. With two folders above rootDir they get levels 1 and 0,
            // and steps ends at -1, the value later passed to setMax.
            item.level = index;
            item.path = fullPath;
            pathPopup.addItem(item, true);
            current = current.getParentFile();
            hasParent = current != null && current.exists();
            steps = index - 1;
            index = steps;
        }
        pathPopup.setOnItemClickListener(new FilePathPopup.OnPathSelectListener() {
            @Override
            public void onPathSelect(FilePathPopup.PathItem path) {
                // A path that has vanished falls back to the book directory, and choosing the book
                // directory resets rootDir to external storage. An unreadable target or an empty
                // rootDir returns to the volume list; any other pick recomputes relativePath from
                // rootDir and loads the folder with the progress dialog.
                pathPopup.dismiss();
                File file = new File(path.path);
                String newPath;
                if (file.exists()) {
                    newPath = path.path;
                } else {
                    newPath = PATH.getBookDir();
                }
                browsePath.fullPath = newPath;
                if (newPath.equals(PATH.getBookDir())) {
                    rootDir = Environment.getExternalStorageDirectory().toString();
                }
                if (!StorageDateUtil.isReadableDir(newPath)) {
                    browsePath.relativePath = File.separator;
                    browsePath.fullPath = "";
                    browsePath.atRoot = true;
                    rootDir = "";
                    String relPath = String.format("<font color=#666666>" + BrowsePath.LABEL_PREFIX + "</font>") + browsePath.relativePath;
                    pathView.setText(Html.fromHtml(relPath));
                    loadVolumeBooks();
                } else if ("".equalsIgnoreCase(rootDir)) {
                    browsePath.relativePath = File.separator;
                    browsePath.fullPath = "";
                    browsePath.atRoot = true;
                    rootDir = "";
                    String relPath = String.format("<font color=#666666>" + BrowsePath.LABEL_PREFIX + "</font>") + browsePath.relativePath;
                    pathView.setText(Html.fromHtml(relPath));
                    loadVolumeBooks();
                } else {
                    String relative = StorageDateUtil.getRelativeDir(rootDir, newPath);
                    browsePath.relativePath = relative;
                    browsePath.fullPath = newPath;
                    browsePath.atRoot = false;
                    String relPath = String.format("<font color=#666666>" + BrowsePath.LABEL_PREFIX + "</font>") + browsePath.relativePath;
                    pathView.setText(Html.fromHtml(relPath));
                    loadFileLocalBooks(true);
                }
            }
        });
        pathPopup.loadPaths();
        pathPopup.setMax(steps);
        pathPopup.showAsDropDown(headFastLayout);
    }

    /**
     * Shows the initial no-result block of page 0 and hides its search variant; both sit inside
     * notResultView.
     */
    private void showNoResultView() {
        notResultView.setVisibility(View.VISIBLE);
        notResultView.findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
        notResultView.findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);
    }

    /**
     * Whatever closes the progress dialog also stops the running loops of both helpers, no
     * matter which helper opened it.
     */
    private void showProgressMessage(String msg) {
        // progressHelper holds one dialog shared by every operation. Each finish callback
        // dismisses it through dismissDialog, which also runs this listener and resets the flags.
        progressHelper.showDialog(msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocalFileHelper.getInstance().scanning = false;
                LocalFileHelper.getInstance().deleting = false;
                FileIndexManager.getInstance().shelfRunning = false;
                FileIndexManager.getInstance().deleteRunning = false;
            }
        });
    }

    /**
     * Builds a new menu each time; variant 0 is used when the current tab's title equals the index
     * page's title, and variant 1 otherwise. Picking an entry closes the dialog, sets tabIndex,
     * recounts the bar, updates the title and moves the pager without animation.
     */
    private void showTabMenu(final TextView titleTextView) {
        if (APP.getString(R.string.local_book_bar_menu_right).equals(tabTitle(tabIndex))) {
            tabMenu = new BookNameMenu(getActivity(), 0);
        } else {
            tabMenu = new BookNameMenu(getActivity(), 1);
        }

        tabMenu.setItemClickListener(new BookNameMenu.MenuListener() {
            private void selectTab(int index) {
                tabMenuDialog.dismiss();
                tabIndex = index;
                updateSelectionText();
                refreshPath();
                titleTextView.setText(tabTitle(tabIndex));
                viewPager.setCurrentItem(tabIndex, false);
            }

            @Override
            public void onImport() {
                selectTab(0);
            }

            @Override
            public void onPhone() {
                selectTab(1);
            }
        });

        int[] location = new int[2];
        titleTextView.getLocationOnScreen(location);
        // The 7dp inset is scaled by screen density; at density 3.0 it is 21 px, so the menu opens
        // 21 px left of the title's left edge.
        int inset = (int) (7 * getResources().getDisplayMetrics().density);
        int offsetX = location[0] - inset;
        // The vertical offset is the title's bottom in screen coordinates minus the status bar
        // height; the screen position counts from above the status bar.
        int offsetY = location[1] + titleTextView.getHeight() - Util.getStatusBarHeight();
        // An open menu is dismissed before a new dialog is built, so at most one tab menu exists.
        if (tabMenuDialog != null) {
            tabMenuDialog.dismiss();
            tabMenuDialog = null;
        }
        tabMenuDialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog).setWindowFormat(PixelFormat.TRANSLUCENT).setAnimationId(R.style.Animation_bookshelfAddAnim).setGravity(Gravity.LEFT | Gravity.TOP).setTransparent(true).setDimAmount(0.0f).setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT).setRootView(tabMenu.getContentView()).setOffsetX(offsetX).setOffsetY(offsetY).setOnZYKeyCallbackListener(new OnZYKeyListener() {
            @Override
            public boolean onKeyCallback(ZYDialog dialog, int eventCode, KeyEvent event) {
                // Releasing the MENU key closes the menu and consumes the event; every other key
                // is passed on.
                if (tabMenuDialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                    tabMenuDialog.dismiss();
                    return true;
                }
                return false;
            }
        }).create();
        // Clearing both references on dismiss lets the next title tap build a fresh menu.
        tabMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tabMenu = null;
                tabMenuDialog = null;
            }
        });
        tabMenuDialog.show();
    }

    /**
     * Stores the input method manager in a field. hideKeyboard does nothing until this has run at
     * least once, because it checks that field for null.
     */
    private void showSoftKeyboard() {
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);
    }

    private void dismissSortMenu() {
        if (sortMenuDialog != null) {
            sortMenuDialog.dismiss();
        }
    }

    /**
     * Asks FileIndexManager to move the item with oldPath in fileIndexItems to newPath. The
     * invalidate is posted to the fragment handler so it runs there whatever thread reports back.
     */
    private void updateFileIndexPath(String oldPath, String newPath) {
        FileIndexManager.getInstance().updateFilePath(oldPath, fileIndexItems, newPath, new FileIndexManager.PathUpdateListener() {
            @Override
            public void onPathUpdated(LocalBookItem item, String path) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (fileIndexAdapter != null) {
                            fileIndexAdapter.notifyDataSetInvalidated();
                        }
                    }
                });
            }
        });
    }

    /**
     * Folder-page mirror of updateFileIndexPath: LocalFileHelper moves the entry in fileItems and
     * the adapter redraw is posted to the handler.
     */
    private void updateLocalFilePath(String oldPath, String newPath) {
        LocalFileHelper.getInstance().moveBook(oldPath, fileItems, newPath, new LocalFileHelper.ItemCallback() {
            @Override
            public void onDone(BookFile item, String path) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (fileLocalAdapter != null) {
                            fileLocalAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the import confirmation. Only action 11 starts the import, and the dialog's value is
     * passed as the copy flag. keepOpen is true for a single book from the item menu and false for
     * bottom-bar imports.
     */
    private void confirmImportItems(final ArrayList<LocalBookItem> items, final boolean keepOpen) {
        String title = APP.getString(R.string.tanks_tip);
        String msg = APP.getString(R.string.local_book_import_dir_content);
        BookshelfDialogs.showConfirmDialog(getActivity(), title, msg, new IDefaultFooterListener() {
            @Override
            public void onEvent(int action, Object value) {
                if (action == 11) {
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            LocalBookItem item = items.get(i);
                            if (i == 0) {
                                String name = item.fileName;
                            } else {
                                new StringBuilder().append(",").append(item.fileName);
                            }
                        }
                    }
                    // value is cast to Boolean and unboxed, so the confirm dialog is expected to
                    // supply a non-null Boolean for action 11.
                    addItemsToShelf(items, keepOpen, (Boolean) value);
                }
            }
        }, true);
    }

    /**
     * Adds index items to the shelf through FileIndexManager. onStart shows the progress dialog
     * through the handler. onFinished first locks and unchecks the first matching folder-page
     * entry for each added item, then, through the handler, closes the dialog, toasts the count
     * and has all three adapters recount their selections from the updated flags.
     */
    private void addItemsToShelf(ArrayList<LocalBookItem> items, boolean keepOpen, boolean copy) {
        FileIndexManager.ShelfCallback callback = new FileIndexManager.ShelfCallback() {
            @Override
            public void onStart() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressMessage(APP.getString(R.string.tip_add_book));
                    }
                });
            }

            @Override
            public void onFinished(ArrayList<LocalBookItem> list, final int count) {
                if (list != null && fileItems != null) {
                    for (LocalBookItem item : list) {
                        for (BookFile file : fileItems) {
                            if (file.isLoaded() || file.isFolder()) {
                                continue;
                            }
                            if (file.getFullPath() == null) {
                                continue;
                            }
                            if (file.getFullPath().equals(item.path)) {
                                file.locked = true;
                                file.checked = false;
                                break;
                            }
                        }
                    }
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        progressHelper.dismissDialog();
                        // The count fills the toast's format placeholder; for 3 added books the
                        // message carries 3, and Html.fromHtml renders any markup in the string.
                        APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf), Integer.valueOf(count))));
                        if (fileIndexAdapter != null) {
                            fileIndexAdapter.recountSelected();
                        }
                        if (fileLocalAdapter != null) {
                            fileLocalAdapter.recountSelection();
                        }
                        if (searchAdapter != null) {
                            searchAdapter.recountSelected();
                        }
                    }
                });
            }
        };
        FileIndexManager.getInstance().addToShelf(items, callback, keepOpen, copy);
    }

    /**
     * Folder-page counterpart of confirmImportItems: action 11 sends the files, keepOpen and the
     * dialog's Boolean to importFiles.
     */
    private void confirmImportFiles(final ArrayList<BookFile> files, final boolean keepOpen) {
        String title = APP.getString(R.string.tanks_tip);
        String msg = APP.getString(R.string.local_book_import_dir_content);
        BookshelfDialogs.showConfirmDialog(getActivity(), title, msg, new IDefaultFooterListener() {
            @Override
            public void onEvent(int action, Object value) {
                if (action == 11) {
                    if (files != null && files.size() > 0) {
                        for (int i = 0; i < files.size(); i++) {
                            BookFile file = files.get(i);
                            if (i == 0) {
                                String name = file.name;
                            } else {
                                new StringBuilder().append(",").append(file.name);
                            }
                        }
                    }
                    importFiles(files, keepOpen, (Boolean) value);
                }
            }
        }, true);
    }

    /**
     * Number of items that can be checked now. In page mode the current tab's adapter answers, and
     * a missing adapter counts 0. In search mode it counts unopened results: in Wi-Fi mode those
     * with pageCount 0 or 4, otherwise those not flagged. Example: in Wi-Fi mode, results with
     * pageCount 0, 4 and 2, none opened, give 2.
     */
    private int getCanSelectCount() {
        if (viewPager.getVisibility() == View.VISIBLE) {
            if (tabIndex == 0) {
                return fileIndexAdapter == null ? 0 : fileIndexAdapter.getCanSelectCount();
            }
            return fileLocalAdapter == null ? 0 : fileLocalAdapter.getCanSelectSize();
        }
        if (searchResults == null) {
            return 0;
        }
        int count = 0;
        int index = 0;
        int size = searchResults.size();
        while (index < size) {
            LocalBookItem item = searchResults.get(index);
            if (!item.isOpened()) {
                boolean canSelect;
                if (mPresenter.isFromWifi()) {
                    canSelect = item.pageCount == 0 || item.pageCount == 4;
                } else {
                    canSelect = !item.isFlagged();
                }
                if (canSelect) {
                    count = count + 1;
                }
            }
            index = index + 1;
        }
        return count;
    }

    /**
     * Returns the checked count and also stores it in localCheckedCount or indexCheckedCount. On
     * the visible folder page the adapter's selectedCount is used. Otherwise the visible index
     * list, or searchResults in search mode, is counted: unopened, named items that are flagged
     * with pageCount 0 or 4. If page 1 is visible but its adapter is null, fileIndexItems is
     * counted instead.
     */
    private int getCheckNum() {
        if (viewPager.getVisibility() == View.VISIBLE && tabIndex == 1) {
            if (fileLocalAdapter != null) {
                localCheckedCount = fileLocalAdapter.selectedCount;
                return localCheckedCount;
            }
        }
        ArrayList<LocalBookItem> items;
        if (viewPager.getVisibility() == View.VISIBLE) {
            items = fileIndexItems;
        } else {
            items = searchResults;
        }
        if (items == null) {
            return 0;
        }
        int count = 0;
        for (LocalBookItem item : items) {
            if (item.isOpened()) {
                continue;
            }
            if (TextUtils.isEmpty(item.fileName)) {
                continue;
            }
            // Example: three flagged items with pageCount 0, 4 and 2 count as 2; unflagged items
            // never count.
            if (item.flagged && (item.pageCount == 0 || item.pageCount == 4)) {
                count = count + 1;
            }
        }
        indexCheckedCount = count;
        return count;
    }

    /**
     * Imports folder-page files through LocalFileHelper. onFinished first marks each imported
     * file's index twin as loaded and unflagged; only the first unopened item with that path is
     * marked. Through the handler it then closes the dialog, toasts the count and recounts all
     * three adapters.
     */
    private void importFiles(ArrayList<BookFile> files, boolean keepOpen, final boolean copy) {
        LocalFileHelper.ScanListener listener = new LocalFileHelper.ScanListener() {
            @Override
            public void onStart() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressMessage(APP.getString(R.string.tip_add_book));
                    }
                });
            }

            @Override
            public void onItemFound(BookFile file) {
            }

            @Override
            public void onFinished(ArrayList<BookFile> list, final int count) {
                if (fileIndexItems != null && list != null) {
                    for (BookFile file : list) {
                        if (file.isLoaded() || file.isFolder()) {
                            continue;
                        }
                        if (file.getFullPath() == null) {
                            continue;
                        }
                        for (LocalBookItem item : fileIndexItems) {
                            if (!item.isOpened() && item.path != null) {
                                if (file.getFullPath().equals(item.path)) {
                                    item.loaded = true;
                                    item.flagged = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        progressHelper.dismissDialog();
                        APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf), Integer.valueOf(count))));
                        if (fileLocalAdapter != null) {
                            fileLocalAdapter.recountSelection();
                        }
                        if (fileIndexAdapter != null) {
                            fileIndexAdapter.recountSelected();
                        }
                        if (searchAdapter != null) {
                            searchAdapter.recountSelected();
                        }
                    }
                });
            }
        };
        LocalFileHelper.getInstance().scanBooks(files, listener, keepOpen, copy);
    }

    /**
     * Removes index items through FileIndexManager, which receives the activity for its
     * confirmation; copy is true only for a single item from the item menu. On finish, through the
     * handler, each removed item leaves the index and search adapters, the index count drops by
     * count and page 0 switches between the list and the no-result view. Then matchLocalFiles
     * drops the same books from the folder page. The search list is recounted only while it is
     * visible.
     */
    private void removeFileIndexItems(ArrayList<LocalBookItem> items, boolean copy) {
        FileIndexManager.DeleteCallback callback = new FileIndexManager.DeleteCallback() {
            @Override
            public void onStart() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressMessage(APP.getString(R.string.tip_bookshelf_removeAll_book));
                    }
                });
            }

            @Override
            public void onFinished(final ArrayList<LocalBookItem> list, final int count) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            for (LocalBookItem item : list) {
                                // fileIndexAdapter is dereferenced without a check here, so this
                                // path assumes setFileExtensions has run.
                                fileIndexAdapter.removeItemWithNeighbor(item);
                                if (searchAdapter != null) {
                                    searchAdapter.removeItemWithNeighbor(item);
                                }
                            }
                        }
                        progressHelper.dismissDialog();
                        APP.showToast(APP.getString(R.string.file_tip_delete));
                        fileIndexAdapter.subtractSelectedCount(count);
                        fileIndexAdapter.notifyDataSetChanged();
                        if (fileIndexItems == null || fileIndexItems.size() == 0) {
                            showNoResultView();
                            fileIndexListView.setVisibility(View.INVISIBLE);
                        } else {
                            notResultView.setVisibility(View.INVISIBLE);
                            fileIndexListView.setVisibility(View.VISIBLE);
                        }
                        matchLocalFiles(list);
                        if (searchAdapter != null && searchListView.getVisibility() == View.VISIBLE) {
                            searchAdapter.recountSelected();
                            updateSearchEmptyState();
                        }
                    }
                });
            }
        };
        FileIndexManager.getInstance().confirmRemove(getActivity(), items, callback, copy);
    }

    /**
     * Second step of deleteLocalFiles: collectCheckedItems finds the index items for the deleted
     * files and the finish handler removes them like removeFileIndexItems. No progress dialog
     * appears because onStart is empty, and folder entries are not matched again.
     */
    private void removeCheckedIndexItems(ArrayList<BookFile> items) {
        FileIndexManager.DeleteCallback callback = new FileIndexManager.DeleteCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(final ArrayList<LocalBookItem> list, final int count) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            for (LocalBookItem item : list) {
                                fileIndexAdapter.removeItemWithNeighbor(item);
                                if (searchAdapter != null) {
                                    searchAdapter.removeItemWithNeighbor(item);
                                }
                            }
                        }
                        fileIndexAdapter.subtractSelectedCount(count);
                        fileIndexAdapter.notifyDataSetChanged();
                        if (fileIndexItems == null || fileIndexItems.size() == 0) {
                            showNoResultView();
                            fileIndexListView.setVisibility(View.INVISIBLE);
                        } else {
                            notResultView.setVisibility(View.INVISIBLE);
                            fileIndexListView.setVisibility(View.VISIBLE);
                        }
                        if (searchAdapter != null && searchListView.getVisibility() == View.VISIBLE) {
                            searchAdapter.recountSelected();
                            updateSearchEmptyState();
                        }
                    }
                });
            }
        };
        FileIndexManager.getInstance().collectCheckedItems(fileIndexItems, items, callback);
    }

    /**
     * Deletes folder-page files through LocalFileHelper; needConfirm is true only for a single
     * file from the item menu. On finish, through the handler, removed entries leave the adapter
     * with their labels, the count drops by count, and removeCheckedIndexItems removes the same
     * books from page 0.
     */
    private void deleteLocalFiles(ArrayList<BookFile> items, boolean needConfirm) {
        LocalFileHelper.ActionListener listener = new LocalFileHelper.ActionListener() {
            @Override
            public void onStart() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressMessage(APP.getString(R.string.tip_bookshelf_removeAll_book));
                    }
                });
            }

            @Override
            public void onFinished(final ArrayList<BookFile> list, final int count) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            for (BookFile file : list) {
                                fileLocalAdapter.removeItemWithLabel(file);
                            }
                        }
                        progressHelper.dismissDialog();
                        APP.showToast(APP.getString(R.string.file_tip_delete));
                        fileLocalAdapter.reduceSelection(count);
                        fileLocalAdapter.notifyDataSetChanged();
                        removeCheckedIndexItems(list);
                    }
                });
            }
        };
        LocalFileHelper.getInstance().showDeleteConfirm(getActivity(), items, listener, needConfirm);
    }

    /**
     * Removes folder-page entries that match index items just deleted; LocalFileHelper decides
     * which entries of fileItems match. Runs without a progress dialog, because onStart is empty,
     * and lowers the folder count by the reported number.
     */
    private void matchLocalFiles(final ArrayList<LocalBookItem> items) {
        LocalFileHelper.ActionListener listener = new LocalFileHelper.ActionListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(final ArrayList<BookFile> list, final int count) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            for (BookFile file : list) {
                                fileLocalAdapter.removeItemWithLabel(file);
                            }
                        }
                        fileLocalAdapter.reduceSelection(count);
                        fileLocalAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        LocalFileHelper.getInstance().matchItems(fileItems, items, listener);
    }

    /**
     * Runs on each resume through refreshAll. When Util reports no usable SD card state, both
     * lists are emptied; when SDCARD reports no card, both counts are zeroed and the bar is
     * redrawn. It then syncs any pending open and recounts the search list if it is showing.
     */
    private void refreshData() {
        if (!Util.getSDCardState()) {
            fileLocalAdapter.setItems(null);
            fileLocalAdapter.notifyDataSetChanged();
            fileIndexAdapter.setFileIndexList((ArrayList<LocalBookItem>) null);
        }
        if (!SDCARD.hasSdcard()) {
            indexCheckedCount = 0;
            localCheckedCount = 0;
            updateSelectionText();
        }
        syncPendingOpen();
        if (searchAdapter != null && searchListView.getVisibility() == View.VISIBLE) {
            searchAdapter.recountSelected();
        }
    }

    /**
     * Animates the search bar in: the edit field grows from its right edge over 300 ms, the sort
     * icon slides 60dp right and the bar and button fade in. The search icon hides after 200 ms;
     * after 300 ms the sort icon and title hide, the keyboard opens and the bar is recounted.
     * searchMode is set at once, so back presses close the bar even mid-animation.
     */
    private void openSearchBar() {
        final View menuSearch = mToolbar.findViewById(R.id.menu_local_search_id);
        searchEdit.setText("");
        searchLayout.setVisibility(View.VISIBLE);
        searchMode = true;
        int width = searchEdit.getWidth();
        // Before the edit field is laid out its width is 0, so the right-edge pivot is estimated
        // as screen width minus 106dp; for 1080 px at density 3.0 that is 1080 - 318 = 762 px.
        if (width <= 0) {
            width = DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 106);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(searchEdit, "scaleX", new float[]{0.0f, 1.0f});
        searchEdit.setPivotX(width);
        searchEdit.setPivotY(0.0f);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();

        final View menuSort = mToolbar.findViewById(R.id.menu_local_sort_id);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(menuSort, "translationX", new float[]{0.0f, Util.dipToPixel(getContext(), 60)});
        animator1.setDuration(330);
        animator1.start();

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(searchLayout, "alpha", new float[]{0.0f, 1.0f});
        animator2.setDuration(300);
        animator2.start();
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(searchButton, "alpha", new float[]{0.0f, 1.0f});
        animator3.setDuration(300);
        animator3.start();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                menuSearch.setVisibility(View.INVISIBLE);
            }
        }, 200);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                menuSort.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                showSoftKeyboard();
                updateSelectionText();
            }
        }, 300);
    }

    private void refreshAll() {
        refreshData();
    }

    /**
     * Does nothing unless the search layout is shown. The views return at once and the text is
     * cleared after 300 ms. Clearing fires the TextWatcher, which calls applySearchKeyword with ""
     * and restores the pager and the index list.
     */
    private void closeSearchBar() {
        if (searchLayout != null && searchLayout.isShown()) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(searchEdit, "scaleX", new float[]{1.0f, 0.0f});
            searchEdit.setPivotX(searchEdit.getWidth());
            searchEdit.setPivotY(0.0f);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();

            final View sortLayout = mToolbar.findViewById(R.id.menu_local_sort_id);
            // The sort icon slides back from 50dp to its resting position over 240 ms.
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(sortLayout, "translationX", new float[]{Util.dipToPixel(getContext(), 50), 0.0f});
            animator1.setDuration(240);
            animator1.start();

            ObjectAnimator animator2 = ObjectAnimator.ofFloat(searchLayout, "alpha", new float[]{1.0f, 0.0f});
            animator2.setDuration(300);
            animator2.start();
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!TextUtils.isEmpty(searchEdit.getText())) {
                        searchEdit.setText("");
                    }
                    searchLayout.setVisibility(View.GONE);
                }
            }, 300);
            sortLayout.setVisibility(View.VISIBLE);
            mToolbar.findViewById(R.id.menu_local_search_id).setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);

            viewPager.setVisibility(View.VISIBLE);
            fileIndexAdapter.notifyDataSetChanged();
            searchListView.setVisibility(View.GONE);
            emptySearchView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            searchMode = false;
            hideKeyboard();
            updateSelectionText();
        }
    }

    /**
     * Goes up one folder, or closes the screen at root or when the path is empty or "/". The
     * parent is entered only if it exists, is readable and the current folder is not rootDir.
     * Otherwise, or when the relative path throws, the volume list returns with rootDir cleared.
     * Example: rootDir /storage/emulated/0 and folder /storage/emulated/0/Books load the root
     * folder; from the root folder itself the volume list returns.
     */
    private void navigateUp() {
        if (browsePath == null || browsePath.atRoot) {
            finish();
            return;
        }
        // bookName is cleared so the next folder load scrolls to the top instead of hunting for
        // the book passed in the arguments.
        bookName = null;
        fileLocalAdapter.setBookName(null);
        String currentPath = browsePath.fullPath;
        if (TextUtils.isEmpty(currentPath) || currentPath.equals("/")) {
            finish();
            return;
        }
        File file = new File(currentPath);
        File parent = file.getParentFile();
        if (parent != null && parent.exists() && parent.canRead() && !currentPath.equals(rootDir)) {
            String relative;
            try {
                relative = StorageDateUtil.getRelativeDir(rootDir, parent.getAbsolutePath());
            } catch (Exception e) {
                finish();
                return;
            }
            browsePath.relativePath = relative;
            browsePath.fullPath = parent.getAbsolutePath();
            browsePath.atRoot = false;
            loadFileLocalBooks(true);
        } else {
            browsePath.relativePath = File.separator;
            browsePath.fullPath = "";
            browsePath.atRoot = true;
            rootDir = "";
            loadVolumeBooks();
        }
    }

    /**
     * Hides the keyboard and drops focus from the edit field; it is harmless before the keyboard
     * was ever shown.
     */
    private void hideKeyboard() {
        if (inputMethodManager != null && searchEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            if (searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused()) {
                searchEdit.clearFocus();
            }
        }
    }

    /**
     * Restores the last folder and root from preferences, defaulting to the book directory and the
     * external storage root. In Wi-Fi mode browsing starts at rootDir. A readable path is browsed
     * with relativePath computed from rootDir; an unreadable path or a failed computation falls
     * back to the volume list with empty rootDir. Then both pages go into the pager and both
     * adapters are created empty.
     */
    private void initLocalBrowse(String[] paths) {
        volumePaths = StorageDateUtil.getVolumePaths();
        browsePath = new BrowsePath();
        String path = SPHelper.getInstance().getString("LastlocalNewPath", PATH.getBookDir());
        rootDir = SPHelper.getInstance().getString("LastlocalRootPath", Environment.getExternalStorageDirectory().toString());
        if (mPresenter.isFromWifi()) {
            path = rootDir;
        }
        if (StorageDateUtil.isReadableDir(path)) {
            // A stored empty root is replaced by external storage, so getRelativeDir always gets a
            // base when the path is readable.
            if (TextUtils.isEmpty(rootDir)) {
                rootDir = Environment.getExternalStorageDirectory().toString();
            }
            try {
                String relative = StorageDateUtil.getRelativeDir(rootDir, path);
                browsePath.relativePath = relative;
                browsePath.atRoot = false;
                browsePath.fullPath = path;
            } catch (Throwable e) {
                browsePath.relativePath = File.separator;
                browsePath.atRoot = true;
                browsePath.fullPath = "";
                rootDir = "";
            }
        } else {
            browsePath.relativePath = File.separator;
            browsePath.atRoot = true;
            browsePath.fullPath = "";
            rootDir = "";
        }
        String relPath = String.format("<font color=#666666>" + BrowsePath.LABEL_PREFIX + "</font>") + browsePath.relativePath;
        pathView.setText(Html.fromHtml(relPath));
        scanPaths = paths;
        ArrayList<View> views = new ArrayList<View>();
        views.add(indexPageView);
        views.add(localPageView);
        LocalBookAdapterViewPager adapterViewPager = new LocalBookAdapterViewPager(views);
        viewPager.setAdapter(adapterViewPager);
        // With only two pages, a limit of 2 keeps both page views alive, so switching tabs keeps
        // their lists and scroll positions.
        viewPager.setOffscreenPageLimit(2);
        // Swiping is off; pages change only through the tab menu, via setCurrentItem.
        viewPager.setCanScroll(false);
        viewPager.setCurrentItem(tabIndex);
        viewPager.setScrollIndex(tabIndex);
        fileLocalAdapter = new FileLocalAdapter(getActivity(), getHandler(), null, bookName);
        fileLocalListView.setAdapter(fileLocalAdapter);
        fileIndexAdapter = new FileIndexAdapter(getActivity(), (ArrayList<LocalBookItem>) null, getHandler(), 0, mPresenter);
        fileIndexListView.setAdapter(fileIndexAdapter);
    }

    /**
     * Wires every callback and listener once from setFileExtensions. Folder-list taps, long
     * presses and search-result taps are bound only outside Wi-Fi mode.
     */
    private void bindListeners() {
        // The static scan callback is replaced here and cleared in onDestroy. Each completed scan
        // replaces fileIndexItems, tells the presenter first, shows the list or the no-result view
        // and hides the loading text. In Wi-Fi mode a footer with the selectable count is also
        // added. The bar and path are refreshed only while page 0 is current.
        FileScanTask.setSearchDataCallback(new FileScanTask.SearchCallback() {
            @Override
            public void onSearchComplete(final ArrayList<LocalBookItem> items) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPresenter.updateLocalBooks(items);
                        fileIndexItems = items;
                        fileIndexAdapter.setFileIndexList(fileIndexItems);
                        if (fileIndexItems == null || fileIndexItems.size() == 0) {
                            showNoResultView();
                            fileIndexListView.setVisibility(View.INVISIBLE);
                        } else {
                            notResultView.setVisibility(View.INVISIBLE);
                            fileIndexListView.setVisibility(View.VISIBLE);
                            if (mPresenter.isFromWifi() && getActivity() != null) {
                                View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.file_browser_list_footer, null);
                                TextView numView = footerView.findViewById(R.id.wifi_client_search_num);
                                // The footer text is formatted with getCanSelectCount at the
                                // moment the scan finishes; for 12 selectable items the number 12
                                // fills the placeholder.
                                numView.setText(String.format("共%s项", getCanSelectCount()));
                                fileIndexListView.addFooterView(footerView);
                            }
                        }
                        loadingView.setVisibility(View.INVISIBLE);
                        if (tabIndex == 0) {
                            updateSelectionText();
                        }
                        fileIndexListView.setSelection(0);
                        // The index list's sort type comes from the presenter's getSortType(1),
                        // not from "fileSortType", the preference used for the folder page.
                        int sortType = mPresenter.getSortType(1);
                        fileIndexListView.setSortType(sortType);
                        if (tabIndex == 0) {
                            refreshPath();
                        }
                    }
                });
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                navigateUp();
            }
        });
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                try {
                    showPathPopup();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        });
        if (!mPresenter.isFromWifi()) {
            fileLocalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 强制收起键盘
                    hideKeyboard();
                    // Volume entries are flagged hidden. Tapping one makes its path the new
                    // rootDir before the relative path is computed, so paths inside start from
                    // that volume. Entries whose isLoaded() is true run the list's label listener,
                    // the letter-grid dialog set below. Readable folders are entered with the
                    // progress dialog; unreadable ones only toast. Files set pendingFileOpen and
                    // are opened.
                    FileLocalAdapter adapter = (FileLocalAdapter) fileLocalListView.getAdapter();
                    selectedFile = adapter.getItem(position);
                    if (selectedFile.hidden) {
                        rootDir = selectedFile.file.getAbsolutePath();
                    }
                    if (selectedFile.isLoaded()) {
                        if (fileLocalListView.labelListener != null) {
                            fileLocalListView.labelListener.run2();
                        }
                    } else if (selectedFile.isFolder()) {
                        String path = selectedFile.getFullPath();
                        if (!StorageDateUtil.isReadableDir(path)) {
                            APP.showToast(APP.getString(R.string.file_no_can_read_dir));
                        } else {
                            String relative = StorageDateUtil.getRelativeDir(rootDir, selectedFile.getFullPath());
                            browsePath.relativePath = relative;
                            browsePath.fullPath = selectedFile.getFullPath();
                            browsePath.atRoot = false;
                            loadFileLocalBooks(true);
                        }
                    } else if (selectedFile.isFile()) {
                        pendingFileOpen = true;
                        openBook(selectedFile);
                    }
                }
            });
        }

        if (!mPresenter.isFromWifi()) {
            fileLocalListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // 强制收起键盘
                    hideKeyboard();
                    // Long presses are ignored while the letter dialog is showing. Folders get
                    // LocalFileHelper's set-path dialog; other entries get the item menu at the
                    // touch point, passing locked as the flag.
                    if (localLabelDialog == null || !localLabelDialog.isShowing()) {
                        FileLocalAdapter adapter = (FileLocalAdapter) fileLocalListView.getAdapter();
                        selectedFile = adapter.getItem(position);
                        if (selectedFile != null && !selectedFile.isLoaded() && !selectedFile.isLoaded()) {
                            if (selectedFile.isFolder()) {
                                LocalFileHelper.getInstance().showSetPathDialog(getActivity(), selectedFile.getFullPath());
                            } else {
                                showItemMenu(view, fileLocalListView.getDownX(), fileLocalListView.getRawY(), false, selectedFile.locked);
                            }
                        }
                    }
                    return true;
                }
            });
        }

        // Letter-grid dialog for the folder list. A fresh label adapter reads fileLocalAdapter
        // each time, so the letters follow the current folder. Tapping a letter jumps to the index
        // the label adapter gives for it and closes the dialog.
        fileLocalListView.setListenerLabelCall(new Task() {
            @Override
            public void run2() {
                if (localLabelDialog == null || !localLabelDialog.isShowing()) {
                    if (localLabelDialog == null) {
                        localLabelDialog = new LabelGridDialog(getActivity(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                LabelGridAdapter adapter = localLabelDialog.getGridViewAdapter();
                                String label = (String) adapter.getItem(position);
                                int index = adapter.findIndex(label);
                                fileLocalListView.setSelection(index);
                                localLabelDialog.dismiss();
                            }
                        });
                        localLabelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                localLabelDialog = null;
                            }
                        });
                    }
                    FileLocalLabelAdapter labelAdapter = new FileLocalLabelAdapter(APP.getAppContext());
                    labelAdapter.setAdapterFileLocal(fileLocalAdapter);
                    localLabelDialog.setGridAdapter(labelAdapter);
                    localLabelDialog.show();
                }
            }
        });

        fileIndexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 强制收起软件盘
                hideKeyboard();
                // Positions with no item are ignored. Items whose isOpened() is true run the
                // letter dialog only under name sort (type 2), and in Wi-Fi mode the tap is also
                // reported as a click event. Other items are opened, outside Wi-Fi mode only, with
                // pendingIndexOpen set for the next resume.
                FileIndexAdapter adapter = (FileIndexAdapter) fileIndexListView.getListAdapter();
                if (adapter.getItem(position) == null) {
                    return;
                }
                selectedItem = adapter.getItem(position);
                if (selectedItem.isOpened()) {
                    if (fileIndexListView.labelListener != null && fileIndexListView.getSortType() == 2) {
                        fileIndexListView.labelListener.run2();
                        if (mPresenter.isFromWifi()) {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "directory");
                            map.put("page_name", "文件目录");
                            map.put("cli_res_type", "letter");
                            map.put("block_type", "sort");
                            map.put("block_name", "按名称");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                } else if (!mPresenter.isFromWifi()) {
                    pendingIndexOpen = true;
                    openBook(selectedItem);
                }
            }
        });
        fileIndexListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll that leaves the idle state hides the keyboard; the other two lists
                // below do the same.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        fileLocalListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        if (!mPresenter.isFromWifi()) {
            fileIndexListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // 强制收起键盘
                    hideKeyboard();
                    // Long presses on page 0 are refused with a toast while a scan runs and
                    // ignored while its letter dialog is showing. Otherwise, for items that are
                    // not opened, the item menu opens at the touch point, with loaded as the flag.
                    if (FileScanTask.scanning) {
                        APP.showToast(APP.getString(R.string.file_scaning));
                        return true;
                    }
                    if (indexLabelDialog != null && indexLabelDialog.isShowing()) {
                        return true;
                    }
                    FileIndexAdapter adapter = (FileIndexAdapter) fileIndexListView.getAdapter();
                    selectedItem = adapter.getItem(position);
                    if (selectedItem != null && !selectedItem.isOpened()) {
                        showItemMenu(view, fileIndexListView.getDownX(), fileIndexListView.getRawY(), true, selectedItem.loaded);
                    }
                    return true;
                }
            });
        }
        fileIndexListView.setListenerLabelCall(new Task() {
            @Override
            public void run2() {
                // Same letter-grid flow as the folder list, but refused with a toast while a scan
                // runs; the dialog closes before the list jumps.
                if (FileScanTask.scanning) {
                    APP.showToast(APP.getString(R.string.file_scaning));
                    return;
                }
                if (indexLabelDialog != null && indexLabelDialog.isShowing()) {
                    return;
                }
                if (indexLabelDialog == null) {
                    indexLabelDialog = new LabelGridDialog(getActivity(), new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            LabelGridAdapter adapter = indexLabelDialog.getGridViewAdapter();
                            String label = (String) adapter.getItem(position);
                            int index = adapter.findIndex(label);
                            indexLabelDialog.dismiss();
                            fileIndexListView.setSelection(index);
                        }
                    });
                    indexLabelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            indexLabelDialog = null;
                        }
                    });
                }
                FileIndexLabelAdapter labelAdapter = new FileIndexLabelAdapter(IreaderApplication.getInstance());
                labelAdapter.setAdapterLocalFile(fileIndexAdapter);
                indexLabelDialog.setGridAdapter(labelAdapter);
                indexLabelDialog.show();
            }
        });
        bottomLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag tells the bottom buttons apart: 2 runs import (upload in Wi-Fi mode), 1
                // runs select-all and 3 runs remove. A visible, non-empty search list takes
                // priority. Otherwise the current page acts only when its checked count is
                // nonzero, and the page's whole list is handed over, not only the checked entries.
                int tag = (Integer) v.getTag();
                if (tag == 2) {
                    if (mPresenter.isFromWifi()) {
                        // In Wi-Fi mode the add button uploads the adapter's selected items and is
                        // disabled; updateSelectionText then recomputes the bar, which re-enables
                        // the button if items are still checked.
                        mPresenter.uploadBooks(fileIndexAdapter.getSelectNums(), true);
                        bottomLayout.getAddBKTextView().setEnabled(false);
                        updateSelectionText();
                    } else if (viewPager.getVisibility() != View.VISIBLE && searchListView.getVisibility() == View.VISIBLE && searchResults != null && searchResults.size() > 0) {
                        confirmImportItems(searchResults, false);
                    } else if (tabIndex == 0 && indexCheckedCount != 0) {
                        confirmImportItems(fileIndexAdapter.getFileIndexList(), false);
                    } else if (tabIndex == 1 && localCheckedCount != 0) {
                        confirmImportFiles(fileLocalAdapter.getItems(), false);
                    }
                } else if (tag == 1) {
                    if (tabIndex == 0) {
                        toggleSelectAllIndex();
                    } else {
                        toggleSelectAllLocal();
                    }
                    if (mPresenter.isFromWifi()) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "directory");
                        map.put("page_name", "文件目录");
                        map.put("cli_res_type", "select_all");
                        map.put("block_type", "sort");
                        map.put("block_name", fileIndexListView.getSortName());
                        BEvent.clickEvent(map, true, null);
                    }
                } else if (tag == 3) {
                    if (viewPager.getVisibility() != View.VISIBLE && searchListView.getVisibility() == View.VISIBLE && searchResults != null && searchResults.size() > 0) {
                        removeFileIndexItems(searchResults, false);
                    } else if (tabIndex == 0 && indexCheckedCount != 0) {
                        removeFileIndexItems(fileIndexAdapter.getFileIndexList(), false);
                    } else if (tabIndex == 1 && localCheckedCount != 0) {
                        deleteLocalFiles(fileLocalAdapter.getItems(), false);
                    }
                }
            }
        });
        // Sends the trimmed search text to the presenter.
        toBookcityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.searchByKeyword(searchEdit.getText().toString().trim());
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text. Each change re-filters at once
                // through applySearchKeyword, so typing alone runs the search.
                if (s.toString().length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                applySearchKeyword(s.toString());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the value sent for a hardware Enter key. Both it and the search
                // action only hide the keyboard.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_NULL) {
                    return false;
                }
                hideKeyboard();
                return true;
            }
        });
        if (!mPresenter.isFromWifi()) {
            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 强制收起软件盘
                    hideKeyboard();
                    // Search results open directly; pendingIndexOpen lets the next resume mark the
                    // opened book on both pages.
                    FileIndexAdapter adapter = (FileIndexAdapter) searchListView.getAdapter();
                    selectedItem = adapter.getItem(position);
                    pendingIndexOpen = true;
                    openBook(selectedItem);
                }
            });
        }
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Tapping the transfer banner asks the presenter to send its close broadcast.
        wifiSendingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.sendCloseBroadcast();
            }
        });
    }

    /**
     * Finds and configures the views only; it runs from onCreateView, before any data exists. The
     * two pages are inflated on their own and handed to the pager later by initLocalBrowse. Wi-Fi
     * mode hides delete, relabels add as send and turns off the cover gesture; otherwise the
     * book-city button shows and both lists get context menus.
     */
    private void initViews(View rootView) {
        viewPager = rootView.findViewById(R.id.viewpager);
        bottomLayout = rootView.findViewById(R.id.llBottom);
        indexPageView = View.inflate(getActivity(), R.layout.file_browser_one, null);
        localPageView = View.inflate(getActivity(), R.layout.file_browser_two, null);
        fileLocalListView = localPageView.findViewById(R.id.file_browser_list_id);
        fileLocalListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        notResultView = indexPageView.findViewById(R.id.llNotResult);
        notResultView.setVisibility(View.INVISIBLE);
        headFastLayout = localPageView.findViewById(R.id.file_local_head_fast);
        pathView = localPageView.findViewById(R.id.local_path);
        backView = localPageView.findViewById(R.id.local_back);
        fileIndexListView = indexPageView.findViewById(R.id.file_browser_list_id);
        // Scroll mode 0 is used in Wi-Fi mode and 2 otherwise; the search list also uses 2.
        if (mPresenter.isFromWifi()) {
            fileIndexListView.setScrollMode(0);
        } else {
            fileIndexListView.setScrollMode(2);
        }
        fileIndexListView.setOverScrollBackground(new ColorDrawable(Color.parseColor("#F5F5F5")));
        fileIndexListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        fileIndexListView.setSortType(mPresenter.getSortType(1));
        loadingView = indexPageView.findViewById(R.id.tvLoading);
        promptView = rootView.findViewById(R.id.tv_prompt);
        toBookcityButton = rootView.findViewById(R.id.bt_search_to_bookcity);
        searchLayout = rootView.findViewById(R.id.search_layout);
        if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // Below Jelly Bean the search layout starts invisible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            searchLayout.setVisibility(View.INVISIBLE);
        }
        searchListView = rootView.findViewById(R.id.lv_search_books);
        searchListView.setScrollMode(2);
        wifiSendingView = rootView.findViewById(R.id.wifi_sending);

        ZYToolbar toolbar = rootView.findViewById(R.id.titlebar_stub);
        toolbar.setImmersive(getIsImmersive());
        // This view has the same id as notResultView but is looked up in the root layout;
        // notResultView came from the index page, so they are two different views.
        emptySearchView = rootView.findViewById(R.id.llNotResult);
        if (mPresenter.isFromWifi()) {
            bottomLayout.getDelTextView().setVisibility(View.GONE);
            bottomLayout.getAddBKTextView().setText(R.string.wifi_client_send_book);
            getCoverFragmentManager().setGuestureEnable(false);
        } else {
            toBookcityButton.setVisibility(View.VISIBLE);
            registerForContextMenu(fileLocalListView);
            registerForContextMenu(fileIndexListView);
        }
    }

    /**
     * Redraws the bottom bar from getCheckNum and getCanSelectCount, which also refreshes the
     * stored counts. The number shown is capped at 999, so 1500 checked shows 999. Add and delete
     * are enabled only when something is checked. The select button reads cancel-all only when the
     * checked count equals a positive selectable count, e.g. 4 of 4, and select-all otherwise.
     */
    private void updateSelectionText() {
        int checkNum = getCheckNum();
        if (checkNum == 0) {
            bottomLayout.setCountText(String.valueOf(0));
            bottomLayout.getAddBKTextView().setEnabled(false);
            bottomLayout.getDelTextView().setEnabled(false);
        } else {
            if (checkNum > 999) {
                bottomLayout.setCountText(String.valueOf(999));
            } else {
                bottomLayout.setCountText(String.valueOf(checkNum));
            }
            bottomLayout.getAddBKTextView().setEnabled(true);
            bottomLayout.getDelTextView().setEnabled(true);
        }
        int canSelect = getCanSelectCount();
        if (canSelect > 0) {
            if (checkNum == canSelect) {
                bottomLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
            } else {
                bottomLayout.setSelectText(APP.getString(R.string.public_select_all));
            }
        } else {
            bottomLayout.setSelectText(APP.getString(R.string.public_select_all));
        }
    }

    /**
     * Pops the 120dp-wide item menu at the given point; hasFlag picks the menu contents through
     * IMenu. isIndex routes each choice to the index item or the folder file. id 1 asks to import,
     * id 2 runs showItemInfo or indexSelectedFile, and id 3 removes or deletes with confirmation.
     * Each action wraps the single item in a new list.
     */
    private void showItemMenu(View view, int x, int y, final boolean isIndex, final boolean hasFlag) {
        ZYMenuPopWindow popupWindow = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setData(IMenu.initLocalBookMenu(hasFlag));
        popupWindow.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                int item = (int) id;
                if (item == 1) {
                    if (isIndex) {
                        if (selectedItem != null) {
                            ArrayList<LocalBookItem> items = new ArrayList<LocalBookItem>();
                            items.add(selectedItem);
                            confirmImportItems(items, true);
                        }
                    } else if (selectedFile != null) {
                        ArrayList<BookFile> files = new ArrayList<BookFile>();
                        files.add(selectedFile);
                        confirmImportFiles(files, true);
                    }
                } else if (item == 2) {
                    if (isIndex) {
                        if (selectedItem != null) {
                            showItemInfo();
                        }
                    } else if (selectedFile != null) {
                        indexSelectedFile();
                    }
                } else if (item == 3) {
                    if (isIndex) {
                        if (selectedItem != null) {
                            ArrayList<LocalBookItem> items = new ArrayList<LocalBookItem>();
                            items.add(selectedItem);
                            removeFileIndexItems(items, true);
                        }
                    } else if (selectedFile != null) {
                        ArrayList<BookFile> files = new ArrayList<BookFile>();
                        files.add(selectedFile);
                        deleteLocalFiles(files, true);
                    }
                }
            }
        });
        popupWindow.showPopupAt(view, Gravity.LEFT | Gravity.TOP, x, y);
    }

    /**
     * Picks a reader for the book and opens it through LocalFileHelper. It returns at once when
     * Util.toastSdcard() returns true. HTML and CHM use the HTML browser and plain files the TXT
     * browser. A PDF needs its plugin, which is loaded and whose activity class is found by name
     * through the application class loader; a load failure is logged and nothing opens. isLocal()
     * books go to the office plugin through BookOpener. Callers set the pending flag before
     * calling, and the plugin paths also set pendingFileOpen.
     */
    private void openBook(final OpenableBookFile book) {
        if (Util.toastSdcard()) {
            return;
        }
        Class<?> cls;
        if (book.isHtml() || book.isChm()) {
            cls = Activity_BookBrowser_HTML.class;
        } else if (BookFile.isPdfType(book.getBookType())) {
            if (!PluginManager.isInstall("pluginwebdiff_k12pdf")) {
                LocalFileHelper.getInstance().showPdfPluginDialog(getActivity());
                return;
            }
            // When the PDF plugin needs an update, a dialog decides: button 1 does nothing, 11
            // starts the plugin's own flow, and any other button opens the book with the current
            // plugin. The tg entry written to map is not sent anywhere here.
            if (PdfUpdateHelper.isPdfNeedUpdate()) {
                final ArrayMap<String, String> map = new ArrayMap<>();
                final String pdf_version = APP.getString(R.string.tip_confirm_update_pdf);
                APP.showDialog(APP.getString(R.string.update_tip), pdf_version, R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int sender, Object data) {
                        if (sender != 1) {
                            if (sender == 11) {
                                map.put("tg", "1");
                                Plugin.startPluginPDF(APP.getCurrActivity());
                                return;
                            }
                            map.put("tg", "0");

                            try {
                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
                                ClassLoader classLoadder = IreaderApplication.getInstance().getClassLoader();
                                Class<?> pdfClass = classLoadder.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                LocalFileHelper.getInstance().openBook(getActivity(), book.getBookType(), book.getFullPath(), pdfClass);
                                pendingFileOpen = true;
                            } catch (Throwable e) {
                                LOG.e(e);
                            }
                        }
                    }
                }, null);
                return;
            }
            try {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
                ClassLoader loader = IreaderApplication.getInstance().getClassLoader();
                cls = loader.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
            } catch (Throwable e) {
                LOG.e(e);
                return;
            }
        } else if (book.isLocal()) {
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfIntentRouter.showOfficeInstallDialog();
            } else {
                BookOpener.open(book.getAbsolutePath(), 4);
                pendingFileOpen = true;
            }
            return;
        } else {
            cls = Activity_BookBrowser_TXT.class;
        }
        LocalFileHelper.getInstance().openBook(getActivity(), book.getBookType(), book.getFullPath(), cls);
    }

    public void showMessage(String msg) {
        APP.showToast(msg);
    }

    /**
     * The upload queue changed: the index list shows the new upload states of its items.
     */
    public void updateBookList(List<LocalBookItem> list) {
        if (fileIndexAdapter != null) {
            fileIndexAdapter.notifyDataSetChanged();
        }
        updateSelectionText();
    }

    /**
     * Asks before leaving Wi-Fi mode; only button 11 closes the screen.
     */
    public void showWifiExitDialog() {
        APP.showDialog(
                getResources().getString(R.string.wifi_client_exit),
                getResources().getString(R.string.wifi_client_exit_content), R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int whichBtn, Object data) {
                        if (whichBtn == 11) {
                            finish();
                        }
                    }
                }, null);
    }

    /**
     * Shows Wi-Fi transfer progress. On the first call the banner appears: the index, search and
     * empty views are pushed down 39dp, and the banner slides down by the toolbar's bottom over
     * 400 ms. current greater than total means finished. Example: (3, 5, 0) shows 3 of 5, and (6,
     * 5, 2) shows the end state with a 2-failed line.
     */
    public void updateSendProgress(int current, int total, int fail) {
        if (wifiSendingView.getVisibility() != View.VISIBLE) {
            int paddingTop = Util.dipToPixel(getActivity(), 39);
            fileIndexListView.setPaddingTop(paddingTop);
            if (searchListView != null) {
                searchListView.setPaddingTop(paddingTop);
            }
            if (emptySearchView != null) {
                emptySearchView.setPadding(emptySearchView.getPaddingLeft(), paddingTop, emptySearchView.getPaddingRight(), emptySearchView.getPaddingBottom());
            }
            final View title = findViewById(R.id.title_shader);
            // The title shader's top is captured before the animation; it moves only once the
            // banner's bottom passes the toolbar's bottom, and then by the overlap.
            final int titleBottom = title.getTop();
            wifiSendingView.setVisibility(View.VISIBLE);
            ValueAnimator wifiShowAnimator = ValueAnimator.ofFloat(0.0f, mToolbar.getBottom());
            wifiShowAnimator.setDuration(400);
            wifiShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float transValue = (Float) animation.getAnimatedValue();
                    float realBottom = wifiSendingView.getBottom() + transValue;
                    wifiSendingView.setTranslationY(transValue);
                    if (realBottom > mToolbar.getBottom()) {
                        title.setTranslationY(realBottom - titleBottom);
                    }
                }
            });
            wifiShowAnimator.start();
            wifiShowAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        TextView title = wifiSendingView.findViewById(R.id.wifi_sending_text);
        TextView description = wifiSendingView.findViewById(R.id.wifi_sending_resoult);
        final ImageView icon = wifiSendingView.findViewById(R.id.wifi_sending_icon);
        if (current > total) {
            title.setText("传输结束");
            if (fail == 0) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(String.format("%s项传书失败", fail));
            }
            icon.setImageResource(R.drawable.wifi_sending_ok);
            icon.setTranslationY(0.0f);
            // The arrow loop is cancelled and cleared when the transfer ends, so a later transfer
            // starts a new one.
            if (wifiSendingAnimator != null) {
                wifiSendingAnimator.cancel();
                wifiSendingAnimator = null;
            }
        } else {
            title.setText(String.format("正在传输(%s/%s)", current, total));
            description.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.wifi_sending_up);
            final int iconHeight = Util.dipToPixel(getResources(), 9);
            final int stayHeight = Util.dipToPixel(getResources(), 20);
            // The arrow's loop runs its value from 0 to -(9dp + 20dp) every 800 ms. Down to -9dp
            // the icon rises with the value. Past that it jumps to 20dp below and rises back to 0.
            // At density 1: 0 to -9 moves it up 9 px, -10 puts it at 19 px, and -29 brings it to
            // 0.
            final int startY = -iconHeight;
            // Only one loop is created; later progress calls only change the text while it keeps
            // running.
            if (wifiSendingAnimator == null) {
                wifiSendingAnimator = ValueAnimator.ofFloat(0.0f, startY - stayHeight);
                wifiSendingAnimator.setDuration(800);
                wifiSendingAnimator.setInterpolator(new LinearInterpolator());
                wifiSendingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                wifiSendingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        if (value >= startY) {
                            icon.setTranslationY(value);
                        } else {
                            icon.setTranslationY(stayHeight - (startY - value));
                        }
                    }
                });
                wifiSendingAnimator.start();
            }
        }
    }

    /**
     * Handles a dialog about books that could not all be sent. Button 11 uploads result unchanged.
     * Any other button first resets each failed item (flagged off, pageCount 0) and removes it
     * from result, then uploads what remains, or only redraws the list if nothing is left. The bar
     * is recounted in every case.
     */
    public void showDumpBooksDialog(String message, final ArrayList<LocalBookItem> result, final ArrayList<LocalBookItem> fail) {
        APP.showDialog(getResources().getString(R.string.ask_tital),
                message, R.array.wifi_btns, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int whichBtn, Object data) {
                        if (whichBtn != 11) {
                            for (LocalBookItem loc : fail) {
                                loc.flagged = false;
                                loc.pageCount = 0;
                                result.remove(loc);
                            }
                            if (result.size() > 0) {
                                mPresenter.uploadBooks(result, false);
                            } else {
                                fileIndexAdapter.notifyDataSetChanged();
                            }
                        } else {
                            mPresenter.uploadBooks(result, false);
                        }
                        updateSelectionText();
                    }
                }, null);
    }

    /**
     * Shown only when the hosting ActivityBase has an alert controller; button 11 asks the
     * presenter to send its close broadcast.
     */
    public void showSyncDialog(String message) {
        String title = getResources().getString(R.string.ask_tital);
        AlertDialogController alertController = ((ActivityBase) getActivity()).getAlertDialogController();
        if (alertController != null) {
            alertController.showDialog(getActivity(), message, title, R.array.shelf_sync_tip, false);
            alertController.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int action, Object arg) {
                    if (action == 11) {
                        mPresenter.sendCloseBroadcast();
                    }
                }
            });
        }
    }

    /**
     * Inflates the toolbar menu and takes the title, search field, clear and search buttons from
     * it. A failure setting the cursor colour is logged and ignored. In Wi-Fi mode the title is
     * fixed and has no drawables; otherwise it shows the current tab's title and opens the tab
     * menu when tapped.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_local);
        titleView = mToolbar.findViewById(R.id.toolbar_title_id);
        titleView.setVisibility(View.VISIBLE);
        searchEdit = (EditText) findViewById(R.id.search_edit_id);
        try {
            int textColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
            Util.setCursorColor(searchEdit, textColor);
        } catch (Throwable e) {
            LOG.e(e);
        }
        clearButton = (ImageView) findViewById(R.id.search_clear_btn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        searchButton = findViewById(R.id.search_tv);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter.isFromWifi()) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "directory");
                    map.put("page_name", "文件目录");
                    map.put("cli_res_type", "search");
                    BEvent.clickEvent(map, true, null);
                }
                // The search button re-runs the filter on the current text, the same as a text
                // change, then hides the keyboard.
                applySearchKeyword(searchEdit.getText().toString());
                hideKeyboard();
            }
        });
        if (mPresenter.isFromWifi()) {
            titleView.setText("文件目录");
            titleView.setCompoundDrawables(null, null, null, null);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(tabTitle(tabIndex));
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTabMenu(titleView);
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first; only keys it does not take reach the base class.
        if (mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Message 8160 refreshes the stored count; arg2 0 also redraws the bar, arg2 1 leaves the
     * message for the base class, and every 8160 hides the keyboard. 808 sets the folder page's
     * count from arg1 and redraws. 8161, 804 and 803 are consumed with no action. Any other
     * message goes to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        int what = msg.what;
        if (what == 8160) {
            getCheckNum();
            int status = msg.arg2;
            if (status == 0) {
                updateSelectionText();
                handled = true;
            } else if (status == 1) {
                handled = false;
            } else {
                handled = true;
            }
            hideKeyboard();
        } else if (what == 8161) {
            handled = true;
        } else if (what == 808) {
            localCheckedCount = msg.arg1;
            updateSelectionText();
            handled = true;
        } else if (what == 804) {
            handled = true;
        } else if (what == 803) {
            handled = true;
        }
        if (handled || super.handleMessage(msg)) {
            return true;
        }
        return false;

    }

    /**
     * Closing the search bar comes first, then the Wi-Fi exit dialog; returning false leaves the
     * back press to the caller.
     */
    @Override
    public boolean onBackPress() {
        if (searchMode) {
            closeSearchBar();
            return true;
        }
        if (mPresenter.isFromWifi()) {
            showWifiExitDialog();
            return true;
        }
        return false;
    }

    /**
     * Uses the item set by the last tap or long press on the current tab, not menuInfo. Opened or
     * loaded entries get no menu. Folder-page folders get the set-path dialog, and everything else
     * gets the same item menu a long press shows.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        switch (tabIndex) {
            case 0:
                if (selectedItem == null) {
                    return;
                }
                if (selectedItem.isOpened()) {
                    return;
                }
                showItemMenu(view, fileIndexListView.getDownX(), fileIndexListView.getRawY(), true, selectedItem.loaded);
                break;
            case 1:
                if (selectedFile == null) {
                    return;
                }
                if (selectedFile.isLoaded()) {
                    return;
                }
                if (selectedFile.isFolder()) {
                    LocalFileHelper.getInstance().showSetPathDialog(getActivity(), selectedFile.getFullPath());
                } else {
                    showItemMenu(view, fileLocalListView.getDownX(), fileLocalListView.getRawY(), false, selectedFile.locked);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A "Path" argument is written to preferences, where initLocalBrowse reads it. A missing
     * BookName becomes "" rather than null. Lists get their data only later, in setFileExtensions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.file_browser_list_search, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // tab defaults to 0, the index page, when the arguments leave it out.
            tabIndex = bundle.getInt("tab", 0);
            String savePath = bundle.getString("Path");
            if (!TextUtils.isEmpty(savePath)) {
                SPHelper.getInstance().setString("LastlocalNewPath", savePath);
            }
            bookName = bundle.getString("BookName");
            if (TextUtils.isEmpty(bookName)) {
                bookName = "";
            }
        }
        // progressHelper must exist before any load runs, because every finish callback dismisses
        // its dialog.
        progressHelper = new ProgressDialogHelper(getActivity());
        initViews(view);
        return view;
    }

    /**
     * Outside Wi-Fi mode, the folder and root are saved for next time. The scan callback is
     * removed so results stop reaching this fragment. browsePath must have been set by
     * setFileExtensions.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        String fullPath = browsePath.fullPath;
        if (!mPresenter.isFromWifi()) {
            SPHelper.getInstance().setString("LastlocalNewPath", fullPath);
            SPHelper.getInstance().setString("LastlocalRootPath", rootDir);
        }
        FileScanTask.setSearchDataCallback(null);
        // The arrow loop repeats forever, so it is cancelled here.
        if (wifiSendingAnimator != null) {
            wifiSendingAnimator.cancel();
            wifiSendingAnimator = null;
        }
    }

    @Override
    public boolean isUseToolbar() {
        return true;
    }

    /**
     * Same order as onBackPress, except that outside search and Wi-Fi mode it closes the screen
     * itself.
     */
    @Override
    public void onNavigationClick(View view) {
        if (searchMode) {
            closeSearchBar();
        } else if (mPresenter.isFromWifi()) {
            showWifiExitDialog();
        } else {
            finish();
        }
    }

    /**
     * Each resume runs refreshData, which marks a book that was opened meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (out != null) {
            // Stored under "tab", the key onCreateView reads from its arguments.
            out.putInt("tab", tabIndex);
        }
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
    }

    /**
     * Search is refused during a scan, before setFileExtensions has run, and on rapid repeat taps.
     */
    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_local_search_id:
                if (FileScanTask.scanning || !dataLoaded) {
                    APP.showToast(APP.getString(R.string.file_scaning));
                    return true;
                }
                if (Util.inQuickClick()) {
                    return true;
                }
                if (mPresenter.isFromWifi()) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "directory");
                    map.put("page_name", "文件目录");
                    map.put("cli_res_type", "search");
                    BEvent.clickEvent(map, true, null);
                }

                openSearchBar();
                return true;
            case R.id.menu_local_sort_id:
                if (mPresenter.isFromWifi()) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "directory");
                    map.put("page_name", "文件目录");
                    map.put("cli_res_type", "sort");
                    map.put("cli_res_name", "排序icon");
                    BEvent.clickEvent(map, true, null);
                }
                // The sort icon in the toolbar is the anchor; showSortPopup closes an open menu
                // instead of opening another.
                showSortPopup(mToolbar.findViewById(R.id.menu_local_sort_id));
                return true;
            default:
                return super.onToolMenuItemClick(item);
        }
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    /**
     * Titles for the two tabs: 0 is the index page, 1 the folder page, and any other index gives
     * "". showTabMenu compares this with the page-0 string to pick its menu variant.
     */
    public CharSequence tabTitle(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return APP.getString(R.string.local_book_bar_menu_right);
            case 1:
                return APP.getString(R.string.local_book_bar_menu_left);
        }
        return "";
    }

    /**
     * Second setup step after onCreateView. It marks data as loaded, builds the browsing state and
     * adapters, and binds listeners, so the scan callback exists before a scan can finish. A scan
     * already running only puts page 0 into loading and waits for that callback; otherwise a new
     * scan starts over paths. Outside Wi-Fi mode the folder page then loads, without a dialog, or
     * the volume list when at root.
     */
    public void setFileExtensions(String[] paths) {
        dataLoaded = true;
        initLocalBrowse(paths);
        bindListeners();
        if (FileScanTask.scanning) {
            loadingView.setVisibility(View.VISIBLE);
            notResultView.setVisibility(View.INVISIBLE);
            fileIndexListView.setVisibility(View.INVISIBLE);
        } else {
            loadIndexFiles(paths);
        }
        if (!mPresenter.isFromWifi()) {
            if (browsePath.atRoot) {
                loadVolumeBooks();
            } else {
                loadFileLocalBooks(false);
            }
        }
    }

    /**
     * Redraws the search and index lists from the adapters' current items; the items argument is
     * not read.
     */
    public void onItemsChanged(List<LocalBookItem> items) {
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
        if (fileIndexAdapter != null) {
            fileIndexAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPath() {
    }

    /**
     * Opens the sort menu, or closes it when it is already open. Sort types here are 1 time, 2
     * name and 3 size, and the menu gets the current type minus 1; name sort passes 1. Each choice
     * sets the current page's list sort type, re-sorts its adapter, scrolls to the top and closes
     * the menu; in Wi-Fi mode the choice is also reported as a click event.
     */
    @SuppressLint("RtlHardcoded")
    public boolean showSortPopup(View anchor) {
        if(sortMenuDialog != null && sortMenuDialog.isShowing()) {
            sortMenuDialog.dismiss();
            return true;
        }
        if(tabIndex == 1) {
            sortMenu = new SortMenuView(getActivity(), fileLocalListView.getSortType() - 1);
        } else {
            sortMenu = new SortMenuView(getActivity(), fileIndexListView.getSortType() - 1);
        }
        sortMenu.setItemClickListener(new SortMenuView.OnSortItemClickListener() {
            @Override
            public void onTimeSelected() {
                if(tabIndex == 1) {
                    fileLocalListView.setSortType(1);
                    if(fileLocalAdapter != null) {
                        fileLocalAdapter.sortItems(1);
                        fileLocalListView.setSelection(0);
                    }
                } else if(tabIndex == 0) {
                    fileIndexListView.setSortType(1);
                    if(fileIndexAdapter != null) {
                        fileIndexAdapter.sortBy(1);
                        fileIndexListView.setSelection(0);
                    }
                }
                dismissSortMenu();

                if (mPresenter.isFromWifi()) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "directory");
                    map.put("page_name", "文件目录");
                    map.put("cli_res_type", "sort");
                    map.put("cli_res_name", "按时间");
                    BEvent.clickEvent(map, true, null);
                }

            }

            @Override
            public void onSizeSelected() {
                if(tabIndex == 1) {
                    fileLocalListView.setSortType(3);
                    if(fileLocalAdapter != null) {
                        fileLocalAdapter.sortItems(3);
                        fileLocalListView.setSelection(0);
                    }
                } else if(tabIndex == 0) {
                    fileIndexListView.setSortType(3);
                    if(fileIndexAdapter != null) {
                        fileIndexAdapter.sortBy(3);
                        fileIndexListView.setSelection(0);
                    }
                }
                dismissSortMenu();

                if (mPresenter.isFromWifi()) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "directory");
                    map.put("page_name", "文件目录");
                    map.put("cli_res_type", "sort");
                    map.put("cli_res_name", "按大小");
                    BEvent.clickEvent(map, true, null);
                }

            }

            @Override
            public void onNameSelected() {
                if(tabIndex == 1) {
                    fileLocalListView.setSortType(2);
                    if(fileLocalAdapter != null) {
                        fileLocalAdapter.sortItems(2);
                        fileLocalListView.setSelection(0);
                    }
                } else if(tabIndex == 0) {
                    fileIndexListView.setSortType(2);
                    if(fileIndexAdapter != null) {
                        fileIndexAdapter.sortBy(2);
                        fileIndexListView.setSelection(0);
                    }
                }
                dismissSortMenu();

                if (mPresenter.isFromWifi()) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "directory");
                    map.put("page_name", "文件目录");
                    map.put("cli_res_type", "sort");
                    map.put("cli_res_name", "按名称");
                    BEvent.clickEvent(map, true, null);
                }

            }
        });

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The popup is right-aligned, offset from the screen's right edge by the width minus the
        // anchor's right edge. For a 1080 px screen and an anchor at x 960 that is 120 px wide,
        // the offset is 0, so the popup's right edge sits at the anchor's right edge.
        int offsetX = location[0] + anchor.getWidth();
        int offsetY = location[1] + anchor.getHeight() - Util.getStatusBarHeight();

        if(sortMenuDialog != null) {
            sortMenuDialog.dismiss();
            sortMenuDialog = null;
        }
        sortMenuDialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog)
                .setWindowFormat(PixelFormat.TRANSLUCENT)
                .setAnimationId(R.style.Animation_bookshelfAddAnim)
                .setGravity(Gravity.RIGHT | Gravity.TOP).setRootView(sortMenu.getContentView())
                .setTransparent(true).setDimAmount(0.0f)
                .setOffsetX(getResources().getDisplayMetrics().widthPixels - offsetX)
                .setOffsetY(offsetY).setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        if(event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                            dismissSortMenu();
                            return true;
                        }
                        return false;
                    }
                }).create();
        // Clearing both fields on dismiss lets the next tap tell that no sort menu is open.
        sortMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sortMenuDialog = null;
                sortMenu = null;
            }
        });

        if (!sortMenuDialog.isShowing()) {
            sortMenuDialog.show();
        }
        return true;
    }

}
