/*
 * Plays local, online and guide audio (play mode 2) through one AacPlayer at a time, and turns
 * that player's callbacks into MediaStateListener calls carrying integer states, where 3 is what
 * isPlaying treats as playing. Every play variant ends in the five-argument play, which posts the
 * source switch to a main-thread handler. There the current player is either stopped at once or,
 * when a pause delay is set, parked in players to be stopped later. A fresh player from
 * createPlayer then takes its place. Parked players are stopped when the new one prepares, and the
 * newest parked guide player is stopped on completion. Speed and pause delay live in fields so
 * every new player inherits them.
 */
package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.exception.MediaException;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.MediaStateListener;

public class VoiceMediaPlayer implements IFocusPlayer {
	private final static String TAG = "TingMediaPlayer";
    private MediaStateListener listener;
    /**
     * Position divided by duration, written only by the progress callback; it is not updated while
     * the requested mode is 2.
     */
    private float playPercent;//音频的进度
    /**
     * Set to 0 by the plain play calls, 1 by playStreaming and 2 by playFromAsset; it is assigned
     * before the posted work runs, so the progress callback sees the new mode at once.
     */
    private int requestedPlayMode; // 请求的播放模式
    /**
     * Filled only by play when pauseDelay is non-zero; releasePlayers removes entries after
     * stopping them.
     */
    private ArrayList<AacPlayer> players = new ArrayList<AacPlayer>();// 等待延迟停止的旧播放器
    private Handler handler;
    /**
     * Changed through notifyState, except that the error and completion callbacks write 0 directly
     * without telling the listener.
     */
    private int playerState = 0;// 播放器状态，通过listener通知上层
    
    private float speed = 1; // 记录当前的播放速度
    /**
     * A non-zero value makes play park the old player instead of stopping it, and createPlayer
     * copies it into each new player.
     */
    private int pauseDelay = 0; // 记录播放器在暂停的情况下，是否延迟需要停止
    private PowerManager.WakeLock wakeLock; // 保持CPU持续运行
	private AudioFocusManager focusManager;
    private boolean playFromCache = true; // 播放器是否从缓存播放
    
    private String localPath;
    private String onlineUrl;
    private AacPlayer player;// 音频播放器
	/**
	 * 音频播放器
	 * 
	 */
    public VoiceMediaPlayer(MediaStateListener listener) {
        this.listener = listener;
        // The switch work in play and the follow-ups of the prepared and completion callbacks are
        // posted here, so they run on the main thread whichever thread triggered them.
        handler = new Handler(Looper.getMainLooper());
        focusManager = new AudioFocusManager(this);
        // requestedPlayMode is still 0 here, so a mode-0 player exists and the getters work before
        // the first play call.
        createPlayer(requestedPlayMode);
    }
    

