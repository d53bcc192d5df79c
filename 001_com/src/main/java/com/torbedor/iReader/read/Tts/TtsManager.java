/*
 * Reads a book aloud by loading a speech engine through a plugin loader, creating the engine
 * class, and feeding it sentences that the layout core returns for a given position. Progress
 * comes back through listeners. Each new sentence is highlighted on the page, and it is redrawn
 * once more when speech passes a page break. More sentences are fetched whenever the engine asks,
 * and a progress tick of at least one minute drives the sleep timer and a two-hour idle prompt.
 * Control arrives from the public methods, from a broadcast receiver for notification,
 * media-button and network events, and from audio focus callbacks, all sharing the engine
 * reference, the stopped flag, the timer counters and the voice arrays filled at init. The
 * playback controls do nothing until loadTtsPlugin has produced an engine.
 */
package com.torbedor.iReader.read.Tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.media.PlayNotificationManager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.TtsSentencePosition;
import app.core.PluginLoadListener;
import app.core.TTSListener;

/**
 * tts管理类
 */
public class TtsManager implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Upper bound on the number of sentences requested from the layout core each time the engine
     * asks for more content.
     */
    private static final int MAX_CONTENT_COUNT = 100;
    /**
     * Length of one sleep-timer tick; progress callbacks that arrive less than this long after the
     * last tick are ignored for timing.
     */
    private static final int ONE_MINUTE_MILLIS = 60 * 1000;
    /**
     * tts播放空闲时间 - 2小时
     */
    private final static int TTS_IDLE_TIMEOUT = 1000 * 60 * 60 * 2;
    /**
     * Created on the first load and reused by every later load, so repeated loads share one
     * platform object.
     */
    private PluginPlatform pluginPlatform;
    // 播放控制
    private ITtsPlay ttsPlay;
    /**
     * Receives exit, start, status, mode, timeout and window show/hide events; it may be null, and
     * each call site checks it first.
     */
    private TTSListener ttsListener;
    private LayoutCore layoutCore;
    private AbstractBook bookHolder;
    /**
     * These four arrays are filled only by a successful onInitComplete; ids and names are paired
     * by index, and they stay null until then.
     */
    private String[] localVoiceIds;
    private String[] localVoiceNames;
    private String[] onlineVoiceIds;
    private String[] onlineVoiceNames;
    private Context context;
    /**
     * Registered in the constructor; cleared only when unregistering succeeds.
     */
    private BroadcastReceiver netReceiver;
    /**
     * 音频焦点变化管理器
     */
    private AudioManager audioManager;
    /**
     * Media-button receiver component; it is registered when playback starts and unregistered in
     * exitTts.
     */
    private ComponentName mediaButtonComponent;
    /**
     * 是否显示TTS控制菜单
     */
    private boolean showTtsMenu = true;
    /**
     * 主动改变播放状态，对于主动改变播放状态不用激活菜单
     */
    private boolean playByChange = false;
    /**
     * 是否因为音频焦点在播放中暂停
     */
    private boolean pausedByFocus = false;
    /**
     * 最后活跃时间
     */
    private long lastActiveTime = SystemClock.uptimeMillis();
    /**
     * TTS插件支持的功能标识
     */
    private int ttsFlags;

    //定时退出TTS
    private int exitTimeout;
    /**
     * Milliseconds counted toward the sleep timer, summed from whole tick intervals, each of at
     * least one minute.
     */
    private long accumulatedMillis;
    /**
     * Uptime of the last timer tick; 0 means there is no baseline, so the next progress callback
     * only records the time. pauseTts and exitTts reset it, so time spent paused is not counted.
     */
    private long lastTickTime;
    /**
     * posStart of the last sentence highlighted; onContentChange skips a repeat of the same start.
     */
    private String lastContentId;
    /**
     * Count of distinct sentences seen, used for the every-20th touch in onContentChange.
     */
    private long contentCount;
    /**
     * Remaining minutes reported to the listener; -1 until a timer is set, and 0 after exit.
     */
    private int ttsTimeout = -1;
    /**
     * Volatile because control paths write it while posted runnables and engine callbacks read it;
     * once true, highlight and content-fetch steps return early.
     */
    private volatile boolean stopped = false;

    /**
     * With a null context, the audio manager, media-button component and broadcast receiver all
     * stay unset.
     */
    public TtsManager(Context context, LayoutCore layoutCore, AbstractBook bookHolder) {
        this.layoutCore = layoutCore;
        this.bookHolder = bookHolder;
        this.context = context;
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mediaButtonComponent = new ComponentName(context.getPackageName(),
                    MediaButtonReceiver.class.getName());
            registerNetReceiver(context);
        }
    }

    /**
     * Button 11 starts the plugin installer; button 1 and any other id do nothing.
     */
    public void showUpdateDialog() {
        APP.showDialog_custom(getString(R.string.update_tip),
                getString(R.string.tts_dlg_force_update_message), R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int msgId, Object message) {
                        if (msgId == 1) {
                            // 取消按钮
                        } else if (msgId == 11) {
                            startTtsPlugin();
                        }
                    }
                }, true, null);
    }

    /**
     * Same button handling as showUpdateDialog: 11 opens the installer and 1 cancels.
     */
    public void showInstallDialog() {
        APP.showDialog_custom(getString(R.string.install_tts_plugin),
                getString(R.string.tts_dlg_notinstall_message),
                R.array.alert_btn_tip_install_tts, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int msgId, Object message) {
                        if (msgId == 1) {
                            // 取消按钮
                        } else if (msgId == 11) {
                            startTtsPlugin();
                        }
                    }
                }, true, null);
    }

    /**
     * 服务器端有更新
     */
    public void showHasUpdateDialog() {
        // Unlike the other two dialogs, any button other than 1 or 11 loads the plugin as
        // currently installed instead of updating it.
        APP.showDialog_custom(getString(R.string.tts_dlg_restmind_title),
                getString(R.string.tts_dlg_has_update_message), R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int msgId, Object message) {
                        if (msgId == 1) {
                            // 取消按钮
                        } else if (msgId == 11) {
                            startTtsPlugin();
                        } else {
                            loadTtsPlugin();
                        }
                    }
                }, true, null);
    }

    public void cancelTts(boolean callbackCancel) {
        // No-op when no engine is loaded; callbackCancel is passed through to the engine
        // unchanged.
        if (ttsPlay != null) {
            ttsPlay.cancel(callbackCancel);
        }
    }

    /**
     * 清除通知栏
     */
    public void clearNotification() {
        // TTSService removes the notification; a failure to start the service is logged rather
        // than thrown.
        Intent i = new Intent(context, TTSService.class);
        i.setAction("com.torbedor.ireader.tts.clearnotification");
        try {
            context.startService(i);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Active means playing or paused; a missing engine or any other status counts as inactive.
     */
    public boolean isTtsActive() {
        return ttsPlay != null
                && (ttsPlay.getStatus() == TTSStatus.Play || ttsPlay.getStatus() == TTSStatus.Pause);
    }

    public boolean isTtsStatus(TTSStatus status) {
        return ttsPlay != null && status == ttsPlay.getStatus();
    }

    public boolean hasTtsPlay() {
        return ttsPlay != null;
    }

    public void nextSentence2() {
        if (ttsPlay != null) {
            ttsPlay.nextSentence();
        }
    }

    /**
     * Cancels the current speech, then restarts from the position in msgStr.str1. Content is
     * fetched in the given direction, and playback begins on the new list.
     */
    public void resumeFromMessage(JNIMessageStrs msgStr, int direction, int count) {
        if (ttsPlay != null && layoutCore != null) {
            ttsPlay.cancel(true);
            // When direction equals LoadDirction.pre.ordinal(), only 1 sentence is requested; for
            // any other direction, 100 are requested.
            JNIPositionContent[] postionContents = layoutCore.getTTSContent(msgStr.str1, direction, direction == LoadDirction.pre.ordinal() ? 1 : 100);
            if (postionContents == null) {
                return;
            }
            List<TTSContent> list = new ArrayList<TTSContent>();
            for (int i = 0; i < postionContents.length; i++) {
                // Null entries and empty text are skipped, so the engine never receives a blank
                // sentence.
                if (postionContents[i] == null || TextUtils.isEmpty(postionContents[i].content)) {
                    continue;
                }
                TtsSentencePosition posInfo = new TtsSentencePosition(postionContents[i].posStart, postionContents[i].posEnd);
                list.add(new TTSContent(posInfo, postionContents[i].content));
            }
            // If nothing usable was fetched, the engine stays cancelled and silent.
            if (list.isEmpty()) {
                return;
            }
            ttsPlay.pushContent(list);
            ttsPlay.play();
        }
    }

    public void pauseTts() {
        // Clearing the tick baseline means the first progress tick after resuming starts a new
        // interval, so the paused gap is not added to the sleep timer.
        lastTickTime = 0;
        if (ttsPlay != null) {
            ttsPlay.pause();
        }
    }

    public void playTts() {
        if (ttsPlay != null) {
            ttsPlay.play();
        }
    }

    public void prevSentence() {
        if (ttsPlay != null) {
            ttsPlay.preSentence();
        }
    }

    /**
     * Updated only while an engine exists; checkTimeoutDialog compares this time against the
     * two-hour idle limit.
     */
    public void touchActiveTime() {
        if (ttsPlay != null) {
            lastActiveTime = SystemClock.uptimeMillis();
        }
    }

    public void resumeTts() {
        if (ttsPlay != null) {
            ttsPlay.resume();
        }
    }

    /**
     * 加载tts插件
     */
    public void loadTtsPlugin() {
        // Clearing stopped lets callbacks of a new session highlight and fetch again after an
        // earlier stop or core change.
        stopped = false;
        // 动态加载tts插件
        if (ttsPlay == null) {
            PluginLoader pluginLoader = new PluginLoader("plugin_tts");
            if (null == pluginPlatform) {
                pluginPlatform = new PluginPlatform("plugin_tts");
            }
            pluginLoader.load(pluginPlatform, new PluginLoadListener() {
                @Override
                public void onPluginNotSupport() {
                    startTtsPlugin();
                }

                @Override
                public void onPlugingNotInstalled() {
                    // If a download task already exists for the plugin path, the installer is
                    // opened to show it; otherwise the user is asked to install.
                    String savePath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                    if (FileDownloadManager.getInstance().getTask(savePath) != null) {
                        // 后台下载中
                        startTtsPlugin();
                    } else {
                        // 未安装
                        showInstallDialog();
                    }
                }

                @Override
                public void onPluginFailed() {
                    startTtsPlugin();
                }

                @Override
                public void onPluginLoadFinish() {
                    APP.hideProgressDialog();
                }

                @Override
                public void onPluginIsLoading() {
                    APP.showProgressDialog(getString(R.string.tts_plg_init_progress));
                }

                @Override
                public void onSuccess(Class<?> name) {
					/* 成功 */
                    if (!initTtsPlugin(pluginPlatform, name)) {
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                    }
                }
            });
        }
    }

    public String[] getLocalVoiceIds() {
        return localVoiceIds;
    }

    public String[] getLocalVoiceNames() {
        return localVoiceNames;
    }

    public String[] getOnlineVoiceIds() {
        return onlineVoiceIds;
    }

    public String[] getOnlineVoiceNames() {
        return onlineVoiceNames;
    }

    public int getSupplier() {
        // The supplier is read only when the engine reported TTS_FLAG_SUPPLIER; otherwise this
        // returns 0.
        if (ttsPlay != null && (ttsFlags & TTSFlags.TTS_FLAG_SUPPLIER) == TTSFlags.TTS_FLAG_SUPPLIER)
            return ttsPlay.getSupplier();
        return 0;
    }

    public TTSStatus getTTSStatus() {
        return ttsPlay == null ? null : ttsPlay.getStatus();
    }

    public int getTTSTimeout() {
        return ttsTimeout;
    }

    /**
     * 停止TTS播放
     *
     * @param reason
     */
    public void stopTtsWithFlag(Enum<?> reason, boolean callbackCancel) {
        // stopped is set first, so runnables already posted for highlighting or content see it and
        // return. The layout core is told to stop whenever callbackCancel is true, even if no
        // engine was loaded.
        stopped = true;
        if (ttsPlay != null) {
            exitTts(BID.TtsExitReason.notRecord);
        }
        if (layoutCore != null && callbackCancel) {
            layoutCore.stopTTS();
        }
    }

    /**
     * 退出TTS
     */
    private void exitTts(BID.TtsExitReason reason) {
        // Order matters: the engine is stopped, the reference is cleared so every null-checked
        // control becomes a no-op, and the timer state is reset. Then the UI, the notification,
        // the media button and audio focus are released in turn. Each release failure is logged so
        // the rest still run.
        if (ttsPlay != null) {
            ttsPlay.stop();
            synchronized (this) {
                ttsPlay = null;
            }
            // With exitTimeout at 0, the sleep timer stays off until setTTSExitTimeout is called
            // again.
            ttsTimeout = 0;
            exitTimeout = 0;
            accumulatedMillis = 0;
            lastTickTime = 0;
            lastContentId = null;
            if (ttsListener != null) {
                // 关闭界面
                ttsListener.onExit();
            }
            notifyListenerUpdate();
            APP.showToast(R.string.tts_tip_exit);
            clearNotification();
            if (audioManager != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                } catch (Throwable e) {
                    LOG.e(e);
                }
                try {
                    audioManager.abandonAudioFocus(this);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    public void unregisterNetReceiver() {
        try {
            // Unregistering a receiver that is not registered throws; that is swallowed, and the
            // field is then left as it was.
            context.unregisterReceiver(netReceiver);
            netReceiver = null;
        } catch (Throwable e) {
            // 未注册时忽略
        }
    }

    /**
     * 更新通知栏
     */
    public void updateNotification() {
        // Needs a non-null layoutCore and bookHolder; the status is sent as its ordinal and is
        // Uninit when no engine is loaded.
        String chapterName = layoutCore.getChapterNameCur();
        String title = bookHolder.getBookItem().mName;
        TTSStatus status = TTSStatus.Uninit;
        if (ttsPlay != null) {
            status = ttsPlay.getStatus();
        }
        Intent i = new Intent(context, TTSService.class);
        i.setAction("com.torbedor.ireader.tts.updatenotification");
        i.putExtra("title", title);
        i.putExtra("message", chapterName);
        i.putExtra("status", status.ordinal());
        try {
            context.startService(i);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A permanent loss stops reading entirely. Transient losses, including the duck case,
        // pause and set pausedByFocus. A regain resumes only a pause caused by focus, so a user's
        // own pause is not undone.
        switch (focusChange) {
            // Transient ducking gains need no action.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (ttsPlay != null) {
                    stopTtsWithFlag(BID.TtsExitReason.audioFoucs, true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isTtsStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    pauseTts();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isTtsStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    pauseTts();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // pausedByFocus is cleared before resuming, so a later user pause is not mistaken
                // for a focus pause.
                if (isTtsStatus(TTSStatus.Pause) && pausedByFocus) {
                    pausedByFocus = false;
                    ttsPlay.resume();
                }
                break;
            // A failed focus request needs no action here.
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                break;
        }
    }

    public void setCore(LayoutCore layout) {
        // Swapping in a different core sets stopped, so pending highlights and content requests
        // aimed at the old core are dropped; passing the same core leaves the flag alone.
        // loadTtsPlugin clears it again.
        if (layoutCore != layout) {
            stopped = true;
        }
        layoutCore = layout;
    }

    public void setPlayByChange(boolean playByChange) {
        // Ignored while no engine is loaded, so the flag keeps its previous value.
        if (ttsPlay == null)
            return;
        this.playByChange = playByChange;
    }

    public void setShowTTSMenu(boolean showTtsMenu) {
        // Ignored while no engine is loaded; onStatusChange reads this flag when a Pause status
        // arrives.
        if (ttsPlay == null)
            return;
        this.showTtsMenu = showTtsMenu;
    }

    /**
     * Restarts the countdown from zero. For example, 30 minutes gives ttsTimeout 30, and each tick
     * subtracts the whole minutes elapsed. A value of 0 or less turns the timer off, because the
     * tick and the check both require exitTimeout > 0.
     */
    public void setTTSExitTimeout(int timeInMinute) {
        exitTimeout = timeInMinute;
        ttsTimeout = exitTimeout;
        accumulatedMillis = 0;
        lastTickTime = 0;
    }

    public void setTTSListener(TTSListener listener) {
        ttsListener = listener;
    }

    public void setTTSMode(int mode) {
        // Applied only when the engine reports TTS_FLAG_MODE. playByChange is raised around the
        // call so a Play status reported during it does not call notifyListenerUpdate. Mode 0 maps
        // to false, and any other value maps to true.
        if (ttsPlay != null && (ttsFlags & TTSFlags.TTS_FLAG_MODE) == TTSFlags.TTS_FLAG_MODE) {
            playByChange = true;
            ttsPlay.setTTSMode(mode == 0 ? false : true);
            playByChange = false;
        }
    }

    public void setTTSSpeed(int speed) {
        // Same pattern as setTTSMode, gated by TTS_FLAG_SPEED.
        if (ttsPlay != null && (ttsFlags & TTSFlags.TTS_FLAG_SPEED) == TTSFlags.TTS_FLAG_SPEED) {
            playByChange = true;
            ttsPlay.setSpeed(speed);
            playByChange = false;
        }
    }

    public void setTTSVoice(String voiceid) {
        // Voice changes are gated by TTS_FLAG_PITCH; an exception from the engine is logged, and
        // playByChange is still reset afterwards.
        if (ttsPlay != null && (ttsFlags & TTSFlags.TTS_FLAG_PITCH) == TTSFlags.TTS_FLAG_PITCH) {
            playByChange = true;
            try {
                ttsPlay.setVoice(voiceid);
            } catch (Throwable e) {
                LOG.e(e);
            }
            playByChange = false;
        }
    }

    public void setTTSVolume(int volume) {
        // Same pattern as setTTSMode, gated by TTS_FLAG_VOLUME.
        if (ttsPlay != null && (ttsFlags & TTSFlags.TTS_FLAG_VOLUME) == TTSFlags.TTS_FLAG_VOLUME) {
            playByChange = true;
            ttsPlay.setVolume(volume);
            playByChange = false;
        }
    }

    /**
     * 注册网络监听器
     *
     * @param context
     */
    private void registerNetReceiver(Context context) {
        // Unregistering first keeps repeated calls from leaving two receivers active.
        unregisterNetReceiver();
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Play toggle from the notification's package-prefixed play action or from the
                // media play button: Play pauses, Pause resumes, and other statuses are ignored.
                if (ttsPlay != null && ((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action)
                        || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    TTSStatus status = ttsPlay.getStatus();
                    if (status == TTSStatus.Play) {
                        pauseTts();
                    } else if (status == TTSStatus.Pause) {
                        ttsPlay.resume();
                    }
                } else if (ttsPlay != null
                        && (APP.getPackageName() + "com.torbedor.iReader.tts.exit").equals(action)) {
                    stopTtsWithFlag(BID.TtsExitReason.statusbar, true);
                } else if (ttsPlay != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
                    // On unplug, playback pauses only if it is playing.
                    if (ttsPlay.getStatus() == TTSStatus.Play) {
                        pauseTts();
                    }
                } else if (ttsPlay != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
                    ttsPlay.nextSentence();
                } else if (ttsPlay != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
                    ttsPlay.preSentence();
                } else if (ttsPlay != null && "com.torbedor.iReader.net.change".equals(action)) {
                    final Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
                    int newType = intent.getIntExtra("newType", -2);
                    if (readConfig.mTTSMode == 1) {
                        if (newType == -1) {
                            LOG.E("LOG", "NETTYPE TO INVALID");
                            // showTtsMenu is held false around the pause so that a Pause status
                            // reported during it does not open the control window; it is restored
                            // right after.
                            setShowTTSMenu(false);
                            pauseTts();
                            setShowTTSMenu(true);
                            if (ttsListener != null) {
                                ttsListener.onModeChanged(0);
                            }
                            // Switching to offline means: listener told mode 0, engine set to mode
                            // 0, then the stored local voice.
                            setTTSMode(0);
                            setTTSVoice(readConfig.mTTSVoiceL);
                            notifyListenerUpdate();
                            APP.showToast("自动切换到离线朗读");
                        } else if (newType != 3) {
                            LOG.E("LOG", "NETTYPE WIFI TO 2G/3G");
                            pauseTts();
                            // Button 11 switches to offline with the local voice; any other button
                            // resumes the current online playback.
                            APP.showDialog_custom(getString(R.string.play_tts),
                                    getString(R.string.no_wifi_tts_tip),
                                    R.array.alert_btn_tip_offline_tts, new IDefaultFooterListener() {
                                        @Override
                                        public void onEvent(int msgId, Object message) {
                                            if (msgId == 11) {
                                                if (ttsListener != null) {
                                                    ttsListener.onModeChanged(0);
                                                }
                                                setTTSMode(0);
                                                setTTSVoice(readConfig.mTTSVoiceL);
                                                notifyListenerUpdate();
                                            } else {
                                                resumeTts();
                                            }
                                        }
                                    }, false, null);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.net.change");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
        filter.addAction("com.torbedor.iReader.mediabutton.unpluged");
        filter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.playmedia");
        try {
            // Registered with CONSTANT.PERMISSION_BROADCAST, so only senders holding that
            // permission are delivered. A registration failure is logged and leaves the receiver
            // unregistered.
            context.registerReceiver(netReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Calls the listener's onHideWindow; used when playback starts or settings change.
     */
    private void notifyListenerUpdate() {
        if (ttsListener != null) {
            ttsListener.onHideWindow();
        }
    }

    /**
     * Calls the listener's onShowWindow; used when the engine reports Pause and showTtsMenu is
     * true.
     */
    private void notifyListenerPause() {
        if (ttsListener != null) {
            ttsListener.onShowWindow();
        }
    }

    /**
     * 初始化TTS插件框架
     */
    private boolean initTtsPlugin(PluginPlatform platform, Class<?> name) {
        // Creates the engine with its no-argument constructor and stores it before the platform
        // check, clearing it again if the platform has no app context. Returning true means only
        // that the listeners are attached and init was started; real success arrives later in
        // onInitComplete.
        ITtsPlay play = null;
        try {
            if (name == null) {
                return false;
            }
            play = (ITtsPlay) name.newInstance();
            ttsPlay = play;
        } catch (InstantiationException e) {
            LOG.e(e);
            return false;
        } catch (IllegalAccessException e) {
            LOG.e(e);
            return false;
        }
        // The engine class must implement both ITtsPlay and IPlug.
        IPlug plug = (IPlug) play;
        if (platform.getAPPContext() == null) {
            ttsPlay = null;
            return false;
        }
        plug.setPlatform(platform);
        ttsPlay.setPlayProgressListener(new ITtsPlayProgressListener() {
            // Redraws the highlight when speech passes a page break; unlike markPage, it passes
            // false as the third addTTSMark argument and does not recompute the fractions.
            private void markTts(String posStart, String posEnd) {
                if (layoutCore == null || ttsPlay == null || stopped) {
                    return;
                }
                try {
                    layoutCore.clrTTSMark();
                    layoutCore.addTTSMark(posStart, posEnd, false);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }

            @Override
            public void onSpeakProgress(TTSContent content, float percent) {
                // Handles two things: the one-time redraw for a sentence that crosses pages, then
                // the sleep-timer tick.
                if (content == null) {
                    return;
                }
                // Content pushed by this class always carries a TtsSentencePosition position.
                TtsSentencePosition posInfo = (TtsSentencePosition) content.mPos;
                // 这里需要判断一下是否跨页了
                if (posInfo != null && posInfo.acrossPage && !posInfo.pageBreakMarked) {
                    LOG.E("LOG", "SpeakProgress:" + percent + "," + posInfo.pageBreakFraction + ","
                            + posInfo.nextPageFraction + ",hasAcrossPage" + posInfo.pageBreakMarked);
                    // Once the spoken fraction reaches the on-page share of the sentence, the mark
                    // is redrawn one time. pageBreakMarked stops later progress callbacks for the same
                    // sentence from repeating it.
                    if (percent >= posInfo.pageBreakFraction) {
                        LOG.E("LOG", "goto--------");
                        posInfo.pageBreakMarked = true;
                        final String posStart = posInfo.posStart;
                        final String posEnd = posInfo.posEnd;
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markTts(posStart, posEnd);
                            }
                        });
                    }
                }
				/*实现定时关闭TTS*/
                if (lastTickTime <= 0) {
                    lastTickTime = SystemClock.uptimeMillis();
                    return;
                }
                long timeInterval = SystemClock.uptimeMillis() - lastTickTime;
                // Example: with ticks at 0 s, 40 s and 65 s, the 40 s call returns here. The 65 s
                // call adds 65000 ms, so a 30-minute timer shows 30 - 1 = 29, and the leftover 5 s
                // still counts in later totals.
                if (timeInterval < ONE_MINUTE_MILLIS) {
                    return;
                }
                lastTickTime = SystemClock.uptimeMillis();
                // Without a timer, the tick still posts the check so the two-hour idle prompt
                // keeps working.
                if (exitTimeout > 0) {
                    accumulatedMillis += timeInterval;
                    ttsTimeout = exitTimeout - (int) (accumulatedMillis / ONE_MINUTE_MILLIS);
                }
                // Posted to the main handler so stopping and dialogs happen outside the engine
                // callback.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkTimeoutDialog();
                    }
                });
            }
        });
        ttsPlay.init(new ITtsPlayListener() {
            @Override
            public void onStatusChange(TTSStatus status) {
                // A Pause shows the window only when showTtsMenu is true, and a Play hides it
                // unless a setter raised playByChange. Every status is forwarded and refreshes the
                // notification.
                if (status == TTSStatus.Pause && showTtsMenu) {
                    notifyListenerPause();
                } else if (status == TTSStatus.Play && !playByChange) {
                    notifyListenerUpdate();
                }
                if (ttsListener != null) {
                    ttsListener.onStatusChanged(status);
                }
                updateNotification();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                APP.showToast("error:" + errorCode.name());
            }

            @Override
            public void onNeedMoreContent(final LoadDirction direction, final TTSContent pending) {
                // Runs on the main handler and re-checks stopped there, since the session may end
                // between the request and the run.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutCore == null || ttsPlay == null || stopped) {
                            return;
                        }
                        LoadDirction idirection = direction;
                        // With no pending sentence, reading continues from the core's current
                        // position using next_here.
                        if (pending == null) {
                            idirection = LoadDirction.next_here;
                        }
                        // Example: for pre, the fetch is anchored at the pending sentence's
                        // posStart; for any other direction, it is anchored at its posEnd.
                        String pos = pending == null ? layoutCore.getPosition()
                                : idirection == LoadDirction.pre ? ((TtsSentencePosition) pending.mPos).posStart : ((TtsSentencePosition) pending.mPos).posEnd;
                        JNIPositionContent[] postionContents = layoutCore.getTTSContent(pos,
                                idirection.ordinal(), MAX_CONTENT_COUNT);
                        // No more text in that direction: the engine is cancelled instead of
                        // waiting forever for content.
                        if (postionContents == null || postionContents.length <= 0) {
                            ttsPlay.cancel(true);
                            return;
                        }
                        List<TTSContent> list = new ArrayList<TTSContent>();
                        for (int i = 0; i < postionContents.length; i++) {
                            if (postionContents[i] == null
                                    || TextUtils.isEmpty(postionContents[i].content)) {
                                continue;
                            }
                            LOG.E("MD_DEBUG", "Position:[" + postionContents[i].posStart + "," + postionContents[i].posEnd + "]");
                            TtsSentencePosition posInfo = new TtsSentencePosition(postionContents[i].posStart, postionContents[i].posEnd);
                            list.add(new TTSContent(posInfo, postionContents[i].content));
                        }
                        // A batch that holds only blank sentences is treated the same as no batch.
                        if (list.isEmpty()) {
                            ttsPlay.cancel(true);
                            return;
                        }
                        ttsPlay.pushContent(list);
                    }
                });
            }

            @Override
            public void onContentComplete(TTSContent content) {
            }

            @Override
            public void onContentChange(final TTSContent content) {
                // Highlights each new sentence on the UI thread, skipping a repeat of the last
                // posStart.
                if (content == null || layoutCore == null) {
                    return;
                }
                final TtsSentencePosition posInfo = (TtsSentencePosition) content.mPos;
                final String posContent = content.mContent;
                final String posStart = posInfo.posStart;
                final String posEnd = posInfo.posEnd;
                // A null posStart always counts as new and sets lastContentId back to null.
                if (posStart == null || !posStart.equals(lastContentId)) {
                    lastContentId = posStart;
                } else {
                    return;
                }
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        markPage(posStart, posEnd, posContent, posInfo);
                    }
                });
                // Only sentences that pass the repeat check are counted; for example, counts 20,
                // 40 and 60 trigger the touch.
                contentCount++;
                // On every 20th new sentence, bookHolder.onTouchDown(0, 0) runs on the UI thread.
                if (contentCount % 20 == 0 && bookHolder != null) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            touchDown();
                        }
                    });
                }
            }

            private void touchDown() {
                bookHolder.onTouchDown(0, 0);
            }

            // Asks the core for the index of the last on-page character within this sentence; a
            // tail of 0 or more means the sentence crosses the page end. The fractions for
            // onSpeakProgress are stored, then the highlight is redrawn with true as the third
            // argument.
            private void markPage(final String posStart, final String posEnd, final String posContent, TtsSentencePosition posInfo) {
                if (layoutCore == null || ttsPlay == null || stopped) {
                    return;
                }
                try {
                    int tail = layoutCore.getPageTailCharIndexInPosition(posStart, posEnd);
                    int length = posContent == null ? 0 : posContent.length();
                    // A negative tail or empty text leaves acrossPage as it was.
                    if (tail >= 0 && length > 0) {
                        posInfo.acrossPage = true;
                        // Worked example: a 100-character sentence whose last on-page character is
                        // at index 29 gives pageBreakFraction = 30 / 100 = 0.30 and nextPageFraction = 31 / 100 =
                        // 0.31. onSpeakProgress compares the spoken fraction against pageBreakFraction to
                        // find when speech passes the page break.
                        posInfo.pageBreakFraction = ((float) (tail + 1)) / ((float) length);
                        posInfo.nextPageFraction = ((float) (tail + 2)) / ((float) length);
                        LOG.E("LOG", "Content:" + posContent);
                        LOG.E("LOG", "PageTail:" + posInfo.pageBreakFraction + "," + posInfo.nextPageFraction);
                    }
                    // The old mark is cleared before adding the new one, so only one sentence
                    // stays highlighted.
                    layoutCore.clrTTSMark();
                    layoutCore.addTTSMark(posStart, posEnd, true);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }

            // On success, stores the capability flags and voice arrays that the setters and voice
            // lookups depend on; on failure, exits with a toast. The progress dialog is hidden
            // either way.
            @Override
            public void onInitComplete(boolean success, int flags, String localVoiceIds[], String localVoiceNames[],
                                       final String onlineVoiceIds[], final String onlineVoiceNames[]) {
                if (success) {
                    ttsFlags = flags;
                    TtsManager.this.localVoiceIds = localVoiceIds;
                    TtsManager.this.onlineVoiceIds = onlineVoiceIds;
                    TtsManager.this.localVoiceNames = localVoiceNames;
                    TtsManager.this.onlineVoiceNames = onlineVoiceNames;
                } else {
                    // 播放引擎初始化失败，退出TTS
                    exitTts(BID.TtsExitReason.notRecord);
                    APP.showToast(R.string.tts_tip_init_tts_fail);
                }
                APP.hideProgressDialog();
                // 初始化完成播放
                if (success) {
                    // Start-up is posted and re-checks the engine, because a stop may have cleared
                    // it in between.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (ttsPlay == null) {
                                APP.showToast(R.string.tts_tip_init_tts_fail);
                                APP.hideProgressDialog();
                                return;
                            }
                            if (ttsListener != null) {
                                ttsListener.onStart();
                            }
                            Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
                            int netType = Device.getNetType();
                            String ttsVoice = readConfig.mTTSVoiceL;
                            // A stored voice equal to the sentinel literal is replaced by the
                            // first local voice, and its name is taken from index 0 of the name
                            // array.
                            if (ttsVoice != null && "##_##_##".equals(ttsVoice)
                                    && getLocalVoiceIds() != null && getLocalVoiceIds().length > 0) {
                                ttsVoice = readConfig.mTTSVoiceL = getLocalVoiceIds()[0];
                                readConfig.changeTTSVoiceLocalTo(readConfig.mTTSVoiceL);
                                ttsVoice = readConfig.mTTSNameL = getLocalVoiceNames()[0];
                                readConfig.changeTTSVoiceNameLocalTo(readConfig.mTTSNameL);
                            }
                            // Same replacement for the online voice, using the first online id and
                            // name.
                            ttsVoice = readConfig.mTTSVoiceO;
                            if (ttsVoice != null && "##_##_##".equals(ttsVoice)
                                    && getOnlineVoiceIds() != null && getOnlineVoiceIds().length > 0) {
                                ttsVoice = readConfig.mTTSVoiceO = getOnlineVoiceIds()[0];
                                readConfig.changeTTSVoiceOnlineTo(readConfig.mTTSVoiceO);
                                ttsVoice = readConfig.mTTSNameO = getOnlineVoiceNames()[0];
                                readConfig.changeTTSVoiceNameOnlineTo(readConfig.mTTSNameO);
                            }
                            // Any other playback run by PlayNotificationManager is stopped before
                            // reading starts.
                            PlayNotificationManager.getInstance().stopPlayback();
                            // Online mode with no network (netType -1) starts in offline mode with
                            // the local voice; this branch does not write readConfig.mTTSMode
                            // itself.
                            if (readConfig.mTTSMode == 1
                                    && netType == -1) {
                                if (ttsListener != null) {
                                    ttsListener.onModeChanged(0);
                                }
                                // The core is started and mode, speed, voice and volume 100 are
                                // applied before play(), so the first sentence already uses them.
                                layoutCore.startTTS();
                                setTTSMode(0);
                                setTTSSpeed(readConfig.mTTSSpeed);
                                setTTSVoice(readConfig.mTTSVoiceL);
                                setTTSVolume(100);
                                ttsPlay.play();
                                lastActiveTime = SystemClock.uptimeMillis();
                                try {
                                    // A failure to register the media button is ignored, so
                                    // playback still starts.
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception e) {
                                }
                                audioManager.requestAudioFocus(TtsManager.this,
                                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                showNotification();
                                // If the local voice name is empty, it is filled from the name at
                                // the same index as the matching local id.
                                if (TextUtils.isEmpty(readConfig.mTTSNameL) && getLocalVoiceIds() != null) {
                                    for (int i = 0; i < getLocalVoiceIds().length; i++) {
                                        if (getLocalVoiceIds()[i].equals(readConfig.mTTSVoiceL)) {
                                            readConfig.mTTSNameL = getLocalVoiceNames()[i];
                                            readConfig.changeTTSVoiceNameLocalTo(readConfig.mTTSNameL);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Mode 0 uses the local voice and name; any other mode uses the
                                // online pair.
                                String ttsDefVoice = readConfig.mTTSMode == 0 ? readConfig.mTTSVoiceL
                                        : readConfig.mTTSVoiceO;
                                String ttsDefVoiceName = readConfig.mTTSMode == 0 ? readConfig.mTTSNameL
                                        : readConfig.mTTSNameO;
                                layoutCore.startTTS();
                                setTTSMode(readConfig.mTTSMode);
                                setTTSSpeed(readConfig.mTTSSpeed);
                                setTTSVoice(ttsDefVoice);
                                setTTSVolume(100);
                                ttsPlay.play();
                                lastActiveTime = SystemClock.uptimeMillis();
                                try {
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception e) {
                                }
                                audioManager.requestAudioFocus(TtsManager.this,
                                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                showNotification();
                                // A missing name is filled from the id list of the current mode,
                                // matched by index into the matching name list.
                                if (TextUtils.isEmpty(ttsDefVoiceName)) {
                                    String[] ids = readConfig.mTTSMode == 0 ? getLocalVoiceIds()
                                            : getOnlineVoiceIds();
                                    for (int i = 0; ids != null && i < ids.length; i++) {
                                        if (ids[i].equals(ttsDefVoice)) {
                                            if (readConfig.mTTSMode == 0) {
                                                readConfig.mTTSNameL = getLocalVoiceNames()[i];
                                                readConfig.changeTTSVoiceNameLocalTo(readConfig.mTTSNameL);
                                            } else {
                                                readConfig.mTTSNameO = getOnlineVoiceNames()[i];
                                                readConfig.changeTTSVoiceNameOnlineTo(readConfig.mTTSNameO);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }

        });
        return true;
    }

    /**
     * Stops only while playing, when a timer is set and its remaining minutes have reached 0 or
     * less; a 30-minute timer stops once 30 minutes of ticks accumulate. The remaining time is
     * then reported, even -1 when no timer was ever set.
     */
    private void checkTimeoutDialog() {
        if (isTtsStatus(TTSStatus.Play)) {
            if (exitTimeout > 0 && ttsTimeout <= 0) {
                stopTtsWithFlag(BID.TtsExitReason.timeout, true);
                return;
            }
        }
        if (ttsListener != null) {
            ttsListener.onTimeoutChanged(ttsTimeout);
        }
        // 两个小时提示
        if (isTtsStatus(TTSStatus.Play) && SystemClock.uptimeMillis() - lastActiveTime > TTS_IDLE_TIMEOUT) {
            pauseTts();
            APP.showDialog_custom(getString(R.string.tanks_tip),
                    getString(R.string.tts_dlg_restmind_message), R.array.alert_btn_tip_exit_tts,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int msgId, Object message) {
                            // Button 1 leaves playback paused without stopping.
                            if (msgId == 1) {
                                // 取消
                                return;
                            }
                            // Button 11 resumes and restarts the idle clock; any other button
                            // stops reading.
                            boolean okClicked = (msgId == 11);
                            if (okClicked && ttsPlay != null) {
                                // 继续播放
                                lastActiveTime = SystemClock.uptimeMillis();
                                ttsPlay.resume();
                            } else {
                                stopTtsWithFlag(BID.TtsExitReason.dlg, true);
                            }
                        }
                    }, false, null);
        }
    }

    /**
     * Bit masks reported by the engine in onInitComplete; each setter checks its own bit, and
     * TTS_FLAG_PITCH is the one that gates voice selection.
     */
    public static class TTSFlags {
        public final static int TTS_FLAG_VOLUME = 0x00000001;      // 是否支持音量设置
        public final static int TTS_FLAG_PITCH = 0x00000002;      // 是否支持发音人设置
        public final static int TTS_FLAG_SPEED = 0x00000004;      // 是否支持语速设置
        public final static int TTS_FLAG_MODE = 0x00000008;      // 是否支持在线离线模式设置
        public final static int TTS_FLAG_SUPPLIER = 0x00000010;      // 是否支持发音人厂商切换
    }

    /**
     * 启动TTS插件安装
     */
    private void startTtsPlugin() {
        // The installer receives a one-element array holding the plugin's download path.
        final String[] savePaths = {FileDownloadConfig.getDownloadFullPath("plugin_tts")};
        Plugin.startPlugin(APP.getCurrActivity(), savePaths);
    }

    private String getString(int resId) {
        return APP.getString(resId);
    }

    /**
     * 显示通知栏
     */
    private void showNotification() {
        // Sends the same title, chapter and status as updateNotification, plus the cover path and
        // a cover URL.
        String chapterName = layoutCore.getChapterNameCur();
        String title = bookHolder.getBookItem().mName;
        String coverPath = bookHolder.getBookItem().mCoverPath;
        AbstractBook holder = bookHolder;
        BookItem mBookItem;
        String coverUrl = "";
        if (holder != null && (mBookItem = holder.getBookItem()) != null) {
            // A cover URL is built only for a nonzero book id; otherwise an empty string is sent.
            if (mBookItem.mBookID != 0) {
                coverUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD
                        + mBookItem.mBookID);
            }
        }
        TTSStatus status = TTSStatus.Uninit;
        if (ttsPlay != null) {
            status = ttsPlay.getStatus();
        }
        Intent i = new Intent(context, TTSService.class);
        i.setAction("com.torbedor.ireader.tts.shownotification");
        i.putExtra("title", title);
        i.putExtra("message", chapterName);
        i.putExtra("coverpath", coverPath);
        i.putExtra("coverurl", coverUrl);
        i.putExtra("status", status.ordinal());
        try {
            context.startService(i);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
