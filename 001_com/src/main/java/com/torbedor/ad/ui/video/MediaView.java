/*
 * Plays a video from a URI onto this view's surface with MediaPlayer, and acts as the
 * MediaPlayerControl for an optional MediaController. A player is opened only once both a URI and
 * a surface exist: setVideoURI and surfaceCreated each call openVideo, which builds a fresh player
 * and prepares it asynchronously, and surfaceDestroyed releases it. Calls to start and seekTo made
 * before preparation are only recorded in startWhenPrepared and seekWhenPrepared, and the prepared
 * callback applies them. Internal player listeners update shared state (prepared, video size,
 * buffer percentage) and then forward each event to any listener set from outside.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.io.IOException;

public class MediaView extends SurfaceView implements MediaController.MediaPlayerControl {
    /**
     * Told onShow when the view is attached to a window and onHide when it is detached, in each
     * case before the superclass runs.
     */
    private ShowHideListener        showHideListener;
    private String                  tag;

    private Context                 context;
    private Uri                     videoUri;

    /**
     * Cached duration in milliseconds, where -1 means unknown; it is reset when a player is opened
     * and whenever getDuration is called without a prepared player.
     */
    private int                     duration;
    /**
     * Last surface size reported by surfaceChanged.
     */
    private int                     surfaceWidth;
    private int                     surfaceHeight;
    private int                     videoWidth;
    private int                     videoHeight;
    /**
     * Position in milliseconds to seek to once the player is prepared. 0 means no pending seek, so
     * a request to seek to 0 before preparation looks the same as no request.
     */
    private int                     seekWhenPrepared;

    /**
     * True only from onPrepared until the next openVideo; every player query checks it so that no
     * query reaches a player that is still preparing.
     */
    private boolean                 prepared;
    /**
     * Set by start before preparation so that onPrepared starts playback; cleared by pause, by
     * setVideoURI and once it has been applied.
     */
    private boolean                 startWhenPrepared;

    private SurfaceHolder           surfaceHolder           = null;
    private MediaPlayer             mediaPlayer             = null;
    private MediaController         mediaController;
    private MediaPlayer.OnInfoListener infoListener;

    private MediaPlayer.OnCompletionListener    completionListener;
    private MediaPlayer.OnPreparedListener      preparedListener;
    private MediaPlayer.OnErrorListener         errorListener;
    private MediaPlayer.OnBufferingUpdateListener externalBufferingUpdateListener;

    /**
     * Last percent reported by the player, reset to 0 each time a player is opened.
     */
    private int                     bufferPercentage;

    /**
     * Lets a host react when this view enters or leaves the window.
     */
    public interface ShowHideListener {
        void onShow();
        void onHide();
    }

    public MediaView(Context context) {
        super(context);
        tag = "MediaView";
        this.context = context;
        initVideoView();
    }

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        tag = "MediaView";
        this.context = context;
        initVideoView();
    }

    public MediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tag = "MediaView";
        this.context = context;
        initVideoView();
    }

    /**
     * Binds the controller to this view and anchors it to the parent when the parent is a View,
     * otherwise to this view itself. Controls stay disabled until the player is prepared. It does
     * nothing until both a player and a controller exist, which is why both openVideo and
     * setMediaController call it.
     */
    private void updateMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View)this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(prepared);
        }
    }

    // handle error
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        // Hides the controller and forwards the error to the outside listener, passing the player
        // field rather than mp. Returning true marks the error as handled, so MediaPlayer does not
        // go on to call the completion listener.
        public boolean onError(MediaPlayer mp, int what, int extra) {

            new StringBuilder().append("Error: ").append(what).append(",").append(extra);

            if (mediaController != null) {
                mediaController.hide();
            }

            if (errorListener != null) {
                errorListener.onError(mediaPlayer, what, extra);
            }

            return true;
        }
    };

    // called when the media is prepared
    public MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {

        // The outside listener is told first, before any pending seek, so it sees the position
        // from before the seek. When the size is known, the surface buffer is fixed to the video
        // size, and the controller is shown briefly after a pending start, or until hidden
        // (show(0)) when the video is left paused. Media without a known size still get the
        // pending seek and start, but the controller is not shown.
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;

            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }

            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0) {

                getHolder().setFixedSize(videoWidth, videoHeight);
                // A non-zero pending seek is applied once and then cleared, so it cannot be
                // applied a second time by surfaceChanged.
                if (seekWhenPrepared != 0) {
                    mediaPlayer.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }

                if (startWhenPrepared) {
                    mediaPlayer.start();
                    startWhenPrepared = false;

                    if (mediaController != null) {
                        mediaController.show();
                    }
                } else if (!isPlaying() && (seekWhenPrepared != 0 || getCurrentPosition() > 0)) {
                    if (mediaController != null) {
                        mediaController.show(0);
                    }
                }

            } else {
                if (seekWhenPrepared != 0) {
                    mediaPlayer.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }

                if (startWhenPrepared) {
                    mediaPlayer.start();
                    startWhenPrepared = false;
                }
            }
        }
    };

    /**
     * Keeps the surface buffer matched to the size the video reports. A width or height of 0 (not
     * yet known) leaves the surface size unchanged.
     */
    public MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0) {

                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };

    /**
     * Hides the controller when playback reaches the end, then forwards the event to the outside
     * completion listener.
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            if (mediaController != null) {
                mediaController.hide();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };

    /**
     * Stores the percent so that getBufferPercentage can answer the controller, then forwards the
     * callback unchanged.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
            if (externalBufferingUpdateListener != null) {
                externalBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    /**
     * Ties the player's lifetime to the surface: a player is opened when the surface appears and
     * released when it goes away.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            surfaceWidth = width;
            surfaceHeight = height;
            // A pending seek is applied here only when the player is prepared and the surface
            // already matches the video size, as happens after setFixedSize in onPrepared; for
            // example, a 640x360 video needs a surface change to 640x360.
            boolean isValidState = ((mediaPlayer != null) && prepared);
            boolean hasValidSize = (videoWidth == width && videoHeight == height);

            if (mediaPlayer != null && isValidState && hasValidSize) {

                if (seekWhenPrepared != 0) {
                    mediaPlayer.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }

                if (mediaController != null) {
                    mediaController.show();
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // The holder must be stored before openVideo runs, because openVideo returns early
            // while the holder is null.
            surfaceHolder = holder;
            openVideo();
        }

        /**
         * Surface was destroyed. The media player is reset and released.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared first so that a later setVideoURI does not open a player that has no
            // display.
            surfaceHolder = null;

            if (mediaController != null) {
                mediaController.hide();
            }
            if (mediaPlayer != null) {
                // The player is reset and then released, and the field is nulled, so every query
                // method falls back to its idle value.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    };

    /**
     * Builds and prepares a new player for videoUri on the current surface. Because it needs both,
     * callers may run in either order and the second call does the work. Any previous player is
     * reset and released first, so at most one player is held at a time.
     */
    private void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // ask the system music player to pause
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            // The info listener is read at this point, so setOnInfoListener only reaches players
            // opened after it is called.
            mediaPlayer.setOnInfoListener(infoListener);

            // prepared and duration are reset before prepareAsync so that queries answer "not
            // ready" until onPrepared runs.
            prepared = false;
            duration = -1;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once and onPrepared fires later; until then start and seekTo only record
            // the request.
            mediaPlayer.prepareAsync();

            updateMediaController();

        } catch (IOException ex) {

            new StringBuilder().append("Unable to open content: ").append(videoUri);
            // A bad URI or an unreadable source is reported through the same path as a playback
            // error, with MEDIA_ERROR_UNKNOWN and an extra value of 0.
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {

            new StringBuilder().append("Unable to open content: ").append(videoUri);
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Every caller checks that a controller is set before calling this.
     */
    private void toggleController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * Starts only when a surface exists; if the player is not yet prepared, start just records the
     * request.
     */
    public void resumePlayback() {
        if (surfaceHolder != null) {
            start();
        }
    }

    /**
     * Returns 0 whenever no player is held, whatever percent was last reported.
     */
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }

        return 0;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Caches the first positive duration. While the player answers 0 or less (MediaPlayer gives -1
     * when no duration is available), it is asked again on every call. When there is no prepared
     * player, the cache is cleared and -1 is returned.
     */
    public int getDuration() {
        if (mediaPlayer != null && prepared) {
            if (duration > 0) {
                return duration;
            }
            return duration = mediaPlayer.getDuration();
        } else {
            duration = -1;
            return -1;
        }
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * False until onPrepared has run, even if the player itself would report playing.
     */
    public boolean isPlaying() {
        return ((mediaPlayer != null) && prepared) && mediaPlayer.isPlaying();
    }

    public void onAttachedToWindow() {
        if (showHideListener != null) {
            showHideListener.onShow();
        }

        super.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        if (showHideListener != null) {
            showHideListener.onHide();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Acts only once the player is prepared and a controller is set, and back, volume, menu and
     * call keys always pass straight to super. Headset hook and play/pause toggle playback and
     * consume the key. Stop pauses a playing video and shows the controller. Any other key toggles
     * the controller. Keys other than the two toggle keys still go to super after being handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (prepared && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL
                && mediaPlayer != null && mediaController != null) {

            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }

                return true;

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                toggleController();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // the larger default size becomes the width, the smaller one the height
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // getDefaultSize uses the spec size for AT_MOST and EXACTLY and uses the stored video size
        // only for UNSPECIFIED; for example, a 1080x1920 spec measures as 1920x1080, so the
        // measured width is never smaller than the height.
        int videoWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int videoHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);

        int maxSize = videoWidth > videoHeight ? videoWidth : videoHeight;
        int minSize = videoWidth < videoHeight ? videoWidth : videoHeight;

        setMeasuredDimension(maxSize, minSize);
    }

    /**
     * Returns false even after toggling, so the gesture is not consumed and its later events do
     * not reach this view; each tap therefore toggles once, on its down event.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }

        return false;
    }

    public boolean onTrackballEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }

        return false;
    }

    /**
     * Also cancels any start that was requested before preparation.
     */
    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        startWhenPrepared = false;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Before preparation only the latest request is kept, and onPrepared applies it.
     */
    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);

        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * The old controller is hidden before it is replaced. Binding happens now only if a player
     * exists; otherwise openVideo does it.
     */
    public void setMediaController(MediaController mediaController) {
        if (this.mediaController != null) {
            this.mediaController.hide();
        }

        this.mediaController = mediaController;
        updateMediaController();
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        externalBufferingUpdateListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        this.infoListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    /**
     * Sets the pending seek without checking state. If the player is already prepared, only a
     * later matching surfaceChanged or the next player's onPrepared applies it.
     */
    public void setSeekWhenPrepared(int msec) {
        seekWhenPrepared = msec;
    }

    public void setVideoPath(String videoPath) {
        setVideoURI(Uri.parse(videoPath));
    }

    public void setVideoShowHideListener(ShowHideListener listener) {
        showHideListener = listener;
    }

    /**
     * Clears any pending start or seek from the earlier video before opening, so start must be
     * called again to play the new one.
     */
    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
        startWhenPrepared = false;
        seekWhenPrepared = 0;

        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Before preparation this only records the request, and onPrepared starts playback.
     */
    public void start() {
        if (mediaPlayer != null && prepared) {

            mediaPlayer.start();
            startWhenPrepared = false;
        } else {

            startWhenPrepared = true;
        }
    }

    /**
     * Registers the surface callback that opens and releases the player, and takes focus so that
     * onKeyDown receives key events.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;

        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * After this, every query method sees a null player and returns its idle value until openVideo
     * runs again, for example on the next setVideoURI or surface creation.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    /**
     * False when there is no prepared player, so before preparation "not playing" does not count
     * as paused.
     */
    public boolean isPaused() {
        return (mediaPlayer != null && prepared && !mediaPlayer.isPlaying());
    }

    /**
     * Picks a size from a MeasureSpec. AT_MOST caps the desired size at the spec (desired 800 with
     * AT_MOST 600 gives 600), EXACTLY uses the spec, and UNSPECIFIED keeps the desired size.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
        }
        return result;
    }

    /**
     * Needs layout params to exist already, so call it only after the view has been added to a
     * parent.
     */
    public void setLayoutSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        params.width = width;
        setLayoutParams(params);
    }


}
