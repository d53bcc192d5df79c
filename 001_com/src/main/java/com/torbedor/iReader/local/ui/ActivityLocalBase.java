/*
 * Abstract base for the local-file browsing screens: it starts FileSearchTask scans, applies their
 * Handler messages to a LocalFileAdapter and drives the progress dialog, path bar, sorting and
 * menus. searchPath() cancels any running scan, drops queued item and result messages and starts a
 * new task; handleMessage() then handles the start (809), throttled count (798), per-item (799),
 * path (807), and watcher add and remove (803, 804) messages, leaving 802 and unknown codes to the
 * superclass. Closing the progress dialog cancels both the search and the sort tasks. The
 * "fileSortType" preference is shared by the search task, the sort tasks and sortItems().
 */
package com.torbedor.iReader.local.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.local.item.LocalFileAdapter;
import com.torbedor.iReader.local.thread.FileSearchTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.FilePathPopup;
import com.torbedor.iReader.ui.extension.pop.ScanFilterPop;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.base.BasePopWindow;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.core.BookFile;
import app.core.FastScrollAdapter;
import app.core.HandlerTask;
import app.core.LocalFileAddTask;
import app.core.LocalFileDeleteTask;
import app.core.OnSearchItemListener;
import app.core.StringArrayCallback;
import app.core.Task;

public abstract class ActivityLocalBase extends ActivityBase implements Task, StringArrayCallback {
    public static final String BOOKSHELF_KEY = "ireader_torbedor_bookShelf";
    public LocalListView listView;
    public LocalFileAdapter fileAdapter;
    public String[] extensions;
    public String currentPath = "";
    public BookFile currentItem;
    public static final int MODE_LOCAL = 0x1;
    public static final int MODE_SCAN = 0x2;
    public static final int MODE_IMAGE = 0x3;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_TIME = 2;
    /**
     * Scroll position per directory path, read by updateItems() to restore the list position; a
     * path with no entry restores to 0.
     */
    public Map<String, Integer> positionMap;
    public FastScrollAdapter fastAdapter;
    private ZYDialog filterDialog;
    public ZYDialog folderDialog;
    public FileSearchTask fileSearchThread;
    public HandlerTask sortThread;
    private ProgressDialogHelper progressHelper;
    /**
     * Set by a recursive scan's start message; while true, 807 no longer replaces currentPath, and
     * navigateUp() rescans that path instead of going to its parent.
     */
    public boolean imageSearchMode;
    /**
     * Uptime of the last progress update, used to throttle searchListener to one update per 300
     * ms.
     */
    public long lastUpdateTime;


    /**
     * Starts false in onCreate and is only passed into ScanFilterPop and FilePathPopup.
     */
    public boolean flatMode;

    public TextView pathView;
    public TextView backView;
    public LinearLayout fastHeadLayout;

    /**
     * Builds the letter grid shown by run2() as a jump index into the file list.
     */
    private View createFastGrid(FastScrollAdapter adapter) {
        View v = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.file_grid_fast, null);
        int pading = Util.dipToPixel(this, 5);
        GridView gv = (GridView) v.findViewById(R.id.gridview_label);
        gv.setVerticalSpacing(pading);
        gv.setHorizontalSpacing(pading);
        gv.setGravity(Gravity.CENTER);
        gv.setVerticalScrollBarEnabled(false);
        gv.setAdapter(adapter);

