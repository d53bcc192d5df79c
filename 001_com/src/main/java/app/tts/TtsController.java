/*
 * Drives read-aloud playback of the open book through a text-to-speech player loaded from a
 * plugin. It keeps the reading engine's highlight, the notification, audio focus and media buttons
 * in step with that player. requestPluginDownload loads the plugin class, initPlayer creates the
 * player and wires its callbacks, and onInitComplete applies the saved mode, speed, voice and
 * volume before play starts. During playback the player pulls text through onNeedMoreContent and
 * reports progress, which drives page-tail highlighting, the sleep countdown and a two-hour rest
 * reminder. Broadcasts, focus changes and dialogs feed back into pause2, resume and stop, which do
 * nothing once stopPlayback has cleared ttsPlayer.
 */
package app.tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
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
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.TTSService;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import common.AppSingletons;

import java.util.ArrayList;
import java.util.List;

import plugins.PluginHost;
import app.core.PluginLoadListener;
import com.torbedor.iReader.plugin.PluginLoader;
import reader.BookRecordUtil;

/**
 * The instance is its own audio focus listener, so the same object is passed to requestAudioFocus
 * and abandonAudioFocus; most public operations check ttsPlayer for null because it is only set
 * after a plugin load and is cleared on stop.
 */
public class TtsController implements AudioManager.OnAudioFocusChangeListener {
    /**
     * 2 * 3,600,000 = 7,200,000 ms of playback since lastActiveTime before checkSleepTimer pauses
     * and shows the rest reminder.
     */
    public static final int REST_REMIND_INTERVAL_MS = 2 * 60 * 60 * 1000;
    /**
     * Granularity of the sleep timer: a progress tick is only counted once at least 60,000 ms have
     * passed since progressStartMs.
     */
    public static final int ONE_MINUTE_MS = 60 * 1000;
    /**
     * Volume applied every time playback starts from onInitComplete, replacing whatever the player
     * had before.
     */
    public static final int DEFAULT_VOLUME = 100;

    /**
     * Supplies text positions, draws the spoken-sentence mark and enters or leaves its read-aloud
     * state; it can be replaced through setEngine, and several callbacks return early while it is
     * null.
     */
    public core engine;
    /**
     * Created by the first requestPluginDownload and reused afterwards; initPlayer hands it to the
     * player as its platform.
     */
    public PluginHost pluginHost;
    /**
     * Non-null only between a successful initPlayer and stopPlayback, and its nullness serves as
     * the read-aloud-active test throughout.
     */
    public ITtsPlay ttsPlayer;
    public TtsViewListener viewListener;
    /**
     * Supplies the current book for notifications and saves reading progress on every 20th content
     * change.
     */
    public BookRecordUtil readController;
    public Context context;

    public AudioManager audioManager;
    public ComponentName mediaButtonComponent;
    public BroadcastReceiver mediaReceiver;
    /**
     * While false, a Pause status is not forwarded to the view as a stop; the network-change
     * handler clears it around its own pause2 call.
     */
    public boolean networkAllowed = true;
    /**
     * Set around each plugin setting call so that a Play status raised while mode, speed, voice or
     * volume is applied does not trigger notifyViewChanged.
     */
    public boolean applyingSettings = false;
    /**
     * Marks a pause caused by a transient focus loss, so that only such a pause is resumed when
     * focus comes back.
     */
    public boolean pausedByFocus = false;
    /**
     * Start of the current active stretch; reset when playback starts, on refreshLastActiveTime
     * and when the rest reminder is answered with resume.
     */
    public long lastActiveTime = SystemClock.uptimeMillis();

    // Bit flags reported by the plugin: 1 volume, 2 voice, 4 speed, 8 mode, 0x10 supplier
    public int supportFlags;
    /**
     * Length of the sleep timer in minutes; 0 means no timer, and then progress ticks are not
     * accumulated.
     */
    public int sleepMinutes;
    /**
     * Minutes left: -1 before any timer is set, equal to sleepMinutes right after setSleepMinutes,
     * and 0 after stopPlayback.
     */
    public int sleepRemaining = -1;
    /**
     * Sum of the counted progress intervals since the timer was set, in ms; sleepRemaining is
     * derived from it.
     */
    public long accumulatedMs;
    /**
     * uptimeMillis of the last counted tick, or 0 to restart measuring on the next progress
     * callback; pause2, setSleepMinutes and stopPlayback zero it so paused time is not counted.
     */
    public long progressStartMs;
    /**
     * Number of sentences highlighted so far; used only to decide when to save progress.
     */
    public long contentChangeCount;

