/*
 * Builds and shows the reader's "more" popup menu and forwards each chosen item to a
 * ListenerMenuBar as a menu-bar command. The helper is created from a BookItem, a book id looked
 * up in the database, or an AbstractBook, and the book item decides which entries the menu offers.
 * Every show variant ends in showReadMoreMenu, which stores the activity and menu bar for later
 * callbacks and shows the list in window 900000001. showMenuWithBitmap also keeps a page bitmap,
 * which shareBook2 stamps with a mark image before sharing.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerSite;
import com.torbedor.iReader.ui.window.WindowListSite;
import com.torbedor.read.edu.R;

public class ReadMoreMenuHelper {
    /**
     * Set only by the AbstractBook constructor.
     */
    private AbstractBook bookSearch;
    /**
     * Stays null when the helper is built from a null AbstractBook; the menu then offers neither
     * of the book-id options.
     */
    private com.torbedor.iReader.read.Book.BookItem bookItem;
    private ListenerMenuBar menuBar;
    private Activity activity;
    /**
     * Page image set by showMenuWithBitmap; shareBook2 composites it only while it is not
     * recycled.
     */
    private Bitmap bitmap;

    public ReadMoreMenuHelper(BookItem bookItem) {
        this.bookItem = bookItem;
    }


    public ReadMoreMenuHelper(int id) {
        bookItem = DBAdapter.getInstance().queryBookID(id);
    }

    public ReadMoreMenuHelper(AbstractBook bookSearch) {
        this.bookSearch = bookSearch;
        if (bookSearch != null) {
            bookItem = bookSearch.getBookItem();
        }
    }

    /**
     * Position 0 always yields -1. Other positions read the stored count under
     * "circle_recent_count" plus the position, defaulting to 0; for example, position 3 reads
     * "circle_recent_count3".
     */
    public static int getCircleRecentCount(int position) {
        if (position == 0)
            return -1;

        return SPHelper.getInstance().getInt("circle_recent_count" + position, 0);
    }

    /**
     * Needs the activity set by an earlier show call. The output file is deleted first, then
     * rebuilt as an RGB_565 copy of the bitmap with the share mark drawn at its bottom-left and
     * saved at quality 50. The book is shared by id whether or not an image was written.
     */
    private void shareBook2() {
        if (!BitmapUtil.isRecycled(bitmap)) {
            String path = CartoonUtil.getShareImagePath(bookItem.mReadPosition);
            FILE.delete(path);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resultBitmap);
            Bitmap mBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_mark_w);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            // The mark's top edge is the page height minus the mark's own height: on a 1920 px
            // page with a 120 px mark, it is drawn at y 1800.
            canvas.drawBitmap(mBitmap, 0f, height - mBitmap.getHeight(), null);
            BitmapUtil.saveBitmap(resultBitmap, path, 50);
            resultBitmap.recycle();
        }
        Share.getInstance().shareBook(activity, String.valueOf(bookItem.mBookID), null);
    }

    /**
     * Shows the menu with isTxt false and isBookshelf true, then stores the bitmap for shareBook2.
     */
    public void showMenuWithBitmap(Activity mActivity, final IWindowControl windowControl,
                                   final ListenerMenuBar menuBar, boolean isNote, boolean isShare, boolean addBookList,
                                   boolean isBookmark, final int margin, final int width, Bitmap bitmap, boolean isEnableNight) {
        showReadMoreMenu(mActivity, windowControl, menuBar, isNote, isShare, addBookList, isBookmark, margin, width,
                isEnableNight, false, true);
        this.bitmap = bitmap;
    }

    public void showMenu(Activity mActivity, final IWindowControl windowControl, final ListenerMenuBar menuBar,
                         boolean isNote, boolean isShare, boolean addBookList, boolean isBookmark, final int margin, final int width, boolean isEnableNight) {
        showMenuSimple(mActivity, windowControl, menuBar, isNote, isShare, addBookList, isBookmark, margin, width, isEnableNight, false);
    }

    /**
     * Shows the menu with isTxt and isBookshelf both false.
     */
    public void showMenuSimple(Activity mActivity, final IWindowControl windowControl, final ListenerMenuBar menuBar,
                               boolean isNote, boolean isShare, boolean addBookList, boolean isBookmark, final int margin, final int width, boolean isEnableNight, boolean bookType) {
        showReadMoreMenu(mActivity, windowControl, menuBar, isNote, isShare, addBookList, isBookmark, margin, width,
                isEnableNight, false, false);
    }

    /**
     * Full pass-through for callers that set isTxt and isBookshelf themselves.
     */
    public void show(Activity mActivity, IWindowControl windowControl, ListenerMenuBar menuBar, boolean isNote, boolean isShare,
                     boolean addBookList, boolean isBookmark, int margin, int width, boolean isEnableNight, boolean isTxt, boolean isBookshelf) {
        showReadMoreMenu(mActivity, windowControl, menuBar, isNote, isShare, addBookList, isBookmark, margin, width,
                isEnableNight, isTxt, isBookshelf);
    }

    /**
     * menuBar and activity are kept in fields because the item listener and shareBook2 read them
     * after this method returns.
     */
    public void showReadMoreMenu(Activity mActivity, final IWindowControl windowControl, final ListenerMenuBar menuBar,
                                 boolean isNote, boolean isShare, boolean addBookList, boolean isBookmark, final int margin, final int width, boolean isEnableNight, boolean isTxt, boolean isBookshelf) {
        this.menuBar = menuBar;
        this.activity = mActivity;
        final WindowListSite windowListSite = new WindowListSite(APP.getAppContext());
        windowListSite.setWidth(width);
        windowListSite.setIsTXT(isTxt);
        windowListSite.setTopMargin(margin);
        // Without a book item, the first two menu flags are false. With one, both need a positive
        // book id and the first also needs isBookmark, so a book with id 0 gets neither.
        windowListSite.setItems(null == bookItem ? IMenu
                .initReadMoreMenu(false, false, isNote, isBookshelf, isEnableNight) : IMenu.initReadMoreMenu(
                (bookItem.mBookID > 0) && isBookmark, bookItem.mBookID > 0, isNote, isBookshelf, isEnableNight));
        windowListSite.setListenerSite(new ListenerSite() {
            @Override
            public void onSite(MenuItem item) {
                // Windows 900000001 and 900000000 are dismissed and the list is closed before
                // dispatch, so the command runs with no popup on screen.
                windowControl.dissmiss(900000001);
                windowControl.dissmiss(900000000);
                windowListSite.closeWithoutAnimation();
                // 菜单项转发给阅读菜单栏处理
                switch (item.mId) {
                    // Menu item ids map to menu-bar command codes; for example, item 19 sends 39
                    // and item 32 sends 8, and every call passes 0 for the other three arguments.
                    case 19:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 39, 0, 0);
                        break;
                    case 20:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 2, 0, 0);
                        break;
                    case 21:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 3, 0, 0);
                        break;
                    case 23:
                        // The add-to-list dialog opens directly rather than through the menu bar,
                        // and only for a positive book id.
                        if (bookItem != null && bookItem.mBookID > 0) {
                            APP.showAdd2BookListDialog(new String[]{String.valueOf(bookItem.mBookID)}, null);
                        }
                        break;
                    case 24:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 21, 0, 0);
                        break;
                    case 25:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 12, 0, 0);
                        break;
                    case 26:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 14, 0, 0);
                        break;
                    case 27:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 15, 0, 0);
                        break;
                    case 28:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 16, 0, 0);
                        break;
                    case 29:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 17, 0, 0);
                        break;
                    case 30:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 22, 0, 0);
                        break;
                    case 32:
                        ReadMoreMenuHelper.this.menuBar.onMenuBar(0, 8, 0, 0);
                        break;
                    // Unknown ids do nothing beyond the closing already done.
                    default:
                        break;
                }
            }
        });
        // This is the same id the listener dismisses when an item is chosen.
        windowControl.show(900000001, windowListSite);
    }

}
