/*
 * Deletes a single name.dat file inside the directory path that CacheDirs.buildPath builds from
 * dir.
 */
package app.core;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class DatFileCleaner {
    public final ArrayList<String> paths = new ArrayList<>();

    public final void deleteDatFile(String dir, String name) {
        // A null or empty dir makes the call do nothing; name is not checked.
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        File file = new File(CacheDirs.buildPath(dir).append(File.separator).append(name).append(".dat").toString());
        if (file.exists()) {
            file.delete();
        }
    }
}
