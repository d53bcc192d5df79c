package com.torbedor.nocket.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.core.Logger;
import app.core.NetworkHelper;
import app.core.NocketContext;

public class NocketReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANGE_ACCOUNT = "com.torbedor.nocket.action.changeaccount";
    public static final String EXTRA_USER_NAME = "userName";
    public static final String ACTION_CHANGE_SWITCH = "com.torbedor.nocket.action.changeswitch";
    public static final String EXTRA_NOCKET_SWITCH = "nocket_switch";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Logger.info("NocketReceiver:" + intent.getAction());
        if (ACTION_CHANGE_ACCOUNT.equals(intent.getAction())) {
            NocketContext.getInstance().userName = intent.getStringExtra(EXTRA_USER_NAME);
        } else if (ACTION_CHANGE_SWITCH.equals(intent.getAction())) {
            NocketContext.getInstance().nocketSwitch = intent.getBooleanExtra(EXTRA_NOCKET_SWITCH, NocketContext.getInstance().getNocketSwitch());
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkHelper.getInstance().onConnChange(intent);
            Logger.info("PushReceiver received " + ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

}
