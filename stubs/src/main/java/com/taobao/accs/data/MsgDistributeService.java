// Stand-in for the ACCS message distribution service (com.taobao.accs.data.MsgDistributeService); the app names it only to stop it.
package com.taobao.accs.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MsgDistributeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
