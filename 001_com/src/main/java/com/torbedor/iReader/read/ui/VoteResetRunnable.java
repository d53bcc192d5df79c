/*
 * Handles a failed vote request on the UI thread by making the like button clickable again and
 * showing a failure toast.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.read.edu.R;


final class VoteResetRunnable implements Runnable {
    private final VoteHttpListener httpListener;

    VoteResetRunnable(VoteHttpListener listener) {
        this.httpListener = listener;
    }

    @Override
    public void run() {
        if (!BookBrowserFragment.getPresenter(httpListener.clickListener.adapter.fragment).isViewAttached()) {
            return;
        }
        httpListener.clickListener.likeButton.setClickable(true);
        // The liked flag is not changed on this path, so it still shows which way the vote went. A
        // liked idea gets the cancel-failure text and an unliked one gets the vote-failure text,
        // matching VoteResponseRunnable.
        if (httpListener.clickListener.idea.liked) {
            PluginRely.showToast(R.string.detail_vote_cancel_fail);
        } else {
            PluginRely.showToast(R.string.detail_vote_fail);
        }
    }
}
