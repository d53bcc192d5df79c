/*
 * Binds a list of top-level comments, each with its loaded replies, into list rows, and handles
 * paging in more replies, replying and deleting. getView inflates or reuses a row, then
 * bindReplies fills its child container with one TextView per loaded reply. When the comment's
 * depth exceeds the loaded count, bindReplies also adds a load-more footer whose click fetches the
 * next page and merges it through the application's handler. Page numbers per row live in
 * pageByPosition, keyed by list index, so they must be shifted when rows are removed. Long presses
 * on the signed-in user's own entries open a one-item dialog whose delete choice goes to the API
 * with a DeleteCallback.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookDetailNavigator;
import app.core.DialogListAdapter;
import app.core.NetCallback;
import app.core.TreeNode;

public class CommentDetailAdapter extends DialogListAdapter {

    /**
     * Pixel sizes are computed once from the app context when the class loads; itemSpacing serves
     * both as the top margin above each reply or footer and as the padding inside each reply text.
     */
    private static final int itemSpacing = Util.dipToPixel2(APP.getAppContext(), 8); // 8dp
    /**
     * The load-more footer has a fixed height of four spacings.
     */
    private static final int footerHeight = itemSpacing * 4; //32dp
    private static final int replyPadding = Util.dipToPixel2(APP.getAppContext(), 6); //6dp

    private TreeNode detail; //当前评论详情，用于查找被回复者的用户名
    /**
     * An entry exists only for comments that have shown a footer. Its value starts at 1 and grows
     * by one per successful page fetch, so the next request always asks for the stored value plus
     * one.
     */
    private ArrayMap<Integer, Integer> pageByPosition;// 存放当前评论的展开的回复所在页数，key为本地item下标，value为所在页数

    private ActivityCommentDetail activity;

    /**
     * comments becomes the inherited items list and factId goes to the superclass; the page map
     * starts empty.
     */
    public CommentDetailAdapter(ActivityCommentDetail activity, ArrayList comments, String label, String factId) {
        super(activity, comments, factId);
        pageByPosition = new ArrayMap<>();
        this.activity = activity;
    }

    /**
     * These static accessors hand the activity, the items list and the page map to
     * DeleteCallbackRunnable, which then changes these same objects.
     */
    public static ActivityCommentDetail getActivity(CommentDetailAdapter adapter) {
        return adapter.activity;
    }

    public static ArrayList getComments(CommentDetailAdapter adapter) {
        return adapter.items;
    }

    public static ArrayMap<Integer, Integer> getPageMap(CommentDetailAdapter adapter) {
        return adapter.pageByPosition;
    }

    @Override
    public void addItems(ArrayList newItems) {
        if (newItems != null && !newItems.isEmpty()) {
            if (items == null) {
                items = new ArrayList<TreeNode>();
            }
            TreeNode subItem;
            for (int index = 0; index < newItems.size(); index++) {
                subItem = (TreeNode) newItems.get(index);
                if (subItem != null && !items.contains(subItem)) {
                    items.add(subItem);
                }
            }
        }

    }

    /**
     * 设置当前评论详情，用于查找被回复者的用户名
     *
     * @param detail
     */
    public void setDetail(TreeNode detail) {
        this.detail = detail;
    }

    /**
     * 添加一条对评论的回复到该评论下
     *
     * @param position 需要在哪个评论下添加回复的位置（本地下标）
     * @param reply    要添加的回复
     */
    public void addReply(int position, TreeNode reply) {
        // position must be a valid index into items, and that comment's children list must be
        // non-null. Raising depth while inserting at the front keeps the gap between depth and
        // loaded children unchanged, so the footer state stays as it was: depth 5 with 3 loaded
        // becomes depth 6 with 4 loaded.
        TreeNode targetComment = (TreeNode) items.get(position);
        targetComment.depth++;
        targetComment.children.add(0, reply);
    }

    /**
     * getCount, getItem and getItemId only defer to DialogListAdapter.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        final TreeNode comment;
        // A new row is inflated and its views are looked up once and stored in the tag; a recycled
        // row gets its holder back from the tag.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.booklist_comment_detail_item, null);
            holder.timeView = (TextView) v.findViewById(R.id.comment_time_tv);
            holder.iconView = (ImageView) v.findViewById(R.id.comment_iv);
            holder.contentView = (TextView) v.findViewById(R.id.comment_content_tv);
            holder.childContainer = (LinearLayout) v.findViewById(R.id.child_coment_container_ll);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        comment = (TreeNode) items.get(position);
        // A null entry returns the row as it is, without binding text, replies or handlers.
        if (comment == null) {
            return v;
        }

        // 显示时间、内容和用户名
        holder.timeView.setText(BookDetailNavigator.formatTime(comment.time));
        // The author's name and the content share a single text, as "name : content".
        holder.contentView.setText(comment.userName + " : " + comment.getContentWithReplenishBooks());

        // 显示回复，以及回复们的“加载更多...”按钮
        bindReplies(holder, comment, position);

        // 绑定点击事件
        bindActions(holder, comment, position);

        return v;
    }

    /**
     * 显示某条评论的回复
     *
     * @param holder     holder
     * @param comment    某条评论数据
     * @param position   评论在items中的下标
     */
    private void bindReplies(ViewHolder holder, TreeNode comment, int position) {
        // 清空之前的回复view
        ViewHolder.getChildContainer(holder).removeAllViews();

        // The container was cleared above because a recycled row still holds the reply views of
        // the comment it showed last. Each loaded reply then gets its own TextView and its own
        // layout params, in children order.
        int size = comment.children.size();
        if (size > 0) {
            LinearLayout.LayoutParams lp;
            for (TreeNode reply : comment.children) {
                //评论的回复
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = itemSpacing;
                TextView reply_view = createReplyView(comment, reply, position);
                ViewHolder.getChildContainer(holder).addView(reply_view, lp);
            }
        }

        // depth is compared with the number of loaded replies: depth 7 with 5 loaded shows the
        // footer, while depth 5 with 5 loaded shows none. The page entry is set to 1 only the
        // first time, so later rebinds keep the page already reached.
        if (comment.depth > size) { // 加载更多按钮
            LinearLayout.LayoutParams lp;
            //点击加载更多
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = itemSpacing;
            lp.height = footerHeight;
            LinearLayout loadMoreView = createLoadMoreFooter(comment, position, holder);
            ViewHolder.getChildContainer(holder).addView(loadMoreView, lp);

            if (pageByPosition.get(position) == null) {
                pageByPosition.put(position, 1); //初始默认展示1页
            }
        }
    }

    /**
     * 创建“加载更多”界面
     *
     * @param comment  某条评论数据
     * @param position 评论在items中的下标
     * @return LinearLayout对象
     */
    private LinearLayout createLoadMoreFooter(final TreeNode comment, final int position, final ViewHolder holder) {
        // A fresh footer layout is inflated on every bind, using the app context, with its
        // progress image hidden.
        LinearLayout loadMoreLayout = (LinearLayout) LayoutInflater.from(APP.getAppContext())
                .inflate(R.layout.booklist_channel_footerview, null);
        ((ImageView) loadMoreLayout.findViewById(R.id.load_more_progress)).setVisibility(View.GONE); //不显示转菊花
        loadMoreLayout.setTag(position);
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the page stored for this row and asks for the next one. bindReplies stores
                // an entry for this position whenever it adds the footer.
                final int nextPage = pageByPosition.get(position) + 1;

                // 获取评论回复的接口
                BookListDetailApi api = new BookListDetailApi();
                api.getCommentReplies(comment.commentId, nextPage, new NetCallback() {

                    @Override
                    public void onResult(final int what, final Object obj) {
                        // Only a result whose what equals 5 and whose body is non-null is handled.
                        // Any other result, a msg other than OK, or a parse failure leaves the row
                        // as it was.
                        if (what == 5 && obj != null) {
                            String dataStr = (String) obj;
                            try {
                                JSONObject jsonObject = new JSONObject(dataStr);
                                JSONArray replies = new JSONArray();
                                String code = jsonObject.getString("msg");
                                if ("OK".equalsIgnoreCase(code)) {
                                    // A missing reply_list returns without any change. A missing
                                    // body makes the chained call throw, and the catch below
                                    // swallows that.
                                    replies = jsonObject.optJSONObject("body").optJSONArray("reply_list");
                                    if (replies == null) {
                                        return;
                                    }
                                    // An empty page means there are no more replies. depth drops
                                    // to the count already loaded, so the footer disappears on the
                                    // next bind, and the page number is not advanced.
                                    if (replies.length() == 0) {
                                        // 重新刷新界面
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int replyCount = comment.children.size();
                                                comment.depth = replyCount > 0 ? replyCount : 0;
                                                // 重新刷新界面
                                                notifyDataSetChanged();
                                            }
                                        });

                                        return;
                                    }

                                    // 将数据转为TreeNode
                                    final ArrayList<TreeNode> nodes = BookListDetailParser.parseReplyItems(replies);

                                    // 刷新界面
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (nodes != null) {
                                                // 更新回复页数
                                                pageByPosition.put(position, nextPage);

                                                // 添加数据
                                                TreeNode replyNode;
                                                for (int index = 0; index < nodes.size(); index++) {
                                                    replyNode = nodes.get(index);
                                                    // Replies already present, as judged by TreeNode
                                                    // equality, are skipped; this also covers overlap
                                                    // with replies inserted at the front by addReply.
                                                    if (replyNode != null && !comment.children.contains(replyNode)) {
                                                        comment.children.add(replyNode);
                                                    }
                                                }

                                                // 重新刷新界面
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // 解析失败时忽略
                            }
                        }
                    }
                });
            }
        });
        //动态设置背景，传入资源id
        loadMoreLayout.setBackgroundResource(R.drawable.booklist_comment_more_selector);
        TextView loadMoreTxt = (TextView) loadMoreLayout.findViewById(R.id.load_more_text);
        //文本动态设置
        loadMoreTxt.setText(APP.getString(R.string.booklist_detail_load_more));
        // The size is in sp, the TextView default unit, and matches the reply text size.
        loadMoreTxt.setTextSize(13);
        loadMoreTxt.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        loadMoreTxt.setGravity(Gravity.CENTER);
        return loadMoreLayout;
    }

    /**
     * 创建单个评论回复的界面
     *
     * @param comment  评论数据
     * @param reply    评论的回复的数据
     * @param position 评论在items中的下标
     * @return TextView对象
     */
    private TextView createReplyView(final TreeNode comment, final TreeNode reply, final int position) {
        TextView textView = new TextView(APP.getAppContext());
        // A reply whose label equals the comment's id answers the comment itself. Any other label
        // is taken as the commentId of the reply being answered.
        if (comment.commentId.equals(reply.label)) { // 直接对一级评论的回复
            textView.setText(reply.userName + " : " + reply.getContentWithReplenishBooks());
        } else {
            String userName = "";
            // The answered user's name is looked up in the detail given to setDetail, by scanning
            // allChildren for a matching commentId. With no detail or no match, the name stays
            // empty and leaves a blank where the name goes.
            if (detail != null && detail.allChildren != null) {
                for (TreeNode child : detail.allChildren) {
                    if (reply.label.equals(child.commentId)) {
                        userName = child.userName;
                        break;
                    }
                }
            }
            // 对对评论的回复（二级评论下边的回复）
            // 格式： 回复者的用户名 回复 被回复者的用户名 : 回复的内容
            textView.setText(reply.userName
                    + " " + APP.getString(R.string.booklist_detail_comment_reply)
                    + " " + userName + " : " + reply.getContentWithReplenishBooks());
        }
        textView.setTextSize(13);
        textView.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        textView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        // 绑定点击事件
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a reply passes the reply together with its parent comment's index, not
                // an index of its own.
                activity.replyTo(reply, position);
            }
        });

        textView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Only the signed-in user's own replies get the delete dialog, with is_reply true
                // and the parent comment passed along. The press is consumed either way.
                if (BookDetailNavigator.isCurrentUser(reply.userName,
                        Account.getInstance().getUserName())) //判断是否本人
                {
                    showOptionsDialog(reply, position, true, comment);
                }
                return true;
            }
        });
        return textView;
    }

    // 为评论单条对象绑定点击事件
    private void bindActions(ViewHolder holder, final TreeNode comment, final int position) {
        // Tapping the avatar replies to the top-level comment. A long press on its text offers
        // deletion only to its author, with is_reply false and no parent.
        holder.iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.replyTo(comment, position);
            }
        });

        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (BookDetailNavigator.isCurrentUser(comment.userName,
                        Account.getInstance().getUserName())) //判断是否本人
                {
                    showOptionsDialog(comment, position, false, null);
                }

                return true;
            }
        });
    }


    /**
     * 长按评论/评论的回复，弹框进行删除某条评论/评论回复
     *
     * @param comment       被长按的某条评论数据
     * @param position      评论在items中的下标
     * @param is_reply      是否是对某条评论的回复
     * @param super_comment 如果是对某条评论的回复，则先记录该条回复所在的评论
     */
    public void showOptionsDialog(final TreeNode comment, final int position, final boolean is_reply, final TreeNode super_comment) {
        // The dialog has a single entry under key 1; the switch below acts only when localIndex is
        // 1 and ignores any other value.
        Map<Integer, String> map = new ArrayMap<>();
        map.put(1, APP.getString(R.string.local_item_delete));
        // The inherited dialogHelper is replaced on every call, and the listener reads that field
        // when an item is clicked.
        dialogHelper = new ListDialogHelper(context, map);
        // 系统弹框
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zydialog, AdapterView<?> parent, View view, int position1, long localIndex) {
                dialogHelper.updateView(position1);
                int index = (int) localIndex;
                switch (index) {
                    case 1: //删除
                        requestDelete(comment, position, is_reply, super_comment);
                        break;
                }
            }
        };
        dialogHelper.buildDialogSys(activity, listener).show();
    }

    /**
     * 删除评论或评论的回复
     *
     * @param comment       被长按的某条评论数据
     * @param position      评论在items中的下标
     * @param is_reply      是否是对某条评论的回复
     * @param super_comment 如果是对某条评论的回复，则先记录该条回复所在的评论
     */
    public void requestDelete(final TreeNode comment, final int position, final boolean is_reply, final TreeNode super_comment) {
        BookListDetailApi api = new BookListDetailApi();

        // The callback carries the node, the index of its top-level row and, for a reply, the
        // parent, so the list can be fixed up once the server confirms.
        api.deleteComment(label, comment.commentId, new DeleteCallback(this, is_reply, position, super_comment, comment));
    }

    // view的优化
    public static class ViewHolder {
        /**
         * Holds the views a row looked up once. The static getters and setters reach these private
         * fields from outside the holder.
         */
        private TextView timeView;
        private ImageView iconView;
        private TextView contentView;
        private LinearLayout childContainer;

        public static TextView getTimeView(ViewHolder holder) {
            return holder.timeView;
        }

        public static TextView setTimeView(ViewHolder holder, TextView timeView) {
            holder.timeView = timeView;

            return timeView;
        }

        public static LinearLayout getChildContainer(ViewHolder holder) {
            return holder.childContainer;
        }

        public static LinearLayout setChildContainer(ViewHolder holder, LinearLayout childContainer) {
            holder.childContainer = childContainer;

            return childContainer;
        }

        public static ImageView getIconView(ViewHolder holder) {
            return holder.iconView;
        }

        public static ImageView setIconView(ViewHolder holder, ImageView iconView) {
            holder.iconView = iconView;

            return iconView;
        }

        public static TextView setContentView(ViewHolder holder, TextView contentView) {
            holder.contentView = contentView;
            return contentView;
        }

        public static TextView getContentView(ViewHolder holder) {
            return holder.contentView;
        }
    }
}
