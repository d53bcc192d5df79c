/*
 * A single instance owns the voice player, the playlist and the current chapter, and drives
 * playback for a requested chapter. playChapter works out the start position and finds or adds the
 * chapter in the playlist. It then seeks, shows a no-Wi-Fi prompt, or calls loadPlayUrl, which
 * plays from a stored token or starts the fee flow that FeeCallback completes. Player events
 * arrive through mediaListener and go out to the weight-ordered listener set, and completion can
 * move to the next chapter. Playback errors reach handleError, which may request a new token
 * through TokenResponseListener; a failed request comes back as message 412 to DrmMessageHandler.
 */
package com.torbedor.iReader.voice.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.OldPlayTask;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.fee.VoiceFeeManager;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.BookUrlBuilder;
import app.core.DurationReporter;
import app.core.MediaStateListener;
import app.core.PlayConstants;
import app.core.PlaybackListener;
import app.core.PlayerListenerAdapter;
import app.core.StatusListener;
import app.core.StringUtil;
import app.core.VoicePlayer;
import app.core.WeightComparator;

/**
 * 1.管理播放队列，切换播放内容，
 * 2.播放完成自动播放下一个
 * 3.错误重试播放
 */
public class VoicePlayManager implements VoicePlayer {
    /**
     * Match the 0 and -1 returns of playNext and playPrevious; those methods also return -2 for an
     * empty playlist and 1 when there is no neighbouring chapter.
     */
    public static final int PLAY_RESULT_SUCCESS = 0;
    public static final int PLAY_RESULT_NO_CURRENT = -1;
    /**
     * Created when the class loads, so the class must first be touched on the main thread or the
     * constructor throws.
     */
    private static VoicePlayManager sInstance = new VoicePlayManager();
    /**
     * Only setWifiWarningEnabled changes it, and the dialogs here only ever set it to false, after
     * button 11.
     */
    private boolean wifiWarningEnabled = true;

    /**
     * Set only when the DRM dialog shows for status 3; then the dialog's retry button cancels
     * instead of retrying.
     */
    private boolean drmDialogShown;
    /**
     * Keeps playChapter from opening a second no-Wi-Fi dialog; any button press resets it.
     */
    public boolean wifiDialogShown;

    /**
     * Kept in WeightComparator order, which sets the order of every broadcast loop below;
     * addListener gives listeners still at weight 1 a new weight.
     */
    private TreeSet<PlaybackListener> listeners = new TreeSet<PlaybackListener>(new WeightComparator());

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * While true, onPlayerState updates playState but tells no listener; playChapter sets it when
     * switching to another chapter and clears it once loading starts.
     */
    private boolean silentSwitch;
    /**
     * Token type sent with token requests; loadPlayUrl and FeeCallback overwrite it, and
     * handleError puts back "3" when it is empty.
     */
    private String tokenType = "3";
    private String vipCode = "";

    /**
     * Last known quality; getQualityOnError toggles between 0 and 1 starting from it.
     */
    private int quality;
    /**
     * Qualities tried since the last playChapter call, which clears the set.
     */
    private Set<Integer> qualitySet;
    /**
     * Type of the chapter last passed to playChapter; only type 26 enables quality retries in
     * getQualityOnError.
     */
    private int bookType;

    private final int timeout = 2000;

    /**
     * Holds bookId_chapterId_play once a token reply arrives; playChapter clears it, and
     * handleError stops retrying when it equals the current key.
     */
    private String lastPlayKey;// 一般在鉴权后使用
    /**
     * Copy-on-write so broadcasts and posted tasks can read it while entries are added;
     * recordPlayed keeps it at 2000 entries or fewer.
     */
    private CopyOnWriteArrayList<String> playedRecords = new CopyOnWriteArrayList<>();

    private Handler handler;
    public List<ChapterBean> playlist; // 播放器播放列表
    public ChapterBean currentChapter;
    public String bookName;

    public VoiceMediaPlayer player;
    private String extraKey;
    /**
     * Ids of the chapter last chosen by playChapter; they stay set after stop, so cancel calls and
     * token requests still have a target.
     */
    private int currentBookId;
    private int currentChapterId;

    /**
     * The static accessors and setters below let the helper classes and anonymous callbacks read
     * and write private state on a given instance.
     */
    public static int getBookId(VoicePlayManager voicePlayManager) {
        return voicePlayManager.currentBookId;
    }

    public static Handler getHandler(VoicePlayManager voicePlayManager) {
        return voicePlayManager.handler;
    }

    public static int getBookType(VoicePlayManager voicePlayManager) {
        return voicePlayManager.bookType;
    }

    public static String getVipCode(VoicePlayManager voicePlayManager) {
        return voicePlayManager.vipCode;
    }

    public static int getChapterId(VoicePlayManager voicePlayManager) {
        return voicePlayManager.currentChapterId;
    }

    public static boolean isPaused(VoicePlayManager voicePlayManager) {
        return voicePlayManager.paused;
    }

    public static boolean isDrmDialogShown(VoicePlayManager voicePlayManager) {
        return voicePlayManager.drmDialogShown;
    }

    public static String getTokenType(VoicePlayManager voicePlayManager) {
        return voicePlayManager.tokenType;
    }

    public static String setTokenType(VoicePlayManager voicePlayManager, String type) {
        voicePlayManager.tokenType = type;
        return type;
    }

    public static String setVipCode(VoicePlayManager voicePlayManager, String code) {
        voicePlayManager.vipCode = code;
        return code;
    }

    public static boolean setDrmDialogShown(VoicePlayManager voicePlayManager, boolean shown) {
        voicePlayManager.drmDialogShown = shown;
        return shown;
    }

    public static boolean setWifiWarningEnabled(VoicePlayManager voicePlayManager, boolean enabled) {
        voicePlayManager.wifiWarningEnabled = enabled;
        return enabled;
    }

    public static String setLastPlayKey(VoicePlayManager voicePlayManager, String key) {
        voicePlayManager.lastPlayKey = key;
        return key;
    }

    /**
     * Replays the current chapter from its stored position; used after a new token is saved and
     * after the time sync in handleError.
     */
    public static void resumeWithSeek(VoicePlayManager voicePlayManager) {
        voicePlayManager.seekToCurrent();
    }

