/*
 * Singleton that drives the playback notification through PluginRely service actions and handles
 * its play and exit buttons. showNotification records the album id and type as the current book,
 * clears the stopped flag and registers ControlReceiver; updateNotification sends only a new
 * status and is skipped after stopPlayback. ControlReceiver reads the player's current task and
 * state to start, pause, stop or open the player screen, and its exit action calls stopPlayback,
 * which stops the player, clears the notification and unregisters the receiver. Register and
 * unregister use a volatile flag checked both outside and inside a shared lock.
 */
package com.torbedor.iReader.voice.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;

import app.core.VoicePlayer;

public class PlayNotificationManager {

    /**
     * volatile plus the synchronized second check means concurrent first calls build only one
     * instance.
     */
    private static volatile PlayNotificationManager instance;
    private int reqType;
    private int albumId;

    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Set by stopPlayback and cleared by showNotification; while set, updateNotification makes no
     * service call.
     */
    private volatile boolean stopped;
    private volatile boolean registered = false;
    private static final Object lock = new Object();

    private PlayNotificationManager() {
        context = APP.getAppContext();
    }

    public static PlayNotificationManager getInstance() {
        if (instance == null) {
            synchronized (PlayNotificationManager.class) {
                if (instance == null) {
                    instance = new PlayNotificationManager();
                }
            }
        }
        return instance;
    }

    public class ControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final VoicePlayer player = VoicePlayManager.getInstance();
            final ChapterBean task = player.getCurPlayTasker();
            // Without a current task, either button does nothing.
            if (task == null) {
                return;
            }
            int state = player.getPlayState();

            String action = intent.getAction();
            // Action names are prefixed with the package name, matching the filter built in
            // registerReceiver.
            if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.play").equals(action)) {
                // In states 0 and 4 playback restarts through VoiceService with a new ChapterBean
                // carrying only ids and type, with percent -1, and a play click is recorded.
                if (state == 0 || state == 4) {
                    ChapterBean click = new ChapterBean();
                    click.mBookId = task.mBookId;
                    click.mChapterId = task.mChapterId;
                    click.mType = task.mType;
                    click.percent = -1;
                    Intent serviceIntent = new Intent(context, VoiceService.class);
                    serviceIntent.putExtra("task", click);
                    serviceIntent.setAction("com.torbedor.ireader.voice.play");
                    context.startService(serviceIntent);
                    sendClickEvent(task.mType, String.valueOf(task.mBookId), 1,
                            task.mChapterId, task.mChapterName);
                } else if (state == 5) {
                    startPlayerActivity(task);
                } else if (state == 3) {
                    player.pause();
                    sendClickEvent(task.mType, String.valueOf(task.mBookId), 0,
                            task.mChapterId, task.mChapterName);
                } else if (state == 5 || state == 1) {
                    player.stop();
                    sendClickEvent(task.mType, String.valueOf(task.mBookId), 0,
                            task.mChapterId, task.mChapterName);
                }

            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.exit").equals(action)) {
                stopPlayback();
            }
        }

        /**
         * Does nothing without a current activity; closing system dialogs collapses the
         * notification shade before the player screen opens. The outer reqType picks the
         * animation: 0 slides in from the left, anything else from the bottom.
         */
        private void startPlayerActivity(ChapterBean task) {
            if (APP.getCurrActivity() != null) {
                APP.getAppContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Intent intent = new Intent(context, ClubPlayerActivity.class);
                intent.putExtra("albumId", task.mBookId);
                intent.putExtra("reqType", task.mType);
                intent.putExtra("plugin_version", 0);
                APP.getCurrActivity().startActivity(intent);
                int id = reqType == 0 ? R.anim.push_left_in : R.anim.push_bottom_in;
                Util.overridePendingTransition(APP.getCurrActivity(), id, R.anim.anim_none);
            }
        }
    }

    /**
     * stopped is set first so updates arriving during the stop are skipped; albumId and reqType
     * become -1, so isCurrent is false for any book other than id -1 with type -1, and the next
     * state 1 or 3 event shows a fresh notification.
     */
    public void stopPlayback() {
        stopped = true;
        VoicePlayManager.getInstance().stop();
        PluginRely.startService(2, context,
                null, "com.torbedor.ireader.voice.clearnotification");
        albumId = -1;
        reqType = -1;
        unregisterReceiver();
    }

    public boolean isCurrent(int bookId, int reqType) {
        return this.albumId == bookId && this.reqType == reqType;
    }

    /**
     * Unlike stopPlayback, this leaves the player and notification alone; nulling receiver makes
     * the next registration create a new one.
     */
    public void release() {
        unregisterReceiver();
        receiver = null;
    }

    public void showNotification(int albumId, String coverurl, String title, String message, int status, int reqType) {
        // Registering first means the buttons work as soon as the plugin service shows the
        // notification.
        registerReceiver();
        this.albumId = albumId;
        this.reqType = reqType;
        stopped = false;
        Bundle bundle = new Bundle();
        bundle.putInt("albumId", albumId);
        bundle.putInt("reqType", reqType);
        bundle.putInt("plugin_version", 0);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("coverpath", PATH.getCover(coverurl));
        bundle.putString("coverurl", coverurl);
        bundle.putInt("status", status);
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.shownotification");
    }

    public void updateNotification(int status) {
        // The play entry is refreshed even after stopPlayback; only the service call is skipped.
        AudioPlayEntryUtils.refreshPlayEntry();
        if (stopped) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.updatenotification");
    }

    private void registerReceiver() {
        if (!registered) {
            // The flag is checked again under the lock so concurrent callers register only once.
            // IllegalArgumentException also marks it registered, while any other exception leaves
            // it false, so a later call retries.
            synchronized (lock) {
                if (!registered) {
                    try {
                        receiver = new ControlReceiver();
                        IntentFilter filter = new IntentFilter();// 获取IntentFilter实例
                        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.play");
                        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit");
                        context.registerReceiver(receiver, filter,
                                CONSTANT.PERMISSION_BROADCAST, null);
                        registered = true;
                    } catch (IllegalArgumentException e) {
                        registered = true;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        }
    }

    private void unregisterReceiver() {
        if (registered) {
            synchronized (lock) {
                // registered is only cleared when a receiver exists; IllegalArgumentException,
                // thrown for a receiver that is not registered, clears it too.
                if (registered) {
                    if (receiver != null) {
                        try {
                            context.unregisterReceiver(receiver);
                            registered = false;
                        } catch (IllegalArgumentException e) {
                            registered = false;
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 通知栏播放/停止点击统计
     */
    private void sendClickEvent(int type, String bookId, int playType, int chapterId, String chapterTitle) {
        // bookId is parsed back to an int for the download lookup. Example: type 27 with a
        // finished download and playType 1 reports biz_type knowledge_pay, type play and play_mode
        // local; any other download status reports online.
        DownloadStatus downloadStatus = PluginRely.getDownloadStatus(Integer.parseInt(bookId), chapterId, type);
        String clickName = playType != 0 ? "play" : "stop";
        ArrayMap<String, String> pageName = new ArrayMap<String, String>();
        pageName.put("biz_type", type == 27 ? "knowledge_pay" : "treader");

        pageName.put("page_type", "notice_bar");
        pageName.put("album_id", bookId);
        pageName.put("cli_res_type", "play");
        pageName.put("cli_res_id", String.valueOf(chapterId));
        pageName.put("cli_res_name", chapterTitle);
        pageName.put("type", clickName);
        pageName.put("play_mode", downloadStatus != DownloadStatus.FINISH ? "online" : "local");
        PluginRely.clickEvent(pageName, true, null);
    }

}
