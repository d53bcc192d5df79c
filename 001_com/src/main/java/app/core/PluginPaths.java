package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

/** Where installed plugins and their optimized code live inside the app's own storage. */
public class PluginPaths {

    public static String getInsidePluginPath() {
        String dir = PATH.getDataDataRoot() + "plugins/";
        FILE.createDir(dir);
        return dir;
    }

    public static String getDexCacheParentDirectPath() {
        String dir = PATH.getDataDataRoot() + "dexcache/";
        FILE.createDir(dir);
        return dir;
    }

    /**
     * The name a native library is stored under for one plugin version: the tag goes before
     * ".so" (libx.so and 3 give libx_3.so), so versions do not overwrite each other.
     */
    public static String getFinalSoName(String soName, String tag) {
        if (soName == null || TextUtils.isEmpty(tag) || !soName.endsWith(".so")) {
            return soName;
        }
        return soName.substring(0, soName.length() - 3) + "_" + tag + ".so";
    }
}
