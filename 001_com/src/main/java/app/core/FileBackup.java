package app.core;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

/**
 * Small values kept in numbered files in the backup folder on storage, so they outlive cleared
 * app data.
 */
public class FileBackup {

    private static String getPath(int slot) {
        return PATH.getBackupDir() + ".slot" + slot;
    }

    public static boolean exists(int slot) {
        return FILE.isExist(getPath(slot));
    }

    public static String read(int slot) {
        return FILE.read(getPath(slot));
    }

    public static boolean write(int slot, String value) {
        return FILE.writePathContent(getPath(slot), value);
    }
}
