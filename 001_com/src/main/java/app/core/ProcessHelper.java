/*
 * Static Android helpers: one kills this app's processes named package:suffix, the other sets the
 * enabled state of the NocketReceiver component.
 */
package app.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.torbedor.nocket.receive.NocketReceiver;

import java.util.List;

public class ProcessHelper {

    public static void killProcess(Context context, String processSuffix) {
        List<ActivityManager.RunningAppProcessInfo> mRunningProcess = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo amProcess : mRunningProcess) {
            // The full name must match, so suffix "push" in package pkg matches only the process
            // pkg:push.
            if (amProcess.processName.equals(packageName + ":" + processSuffix)) {
                android.os.Process.killProcess(amProcess.pid);
            }
        }
    }

    public static void setReceiverEnabled(Context context, int state) {
        try {
            ComponentName component = new ComponentName(context, NocketReceiver.class);
            // Flag 1 is PackageManager.DONT_KILL_APP, so changing the state does not stop the app;
            // a failure only prints its stack trace.
            context.getPackageManager().setComponentEnabledSetting(component, state, 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
