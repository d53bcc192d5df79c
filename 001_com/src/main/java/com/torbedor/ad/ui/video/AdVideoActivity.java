/*
 * Plays a video ad full screen and reports RESULT_PLAYED only when playback reaches its end.
 * onCreate localizes the texts, builds a black FrameLayout around a RelativeLayout video
 * container, starts the HTTP proxy with a chip cache, then checks the network type before
 * startPlayback reads the URL extra and routes it through that proxy. MediaPlayer callbacks show a
 * loading popup while buffering, start playback once prepared and close the activity on completion
 * or error. A lazily built controller popup is toggled by taps and the menu key, refreshed every
 * 200 ms while showing and hidden by a delayed task. One Handler runs all of these timed tasks and
 * onDestroy clears it.
 */
package com.torbedor.ad.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.baidu.mobstat.IIgnoreAutoEvent;

import java.lang.reflect.Method;

import app.core.AdStorage;
import app.core.HttpProxyManager;
import app.core.NetworkTypeProvider;
import app.core.PayMessageHandler;

/**
 * 此Activity是用来播放视频广告，对外提供2种输入
 * 1. 视频地址
 * 2. 第二个扩展参数放置视频广告数据
 * RESULT_PLAYED表示视频播放完成
 */
public class AdVideoActivity extends Activity implements IIgnoreAutoEvent {
    /**
     * Intent extra holding the source video address; startPlayback plays nothing when it is
     * missing or empty, though the loading popup is still shown.
     */
    public static final String EXTRA_VIDEO_URL = "VideoUrl";
    public static final String EXTRA_VIDEO_AD = "VideoAD";
    /**
     * Set only by finishWithResult, which is reached only from the completion listener, so an
     * error, the back button or a declined dialog close the activity without this code.
     */
    public static final int RESULT_PLAYED = 0x20001;

    private MediaView mediaView;//视频控件
    private RelativeLayout videoContainer;
    private VideoControler videoControler;
    private PopupWindow controllerPopup;

    /**
     * Set by playVideo; onCreate runs its network check and playback only while it is still false.
     */
    private boolean urlLoaded;
    /**
     * Created in onCreate and handed to the VideoChipCache that the proxy is started with; its
     * provider reads the network type through AdUtil on each call.
     */
    private com.torbedor.video.NetworkTypeMonitor networkTypeProvider;
    private String pendingUrl;

    private static final int UNUSED_ZERO = 0;
    private static final int UNUSED_ZERO_ONE = 0;
    private static final int UNUSED_FLAG_ONE = 1;
    private static final int UNUSED_FLAG_TWO = 1;
    /**
     * Milliseconds the controller stays visible before dismissPopupTask hides it, both after
     * showController(true) and after resuming from the controller's own button.
     */
    private static final int CONTROLLER_DISMISS_DELAY = 3000;

    /**
     * Labels pair by index with exitDialogButtonIds: index 0 exits and index 1 continues in
     * exitDialogListener. applyLocaleStrings may replace these defaults.
     */
    private String[] exitDialogButtons = {"退出", "继续"};
    private String exitDialogMessage = "你确定要退出吗?";
    private static final int[] exitDialogButtonIds = {0, 1};
    /**
     * Paired by index with networkDialogButtonIds: 0 starts playback and 1 finishes the activity,
     * as handled in onCreate.
     */
    private String[] networkDialogButtons = {"确定", "取消"};
    private String mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
    private static final int[] networkDialogButtonIds = {0, 1};

    private String networkErrorMessage = "当前网络不给力，请稍后重试";
    /**
     * Built while the activity is constructed on the main thread, so every task posted here runs
     * on the UI thread where the popups can be touched.
     */
    private Handler handler = new Handler();

    private boolean videoStarted;
    /**
     * Highest buffering percentage reported so far; the buffering listener only ever raises it.
     */
    private int bufferPercent;
    private PopupWindow adPopup;
    private LoadingView adView;
    private FrameLayout rootLayout;


