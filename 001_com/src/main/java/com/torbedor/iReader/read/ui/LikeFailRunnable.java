package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.read.edu.R;

/**
 * Request-failure path. It re-enables the button, puts back the count and icon from the idea
 * fields, which were never changed, and shows the fail toast for the attempted action.
 */
class LikeFailRunnable implements Runnable {
    public final LikeHttpListener listener;

    public LikeFailRunnable(LikeHttpListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (((BasePresenter)BookBrowserFragment.accessPresenter(listener.clickListener.adapter.fragment)).isViewAttached()) {
            listener.clickListener.likeButton.setClickable(true);
            listener.clickListener.likeCountView.setText(Util.getFormatNum(listener.clickListener.idea.likeNum));
            // liked is still the pre-tap state, so true means an unlike failed.
            if (listener.clickListener.idea.liked) {
                //上次操作是点赞，取消点赞失败
                listener.clickListener.likeButton.setImageResource(R.drawable.up_press);
                PluginRely.showToast(R.string.detail_vote_cancel_fail);
            } else {
                //上次操作是取消点赞或者未点赞，点赞失败
                listener.clickListener.likeButton.setImageResource(R.drawable.up_default);
                PluginRely.showToast(R.string.detail_vote_fail);
            }
        }
    }
}