    /**
     * Parallel arrays filled by onInitComplete: the id at index i pairs with the name at the same
     * index in the matching names array, and the name lookups rely on that pairing.
     */
    public String[] localVoiceIds;
    public String[] onlineVoiceIds;
    public String[] localVoiceNames;
    public String[] onlineVoiceNames;

    /**
     * Without a context no audio manager, media button component or receiver is set up, and
     * stopPlayback then skips the focus release because audioManager stays null.
     */
    public TtsController(Context context, core engine, BookRecordUtil read) {
        this.engine = engine;
        this.readController = read;
        this.context = context;

        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mediaButtonComponent = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
            registerMediaReceiver(context);
        }
    }

    private String getString(int resId) {
        return APP.getString(resId);
    }

    /**
     * Skipped silently while no view listener is attached, as is notifyViewStopped.
     */
    private void notifyViewChanged() {
        if (viewListener != null) {
            viewListener.onTtsRefresh();
        }
    }

    private void notifyViewStopped() {
        if (viewListener != null) {
            viewListener.onTtsPause();
        }
    }

    /**
     * Builds one receiver for play/pause, exit, headset unplug, next/previous sentence and network
     * changes, after unregistering any earlier one. Every branch requires a live ttsPlayer, so
     * broadcasts that arrive after stop are ignored.
     */
    private void registerMediaReceiver(Context context) {
        unregisterMediaReceiver();

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // The play and exit actions carry the package name as a prefix, so they only match
                // this app's own broadcasts; play toggles Play to Pause and Pause to resume, and
                // any other status is ignored.
                if (ttsPlayer != null && (((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action))
                        || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    TTSStatus status = ttsPlayer.getStatus();
                    if (status == TTSStatus.Play) {
                        pause2();
                    } else if (status == TTSStatus.Pause) {
                        ttsPlayer.resume();
                    }
                } else if (ttsPlayer != null && (APP.getPackageName() + "com.torbedor.iReader.tts.exit").equals(action)) {
                    stop(BID.ExitReason.statusbar, true);
                } else if (ttsPlayer != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
                    if (ttsPlayer.getStatus() == TTSStatus.Play) {
                        pause2();
                    }
                } else if (ttsPlayer != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
                    ttsPlayer.nextSentence();
                } else if (ttsPlayer != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
                    ttsPlayer.preSentence();
                } else if (ttsPlayer != null && "com.torbedor.iReader.net.change".equals(action)) {
                    Config_Read config = ConfigMgr.getInstance().getReadConfig();
                    intent.getIntExtra("lastType", -2);
                    int newType = intent.getIntExtra("newType", -2);
                    // Only mode 1 reacts to network changes; in mode 0 the handler returns without
                    // touching playback.
                    if (config.mTTSMode != 1) {
                        return;
                    }
                    // newType -1 switches to mode 0 and the local voice at once, without a prompt;
                    // networkAllowed is cleared for the pause so that a Pause status reported
                    // during pause2 is not forwarded as a stop.
                    if (newType == -1) {
                        LOG.E("LOG", "NETTYPE TO INVALID");
                        setNetworkAllowed(false);
                        pause2();
                        setNetworkAllowed(true);
                        if (viewListener != null) {
                            viewListener.onTtsModeChanged(0);
                        }
                        setTtsMode(0);
                        setVoice(config.mTTSVoiceL);
                        notifyViewChanged();
                        APP.showToast("自动切换到离线朗读");
                    } else if (newType != 3) {
                        LOG.E("LOG", "NETTYPE WIFI TO 2G/3G");
                        pause2();
                        APP.showDialog_custom(getString(R.string.play_tts),
                                getString(R.string.no_wifi_tts_tip),
                                R.array.alert_btn_tip_offline_tts, new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int eventType, Object data) {
                                        if (eventType == 11) {
                                            if (viewListener != null) {
                                                viewListener.onTtsModeChanged(0);
                                            }
                                            setTtsMode(0);
                                            setVoice(config.mTTSVoiceL);
                                            notifyViewChanged();
                                        } else {
                                            resume2();
                                        }
                                    }
                                }, false, null);
                    }
                }
            }
        };

        // The filter must list every action the receiver tests; registration requires senders to
        // hold CONSTANT.PERMISSION_BROADCAST, and a failure to register is only logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.net.change");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
        filter.addAction("com.torbedor.iReader.mediabutton.unpluged");
        filter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.playmedia");

        try {
            context.registerReceiver(mediaReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Throwable t) {
            LOG.e(t);
        }
    }

    /**
     * Creates the player through the plugin class's no-argument constructor. It returns false
     * without a usable player when the class is missing, cannot be instantiated or the host has no
     * app context. True only means init was requested; the outcome arrives in onInitComplete.
     */
    private boolean initPlayer(PluginHost platform, Class<?> playerClass) {
        if (playerClass == null) {
            return false;
        }
        try {
            ttsPlayer = (ITtsPlay) playerClass.newInstance();
        } catch (InstantiationException e) {
            LOG.e(e);
            return false;
        } catch (IllegalAccessException e) {
            LOG.e(e);
            return false;
        }
        // The plugin class must implement both ITtsPlay and IPlug, otherwise this cast throws
        // ClassCastException.
        IPlug plug = (IPlug) ttsPlayer;
        // ttsPlayer is cleared again here so that hasPlayer stays false when the host cannot
        // provide an app context.
        if (platform.getAPPContext() == null) {
            ttsPlayer = null;
            return false;
        }
        plug.setPlatform(platform);

        ttsPlayer.setPlayProgressListener(new ITtsPlayProgressListener() {
            @Override
            public void onSpeakProgress(TTSContent content, float progress) {
                // progress is compared on the same scale as pageTailStart and pageTailEnd, which
                // onContentChange computes as fractions of the sentence length.
                if (content == null) {
                    return;
                }
                TtsPosition pos = (TtsPosition) content.mPos;
                if (pos != null && pos.hasPageTail) {
                    LOG.E("LOG", "SpeakProgress:" + progress + "," + pos.pageTailStart + "," + pos.pageTailEnd + ",hasAcrossPage" + pos.hasAcrossPage);
                    // Moves the mark once per sentence when speech reaches the page-tail
                    // character. Example: with start 0.25 and end 0.275, progress 0.26 triggers
                    // it, and so does any later progress of 0.275 or more if the window was
                    // skipped; hasAcrossPage stops it firing again. The mark is re-added with
                    // false, where onContentChange passes true.
                    if ((progress >= pos.pageTailStart && progress < pos.pageTailEnd) || (progress >= pos.pageTailEnd && !pos.hasAcrossPage)) {
                        LOG.E("LOG", "goto--------");
                        pos.hasAcrossPage = true;
                        engine.clrTTSMark();
                        engine.addTTSMark(pos.posStart, pos.posEnd, false);
                    }
                }

                // The first tick after a reset only records the time, so counting starts at the
                // first progress callback rather than when the timer was set.
                if (progressStartMs <= 0) {
                    progressStartMs = SystemClock.uptimeMillis();
                    return;
                }

                // Intervals under a minute are not added; the stamp keeps aging until a callback
                // comes 60,000 ms or more later. Example: sleepMinutes 30 and three counted ticks
                // of 61,000 ms give accumulatedMs 183,000, 183,000 / 60,000 = 3, so sleepRemaining
                // becomes 27.
                long elapsed = SystemClock.uptimeMillis() - progressStartMs;
                if (elapsed >= ONE_MINUTE_MS) {
                    progressStartMs = SystemClock.uptimeMillis();
                    if (sleepMinutes > 0) {
                        accumulatedMs += elapsed;
                        sleepRemaining = sleepMinutes - (int) (accumulatedMs / ONE_MINUTE_MS);
                    }
                    // Posted to the application handler every counted minute even without a sleep
                    // timer, because the same check also enforces the rest reminder and can stop
                    // playback or open a dialog.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            checkSleepTimer();
                        }
                    });
                }
            }
        });

        ttsPlayer.init(new ITtsPlayListener() {
            @Override
            public void onContentChange(TTSContent content) {
                // Runs for each new sentence: it finds the page-tail character inside the
                // sentence's position range, records it as fractions of the text length, and moves
                // the engine's mark onto the sentence.
                if (content == null || engine == null) {
                    return;
                }
                TtsPosition pos = (TtsPosition) content.mPos;
                int pageTailIndex = engine.getPageTailCharIndexInPosition(pos.posStart, pos.posEnd);
                String text = content.mContent;
                int textLen = text == null ? 0 : text.length();
                if (pageTailIndex >= 0 && textLen > 0) {
                    pos.hasPageTail = true;
                    // The window brackets the character after the tail index. Example: a
                    // 40-character sentence with pageTailIndex 9 gives start 10/40 = 0.25 and end
                    // 11/40 = 0.275. A negative index or empty text leaves hasPageTail untouched
                    // here.
                    pos.pageTailStart = (float) (pageTailIndex + 1) / textLen;
                    pos.pageTailEnd = (float) (pageTailIndex + 2) / textLen;
                    LOG.E("LOG", "Content:" + content.mContent);
                    LOG.E("LOG", "PageTail:" + pos.pageTailStart + "," + pos.pageTailEnd);
                }
                engine.clrTTSMark();
                engine.addTTSMark(pos.posStart, pos.posEnd, true);
                contentChangeCount++;
                // Progress is saved on the 20th, 40th and later multiples, posted to the
                // application handler; without a readController nothing is saved, but the count
                // still grows.
                if (contentChangeCount % 20 == 0 && readController != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            readController.saveReadProgress(0f, 0f);
                        }
                    });
                }
            }

            @Override
            public void onError(ErrorCode error) {
                // Errors only produce a toast with the enum name; playback state is left as the
                // plugin has it.
                APP.showToast("error:" + error.name());
            }

            @Override
            public void onInitComplete(boolean success, int flags, String[] localIds, String[] localNames,
                    String[] onlineIds, String[] onlineNames) {
                // Flags and voice lists are stored before posting, so the posted start-up code and
                // the setters it calls can already read them.
                if (success) {
                    supportFlags = flags;
                    localVoiceIds = localIds;
                    onlineVoiceIds = onlineIds;
                    localVoiceNames = localNames;
                    onlineVoiceNames = onlineNames;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // stop may have cleared the player between init and this post;
                            // start-up is then abandoned with the failure toast.
                            if (ttsPlayer == null) {
                                APP.showToast(R.string.tts_tip_init_tts_fail);
                                APP.hideProgressDialog();
                                return;
                            }
                            if (viewListener != null) {
                                viewListener.onTtsInitFinished();
                            }
                            Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
                            int netType = Device.getNetType();
                            // "##_##_##" means no voice has been chosen yet, so take the first one
                            if (readConfig.mTTSVoiceL != null && "##_##_##".equals(readConfig.mTTSVoiceL)
                                    && getLocalVoiceIds() != null && getLocalVoiceIds().length > 0) {
                                // Both the in-memory field and the persisted setting are updated,
                                // and the name at index 0 is paired with the id at index 0; the
                                // online branch below does the same.
                                readConfig.changeTTSVoiceLocalTo(readConfig.mTTSVoiceL = localVoiceIds[0]);
                                readConfig.changeTTSVoiceNameLocalTo(readConfig.mTTSNameL = localVoiceNames[0]);
                            }
                            if (readConfig.mTTSVoiceO != null && "##_##_##".equals(readConfig.mTTSVoiceO)
                                    && getOnlineVoiceIds() != null && getOnlineVoiceIds().length > 0) {
                                readConfig.changeTTSVoiceOnlineTo(readConfig.mTTSVoiceO = onlineVoiceIds[0]);
                                readConfig.changeTTSVoiceNameOnlineTo(readConfig.mTTSNameO = onlineVoiceNames[0]);
                            }
                            AppSingletons.getInstance().prepare();
                            // Mode 1 with net type -1 plays in mode 0 with the local voice, but
                            // mTTSMode in the config is left unchanged.
                            if (readConfig.mTTSMode == 1 && netType == -1) {
                                // Online mode without network falls back to the local voice
                                if (viewListener != null) {
                                    viewListener.onTtsModeChanged(0);
                                }
                                // The engine enters read-aloud state first, then mode, speed,
                                // voice and volume are applied before play; each setter is skipped
                                // when the plugin's flag bit for it is clear.
                                engine.startTTS();
                                setTtsMode(0);
                                setSpeed(readConfig.mTTSSpeed);
                                setVoice(readConfig.mTTSVoiceL);
                                setVolume(DEFAULT_VOLUME);
                                ttsPlayer.play();
                                lastActiveTime = SystemClock.uptimeMillis();
                                try {
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception ignore) {
                                }
                                // Stream 3 and request 1 are AudioManager.STREAM_MUSIC and
                                // AUDIOFOCUS_GAIN; the grant result is not checked, and playback
                                // has already started. A failed media button registration is
                                // swallowed.
                                audioManager.requestAudioFocus(TtsController.this, 3, 1);
                                showNotification();
                                // Fills a missing local voice name by finding the voice id in
                                // localVoiceIds and taking the name at the same index; the loop
                                // returns at the first match, and with no match the name stays
                                // empty.
                                if (TextUtils.isEmpty(readConfig.mTTSNameL) && localVoiceIds != null) {
                                    for (int i = 0; i < localVoiceIds.length; i++) {
                                        if (localVoiceIds[i].equals(readConfig.mTTSVoiceL)) {
                                            readConfig.changeTTSVoiceNameLocalTo(readConfig.mTTSNameL = localVoiceNames[i]);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // Mode 0 uses the local voice and name, and any other mode uses
                                // the online ones.
                                String voice = readConfig.mTTSMode == 0 ? readConfig.mTTSVoiceL : readConfig.mTTSVoiceO;
                                String voiceName = readConfig.mTTSMode == 0 ? readConfig.mTTSNameL : readConfig.mTTSNameO;
                                engine.startTTS();
                                setTtsMode(readConfig.mTTSMode);
                                setSpeed(readConfig.mTTSSpeed);
                                setVoice(voice);
                                setVolume(DEFAULT_VOLUME);
                                ttsPlayer.play();
                                lastActiveTime = SystemClock.uptimeMillis();
                                try {
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception ignore) {
                                }
                                audioManager.requestAudioFocus(TtsController.this, 3, 1);
                                showNotification();
                                // Same name lookup against the id list of the chosen mode; a null
                                // list skips the search.
                                if (TextUtils.isEmpty(voiceName)) {
                                    String[] ids = readConfig.mTTSMode == 0 ? localVoiceIds : onlineVoiceIds;
                                    for (int i = 0; ids != null && i < ids.length; i++) {
                                        if (ids[i].equals(voice)) {
                                            if (readConfig.mTTSMode == 0) {
                                                readConfig.changeTTSVoiceNameLocalTo(readConfig.mTTSNameL = localVoiceNames[i]);
                                                return;
                                            }
                                            readConfig.changeTTSVoiceNameOnlineTo(readConfig.mTTSNameO = onlineVoiceNames[i]);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // A failed init tears down the freshly created player as a stop would, then
                    // reports the failure; the progress dialog is hidden on both paths.
                    stopPlayback(BID.ExitReason.notRecord);
                    APP.showToast(R.string.tts_tip_init_tts_fail);
                }
                APP.hideProgressDialog();
            }

            @Override
            public void onStatusChange(TTSStatus status) {
                // Pause counts as a stop only while networkAllowed is set, and Play triggers a
                // refresh only while no setting is being applied; onTtsStatusChanged and the
                // notification update run for every status.
                if (status == TTSStatus.Pause && networkAllowed) {
                    notifyViewStopped();
                } else if (status == TTSStatus.Play && !applyingSettings) {
                    notifyViewChanged();
                }
                if (viewListener != null) {
                    viewListener.onTtsStatusChanged(status);
                }
                updateNotification();
            }

            @Override
            public void onContentComplete(TTSContent content) {
            }

            @Override
            public void onNeedMoreContent(final LoadDirction direction, final TTSContent source) {
                // Called when the player needs more text; the work runs on the application handler
                // and gives up if the engine or the player has gone away in the meantime.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (engine == null || ttsPlayer == null) {
                            return;
                        }
                        String pos;
                        LoadDirction dir = direction;
                        // Without a source sentence, reading starts at the engine's current
                        // position with direction next_here. Otherwise pre reads back from the
                        // source's start, and any other direction continues from its end.
                        if (source == null) {
                            pos = engine.getPosition();
                            dir = LoadDirction.next_here;
                        } else {
                            pos = dir == LoadDirction.pre ? ((TtsPosition) source.mPos).posStart : ((TtsPosition) source.mPos).posEnd;
                        }
                        // Requests 100 nodes, passing the direction as its ordinal; if none come
                        // back, or all are null or empty, the player is cancelled because there is
                        // nothing to read.
                        JNIPositionContent[] nodes = engine.getTTSContent(pos, dir.ordinal(), 100);
                        if (nodes == null || nodes.length <= 0) {
                            ttsPlayer.cancel(true);
                            return;
                        }

                        List<TTSContent> list = new ArrayList<>();
                        for (int i = 0; i < nodes.length; i++) {
                            if (nodes[i] == null || TextUtils.isEmpty(nodes[i].content)) {
                                continue;
                            }
                            LOG.E("MD_DEBUG", "Position:[" + nodes[i].posStart + "," + nodes[i].posEnd + "]");
                            TtsPosition p = new TtsPosition(nodes[i].posStart, nodes[i].posEnd);
                            list.add(new TTSContent(p, nodes[i].content));
                        }
                        if (!list.isEmpty()) {
                            ttsPlayer.pushContent(list);
                        } else {
                            ttsPlayer.cancel(true);
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * Any failure, including no receiver being registered, is swallowed, and mediaReceiver is only
     * cleared after a successful unregister.
     */
    public void unregisterMediaReceiver() {
        try {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Starts the plugin flow for the download path from the current activity; it is used when the
     * plugin is missing, unsupported, fails to load or is accepted in a dialog.
     */
    private void launchPlugin() {
        String pluginPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        Plugin.startPlugin(APP.getCurrActivity(), new String[]{pluginPath});
    }

    /**
     * Notification work goes to TTSService as startService actions; a failure to start the service
     * is logged and otherwise ignored.
     */
    public void clearNotification() {
        Intent service = new Intent(context, TTSService.class);
        service.setAction("com.torbedor.ireader.tts.clearnotification");
        try {
            context.startService(service);
        } catch (Throwable t) {
            LOG.e(t);
        }
    }

    /**
     * Sends book name, chapter name and the status ordinal, using Uninit when no player exists, as
     * after stopPlayback.
     */
    public void updateNotification() {
        String chapterName = engine.getChapterNameCur();
        String bookName = readController.getBookItem().mName;
        TTSStatus status = TTSStatus.Uninit;
        if (ttsPlayer != null) {
            status = ttsPlayer.getStatus();
        }
        Intent intent = new Intent(context, TTSService.class);
        intent.setAction("com.torbedor.ireader.tts.updatenotification");
        intent.putExtra("title", bookName);
        intent.putExtra("message", chapterName);
        intent.putExtra("status", status.ordinal());
        try {
            context.startService(intent);
        } catch (Throwable t) {
            LOG.e(t);
        }
    }

    /**
     * Like updateNotification but also passes the local cover path and, for a book with a non-zero
     * id, a cover download URL; id 0 sends an empty URL.
     */
    private void showNotification() {
        String message = engine.getChapterNameCur();
        String bookName = readController.getBookItem().mName;
        String bookCover = readController.getBookItem().mCoverPath;
        TTSStatus status = TTSStatus.Uninit;

        String onlineCover = "";
        if (readController != null) {
            BookItem book = readController.getBookItem();
            if (book != null && book.mBookID != 0) {
                onlineCover = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.mBookID);
            }
        }
        if (ttsPlayer != null) {
            status = ttsPlayer.getStatus();
        }
        Intent intent = new Intent(context, TTSService.class);
        intent.setAction("com.torbedor.ireader.tts.shownotification");
        intent.putExtra("title", bookName);
        intent.putExtra("message", message);
        intent.putExtra("coverpath", bookCover);
        intent.putExtra("coverurl", onlineCover);
        intent.putExtra("status", status.ordinal());
        try {
            context.startService(intent);
        } catch (Throwable t) {
            LOG.e(t);
        }
    }

    /**
     * Event 11 starts the plugin flow; event 1 and every other event close the dialog without
     * action, and showInstallDialog behaves the same way.
     */
    public void showUpdateDialog() {
        APP.showDialog_custom(getString(R.string.update_tip),
                getString(R.string.tts_dlg_force_update_message), R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventType, Object data) {
                        if (eventType == 1) {
                            return;
                        }
                        if (eventType == 11) {
                            launchPlugin();
                        }
                    }
                }, true, null);
    }

    public void showInstallDialog() {
        APP.showDialog_custom(getString(R.string.install_tts_plugin),
                getString(R.string.tts_dlg_notinstall_message), R.array.alert_btn_tip_install_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventType, Object data) {
                        if (eventType == 1) {
                            return;
                        }
                        if (eventType == 11) {
                            launchPlugin();
                        }
                    }
                }, true, null);
    }

    /**
     * Event 11 starts the plugin flow, event 1 does nothing, and any other event loads the
     * installed plugin through requestPluginDownload instead.
     */
    public void showHasUpdateDialog() {
        APP.showDialog_custom(getString(R.string.tts_dlg_restmind_title),
                getString(R.string.tts_dlg_has_update_message), R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventType, Object data) {
                        if (eventType == 1) {
                            return;
                        }
                        if (eventType == 11) {
                            launchPlugin();
                        } else {
                            requestPluginDownload();
                        }
                    }
                }, true, null);
    }

    /**
     * Single teardown path: it stops and drops the player, resets all sleep-timer state, tells the
     * view, clears the notification and releases media buttons and audio focus. The body is
     * skipped when there is no player, so a second call shows no second exit toast.
     */
    private void stopPlayback(BID.ExitReason bid) {
        if (ttsPlayer != null) {
            ttsPlayer.stop();
            synchronized (this) {
                ttsPlayer = null;
            }
            sleepRemaining = 0;
            sleepMinutes = 0;
            accumulatedMs = 0;
            progressStartMs = 0;
            if (viewListener != null) {
                viewListener.onTtsExit();
            }
            notifyViewChanged();
            APP.showToast(R.string.tts_tip_exit);
            clearNotification();
            if (audioManager != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                } catch (Throwable t) {
                    LOG.e(t);
                }
                try {
                    audioManager.abandonAudioFocus(this);
                } catch (Throwable t) {
                    LOG.e(t);
                }
            }
        }
    }

    public void cancel2(boolean isImmediately) {
        if (ttsPlayer != null) {
            ttsPlayer.cancel(isImmediately);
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

    /**
     * The supplier is only requested when bit 0x10 of supportFlags is set; otherwise, or without a
     * player, the result is 0.
     */
    public int getTtsSupplier() {
        if (ttsPlayer != null && (supportFlags & 0x10) == 0x10) {
            return ttsPlayer.getSupplier();
        }
        return 0;
    }

    /**
     * Returns null when no player exists, whereas isInStatus returns false in that case.
     */
    public TTSStatus getStatus2() {
        if (ttsPlayer == null) {
            return null;
        }
        return ttsPlayer.getStatus();
    }

    public int getSleepRemaining() {
        return sleepRemaining;
    }

    /**
     * False without a player, or for any status other than Play and Pause, such as Uninit.
     */
    public boolean isPlayingOrPaused() {
        return ttsPlayer != null && (ttsPlayer.getStatus() == TTSStatus.Play || ttsPlayer.getStatus() == TTSStatus.Pause);
    }

    public boolean isInStatus(TTSStatus status) {
        return ttsPlayer != null && status == ttsPlayer.getStatus();
    }

    public boolean hasPlayer() {
        return ttsPlayer != null;
    }

    public void nextSentence2() {
        if (ttsPlayer != null) {
            ttsPlayer.nextSentence();
        }
    }

    /**
     * Restarts reading from message.str1: the queue is cancelled first, then one node is fetched
     * for pre and 100 for any other direction, and play is called once the content is pushed. If
     * the engine returns null or only empty nodes, the player stays cancelled with no new content.
     */
    public void reloadContent(JNIMessageStrs message, int direction, int size) {
        if (ttsPlayer == null || engine == null) {
            return;
        }
        ttsPlayer.cancel(true);
        JNIPositionContent[] nodes = engine.getTTSContent(message.str1, direction,
                direction == LoadDirction.pre.ordinal() ? 1 : 100);
        if (nodes == null) {
            return;
        }
        List<TTSContent> list = new ArrayList<>();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null || TextUtils.isEmpty(nodes[i].content)) {
                continue;
            }
            TtsPosition p = new TtsPosition(nodes[i].posStart, nodes[i].posEnd);
            list.add(new TTSContent(p, nodes[i].content));
        }
        if (list.isEmpty()) {
            return;
        }
        ttsPlayer.pushContent(list);
        ttsPlayer.play();
    }

    public void pause2() {
        // Zeroing the stamp keeps paused time out of the sleep count; the next progress callback
        // restarts measuring.
        progressStartMs = 0;
        if (ttsPlayer != null) {
            ttsPlayer.pause();
        }
    }

    public void play2() {
        if (ttsPlayer != null) {
            ttsPlayer.play();
        }
    }

    public void previousSentence() {
        if (ttsPlayer != null) {
            ttsPlayer.preSentence();
        }
    }

    /**
     * Only takes effect while a player exists, so the rest reminder measures from the latest
     * activity during playback.
     */
    public void refreshLastActiveTime() {
        if (ttsPlayer != null) {
            lastActiveTime = SystemClock.uptimeMillis();
        }
    }

    public void resume2() {
        if (ttsPlayer != null) {
            ttsPlayer.resume();
        }
    }

    public void setEngine(core engine) {
        this.engine = engine;
    }

    /**
     * Ignored without a player, so a value set before start-up is not kept; setNetworkAllowed
     * follows the same rule.
     */
    public void setApplyingSettings(boolean value) {
        if (ttsPlayer != null) {
            applyingSettings = value;
        }
    }

    public void setNetworkAllowed(boolean value) {
        if (ttsPlayer != null) {
            networkAllowed = value;
        }
    }

    /**
     * Resets the countdown so that remaining equals minutes and the next tick restarts measuring;
     * 0 disables timeout stops, because checkSleepTimer requires sleepMinutes above 0.
     */
    public void setSleepMinutes(int minutes) {
        sleepMinutes = minutes;
        sleepRemaining = minutes;
        accumulatedMs = 0;
        progressStartMs = 0;
    }

    public void setViewListener(TtsViewListener listener) {
        viewListener = listener;
    }

    /**
     * Codes are the AudioManager focus constants: 1 (gain) resumes only a pause caused by focus
     * loss, and -1 (loss) stops read-aloud. -2 (transient loss) and -3 (loss with ducking) both
     * pause playing speech and record that focus caused it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case 1:
                if (isInStatus(TTSStatus.Pause) && pausedByFocus) {
                    pausedByFocus = false;
                    ttsPlayer.resume();
                }
                break;
            case -1:
                if (ttsPlayer != null) {
                    stop(BID.ExitReason.audioFoucs, true);
                }
                break;
            case -2:
                if (isInStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    pause2();
                }
                break;
            case -3:
                if (isInStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    pause2();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each setter applies only when a player exists and the plugin advertises the matching flag
     * bit, with applyingSettings set around the call; the mode is passed as a boolean, true for
     * any non-zero mode.
     */
    public void setTtsMode(int mode) {
        if (ttsPlayer != null && (supportFlags & 8) == 8) {
            applyingSettings = true;
            ttsPlayer.setTTSMode(mode != 0);
            applyingSettings = false;
        }
    }

    public void setSpeed(int speed) {
        if (ttsPlayer != null && (supportFlags & 4) == 4) {
            applyingSettings = true;
            ttsPlayer.setSpeed(speed);
            applyingSettings = false;
        }
    }

    /**
     * Voice errors from the plugin are caught and logged here, so applyingSettings is reset even
     * when setVoice throws.
     */
    public void setVoice(String voiceId) {
        if (ttsPlayer != null && (supportFlags & 2) == 2) {
            applyingSettings = true;
            try {
                ttsPlayer.setVoice(voiceId);
            } catch (Throwable t) {
                LOG.e(t);
            }
            applyingSettings = false;
        }
    }

    public void setVolume(int volume) {
        if (ttsPlayer != null && (supportFlags & 1) == 1) {
            applyingSettings = true;
            ttsPlayer.setVolume(volume);
            applyingSettings = false;
        }
    }

    /**
     * Does nothing while a player exists. Otherwise it loads the plugin into a reused PluginHost:
     * success leads to initPlayer, and failure or no support leads to launchPlugin. A missing
     * plugin opens the install dialog unless a download task for it already exists.
     */
    public void requestPluginDownload() {
        if (ttsPlayer != null) {
            return;
        }
        PluginLoader loader = new PluginLoader("plugin_tts");
        if (pluginHost == null) {
            pluginHost = new PluginHost("plugin_tts");
        }
        loader.loadPlugin(pluginHost, new PluginLoadListener() {
            @Override
            public void onPluginFailed() {
                launchPlugin();
            }

            @Override
            public void onPluginIsLoading() {
                APP.showProgressDialog(getString(R.string.tts_plg_init_progress));
            }

            @Override
            public void onPluginLoadFinish() {
                APP.hideProgressDialog();
            }

            @Override
            public void onPluginNotSupport() {
                launchPlugin();
            }

            @Override
            public void onPlugingNotInstalled() {
                String path = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                boolean hasTask = FileDownloadManager.getInstance().getTask(path) != null;
                if (hasTask) {
                    launchPlugin();
                } else {
                    showInstallDialog();
                }
            }

            @Override
            public void onSuccess(Class<?> playerClass) {
                if (!initPlayer(pluginHost, playerClass)) {
                    APP.showToast(R.string.tts_tip_init_tts_fail);
                }
            }
        });
    }

    /**
     * Runs after each counted minute. While playing, a timer at 0 or below stops read-aloud;
     * otherwise the view receives the remaining minutes. After more than REST_REMIND_INTERVAL_MS
     * since lastActiveTime, playback pauses and a dialog asks whether to continue.
     */
    private void checkSleepTimer() {
        if (isInStatus(TTSStatus.Play) && sleepMinutes > 0 && sleepRemaining <= 0) {
            stop(BID.ExitReason.timeout, true);
            return;
        }

        if (viewListener != null) {
            viewListener.onSleepRemainingChanged(sleepRemaining);
        }
        // Suggest a break after two hours of continuous listening
        if (isInStatus(TTSStatus.Play) && SystemClock.uptimeMillis() - lastActiveTime > REST_REMIND_INTERVAL_MS) {
            pause2();
            APP.showDialog_custom(getString(R.string.tanks_tip), getString(R.string.tts_dlg_restmind_message),
                    R.array.alert_btn_tip_exit_tts, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventType, Object data) {
                            if (eventType == 1) {
                                return;
                            }
                            // Event 11 resumes and restarts the two-hour window; any other event
                            // except 1 stops read-aloud, as does event 11 when the player is
                            // already gone.
                            boolean resume = eventType == 11;
                            if (resume && ttsPlayer != null) {
                                lastActiveTime = SystemClock.uptimeMillis();
                                ttsPlayer.resume();
                            } else {
                                stop(BID.ExitReason.dlg, true);
                            }
                        }
                    }, false, null);
        }
    }

    /**
     * Tears the player down through stopPlayback when one exists; with exit true the engine also
     * leaves read-aloud state, even if no player was active.
     */
    public void stop(BID.ExitReason bid, boolean exit) {
        if (ttsPlayer != null) {
            stopPlayback(BID.ExitReason.notRecord);
        }
        if (engine != null && exit) {
            engine.stopTTS();
        }
    }
}
