/*
 * Click handler for an idea's like button. It updates the row optimistically, animates a +1 badge
 * when liking, and posts a signed request whose result flows through LikeHttpListener to the UI
 * runnables. The idea's liked flag and count are not touched here; they change only after the
 * server confirms, so every failure path can restore the view from them.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import java.util.HashMap;
import java.util.Map;

import app.core.IdeaItem;

class LikeClickListener implements View.OnClickListener {
    // 持有外部类引用
    public final BookBrowserFragment.IdeaListAdapter adapter;
    public final ImageView likeButton;
    // 捕获的idea引用
    public final IdeaItem idea;
    // UI组件引用
    public final TextView likeCountView;
    public final TextView likeBadge;
    // 仅用于埋点上报
    public final int position;

    public LikeClickListener(BookBrowserFragment.IdeaListAdapter adapter, ImageView likeButton, IdeaItem idea,
                       TextView likeCountView, TextView likeBadge, int position) {
        this.adapter = adapter;
        this.likeButton = likeButton;
        this.idea = idea;
        this.likeCountView = likeCountView;
        this.likeBadge = likeBadge;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // With no network (type -1), it shows a toast and returns before disabling the button or
        // changing any view.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
            return;
        }

        // Stays disabled until the response or failure runnable re-enables it, which blocks
        // repeated taps while a request is in flight.
        likeButton.setClickable(false);
        if (idea.liked) {
            // Example: a liked idea with 10 likes shows 9 and the default icon; an unliked one
            // with 10 shows 11 and the pressed icon.
            likeCountView.setText(Util.getFormatNum(idea.likeNum - 1));
            likeButton.setImageResource(R.drawable.up_default);
        } else {
            //点赞+1
            likeBadge.setVisibility(View.VISIBLE);
            likeCountView.setText(Util.getFormatNum(idea.likeNum + 1));
            likeButton.setImageResource(R.drawable.up_press);

            // The badge rises 20 dp while fading out over 300 ms.
            int distance = Util.dipToPixel2(APP.getAppContext(), 20);
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(300);//淡入消失动画
            animator.addUpdateListener(new SlideAlphaListener(this, distance));
            animator.addListener(new HideOnEndListener(this));
            animator.start();
        }

        // The same request is sent for like and unlike; which one happened is read from idea.liked
        // when the result arrives.
        Map<String, String> map = new HashMap<String, String>();
        map.put("circleId", idea.getCycleId());
        map.put("topicId", idea.getTopicId());

        AccountLoginBase.signParamsWithHash(map);
        String url = URL.URL_PRAISE_IDEA;
        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new LikeHttpListener(this));
        httpClient.postForm(URL.appendURLParamNoSign(url), map);
    }

}