    public static int setQuality(VoicePlayManager voicePlayManager, int quality) {
        voicePlayManager.quality = quality;
        return quality;
    }

    public static void recordPlayed(VoicePlayManager voicePlayManager, int bookId, int chapterId, int status) {
        voicePlayManager.recordPlayed(bookId, chapterId, status);
    }

    /**
     * Status 1 entries include the account name, so they only count for that user; other statuses
     * use the bare ids. Example: user u, book 12, chapter 5 and status 1 add "u_12_5", while
     * status 2 adds "12_5".
     */
    private void recordPlayed(int bookId, int chapterId, int status) {
        if (status == 1) {
            playedRecords.add(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId);
        } else {
            playedRecords.add(bookId + "_" + chapterId);
        }
        // Caps the list at 2000: the add that reaches 2001 entries drops the oldest one.
        if (playedRecords.size() > 2000) {
            playedRecords.remove(0);
        }
    }

    /**
     * Returns true only when neither the account key nor the bare key is recorded; playChapter
     * sends that case, with no local file, down the network path.
     */
    private boolean hasPlayed(int bookId, int chapterId) {
        return !playedRecords.contains(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId)
                && !playedRecords.contains(bookId + "_" + chapterId);
    }

    /**
     * The static forwarders below give FeeCallback, TokenResponseListener and the anonymous
     * callbacks access to the private state handlers.
     */
    public static void cancelPlayback(VoicePlayManager voicePlayManager, int bookId, int chapterId) {
        voicePlayManager.cancelPlayback(bookId, chapterId);
    }

    public static void onPlayCancelled(VoicePlayManager voicePlayManager, int bookId, int chapterId) {
        voicePlayManager.onPlayCancelledState(bookId, chapterId);
    }

    public static void onBufferingState(VoicePlayManager voicePlayManager, int state) {
        voicePlayManager.onPlayerState(state);
    }

    public static void onPlayError(VoicePlayManager voicePlayManager, int bookId, int chapterId, Exception exc) {
        voicePlayManager.onMediaError(bookId, chapterId, exc);
    }

    public static void startPlayFlow(VoicePlayManager voicePlayManager, ChapterBean chapterBean, float percent, int reason) {
        voicePlayManager.startFeeFlow(chapterBean, percent, reason);
    }

    public static void loadAndPlay(VoicePlayManager voicePlayManager, ChapterBean chapterBean, float percent, int reason) {
        voicePlayManager.loadPlayUrl(chapterBean, percent, reason);
    }

    public static TreeSet getListeners(VoicePlayManager voicePlayManager) {
        return voicePlayManager.listeners;
    }

