/*
 * Receives HTTP events for a like or unlike request and moves the outcome to the UI thread.
 * VoteResetRunnable handles a failed request and VoteDataRunnable handles returned data.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.plugin.PluginRely;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;

final class VoteHttpListener implements HttpEventListener {
    final LikeClickListener clickListener;

    VoteHttpListener(LikeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onHttpEvent(HttpChannel event, int state, Object eventMessage) {
        // Other states are ignored. Only states 0 and 5 lead to a runnable that makes the like
        // button clickable again.
        switch (state) {
            // 请求失败
            case 0:
                PluginRely.runOnUiThread(new VoteResetRunnable(this));
                break;
            // 收到返回数据
            case 5:
                PluginRely.runOnUiThread(new VoteDataRunnable(this, eventMessage));
                break;
        }
    }
}
