/*
 * Turns start intents into commands for the VoicePlayManager singleton, then passes every intent
 * on to AudioNotificationServiceBase. onStartCommand matches the action against the ACTION_
 * constants and reads that action's extras: "task" for a ChapterBean, "showDialog", "speed", and
 * "list" with "name" for a playlist. The other overrides give the base class its notification
 * target, ClubPlayerActivity, its foreground and notification action strings, and service flag 2.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.util.ArrayList;

@VersionCode(750)
public class VoiceService extends AudioNotificationServiceBase {

    public static final String ACTION_SETPLAYLIST = "com.torbedor.ireader.voice.setplaylist";
    public static final String ACTION_SEEK_BY = "com.torbedor.ireader.voice.seekby";
    public static final String ACTION_SPEED = "com.torbedor.ireader.voice.speed";
    public static final String ACTION_STOP = "com.torbedor.ireader.voice.stop";
    public static final String ACTION_PAUSE = "com.torbedor.ireader.voice.pause";
    public static final String ACTION_PLAY = "com.torbedor.ireader.voice.play";
    public static final String ACTION_RELEASE_LOCK = "com.torbedor.ireader.voice.releaselock";

    public static final String ACTION_START_FOREGROUND = "com.torbedor.ireader.voice.startforground";
    public static final String ACTION_STOP_FOREGROUND = "com.torbedor.ireader.voice.stopforground";

    /**
     * Returned by getServiceFlag; SubscribeService uses 1.
     */
    public static final int SERVICE_FLAG = 2;
    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.voice.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.voice.updatenotification";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.voice.clearnotification";

    @Override
    public Class getIntentComponentClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips dispatch and goes straight to the super call.
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case VoiceService.ACTION_PLAY:
                    handlePlay(intent);
                    break;
                case VoiceService.ACTION_SPEED:
                    handleSpeed(intent);
                    break;
                case VoiceService.ACTION_STOP:
                    handleStop(intent);
                    break;
                case VoiceService.ACTION_SEEK_BY:
                    handleSeekBy(intent);
                    break;
                case VoiceService.ACTION_PAUSE:
                    handlePause(intent);
                    break;
                case VoiceService.ACTION_RELEASE_LOCK:
                    // releaseLocks is not defined in this class, so the inherited implementation
                    // handles this action.
                    releaseLocks();
                    break;
                case VoiceService.ACTION_SETPLAYLIST:
                    setPlayList(intent);
                    break;

                // Unmatched actions, such as the foreground and notification ones, do nothing here
                // and are left to the super call below.
                default:
                    break;
            }
        }

        // The base class sees every intent, including ones already handled above, and its return
        // value becomes the service's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handlePause(Intent intent) {
        VoicePlayManager.getInstance().pause();
    }

    private void handlePlay(Intent intent) {
        ChapterBean chapterBean = (ChapterBean) intent.getSerializableExtra("task");
        // The flag is set before playChapter so playback sees it; a missing extra counts as true.
        VoicePlayManager.getInstance().wifiDialogShown = intent.getBooleanExtra("showDialog", true);

        VoicePlayManager.getInstance().playChapter(chapterBean);
    }

    private void handleSeekBy(Intent intent) {
        ChapterBean chapterBean = (ChapterBean) intent.getSerializableExtra("task");
        // Seeking takes a whole ChapterBean from the "task" extra rather than an offset, and
        // passes it to playOrSeek.
        VoicePlayManager.getInstance().playOrSeek(chapterBean);
    }

    private void handleSpeed(Intent intent) {
        // A missing extra leaves the speed at 1f.
        float speed = intent.getFloatExtra("speed", 1f);
        VoicePlayManager.getInstance().setSpeed(speed);
    }

    private void setPlayList(Intent intent) {
        ArrayList<ChapterBean> list = (ArrayList<ChapterBean>) intent.getSerializableExtra("list");
        // The "name" extra is passed to setPlaylist as bid, alongside the serialized chapter list.
        String bid = intent.getStringExtra("name");
        VoicePlayManager.getInstance().setPlaylist(list, bid);
    }

    private void handleStop(Intent intent) {
        VoicePlayManager.getInstance().stop();
    }

    @Override
    public String getActionStartForeground() {
        // Unlike SubscribeService, this subclass returns non-null start- and stop-foreground
        // actions to the base class.
        return ACTION_START_FOREGROUND;
    }

    @Override
    public String getActionStopForeground() {
        return ACTION_STOP_FOREGROUND;
    }

    @Override
    public String getActionClearNotification() {
        return ACTION_CLEAR_NOTIFICATION;
    }

    @Override
    public String getActionShowNotification() {
        return ACTION_SHOW_NOTIFICATION;
    }

    @Override
    public String getActionUpdateNotification() {
        return ACTION_UPDATE_NOTIFICATION;
    }

    @Override
    public String getNotificationExit() {
        return "com.torbedor.iReader.voice.media.exit";
    }

    @Override
    public String getNotificationPlay() {
        return "com.torbedor.iReader.voice.media.play";
    }

    @Override
    public int getServiceFlag() {
        return SERVICE_FLAG;
    }
}
