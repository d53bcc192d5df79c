/*
 * Plays single English words through a text-to-speech player loaded from a plugin, shared as one
 * lazily created instance. playWord either runs its play steps at once or first asks initTTSPlayer
 * to load the plugin asynchronously. instantiatePlayer then builds the player and wires its
 * callbacks. Once the player reports init success, the class stores its capability flags and voice
 * lists and applies mode, speed, voice and volume from the read config on the application handler.
 * Player events reach the current English listener on the UI thread, while audio-focus changes and
 * a network-change broadcast pause or resume playback.
 */
package com.torbedor.iReader.read.Tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.Plugin;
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
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.TtsSentencePosition;
import app.core.PluginLoadListener;
import app.core.TTSListener;

/**
 * 英文单词TTS播放器
 * 单例模式
 */

public class TTSEnglishWordManager implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Cleared when the player reports a failed init and set again when a later init succeeds; no
     * method of this class reads it.
     */
    public static volatile boolean mIsNeedPreLoadTTS = true;
    /**
     * 音频焦点Manager
     */
    private AudioManager audioManager                    = (AudioManager) APP.getAppContext().getSystemService(
                                                                 Context.AUDIO_SERVICE);
    /**
     * Created on the first getInstance call, whose constructor also registers the network
     * receiver.
     */
    private static TTSEnglishWordManager instance = null;
    /**
     * Null until instantiatePlayer succeeds and again after stopTTSPlayer; most public methods
     * test for null and do nothing when it is.
     */
    private ITtsPlay             player;
    /**
     * Receives the start, exit and mode-change notices, while englishListener gets per-word
     * progress, status and errors.
     */
    private TTSListener         ttsListener;
    private PluginPlatform        plugin;
    /**
     * Capability bitmask reported by the player on init: 1 gates volume, 2 voice, 4 speed, 8 mode
     * and 0x10 supplier. It stays zero until init succeeds, so every gated setter is a no-op
     * before then.
     */
    private int                 flags;
    /**
     * Set only when a transient focus loss paused active playback, so regaining focus resumes only
     * playback that this class itself paused.
     */
    private boolean             resumeOnFocus    = false;
    /**
     * 网络监听器
     */
    private BroadcastReceiver   netReceiver;
    /**
     * 非网络模式下播放语音Id集合（本地说话人ID）
     */
    private String[]            localVoiceIds;
    /**
     * 非网络模式下播放语音名称集合（本地说话人姓名）
     */
    private String[]            localVoiceNames;
    /**
     * 网络模式下播放语音Id集合（网络语音Id）
     */
    private String[]            onlineVoiceIds;
    /**
     * 网络模式下播放语音名称集合（网络说话人姓名）
     */
    private String[]            onlineVoiceNames;
    /**
     * Replaced on each playWord call, so player events go to whichever caller asked most recently.
     */
    private K12Rely.IEnglishTtsListener englishListener;


    /**
     * Registering here makes the receiver active from the first getInstance call, before any
     * player exists; its handler ignores broadcasts while player is null.
     */
    private TTSEnglishWordManager()
    {
        initNetBroadcastReceiver(APP.getAppContext());
    }

    /**
     * The unsynchronized null test skips locking once the instance exists. The second test inside
     * the lock keeps two racing threads from both constructing one.
     */
    public static TTSEnglishWordManager getInstance()
    {
        if (instance == null)
        {
            synchronized (TTSEnglishWordManager.class)
            {
                if (instance == null)
                {
                    instance = new TTSEnglishWordManager();
                }
            }
        }

        return instance;

    }
    /**
     * The play steps are wrapped in a Runnable so the same sequence runs immediately when a player
     * exists, or later as the init callback once the plugin loads. Because that callback is never
     * null, a plugin failure here leads to startPluginTts.
     */
    public void playWord(final String word, final K12Rely.IEnglishTtsListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Cancel runs before the new content is pushed, so the word given here is what
                // gets pushed and played next.
                player.cancel(true);
                if (audioManager != null) {
                    // This object is passed as the focus listener, so later focus changes arrive
                    // in onAudioFocusChange.
                    audioManager.requestAudioFocus(TTSEnglishWordManager.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                englishListener = listener;
                List<TTSContent> content = new ArrayList<>();
                // Both position strings are empty; the content item carries only the word.
                TtsSentencePosition pageInfo =new TtsSentencePosition("","");
               content.add(new TTSContent(pageInfo,word));
                player.pushContent(content);
                player.play();
            }
        };
        // Before the plugin has loaded, the runnable is deferred to the load callback; otherwise
        // it runs on the caller's thread.
        if (player == null){
            initTTSPlayer(runnable);
        }else {
            runnable.run();
        }

    }

    /**
     * 初始化文本朗读插件
     *
     * @param callback 播放器初始化完毕后回调参数 可以为null
     */
    public void initTTSPlayer(final Runnable callback)
    {
        // Loads only when no player exists; once a player is set, later calls return at once.
        if (player == null)
        {
            PluginLoader loader = new PluginLoader("plugin_tts");
            // The platform object is kept across loads, so a reload after stopTTSPlayer reuses the
            // same instance.
            if (plugin == null)
            {
                plugin = new PluginPlatform("plugin_tts");
            }
            loader.loadAsync(plugin, new PluginLoadListener()
            {
                @Override
                public void onSuccess(Class<?> cls)
                {
                    // The callback runs only when instantiation succeeds; a null class or a failed
                    // construction drops it without notice.
                    if (instantiatePlayer(plugin, cls))
                    {
                        if (callback != null)
                        {
                            callback.run();
                        }
                    }
                }

                @Override
                public void onPluginFailed()
                {
                    // On failure, a missing install or no support, the plugin starter runs only
                    // when a callback was given, so a bare preload call never starts the plugin.
                    if (callback != null)
                    {
                        startPluginTts();
                    }
                }

                @Override
                public void onPluginIsLoading() {
                }

                @Override
                public void onPlugingNotInstalled() {
                    if (callback != null) {
                        startPluginTts();
                    }
                }

                @Override
                public void onPluginLoadFinish() {
                }

                @Override
                public void onPluginNotSupport()
                {
                    if (callback != null)
                    {
                        startPluginTts();
                    }
                }
            }, true);
        }

    }

    /**
     * 初始化网络广播接收器
     */
    public void initNetBroadcastReceiver(Context context)
    {
        // Any earlier receiver is unregistered first, so repeated calls leave one registration
        // rather than several.
        uninitTTSBroadcastReceiver();
        netReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Broadcasts are ignored until a player exists. The config is read at receive
                // time, so the current mode and local voice are used.
                if (player != null && "com.torbedor.iReader.net.change".equals(action))
                {
                    /** 获取实时设置的TTS参数 */
                    Config_Read config = ConfigMgr.getInstance().getReadConfig();
                    // -2 is the fallback when the extra is missing. In online mode it is neither
                    // -1 nor 3, so such a broadcast pauses playback.
                    int newType = intent.getIntExtra("newType", -2);
                    // Only online mode reacts; in local mode this broadcast changes nothing.
                    if (config.mTTSMode == 1)
                    {
                        if (newType == -1)
                        {/*现有网络播放配置-变成无网络，切换到本地模式*/
                            player.pause();
                            if (ttsListener != null) {
                                // The listener hears of the switch to local mode before the player
                                // is reconfigured with the stored local voice.
                                ttsListener.onModeChanged(0);
                            }
                            setTTSMode(0);
                            setTTSVoice(config.mTTSVoiceL);

                        }
                        else if (newType != 3)
                        {/*现有网络播放配置-变成非wifi网络，暂停播放*/
                            player.pause();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.net.change");
        try
        {
            // The permission argument limits delivery to senders holding
            // CONSTANT.PERMISSION_BROADCAST. A registration failure is only logged, and
            // netReceiver stays set.
            context.registerReceiver(netReceiver, filter,
                                     CONSTANT.PERMISSION_BROADCAST,
                                     null);
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    public int getSupplier()
    {
        // Returns 0 when there is no player or the player did not report the 0x10 capability.
        if (player != null && (flags & 0x10) == 0x10)
        {
            return player.getSupplier();
        }
        return 0;
    }

    /**
     * 暂停
     */
    public void pause()
    {
        if (player != null)
        {
            player.pause();
        }
    }

    /**
     * 播放
     */
    public void play()
    {
        if (player != null)
        {
            player.play();
        }
    }

    /**
     * 继续
     */
    public void resume()
    {
        if (player != null)
        {
            player.resume();
        }
    }

    public void setTTSMode(int mode)
    {
        // The mode arrives as an int from config; any nonzero value becomes true, so 1 gives true
        // and 0 gives false.
        if (player != null && (flags & 8) == 8)
        {
            player.setTTSMode(mode != 0);
        }
    }

    public void setTTSSpeed(int speed)
    {
        if (player != null && (flags & 4) == 4)
        {
            player.setSpeed(speed);
        }
    }

    public void setTTSVoice(String voice)
    {
        if (player != null && (flags & 2) == 2)
        {
            // Any Throwable from setVoice is logged and swallowed, so the init and network
            // handlers that call this carry on.
            try
            {
                player.setVoice(voice);
            }
            catch (Throwable e)
            {
                LOG.e(e);
            }
        }
    }

    public void setTTSVolume(int volume)
    {
        if (player != null && (flags & 1) == 1)
        {
            player.setVolume(volume);
        }
    }

    public void startPluginTts()
    {
        // Resolves the plugin's download path and hands it, with the current activity, to the
        // plugin starter.
        String plugDwonPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");

        Plugin.startPlugin(APP.getCurrActivity(), new String[]{plugDwonPath});
    }

    /**
     * 停止，释放资源
     */
    public void stop()
    {
        // Order matters: stopTTSPlayer() calls ttsListener.onExit(), so the listeners are
        // cleared only after the player has stopped and that notice has gone out.
        stopTTSPlayer();
        uninitTTSBroadcastReceiver();
        setTTSListener(null);
        setIEnglishTtsListener(null);
    }

    public void setTTSListener(TTSListener l){
        ttsListener = l;
    }

    public void setIEnglishTtsListener(K12Rely.IEnglishTtsListener l){
        englishListener = l;
    }

    /**
     * 停止播放TTS
     */
    public void stopTTSPlayer()
    {
        if (player != null)
        {
            // Focus is abandoned after stopping, and player is cleared under the instance lock
            // before onExit, so isTTSVaild already returns false when the listener runs.
            player.stop();
            if (audioManager != null)
            {
                audioManager.abandonAudioFocus(this);
            }
            synchronized (this)
            {
                player = null;
            }
            if (null != ttsListener)
            {
                ttsListener.onExit();
            }
        }
    }

    /**
     * 反初始化广播接收器
     */
    public void uninitTTSBroadcastReceiver()
    {
        try
        {
            if (netReceiver != null)
            {
                // netReceiver is cleared only when unregister returns normally; a throw is logged
                // and leaves the field set.
                APP.getAppContext().unregisterReceiver(netReceiver);
            }
            netReceiver = null;
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    /**
     * 检索是否播放状态
     */
    public boolean isTTSStatus(TTSStatus status)
    {
        // False whenever no player exists, so callers need not check for null first.
        return player != null && status == player.getStatus();
    }

    public boolean isTTSVaild()
    {
        return player != null;
    }

    public TTSStatus getTTSStatus()
    {
        // Null means no player exists, which is distinct from every status value.
        if (player == null)
            return null;

        return player.getStatus();

    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Only full gain and the two transient losses are handled; any other change, including a
        // permanent loss, takes no action.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (isTTSStatus(TTSStatus.Pause) && resumeOnFocus)
                {
                    resumeOnFocus = false;
                    player.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking is handled like a transient loss: playback pauses instead of lowering
                // its volume.
                if (isTTSStatus(TTSStatus.Play))
                {
                    resumeOnFocus = true;
                    player.pause();
                }
                break;
        }

    }
    ////////////////////////////////////////////类内部方法///////////////////////////////////////////////////

    /**
     * 实例化播放器
     */
    private boolean instantiatePlayer(PluginPlatform pf, Class<?> cls)
    {
        // A null class counts as failure, so onSuccess does not run the callback.
        if (null == cls)
        {
            return false;
        }
        try
        {
            // player is assigned before the platform context check; a false return from that
            // check clears player again and the onSuccess callback is not run.
            IPlug pp = (IPlug) (player = (ITtsPlay) cls.newInstance());
            if (pf.getAPPContext() == null)
            {
                player = null;
                return false;
            }
            pp.setPlatform(pf);
        }
        catch (InstantiationException e)
        {
            LOG.e(e);
            return false;
        }
        catch (IllegalAccessException e)
        {
            LOG.e(e);
            return false;
        }

        // Progress, completion, errors and status are posted to the UI thread, and englishListener
        // is read there, so a listener cleared in between receives nothing.
        player.setPlayProgressListener(new ITtsPlayProgressListener()
        {

            @Override
            public void onSpeakProgress(final TTSContent content, final float distance)
            {
                if (content == null)
                {
                    return;
                }
                PluginRely.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if(englishListener!=null)
                            englishListener.onSpeakProgress(content,distance);
                    }
                });
            }

        });

        player.init(new ITtsPlayListener()
        {

            @Override
            public void onContentChange(TTSContent oldContent)
            {
            }

            @Override
            public void onContentComplete(final TTSContent completeContent)
            {
                // Focus is released as each content item completes, without waiting for stop.
                if (audioManager != null)
                {
                    audioManager.abandonAudioFocus(TTSEnglishWordManager.this);
                }
                PluginRely.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if(englishListener!=null)
                            englishListener.onSpeakProgress(completeContent,1.0f);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode code)
            {
                PluginRely.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if(englishListener!=null)
                           englishListener.onError(code);
                    }
                });

            }
            @Override
            public void onInitComplete(boolean isSuccess, final int flag, final String[] voiceLocalIds, final String[] voiceLocalNames,
                                       final String[] voiceOnlineIds, final String[] voiceOnlineNames)
            {
                // The flags and voice arrays are stored on the callback's thread; the config work
                // happens in the runnable posted to the application handler.
                if (isSuccess)
                {
                    /** 播放器相关 */
                    flags = flag;
                    localVoiceIds = voiceLocalIds;
                    onlineVoiceIds = voiceOnlineIds;
                    localVoiceNames = voiceLocalNames;
                    onlineVoiceNames = voiceOnlineNames;
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // stopTTSPlayer may clear player between init and this post; in that
                            // case a failure toast is shown and no config is applied.
                            if (player == null)
                            {
                                APP.showToast(R.string.tts_tip_init_tts_fail);
                                APP.hideProgressDialog();
                            }
                            else
                            {
                                mIsNeedPreLoadTTS = true;
                                if (ttsListener != null)
                                {
                                    ttsListener.onStart();
                                }
                                /** 获取实时设置的TTS参数 */
                                Config_Read config = ConfigMgr.getInstance().getReadConfig();
                                int newNetType = Device.getNetType();
                                /** 说话人为默认占位值时，取第一个可用说话人 */
                                if (config.mTTSVoiceL != null && "##_##_##".equals(config.mTTSVoiceL))
                                {
                                    if (getLocalVoiceIds() != null && getLocalVoiceIds().length > 0)
                                    {
                                        config.mTTSVoiceL = getLocalVoiceIds()[0];
                                        config.changeTTSVoiceLocalTo(config.mTTSVoiceL);
                                        config.mTTSNameL = getLocalVoiceNames()[0];
                                        config.changeTTSVoiceNameLocalTo(config.mTTSNameL);
                                    }
                                }
                                if (config.mTTSVoiceO != null && "##_##_##".equals(config.mTTSVoiceO))
                                {
                                    if (getOnlineVoiceIds() != null && getOnlineVoiceIds().length > 0)
                                    {
                                        config.mTTSVoiceO = getOnlineVoiceIds()[0];
                                        config.changeTTSVoiceOnlineTo(config.mTTSVoiceO);
                                        config.mTTSNameO = getOnlineVoiceNames()[0];
                                        config.changeTTSVoiceNameOnlineTo(config.mTTSNameO);
                                    }
                                }
                                /** 无网络且用户存储所需音频需要在线播放情况下, 重置配置 */
                                if (config.mTTSMode == 1 && newNetType == -1)
                                {
                                    if (ttsListener != null)
                                    {
                                        ttsListener.onModeChanged(0);
                                    }
                                    setTTSMode(0);
                                    setTTSSpeed(config.mTTSSpeed);
                                    setTTSVoice(config.mTTSVoiceL);
                                    setTTSVolume(100);
                                    // A missing local name is filled by finding the id's index.
                                    // For example, with ids {a, b} and mTTSVoiceL b, index 1
                                    // selects the second name.
                                    if (TextUtils.isEmpty(config.mTTSNameL) && getLocalVoiceIds() != null)
                                    {
                                        for (int i = 0; i < getLocalVoiceIds().length; i++)
                                        {
                                            if (getLocalVoiceIds()[i].equals(config.mTTSVoiceL))
                                            {
                                                config.mTTSNameL = getLocalVoiceNames()[i];
                                                config.changeTTSVoiceNameLocalTo(config.mTTSNameL);
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Mode 0 picks the local voice and name; any other value picks
                                    // the online pair.
                                    String voiceId = "";
                                    String name = "";
                                    if (config.mTTSMode == 0)
                                    {
                                        voiceId = config.mTTSVoiceL;
                                        name = config.mTTSNameL;
                                    }
                                    else
                                    {
                                        voiceId = config.mTTSVoiceO;
                                        name = config.mTTSNameO;
                                    }

                                    setTTSMode(config.mTTSMode);
                                    setTTSSpeed(config.mTTSSpeed);
                                    setTTSVoice(voiceId);
                                    setTTSVolume(100);
                                    // The chosen id is matched against the id list for the current
                                    // mode, and the names array is read at the same index.
                                    if (TextUtils.isEmpty(name))
                                    {
                                        String[] voiceIds = null;
                                        if (config.mTTSMode == 0)
                                        {
                                            voiceIds = getLocalVoiceIds();
                                        }
                                        else
                                        {
                                            voiceIds = getOnlineVoiceIds();
                                        }
                                        for (int i = 0; voiceIds != null && i < voiceIds.length; i++)
                                        {
                                            if (voiceIds[i].equals(voiceId))
                                            {
                                                if (config.mTTSMode == 0)
                                                {
                                                    config.mTTSNameL = getLocalVoiceNames()[i];
                                                    config.changeTTSVoiceNameLocalTo(config.mTTSNameL);
                                                }
                                                else
                                                {
                                                    config.mTTSNameO = getOnlineVoiceNames()[i];
                                                    config.changeTTSVoiceNameOnlineTo(config.mTTSNameO);
                                                }
                                                break;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    });
                }
                else
                {
                    // A failed init stops and clears the player, which also sends
                    // ttsListener.onExit.
                    mIsNeedPreLoadTTS = false;
                    stopTTSPlayer();
                }
            }

            @Override
            public void onNeedMoreContent(LoadDirction dirction, TTSContent direction)
            {
            }

            @Override
            public void onStatusChange(final TTSStatus status)
            {
                PluginRely.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {

                        if(englishListener!=null)
                            englishListener.onStatusChange(status);
                    }
                });

            }
        });
        // True means the player was built and init was requested; whether init succeeded is
        // reported later in onInitComplete.
        return true;
    }
    /**
     * The voice arrays hold what the player reported on a successful init and are null before
     * then.
     */
    public String [] getLocalVoiceIds(){
        return localVoiceIds;
    }
    public String[] getLocalVoiceNames(){
        return localVoiceNames;
    }
    public String[] getOnlineVoiceIds(){
        return onlineVoiceIds;
    }
    public String [] getOnlineVoiceNames(){
        return onlineVoiceNames;
    }

    /**
     * This overload is true while playing or paused; it is false for any other status or when
     * there is no player.
     */
    public boolean isTTSStatus(){
        return player != null && (player.getStatus() == TTSStatus.Play || player.getStatus() == TTSStatus.Pause);
    }

    /**
     * Passes the interrupt flag to the player and does nothing without one; unlike stopTTSPlayer,
     * it keeps the player and audio focus.
     */
    public void cancel(boolean interrupt){
        if (player != null){
            player.cancel(interrupt);
        }
    }

}
