/*
 * Lets the user browse folders for an image and applies the chosen one in one of two modes. When
 * the launching intent's "BookPath" extra is set, the image becomes that book's cover; when it is
 * empty, it becomes the reader's background. Message 802 delivers a sorted file list, which
 * refreshes the path header and restores the scroll position saved for that folder. Message 808
 * carries a selected image path: the previously applied row's check button is updated and then
 * setCoverImage runs. The last browsed folder is read from preferences in onCreate and written
 * back in finish.
 */
package com.torbedor.iReader.local.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.local.item.ImageFileListAdapter;
import com.torbedor.iReader.local.item.LocalFileAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.core.BookFile;
import app.core.BookFileFilter;
import app.core.ThemeSettings;

public class ActivityLocalImage extends ActivityLocalBase {

    /**
     * 当前系统封面路径
     */
    private String coverPath;
    /**
     * book 用得着
     */
    private String bookPath;

    /**
     * Walks only the rows currently attached to the list. For the row whose BookFile path equals
     * bf and is not loaded, it syncs the button with id check_buttom to that item's checked flag
     * and switches its text between the applied and apply strings.
     */
    private void updateCheckButtons(String bf, int check_buttom) {
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            ViewGroup c = (ViewGroup) listView.getChildAt(i);
            BookFile b = (BookFile) c.getTag();
            if (b.getFullPath().equals(bf) && !b.isLoaded()) {
                CompoundButton_EX apply = (CompoundButton_EX) c.findViewById(check_buttom);
                apply.setChecked(b.checked);
                if (b.checked) {
                    apply.setText(APP.getResources().getString(R.string.btn_apply_ed));
                } else {
                    apply.setText(APP.getResources().getString(R.string.btn_apply));
                }
                apply.invalidate();
            }
        }
    }

    @Override
    public void setSelection(int position) {
        // Does nothing while listView is still null, such as before onCreate assigns it.
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    @Override
    public void updateItems(ArrayList<BookFile> filelist) {
        super.updateItems(filelist);
    }

    @Override
    public void navigateUp() {
        super.navigateUp();
    }

    @Override
    public void setupContent() {
        // Registering this activity as the label listener means a tap on the list's pinned label
        // strip calls its run2().
        listView.setListenerLabelCall(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentItem = null;
                LocalFileAdapter listAdapter = (LocalFileAdapter) listView.getAdapter();
                currentItem = (BookFile) listAdapter.getItem(position);
                // Remembers the first visible row for the folder being left, so
                // restoreScrollPosition can return to it when that folder is shown again.
                positionMap.put(currentPath, listView.getFirstVisiblePosition());
                // Loaded items go to run2(), and folders are opened by searching their absolute
                // path with the same extensions. Any other item does nothing on click.
                if (currentItem.isLoaded()) {
                    run2();
                } else if (currentItem.isFolder()) {
                    String path = currentItem.file.getAbsolutePath();
                    searchPath(path, extensions, false);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LocalFileAdapter listAdapter = (LocalFileAdapter) listView.getAdapter();
                currentItem = (BookFile) listAdapter.getItem(position);
                if (currentItem.isFolder()) {
                    // Only folders get the context menu; returning false for files leaves the long
                    // press unconsumed.
                    openContextMenu(listView);
                    return true;
                }
                return false;
            }
        });
    }

    public void setCoverImage(String coverPath) {
        // Stays empty if compression throws, which skips the theme update below.
        String setImagePath = "";
        this.coverPath = coverPath;
        // Book mode stores the path on the book's database record; an empty coverPath falls back
        // to the path PATH derives from the book file.
        if (bookPath != null && !bookPath.equals("")) {
            BookItem book = DBAdapter.getInstance().queryBook(bookPath);
            if (coverPath == null || coverPath.equals("")) {
                book.mCoverPath = PATH.getCoverPathName(book.mFile);
            } else {
                book.mCoverPath = coverPath;
            }
            DBAdapter.getInstance().updateBook(book);
        } else {

            // Background mode: an empty path clears the background image and returns early;
            // otherwise the image is compressed to screen size into a fixed file in the skin
            // directory.
            ConfigChanger configChanger = new ConfigChanger();
            if (coverPath == null || coverPath.equals("")) {
                configChanger.bgImgTo(null);
                return;
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            String outPath = PATH.getSkinDir() + "user_Reader_theme_bg";
            try {
                // Height is passed before width, e.g. 1920 then 1080 on a 1080x1920 portrait
                // screen.
                setImagePath = BitmapUtil.compressImageFile(getApplicationContext(), coverPath, outPath, screenHeight, screenWidth);
            } catch (IOException e) {
                LOG.e(e);
            }
            if (!TextUtils.isEmpty(setImagePath)) {
                // The output file name never changes, so any bitmap cached under it came from an
                // earlier background; it is recycled before the theme points at the file again.
                Bitmap bm = VolleyLoader.getInstance().getCachedBitmap(setImagePath);
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                // Loads the "theme_user" settings, points them at the new image with background
                // images enabled, then switches the reader to that theme.
                ThemeSettings theme = ThemeSettings.load("theme_user");
                theme.setImgPath(setImagePath);
                theme.setUseBgImg(true);
                configChanger.themeTo("theme_user");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_image);

        // Image extensions become the filter only when none was already set.
        if (extensions == null || extensions.length <= 0) {
            extensions = BookFileFilter.IMAGE_EXTENSIONS;
        }
        flatMode = true;

        if (currentPath == null || currentPath.equals("")) {
            // 初始化目录还未存储在配置中，写死
            currentPath = PATH.getCoverDir();
            // The stored last folder overrides the cover directory; if it no longer exists or
            // cannot be read, browsing starts at the storage directory instead.
            currentPath = SPHelper.getInstance().getString("LastlocalCoverPath", currentPath);
            File file = new File(currentPath);
            if (!file.exists() || !file.canRead()) {
                currentPath = SDCARD.getStorageDir();
            }
        }
        bookPath = "";
        Intent i = getIntent();
        if (i != null) {
            // getStringExtra returns null when the extra is absent, and setCoverImage treats null
            // like empty.
            bookPath = i.getStringExtra("BookPath");
        }
        initViews();
        listView = (LocalListView) findViewById(R.id.file_browser_list_id);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setCacheColorHint(0x00000000);
        listView.setSmoothScrollbarEnabled(true);
        listView.setFastScrollEnabled(true);
        // The adapter is given this activity's handler. setupContent below uses listView, so it
        // has to run after findViewById.
        fileAdapter = new ImageFileListAdapter(getApplicationContext(), getHandler(), null, 1);
        listView.setAdapter(fileAdapter);
        APP.setPauseOnScrollListener(listView);
        setupContent();
        refreshCurrentPath();
        // Needed so openContextMenu in the long-click handler can show a menu for the list.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A folder shows a dialog instead of menu entries. Event 11 saves the folder path under
        // "localSettingImagePath" and confirms with a toast; every other event leaves settings
        // unchanged.
        if (currentItem != null && currentItem.isFolder()) {
            APP.showDialog(APP.getString(R.string.setting_common_dir), APP.getString(R.string.local_file_dir), new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventID, Object obj) {
                    switch (eventID) {
                        case 1:
                            break;
                        case 11:
                            SPHelper.getInstance().setString("localSettingImagePath", currentItem.getFullPath());
                            APP.showToast(R.string.file_tip_setting_path_ok);
                            break;
                        default:
                            break;
                    }
                }
            }, null);
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case 808:
                // 选中图片：先刷新旧封面对应的按钮，再应用新图片
                if (msg.obj instanceof String) {
                    // Order matters: coverPath still names the previous image here, and
                    // setCoverImage overwrites it. arg2 is the id of the check button inside each
                    // row.
                    updateCheckButtons(coverPath, msg.arg2);
                    setCoverImage(String.valueOf(msg.obj));
                }
                ret = true;
                break;
            // Consumed here so the base class never sees it.
            case 811:
                ret = true;
                break;
            case 802:
                // arg1 is the sort type that decides whether the list draws its pinned label; obj
                // is the new file list.
                listView.setSortType(msg.arg1);
                updateItems((ArrayList<BookFile>) msg.obj);
                refreshHeader();
                restoreScrollPosition();
                ret = true;
                break;
            default:
                break;
        }
        // Anything not consumed above falls through to the base class.
        return ret || super.handleMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Pairs with onCreate, which reads the same key to reopen this folder next time.
        SPHelper.getInstance().setString("LastlocalCoverPath", currentPath);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    private void refreshHeader() {
        pathView.setText(currentPath);
        pathView.invalidate();
    }

    // Returns to the position remembered for the current folder, or the top.
    private void restoreScrollPosition() {
        Integer offset = positionMap.get(currentPath);
        setSelection(offset == null ? 0 : offset.intValue());
    }
}
