package com.torbedor.iReader.Plug.Tts;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.read.Tts.TtsManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The read-aloud player of the TTS plugin, speaking through the device's text-to-speech engine:
 * contents are spoken one by one, and more are asked for when the queue runs dry.
 */
public class SystemTtsPlay implements ITtsPlay, IPlug {
    /** Supplier id of the device engine. */
    public static final int SUPPLIER_SYSTEM = 0;
    private static final int VERSION_CODE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<TTSContent> queue = new LinkedList<TTSContent>();
    private IPlatform platform;
    private TextToSpeech tts;
    private ITtsPlayListener listener;
    private ITtsPlayProgressListener progressListener;
    private TTSStatus status = TTSStatus.Uninit;
    private TTSContent current;
    private TTSContent lastSpoken;
    private float volume = 1.0f;
    private boolean online;
    private boolean playOnInit;

    @Override
    public boolean setPlatform(IPlatform platform) {
        this.platform = platform;
        return true;
    }

    @Override
    public String getPlugInfo() {
        return "system tts";
    }

    @Override
    public int getVer() {
        return VERSION_CODE;
    }

    @Override
    public void init(ITtsPlayListener playListener) {
        listener = playListener;
        tts = new TextToSpeech(platform.getAPPContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int result) {
                if (result != TextToSpeech.SUCCESS) {
                    listener.onError(ErrorCode.InitFailed);
                    listener.onInitComplete(false, 0, null, null, null, null);
                    return;
                }
                tts.setOnUtteranceProgressListener(new UtteranceListener());
                setStatus(TTSStatus.Stop);
                ArrayList<String> local = new ArrayList<String>(), remote = new ArrayList<String>();
                if (Build.VERSION.SDK_INT >= 21 && tts.getVoices() != null) {
                    for (Voice voice : tts.getVoices()) {
                        (voice.isNetworkConnectionRequired() ? remote : local).add(voice.getName());
                    }
                }
                String[] localIds = local.toArray(new String[0]), onlineIds = remote.toArray(new String[0]);
                listener.onInitComplete(true, TtsManager.TTSFlags.TTS_FLAG_SPEED | TtsManager.TTSFlags.TTS_FLAG_VOLUME | TtsManager.TTSFlags.TTS_FLAG_PITCH
                        | TtsManager.TTSFlags.TTS_FLAG_MODE, localIds, localIds, onlineIds, onlineIds);
                if (playOnInit) {
                    play();
                }
            }
        });
    }

    private class UtteranceListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            final TTSContent content = current;
            if (progressListener != null && content != null) {
                progressListener.onSpeakProgress(content, 0f);
            }
        }

        @Override
        public void onRangeStart(String utteranceId, final int start, int end, int frame) {
            final TTSContent content = current;
            if (progressListener != null && content != null && content.mContent.length() > 0) {
                progressListener.onSpeakProgress(content, start / (float) content.mContent.length());
            }
        }

        @Override
        public void onDone(String utteranceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TTSContent done = current;
                    if (done == null) {
                        return;
                    }
                    if (progressListener != null) {
                        progressListener.onSpeakProgress(done, 1.0f);
                    }
                    listener.onContentComplete(done);
                    lastSpoken = done;
                    current = null;
                    if (status == TTSStatus.Play) {
                        speakNext();
                    }
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ErrorCode.SpeakFailed);
                }
            });
        }
    }

    private void setStatus(TTSStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            listener.onStatusChange(newStatus);
        }
    }

    private void speak(TTSContent content) {
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        tts.speak(content.mContent, TextToSpeech.QUEUE_FLUSH, params, "tts" + System.identityHashCode(content));
    }

    private void speakNext() {
        current = queue.poll();
        if (current == null) {
            listener.onNeedMoreContent(LoadDirction.next, lastSpoken);
            return;
        }
        listener.onContentChange(current);
        speak(current);
    }

    @Override
    public void setPlayProgressListener(ITtsPlayProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public TTSStatus getStatus() {
        return status;
    }

    @Override
    public void pushContent(List<TTSContent> contents) {
        queue.addAll(contents);
        if (status == TTSStatus.Play && current == null) {
            speakNext();
        }
    }

    @Override
    public void play() {
        // The engine starts asynchronously: a play asked for before it is ready waits for onInit.
        playOnInit = tts != null && status == TTSStatus.Uninit;
        if (tts == null || status == TTSStatus.Uninit) {
            return;
        }
        setStatus(TTSStatus.Play);
        if (current == null) {
            speakNext();
        } else {
            speak(current);
        }
    }

    @Override
    public void pause() {
        if (status == TTSStatus.Play) {
            tts.stop();
            setStatus(TTSStatus.Pause);
        }
    }

    @Override
    public void resume() {
        if (status == TTSStatus.Pause) {
            play();
        }
    }

    @Override
    public void stop() {
        cancel(true);
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        setStatus(TTSStatus.Uninit);
    }

    @Override
    public void cancel(boolean clearContent) {
        if (tts != null) {
            tts.stop();
        }
        if (clearContent) {
            queue.clear();
            lastSpoken = null;
        }
        current = null;
        if (status != TTSStatus.Uninit) {
            setStatus(TTSStatus.Stop);
        }
    }

    @Override
    public void nextSentence() {
        tts.stop();
        lastSpoken = current;
        current = null;
        speakNext();
    }

    /** Drops what is queued and asks for the text before the current one. */
    @Override
    public void preSentence() {
        tts.stop();
        TTSContent from = current != null ? current : lastSpoken;
        queue.clear();
        current = null;
        listener.onNeedMoreContent(LoadDirction.pre, from);
    }

    /** speed runs 1 to 100 with 50 as the engine's normal rate. */
    @Override
    public void setSpeed(int speed) {
        tts.setSpeechRate(Math.max(1, speed) / 50f);
    }

    @Override
    public void setVoice(String voiceId) {
        if (Build.VERSION.SDK_INT < 21 || tts.getVoices() == null) {
            return;
        }
        for (Voice voice : tts.getVoices()) {
            if (voice.getName().equals(voiceId) && voice.isNetworkConnectionRequired() == online) {
                tts.setVoice(voice);
                return;
            }
        }
    }

    @Override
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume)) / 100f;
    }

    @Override
    public void setTTSMode(boolean online) {
        this.online = online;
    }

    @Override
    public int getSupplier() {
        return SUPPLIER_SYSTEM;
    }
}
