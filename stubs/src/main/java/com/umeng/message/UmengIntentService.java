// Stand-in for the Umeng push intent service (com.umeng.message.UmengIntentService); the app names it only to stop it.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
