package app.core;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The files of the current skin (PATH.getSkinDir() + name), by file name, and the skin's theme version.
 */
public class SkinFileStore {

    private String themeVersion;
    private String skinName;
    private final Map<String, File> files = new HashMap<>();

    public void setThemeVersion(String version) {
        themeVersion = version;
    }

    /** Lists the skin's files; an absent skin folder leaves the list empty. */
    public synchronized void loadThemeResources(String name) {
        skinName = name;
        files.clear();
        File[] list = new File(PATH.getSkinDir() + name).listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile()) {
                    files.put(file.getName(), file);
                }
            }
        }
    }
}
