/*
 * Applies a confirmed deletion to the adapter's data from the application handler, then redraws
 * the list. A deleted reply lowers its parent's depth and is removed from the parent's children. A
 * deleted top-level comment is removed from items, its page entry is dropped, later entries move
 * down one index, and the activity's comment count is decreased.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.Map;

class DeleteCallbackRunnable implements Runnable {
    public final DeleteCallback callback;

    public DeleteCallbackRunnable(DeleteCallback callback1) {
        this.callback = callback1;
    }

    @Override
    public void run() {
        if (!this.callback.isReply) {
            // The comment's index now, not when its row was bound: rows above it may have gone.
            int position = CommentDetailAdapter.getComments(this.callback.outer).indexOf(this.callback.comment);
            if (position < 0) {
                return;
            }
            // Each row after the removed one moves up by one, so page entries keyed above position
            // are re-keyed to key minus one; with position 2, the entry for 4 moves to 3. A copy
            // is iterated so that the live map can change inside the loop.
            CommentDetailAdapter.getPageMap(this.callback.outer).remove(position);

            // 遍历副本，避免边遍历边修改
            Iterator<Map.Entry<Integer, Integer>> it = new ArrayMap<Integer, Integer>(CommentDetailAdapter.getPageMap(this.callback.outer)).entrySet().iterator();
            int key;
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> e = it.next();
                key = e.getKey();

                // 删除某条评论后，评论所在的展开的页数也要随着"下标"进行更新
                if (key > position && key > 0) {
                    CommentDetailAdapter.getPageMap(this.callback.outer).remove(key);
                    CommentDetailAdapter.getPageMap(this.callback.outer).put(key - 1, e.getValue());
                }
            }

            // 刷新界面
            CommentDetailAdapter.getActivity(this.callback.outer).decreaseCommentCount();
            // The item is removed after the page map is shifted, and both use the same index found
            // above.
            CommentDetailAdapter.getComments(this.callback.outer).remove(position);
            this.callback.outer.notifyDataSetChanged();
        } else {
            // depth falls along with the removed child, so the footer test in bindReplies keeps
            // the same gap.
            this.callback.parent.depth--;
            this.callback.parent.children.remove(this.callback.comment);

            // 刷新界面
            this.callback.outer.notifyDataSetChanged();
        }
    }
}
