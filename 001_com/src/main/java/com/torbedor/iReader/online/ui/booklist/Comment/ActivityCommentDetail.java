/*
 * Shows one book-list comment with its paged replies and lets the user reply to it, like it or
 * delete it. The base load-more activity drives paging: requestData fetches replies from an
 * offset, and onDataLoaded parses the JSON reply. It rebinds the header from the returned comment
 * into commentInfo and appends the reply tree's children to the CommentDetailAdapter that
 * createAdapter stored. Intent extras are read into fields in onCreate before super.onCreate, and
 * initViews later reads bookListId, bookListName and canAdd from them. replyTarget records whether
 * the next reply goes to the top comment or to a second-level reply, and finish reports counts, id
 * and delete state back to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookDetailNavigator;
import app.core.BookListNavigator;
import app.core.CommentBean;
import app.core.DialogListAdapter;
import app.core.NetCallback;
import app.core.TextBean;
import app.core.TreeNode;

public class ActivityCommentDetail extends AbsActivityDetailLoadMore {
    /**
     * Marker assigned to bookListId, and passed to replenishContainer, once the comment is found
     * missing or has been deleted.
     */
    public static final String Z = "invalidate";
    /**
     * Where the next reply goes: the top-level comment (TYPE_COMMENT, targetId equal to commentId)
     * or a second-level reply chosen in replyTo (TYPE_REPLY). As an inner class it reads the outer
     * commentId in reset.
     */
    public class ReplyTarget{
        //默认是对评论
        public static final int TYPE_COMMENT =1;
        public static final int TYPE_REPLY =2;
        public String targetId;
        public int replyType = TYPE_COMMENT;
        public int position;//位置

        /**
         * Points back at the current commentId and clears the stored position.
         */
        public void reset(){
            position = 0;
            targetId =commentId;
            replyType = TYPE_COMMENT;
        }
    }

    public class BookInfoKeys{
        public static final String KEY_BOOK_ID="book_id";
        public static final String KEY_BOOK_NAME="book_name";
        public static final String KEY_AUTHOR="author";
        public static final String KEY_NICK_NAME="nick_name";
        public static final String KEY_CMNT_ID = "cmnt_id";

    }
    /**
     * Latest comment parsed by onDataLoaded; null until a successful load or when the server
     * returns no comment. The like counter update, the long-press menu, decreaseCommentCount and
     * the finish result all skip while it is null.
     */
    private CommentBean commentInfo;
    private AvatartFrameView   avatarView;
    private TextView           nameTv;
    private TextView           timeTv;
    private TextView contentTv;
    private TextView numTv;
    private TextView likeNumTv;
    private TextView fromBooklistNameTv;

    private String commentId;
    private String bookListName;
    private ViewReplenishContainer replenishContainer;
    /**
     * Intent extra; only the value "yes", in any case, shows the add-book area of
     * replenishContainer.
     */
    private String canAdd;
    private LinearLayout itemLayout;
    private TextView defaultTv;
    private LinearLayout headTopLayout;
    private ReplyTarget replyTarget;
    /**
     * Overwritten from the intent in onCreate; a missing extra gives null, which bindComment
     * treats like "false".
     */
    private String isShowTitle = "false";
    /**
     * Becomes "true" after a successful delete and is returned to the caller as the isDelete
     * extra.
     */
    private String deleteFlag = "false";


    /**
     * Runs from setLayout after setContentView. The avatar starts as the default drawable, so a
     * failed image load leaves it in place. Any canAdd other than "yes", including null, hides the
     * add-book area.
     */
    private void initViews() {
        avatarView = (AvatartFrameView) findViewById(R.id.comment_avatar_iv);
        //默认
        avatarView.setImageResource(R.drawable.profile_default_avatar);
        nameTv = (TextView) findViewById(R.id.comment_name_tv);
        timeTv = (TextView) findViewById(R.id.comment_time_tv);
        contentTv = (TextView) findViewById(R.id.comment_content_tv);
        numTv = (TextView) findViewById(R.id.comment_num_tv);
        likeNumTv = (TextView) findViewById(R.id.comment_like_num_tv);
        fromBooklistNameTv = (TextView) findViewById(R.id.from_booklist_name_tv);
        loadingView = findViewById(R.id.booklist_channel_no_net);
        defaultTv = (TextView) findViewById(R.id.default_tv);
        itemLayout = (LinearLayout) findViewById(R.id.booklist_comment_detail_item);
        headTopLayout = (LinearLayout) findViewById(R.id.comment_detail_head_top_ll);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        replenishContainer.setBookListInfo(bookListId,bookListName);
        if("yes".equalsIgnoreCase(canAdd)){
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        }else{
            replenishContainer.setReplenishVisibility(View.GONE);
        }
        itemLayout.setBackgroundColor(APP.getResources().getColor(R.color.color_common_window_background));
    }

    /**
     * Sends the next reply to the top comment again, empties the input and restores the default
     * comment hint.
     */
    private void resetReplyInput() {
        replyTarget.reset();
        replenishContainer.setEtvText("");
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_input_comment));
    }

    /**
     * Shows the input after replenishContainer's account check, then retargets replies at the
     * top-level comment, undoing any second-level target set by replyTo.
     */
    private void prepareReply(){
        replenishContainer.checkAccountAndShowInput(true, true);
        replyTarget.targetId = commentId;
        replenishContainer.setParentId(replyTarget.targetId);
        replyTarget.replyType = ReplyTarget.TYPE_COMMENT;
    }

    private void bindComment(final CommentBean comment) {
        // View updates are wrapped in runOnUiThread, like the other UI changes in onDataLoaded,
        // its caller.
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {

                if(comment != null){
                    // The source title shows only when isShowTitle is "true" in any case. The
                    // click listener reads bookListId when tapped, not when bound.
                    if("true".equalsIgnoreCase(isShowTitle)){
                        fromBooklistNameTv.setVisibility(View.VISIBLE);
                        fromBooklistNameTv.setText(APP.getString(R.string.booklist_detail_from)+":"+bookListName);
                        fromBooklistNameTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BookListNavigator.openBookList(ActivityCommentDetail.this,bookListId);
                            }
                        });
                    }

                    nameTv.setText(comment.userNick);
                    //显示时间
                    String time = comment.time;
                    String timeSt = BookDetailNavigator.formatTime(time);
                    timeTv.setText(timeSt);
                    contentTv.setText(comment.getContentWithReplenishBooks());
                    //评论数
                    int cn = comment.replyCount;
                    numTv.setText(""+cn);
                    int lk = comment.agreeCount;
                    likeNumTv.setText(""+lk);
                    //avatar
                    String saveFileName = comment.avatar;
                    // The path is the image dir plus the avatar name and serves as both save
                    // location and view tag. For example, dir "/img/" and avatar "a.jpg" give
                    // "/img/a.jpg".
                    String savePath = PATH.getImageSaveDir()+saveFileName;
                    avatarView.setTag(R.id.bitmap_str_key, savePath);
                    VolleyLoader.getInstance().get(comment.avatar,
                            savePath,
                            new ImageListener() {
                                @Override
                                public void onErrorResponse(ErrorVolley error) {
                                }

                                @Override
                                public void onResponse(ImageContainer response, boolean isImmediate) {
                                    // The bitmap is applied only if it is valid and its cache key
                                    // equals the path tagged on the view, so a response for an
                                    // older bind cannot overwrite the current avatar. Errors are
                                    // ignored and keep the current image.
                                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                        String mCacheKey = response.mCacheKey;
                                        if (mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                                            avatarView.setImageBitmap(response.mBitmap);
                                        }
                                    }
                                }
                            });
                    avatarView.setFrame(comment.avatarFrame);
                }

            }
        });

    }

    @Override
    public void requestData(int offset, NetCallback callback) {
        BookListDetailApi api = new BookListDetailApi();
        //评论详情接口入口
        api.getCommentReplies(commentId,offset,callback);

    }

    @Override
    public void setLayout() {
        // initViews must follow setContentView because it looks up views in this layout.
        setContentView(R.layout.booklist_comment_detail);
        initViews();
    }

    @Override
    public void setupScrollLoading() {
        super.setupScrollLoading();

        // Tapping the reply count or the header both open a reply to the top-level comment.
        numTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareReply();
            }
        });

        headTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareReply();

            }
        });

        likeNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookListDetailApi api = new BookListDetailApi();
                // Each tap sends a like request; the counter is raised locally only on an OK
                // reply.
                api.likeComment(bookListId,commentId, new NetCallback() {
                    @Override
                    public void onResult(int action, Object data) {
                        // Only action 5 with a body is handled; any other result gives no
                        // feedback.
                        if(action == 5 && data!= null){
                            String json = (String) data;
                            try {
                                JSONObject obj = new JSONObject(json);
                                String msg = obj.getString("msg");
                                if("OK".equalsIgnoreCase(msg)){
                                    APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                    // post runs the increment and setText on the UI thread,
                                    // because this callback may run on another thread. For
                                    // example, agreeCount 4 becomes 5 and the label shows "5".
                                    likeNumTv.post(new Runnable() {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void run() {
                                            if(commentInfo != null){
                                                commentInfo.agreeCount ++;
                                                likeNumTv.setText(""+commentInfo.agreeCount);
                                            }
                                        }
                                    });

                                }else if (obj.getString("code").equalsIgnoreCase("31201")){
                                    APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                }
                            } catch (Exception e1) {
                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                            }
                        }
                    }
                });
            }
        });
        headTopLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the header's click listener does not
                // also fire.
                if(commentInfo == null ){
                    return true;
                }
                String commentName = commentInfo.userName;
                String accountName = Account.getInstance().getUserName();
                // The delete menu appears only when the comment's userName matches the signed-in
                // user name.
                if(BookDetailNavigator.isSameUser(commentName, accountName)){
                    showCommentMenu(commentInfo);
                }
                return true;
            }
        });
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
    }


    @Override
    public void finish() {
        if(commentInfo!= null){
            Intent intent = new Intent();
            intent.putExtra("commentCount",commentInfo.replyCount);//计数
            intent.putExtra("doLike",commentInfo.agreeCount);//点赞
            intent.putExtra("commentId",commentInfo.commentId);
            intent.putExtra("isDelete",deleteFlag);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Only the first entry of comment.additionBooks is deleted: its book id is sent rather than
     * commentId. A null comment, or no added books, returns without a request or a toast.
     */
    public void deleteComment(CommentBean comment){
        if(comment == null){
            return;
        }
        final ArrayList<TextBean> textBeans = comment.additionBooks;
        if (textBeans == null ||textBeans.size() <=0){
            return;
        }
        final String replyId= textBeans.get(0).bookId;
        BookListDetailApi api = new BookListDetailApi();
        api.deleteReplenish(ActivityCommentDetail.this.bookListId, replyId, new NetCallback() {
            @Override
            public void onResult(int action, Object data) {
                // Action 0 shows the failure toast, and action 5 is parsed. Any other action is
                // ignored.
                switch (action){
                    case 0:
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        break;
                    case 5:
                        if(data != null){
                            try {
                                JSONObject jsonObj = new JSONObject((String) data);
                                int code = jsonObj.getInt("code");
                                // A code of 0 means success; any other code shows the server's msg
                                // as it stands.
                                if(code == 0){
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                    deleteFlag = "true";
                                    // The view reset is posted to the application handler and
                                    // mirrors the missing-comment branch of onDataLoaded.
                                    // bookListId becomes Z, the header and list are cleared, and
                                    // the no-comment text is shown.
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCommentDetail.this.bookListId = ActivityCommentDetail.Z;
                                            ActivityCommentDetail.this.bookListName = "";
                                            itemLayout.removeAllViews();
                                            listView.setAdapter(null);
                                            listView.setVisibility(View.GONE);
                                            defaultTv.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                            loadingView.setVisibility(View.VISIBLE);
                                            replenishContainer.setBookListInfo(bookListId,bookListName);
                                        }
                                    });
                                }else{
                                    String msg = jsonObj.getString("msg");
                                    APP.showToast(msg);
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            }
                        }else{
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Lowers replyCount by one but never below zero: 3 becomes 2, and 0 stays 0. The work runs on
     * the UI thread, so it may be called from any thread.
     */
    public void decreaseCommentCount(){
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if(commentInfo != null){
                    commentInfo.replyCount = commentInfo.replyCount - 1 < 0 ? 0 : commentInfo.replyCount - 1;
                    numTv.setText(""+commentInfo.replyCount);
                }
            }
        });
    }


    /**
     * 针对二级评论
     * @param treeNode
     * @param position
     */
    public void replyTo(TreeNode treeNode, int position){
        // Targets the next reply at a second-level node. Its commentId becomes the parent id, the
        // position is kept in replyTarget, and the hint names the node's userNick before the input
        // is shown.
        replyTarget.targetId = treeNode.commentId;
        replyTarget.replyType = ReplyTarget.TYPE_REPLY;
        replyTarget.position = position;
        replenishContainer.setParentId(replyTarget.targetId);
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_comment_reply)+" "+treeNode.userNick);
        replenishContainer.checkAccountAndShowInput(true,true);
    }

    //添加书相关的
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 1 carries a picked book for the input, and requestCode 28672 reports the
        // account check, true only for RESULT_OK. The two checks are independent, so either, both
        // or neither may run before the base handler.
        if(resultCode == 1){
            replenishContainer.addBookFromIntent(data);
        }
        if(requestCode == 28672){
            replenishContainer.onAccountAuthResult(resultCode == RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate. initViews later reads bookListId, bookListName
        // and canAdd from these fields.
        Intent intent = getIntent();
        commentId = intent.getStringExtra("commentId");
        bookListName = intent.getStringExtra("bookListName");
        bookListId = intent.getStringExtra("bookListId");
        canAdd = intent.getStringExtra("canAdd");
        isShowTitle = intent.getStringExtra("isShowTitle");
        super.onCreate(savedInstanceState);
        // replyTarget is built after super.onCreate and starts on the top comment.
        // replenishContainer must already exist here, so the views are expected to be built during
        // the base onCreate.
        replyTarget = new ReplyTarget();
        replyTarget.targetId = commentId;
        replenishContainer.setParentId(replyTarget.targetId);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isMultiWindow) {
        super.onCustomMultiWindowChanged(isMultiWindow);
        // The null check covers calls made before initViews has found the container.
        if (replenishContainer != null) {
            replenishContainer.setSoftKeyboardShown(isMultiWindow);
        }
    }

    //显示删除长按对话框
    public void showCommentMenu(final CommentBean comment){

        // The menu has a single entry keyed 1. The click handler compares the item id l, not the
        // row index i, with this key.
        Map<Integer,String> maps = new ArrayMap<>();
        maps.put(1,APP.getString(R.string.local_item_delete));

        mListDialogHelper = new ListDialogHelper(this,maps);
        OnZYItemClickListener itemClickListener=new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int i, long l) {
                int position = (int) l;
                mListDialogHelper.updateView(i);
                if(position == 1){
                    deleteComment(comment);
                }
            }
        };
        mListDialogHelper.buildDialogSys(this,itemClickListener).show();
    }

    @Override
    public DialogListAdapter createAdapter() {
        // The adapter is kept in the inherited field so onDataLoaded can cast it back. bookListId
        // is passed as it stands when the adapter is made.
        CommentDetailAdapter replyAdapter = new CommentDetailAdapter(this,null,"", bookListId);
        adapter = replyAdapter;
        return replyAdapter;
    }

    /**
     * Handles one page of results; a reply whose msg is not OK is dropped with no UI change. Each
     * OK page rebinds the header from body.cmnt and resets totalCount to that comment's
     * replyCount.
     */
    @Override
    public void onDataLoaded(Object data) {
        if(data!= null){
            String json = (String) data;
            JSONObject obj = null;
            try {
                obj = new JSONObject(json);
                String msg = obj.getString("msg");
                if ("OK".equalsIgnoreCase(msg)) {
                    JSONObject bodyObj = obj.optJSONObject("body");
                    JSONObject cmntObj = bodyObj.optJSONObject("cmnt");
                    CommentBean commentBean = BookListDetailParser.parseReplyInfo(cmntObj);
                    commentInfo = commentBean;
                    //这里可能已经被删除了 这个评论不存在了
                    if(commentBean == null){
                        // Clears the header and list and shows the no-comment text, and bookListId
                        // becomes Z.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityCommentDetail.this.bookListId = ActivityCommentDetail.Z;
                                ActivityCommentDetail.this.bookListName = "";
                                itemLayout.removeAllViews();
                                listView.setAdapter(null);
                                listView.setVisibility(View.GONE);
                                defaultTv.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                loadingView.setVisibility(View.VISIBLE);
                                replenishContainer.setBookListInfo(bookListId,bookListName);
                            }
                        });
                        return;
                    }
                    totalCount = commentBean.replyCount;
                    bindComment(commentBean);
                    JSONArray replyList = bodyObj.optJSONArray("reply_list");
                    if (replyList != null ) {
                        final int array_length = replyList.length();
                        // An empty reply_list ends loading. A missing reply_list leaves the list
                        // as it is after the header bind.
                        if(array_length == 0){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadEnd();
                                }
                            });
                        }else{
                            // The tree is parsed from the whole body, and its root goes to the
                            // adapter. Only the root's direct children are appended, and
                            // updateLoadedCount receives their number, for example 10 for ten
                            // children.
                            TreeNode rootNode = BookListDetailParser.parseReplyItem(bodyObj);
                            ArrayList<TreeNode> children = rootNode.children;
                            // Requires createAdapter to keep returning a CommentDetailAdapter, or
                            // this cast fails.
                            CommentDetailAdapter replyAdapter = (CommentDetailAdapter) this.adapter;
                            replyAdapter.setDetail(rootNode);
                            if(children!= null){
                                appendItems(children);
                                updateLoadedCount(children.size());
                            }


                        }

                    }
                }
            } catch (Exception e) {
                LOG.e(e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadEnd();
                    }
                });
            }
        }
    }

}
