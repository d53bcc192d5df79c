/*
 * Applies the parsed like response on the UI thread. On success it flips the idea's liked flag,
 * moves its count by one, shows a toast and sends a click tracking event; otherwise it restores
 * the row from the unchanged idea fields. Because the optimistic view already shows the new state,
 * success needs no further view update.
 */
package com.torbedor.iReader.read.ui;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.IdeaItem;

class LikeResultRunnable implements Runnable {
    public final LikeUiRunnable uiRunnable;
    public final String json;

    public LikeResultRunnable(LikeUiRunnable uiRunnable, String json) {
        this.uiRunnable = uiRunnable;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            JSONObject objResult = new JSONObject(json);
            // optInt returns 0 when code is missing, so a response without it is handled as
            // success.
            int code = objResult.optInt("code");
            if (code == 0) {
                //根据post是否成功再设置是否点赞
                IdeaItem item = uiRunnable.listener.clickListener.idea;
                if (item.liked) {
                    //上次操作是点赞，取消点赞
                    item.liked = false;
                    APP.showToast(R.string.detail_vote_cancel_success);
                    // The net effect is a decrement by one, e.g. 11 becomes 10, which matches the
                    // count shown at click time.
                    item.likeNum = --item.likeNum;

                    // Tracking payload; page_key is the current book's id, and the like branch
                    // differs only in cli_res_type and cli_res_name.
                    ArrayMap<String, String> addArgs = new ArrayMap<String, String>();
                    addArgs.put("page_type", "reading");
                    addArgs.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                    addArgs.put("page_key",
                            String.valueOf(uiRunnable.listener.clickListener.adapter.fragment.book.getBookItem().mBookID));
                    addArgs.put("cli_res_type", "unlike");
                    addArgs.put("cli_res_name", "\u53d6\u6d88\u70b9\u8d5e");
                    addArgs.put("cli_res_id", uiRunnable.listener.clickListener.idea.getId());
                    addArgs.put("cli_res_pos", String.valueOf(uiRunnable.listener.clickListener.position));
                    addArgs.put("block_type", "window");
                    addArgs.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
                    BEvent.clickEvent(addArgs, true, null);
                } else {
                    //上次操作是取消点赞或者未点赞，点赞
                    item.liked = true;
                    APP.showToast(R.string.detail_vote_success);
                    // The net effect is an increment by one, e.g. 10 becomes 11, matching the
                    // optimistic count.
                    item.likeNum = ++item.likeNum;

                    ArrayMap<String, String> addArgs = new ArrayMap<String, String>();
                    addArgs.put("page_type", "reading");
                    addArgs.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                    addArgs.put("page_key",
                            String.valueOf(uiRunnable.listener.clickListener.adapter.fragment.book.getBookItem().mBookID));
                    addArgs.put("cli_res_type", "like");
                    addArgs.put("cli_res_name", "\u70b9\u8d5e");
                    addArgs.put("cli_res_pos", String.valueOf(uiRunnable.listener.clickListener.position));
                    addArgs.put("cli_res_id", uiRunnable.listener.clickListener.idea.getId());
                    addArgs.put("block_type", "window");
                    addArgs.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
                    BEvent.clickEvent(addArgs, true, null);
                }
            } else {
                // A non-zero code leaves the idea untouched, so the count and icon return to their
                // state before the click: an unliked idea with 10 likes shows 10 and the default
                // icon again.
                LikeClickListener cl = uiRunnable.listener.clickListener;
                cl.likeCountView.setText(Util.getFormatNum(cl.idea.likeNum));
                if (cl.idea.liked) {
                    //上次操作是点赞，取消点赞失败
                    cl.likeButton.setImageResource(R.drawable.up_press);
                    APP.showToast(R.string.detail_vote_cancel_fail);
                } else {
                    //上次操作是取消点赞或者未点赞，点赞失败
                    cl.likeButton.setImageResource(R.drawable.up_default);
                    APP.showToast(R.string.detail_vote_fail);
                }
            }
        } catch (Exception e) {
            // Malformed JSON, or any other exception thrown in this method, takes the same
            // restore-and-toast path as a non-zero code.
            LikeClickListener cl = uiRunnable.listener.clickListener;
            cl.likeCountView.setText(Util.getFormatNum(cl.idea.likeNum));
            if (cl.idea.liked) {
                //上次操作是点赞，取消点赞失败
                cl.likeButton.setImageResource(R.drawable.up_press);
                APP.showToast(R.string.detail_vote_cancel_fail);
            } else {
                //上次操作是取消点赞或者未点赞，点赞失败
                cl.likeButton.setImageResource(R.drawable.up_default);
                APP.showToast(R.string.detail_vote_fail);
            }
        }
    }
}
