// Stand-in for the ANet runtime state (anet.channel.GlobalAppRuntimeInfo): asks Android whether this process is in the foreground.
package anet.channel;

import android.app.ActivityManager;

public final class GlobalAppRuntimeInfo {
    private GlobalAppRuntimeInfo() {
    }

    public static boolean isAppBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
