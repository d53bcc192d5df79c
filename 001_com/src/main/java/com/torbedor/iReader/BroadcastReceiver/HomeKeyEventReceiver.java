package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;

/**
 * Home键广播：按下Home键离开书架时自动备份书架
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    private static final String SYSTEM_REASON = "reason";
    private static final String SYSTEM_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        if (SYSTEM_HOME_KEY.equals(intent.getStringExtra(SYSTEM_REASON))) {
            CloudSyncManager.getInstance().autoBackupIfNeeded(true);
        }
    }
}
