/*
 * Shows a full-screen ad from config item "6" in a WelcomeAdView. When it is done, it starts the
 * view's intent if one is set and finishes. Loading begins when the window attaches; if loadAd
 * fails, a continue message is posted after 3 seconds. Message 15 performs the jump: it is removed
 * on stop and re-sent on restart, so it never fires in the background. Message 22 re-posts it at
 * once, and message 2 passes a URL string to PayMessageHandler.
 */
package com.vellelor.iReader.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.torbedor.iReader.app.ui.ActivityBase;

import app.core.AdConfigManager;
import app.core.AdItem;
import app.core.PayMessageHandler;

public class ShowAdActivity extends ActivityBase {

    /**
     * Minimum ad display time in ms, counted from onCreate. At 0 the jump is never delayed.
     */
    private long minShowTime = 0;

    private long startTime;
    private boolean stopped;


    private WelcomeAdView adView;


    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // adView is created in onCreate, so it exists by the time the window attaches.
        init();
    }

    private void init() {
        adView.initAdManager();
        AdItem adItem = AdConfigManager.getInstance().getAdItem("6");
        boolean res = adView.loadAd(adItem);
        if (!res) {
            // Without an ad, the activity moves on after 3000 ms unless it is stopped first.
            handler.sendEmptyMessageDelayed(MSG_AD_CONTINUE_JUMP, 3000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the minimum display time includes base-class setup.
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        adView = new WelcomeAdView(this, handler);
        setContentView(adView);
        // ColorDrawable(0) is fully transparent, so only the ad view paints the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        stopped = false;
        mCurrentTime = System.currentTimeMillis();
    }


    @Override
    public void onPause() {
        super.onPause();
        mCurrentTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isStoped() {
        return stopped;
    }


    @Override
    public void onResume() {
        super.onResume();
        mCurrentTime = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set only by onStop, which also cancelled any pending jump, so a restarted
        // activity needs this message to move on.
        if (stopped) {
            stopped = false;
            handler.sendEmptyMessage(MSG_AD_CONTINUE_JUMP);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        handler.removeMessages(MSG_AD_CONTINUE_JUMP);
        mCurrentTime = System.currentTimeMillis();
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    private static final int MSG_AD_CONTINUE_JUMP = 15;

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AD_CONTINUE_JUMP: {
                // Once the ad is closed, any remaining jump messages are dropped and nothing more
                // happens here.
                if (adView.isAdClosed()) {
                    handler.removeMessages(MSG_AD_CONTINUE_JUMP);
                    return;
                }
                if (stopped) { //已经stop了
                }
                else {
                    // Example: minShowTime 2000 with 500 ms elapsed gives time 1500, so the jump
                    // is retried in 1500 ms. Once elapsed passes 2000, the negative value is
                    // clamped to 0 and the jump runs now.
                    long time = System.currentTimeMillis() - startTime;
                    time = minShowTime - time;
                    if (time < 0) {
                        time = 0L;
                    }
                    if (time > 0) { // 未到最短展示时间
                        handler.sendEmptyMessageDelayed(MSG_AD_CONTINUE_JUMP, time);
                    } else {
                        // The ad is released before the next screen starts and this activity
                        // finishes.
                        adView.releaseAd();
                        if (adView.getIntent() != null) {
                            startActivity(adView.getIntent());
                        }
                        finish();
                    }
                }
            }
            break;
            case 22:
            {
                handler.sendEmptyMessage(MSG_AD_CONTINUE_JUMP);
            }
            break;
            case 2:
                // msg.obj must be a String here; any other type throws ClassCastException.
                String url = (String) msg.obj;
                PayMessageHandler.handle(url);
                break;
            default:
                break;
        }
    }


    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed, so the user cannot leave the ad with it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
