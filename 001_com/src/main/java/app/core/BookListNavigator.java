package app.core;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailReplenishMore;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class BookListNavigator {
    /* 跳转到书单详情页面, a page of its own (ActivityOnline); the request code 4353 brings the caller the changes made there */
    public static void openBookListDetail(Activity activity, String bookListId) {
        activity.startActivityForResult(new Intent(activity, ActivityOnline.class).putExtra("bookListId", bookListId), 4353);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void openBookList(Activity activity, String bookListId) {
        openBookListDetail(activity, bookListId);
    }

    public static void open(Activity activity, String bookListId) {
        openBookListDetail(activity, bookListId);
    }

    public static void startBookListDetail(Activity activity, String bookListId) {
        openBookListDetail(activity, bookListId);
    }

    /* 跳转到书单编辑页面 */
    public static void startEdit(Activity activity, String bookListId, String bookListName) {
        Intent intent = new Intent(activity, ActivityDetailEdit.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        // The detail page reads the edit result under request code 4361.
        activity.startActivityForResult(intent, 4361);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /* 跳转到书单补充书籍列表页面 */
    public static void startReplenishList(Activity activity, int totalCount, String bookListId, String bookListName,
            String canAdd) {
        Intent intent = new Intent(activity, ActivityDetailReplenishMore.class);
        intent.putExtra("totalCount", totalCount);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        intent.putExtra("canAdd", canAdd);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
}