	/**
	 * 返回最后加入的导读播放器(播放模式2)
	 *    
	 */
	private AacPlayer getLastGuidePlayer() {
		// Scans from the newest entry, so the most recently parked guide player wins; null when
		// none is parked.
		for (int i = players.size() - 1; i >= 0; i--) {
			AacPlayer aacPlayer = players.get(i);
			if (aacPlayer.getPlayMode() == 2) {
				return aacPlayer;
			}
		}
		return null;
	}
	/**
	 * 播放器准备完成通知
	 *  
	 */
    private AacPlayer.OnPreparedListener preparedListener = new AacPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(AacPlayer player) {
            // Posted so it runs on the main thread like play; true also stops parked guide
            // players, because the new source is ready.
            handler.post(new Runnable() {
                public void run() {
                    releasePlayers(true);
                }
            });
            listener.onPrepared(player.getDuration());
            // In play mode 2, notifyState turns this 3 into 0.
            notifyState(3);
        }
    };
    /**
	 * 播放出错时把错误类型转换为异常通知上层
	 *  
	 */
    private AacPlayer.OnErrorListener errorListener = new AacPlayer.OnErrorListener() {
        @Override
        public void onError(AacPlayer player, AacError error) {
        	 playerState = 0;
             Exception e;
             // Both network failures become NetworkErrorException; DATA_BAD, DRM_INVALID and
             // unlisted types become DrmException; READ_AT_CANCEL, FILE_NOT_FOUND and
             // PLAYER_INIT_FAIL become MediaException.
             switch (error.mErrorType) {
             case NET_CONNECT_FAIL://初始化网络连接失败
            	 e = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                 break;
             case NET_INTERRUPTION: 
            	 e = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
            	 break;
             case READ_AT_CANCEL: 
            	 e = new MediaException(APP.getString(R.string.online_net_error_tip), error);
            	 break;
             case DATA_BAD://数据损坏
            	 e = new DrmException("音频文件已损坏", error);
            	 break;
             case FILE_NOT_FOUND:
            	 e = new MediaException(APP.getString(R.string.online_net_error_tip), error);
            	 break;
             case DRM_INVALID: 
            	 e = new DrmException("token内容有问题", error);
            	 break;
             case PLAYER_INIT_FAIL: 
            	 e = new MediaException("初始化播放器失败", error);
            	 break;
             default:
            	 e = new DrmException("未知错误", error);
            	 break;
             }
          listener.onError(e);
        }
    };
    
    
    /**
 	 * 音频播放完成通知
 	 *    
 	 */
    private AacPlayer.OnCompletionListener completionListener = new AacPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(AacPlayer player) {
			playFromCache = true;
		    playerState = 0;
			// The parked guide player is stopped before onCompletion, so leftover guide audio ends
			// when the main audio finishes.
			handler.post(new Runnable() {
                @Override
                public void run() {
                	 AacPlayer guidePlayer = getLastGuidePlayer();
                     if (guidePlayer != null)
                     {
                     	guidePlayer.stopDelay(); // 结束最后一个导读播放器
                     }
                     listener.onCompletion();
                }
            });
		}
    };
    
    /**
  	 * 网络状态回调
  	 *    
  	 */
    private AacPlayer.NetworkListener networkListener = new AacPlayer.NetworkListener() {
		@Override
		public void onPlayerStopWaitDownloadData(AacPlayer player) {
			
		}
		@Override
		public void onPlayerStartWaitDownloadData(AacPlayer player) {
		}
		@Override
		public void onPlayerDownloadingData(AacPlayer player, int cacheTime,
				int total) {//缓存时间 总时间
			// Skipped when total is 0, which avoids division by zero; with integer math, cacheTime
			// 30 and total 120 give 30*100/120 = 25.
			if (total > 0) {
				listener.onBufferingUpdate((cacheTime*100)/total);
			}
		}
		@Override
		public void onPlayerDownloadSpeedChange(AacPlayer player, int speed) {}
    };
    /**
 	 * 播放器播放进度回调
 	 *    
 	 */
    private AacPlayer.OnProgressListener progressListener = new AacPlayer.OnProgressListener() {
		@Override
		public void onPlayPositionChange(AacPlayer player, int pos) {
			LOG.I(TAG, "onPlayPositionChange:+" + pos);
			// Guide playback reports no progress, so playPercent keeps the value from the previous
			// audio.
			if (requestedPlayMode == 2)
				return;
			int dur = player.getDuration();
			// For example, pos 45000 and dur 180000 give 0.25, which is passed on as 25 along with
			// pos and dur.
			playPercent = dur == 0 ? 0 : pos*1f /dur;
			listener.onPositionChanged((int)(getPlayPercent() * 100), pos, dur);
		}
    };

    /**
 	 * 播放器加载回调
 	 *    
 	 */
    private AacPlayer.OnloadingListener loadingListener = new AacPlayer.OnloadingListener() {
		@Override
		public void onloading() {
			
		}
    };
	/**
	 * 获取播放器数据源类型
	 * 
	 */
    public int getDataSourceType() {
    	// Reads whichever player is current, so the answer changes once a posted play has swapped
    	// players.
    	return player.getDataSourceType();
	}
    
    /**
	 * 获取播放器播放模式
	 * 
	 */
    public int getPlayMode() {
		return player.getPlayMode();
	}

    public float getPlayPercent() {
    	return playPercent;
    }
    /**
	 * 播放器的播放状态
	 *  
	 */
    public int getPlayerState() {
		return playerState;
	}
	/**
	 * 是否正在播放
	 *    
	 */
    @Override
    public boolean isPlaying() {
        // Because notifyState maps mode 2 to 0, guide playback never counts as playing.
        return getPlayerState() == 3;
    }
    
    /**
 	 * 以播放模式0播放
 	 *    
 	 */
    public void play(String url,  String key, float percent) {
        play(url,  key, percent, 0, true);
    }
	/**
	 * 在主线程中切换数据源并开始播放
	 *    
	 */
    public void play(final String url, final String key, final float percent, final int playMode, final boolean stopDelay) {
        requestedPlayMode = playMode;
        handler.post(new Runnable() {
            public void run() {
            	// A null url does nothing, although requestedPlayMode has already been changed
            	// above.
            	if (url == null) return;
            	// The scheme may appear anywhere in the string; anything without it is treated as
            	// a local path.
            	if (url.contains("http://") || url.contains("https://")){
            		onlineUrl = url;
            		localPath = null;
            	}else{
            		onlineUrl = null;
            		localPath = url;
            	}
                if (pauseDelay == 0) { // 没有延迟暂停，直接停止当前播放器
                	// The next mode is handed to the player being stopped before the stop call.
                	player.setNextPlayMode(playMode);
                	player.stop();
                } else {// 保留原来的player，稍后停止
                    // Non-guide players parked earlier are stopped first, so only guide players
                    // can pile up in players.
                    releasePlayers(false);
                    players.add(player);
                    if (stopDelay) {
                		player.stopDelay();
                	}
                    // The parked player keeps playing but its callbacks no longer reach the
                    // listener or change playerState.
                    detachListeners();
                    createPlayer(requestedPlayMode);
                }
                // Runs in both branches, so the current player is always a new instance carrying
                // the requested mode.
                createPlayer(requestedPlayMode);
                player.setDataSource(url, BASE64.decode(key));
                // percent is a fraction of the audio, applied before start.
                player.seekTo(percent);
                start();
            }
        });
    }

	/**
	 * 播放暂停
	 *    
	 */
    @Override
    public void pause() {
    	// pauseDelay is used instead of an immediate pause; state 4 is reported first.
    	player.pauseDelay();//音频暂停
    	notifyState(4);
    	if (player.getPlayState() == 3
				|| player.getPlayState() == 7) {
        // 播放状态为3或7时不停止
		} else {
           // For any other state, stop() follows and the reported state ends as 0.
           this.stop();
        }
     
    }

	/**
	 * 以播放模式0播放，可指定是否延迟停止旧播放器
	 *    
	 */
    public void play(String url,  String key, float percent, boolean stopDelay) {
         play(url,  key, percent, 0, stopDelay);
    }
	/**
	 * 以导读模式播放文件，asset://文件先复制到工作目录
	 *    
	 */
    public void playFromAsset(String path, boolean stopDelay) {
    	 if (path.startsWith("asset://")) {
             String filename = path.substring(8);
             Util.copy(IreaderApplication.getInstance(), filename, PATH.getWorkDir(), filename);
             path = PATH.getWorkDir() + filename;
         }
         play(path, null, 0, 2, stopDelay);
    }

    /**
  	 * 以播放模式1播放
  	 *    
  	 */
	public void playStreaming(String url, float percent) {
		play(url,  null, percent, 1, true);
	}

	/**
	 * 设置播放器是否从缓存播放
	 *    
	 */
    public void setPlayFromCache(boolean playFromCache) {
    	if (playFromCache) {
    		// With true, the flag becomes false only when the current player is in mode 2 and its
    		// play state is neither 4 nor 5; a false argument sets it to true.
    		this.playFromCache = (getPlayMode() == 2 &&
    				                player.getPlayState() != 4
                                   && player.getPlayState() != 5) ? false : true;
    	} else {
    		 this.playFromCache = true;	
    	}
       
    }
    
	/**
	 * 设置播放器暂停延迟
	 *    
	 */

    public void setPlayerPauseDelay(int delay) {
    	pauseDelay = delay;
    	// Stored as well, so players created by later play calls inherit the same delay.
    	player.setPauseDelay(delay);
    }

    /**
   	 * 设置播放器播放速度
   	 *    
   	 */
    public void setSpeed(float speed) {
    	 AacPlayer player = this.player;
 		 this.speed = speed;
 		 // Later players get this speed through createPlayer, except in mode 2, where they get
 		 // 1.0.
 		 player.setSpeed(speed);
	}
	/**
	 * 开始播放
	 *    
	 */
    @Override
    public void start() {
        LOG.D("play_net_fast", "start");

        long startTime = System.currentTimeMillis();
        player.start();
        focusManager.requestFocus();
        reportTiming("start", System.currentTimeMillis() - startTime);
        // When getPrepareSate returns 2, state 3 is reported at once; otherwise state 1 is
        // reported, and the prepared callback reports 3 later.
        if (player.getPrepareSate() == 2) {
            notifyState(3);
        } else {
            notifyState(1);
        }
    }
    /**
	 * 停止播放
	 *    
	 */
    @Override
    public void stop() {
        playFromCache = true;
        // Uses stopDelay rather than stop, and resets playFromCache as completion does.
        player.stopDelay();
        notifyState(0); 
    }
    /**
	 * 更新播放器状态并通知上层，导读模式下状态始终为0
	 *    
	 */
    private void notifyState(int state) {
    	 // Guide playback always reports state 0, whatever state was passed in.
    	 if (player.getPlayMode() == 2) {
    		 state = 0;
         }
    	 playerState = state;
    	 if (listener != null)
    	 {
    		 listener.onStateChanged(state);
    	 }
    }
	/**
	 * 移除当前播放器的回调
	 *    
	 */
    public void detachListeners() {
    	player.setOnPreparedListener(null);
    	player.setNetWorkListener(null);
    	player.setOnProgressListener(null);
    	player.setOnCompletionListener(null);
    	player.setOnErrorListener(null);
    }
	/**
	 * 相对当前位置跳转
	 *    
	 */

    public void seekRelative(int msec) {
        player.seekBy(msec);
    }
    
	/**
	 * 跳转到指定进度并开始播放
	 *    
	 */
    public void seekToPosition(float percent) {
        // Only online sources report state 1 before seeking; state 3 follows unconditionally once
        // start has been called.
        if (onlineUrl != null) {
            notifyState(1);
        }
        long startTime = System.currentTimeMillis();
        player.seekTo(percent);
        player.start();
        focusManager.requestFocus();
        reportTiming("seekTo", System.currentTimeMillis() - startTime);
        notifyState(3);
    }
	/**
	 * 停止并移除旧播放器，clearGuides为false时保留导读播放器
	 *    
	 */
    public void releasePlayers(boolean clearGuides) {
        // Iterates backwards so that removing index i does not shift entries that have not been
        // visited yet.
        for (int i = players.size() - 1; i >= 0; i --) {
        	AacPlayer player = players.get(i);
            if (clearGuides || player.getPlayMode() != 2) {
                player.stopDelay();
                players.remove(i);
            }
        }
    }

    private void reportTiming(String type, long time) {
    }
    /**
	 * 创建播放器并设置回调
	 *    
	 */
   private void createPlayer(int newPlayMode) {
	   player = new AacPlayer();
       player.setContext(IreaderApplication.getInstance());
       player.setOnPreparedListener(preparedListener);// 准备完成
       player.setNetWorkListener(networkListener);// 网络状态
       player.setOnCompletionListener(completionListener);// 播放完成
       player.setOnProgressListener(progressListener);// 播放进度
       player.setOnErrorListener(errorListener);// 播放异常
       player.setPlayMode(newPlayMode);// 播放器的模式
       // Reads requestedPlayMode rather than newPlayMode; every caller passes requestedPlayMode,
       // so both hold the same value.
       player.setSpeed(requestedPlayMode == 2 ? 1.0f : speed); //设置播放器的速度
       player.setPauseDelay(pauseDelay); // 初始化暂停延迟 
       player.setOnLoadingListener(loadingListener);
   }
}
