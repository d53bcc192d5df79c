/*
 * Static helpers: two pass bytes and a URL-safe flag, plus a charset in one, straight to am.a and
 * return its string; one checks this process for other running services.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.baidu.mobstat.am;

import java.util.List;

public final class BytesUtil {
    private BytesUtil() {
    }

    private static final String TAG = "Util";
    private static final boolean DEBUG = false;

    public static String encodeBytes(byte[] bytes, boolean urlSafe) {
        return am.a(bytes, urlSafe);
    }

    public static String encodeBytesCharset(byte[] bytes, String charset, boolean urlSafe) {
        return am.a(bytes, charset, urlSafe);
    }

    /**
     * 本进程是否存在其他服务
     */
    public static boolean hasOtherServiceInProcess(Context context, String service) {

        ActivityManager activityService = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // 最多100 个
        List<ActivityManager.RunningServiceInfo> services = activityService.getRunningServices(100);


        // Only the at most 100 entries returned above are scanned, and the first one in this
        // process whose class name differs from service returns true. The named service and other
        // processes' services are skipped. Example: if this process hosts A and B, asking about A
        // gives true; hosting only A gives false.
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.pid == Process.myPid()) {

                if (TextUtils.equals( info.service.getClassName(), service)) {
                    continue;
                } else {
                    return true;
                }
            }
        }

        return false;

    }
}
