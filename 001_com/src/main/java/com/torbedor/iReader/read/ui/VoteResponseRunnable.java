/*
 * Applies a vote reply on the UI thread. A code of 0 flips the idea's liked flag, adjusts its like
 * count, shows a success toast and logs a click event. Any other code, or a reply that fails to
 * parse, redraws the count text and button icon from the unchanged idea and shows a failure toast.
 * The liked flag, read before it is flipped, picks the direction: a liked idea is being unliked.
 * VoteDataRunnable creates this runnable with the raw reply text.
 */
package com.torbedor.iReader.read.ui;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

final class VoteResponseRunnable implements Runnable {
    private final VoteDataRunnable dataRunnable;
    private final String json;

    VoteResponseRunnable(VoteDataRunnable dataRunnable, String json) {
        this.dataRunnable = dataRunnable;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optInt returns 0 when code is missing or not numeric, so such a reply takes the
            // success branch.
            int code = jsonObject.optInt("code");
            if (code == 0) {
                // Flips liked and moves the count the same way. For example, a liked idea with
                // likeNum 12 becomes unliked with 11.
                if (dataRunnable.httpListener.clickListener.idea.liked) {
                    dataRunnable.httpListener.clickListener.idea.liked = false;
                    APP.showToast(R.string.detail_vote_cancel_success);
                    dataRunnable.httpListener.clickListener.idea.likeNum--;

                    // Click event for the unlike. page_key is the open book's ID, cli_res_id is
                    // the idea's ID and cli_res_pos is the listener's position.
                    ArrayMap<String, String> p = new ArrayMap<>();
                    p.put("page_type", "reading");
                    p.put("page_name", "书籍阅读页");
                    p.put("page_key", String.valueOf(dataRunnable.httpListener.clickListener.adapter.fragment.book.getBookItem().mBookID));
                    p.put("cli_res_type", "unlike");
                    p.put("cli_res_name", "取消点赞");
                    p.put("cli_res_id", dataRunnable.httpListener.clickListener.idea.getId());
                    p.put("cli_res_pos", String.valueOf(dataRunnable.httpListener.clickListener.position));
                    p.put("block_type", "window");
                    p.put("block_name", "想法弹窗");
                    BEvent.clickEvent(p, true, null);
                } else {
                    dataRunnable.httpListener.clickListener.idea.liked = true;
                    APP.showToast(R.string.detail_vote_success);
                    dataRunnable.httpListener.clickListener.idea.likeNum++;

                    // Same event fields as the unlike branch, with like as the resource type and
                    // name.
                    ArrayMap<String, String> p = new ArrayMap<>();
                    p.put("page_type", "reading");
                    p.put("page_name", "书籍阅读页");
                    p.put("page_key", String.valueOf(dataRunnable.httpListener.clickListener.adapter.fragment.book.getBookItem().mBookID));
                    p.put("cli_res_type", "like");
                    p.put("cli_res_name", "点赞");
                    p.put("cli_res_pos", String.valueOf(dataRunnable.httpListener.clickListener.position));
                    p.put("cli_res_id", dataRunnable.httpListener.clickListener.idea.getId());
                    p.put("block_type", "window");
                    p.put("block_name", "想法弹窗");
                    BEvent.clickEvent(p, true, null);
                }
            } else {
                // The server refused the vote. The count text and icon are redrawn from the idea,
                // whose liked flag and likeNum were left as they were, and the toast matches the
                // attempted direction.
                dataRunnable.httpListener.clickListener.likeCountView.setText(Util.getFormatNum(dataRunnable.httpListener.clickListener.idea.likeNum));
                if (dataRunnable.httpListener.clickListener.idea.liked) {
                    dataRunnable.httpListener.clickListener.likeButton.setImageResource(R.drawable.up_press);
                    APP.showToast(R.string.detail_vote_cancel_fail);
                } else {
                    dataRunnable.httpListener.clickListener.likeButton.setImageResource(R.drawable.up_default);
                    APP.showToast(R.string.detail_vote_fail);
                }
            }
        } catch (Exception e) {
            // Malformed JSON, or any other exception thrown in this run, gets the same
            // redraw-and-toast handling as a non-zero code.
            dataRunnable.httpListener.clickListener.likeCountView.setText(Util.getFormatNum(dataRunnable.httpListener.clickListener.idea.likeNum));
            if (dataRunnable.httpListener.clickListener.idea.liked) {
                dataRunnable.httpListener.clickListener.likeButton.setImageResource(R.drawable.up_press);
                APP.showToast(R.string.detail_vote_cancel_fail);
            } else {
                dataRunnable.httpListener.clickListener.likeButton.setImageResource(R.drawable.up_default);
                APP.showToast(R.string.detail_vote_fail);
            }
        }
    }
}
