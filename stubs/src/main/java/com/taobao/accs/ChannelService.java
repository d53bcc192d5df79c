// Stand-in for the ACCS push channel service (com.taobao.accs.ChannelService); the app names it only to stop it.
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
