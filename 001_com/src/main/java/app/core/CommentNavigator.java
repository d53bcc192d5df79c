/*
 * Opens the comment list and comment detail screens. It passes the book-list id, name and flags as
 * string extras and plays the same slide-in transition after each start.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class CommentNavigator {
    /* 跳转到所有书评页面 */
    public static void startCommentList(Activity activity, String bookListId,String bookListName,String canAdd){
        Intent intent = new Intent(activity, ActivityComment.class);
        intent.putExtra("bookListId",bookListId);
        intent.putExtra("bookListName",bookListName);
        intent.putExtra("canAdd",canAdd);
        // The fixed request code 4355 is what the calling activity's onActivityResult receives
        // when the list closes.
        activity.startActivityForResult(intent,4355);
        // The transition is set right after the start call so that it applies to this launch.
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /* 跳转到书评详情页面 */
    public static void startCommentDetail(Activity activity,String bookListId,String commentId,String bookListName,String isShowTitle,String canAdd){
        Intent intent = new Intent(activity, ActivityCommentDetail.class);
        intent.putExtra("bookListId",bookListId);
        intent.putExtra("commentId",commentId);
        intent.putExtra("canAdd",canAdd);
        intent.putExtra("bookListName",bookListName);
        intent.putExtra("isShowTitle",isShowTitle);
        // Unlike the for-result variant, this one passes isShowTitle and expects no result back.
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /* 跳转到书评详情页面，带返回值 */
    public static void startCommentDetailForResult(Activity activity, String bookListId, String commentId, String bookListName, String canAdd,int requestCode){
        Intent intent = new Intent(activity, ActivityCommentDetail.class);
        intent.putExtra("bookListId",bookListId);
        intent.putExtra("commentId",commentId);
        intent.putExtra("bookListName",bookListName);
        intent.putExtra("canAdd",canAdd);
        // The caller chooses the request code here, so several detail launches can be told apart
        // in onActivityResult.
        activity.startActivityForResult(intent,requestCode);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

}
