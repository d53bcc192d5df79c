/*
 * Opens cloud-shelf books and, when storage permission is missing, repairs a shelf entry instead
 * of opening it. openBook picks the cartoon viewer or the text browser by format.
 * handleBookShelfOpen and reAddToShelf return false to let the caller go on with its normal open,
 * and true when they have taken over. Their re-add path shows a progress dialog, deletes the shelf
 * item and sends message 10110, then re-adds the book on the application handler 200 ms later.
 */
package com.torbedor.iReader.cloud3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.CloudShelfBook;

public class OpenBookUtil {

    /**
     * context must be an ActivityBase, because both the text branch and the transition call cast
     * it.
     */
    public static void openBook(CloudShelfBook book, Context context, int requestCode) {
        // Formats that CartoonUtil.isOpenTypeTwo accepts go to the cartoon viewer; all others open
        // in Activity_BookBrowser_TXT.
        if (CartoonUtil.isOpenTypeTwo(book.format)) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.bookId);
            if (bookItem != null) {
                // The saved read position is parsed into two ints, which are passed as the two
                // middle arguments; without a local record, book.type and 1 take their place.
                int[] s = CartoonUtil.parsePageSize(bookItem.mReadPosition);
                CartoonUtil.openCartoonForResult(book.bookId, s[0], s[1], requestCode);
            } else {
                CartoonUtil.openCartoonForResult(book.bookId, book.type, 1, requestCode);
            }
        } else {
            Intent intent = new Intent(context, Activity_BookBrowser_TXT.class);
            intent.putExtra("FilePath", book.getFilePath());
            ((ActivityBase) context).startActivityForResult(intent, requestCode);
        }
        // Runs after either branch, so both open with 0, 0 transition animations.
        Util.overridePendingTransition((ActivityBase) context, 0, 0);
    }

    /**
     * 书架打开书
     * @param bookId shelfitem表里的id
     */
    public static boolean handleBookShelfOpen(Activity activity, int bookId, String appMame, int format) {
        // A null activity, a null app name, or a name containing the edu package string returns
        // false before any permission check.
        if (activity == null || appMame == null || appMame.contains("com.torbedor.read.edu")) {
            return false;
        }

        boolean isHasStoragePermission = PermissionUtils.hasStoragePermission(activity);
        // 有权限就走之前逻辑
        if (isHasStoragePermission) {
            return false;
        }
        // 没有权限
        BookItem bookItem = null;
        // A format of zero or more narrows the lookup to that format; a negative format looks the
        // book up by id alone.
        if (format >= 0) {
            bookItem = DBAdapter.getInstance().queryBookID(bookId, format);
        } else {
            bookItem = DBAdapter.getInstance().queryBookID(bookId);
        }

        // 没有这本书
        if (bookId == 0 || bookItem == null) {
            K12Rely.checkSDCardPermission(null);
            return false;
        }

        // 没网
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.network_general_error);
            return true;
        }
        // Every format except 26 and 27 is removed from the shelf and re-added; those two formats
        // only get their cover moved.
        if (format != 27 && format != 26) {
            try {
                APP.showProgressDialog("");
                DBAdapter.getInstance().deleteShelfItemBookById(bookId);
                // Deletion happens now, but the re-add and the hiding of the dialog run 200 ms
                // later on the application handler, so true is returned before the book is back on
                // the shelf.
                APP.sendEmptyMessage(10110);
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PluginRely.addToBookShelf(bookId);
                        APP.hideProgressDialog();
                    }
                }, 200);
                return true;
            } catch (Exception e) {
                LOG.E("OpenBookUtil", "addToBookShelf error: " + bookId, e);
                APP.hideProgressDialog();
                return false;
            }
        } else {
            if(!TextUtils.isEmpty(bookItem.mPicUrl) && !TextUtils.isEmpty(bookItem.mCoverPath)) {
                // 封面路径换到当前存储目录下
                String sdCardPath = SDCARD.getStorageDir();
                String coverPath = bookItem.mCoverPath;
                // Keeps the path from "iReader" on and prefixes the current storage directory,
                // e.g. "/a/iReader/c.jpg" with storage dir "/b/" becomes "/b/iReader/c.jpg". The
                // old path must contain "iReader", or substring throws.
                coverPath = coverPath.substring(coverPath.indexOf("iReader"));
                bookItem.mCoverPath = sdCardPath + coverPath;
                // The cover is downloaded to the new path; only a successful response sends
                // message 10110, and errors are ignored.
                VolleyLoader.getInstance().get(bookItem.mPicUrl, bookItem.mCoverPath,
                        new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {}
                            @Override
                            public void onResponse(ImageContainer response, boolean isFromCache) {
                                APP.sendEmptyMessage(10110);
                            }
                        });
                // The record is saved with the new cover path at once, without waiting for the
                // download to finish.
                DBAdapter.getInstance().updateBook(bookItem);
            }
        }
        return false;
    }

    /**
     * Same re-add flow as handleBookShelfOpen for a book known by its file path, with these
     * differences: formats 26 and 27 are skipped, permission is checked by name, a missing id or
     * path returns true, and the book itself is deleted before its shelf item.
     */
    public static boolean reAddToShelf(Activity activity, int bookId, String appMame, int format, String filePath) {
        if (activity == null || appMame == null || appMame.contains("com.torbedor.read.edu")) {
            return false;
        }
        if (format == 27 || format == 26) {
            return false;
        }
        boolean isHasStoragePermission = PermissionUtils.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE");
        if (isHasStoragePermission) {// 有权限就走之前逻辑
            return false;
        }
        // Unlike handleBookShelfOpen, this case returns true, so the caller does not open the
        // book.
        if (bookId == 0 || TextUtils.isEmpty(filePath)) {
            K12Rely.checkSDCardPermission(null);
            return true;
        } else {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tips_cannot_fix_net_invalid);
                return true;
            }
            try {
                APP.showProgressDialog("");
                // The record is looked up with queryBook and handed to AbstractBook.deleteBook2
                // before the shelf row is removed.
                BookItem bookItem = DBAdapter.getInstance().queryBook(bookId);
                AbstractBook.deleteBook2(bookItem);
                DBAdapter.getInstance().deleteShelfItemBookById(bookId);
                APP.sendEmptyMessage(10110);
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PluginRely.addToBookShelf(bookId);
                        APP.hideProgressDialog();
                    }
                }, 200);
                return true;
            } catch (Exception e) {
                LOG.E("OpenBookUtil", "addToBookShelf error: " + bookId, e);
                APP.hideProgressDialog();
                return false;
            }
        }
    }
}