        // Landscape uses 7 columns and portrait 4; any other orientation keeps the GridView
        // default.
        if (APP.getAppContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            gv.setNumColumns(7);
        } else if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gv.setNumColumns(4);
        }
        ZYDialog.setTagOnZYItemClick(gv);
        return v;
    }

    /**
     * Invoked from inside the search task's file filter; it only posts Handler messages, so the
     * adapter is changed on the Handler's side.
     */
    public OnSearchItemListener searchListener = new OnSearchItemListener() {

        @Override
        public void onSearchItem(BookFile newFile, int foundCount) {
            long current = SystemClock.uptimeMillis();
            // Throttle, for example: with the last update at 800 ms, an item found at 1000 ms (200
            // ms later) is skipped and one at 1200 ms is posted; skipped items appear only when
            // the final 802 list arrives.
            if (current - lastUpdateTime > 300) {
                setDialogParam(1);
                Message msg = getHandler().obtainMessage();
                msg.arg1 = foundCount;
                msg.what = 798;
                getHandler().sendMessage(msg);
                lastUpdateTime = current;
                if (fileAdapter != null) {
                    msg = getHandler().obtainMessage();
                    msg.what = 799;
                    msg.obj = newFile;
                    msg.arg1 = foundCount;
                    getHandler().sendMessage(msg);
                }
            }
        }

    };

    /**
     * currentPath is taken from the "openPath" extra and stays "" if the activity has no intent.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        positionMap = new HashMap<String, Integer>();
        Intent intent = getIntent();
        if (intent != null) {
            currentPath = intent.getStringExtra("openPath");
        }
        flatMode = false;

        progressHelper = new ProgressDialogHelper(this);
    }

    public abstract void setupContent();

    public void clearItems() {
        if (fileAdapter != null) {
            fileAdapter.setItems(null);
        }
    }

    @Override
    public void finish() {
        getHandler().removeMessages(3);
        super.finish();
    }

    /**
     * Returns the absolute parent only when it exists and is readable, otherwise null; for example
     * "/sdcard/Books" gives "/sdcard".
     */
    public synchronized String getParentPath() {
        File f = new File(currentPath);
        String parent = null;
        File parentFile = f.getParentFile();
        if (parentFile != null && parentFile.exists()
                && parentFile.canRead()) {
            parent = parentFile.getAbsolutePath();
        }
        return parent;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;

        switch (msg.what) {
            case 809:
                String imageStr = (String) msg.obj;
                // For a recursive scan the task's string is replaced by the image-search tip, and
                // the method returns at once.
                if (msg.arg1 == 1) {
                    imageSearchMode = true;
                    imageStr = getResources().getString(R.string.tip_serch_image);
                    showProgressHtml(imageStr);
                    return true;
                } else {
                    showProgressMessage(imageStr);
                }

                ret = true;
                break;
            case 798:
                // The two branches differ only in the format resource; msg.arg1 is the running
                // count from searchListener.
                if (this instanceof ActivityLocalImage) {
                    imageStr = APP.getString(R.string.file_search_curr_image);
                    imageStr = String.format(imageStr, msg.arg1);
                    showProgressHtml(Html.fromHtml(imageStr));
                } else {
                    imageStr = APP.getString(R.string.file_search_curr);
                    imageStr = String.format(imageStr, msg.arg1);
                    showProgressHtml(Html.fromHtml(imageStr));
                }

                ret = true;
                break;
            case 806:
                // Requires sortThread to be set, because 806 reads the deleted count from the task
                // started by startSlowSort() or startFastSort().
                fileAdapter.subtractChecked(sortThread.deletedCount);
                fileAdapter.notifyDataSetChanged();
                progressHelper.dismissDialog();
                ret = true;
                break;
            case 805:
                int count = msg.arg1;
                String msgStr = APP.getString(R.string.file_tip_add2shelf);
                String add2MyFile = String.format(msgStr, count);
                APP.showToast(Html.fromHtml(add2MyFile));
                progressHelper.dismissDialog();
                ret = true;
                break;
            case 810:
                fileAdapter.notifyDataSetChanged();
                ret = true;
                break;
            case 807:
                // Ignored during a recursive scan so the path bar keeps the directory the user was
                // browsing, which navigateUp() later rescans.
                if (!imageSearchMode) {
                    currentPath = (String) msg.obj;
                    pathView.setText(currentPath);
                    pathView.invalidate();
                }
                ret = true;
                break;
            case 799:
                BookFile tempBookFile = (BookFile) msg.obj;
                fileAdapter.addItem(tempBookFile);
                // The refresh is posted rather than run here, so items added by consecutive 799
                // messages are redrawn afterwards.
                getHandler().post(refreshRunnable);
                ret = true;
                break;
            case 813:
                ret = true;
                break;
            case 803:
                BookFile bookFileAdd = new BookFile(new File((String) msg.obj));
                bookFileAdd.checked = false;
                if (fileAdapter != null) {
                    fileAdapter.addItem(bookFileAdd);
                    fileAdapter.notifyDataSetChanged();
                }
                ret = true;
                break;
            case 804:
                // Removal goes through List.remove with a freshly built BookFile, so whether an
                // entry is found depends on how BookFile compares.
                BookFile bookFileDelete = new BookFile(new File((String) msg.obj));
                if (fileAdapter != null) {
                    if (fileAdapter.getItems() != null) {
                        fileAdapter.getItems().remove(bookFileDelete);
                    }
                    fileAdapter.notifyDataSetChanged();
                }
                ret = true;
                break;
            default:
                break;
        }
        // Codes not handled above, such as 802, fall through to ActivityBase.
        if (!ret) {
            ret = super.handleMessage(msg);
        }
        return ret;
    }

    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        // Quick repeat clicks are swallowed, and every click is reported as handled.
        if (Util.inQuickClick()) return true;
        if (item.getItemId() == R.id.menu_local_image_scan_more_id) {
            showScanMenu();
        }
        return true;
    }

    private void showScanMenu() {
        ScanFilterPop vp = new ScanFilterPop(getApplicationContext(), flatMode);
        vp.setListenerScan(this);
        // The dialog is reused while it exists; the dismiss listener clears it, so the next call
        // builds one from the new ScanFilterPop.
        if (filterDialog == null) {
            filterDialog = ZYDialog.newDialog(this).setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.pop_top_in_animation)
                    .setGravity(Gravity.TOP | Gravity.RIGHT)
                    .setTransparent(true)
                    .setDimAmount(0.5f)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContent(vp.getContentView())
                    .setOffsetX(Util.dipToPixel2(this, 8))
                    .setOffsetY(this.getResources().getDimensionPixelSize(R.dimen.general_titlebar_height))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                    && KeyEvent.ACTION_UP == event.getAction()) {
                                filterDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    filterDialog = null;
                }

            });
        }
        filterDialog.show();
    }

    @Override
    public void onResult(String[] extensions) {
        if (filterDialog != null && filterDialog.isShowing()) {
            filterDialog.dismiss();
        }
        if (extensions == null || extensions.length == 0) return;
        // root=true makes FileSearchTask walk the whole storage directory recursively instead of
        // listing one folder.
        searchPath(SDCARD.getStorageDir(), extensions, true);
    }

    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reached through the progress dialog's dismiss listener, so closing the progress dialog stops
     * any running search and sort.
     */
    private void clearThreads() {
        LOG.I("LOG", "------------clearThread----------------");
        if (sortThread != null) sortThread.cancel();
        if (fileSearchThread != null) fileSearchThread.cancel();
    }

    /**
     * Replaces the whole list, clears the selection, then restores the position remembered for
     * currentPath.
     */
    public void updateItems(ArrayList<BookFile> items) {
        setDialogParam(1);
        if (fileAdapter != null) {
            fileAdapter.setItems(items);
            fileAdapter.clearSelection();
            fileAdapter.notifyDataSetChanged();
        }
        Integer offset = positionMap.get(currentPath);
        int position = offset == null ? 0 : offset.intValue();
        setSelection(position);
    }

    public abstract void setSelection(int position);

    public void onSortTypeChanged(int sortType) {
    }

    /**
     * Sorts the adapter's list in place and persists the choice; a sort type other than the three
     * known ones still notifies and is saved.
     */
    public synchronized void sortItems(int sortType) {
        if (fileAdapter == null) return;
        switch (sortType) {
            case SORT_BY_NAME:
                fileAdapter.removeLabels();
                ArrayList<BookFile> items = fileAdapter.getItems();
                if (items != null) {
                    Collections.sort(items,
                            new BookFile.ByNameComparator());
                }
                break;
            case SORT_BY_TIME:
                // If time order is already the stored preference it returns without notifying or
                // saving, since the list should already be in that order; labels are not removed
                // for time order.
                if (SPHelper.getInstance().getInt("fileSortType", 2) == SORT_BY_TIME) {
                    return;
                }
                items = fileAdapter.getItems();
                if (items != null) {
                    Collections.sort(items,
                            new BookFile.ByModifiedComparator());
                }
                break;
            case 3:
                fileAdapter.removeLabels();
                items = fileAdapter.getItems();
                if (items != null) {
                    Collections.sort(items,
                            new BookFile.BySizeComparator());
                }
                break;
        }
        fileAdapter.notifyDataSetChanged();
        SPHelper.getInstance().setInt("fileSortType", sortType);
    }

    /**
     * Called from the back arrow and the toolbar navigation click.
     */
    public void navigateUp() {
        String p = getParentPath();
        // Leaves a recursive search by rescanning currentPath, which 807 did not overwrite during
        // that search.
        if (imageSearchMode) {
            searchPath(currentPath, extensions, false);
            imageSearchMode = false;
        } else if (p == null || p.equals("") || p.equals("/")) {
            finish();
        } else {
            searchPath(p, extensions, false);
        }
    }

    public void initViews() {
        fastHeadLayout = (LinearLayout) findViewById(R.id.file_local_head_fast);
        pathView = (TextView) this.findViewById(R.id.local_path);
        pathView.setText(currentPath);

        backView = (TextView) this.findViewById(R.id.local_back);

        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        pathView.setOnClickListener(pathClickListener);
    }

    /**
     * Builds a breadcrumb popup from currentPath upward and rescans the directory the user picks.
     */
    public View.OnClickListener pathClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String storage = SDCARD.getStorageDir();
            final FilePathPopup pop = new FilePathPopup(BasePopWindow.inflateView(getApplicationContext(),
                    R.layout.file_local_path_tree), null, getApplication(), flatMode);

            // Levels count down from 1, one per directory. For "/a/b" with "/a/" as the storage
            // directory, "b" gets level 1 and "a" gets 0, then the walk stops with maxLevel -1.
            int level = 1;
            int maxLevel = 0;
            File f = new File(currentPath);
            String p = null;
            boolean running = f.exists();
            while (running) {
                p = f.getAbsolutePath();
                if (!p.endsWith("/")) {
                    p = p + "/";
                }
                if (p.equals("/")) {
                    break;
                }

                FilePathPopup.PathItem path = new FilePathPopup.PathItem();
                path.isStorage = false;
                path.title = f.getName();
                path.level = level;
                path.path = p;
                pop.addItem(path, true);
                f = f.getParentFile();
                running = f != null && f.exists();
                --level;
                maxLevel = level;

                // p always ends with "/", so the walk stops at the storage directory only when
                // getStorageDir() uses the same form; otherwise it continues up to "/" or to a
                // missing parent.
                if (p.equals(storage)) {
                    break;
                }
            }

            pop.setOnItemClickListener(new FilePathPopup.OnPathSelectListener() {
                @Override
                public void onPathSelect(FilePathPopup.PathItem path) {
                    pop.dismiss();
                    String newPath = path.path;
                    File f = new File(newPath);
                    // A directory that has disappeared since the popup was built is replaced by
                    // the book directory.
                    if (!f.exists()) newPath = PATH.getBookDir();
                    currentPath = newPath;
                    pathView.setText(currentPath);
                    pathView.invalidate();
                    searchPath(currentPath, extensions, false);
                }

            });
            pop.loadPaths();
            pop.setMax(maxLevel);
            pop.showAsDropDown(fastHeadLayout);
        }
    };

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.file_title_manager);
        mToolbar.inflateMenu(R.menu.menu_local_image);
    }

    /**
     * Closing this dialog by any means cancels both tasks through clearThreads().
     */
    public void showProgressMessage(String imageStr) {
        progressHelper.showDialog(imageStr, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearThreads();
            }
        });
    }

    public void hideProgress() {
        progressHelper.dismissDialog();
    }

    public void dismissProgress() {
        progressHelper.dismissDialog();
    }

    public void showProgressHtml(CharSequence data) {
        progressHelper.showDialog(data.toString(), new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearThreads();
            }
        });
    }

    /**
     * Drops a queued 802 result so it cannot overwrite the list being processed, then starts the
     * task on the adapter's current items with the stored sort type; startSlowSort() does the same
     * with LocalFileDeleteTask.
     */
    public void startFastSort() {
        getHandler().removeMessages(802);
        sortThread = null;
        sortThread = new LocalFileAddTask(fileAdapter.getItems(), getHandler());
        sortThread.start(SPHelper.getInstance().getInt("fileSortType", 2));
    }

    public void startSlowSort() {
        getHandler().removeMessages(802);
        sortThread = null;
        sortThread = new LocalFileDeleteTask(fileAdapter.getItems(), getHandler());
        sortThread.start(SPHelper.getInstance().getInt("fileSortType", 2));
    }

    @Override
    public void run2() {
        // A second call while the dialog is open does nothing.
        if (folderDialog != null && folderDialog.isShowing()) return;
        if (folderDialog == null) {
            fastAdapter = new FastScrollAdapter(APP.getAppContext());
            fastAdapter.setAdapterLocalFile(fileAdapter);
            View view = createFastGrid(fastAdapter);
            folderDialog = ZYDialog.newDialog(this)
                    .setBackgroundResource(R.color.transparent)
                    .setGravity(Gravity.CENTER)
                    .setContent(view)
                    .setOnZYItemClickListener(new OnZYItemClickListener() {

                        @Override
                        public void onItemClick(ZYDialog dialog, AdapterView<?> parent,
                                                View view, int position, long id) {
                            String firstLetter = (String) fastAdapter.getItem(position);
                            int firstLetterPosition = fastAdapter.getLetterPosition(firstLetter);
                            folderDialog.dismiss();
                            setSelection(firstLetterPosition);
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            folderDialog = null;
                            fastAdapter = null;
                        }
                    }).setCanceledOnTouchOutside(true)
                    .create();
            folderDialog.show();
        }
    }

    public void refreshCurrentPath() {
        setDialogParam(1);
        searchPath(currentPath, extensions, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drops queued results and item messages from the previous search before cancelling it, so
     * stale items cannot reach the cleared adapter.
     */
    public void searchPath(String path, String[] extensions, boolean root) {
        getHandler().removeMessages(802);
        getHandler().removeMessages(799);
        if (fileSearchThread != null) {
            fileSearchThread.cancel();
        }
        File f = new File(path);
        // An unreadable target leaves the current list and the running state untouched and only
        // shows a toast.
        if (!SDCARD.hasSdcard() || !f.exists() || !f.canRead()) {
            APP.showToast(R.string.file_no_can_read_dir);
            return;
        }
        clearItems();
        sortThread = null;
        fileSearchThread = null;
        // root selects FileSearchTask's recursive mode; the stored sort type is passed to start().
        fileSearchThread = new FileSearchTask(path, getHandler(),
                extensions, root);
        fileSearchThread.setSearchItemListener(searchListener);
        fileSearchThread.start(
                SPHelper.getInstance().getInt("fileSortType", 2));
    }

    @Override
    public void onNavigationClick(View v) {
        navigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one item titled "menu" so the options menu is not empty and onMenuOpened() can
        // fire, where the custom WindowMenu is shown instead.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        showLocalMenu();
        return false;
    }

    /**
     * 手机上的按钮的处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the screen directly; walking up directories happens only through
            // navigateUp().
            case KeyEvent.KEYCODE_BACK: {
                finish();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first, and the activity sees it only when mControl does not
        // consume it.
        return mControl.dispathKey(event) ? true : super.dispatchKeyEvent(event);
    }

    private void showLocalMenu() {
        // When another menu is up, mControl dismisses it under the same id that show() uses below,
        // and no new menu opens.
        if (!mControl.canShowMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        WindowMenu menuWindow = new WindowMenu(this.getApplicationContext());
        menuWindow.setCol(4);
        menuWindow.setMenus(IMenu.initLoaclMenu());
        menuWindow.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem item, View view) {
                if (item == null) return;
                // Menu ids 1 to 3 map directly to sort types: name, time and size.
                switch (item.mId) {
                    case 1:
                        listView.setSortType(SORT_BY_NAME);
                        sortItems(SORT_BY_NAME);
                        break;
                    case 2:
                        listView.setSortType(SORT_BY_TIME);
                        sortItems(SORT_BY_TIME);
                        break;
                    case 3:
                        listView.setSortType(3);
                        sortItems(3);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem item, View view) {

            }
        });
        mControl.show(900000000, menuWindow);
    }
}
