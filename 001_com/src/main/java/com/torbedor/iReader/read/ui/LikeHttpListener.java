/*
 * Relays a like request's outcome to the UI thread, since both runnables touch views: failure goes
 * to LikeFailRunnable, and success goes with its payload to LikeUiRunnable.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpChannel;

import app.core.HttpEventListener;

class LikeHttpListener implements HttpEventListener {
    public final LikeClickListener clickListener;

    public LikeHttpListener(LikeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onHttpEvent(HttpChannel httpClient, int event, Object attachment) {
        // Any other event value is ignored.
        switch (event) {
            // 请求失败
            case 0: {
                PluginRely.runOnUiThread(new LikeFailRunnable(this));
            }
            break;
            // 请求成功，attachment为返回数据
            case 5: {
                PluginRely.runOnUiThread(new LikeUiRunnable(this, attachment));
            }
            break;
        }
    }
}