    /**
     * Hides the controller popup; any throwable from dismiss is swallowed so the task can run at
     * any moment without throwing into the Handler.
     */
    private Runnable dismissPopupTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (controllerPopup != null && controllerPopup.isShowing()) {
                    controllerPopup.dismiss();
                }
            } catch (Throwable throwable) {
            }
        }
    };

    /**
     * 通知播放控件，更新当前播放进度，同时每隔200毫秒，再次发送更新通知
     */
    private Runnable progressUpdater = new Runnable() {
        // The task stops rescheduling itself once the controller is hidden, so each showController
        // call must post it again to restart progress updates.
        @Override
        public void run() {
            if (videoControler != null && controllerPopup != null) {
                int duration = mediaView.getDuration();
                int currentPos = mediaView.getCurrentPosition();
                // Progress is pushed only while time remains: with duration 15000 and position
                // 4200 the difference is 10800, so setProgress(4200, 15000) runs, while at
                // position 15000 the update is skipped.
                if (duration - currentPos > 0) {
                    videoControler.setProgress(currentPos, duration);
                }
            }

            //有条件重新发送更新进度的消息
            if (controllerPopup != null && controllerPopup.isShowing()) {
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Removes any pending delayed dismissal first, then posts an immediate one, so the controller
     * closes on the next loop and no stale timer fires later.
     */
    private void postDismissPopup() {
        handler.removeCallbacks(dismissPopupTask);
        handler.post(dismissPopupTask);
    }

    /**
     * Hides the buffering indicator if it is showing; throwables are ignored so callers from
     * listeners need no checks.
     */
    private void dismissAdPopup() {
        try {
            if (adPopup != null && adPopup.isShowing()) {
                adPopup.dismiss();
            }
        } catch (Throwable whateverIgnored) {
        }
    }

    /**
     * Matches by substring in a fixed order: "zh_cn" first, then "zh_hk" or "zh_tw", then anything
     * containing "en". An empty or unmatched locale keeps the current texts, which start out as
     * the simplified Chinese defaults.
     */
    private void applyLocaleStrings() {
        String locale = com.torbedor.ad.util.AdUtil.getLocale(this);
        if (TextUtils.isEmpty(locale)) {
            return;
        }
        if (locale.contains("zh_cn")) {
            networkErrorMessage = "当前网络不给力，请稍后重试";
            exitDialogButtons = new String[]{"退出", "继续"};
            exitDialogMessage = "你确定要退出吗?";
            networkDialogButtons = new String[]{"确定", "取消"};
            mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
            return;
        }
        if (locale.contains("zh_hk") || locale.contains("zh_tw")) {
            networkErrorMessage = "當前網路不給力，請稍後重試";
            exitDialogButtons = new String[]{"退出", "繼續"};
            exitDialogMessage = "妳確定要退出嗎?";
            networkDialogButtons = new String[]{"確定", "取消"};
            mobileNetworkMessage = "當前正在使用移動網路，是否繼續播放";
            return;
        }
        if (locale.contains("en")) {
            networkErrorMessage = "Network can not connect, please try again later";
            exitDialogButtons = new String[]{"Exit", "Continue"};
            exitDialogMessage = "Are you sure you want to exit?";
            networkDialogButtons = new String[]{"Confirm", "Cancel"};
            mobileNetworkMessage = "Mobile network, whether to continue to play";
        }
    }

    /**
     * 初始化MediaView，设置各个回调信息
     */
    private void initMediaView() {
        // Called lazily from playVideo; it needs videoContainer from onCreate, because it attaches
        // the tap listener to it.
        mediaView = new MediaView(this);

        // Puts the video surface above the window; the translucent format keeps the area outside
        // the picture see-through.
        mediaView.setZOrderOnTop(true);
        mediaView.getHolder().setFormat(PixelFormat.TRANSLUCENT); //使MediaView视频部分背景透明

        // Buffering start shows the loading popup and buffering end hides it; both are posted to
        // the Handler so popup work happens on the UI thread.
        mediaView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestShowAdPopup(AdVideoActivity.this);
                            }
                        });
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestDismissAdPopup(AdVideoActivity.this);
                            }
                        });
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Keeps only the maximum, so a lower percentage reported later never lowers bufferPercent.
        mediaView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (percent > getBufferPercent(AdVideoActivity.this)) {
                    setBufferPercent(AdVideoActivity.this, percent);
                }
            }
        });

        // Preparation hides the loading popup and starts playback if the earlier start call in
        // playVideo did not take effect.
        mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestDismissAdPopup(AdVideoActivity.this);
                        if (getMediaView(AdVideoActivity.this) != null && !getMediaView(AdVideoActivity.this).isPlaying()) {
                            getMediaView(AdVideoActivity.this).start();
                        }
                    }
                });
            }
        });

        // The only path that finishes with RESULT_PLAYED.
        mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                requestFinishWithResult(AdVideoActivity.this);
            }
        });

        // Marks playback stopped, stops the player through hideController and closes the activity
        // with no result code.
        mediaView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoStarted = false;
                requestHideController(AdVideoActivity.this);
                finish();
                return false;
            }
        });

        // A tap on the video area hides a showing controller, or shows it with the 3 second
        // auto-dismiss.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkControllerShowing(AdVideoActivity.this)) {
                    requestDismissPopup(AdVideoActivity.this);
                } else {
                    requestShowController(AdVideoActivity.this, true);
                }
            }
        });
    }

    /**
     * VideoControler是播放的控件，这里主要是为他设置相应的回调通知
     */
    private void initVideoControler() {
        // Builds the controller only once and only after the MediaView exists; showController
        // returns early if this leaves it null.
        if (videoControler == null && mediaView != null) {
            videoControler = new VideoControler(this);

            if (videoControler.getBackView() != null) {
                videoControler.getBackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestHideController(AdVideoActivity.this);
                        finish();
                    }
                });
            }

            videoControler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controllerPopup != null && controllerPopup.isShowing()) {
                        controllerPopup.dismiss();
                    }
                }
            });

            // Status 1 pauses and leaves the controller up with no timer; any other status
            // resumes, restores the navigation setting and schedules the 3 second dismissal.
            videoControler.setPauseStartCallBack(new VideoControler.PauseStartCallBack() {
                /**
                 * 暂停播放控件，需要判断播放状态
                 */
                @Override
                public void onStatusChanged(int pauseStartStatus) {
                    handler.removeCallbacks(dismissPopupTask);
                    if (pauseStartStatus == 1) {
                        getMediaView(AdVideoActivity.this).pause();
                    } else {
                        getMediaView(AdVideoActivity.this).start();
                        com.torbedor.ad.util.AdUtil.setNavVisibility(AdVideoActivity.this);
                        handler.postDelayed(getDismissPopupTask(AdVideoActivity.this), CONTROLLER_DISMISS_DELAY);
                    }
                }
            });
            // Width and height of the display used to size the controller popup.
            int lowPart;
            int higPart;
            try {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // getRealSize is looked up by reflection; if the lookup or the call throws, both
                // sizes fall back to 0.
                Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
                Point point = new Point();
                mGetRawH.setAccessible(true);
                mGetRawH.invoke(display, point);
                lowPart = point.x;
                higPart = point.y;
            } catch (Exception ignored) {
                lowPart = 0;
                higPart = 0;
            }
            // A width of 0 means the reflective call failed, so the default display's width and
            // height are read instead.
            if (lowPart == 0) {
                lowPart = getWindowManager().getDefaultDisplay().getWidth();
                higPart = getWindowManager().getDefaultDisplay().getHeight();
            }
            controllerPopup = new PopupWindow(videoControler, lowPart, higPart);

        }
    }

    /**
     * 判断播放控件是否正在显示
     */
    private boolean isControllerShowing() {
        if (videoControler != null && controllerPopup != null && controllerPopup.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any dialog is built so that onCreate's messages already use the localized
        // texts.
        applyLocaleStrings();
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AdStorage.initDirs();

        videoContainer = new RelativeLayout(this);
        videoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(videoContainer);

        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);

        // The proxy is started here, before startPlayback builds the proxy URL from getHttpAddr.
        if (networkTypeProvider == null) {
            networkTypeProvider = new com.torbedor.video.NetworkTypeMonitor(new NetworkTypeProvider() {

                @Override
                public int getNetWorkType() {
                    return com.torbedor.ad.util.AdUtil.getNetworkType(getApplicationContext());
                }
            });
            HttpProxyManager.getInstance().start(new com.torbedor.video.VideoChipCache(networkTypeProvider), 0);
        }

        if (!urlLoaded) {
            // 无网络时不弹对话框
            if (com.torbedor.ad.util.AdUtil.getNetworkType(this) == -1) {
                PayMessageHandler.showMessage(networkErrorMessage);
                finish();
                return;
            }

            // Type 3 plays at once; any other value first asks the user through the mobile network
            // dialog.
            if (com.torbedor.ad.util.AdUtil.getNetworkType(this) == 3) {
                startPlayback();
            } else {
                com.torbedor.ad.ui.AdAlertDialog dialog = new com.torbedor.ad.ui.AdAlertDialog(this);
                dialog.setMessage(mobileNetworkMessage);
                dialog.setButtons(networkDialogButtonIds, networkDialogButtons);
                // Touching outside cannot cancel; cancelling by other means, such as the back key,
                // finishes the activity.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.setOnDialogClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                requestStartPlayback(AdVideoActivity.this);
                                break;
                            case UNUSED_FLAG_ONE:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu toggles the controller, search is swallowed and back opens the exit dialog instead
        // of closing directly; any other key is left to the system.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (controllerPopup != null && controllerPopup.isShowing()) {
                    controllerPopup.dismiss();
                } else {
                    showController(true);
                }
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Consumes every key-up event, whatever the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Pauses playback, marks the controller as paused (status 1), hides it and records the
     * position so a re-prepared player seeks back to it.
     */
    @Override
    public void onPause() {
        if (mediaView != null) {
            mediaView.pause();
            if (videoControler != null) {
                videoControler.setVideoPauseStartStatus(1);
            }
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            }

            mediaView.setSeekWhenPrepared(mediaView.getCurrentPosition());
        }
        super.onPause();
    }

    /**
     * Texts are refreshed in case the locale changed; a paused video shows the controller with no
     * auto-dismiss so the pause button stays reachable.
     */
    @Override
    public void onResume() {
        applyLocaleStrings();
        com.torbedor.ad.util.AdUtil.setNavVisibility(this);
        if (mediaView != null && mediaView.isPaused()) {
            showController(false);
        }
        super.onResume();
    }

    private void finishWithResult() {
        setResult(RESULT_PLAYED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending task, so progressUpdater and dismissPopupTask cannot
        // touch popups after destruction.
        handler.removeCallbacksAndMessages(null);
        if (controllerPopup != null && controllerPopup.isShowing()) {
            controllerPopup.dismiss();
        }
        dismissAdPopup();
        super.onDestroy();
    }

    /**
     * Sets the state flags, creates the MediaView on first use, starts loading the URI and centers
     * the view in the container.
     */
    private void playVideo(Uri videoUri) {
        videoStarted = true;
        urlLoaded = true;
        if (mediaView == null) {
            initMediaView();
        }
        mediaView.setVideoURI(videoUri);
        mediaView.start();
        mediaView.requestFocus();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        videoContainer.addView(mediaView, layoutParams);
    }

    /**
     * The loading popup is shown from a 100 ms delayed task, since a PopupWindow needs its
     * anchor's window attached, which is not yet the case while onCreate runs.
     */
    private void startPlayback() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                com.torbedor.ad.util.AdUtil.setNavVisibility(AdVideoActivity.this);
                requestShowAdPopup(AdVideoActivity.this);
            }
        }, 100);
        String tmpAdId;
        Intent intent = getIntent();
        if (intent != null) {
            String tmpVideoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
            tmpAdId = intent.getStringExtra(EXTRA_VIDEO_AD);
            if (!TextUtils.isEmpty(tmpVideoUrl)) {
                // The original address is URL-encoded into the proxy's "/app?path=" query, so the
                // player fetches the video through the local proxy and its cache.
                playVideo(Uri.parse(HttpProxyManager.getInstance().getHttpAddr() + "/app?path=" + com.torbedor.ad.util.AdUtil.urlEncode(tmpVideoUrl)));
            }
        }
    }

    /**
     * 每次弹出播放控件都算一次有效的点击，视为继续播放，需要重新计时
     */
    private void showController(boolean needRemoveCallback) {
        // Any throwable, for example from showing the popup, is swallowed so a tap or key press
        // cannot crash playback.
        try {
            if (mediaView == null) {
                return;
            }
            initVideoControler();
            if (videoControler == null) {
                return;
            }

            // Restarts the self-rescheduling progress updates, which had stopped when the
            // controller was last hidden.
            handler.post(progressUpdater);

            controllerPopup.showAtLocation(videoContainer, Gravity.BOTTOM,
                    0, 0);

            // True schedules the 3 second auto-dismiss; false only cancels a pending one, so the
            // controller stays until dismissed, as onResume needs for a paused video.
            if (needRemoveCallback) {
                handler.removeCallbacks(dismissPopupTask);
                handler.postDelayed(dismissPopupTask, CONTROLLER_DISMISS_DELAY);
            } else {
                handler.removeCallbacks(dismissPopupTask);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Creates the LoadingView and a 40 by 40 dp popup once, then centers it over the video; the
     * animation starts on rootLayout only when the view is first created.
     */
    private void showAdPopup() {
        try {
            if (adView == null) {
                adView = new LoadingView(this);
                rootLayout.startAnimation(adView.getAnim());
            }
            if (adPopup == null) {
                adPopup = new PopupWindow(adView,
                        com.torbedor.ad.util.AdUtil.dpToPx(this, 40), com.torbedor.ad.util.AdUtil.dpToPx(this, 40));
            }
            adPopup.showAtLocation(videoContainer, Gravity.CENTER, 0, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 停止播放，如果播放控件此时正在显示，则关闭它
     */
    private void hideController() {
        // Stops the player only when the MediaView is on screen; the controller is hidden only
        // inside that case.
        if (mediaView != null && mediaView.isShown()) {
            mediaView.stopPlayback();
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            }
        }
    }

    /**
     * With the video on screen it pauses, asks for confirmation and marks the controller paused;
     * otherwise the activity simply finishes.
     */
    private void showExitDialog() {
        if (mediaView != null && mediaView.isShown()) {
            if (mediaView.isPlaying()) {
                mediaView.pause();
            }
            com.torbedor.ad.ui.AdAlertDialog dialog = new com.torbedor.ad.ui.AdAlertDialog(this);
            dialog.setMessage(exitDialogMessage);
            dialog.setButtons(exitDialogButtonIds, exitDialogButtons);
            dialog.setCanceledOnTouchOutside(false);
            // Cancelling restores the navigation setting but leaves the video paused.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    com.torbedor.ad.util.AdUtil.setNavVisibility(AdVideoActivity.this);
                }
            });
            dialog.setOnDialogClickListener(exitDialogListener);
            dialog.show();
            if (videoControler != null) {
                videoControler.setVideoPauseStartStatus(1);
            }
        } else {
            finish();
        }
    }

    /**
     * 点击返回按钮需要弹出一个确认退出的对话框
     */
    private DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    requestHideController(AdVideoActivity.this);
                    AdVideoActivity.this.finish();
                    break;
                case UNUSED_FLAG_ONE:
                    dialog.dismiss();
                    if (mediaView != null && mediaView.isPaused()) {
                        mediaView.start();
                        com.torbedor.ad.util.AdUtil.setNavVisibility(AdVideoActivity.this);
                        if (videoControler != null) {
                            videoControler.setVideoPauseStartStatus(2);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * These static helpers let the anonymous listeners and runnables reach the activity's private
     * state and methods through an explicit instance.
     */
    private static int getBufferPercent(AdVideoActivity a) {
        return a.bufferPercent;
    }

    private static boolean checkControllerShowing(AdVideoActivity a) {
        return a.isControllerShowing();
    }

    /**
     * Returns the value just stored.
     */
    private static int setBufferPercent(AdVideoActivity a, int setValue) {
        return a.bufferPercent = setValue;
    }

    private static void requestFinishWithResult(AdVideoActivity a) {
        a.finishWithResult();
    }

    /**
     * Package-private, so code outside this class in the package can close the controller through
     * the Handler.
     */
    static void requestDismissPopup(AdVideoActivity a) {
        a.postDismissPopup();
    }

    private static MediaView getMediaView(AdVideoActivity a) {
        return a.mediaView;
    }

    private static Runnable getDismissPopupTask(AdVideoActivity a) {
        return a.dismissPopupTask;
    }

    private static void requestDismissAdPopup(AdVideoActivity a) {
        a.dismissAdPopup();
    }

    private static void requestShowAdPopup(AdVideoActivity a) {
        a.showAdPopup();
    }

    static void requestHideController(AdVideoActivity a) {
        a.hideController();
    }

    /**
     * The flag is passed through: true auto-dismisses after 3 seconds, false keeps the controller
     * up.
     */
    static void requestShowController(AdVideoActivity a, boolean b) {
        a.showController(b);
    }

    private static void requestStartPlayback(AdVideoActivity a) {
        a.startPlayback();
    }

}
