// Stand-in for the Agoo push service (org.android.agoo.accs.AgooService); the app names it only to stop it.
package org.android.agoo.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AgooService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
