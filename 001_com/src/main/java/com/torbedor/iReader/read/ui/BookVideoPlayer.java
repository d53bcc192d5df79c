/*
 * Plays a book's embedded video inside a given rectangle of the reading page, with a popup control
 * bar, pinch and button toggles between inline and fullscreen, and sensor-driven rotation while
 * fullscreen. play decides whether to ask before using a remote stream, then loadVideo routes the
 * path through a local HTTP proxy, builds the view stack (parent, container, touchOverlay,
 * videoView plus loadingView) and starts playback. A main-thread Handler drives the delayed hiding
 * of the control bar and a 100 ms progress tick. Audio focus, a headset receiver and the
 * orientation listener are acquired while the video is shown and released in stopPlayback or the
 * view's hide callback, which is the only teardown path.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.IreaderVideoControler;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.ad.ui.video.MediaView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;
import com.torbedor.video.VideoChipCache;

import app.core.AdStorage;
import app.core.HttpProxyManager;
import app.core.NetworkTypeProvider;
import app.core.StorageDirs;

public class BookVideoPlayer {

    /**
     * Set to null by stopPlayback, so after a stop every method guarded by isVideoVisible or a
     * null check does nothing and this instance cannot play again.
     */
    private MediaView videoView = null;
    private Activity activity;

    /**
     * Built lazily by initControls on first use; its full-screen flag is the single source of
     * truth for which layout mode is active.
     */
    private IreaderVideoControler videoControler = null;
    private PopupWindow controllerPopup = null;
    private OrientationEventListener orientationListener;
    // -1: unknown, 0: device held upright, 1: device held sideways
    private int orientationState = -1;

    private AbstractBook book = null;
    /**
     * Inline rectangle of the video in parent coordinates; its width and height size both the
     * container and the inline control popup.
     */
    private Rect videoBounds;
    private ViewGroup parent;
    /**
     * Black overlay that holds the video and loading views and takes taps and pinch gestures; its
     * layout params switch between the inline rectangle and match-parent.
     */
    private RelativeLayout touchOverlay = null;
    private RelativeLayout container = null;

    private AudioManager audioManager;
    private AudioFocusListener focusListener;

    /**
     * False right after the headset receiver is registered, so the first broadcast delivered on
     * registration is skipped instead of being taken as an unplug.
     */
    private boolean headsetPlugged = false;

    private Handler handler;
    /**
     * Delay before the control popup hides itself; also used by showControls for any positive
     * timeout.
     */
    private static final int HIDE_DELAY_MS = 5000;
    private static final int MSG_DISMISS = 1;
    private static final int MSG_PROGRESS = 2;
    /**
     * Notified of start, end and pause; cleared in stopPlayback after onVideoEnd so a stale
     * listener is never called twice.
     */
    private ReadActionCallback playListener;

    // Gesture: pinch to fullscreen
    private boolean gestureActive = false;
    private float initialDistance;
    /**
     * Stream volume saved before ducking; -1 means nothing saved, and any saved value is restored
     * on focus gain or on stop.
     */
    private int savedVolume = -1;
    private BroadcastReceiver headsetReceiver = null;

    /**
     * Gap between the bottom of the video area and the top of the control popup, 30 dp converted
     * to pixels once per instance.
     */
    private int bottomMarginPx = Util.dipToPixel(APP.getAppContext(), 30);
    /**
     * True while the loading view is up; taps on the overlay do not open the control popup during
     * this time.
     */
    private boolean loading;
    private View loadingView;
    /**
     * Proxy used for local paths; stopped and nulled on stop or when audio focus is refused.
     */
    private HttpProxyManager proxyService;
    /**
     * Non-null only while a remote video is streamed through the chunk cache; its presence tells
     * the teardown code to stop the shared proxy.
     */
    private VideoChipCache mediaSource;

    public BookVideoPlayer(Activity act, AbstractBook book,
                           ViewGroup parent, Rect videoBounds) {
        this.activity = act;
        this.book = book;
        this.parent = parent;
        // The rectangle is copied, so later changes to the caller's Rect do not move the video.
        this.videoBounds = new Rect(videoBounds);
        audioManager = (AudioManager) APP.getAppContext().getSystemService(
                Context.AUDIO_SERVICE);
        focusListener = new AudioFocusListener();
        container = new RelativeLayout(activity);
        touchOverlay = new RelativeLayout(activity);
        touchOverlay.setBackgroundColor(Color.BLACK);
        videoView = new MediaView(activity);

        // The Handler runs on the main looper because every message touches views.
        handler = new Handler(activity.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DISMISS:
                        dismissPopupSafely();
                        break;
                    // The progress tick re-posts itself every 100 ms for as long as the video is
                    // shown, but only refreshes the time labels in fullscreen; it ends when the
                    // view hides or when disableOrientationListener removes pending ticks.
                    case MSG_PROGRESS:
                        if (!isVideoVisible()) {
                            break;
                        }
                        if (!isFullScreen()) {
                            handler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
                        } else {
                            updateTimeDisplay();
                            handler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
                        }
                        break;
                }
                return false;
            }

        });

    }

    @SuppressLint("DefaultLocale")
    private void initControls() {
        if (videoControler != null) {
            return;
        }
        if (videoView == null || !videoView.isShown()) {
            return;
        }
        videoControler = new IreaderVideoControler(activity);
        final int playTimes = videoView.getDuration();
        videoControler.videoSeekbar.setMax(playTimes);
        videoControler.videoSeekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // On release, seeks to the dragged position, then restarts the auto-hide timer
                    // and the progress tick that onStartTrackingTouch removed so they do not fight
                    // the drag.
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                        videoView.seekTo(arg0.getProgress());
                        handler.sendEmptyMessageDelayed(MSG_DISMISS,
                                HIDE_DELAY_MS);
                        handler.sendEmptyMessage(MSG_PROGRESS);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        handler.removeMessages(MSG_DISMISS);
                        handler.removeMessages(MSG_PROGRESS);
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int arg1,
                            boolean arg2) {
                    }

                });
        videoControler.videoSeekbar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        // Splits milliseconds into h:m:s, for example 3,725,000 ms gives 62 minutes, hours 1,
        // seconds 5, minutes 2 after the modulo, shown as 01:02:05; under an hour, 95,000 ms shows
        // as 01:35.
        int minutes = playTimes / 1000 / 60;
        int hours = minutes / 60;
        int seconds = (playTimes / 1000) % 60;
        minutes %= 60;
        if (hours == 0) {
            videoControler.setDurationTime(String.format("%02d:%02d", minutes,
                    seconds));
        } else {
            videoControler.setDurationTime(String.format("%02d:%02d:%02d",
                    hours, minutes, seconds));
        }
        videoControler.setIsFull(false);
        videoControler.videoPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoControler.videoPlayButton
                            .setImageResource(R.drawable.book_video_controler_play);
                } else {
                    requestFocusAndPlay();
                }
                showControls(HIDE_DELAY_MS);
            }
        });
        // Toggles between the two layout modes based on the controller's full-screen flag.
        videoControler.videoFixButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (videoControler.getIsFull()) {
                    setSmallScreen();
                } else {
                    setFullScreen();
                }
            }
        });
        // Sets the play button's icon to match the current player state, since the controller may
        // be built while the video is already running.
        if (videoView.isPlaying()) {
            videoControler.videoPlayButton
                    .setImageResource(R.drawable.book_video_controler_pause);
        } else {
            videoControler.videoPlayButton
                    .setImageResource(R.drawable.book_video_controler_play);
        }
        // Popup width is the inline video width at first; showControllerPopup resets it for each
        // mode before showing.
        controllerPopup = new PopupWindow(videoControler, videoBounds.right
                - videoBounds.left, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private boolean isPopupShowing() {
        return controllerPopup != null && controllerPopup.isShowing();
    }

    /**
     * Creates the sensor listener on first call, or on later calls re-applies landscape at once if
     * the device was last seen sideways and the view is fullscreen; either way it enables the
     * listener and starts the progress tick.
     */
    private final void enableOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(activity) {

                @Override
                public void onOrientationChanged(int rotation) {
                    if (videoView == null || !videoView.isShown()) {
                        return;
                    }
                    if (videoControler == null) {
                        return;
                    }
                    // Readings split into two bands: 0–45, 135–225 and 315–359 count as upright,
                    // 46–134 and 226–314 as sideways. For example 90 is sideways, so the state
                    // goes to 1 and fullscreen requests sensor landscape. The unknown reading -1
                    // stays -1 after the modulo and matches neither band, so a device lying flat
                    // changes nothing.
                    rotation = rotation % 360;
                    if ((rotation >= 0 && rotation <= 45)
                            || rotation >= 315
                            || (rotation >= 135 && rotation <= 225)) {
                        // Acts only on a change of band, so steady readings within one band do not
                        // keep re-requesting the same orientation; inline mode still tracks the
                        // state but requests nothing.
                        if (orientationState == 1
                                || orientationState == -1) {
                            orientationState = 0;
                            if (videoControler.getIsFull()) {
                                // This activity type gets its request through its own method;
                                // other activities call setRequestedOrientation directly.
                                if (activity instanceof Activity_BookBrowser_TXT) {
                                    ((Activity_BookBrowser_TXT) activity)
                                            .setRequestedOrientationBySuper(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                } else {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                }
                            }
                        }
                    } else if ((rotation > 225 && rotation < 315)
                            || (rotation > 45 && rotation < 135)) {
                        if (orientationState == 0
                                || orientationState == -1) {
                            orientationState = 1;
                            if (videoControler.getIsFull()) {
                                if (activity instanceof Activity_BookBrowser_TXT) {
                                    ((Activity_BookBrowser_TXT) activity)
                                            .setRequestedOrientationBySuper(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                } else {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                }
                            }
                        }
                    }
                }
            };
        } else {
            if (orientationState == 1) {
                if (videoView == null || !videoView.isShown()) {
                    return;
                }
                if (videoControler == null) {
                    return;
                }
                if (videoControler.getIsFull()) {
                    if (activity instanceof Activity_BookBrowser_TXT) {
                        ((Activity_BookBrowser_TXT) activity)
                                .setRequestedOrientationBySuper(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            }
        }
        orientationListener.enable();
        handler.sendEmptyMessage(MSG_PROGRESS);
    }

    private final void disableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Resetting to upright means that after re-enabling, only a sideways reading will trigger
        // a rotation request.
        orientationState = 0;
        handler.removeMessages(MSG_PROGRESS);
    }

    /**
     * Starts playback only if audio focus is granted; otherwise a toast is shown and the player
     * stays paused. Expects the controller to exist already, as it is only reached from the
     * controller's play button.
     */
    private void requestFocusAndPlay() {
        if (videoView == null || !videoView.isShown()) {
            return;
        }
        int result = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            APP.showToast(R.string.book_video_trun_off_other);
            return;
        }
        videoView.start();
        videoControler.videoPlayButton
                .setImageResource(R.drawable.book_video_controler_pause);
    }

    /**
     * Wires the overlay's pinch and tap handling and the video view's show and hide callbacks.
     * Called on every loadVideo, so listeners are replaced each time instead of stacking.
     */
    private void setupTouchAndListeners() {
        touchOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Masking the action keeps the pointer index bits out, so secondary-pointer events
                // compare equal to the constants below.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                int pointerCount = event.getPointerCount();

                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (gestureActive) {
                            // Only a two-pointer release is judged: spreading the fingers more
                            // than 20 px beyond the starting distance goes fullscreen, and
                            // pinching them more than 20 px closer returns inline; a smaller
                            // change does nothing.
                            if (pointerCount == 2) {
                                if (getFingerDistance(event) > initialDistance + 20f) {
                                    setFullScreen();
                                } else if (getFingerDistance(event) < initialDistance - 20f) {
                                    setSmallScreen();
                                }
                            }
                            gestureActive = false;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        initialDistance = getFingerDistance(event);
                        // Fingers closer than 10 px are not treated as the start of a pinch.
                        if (initialDistance > 10) {
                            gestureActive = true;
                        }
                        break;
                }
                // Returns false so the event still reaches the overlay's click listener below.
                return false;
            }
        });
        touchOverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping toggles the control popup, building the controller first if needed.
                initControls();
                if (isPopupShowing()) {
                    dismissPopupSafely();
                } else {
                    if (!loading) {
                        showControllerPopup();
                    }
                }
            }
        });

        videoView.setVideoShowHideListener(new MediaView.ShowHideListener() {

            @Override
            public void onShow() {
                // The receiver object is created once and registered again each time the view is
                // shown; onHide unregisters it, so registrations stay paired with show and hide.
                if (headsetReceiver == null) {
                    headsetReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent == null) {
                                return;
                            }
                            String action = intent.getAction();
                            if (TextUtils.isEmpty(action)) {
                                return;
                            }
                            if (action
                                    .equals(AudioManager.ACTION_HEADSET_PLUG)) {
                                if (!headsetPlugged) {
                                    headsetPlugged = true;
                                    return;
                                }
                                // A state extra of 0 means the headset was removed; other states
                                // and a missing extra are ignored.
                                int state = intent.getIntExtra("state", -1);
                                if (state == 0) {
                                    onHeadsetUnplugged();
                                }
                            }
                        }

                    };
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
                APP.getAppContext().registerReceiver(headsetReceiver, filter,
                        CONSTANT.PERMISSION_BROADCAST, null);
                // Reset after registration so the broadcast that Android delivers on registration
                // for this sticky action is absorbed by the check above.
                headsetPlugged = false;
            }

            @Override
            public void onHide() {
                // Hiding the view undoes fullscreen side effects: stops rotation tracking and the
                // progress tick and restores the reader's configured screen direction.
                disableOrientationListener();
                activity.setRequestedOrientation(ConfigMgr.getInstance()
                        .getReadConfig().mScreenDirection);
                APP.getAppContext().unregisterReceiver(headsetReceiver);
            }
        });
    }

    /**
     * Resolves the path to a playable URI, takes audio focus, attaches the views on first use and
     * starts the player. A path with no host is read from the book through proxyService; a path
     * with a host needs a network, and streams through a VideoChipCache behind the shared proxy
     * when that cache is created here. Any exception while building views is logged and swallowed.
     */
    private void loadVideo(final String path) {
        AdStorage.initDirs();
        StorageDirs.init(activity);
        Uri uri = Uri.parse(path);
        if (proxyService == null) {
            proxyService = HttpProxyManager.getInstance();
        }
        // Local media is served from the book's own stream by the proxy, with the path URL-encoded
        // into the query.
        if (TextUtils.isEmpty(uri.getHost())) {
            proxyService.start(book.getMediaStream(), 0);
            uri = Uri.parse(proxyService.getHttpAddr() + "/?path=" + Util.urlEncode(path));

        } else {
            // A network type of -1 here stops playback and shows a network error toast instead of
            // trying to stream.
            if (DeviceInfor.getNetType(activity) == -1) {
                APP.showToast(R.string.video_network_error);
                stopPlayback();
                return;
            }
            if (mediaSource == null) {
                mediaSource = new VideoChipCache(new NetworkTypeProvider() {
                    @Override
                    public int getNetWorkType() {
                        return DeviceInfor.getNetType(activity);
                    }
                });
                HttpProxyManager.getInstance().start(mediaSource, 0);
                uri = Uri.parse(
                        HttpProxyManager.getInstance().getHttpAddr() + "/app?path=" + Util.urlEncode(path));
            }

        }
        loading = false;
        // Focus is requested before any view is attached, so a refusal releases both proxies and
        // leaves the page untouched.
        int result = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            APP.showToast(R.string.book_video_trun_off_other);
            if (mediaSource != null) {
                HttpProxyManager.getInstance().stop();
                mediaSource = null;
            }
            if (proxyService != null) {
                proxyService.stop();
                proxyService = null;
            }
            return;
        }

        // Container params place the overlay at the inline rectangle via left and top margins; the
        // overlay params center the video inside it.
        RelativeLayout.LayoutParams contanierParams = new RelativeLayout.LayoutParams(
                videoBounds.right - videoBounds.left, videoBounds.bottom
                - videoBounds.top);
        contanierParams.setMargins(videoBounds.left, videoBounds.top, 0, 0);
        RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        touchParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        try {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            videoView.setZOrderOnTop(true);
            videoView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            // Once prepared, the real duration is known, so the seek bar and duration label are
            // refreshed if the controller was built early, and the loading view is hidden before
            // playback starts.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (videoControler != null) {
                        int playTimes = videoView.getDuration();
                        videoControler.videoSeekbar.setMax(playTimes);

                        int minutes = playTimes / 1000 / 60;
                        int hours = minutes / 60;
                        int seconds = (playTimes / 1000) % 60;
                        minutes %= 60;
                        if (hours == 0) {
                            videoControler.setDurationTime(String.format("%02d:%02d", minutes,
                                    seconds));
                        } else {
                            videoControler.setDurationTime(String.format("%02d:%02d:%02d",
                                    hours, minutes, seconds));
                        }
                        videoControler.videoPlayButton.setImageResource(R.drawable.book_video_controler_pause);
                    }
                    loadingView.setVisibility(View.GONE);
                    loading = false;
                    mp.start();
                }
            });
            videoView.setVideoURI(uri);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // End of playback tears everything down the same way as a user stop.
                    stopPlayback();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Clearing loading and stopping here releases focus, proxies and views;
                    // returning false lets MediaPlayer also report the error to its completion
                    // listener.
                    loading = false;
                    stopPlayback();
                    APP.showToast(APP.getString(R.string.book_video_failure));
                    return false;
                }
            });
            setupTouchAndListeners();
            // An empty overlay means this is the first load on this instance, so the video, the
            // loading view and the overlay itself are attached once; later loads only reset the
            // video's params.
            if (touchOverlay.getChildCount() == 0) {
                touchOverlay.addView(videoView, touchParams);
                RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                loadingView = View.inflate(activity, R.layout.base_text_progress, null);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    loadingView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
                } else {
                    loadingView.setBackgroundResource(R.drawable.pop_list_shadow);
                }
                MaterialProgressBar alert_progressBar_id = (MaterialProgressBar) loadingView.findViewById(R.id.alert_progressBar_id);
                alert_progressBar_id.setProgressColor(Util.getNightColor(ThemeManager.getInstance().
                        getColor(R.color.theme_color_font)));
                // This black background replaces the shadow resource set just above.
                loadingView.setBackgroundColor(Color.BLACK);
                TextView alert_text_show_id = (TextView) loadingView.findViewById(R.id.alert_text_show_id);
                alert_text_show_id.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_window_background)));
                alert_text_show_id.setText(APP.getString(R.string.dealing_tip));
                touchOverlay.addView(loadingView, loadingParams);
                loadingView.setVisibility(View.VISIBLE);
                // Set only after the loading view is shown, and cleared by onPrepared or onError.
                loading = true;
                container.addView(touchOverlay, contanierParams);
            } else {
                videoView.setLayoutParams(touchParams);
            }
            // The container is added to the parent only when detached, since stopPlayback removes
            // it and a second add would throw.
            if (container.getParent() == null) {
                parent.addView(container, params);
            }
            videoView.start();
            videoView.requestFocus();
            if (playListener != null) {
                playListener.onVideoStart();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Euclidean distance between the first two pointers; callers must ensure at least two pointers
     * are down.
     */
    private float getFingerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @SuppressLint("DefaultLocale")
    private void updateTimeDisplay() {
        int currentPosition = videoView.getCurrentPosition();
        videoControler.setProgress(currentPosition);
        int minutes = (currentPosition / 1000) / 60;
        int hours = minutes / 60;
        int seconds = (currentPosition / 1000) % 60;
        minutes %= 60;
        if (hours == 0) {
            videoControler.setPlayedTime(String.format("%02d:%02d", minutes,
                    seconds));
        } else {
            videoControler.setPlayedTime(String.format("%02d:%02d:%02d", hours,
                    minutes, seconds));
        }
    }

    /**
     * Switches to fullscreen: the overlay fills the parent and the video is fitted to the screen
     * keeping its aspect ratio. The control popup is shown 100 ms later, after the new layout has
     * had a chance to apply, and rotation tracking is turned on.
     */
    public void setFullScreen() {
        initControls();
        dismissPopupSafely();
        RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        touchOverlay.setLayoutParams(touchParams);
        int mVideoWidth = videoView.getVideoWidth();
        int mVideoHeight = videoView.getVideoHeight();
        @SuppressWarnings("deprecation")
        Display screenDisplay = activity.getWindowManager().getDefaultDisplay();
        int mScreenWidth;
        int mScreenHeight;
        if (screenDisplay != null) {
            mScreenWidth = screenDisplay.getWidth();
            mScreenHeight = screenDisplay.getHeight();
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Cross-multiplied aspect test avoids float division. For a 1920x1080 video on a
                // 1080x2340 screen, 1920*2340 exceeds 1080*1080, so the height becomes
                // 1080*1080/1920 = 607 and the width stays 1080. Equal ratios leave the screen
                // size unchanged, and an unknown video size (0) skips fitting.
                if (mVideoWidth * mScreenHeight > mScreenWidth * mVideoHeight) {
                    mScreenHeight = mScreenWidth * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * mScreenHeight < mScreenWidth
                        * mVideoHeight) {
                    mScreenWidth = mVideoWidth * mScreenHeight / mVideoHeight;
                }
            }
            videoView.setLayoutSize(mScreenWidth, mScreenHeight);
        }
        videoControler.setIsFull(true);
        handler.postDelayed(new Runnable() {
            public void run() {
                showControllerPopup();
            }
        }, 100);
        enableOrientationListener();
    }

    /**
     * Returns to the inline rectangle, centers the video in it, restores the reader's configured
     * orientation and stops rotation tracking. The popup is shown again after 200 ms.
     */
    public void setSmallScreen() {
        initControls();
        dismissPopupSafely();
        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
                videoBounds.right - videoBounds.left, videoBounds.bottom
                - videoBounds.top);
        touchParams.setMargins(videoBounds.left, videoBounds.top, 0, 0);
        touchOverlay.setLayoutParams(touchParams);
        videoView.setLayoutParams(videoViewParams);
        videoControler.setIsFull(false);
        activity.setRequestedOrientation(ConfigMgr.getInstance()
                .getReadConfig().mScreenDirection);
        handler.postDelayed(new Runnable() {
            public void run() {
                showControllerPopup();
            }
        }, 200);
        disableOrientationListener();
    }

    /**
     * A positive timeout restarts the hide timer at HIDE_DELAY_MS regardless of its value; zero or
     * negative hides the popup right away through the same message.
     */
    public void showControls(int timeout) {
        if (timeout > 0) {
            handler.removeMessages(MSG_DISMISS);
            handler.sendEmptyMessageDelayed(MSG_DISMISS, HIDE_DELAY_MS);
        } else {
            handler.removeMessages(MSG_DISMISS);
            handler.sendEmptyMessage(MSG_DISMISS);
        }
    }

    public boolean isFullScreen() {
        return videoControler != null && videoControler.getIsFull();
    }

    public boolean isVideoVisible() {
        return videoView != null && videoView.isShown();
    }

    /**
     * Back leaves fullscreen first, then stops a visible video, and otherwise lets the activity
     * handle it. Menu toggles the control bar, search is swallowed, and volume keys change the
     * music stream with the system volume UI only while the video is shown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isFullScreen()) {
                    setSmallScreen();
                    return true;
                }
                if (isVideoVisible()) {
                    stopPlayback();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_MENU:
                if (isPopupShowing()) {
                    showControls(0);
                } else {
                    showControllerPopup();
                }
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!isVideoVisible()) {
                    return false;
                }
                AudioManager mAudioManagerUp = (AudioManager)
                        activity.getSystemService(Context.AUDIO_SERVICE);
                mAudioManagerUp.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isVideoVisible()) {
                    return false;
                }
                AudioManager mAudioManagerDown = (AudioManager)
                        activity.getSystemService(Context.AUDIO_SERVICE);
                mAudioManagerDown.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
        }
        return false;
    }

    /**
     * Every key-up is reported as handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Pauses a playing video and reports a cancel to the listener; the control bar is shown even
     * if the video was already paused. Audio focus loss also uses this path.
     */
    public void onHeadsetUnplugged() {
        if (videoView != null && videoView.isShown()) {
            if (videoView.isPlaying()) {
                videoView.pause();
                if (playListener != null) {
                    playListener.onCancel();
                }
            }
            showControllerPopup();
        }
    }

    /**
     * After a rotation in fullscreen, the view is refitted to the new screen size with the same
     * aspect test as setFullScreen, and the popup is closed and reopened so it is placed for the
     * new bounds. Inline mode is left as is.
     */
    public void onConfigurationChanged() {
        if (videoView != null && videoView.isShown()
                && videoControler != null) {
            if (videoControler.getIsFull()) {
                RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                touchOverlay.setLayoutParams(touchParams);
                RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                videoView.setLayoutParams(videoViewParams);
                int mVideoWidth = videoView.getVideoWidth();
                int mVideoHeight = videoView.getVideoHeight();
                int mScreenWidth = activity.getWindowManager()
                        .getDefaultDisplay().getWidth();
                int mScreenHeight = activity.getWindowManager()
                        .getDefaultDisplay().getHeight();
                if (mVideoWidth > 0 && mVideoHeight > 0) {
                    if (mVideoWidth * mScreenHeight > mScreenWidth
                            * mVideoHeight) {
                        mScreenHeight = mScreenWidth * mVideoHeight
                                / mVideoWidth;
                    } else if (mVideoWidth * mScreenHeight < mScreenWidth
                            * mVideoHeight) {
                        mScreenWidth = mVideoWidth * mScreenHeight
                                / mVideoHeight;
                    }
                }
                videoView.setLayoutSize(mScreenWidth, mScreenHeight);
                dismissPopupSafely();
                showControllerPopup();
            }
        }
    }


    /**
     * Remote paths on a network whose type is neither -1 nor 3 ask the user first; only the
     * dialog's choice with id 11 loads the video, and any other choice stops playback. Local paths
     * and other network types go straight to loadVideo.
     */
    public void play(final String path) {
        if (!TextUtils.isEmpty(Uri.parse(path).getHost())) {
            Uri.parse(Util.urlEncode(path));
            if (DeviceInfor.getNetType(activity) != -1 && DeviceInfor.getNetType(activity) != 3) {
                APP.showDialog_custom(APP.getString(R.string.play_tip), APP.getString(R.string.video_network_not_wifi),
                        R.array.alert_btn_d, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object obj) {
                                if (which == 11) {
                                    loadVideo(path);
                                } else {
                                    stopPlayback();
                                }
                            }
                        }, false, null);
                return;
            }

        }
        loadVideo(path);
    }

    @SuppressLint("RtlHardcoded")
    public void showControllerPopup() {
        try {
            if (videoView == null || !videoView.isShown()) {
                return;
            }
            initControls();
            if (videoControler == null) {
                return;
            }
            if (videoControler.getIsFull()) {
                if (videoView.isPlaying()) {
                    videoControler.videoPlayButton
                            .setImageResource(R.drawable.book_video_controler_pause);
                } else {
                    videoControler.videoPlayButton
                            .setImageResource(R.drawable.book_video_controler_play);
                }
                // Fullscreen places the bar 30 dp above the container bottom, lowered by the
                // status bar height when the reader shows the system bar outside bottom
                // multi-window, and raised by the navigation bar height when the container reaches
                // the bottom of the decor view.
                int top = container.getBottom() - bottomMarginPx;
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && !APP.isInMultiWindowBottom) {
                    top += (Util.getStatusBarHeight());
                }
                try {
                    View view = activity.getWindow().getDecorView();
                    int navHeight = Util.getNavigationBarHeight(activity);
                    if (container.getBottom() == view.getBottom() && navHeight > 0) {
                        top -= navHeight;
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
                controllerPopup.setWidth(container.getWidth());
                controllerPopup.showAtLocation(touchOverlay, Gravity.NO_GRAVITY, 0, top);
                int margin = 0;
                // On screens flagged by DiffShapeScreenUtil, the bar is inset by the status bar
                // height on both sides, for example 1080 wide with a 72 px inset becomes 936 wide
                // starting at x 72.
                if (DiffShapeScreenUtil.mIsDiffScreen) {
                    margin = Util.getStatusBarHeight();
                }
                controllerPopup.update(0 + margin, top, touchOverlay.getWidth() - margin * 2,
                        controllerPopup.getHeight());
            } else {
                if (videoView.isPlaying()) {
                    videoControler.videoPlayButton
                            .setImageResource(R.drawable.book_video_controler_pause);
                } else {
                    videoControler.videoPlayButton
                            .setImageResource(R.drawable.book_video_controler_play);
                }
                // Inline mode anchors the bar to the saved rectangle instead of the container's
                // live bounds.
                int top = videoBounds.bottom - bottomMarginPx;
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && !APP.isInMultiWindowBottom) {
                    top = top + Util.getStatusBarHeight();
                }

                controllerPopup.setWidth(videoBounds.right - videoBounds.left);
                controllerPopup.showAtLocation(touchOverlay, Gravity.NO_GRAVITY, videoBounds.left, top);
            }

            showControls(HIDE_DELAY_MS);
        } catch (Throwable e) {

        }
    }


    /**
     * Stops the player and releases, in order, the saved volume, audio focus, popup, container,
     * fullscreen flag, rotation tracking and both proxies, then notifies the listener. Nulling
     * videoView at the end makes any later call return at the first check, so a second stop is
     * harmless.
     */
    public void stopPlayback() {
        if (videoView == null || !videoView.isShown()) {
            return;
        }
        videoView.stopPlayback();
        if (savedVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            savedVolume = -1;
        }
        audioManager.abandonAudioFocus(focusListener);
        dismissPopupSafely();
        parent.removeView(container);
        if (videoControler != null) {
            videoControler.setIsFull(false);
        }
        disableOrientationListener();
        if (mediaSource != null) {
            HttpProxyManager.getInstance().stop();
            mediaSource = null;
        }
        if (proxyService != null) {
            proxyService.stop();
            proxyService = null;
        }
        if (playListener != null) {
            playListener.onVideoEnd();
        }
        playListener = null;
        videoView = null;
    }


    /**
     * Pauses on any focus loss, halves the music volume while ducking and restores the saved level
     * when focus comes back.
     */
    public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioFocusListener() {
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (savedVolume != -1) {
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, savedVolume, 0);
                        savedVolume = -1;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    onHeadsetUnplugged();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    onHeadsetUnplugged();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    // Ducking is applied only while playing, for example a volume of 11 is saved
                    // and set to 5; the saved 11 is restored on focus gain or on stop.
                    if (videoView.isPlaying()) {
                        savedVolume = audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
                    }
                    break;
            }
        }
    }

    public void setVideoPlayListener(ReadActionCallback playListener) {
        this.playListener = playListener;
    }

    /**
     * Hides the popup if it is showing; any throwable from dismiss is swallowed, so callers can
     * use it at any point in teardown.
     */
    private void dismissPopupSafely() {
        try {
            if (isPopupShowing()) {
                controllerPopup.dismiss();
            }
        } catch (Throwable e) {

        }
    }
}
