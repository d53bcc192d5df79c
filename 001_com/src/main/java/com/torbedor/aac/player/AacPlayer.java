package com.torbedor.aac.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;

/**
 * Plays one audio chapter from a local file or an http(s) url on the platform player, with a
 * pause/stop delay, speed, seeking by percent and progress reports once a second.
 */
public class AacPlayer {
    public static final int STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2, STATE_PLAYING = 3,
            STATE_PAUSED = 4, STATE_STOPPED = 5, STATE_COMPLETED = 6, STATE_PAUSING = 7;

    public interface OnPreparedListener {
        void onPrepared(AacPlayer player);
    }

    public interface OnErrorListener {
        void onError(AacPlayer player, AacError error);
    }

    public interface OnCompletionListener {
        void onCompletion(AacPlayer player);
    }

    public interface OnProgressListener {
        void onPlayPositionChange(AacPlayer player, int pos);
    }

    public interface OnloadingListener {
        void onloading();
    }

    public interface NetworkListener {
        void onPlayerStopWaitDownloadData(AacPlayer player);

        void onPlayerStartWaitDownloadData(AacPlayer player);

        void onPlayerDownloadingData(AacPlayer player, int cacheTime, int total);

        void onPlayerDownloadSpeedChange(AacPlayer player, int speed);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Context context;
    private String url;
    private boolean keyed;
    private int playState = STATE_IDLE;
    private boolean prepared, startWhenPrepared;
    private float pendingSeekPercent = -1;
    private int playMode, nextPlayMode = -1, pauseDelay;
    private float speed = 1.0f;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnProgressListener progressListener;
    private OnloadingListener loadingListener;
    private NetworkListener networkListener;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playState == STATE_PLAYING && mediaPlayer != null) {
                if (progressListener != null) {
                    progressListener.onPlayPositionChange(AacPlayer.this, mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, 1000);
            }
        }
    };
    private final Runnable delayedPause = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };
    private final Runnable delayedStop = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public void setContext(Context context) {
        this.context = context;
    }

    /** A chapter with a key is checked (aac.checkKeyed) before it plays. */
    public void setDataSource(String url, byte[] key) {
        this.url = url;
        this.keyed = key != null && key.length > 0;
    }

    public int getDataSourceType() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")) ? 1 : 0;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setNextPlayMode(int mode) {
        nextPlayMode = mode;
    }

    public void setPauseDelay(int delay) {
        pauseDelay = delay;
    }

    public int getPlayState() {
        return playState;
    }

    public int getPrepareSate() {
        return prepared ? STATE_PREPARED : playState == STATE_PREPARING ? STATE_PREPARING : STATE_IDLE;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        applySpeed();
    }

    private void applySpeed() {
        if (prepared && Build.VERSION.SDK_INT >= 23) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void start() {
        handler.removeCallbacks(delayedPause);
        handler.removeCallbacks(delayedStop);
        if (prepared) {
            mediaPlayer.start();
            playState = STATE_PLAYING;
            handler.post(progressTick);
            return;
        }
        startWhenPrepared = true;
        if (playState != STATE_PREPARING) {
            prepare();
        }
    }

    private void prepare() {
        if (url == null) {
            fail(EnumError.FILE_NOT_FOUND, "no data source");
            return;
        }
        if (getDataSourceType() == 0 && !new File(url).exists()) {
            fail(EnumError.FILE_NOT_FOUND, url);
            return;
        }
        if (keyed) {
            playState = STATE_PREPARING;
            final String checked = url;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int check = aac.checkKeyed(checked);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!checked.equals(url) || playState != STATE_PREPARING) {
                                return; // another chapter or a stop came first
                            }
                            if (check == 0) {
                                open();
                            } else {
                                ZLError error = new ZLError();
                                error.code = check;
                                fail(EnumError.DRM_INVALID, "protected chapter " + check, error);
                            }
                        }
                    });
                }
            }, "AacPlayer").start();
            return;
        }
        open();
    }

    private void open() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                playState = STATE_PREPARED;
                applySpeed();
                if (pendingSeekPercent >= 0) {
                    seekTo(pendingSeekPercent);
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(AacPlayer.this);
                }
                if (startWhenPrepared) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // the last report is the end itself, so the listener sees the chapter played out
                if (progressListener != null) {
                    progressListener.onPlayPositionChange(AacPlayer.this, mp.getDuration());
                }
                playState = STATE_COMPLETED;
                if (completionListener != null) {
                    completionListener.onCompletion(AacPlayer.this);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getDataSourceType() == 1 ? EnumError.NET_INTERRUPTION : EnumError.DATA_BAD, what + "/" + extra);
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (networkListener != null && prepared) {
                    int total = mp.getDuration();
                    networkListener.onPlayerDownloadingData(AacPlayer.this, total * percent / 100, total);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (networkListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    networkListener.onPlayerStartWaitDownloadData(AacPlayer.this);
                } else if (networkListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    networkListener.onPlayerStopWaitDownloadData(AacPlayer.this);
                }
                return false;
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            playState = STATE_PREPARING;
            if (loadingListener != null) {
                loadingListener.onloading();
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getDataSourceType() == 1 ? EnumError.NET_CONNECT_FAIL : EnumError.PLAYER_INIT_FAIL, e.toString());
        }
    }

    private void fail(EnumError type, String message) {
        fail(type, message, null);
    }

    private void fail(EnumError type, String message, ZLError zlError) {
        LOG.E("AacPlayer", type + " " + message);
        release();
        if (errorListener != null) {
            AacError error = new AacError(type);
            error.mZLError = zlError;
            errorListener.onError(this, error);
        }
    }

    /** Seeks to a fraction (0-1) of the chapter; before preparing, the seek waits for it. */
    public void seekTo(float percent) {
        if (!prepared) {
            pendingSeekPercent = percent;
            return;
        }
        pendingSeekPercent = -1;
        mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * Math.max(0f, Math.min(1f, percent))));
    }

    public void seekBy(int msec) {
        if (prepared) {
            int pos = mediaPlayer.getCurrentPosition() + msec;
            mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), pos)));
        }
    }

    private void pause() {
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playState = STATE_PAUSED;
    }

    /** A playing chapter is pausing (7) until the delay (none: the next loop) has passed. */
    public void pauseDelay() {
        if (playState == STATE_PLAYING) {
            playState = STATE_PAUSING;
            handler.postDelayed(delayedPause, pauseDelay);
        } else {
            pause();
        }
    }

    public void stopDelay() {
        if (pauseDelay > 0 && playState == STATE_PLAYING) {
            handler.postDelayed(delayedStop, pauseDelay);
        } else {
            stop();
        }
    }

    public void stop() {
        release();
        playState = STATE_STOPPED;
        if (nextPlayMode >= 0) {
            playMode = nextPlayMode;
        }
    }

    private void release() {
        handler.removeCallbacks(progressTick);
        handler.removeCallbacks(delayedPause);
        handler.removeCallbacks(delayedStop);
        startWhenPrepared = false;
        prepared = false;
        playState = STATE_IDLE;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    public void setOnLoadingListener(OnloadingListener listener) {
        loadingListener = listener;
    }

    public void setNetWorkListener(NetworkListener listener) {
        networkListener = listener;
    }
}
