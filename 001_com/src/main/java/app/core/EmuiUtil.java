package app.core;

import android.os.Build;

import com.torbedor.iReader.tools.Util;

/** Huawei EMUI checks. */
public class EmuiUtil {

    public static boolean isEmui() {
        return Util.isEMUI();
    }

    /** EMUI describes its rounded screen corners through its display-region API (API 20 and later). */
    public static boolean isRoundCornerScreen() {
        return isEmui() && Build.VERSION.SDK_INT >= 20;
    }
}
