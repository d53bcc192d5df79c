/*
 * Binds a list of CommentBean rows into reused item views and ties each row's taps to screen
 * navigation or network calls. getView inflates or reuses a row, caches its child views in a
 * ViewHolder kept as the view's tag, fills in the texts, starts an avatar load and then calls
 * bindItemActions. That method routes header and reply-count taps to the comment detail screen,
 * like-count taps to the like API, and long presses on the signed-in user's own comment to a
 * one-entry menu that calls the delete API. Both network callbacks change a bean or the shared
 * items list only inside a posted Runnable, which ends with notifyDataSetChanged. addItems appends
 * beans while skipping nulls and ones already held.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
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
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailApi;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookDetailNavigator;
import app.core.CommentBean;
import app.core.CommentNavigator;
import app.core.DialogListAdapter;
import app.core.NetCallback;

/**
 * Adapter for the comments under one book list. Each row shows author, time, content, reply and
 * like counts and an avatar, and lets the user open, like or delete its comment. The list and
 * the list's id (label) are held by the base class.
 */
public class BookListCommentAdapter extends DialogListAdapter {
    /**
     * bookListId and bookListName are not shown in the row; they are only forwarded to the comment
     * detail screen when a row is opened.
     */
    private String bookListId;
    private String bookListName;
    private int paddingPx;
    /**
     * Kept as the concrete activity type because the menu dialog is built on it and
     * decrementCommentCount is called on it after a delete.
     */
    private ActivityComment activity;

    /**
     * commentId goes to the base constructor together with the activity and the list; the shown
     * methods read the list id from the inherited label field.
     */
    public BookListCommentAdapter(ActivityComment commentActivity, ArrayList<CommentBean> items, String commentId, String bookListId, String bookListName) {
        super(commentActivity, items, commentId);
        this.paddingPx = Util.dipToPixel2(APP.getAppContext(), 17);
        this.bookListId = bookListId;
        this.bookListName = bookListName;
        this.activity = commentActivity;
    }

