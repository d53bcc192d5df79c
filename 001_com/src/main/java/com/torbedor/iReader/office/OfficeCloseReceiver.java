/*
 * Stores the reading position reported in a broadcast intent into the book database when a file is
 * closed. The intent must name this app's package, and a path starting with "/root_dir/" is mapped
 * onto local storage. The matching book is loaded from the database, or built from the file's
 * extension and the current shelf class. Its progress, zoom, scroll offsets and read time are then
 * set from the extras, and a message is posted to APP.
 */
package com.torbedor.iReader.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.SDCARD;

import app.core.BookFile;

public class OfficeCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (!DBAdapter.getInstance().isOpen()) {
            // 数据库未打开时不处理
            return;
        }
        String thirdPackage = intent.getStringExtra("ThirdPackage");
        // 过滤不是自己软件的广播
        if (thirdPackage == null || !thirdPackage.equals(context.getPackageName())) {
            return;
        }
        // 广播标识正确，更新阅读进度
        String closeFile = intent.getStringExtra("CloseFile");
        if (!TextUtils.isEmpty(closeFile) && closeFile.startsWith("/root_dir/")) {
            // For example, "/root_dir/a.doc" with a storage dir of "/sdcard/" becomes
            // "/sdcard/a.doc". The prefix's trailing slash is consumed, so the storage dir
            // supplies the separator.
            closeFile = closeFile.replaceFirst("/root_dir/", SDCARD.getStorageDir());
        }
        BookItem book = DBAdapter.getInstance().queryBook(closeFile);
        if (book == null) {
            // 数据库中没有该书时新建书籍信息
            book = new BookItem(closeFile);
            book.mType = BookFile.getTypeFromExtension(FILE.getExt(closeFile));
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }
        float viewProgress = intent.getFloatExtra("ViewProgress", 0);
        float viewScale = intent.getFloatExtra("ViewScale", 1.0f);
        int viewScrollX = intent.getIntExtra("ViewScrollX", 0);
        int viewScrollY = intent.getIntExtra("ViewScrollY", 0);
        // Progress arrives as a percentage and is stored as a fraction, so 37.5 becomes 0.375.
        // Scale is stored as an integer percent, so 1.25 becomes 125 and anything below one
        // percent is truncated.
        book.mReadPercent = viewProgress / 100.0f;
        book.mReadZoom = (int) (viewScale * 100);
        book.mReadOffsetX = viewScrollX;
        book.mReadOffsetY = viewScrollY;
        book.mReadTime = System.currentTimeMillis();
        // Only a book whose mID is not -1 is written back, but the message below is posted either
        // way.
        if (book.mID != -1) {
            DBAdapter.getInstance().updateBook(book);
        }
        Message msg = Message.obtain();
        msg.what = 10010;
        APP.sendMessage(msg);
    }

}
