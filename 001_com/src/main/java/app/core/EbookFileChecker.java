package app.core;

import java.io.File;

/** Whether a path is one of the app's own EBK3 books, present on disk. */
public class EbookFileChecker {

    public static boolean check(String path) {
        return path != null && path.toLowerCase().endsWith(".ebk3") && new File(path).isFile();
    }

    public static boolean isEbook(String path) {
        return check(path);
    }

    public static boolean isSupported(String path) {
        return check(path);
    }

    public static boolean isValid(String path) {
        return check(path);
    }
}
