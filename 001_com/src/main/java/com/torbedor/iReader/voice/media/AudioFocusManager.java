/*
 * Pauses and resumes an IFocusPlayer in response to audio-focus changes, phone call states and
 * headset unplug broadcasts. The constructor registers the call-state listener and the headset
 * receiver at once, while focus is only taken when requestFocus is called and is dropped by
 * releaseFocus. The focus and call callbacks post their work to a main-looper handler, so their
 * player calls all run on the main thread. Each source keeps its own resume flag, so a pause from
 * one source is only undone by that same source; onDestroy unregisters the call listener and the
 * receiver.
 */
package com.torbedor.iReader.voice.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

/**
 * 和语音媒体焦点监听与释放有关
 */
public class AudioFocusManager {

    private AudioManager      audioManager;
    private IFocusPlayer      player;
    private PhoneCallListener phoneCallListener;
    /**
     * Shared by the focus listener and the call listener, so their player calls run one at a time
     * on the main thread instead of on the callback thread.
     */
    private final Handler     handler = new Handler(Looper.getMainLooper());

    public AudioFocusManager(IFocusPlayer player) {
        this.player = player;
        Context context = IreaderApplication.getInstance();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager can be null on devices without telephony; then phoneCallListener stays
        // null and onDestroy's null check skips the telephony part.
        if (tm != null) {
            phoneCallListener = new PhoneCallListener();
            tm.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        registerBroadcast();
    }

    /**
     * The same listener object is passed to both requestAudioFocus and abandonAudioFocus, which is
     * how AudioManager matches a release to its request.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        // Set only when this listener paused a playing player, so a later gain restarts only that
        // case and leaves a player stopped by other means alone.
        private boolean resumeOnFocus;

        @Override
        public void onAudioFocusChange(int focusChange) {
            handler.post(() -> handleFocusChange(focusChange));
        }

        private void handleFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!player.isPlaying() && resumeOnFocus) {
                        player.start();
                        resumeOnFocus = false;
                    }
                    break;

                // focusChange 0 stops rather than pauses and leaves resumeOnFocus untouched, so no
                // later gain restarts playback.
                case 0:
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    break;

                // Transient and permanent loss are handled alike. Example: while playing,
                // LOSS_TRANSIENT pauses and sets the flag; the next GAIN sees not playing plus
                // flag, starts the player and clears the flag.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player.isPlaying()) {
                        player.pause();
                        resumeOnFocus = true;
                    }
                    break;
            }
        }

    };

    public void releaseFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * Asks for lasting focus on the music stream; the returned result is not checked, so playback
     * does not depend on the grant.
     */
    public void requestFocus() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 来电监测，电话响铃，暂停播放
     */
    public class PhoneCallListener extends PhoneStateListener {
        /**
         * Set when ringing paused playback; it keeps an idle state from restarting a player that
         * was not playing before the call.
         */
        private boolean resumeOnIdle;

        @Override
        public void onCallStateChanged(int state, String number) {
            handler.post(() -> handleCallState(state));
        }

        private void handleCallState(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (player.isPlaying()) {
                        player.pause();
                        resumeOnIdle = true;
                    }
                    break;
                // An idle state with no earlier ringing pause does nothing, since resumeOnIdle is
                // still false.
                case TelephonyManager.CALL_STATE_IDLE:
                    // 电话响铃后被挂断
                    if (resumeOnIdle && !player.isPlaying()) {
                        player.start();
                        resumeOnIdle = false;
                    }
                    break;
            }
        }
    }

    /**
     * Nulling phoneCallListener makes a repeated call skip the telephony part; the receiver
     * unregister is wrapped because unregistering a receiver that is not registered throws.
     */
    public void onDestroy() {
        TelephonyManager tm = (TelephonyManager) IreaderApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && phoneCallListener != null) {
            tm.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
        }
        try {
            IreaderApplication.getInstance().unregisterReceiver(headsetReceiver);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Passing CONSTANT.PERMISSION_BROADCAST limits delivery to senders holding that permission; a
     * registration failure is only logged, leaving the manager without headset handling.
     */
    public void registerBroadcast() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            IreaderApplication.getInstance().registerReceiver(headsetReceiver, intentFilter,
                    CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Headset events only pause, with no resume flag; the state extra defaults to 0, so a plug
     * intent lacking it takes the same pause path.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 0:
                        // 耳机拔出，暂停播放
                        if (player.isPlaying()) {
                            player.pause();
                        }
                        break;
                }
            }
        }
    };
}
