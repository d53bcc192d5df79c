/*
 * Close helpers that accept null and discard any failure from close.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class IoUtils {
    public static void log(String msg, int pid) {
    }

    public static void closeZip(ZipFile zip) {
        if (zip != null) {
            try {
                // Swallows only IOException, while closeQuietly below swallows any Throwable,
                // errors included.
                zip.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
            }
        }
    }
}
