/*
 * Handles the server's answer to a delete request sent from CommentDetailAdapter. A what of 0, a
 * null body or an unparsable body shows a failure toast, and a nonzero code shows the server's
 * msg. Code 0 shows success and posts a DeleteCallbackRunnable to the application handler to
 * update the list. A what other than 0 or 5 does nothing.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.NetCallback;
import app.core.TreeNode;

class DeleteCallback implements NetCallback {
    public final CommentDetailAdapter outer;

    /**
     * These are copied from the delete request: whether the node is a reply, the index of its
     * top-level comment, the parent comment for a reply (null otherwise) and the deleted node
     * itself.
     */
    public final boolean isReply;
    public final int position;
    public final TreeNode parent;
    public final TreeNode comment;

    public DeleteCallback(CommentDetailAdapter outer, boolean isReply1, int position1, TreeNode parent1, TreeNode comment1) {
        this.outer = outer;
        this.isReply = isReply1;
        this.position = position1;
        this.parent = parent1;
        this.comment = comment1;
    }

    @Override
    public void onResult(int what, Object obj) {
        if (what != 0) {
            if (what == 5) {
                if (obj != null) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        // Success is decided by the numeric code here, while the reply-page
                        // request checks msg instead.
                        int code = jo.getInt("code");
                        if (code == 0) { //删除成功
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));

                            IreaderApplication.getInstance().getHandler().post(new DeleteCallbackRunnable(DeleteCallback.this));
                        } else
                            APP.showToast(jo.getString("msg"));

                    } catch (JSONException e) {
                        LOG.e(e);
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                    }
                } else
                    APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
            }
        } else {
            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
        }
    }

}