    /**
     * After an account change, the work is posted to the main handler: playback stops and each
     * playlist chapter's URL and token are cleared, so the chapter objects no longer hold them.
     * Both callbacks return false.
     */
    private final IAccountChangeCallback accountListener = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            getHandler(VoicePlayManager.this).post(new Runnable() {
                @Override
                public void run() {
                    stop();
                    if (playlist != null) {
                        for (ChapterBean chapter : playlist) {
                            chapter.mMediaUrl = null;
                            chapter.mToken = null;
                        }
                    }
                }
            });
            return false;
        }
    };

    /**
     * Throws IllegalMonitorStateException off the main thread. mediaListener and clockListener are
     * field initializers, so they are already set here even though they are declared below.
     */
    private VoicePlayManager() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke methods in main thread");
        }
        handler = new Handler(Looper.getMainLooper(), new DrmMessageHandler());
        player = new VoiceMediaPlayer(mediaListener);
        // 添加缓存播放进度监听
        listeners.add(new ChapterSaveListener());
        // 添加播放通知栏监听
        listeners.add(new PlayNotificationListener());
        //定时停止回调
        VoiceTimerManager.getInstance().addListener(clockListener);
        Account.getInstance().addAccountChangeListener(accountListener);
    }

    private MediaStateListener mediaListener = new MediaStateListener() {
        @Override
        public void onPositionChanged(int progress, int position, int duration) {
            // In mode 1, progress is recomputed from the position over the chapter's stored
            // duration, which also replaces the player's duration: position 30 with mDuration 600
            // gives 30*100/600 = 5.
            int bufferingProgress = progress;
            if (player.getPlayMode() == 1
                    && currentChapter != null
                    && currentChapter.mDuration != 0) {
                bufferingProgress = position * 100 / currentChapter.mDuration;
                duration = currentChapter.mDuration;
            }

            currentChapter.mPosition = position;
            currentChapter.mDuration = duration;
            // This percent is the restart point used by retryPlayIfPaid and the mode 1 paths; a
            // duration of 0 makes it NaN or infinite.
            currentChapter.percent = position * 1.0f / duration;
            for (PlaybackListener listener : listeners) {
                listener.onPlayPositionChanged(currentChapter, bufferingProgress);
            }
        }

        @Override
        public void onBufferingUpdate(int percent) {
            currentChapter.mBufferingProgress = percent;
            for (PlaybackListener listener : listeners) {
                listener.onBufferingProgressChanged(currentChapter, percent);
            }
        }

        @Override
        public void onPrepared(int duration) {
            PlayConstants.log("onParepared");
            // Mode 0 stores the player's duration; mode 1 keeps the chapter's stored full duration
            // and reports that instead.
            if (player.getPlayMode() == 0) {
                currentChapter.mDuration = duration;
            } else if (player.getPlayMode() == 1) {
                duration = currentChapter.mDuration;
            }
            for (PlaybackListener listener : listeners) {
                listener.onMediaParepared(currentChapter, duration);
            }
        }

        @Override
        public void onStateChanged(int state) {
            onBufferingState(VoicePlayManager.this, state);
        }

        // The completion check is taken before listeners run, from the last reported position.
        @Override
        public void onCompletion() {
            boolean isCompetion = false;
            // Per the check below, duration 300000 and position 299500 differ by 500 < 1000, so
            // mode 0 moves to the next chapter; an earlier stop ends the service instead.
            if (currentChapter != null) {

                //当前播放位置和总时长比较，最后1秒播放完成加载下一个
                isCompetion = currentChapter.mDuration - currentChapter.mPosition < 1000;
            }

            for (PlaybackListener listener : listeners) {
                listener.onCompletion(currentChapter);
            }
            // State 0 goes through the same path as a player state change, so listeners see it
            // before the next step is chosen.
            onStateChanged(0);
            // Mode 1 plays the guide asset, moves the chapter to the preview end, starts the fee
            // flow with reason 8 from there, and marks the chapter cancelled.
            if (player.getPlayMode() == 1) {
                player.playFromAsset("asset://voice_guide", false);
                if (currentChapter != null) {
                    // Preview end as a fraction: preAudioDuration 120 of mDuration 600 gives 0.2.
                    currentChapter.percent = currentChapter.preAudioDuration
                            * 1.0f / currentChapter.mDuration;
                    startPlayFlow(VoicePlayManager.this, currentChapter, currentChapter.percent, 8);
                    onPositionChanged((int) (currentChapter.percent * 100), currentChapter.preAudioDuration,
                            currentChapter.mDuration);
                    onPlayCancelled(VoicePlayManager.this, currentChapter.mBookId, currentChapter.mChapterId);
                }
            } else if (player.getPlayMode() == 0) {
                // Mode 0 goes on to the next playlist entry only when the end was reached; every
                // other case stops the service.
                ChapterBean next = getNextChapter(currentChapter.mChapterId);
                if (next != null && isCompetion) {
                    play(next.mBookId, next.mChapterId, next.mType);
                    ChapterSaveListener.recordChapter(next);
                } else {
                    stopVoiceService();
                }
            } else {
                stopVoiceService();
            }
        }

        @Override
        public void onError(Exception e) {
            onPlayError(VoicePlayManager.this, currentChapter.mBookId, currentChapter.mChapterId, e);
        }
    };

    /**
     * 启动计费流程
     *
     * @param chapter    计费对象
     * @param percent    播放进度
     * @param handleCode 上报状态码
     */

    private void startFeeFlow(final ChapterBean chapter, final float percent, final int handleCode) {
        // The loading notice is posted to the application, while the fee request is queued right
        // away with a FeeCallback carrying the chapter, percent and reason; mNextId, filled in by
        // findChapterInPlaylist, goes along with it.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                notifyFeeLoading(chapter);
            }
        });

        FeeCallback feeCallback = new FeeCallback(VoicePlayManager.this, chapter, handleCode, percent);
        VoiceFeeManager.getInstance().enqueueChapter(chapter.mType, chapter.mBookId, chapter.mChapterId, "play",
                handleCode, chapter.mNextId, feeCallback);
    }

    /**
     * The current chapter object is returned when the ids match, before any scan, so its state is
     * reused. A scan hit also copies the next entry's id into mNextId for the fee request. The
     * result is null when there is no playlist or no match.
     */
    private ChapterBean findChapterInPlaylist(int bookId, int chapterId) {
        if (playlist == null) {
            return null;
        }

        if (currentChapter != null
                && bookId == currentChapter.mBookId
                && chapterId == currentChapter.mChapterId) {
            return currentChapter;
        }

        for (int i = 0; i < playlist.size(); i++) {
            ChapterBean chapter = playlist.get(i);
            if (bookId == chapter.mBookId && chapterId == chapter.mChapterId) {
                // 记录下一章id
                if (i + 1 < playlist.size()) {
                    ChapterBean temp = playlist.get(i + 1);
                    chapter.mNextId = temp.mChapterId;
                }

                return chapter;
            }
        }

        return null;

    }

    /**
     * Chooses the quality for a token retry. Books of any type other than 26 get 0. With no error
     * it flips between 0 and 1 and records the choice. With an error it reads the quality from the
     * downloaded file's AAC info and keeps the current quality when the file is missing or
     * unreadable. A negative result stops the retry.
     */
    private int getQualityOnError(ZLError zlError) {
        if (26 != bookType) {
            return 0;
        }

        // 无错误信息时切换音质重试
        if (zlError == null) {
            if (qualitySet.size() > 2) {
                return -1;
            }
            int temp = quality == 0 ? 1 : 0;
            qualitySet.add(temp);
            return temp;
        } else {
            // 从本地文件读取音质
            String path = currentChapter.mFilePath;
            if (!FILE.isExist(path)) {
                return quality;
            }

            // getAacInfo fills the 10240-byte buffer and returns a length; only that many bytes
            // are parsed as JSON. A negative length throws, is caught and logged, and the current
            // quality is kept.
            byte[] temp = new byte[10240];
            try {
                int count = aac.getAacInfo(path, temp, temp.length);
                byte[] content = new byte[count];
                System.arraycopy(temp, 0, content, 0, count);
                JSONObject jsonObject = new JSONObject(new String(content));
                return jsonObject.optInt("quality");
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return quality;
    }

    /**
     * Replays from the stored position, file first and then URL, and does nothing without a token.
     * Position 150 of 600 gives 150*100/600*0.01 = 0.25.
     */
    private void seekToCurrent() {
        ChapterBean chapter = currentChapter;
        float percent = chapter.mPosition * 100.0f / chapter.mDuration * 0.01f;
        if (!StringUtil.isNullOrEmpty(chapter.mToken)) {
            if (FILE.isExist(currentChapter.mFilePath)) {
                player.play(currentChapter.mFilePath, currentChapter.mToken, percent);
            } else if (!StringUtil.isEmpty(currentChapter.mMediaUrl)) {
                player.play(currentChapter.mMediaUrl, currentChapter.mToken, percent);
            }
        }
    }

    /**
     * 已保存的最近播放章节，同 {@link #findLastPlayedChapter(int)}
     */
    public ChapterBean getSavedChapter(int bookId) {
        // Same lookup and side effects as findLastPlayedChapter.
        return findLastPlayedChapter(bookId);
    }

    /**
     * 查询最近播放的章节和播放进度
     */
    public ChapterBean findLastPlayedChapter(int bookId) {
        // Looks for the resume point in three places: the live current chapter, then a legacy
        // record, then the saved play record JSON. The legacy record is the book's read position
        // for type 26 and otherwise the old play task file. Legacy data is used up on first read.
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return currentChapter;
        }

        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
        ChapterBean chapterBean = null;
        if (bookItem != null) {
            try {
                if (bookItem.mType == 26) {
                    // 从书籍的阅读位置取
                    String readPostion = bookItem.mReadPosition;
                    if (!StringUtil.isEmpty(readPostion) && readPostion.contains("_")) {
                        // Read position format is chapterId_position_duration: "5_1200_3000" gives
                        // chapter 5 at 1200 of 3000; a malformed value throws and is only logged.
                        String[] array = readPostion.split("_");
                        chapterBean = new ChapterBean();
                        chapterBean.mBookId = bookItem.mBookID;
                        chapterBean.mBookName = bookItem.mName;
                        chapterBean.mChapterId = Integer.parseInt(array[0]);
                        chapterBean.mPosition = Integer.parseInt(array[1]);
                        chapterBean.mDuration = Integer.parseInt(array[2]);
                        chapterBean.mType = bookItem.mType;

                        // 更新bookItem数据 把“_” 全部替换成“#”
                        bookItem.mReadPosition = bookItem.mReadPosition.replace("_", "#");
                        // The separators were rewritten to "#" just above, so the contains("_")
                        // check fails on later reads and the value is not migrated twice.
                        DBAdapter.getInstance().updateBook(bookItem);
                    }
                } else {
                    // 从 book id + 文件取
                    String timeJson = FILE.read(VoiceDownloadManager.getInstance().getPaths(bookItem.mType)
                            .getOldPlayTaskPath(bookId));
                    // fastjson returns null for a missing or empty file text, so no chapter is
                    // built.
                    OldPlayTask oldPlayTask = JSON.parseObject(timeJson, OldPlayTask.class);
                    if (oldPlayTask != null) {
                        chapterBean = new ChapterBean();
                        chapterBean.mBookId = oldPlayTask.bookId;
                        chapterBean.mChapterId = oldPlayTask.chapterId;
                        chapterBean.mDuration = oldPlayTask.duration;
                        chapterBean.mPosition = oldPlayTask.position;
                        chapterBean.mBookName = oldPlayTask.bookName;
                        chapterBean.mChapterName = oldPlayTask.chapterName;
                        chapterBean.mType = bookItem.mType;
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                // Deleted whenever the book exists, whether the record parsed or not.
                FILE.delete(VoiceDownloadManager.getInstance().getPaths(bookItem.mType).getOldPlayTaskPath(bookId));
            }
        }

        // No legacy record: falls back to the play record file, and a read or parse error returns
        // null.
        if (chapterBean == null) {
            if (bookItem == null) {
                return chapterBean;
            }

            try {
                String json = FILE.read(VoiceDownloadManager.getInstance().getPaths(bookItem.mType)
                        .getPlayRecordPath("" + bookId));
                return JSON.parseObject(json, ChapterBean.class);
            } catch (Exception e) {
                LOG.e(e);
            }
        } else {
            try {
                // 初始化章节历史
                ChapterSaveListener.recordChapter(chapterBean);
                return chapterBean;
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return chapterBean;
    }

    /**
     * 获取播放列表中指定章节的下一章
     */
    public ChapterBean getNextChapter(int chapterId) {
        // Matches by chapter id only and returns the entry right after the first match; null when
        // that entry is last, the id is absent, or there is no playlist.
        if (playlist == null) {
            return null;
        }

        boolean found = false;
        for (ChapterBean chapter : playlist) {
            if (found) {
                return chapter;
            }

            if(chapter.mChapterId == chapterId){
                found = true;
            }
        }

        return null;
    }

    /**
     * Returns the entry just before the current chapter's id, or null when it is first; if the id
     * is absent, the last entry is returned.
     */
    public ChapterBean getPreTasker() {
        if (playlist == null || currentChapter == null) {
            return null;
        }

        ChapterBean preTasker = null;
        int playingId = currentChapter.mChapterId;

        for (ChapterBean tasker : playlist) {
            if (tasker.mChapterId == playingId) {
                break;
            }
            preTasker = tasker;
        }
        return preTasker;
    }

    /**
     * Books other than the current one always report state 0.
     */
    public int getPlayStateForBook(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return playState;
        } else {
            return 0;
        }
    }

    public int getPlayStateForChapter(int bookId, int chapterId) {
        if (currentChapter != null
                && currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId) {
            return playState;
        } else {
            return 0;
        }
    }

    /**
     * 判断某个章节是否正在播放
     */
    public boolean isPlayingChapter(int bookId, int chapterId) {
        // True only for the current chapter while the manager's state is 3.
        if (currentChapter == null) {
            return false;
        }

        return currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId
                && getPlayState() == 3;
    }

    /**
     * Restarts the fee flow with reason 9 from the current percent, for the current book, unless
     * the player is in mode 0.
     */
    public void retryPlayIfPaid(int bookId) {
        if (currentChapter == null) {
            return;
        }

        if (bookId == currentChapter.mBookId
                && player.getPlayMode() != 0) {
            startFeeFlow(currentChapter, currentChapter.percent, 9);
        }
    }

    public void setPlaylist(List playlist, String bookName) {
        this.playlist = playlist;
        this.bookName = bookName;
    }

    private float speed = 1.0f;


    /**
     * 当前播放状态
     */
    private int playState;
    /**
     * Checked by FeeCallback: while set, a successful fee result cancels instead of starting
     * playback; playChapter clears it.
     */
    private boolean paused;

    /**
     * 停止当前播放，关闭播放服务
     */
    @Override
    public void stop() {
        // paused is set first so a fee result that arrives later cancels. With no chapter, or
        // state 0 for the current book, listeners are only told to cancel; otherwise the player
        // stops. The service stops in both cases.
        paused = true;
        if (currentChapter == null || getPlayStateForBook(currentBookId) == 0) {
            cancelPlayback(currentBookId, currentChapterId);
        } else {
            player.stop();
        }
        stopVoiceService();
    }

    /**
     * 暂停播放 并释放唤醒锁
     */
    @Override
    public void pause() {
        // Same paused rule as stop, but the player pauses and the service keeps running, releasing
        // only its lock.
        paused = true;
        if (currentChapter == null) {
            cancelPlayback(currentBookId, currentChapterId);
        } else {
            player.pause();
        }
        releaseLock();
    }

    /**
     * percent -1 tells playChapter to work out the start point from the last saved position.
     */
    @Override
    public void play(int bookId, int chapterId, int type) {
        ChapterBean bean = new ChapterBean();
        bean.mBookId = bookId;
        bean.mChapterId = chapterId;
        bean.mType = type;
        bean.percent = -1;
        playChapter(bean);
    }

    /**
     * 播放或者快进
     *
     * @param chapter
     */
    public void playOrSeek(ChapterBean chapter) {
        // Once any chapter is current, this only seeks by seekBy and ignores which chapter was
        // passed.
        if (currentChapter == null) {
            playChapter(chapter);
        } else {
            player.seekRelative(chapter.seekBy);
        }
    }

    /**
     * Sets state 0, then sends each listener a cancel and, when a chapter is current, the new
     * state.
     */
    private synchronized void cancelPlayback(int bookId, int chapterId) {
        playState = 0;
        for (PlaybackListener listener : listeners) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    /**
     * Mode 2 fixes playState at 4, but listeners still receive the raw state. A DurationReporter
     * is registered on the first call. While silentSwitch is set, listeners hear nothing.
     */
    private synchronized void onPlayerState(int state) {
        if (player.getPlayMode() == 2) {
            playState = 4;
        } else {
            playState = state;
        }
        if (APP.mTingDurationCallBack == null) {
            APP.mTingDurationCallBack = new DurationReporter();
            addListener(APP.mTingDurationCallBack);
        }
        if (!silentSwitch) {
            for (PlaybackListener listener : listeners) {
                listener.onPlayerStateChanged(currentChapter, bookName, state);
            }
        }
    }

    /**
     * Same broadcast as cancelPlayback, but with state 4; the mode 1 completion path uses it after
     * starting the preview fee flow.
     */
    private synchronized void onPlayCancelledState(int bookId, int chapterId) {
        playState = 4;
        for (PlaybackListener listener : listeners) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    /**
     * A DrmException with error details first goes to handleError; if that starts a retry,
     * listeners and the service are left alone. Otherwise each listener gets the error and the
     * service stops. playState is 0 either way.
     */
    private synchronized void onMediaError(int bookId, int chapterId, Exception e) {
        playState = 0;
        if (e instanceof DrmException) {
            DrmException e1 = (DrmException) e;
            if (e1.getError() != null) {
                if (handleError(e1.getError().mZLError)) {
                    return;
                }
            }
        }

        for (PlaybackListener listener : listeners) {
            listener.onMediaError(bookId, chapterId, e);
        }

        stopVoiceService();
    }

    /**
     * Sets state 5; listeners get task through loadFeeTasker but get currentChapter in the state
     * change, which can be a different chapter.
     */
    public synchronized void notifyFeeLoading(ChapterBean task) {
        PlayConstants.log("onLoadFeeTasker");
        playState = 5;
        for (PlaybackListener listener : listeners) {
            listener.loadFeeTasker(task);
            if (player != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    public synchronized void notifyFeeLoadFinish(ChapterBean task) {
        PlayConstants.log("onLoadFeeTaskerFinish");
        for (PlaybackListener listener : listeners) {
            listener.loadFeeTaskerFinish(task);
        }
    }

    /**
     * Registers this chapter as the fee manager's playing key; when it equals the current chapter,
     * that chapter's position and duration are copied over before listeners are told.
     */
    private synchronized void onTaskerLoadFinish(ChapterBean tasker) {
        VoiceFeeManager.getInstance().setPlayingKey(tasker.mBookId, tasker.mChapterId);
        if (currentChapter != null && currentChapter.equals(tasker)) {
            tasker.mPosition = currentChapter.mPosition;
            tasker.mDuration = currentChapter.mDuration;
        }
        for (PlaybackListener listener : listeners) {
            listener.loadPlayTaskerFinish(tasker, bookName);
        }
    }

    /**
     * 定时结束时暂停播放
     */
    private VoiceTimerManager.SleepTimerListener clockListener = new VoiceTimerManager.SleepTimerListener() {

        @Override
        public void clockTimerFinish() {
            // Pauses only if the player is playing when the sleep timer ends; remaining-time ticks
            // do nothing.
            if (player.isPlaying()) {
                pause();
                APP.showToast("定时结束，关闭语音朗读");
            }
        }

        @Override
        public void clockTimer(long remain) {
        }
    };

    /**
     * 播放任务
     *
     * @param chapter 目标章节
     */
    public void playChapter(ChapterBean chapter) {
        // Each play request runs through these steps in order: resolve the start percent, stop a
        // different chapter, find or add the playlist entry, make it current, then seek, go down
        // the network path, or load. Requests made while the login or fee screen is in front are
        // dropped before the service starts.
        Activity activity = APP.getCurrActivity();

        if (activity != null && (activity.getClass() == LoginActivity.class || activity.getClass() == ActivityFee.class)) {
            return;
        }

        startVoiceService(APP.getAppContext());

        if (playlist == null) {
            playlist = new ArrayList<>();
        }

        if (qualitySet == null) {
            qualitySet = new HashSet<>();
        }
        // Quality retries start fresh for every play request.
        qualitySet.clear();
        bookType = chapter.mType;
        // 初始化进度
        if (chapter.percent == -1) {
            // 当前正在播放的为请求章节
            if (isCurrentChapter(chapter.mBookId, chapter.mChapterId)
                    && player.getPlayerState() == 3) {
                return;
            }

            chapter.percent = 0;

            // 当前播放章节的上次位置，前进，后退操作是从上次位置处理的
            ChapterBean lastChapter = findLastPlayedChapter(chapter.mBookId);
            if (lastChapter != null
                    && lastChapter.mChapterId == chapter.mChapterId) {
                // Starts from the saved position plus seekBy: position 1200 plus seekBy 300 of
                // duration 3000 gives (1500*100/3000)*0.01 = 0.5.
                chapter.percent = ((lastChapter.mPosition + chapter.seekBy) * 100.0f
                        / lastChapter.mDuration) * 0.01f;
            }

            // Past the end, a seek lands at the end, while a plain replay restarts at 0.
            if (chapter.percent >= 1.0f) {
                chapter.percent = chapter.seekBy != 0 ? 1.0f : 0.0f;
            }
        }

        // True when a different chapter is requested, which mutes state broadcasts until the load
        // path clears it.
        silentSwitch = !isCurrentChapter(chapter.mBookId, chapter.mChapterId);
        // 切换章节时停止当前播放
        boolean stopBeforeLoad =
                (player.getPlayerState() == 4
                        || player.getPlayerState() == 3
                        || player.getPlayerState() == 1)
                        && silentSwitch;
        // Only a player in state 1, 3 or 4 is stopped, and only when the chapter changes.
        if (stopBeforeLoad) {
            player.stop();
        }

        // Without a stop, the player is paused before loading unless it is in mode 2.
        boolean pauseBeforerLoad = !stopBeforeLoad && player.getPlayMode() != 2;

        // 查询播放列表
        ChapterBean curTasker = findChapterInPlaylist(chapter.mBookId, chapter.mChapterId);
        // Unknown chapters are appended; a known entry keeps its object, token and URL but takes
        // the new percent and flags.
        if (curTasker == null) {
            playlist.add(chapter);
            curTasker = chapter;
        } else {
            curTasker.percent = chapter.percent;
            curTasker.checkNet = chapter.checkNet;
            curTasker.playFree = chapter.playFree;
        }

        // The file path is recomputed on every request from type, book and chapter.
        curTasker.mFilePath = VoiceDownloadManager.getInstance().getPaths(curTasker.mType)
                .getChapterFilePath("" + curTasker.mBookId, curTasker.mChapterId);

        if (!TextUtils.isEmpty(chapter.mBookName)) {
            bookName = chapter.mBookName;
        }

        paused = false;
        currentBookId = curTasker.mBookId;
        currentChapterId = curTasker.mChapterId;
        currentChapter = curTasker;

        // 根据进度重置位置
        curTasker.mPosition = (int) (curTasker.mDuration * curTasker.percent);
        // The position was just derived from percent: duration 3000 and percent 0.5 give 1500, and
        // an unknown duration 0 gives 0.
        onTaskerLoadFinish(curTasker);
        // Clearing the key lets handleError request a new token once for this play.
        lastPlayKey = null;
        int prePlayState = player.getPlayerState();
        float percent = curTasker.percent;
        // Mode 1 rescales to the preview length, as FeeCallback does: 0.1 of 600 over 120 gives
        // 0.5.
        if (player.getPlayMode() == 1 && curTasker.preAudioDuration != 0) {
            percent = percent * curTasker.mDuration / curTasker.preAudioDuration;
        }

        // 同一章节正在播放或暂停时只跳转进度
        if (isCurrentChapter(curTasker.mBookId, curTasker.mChapterId)
                && percent <= 1.0f
                && (prePlayState == 3 || prePlayState == 4)) {
            // Reached only for the same chapter in player state 3 or 4 with a percent of at most
            // 1; anything else reloads.
            player.seekToPosition(percent);
        } else if (!FILE.isExist(curTasker.mFilePath) && hasPlayed(curTasker.mBookId, curTasker.mChapterId)) {
            // Net type -1, or a preview already played past its length outside mode 2, stops the
            // player; the steps below still run.
            if (Device.getNetType() == -1) {
                player.stop();
            } else if (currentChapter.isPreview &&
                    currentChapter.preAudioDuration > 0
                    && currentChapter.percent * currentChapter.mDuration >= currentChapter.preAudioDuration
                    && player.getPlayMode() != 2) {
                player.stop();
            }
            player.detachListeners();
            silentSwitch = false;
            // 添加无wifi提示
            if (wifiWarningEnabled && Device.getNetType() != -1 && Device.getNetType() != 3) {
                // Prompts only when the warning is on and the net type is neither -1 nor 3. Button
                // 11 turns warnings off and starts the fee flow with reason 7; any other button
                // cancels the current chapter.
                if (!wifiDialogShown) {
                    APP.showDialog(APP.getString(R.string.play_tip),
                            APP.getString(R.string.no_wifi_tip), new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int which, Object obj) {
                                    wifiDialogShown = false;
                                    if (which == 1) {
                                        cancelPlayback(currentChapter.mBookId, currentChapter.mChapterId);
                                    } else if (which == 11) {
                                        setWifiWarningEnabled(VoicePlayManager.this, false);
                                        startPlayFlow(VoicePlayManager.this, currentChapter, currentChapter.percent, 7);
                                    } else {
                                        cancelPlayback(currentChapter.mBookId, currentChapter.mChapterId);
                                    }
                                }
                            }, null);
                    wifiDialogShown = true;
                }
            } else {
                startFeeFlow(curTasker, curTasker.percent, 7);
            }
        } else {
            if (pauseBeforerLoad) {
                player.pause();
            }
            silentSwitch = false;
            // Reason 2 for free play and 1 otherwise; checkNet decides whether the Wi-Fi check
            // runs first.
            int reqType = curTasker.playFree ? 2 : 1;
            if (curTasker.checkNet) {
                checkWifiThenPlay(currentChapter, curTasker.percent, reqType);
            } else {
                loadPlayUrl(currentChapter, curTasker.percent, reqType);
            }
        }
    }

    /**
     * 有可用token时直接播放，否则启动计费
     */
    private void loadPlayUrl(final ChapterBean chapter, float percent, int reason) {
        // A stored asset supplies token type, VIP code and quality, and fills the chapter's token
        // and URL only where they are empty. With a token, a local file plays first, then the URL.
        // With no token, or a token but no source, the fee flow starts with the given reason. The
        // loading notice is sent in every case.
        AlbumAssetBean album = VoiceDownloadManager.getInstance().getOperations(chapter.mType)
                .queryAsset(chapter.mBookId, chapter.mChapterId);
        notifyFeeLoading(chapter);
        if (album != null) {
            tokenType = album.mTokenType;
            vipCode = album.mVipCode;
            quality = album.mQuality;
            if (StringUtil.isNullOrEmpty(chapter.mToken)) {
                chapter.mToken = album.mToken;
            }

            if (StringUtil.isEmpty(chapter.mMediaUrl)) {
                chapter.mMediaUrl = album.mUrl;
            }
        }

        if (!StringUtil.isNullOrEmpty(chapter.mToken)) {
            if (FILE.isExist(chapter.mFilePath)) {
                player.play(chapter.mFilePath, chapter.mToken, percent);
                return;
            } else if (!StringUtil.isEmpty(chapter.mMediaUrl)) {
                player.play(chapter.mMediaUrl, chapter.mToken, percent);
                return;
            }
        }

        startFeeFlow(chapter, percent, reason);
    }

    /**
     * 未下载且非wifi时先提示，再播放
     */
    private void checkWifiThenPlay(final ChapterBean chapter, final float percent, final int reason) {
        // Prompts only when the chapter file is missing, the warning is on, and the net type is
        // neither -1 nor 3. Button 11 turns warnings off and loads; any other button cancels. This
        // prompt does not use the wifiDialogShown guard.
        int bookId = chapter.mBookId;
        int chapterId = chapter.mChapterId;
        String filePath = VoiceDownloadManager.getInstance().getPaths(chapter.mType)
                .getChapterFilePath("" + bookId, chapterId);
        if (!FILE.isExist(filePath)
                && wifiWarningEnabled && Device.getNetType() != -1 && Device.getNetType() != 3) {
            APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tip),
                    new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int which, Object obj) {
                            if (which == 1) {
                                cancelPlayback(chapter.mBookId, chapter.mChapterId);
                            } else if (which == 11) {
                                setWifiWarningEnabled(VoicePlayManager.this, false);
                                loadPlayUrl(chapter, percent, reason);
                            } else {
                                cancelPlayback(chapter.mBookId, chapter.mChapterId);
                            }
                        }
                    }, null);
        } else {
            loadPlayUrl(chapter, percent, reason);
        }
    }

    /**
     * 处理播放错误：
     * <p>1.当前章节已重新获取过token仍失败时，上报并删除缓存文件</p>
     * <p>2.错误码406时校准时间后重新播放</p>
     * <p>3.其余情况重新请求token</p>
     *
     * @param error 错误信息
     * @return true 表示已发起重试
     */

    public boolean handleError(ZLError error) {
        // Key format bookId_chapterId_play, for example "12_5_play"; TokenResponseListener stores
        // the same value as lastPlayKey when its reply arrives.
        String playKey = currentBookId + "_" + currentChapterId + "_play";
        boolean play = lastPlayKey != null && lastPlayKey.equals(playKey);

        // A token was already fetched for this chapter and play still failed: it reports the
        // failure, deletes the resource file and returns false so onMediaError notifies listeners.
        if (play) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("book_id", String.valueOf(currentBookId));
            params.put("chapter_id", String.valueOf(currentChapterId));
            params.put("res_type", "bookClub");
            if (error != null) {
                params.put("scene_reason_code", String.valueOf(error.code));
                params.put("error_msg", error.toString());
            }

            params.put("scene_reason", String.valueOf(3));
            ReportManager.report(ReportType.OPEN_BOOK, params);
            // 删除
            FILE.delete(VoiceDownloadManager.getInstance().getPaths(bookType)
                    .getResourcePath("" + currentBookId, currentChapterId));
            return false;
        }
        // The timestamp request is asynchronous, so true is returned at once. On success the
        // native clocks are set and playback replays from the stored position through the handler;
        // on error only the phone time is set.
        if (error != null && error.code == 406) {
            DRMHelper drmHelper = new DRMHelper();
            drmHelper.setDRMTimeStampListener(new StatusListener() {
                @Override
                public void onStatus(String time) {
                    core.setMemTime(time);
                    aac.setMemTime(time);
                    getHandler(VoicePlayManager.this).post(new Runnable() {
                        @Override
                        public void run() {
                            resumeWithSeek(VoicePlayManager.this);
                        }
                    });
                }

                @Override
                public void onError(String errorInfo) {
                    aac.setPhoneCurtTime(System.currentTimeMillis() / 1000);
                }
            });
            drmHelper.getTimeStamp();
        } else {
            // A negative quality ends the retry, and onMediaError then reports the error.
            int newQuality = getQualityOnError(error);
            if (newQuality < 0) {
                return false;
            }
            CacheHttpClient clientTask = new CacheHttpClient();
            clientTask.setOnHttpEventListener(new TokenResponseListener(this, playKey, newQuality));

            if (StringUtil.isEmpty(tokenType)) {
                tokenType = "3";
            }

            // The URL carries the ids, token type, optional VIP code and plugin version; the
            // posted body comes from BookUrlBuilder with the retry quality.
            StringBuilder builder = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
            builder.append("&reqType=").append(currentChapter.mType);
            builder.append("&id=").append(currentBookId);
            builder.append("&programId=").append(currentChapterId);
            builder.append("&fromType=").append("single");
            builder.append("&onlyToken=").append(1);
            builder.append("&type=").append(tokenType);
            if (!StringUtil.isNullOrEmpty(vipCode)) {
                builder.append("&vipCode=").append(vipCode);

            }

            builder.append("&plug=").append(PluginManager.getBookStoreVersion());

            byte[] postData = BookUrlBuilder.buildSingleUrl(currentChapter.mType, currentBookId, currentChapterId, newQuality)
                    .getBytes();
            clientTask.postBytes(builder.toString(), postData);
            return true;
        }

        return true;
    }

    /**
     * 停止电台服务
     */
    public synchronized void stopVoiceService() {
        // Service actions are sent through startService with an action string; any Throwable is
        // logged and swallowed, so callers always continue.
        try {
            Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.stopforground");// 设置动作为停止前台服务
            APP.getAppContext().startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public synchronized void removeListener(PlayerListenerAdapter listener) {
        listeners.remove(listener);
    }

    /**
     * 释放锁定
     */
    public synchronized void releaseLock() {
        try {
            Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.releaselock");// 设置动作为释放锁定
            APP.getAppContext().startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 开启播放电台服务
     *
     * @param context :上下文
     */
    public synchronized void startVoiceService(Context context) {
        try {
            Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.startforground");// 设置动作为开启前台服务
            APP.getAppContext().startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Weight 1 is replaced by WeightComparator.getNextWeight() before insertion, which fixes the
     * listener's place in broadcast order.
     */
    public synchronized void addListener(PlayerListenerAdapter listener) {
        if (listener.getWeight() == 1) {
            listener.setWeight(WeightComparator.getNextWeight());
        }
        listeners.add(listener);
    }

    public static VoicePlayManager getInstance() {
        return sInstance;
    }

    /**
     * Runs on the main-looper handler; it handles only what 412 and returns false for other
     * messages.
     */
    public class DrmMessageHandler implements Handler.Callback {
        private DrmMessageHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 412) {
                ChapterBean tasker = currentChapter;
                // Resume point as a fraction: 1500 of 3000 gives 0.5; a duration of 0 gives NaN or
                // infinity.
                final float pastPercent = tasker.mPosition * 100f / tasker.mDuration * 0.01f;

                // 包月用户直接重新计费播放
                if (AutoOrderFeeManager.isAutoOrder(getBookId(VoicePlayManager.this))) {
                    startPlayFlow(VoicePlayManager.this, currentChapter, pastPercent, 1);
                    return false;
                }

                Resources r = APP.getAppContext().getResources();
                //鉴权失败，未购买、未登录、过期提示
                String msg_text = r.getString(R.string.tip_openbook_fail_drm_usr_invalid);

                boolean isUnLogin = false;
                int drmStatus = 0;
                // The bundle from TokenResponseListener supplies the dialog text, the un-login
                // flag and the DRM status.
                if (msg.getData() != null) {
                    msg_text = msg.getData().getString("KEY_TOKEN_INVALID_MSG");
                    isUnLogin = msg.getData().getBoolean("KEY_TOKEN_UN_LOGIN");
                    drmStatus = msg.getData().getInt("KEY_DRM_STATUS");
                }

                final ActivityBase act = (ActivityBase) APP.getCurrActivity();
                // With no activity in front, the message is consumed and no dialog or cancel
                // follows.
                if (act == null) {
                    return true;
                }

                String cancel_text = r.getString(R.string.btn_cancel);
                String positive_text = r.getString(isUnLogin
                        ? R.string.btn_login : R.string.drm_error_dialog_positive);
                String neutral_text = "";

                // The flag is reset on each message. Status 1 adds a neutral button; status 3
                // shows a single button and sets the flag, so pressing it cancels instead of
                // retrying.
                setDrmDialogShown(VoicePlayManager.this, false);
                //判断状态信息
                if (1 == drmStatus) {
                    neutral_text = r.getString(R.string.drm_error_dialog_neutral);
                } else if (3 == drmStatus) {
                    positive_text = r.getString(R.string.drm_error_dialog_single_btn);
                    setDrmDialogShown(VoicePlayManager.this, true);
                    cancel_text = "";
                    neutral_text = "";
                }

                act.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        // Button 13 opens the VIP page, with the book and chapter ids as JSON in
                        // the URL-encoded track parameter.
                        if (which == 13) {
                            //neutral
                            String url = Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_VIP_K12),
                                    "pk=CLI_my_vip&pca=reading&track="
                                            + URLEncoder.encode(String.format("{\"bid\":\"%s\",\"cid\":\"%s\"}",
                                            Integer.valueOf(getBookId(VoicePlayManager.this)),
                                            Integer.valueOf(getChapterId(VoicePlayManager.this)))));
                            OnlineLauncher.openWebActivityImmediate(act, url, false, false);
                            return;
                        }

                        // Button 11 deletes the cached resource and restarts the fee flow with
                        // reason 1 from the saved point; any other button cancels.
                        boolean retry = which == 11;
                        if (retry && !isDrmDialogShown(VoicePlayManager.this)) {
                            FILE.delete(VoiceDownloadManager.getInstance().getPaths(getBookType(VoicePlayManager.this))
                                    .getResourcePath("" + getBookId(VoicePlayManager.this),
                                            getChapterId(VoicePlayManager.this)));
                            startPlayFlow(VoicePlayManager.this, currentChapter, pastPercent, 1);
                        } else {
                            cancelPlayback(VoicePlayManager.this, getBookId(VoicePlayManager.this),
                                    getChapterId(VoicePlayManager.this));
                        }
                    }
                });
                act.getAlertDialogController()
                        .showDialog(APP.getCurrActivity(), msg_text,
                                r.getString(R.string.tts_dlg_restmind_title),
                                cancel_text, neutral_text, positive_text, true, false);
                return true;
            }
            return false;
        }
    }

    /**
     * Manager-level state, separate from player.getPlayerState(): 0 after cancel or error, 4 after
     * a cancelled preview or in player mode 2, 5 while fees load, and otherwise the player's own
     * state.
     */
    @Override
    public int getPlayState() {
        return playState;
    }

    public List<ChapterBean> getPlaylist() {
        return playlist;
    }

    @Override
    public ChapterBean getCurPlayTasker() {
        return currentChapter;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        player.setSpeed(speed);
    }

    public void setPlayerPauseDelay(int seconds) {
        player.setPlayerPauseDelay(seconds);
    }

    /**
     * Returns -2 for a missing or empty playlist, -1 with no current chapter, 0 when the next
     * entry starts, and 1 after stopping the service at the end.
     */
    public int playNext() {
        if (playlist == null || playlist.isEmpty()) {
            return -2;
        }

        if (currentChapter == null) {
            return -1;
        }

        ChapterBean next = getNextChapter(currentChapter.mChapterId);
        if (next != null) {
            play(next.mBookId, next.mChapterId, next.mType);
            ChapterSaveListener.recordChapter(next);
            return 0;
        } else {
            stopVoiceService();
            return 1;
        }
    }

    /**
     * Same return codes as playNext, using getPreTasker to find the entry before the current
     * chapter.
     */
    public int playPrevious() {
        if (playlist == null || playlist.isEmpty()) {
            return -2;
        }

        if (currentChapter == null) {
            return -1;
        }

        ChapterBean pre = getPreTasker();
        if (pre != null) {
            play(pre.mBookId, pre.mChapterId, pre.mType);
            ChapterSaveListener.recordChapter(pre);
            return 0;
        } else {
            stopVoiceService();
            return 1;
        }
    }

    /**
     * Clears the whole playlist, but only when the current chapter has this book id and type.
     */
    public void clearPlaylistForBook(int bookType, int bookId) {
        if (currentChapter == null) {
            return;
        }

        if (currentChapter.mBookId == bookId && currentChapter.mType == bookType) {
            playlist.clear();
        }
    }

    public int getDataSourceType() {
        return player.getDataSourceType();
    }

    private boolean isCurrentChapter(int bookId, int chapterId) {
        return currentChapter != null
                && currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId;
    }
}
