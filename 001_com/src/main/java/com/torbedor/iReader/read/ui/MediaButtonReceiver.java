/*
 * Turns hardware media-button presses and audio-becoming-noisy broadcasts into the app's own
 * broadcasts for play/pause, previous, next and unplugged. Each press is relayed once, on key-up
 * only. Key codes not listed are ignored.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

/**
 * 接收媒体按键进行音乐播放控制
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = null;
            // A missing or unreadable key event is logged and the broadcast is dropped.
            try {
                event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (event == null) {
                return;
            }
            int action = event.getAction();
            // Key-down events are ignored, so holding or pressing a button sends one broadcast per
            // release.
            if (KeyEvent.ACTION_UP == action) {
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                // 播放,暂停快捷键
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Intent playIntent = new Intent("com.torbedor.iReader.mediabutton.playmedia");
                    APP.getAppContext().sendBroadcast(playIntent);
                    break;
                // 上一曲
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Intent playPrevIntent = new Intent("com.torbedor.iReader.mediabutton.prevmedia");
                    APP.getAppContext().sendBroadcast(playPrevIntent);
                    break;
                // 下一曲
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Intent playNextIntent = new Intent("com.torbedor.iReader.mediabutton.nextmedia");
                    APP.getAppContext().sendBroadcast(playNextIntent);
                    break;
                }
            }
        }else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)){
            //耳机断开 插拔耳机
            Intent unplugIntent = new Intent("com.torbedor.iReader.mediabutton.unpluged");
            APP.getAppContext().sendBroadcast(unplugIntent);
        }
    }
}
