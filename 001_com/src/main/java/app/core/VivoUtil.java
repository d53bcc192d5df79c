/*
 * Reads the ro.vivo.os.version system property and grades the version it holds.
 */
package app.core;

import android.os.Build;

import com.torbedor.iReader.tools.Util;

public class VivoUtil {
    public static boolean isVivo() {
        // True only on API 23 or later when getVivoType returns 1.
        return Build.VERSION.SDK_INT >= 23 && getVivoType() > 0 ? true : false;
    }

    /**
     * 根据 vivo 系统版本号判断机型类型
     *
     * @return -1：非vivo机型；0：vivo系统版本较低或版本号无法解析；1：其他vivo系统版本
     */
    public static int getVivoType() {
        String vivoVersion = Util.getSystemProperty("ro.vivo.os.version");
        if (!StringUtil.isEmpty(vivoVersion)) {
            try {
                // Cutoffs differ by part count: "2" and "2.5" give 0, while "2.5.1" and "3.0" give
                // 1, since three-part versions return 0 only below 2.5. Any parse failure also
                // gives 0.
                String[] split = vivoVersion.split("\\.");
                if (split.length == 1
                        && (Integer.valueOf(split[0]) <= 2)
                        || (split.length == 2
                        && (Integer.valueOf(split[0]) < 2 || (Integer
                        .valueOf(split[0]) == 2 && Integer
                        .valueOf(split[1]) <= 5)))) {
                    return 0;
                }
                if (split.length > 2) {
                    if (Integer.valueOf(split[0]) < 2) {
                        return 0;
                    } else if (Integer.valueOf(split[0]) == 2
                            && Integer.valueOf(split[1]) < 5) {
                        return 0;
                    }
                }
                return 1;
            } catch (Throwable t) {
                return 0;
            }
        } else {
            return -1;
        }

    }
}
