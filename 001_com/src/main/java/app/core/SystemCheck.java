/*
 * Static environment checks: network reachability through a ping process, file existence and SD
 * card presence through the app's FILE and SDCARD helpers, and a write-storage permission check.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;

public class SystemCheck {

    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    // 禁止外部类去实例化
    public SystemCheck() {
        throw new AssertionError();
    }

    /**
     * Runs ping with 2 packets and a 100 second deadline against a fixed host, blocking the
     * calling thread until it exits; the result is true only for exit status 0. Any throwable,
     * including interruption, is logged and yields false.
     */
    public static boolean isNetworkReachable() {
        boolean isReachable = false;
        java.lang.Process p = null;
        try {
            StringBuilder pingAddress = new StringBuilder("ping -c 2 -w ");
            pingAddress.append(100).append(" ").append("www.baidu.com");
            p = Runtime.getRuntime().exec(pingAddress.toString());
            int status = p.waitFor();
            if (status == 0) {
                isReachable = true;
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            // Closing the three pipes and destroying the process on every path, including
            // failures, releases the child and its file descriptors.
            if (p != null) {
                try {
                    p.getOutputStream().close();
                    p.getInputStream().close();
                    p.getErrorStream().close();
                } catch (java.io.IOException ignored) {
                }
                p.destroy();
            }
        }
        return isReachable;
    }

    public static boolean fileExists(final String fileName) {
        return FILE.isExist(fileName);
    }

    public static boolean hasSdcard() {
        return SDCARD.hasSdcard();
    }

    /**
     * 判断是否有写sdcard的权限
     *
     * @return 有则true
     */
    private static boolean hasWriteStoragePermission(Context context) {
        return (context.checkCallingOrSelfPermission(PERMISSION_WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}
