/*
 * Handles a broadcast by logging it and asking the shared AlarmChannel instance to refresh its
 * alarm, without reading anything from the intent.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.tools.LOG;

import app.core.AlarmChannel;

public class BroadcastReceiverRate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.I("LOG", "----onReceive-----");
        AlarmChannel.getInstance().refreshAlarm();
    }

}
