// Stand-in for the Umeng push callback service (com.umeng.message.UmengMessageCallbackHandlerService); the app names it only to stop it.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengMessageCallbackHandlerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
