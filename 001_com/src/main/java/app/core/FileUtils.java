/*
 * Static helpers over java.io.File for reading, sizing, moving, writing and deleting files by
 * path. Failures come back as null, 0 or false rather than exceptions, except where a File
 * argument is itself null. Streams are always closed in finally blocks, mostly through
 * closeQuietly.
 */
package app.core;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {


    /**
     * True only for an existing path that is not a directory; an empty or null path gives false.
     */
    public static boolean isFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return !file.isDirectory() && file.exists();
    }

    public static String readText(File file) {
        // A null file throws here; a missing file or a directory gives null.
        if (!file.isFile() || !file.exists()) {
            return null;
        }
        ByteArrayOutputStream out = null;
        BufferedInputStream in = null;
        try {
            out = new ByteArrayOutputStream();
            in = new BufferedInputStream(new FileInputStream(file));
            int read;
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, read);
            }
            // An empty file gives null, not an empty string, and so does any read or decoding
            // exception.
            if (out.size() > 0) {
                return new String(out.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return null;
    }

    /**
     * Null or empty path gives null; otherwise the result is readText's.
     */
    public static String readTextFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        return readText(file);
    }

    /**
     * Gives 0 for an empty path, a missing file or a directory, so 0 does not prove the file is
     * empty.
     */
    public static long fileLength(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        if (file.isFile()) {
            return file.length();
        }
        return 0;
    }

    public static boolean moveFile(String srcPath, String destPath) {
        if (TextUtils.isEmpty(srcPath)) {
            return false;
        }
        if (TextUtils.isEmpty(destPath)) {
            return false;
        }
        // Any regular file at the destination is removed first, because renameTo may not replace
        // an existing file on every platform.
        deleteFile(destPath);

        File src = new File(srcPath);
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            // Missing parent directories are created so the rename has a target folder.
            parent.mkdirs();
        }
        return src.renameTo(dest);
    }

    /**
     * Returns false if opening or writing throws; a failure while closing is only printed and
     * still yields true.
     */
    public static boolean writeBytes(byte[] datas, String path) {
        OutputStream out = null;
        try {
            File file = new File(path);
            // Either branch is followed by FileOutputStream, which creates or truncates the file
            // anyway.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            out = new BufferedOutputStream(new FileOutputStream(path));
            out.write(datas);
            out.flush();
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Only regular files are deleted; directories and empty paths give false.
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Null is allowed; close errors are printed, not thrown.
     */
    public static final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