    /**
     * The callback acts only when type is 5 and the response is non-null, and it parses the
     * response as a JSON string. A msg of "OK", in any letter case, counts as success. Otherwise a
     * code of "31201" shows the already-liked toast, and any other code shows nothing. A missing
     * msg or code key throws from getString and ends in the failure toast.
     */
    private void likeComment(final ViewHolder holder, final CommentBean comment) {
        new BookListDetailApi().likeComment(this.label, comment.commentId, new NetCallback() {
            @Override
            public void onResult(int type, Object response) {
                if (type == 5 && response != null) {
                    String data = (String) response;
                    try {
                        JSONObject jObject = new JSONObject(data);
                        if ("OK".equalsIgnoreCase(jObject.getString("msg"))) {
                            APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                            // View.post runs the increment and the redraw on the UI thread through
                            // the view's queue rather than in the network callback.
                            holder.likeCountView.post(new Runnable() {
                                @Override
                                @SuppressLint("SetTextI18n")
                                public void run() {
                                    // The bean is updated and the list redrawn, so whichever row
                                    // now shows this comment shows the new count.
                                    comment.agreeCount += 1;
                                    BookListCommentAdapter.this.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // Example: {"msg":"fail","code":"31201"} shows the already-liked
                            // toast, while {"msg":"fail","code":"500"} shows no toast at all.
                            String code = jObject.getString("code");
                            if (code.equalsIgnoreCase("31201")) {
                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                            }
                        }
                    } catch (Exception e) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                    }
                }
            }
        });
    }

    //    进入到一条评论的详情界面
    private void share(CommentBean comment) {
        // Opens the detail screen from whatever APP.getCurrActivity returns, not from the activity
        // field, and passes the list id, the comment id, the book list id and name, and 4356.
        CommentNavigator.startCommentDetailForResult(APP.getCurrActivity(), label, comment.commentId, bookListId, bookListName, 4356);
    }

    /**
     * Called on every bind. Reused views therefore get fresh listeners whose closures hold the
     * comment and position now shown, not those of an earlier row.
     */
    private void bindItemActions(final ViewHolder holder, final CommentBean comment, final int position) {
        holder.detailHeadTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(comment);
            }
        });
        holder.replyCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(comment);
            }
        });
        holder.likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeComment(holder, comment);
            }
        });
        // The handler returns true in every case, so the long press is consumed even for other
        // users' comments, where nothing visible happens.
        holder.detailHeadTopLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //是否是当前登录用户的评论
                if (BookDetailNavigator.isSameUser(comment.userName, Account.getInstance().getUserName())) {
                    showItemMenu(comment, position);
                }
                return true;
            }
        });
    }

    /**
     * The map holds a single entry, key 1 for delete. The helper is stored in the inherited
     * dialogHelper field so the click listener can call updateView on it.
     */
    public void showItemMenu(final CommentBean comment, final int position) {
        Map<Integer, String> optList = new ArrayMap<Integer, String>();
        optList.put(1, APP.getString(R.string.local_item_delete));
        this.dialogHelper = new ListDialogHelper(this.context, optList);
        this.dialogHelper.buildDialogSys(this.activity, new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int oIndex, long index) {
                dialogHelper.updateView(oIndex);
                int iIndex = (int) index;
                // Delete runs only when the clicked item's id, cast to int, equals 1, the same
                // number used as the delete entry's key.
                if (iIndex == 1) {
                    deleteComment(comment, position);
                }
            }
        }).show();
    }

    /**
     * Outcomes by callback: type 0 shows the failure toast. Type 5 with a null response shows the
     * failure toast. Type 5 with JSON code 0 shows success and then updates the list. Type 5 with
     * any other code shows the server's msg text. A JSONException, including a missing key, is
     * logged and shows the failure toast. Any other type shows nothing.
     */
    public void deleteComment(final CommentBean comment, final int position) {
        new BookListDetailApi().deleteComment(label, comment.commentId, new NetCallback() {
            @Override
            public void onResult(int type, Object response) {
                if (type != 0) {
                    if (type == 5) {
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) response);
                                final int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                    // The count change, removal and redraw run together in one
                                    // posted Runnable. Removal is by object rather than by the
                                    // captured position, so the right bean is removed even if the
                                    // list has shifted since the menu opened.
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.decrementCommentCount();
                                            items.remove(comment);
                                            BookListCommentAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                    return;
                                }
                                // Example: {"code":7,"msg":"denied"} shows "denied" as the toast.
                                APP.showToast(jsonObject.getString("msg"));
                                return;
                            } catch (JSONException e) {
                                LOG.e(e);
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                return;
                            }
                        }
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        return;
                    }
                    return;
                }
                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
            }
        });
    }

    /**
     * Returns the adapter's own list, not a copy. A caller's changes to it appear only after the
     * next notifyDataSetChanged.
     */
    public ArrayList<CommentBean> getCommentList() {
        return this.items;
    }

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

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is offered. The holder is stored as the
        // tag so later reuse skips the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.booklist_comment_item, null);
            ViewHolder.setAvatarView(holder, (AvatartFrameView) convertView.findViewById(R.id.comment_avatar_iv));
            ViewHolder.setNameView(holder, (TextView) convertView.findViewById(R.id.comment_name_tv));
            ViewHolder.setTimeView(holder, (TextView) convertView.findViewById(R.id.comment_time_tv));
            ViewHolder.setContentView(holder, (TextView) convertView.findViewById(R.id.comment_content_tv));
            ViewHolder.setReplyCountView(holder, (TextView) convertView.findViewById(R.id.comment_num_tv));
            ViewHolder.setLikeCountView(holder, (TextView) convertView.findViewById(R.id.comment_like_num_tv));
            ViewHolder.setDetailHeadLayout(holder, (LinearLayout) convertView.findViewById(R.id.comment_detail_head_ll));
            ViewHolder.setDetailHeadTopLayout(holder, (LinearLayout) convertView.findViewById(R.id.comment_detail_head_top_ll));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CommentBean comment = (CommentBean) items.get(position);
        // For a null bean the view is returned without rebinding its texts or listeners.
        if (comment == null) {
            return convertView;
        }
        ViewHolder.getNameView(holder).setText(comment.userNick);
        ViewHolder.getTimeView(holder).setText(BookDetailNavigator.formatTime(comment.time));
        ViewHolder.getContentView(holder).setText(comment.getContentWithReplenishBooks());
        // The integer counts are turned into text by concatenating them with an empty string.
        ViewHolder.getReplyCountView(holder).setText("" + comment.replyCount);
        ViewHolder.getLikeCountView(holder).setText("" + comment.agreeCount);
        // The default picture is set first so a recycled row does not keep showing the previous
        // commenter's avatar while the new one loads.
        ViewHolder.getAvatarView(holder).setImageResource(R.drawable.profile_default_avatar);
        String path = PATH.getUsrHeadPicPath(comment.avatar);
        // The path is stored on the avatar view as a tag. The load callback reads this tag at
        // delivery time, so a response for a row that has since been rebound to another comment no
        // longer matches.
        ViewHolder.getAvatarView(holder).setTag(R.id.bitmap_str_key, path);
        // holder is reassigned above and so cannot be captured by the anonymous listener; this
        // final copy is captured instead.
        final ViewHolder capturedHolder = holder;
        VolleyLoader.getInstance().get(comment.avatar, path, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // An invalid bitmap, or a cache key that differs from the view's current tag, is
                // dropped, and the view keeps whatever it shows now.
                if (BitmapUtil.isBitmapInvalid(response.mBitmap)
                        || !response.mCacheKey.equals(ViewHolder.getAvatarView(capturedHolder).getTag(R.id.bitmap_str_key))) {
                    return;
                }
                ViewHolder.getAvatarView(capturedHolder).setImageBitmap(response.mBitmap);
            }

            // Load errors are ignored, so the default avatar set above stays in place.
            @Override
            public void onErrorResponse(ErrorVolley arg0) {
            }
        });
        // The frame is set on every bind, so a recycled view takes the current comment's frame.
        ViewHolder.getAvatarView(holder).setFrame(comment.avatarFrame);
        bindItemActions(holder, comment, position);
        return convertView;
    }

    @Override
    public void addItems(ArrayList messages) {
        if (messages != null && !messages.isEmpty()) {
            // The list is created lazily on the first non-empty add when the base class holds
            // none.
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            for (int i = 0; i < messages.size(); i++) {
                CommentBean comment = (CommentBean) messages.get(i);
                if (comment != null && !this.items.contains(comment)) {
                    this.items.add(comment);
                }
            }
        }
    }

    /**
     * The static setters store the given view on the holder and return that same view, so each can
     * wrap a findViewById call in one step.
     */
    public static class ViewHolder {
        private AvatartFrameView avatarView;
        private TextView contentView;
        private TextView nameView;
        private TextView timeView;
        private TextView replyCountView;
        private TextView likeCountView;
        private LinearLayout detailHeadLayout;
        private LinearLayout detailHeadTopLayout;

        public static TextView setNameView(ViewHolder viewHolder, TextView textView) {
            viewHolder.nameView = textView;
            return textView;
        }

        public static TextView getTimeView(ViewHolder viewHolder) {
            return viewHolder.timeView;
        }

        public static TextView setTimeView(ViewHolder viewHolder, TextView textView) {
            viewHolder.timeView = textView;
            return textView;
        }

        public static TextView getNameView(ViewHolder viewHolder) {
            return viewHolder.nameView;
        }

        public static TextView getContentView(ViewHolder viewHolder) {
            return viewHolder.contentView;
        }

        public static TextView setContentView(ViewHolder viewHolder, TextView textView) {
            viewHolder.contentView = textView;
            return textView;
        }

        public static TextView getReplyCountView(ViewHolder viewHolder) {
            return viewHolder.replyCountView;
        }

        public static TextView setReplyCountView(ViewHolder viewHolder, TextView textView) {
            viewHolder.replyCountView = textView;
            return textView;
        }

        public static TextView getLikeCountView(ViewHolder viewHolder) {
            return viewHolder.likeCountView;
        }

        public static TextView setLikeCountView(ViewHolder viewHolder, TextView textView) {
            viewHolder.likeCountView = textView;
            return textView;
        }

        public static LinearLayout setDetailHeadLayout(ViewHolder viewHolder, LinearLayout linearLayout) {
            viewHolder.detailHeadLayout = linearLayout;
            return linearLayout;
        }

        public static AvatartFrameView setAvatarView(ViewHolder viewHolder, AvatartFrameView avatartFrameView) {
            viewHolder.avatarView = avatartFrameView;
            return avatartFrameView;
        }

        public static LinearLayout getDetailHeadTopLayout(ViewHolder viewHolder) {
            return viewHolder.detailHeadTopLayout;
        }

        public static LinearLayout setDetailHeadTopLayout(ViewHolder viewHolder, LinearLayout linearLayout) {
            viewHolder.detailHeadTopLayout = linearLayout;
            return linearLayout;
        }

        public static AvatartFrameView getAvatarView(ViewHolder viewHolder) {
            return viewHolder.avatarView;
        }
    }
}
