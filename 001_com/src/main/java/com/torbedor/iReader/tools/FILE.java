package com.torbedor.iReader.tools;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers by path. Writes create missing parent directories.
 */
public class FILE {

    private static final int BUFFER_SIZE = 8192;

    public static boolean isExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isDirExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isDirectory();
    }

    public static boolean createDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the parent directories of a file path and returns the parent directory. */
    public static File createDirWithFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return parent;
    }

    public static boolean createEmptyFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        createDirWithFile(path);
        try {
            File file = new File(path);
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    public static boolean delete(String path) {
        return !TextUtils.isEmpty(path) && delete(new File(path));
    }

    public static boolean delete(File file) {
        return file != null && file.exists() && file.delete();
    }

    /** Renames the file to a unique name before deleting it, so a new file can take the path at once. */
    public static boolean deleteFileSafe(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        return file.renameTo(tmp) ? tmp.delete() : file.delete();
    }

    public static boolean deleteFileSafe(String path) {
        return !TextUtils.isEmpty(path) && deleteFileSafe(new File(path));
    }

    /** Deletes a directory with everything below it. */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    /** Renames the directory aside first, then deletes it. */
    public static boolean deleteDirectorySafe(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File tmp = new File(dir.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        return deleteDirectory(dir.renameTo(tmp) ? tmp : dir);
    }

    /** Deletes the files directly in a directory; the directory and its subdirectories stay. */
    public static void deleteFilesInDirectory(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            }
        }
    }

    /** Deletes the downloaded chapters (bookId_chapId.*) of one book. */
    public static void clearChapCache(long bookId) {
        File[] files = new File(PATH.getChapDir()).listFiles();
        if (files == null) {
            return;
        }
        String prefix = bookId + "_";
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(prefix)) {
                f.delete();
            }
        }
    }

    public static boolean rename(String from, String to) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            return false;
        }
        File src = new File(from);
        if (!src.exists()) {
            return false;
        }
        File dst = new File(to);
        createDirWithFile(to);
        if (dst.exists() && !from.equals(to)) {
            dst.delete();
        }
        return src.renameTo(dst);
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /** Copies the stream to the file and closes it; returns the byte count, or -1 on failure. */
    public static int copy(InputStream in, String dstPath) {
        if (in == null || TextUtils.isEmpty(dstPath)) {
            close(in);
            return -1;
        }
        FileOutputStream out = null;
        try {
            createDirWithFile(dstPath);
            out = new FileOutputStream(dstPath);
            byte[] buf = new byte[BUFFER_SIZE];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
            }
            out.flush();
            return total;
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        } finally {
            close(in);
            close(out);
        }
    }

    public static int copy(String srcPath, String dstPath) {
        if (!isExist(srcPath)) {
            return -1;
        }
        try {
            return copy(new FileInputStream(srcPath), dstPath);
        } catch (IOException e) {
            LOG.e(e);
            return -1;
        }
    }

    public static boolean copyFileUsingFileChannels(String srcPath, String dstPath) {
        FileChannel in = null;
        FileChannel out = null;
        try {
            createDirWithFile(dstPath);
            in = new FileInputStream(srcPath).getChannel();
            out = new FileOutputStream(dstPath).getChannel();
            long size = in.size();
            long pos = 0;
            while (pos < size) {
                pos += out.transferFrom(in, pos, size - pos);
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        return writeFileReturnError(data, path) == null;
    }

    public static boolean writeFile(InputStream in, String path) {
        return copy(in, path) != -1;
    }

    /** Writes the bytes to the file; returns null on success, else the error text. */
    public static String writeFileReturnError(byte[] data, String path) {
        if (data == null || TextUtils.isEmpty(path)) {
            return "invalid argument";
        }
        FileOutputStream out = null;
        try {
            createDirWithFile(path);
            out = new FileOutputStream(path);
            out.write(data);
            out.flush();
            return null;
        } catch (Exception e) {
            LOG.e(e);
            return e.toString();
        } finally {
            close(out);
        }
    }

    public static boolean writePathContent(String path, String content) {
        return content != null && writeFile(content.getBytes(), path);
    }

    public static byte[] readToByte(String path) {
        if (!isExist(path)) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(in);
        }
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String read(String path) {
        byte[] data = readToByte(path);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    public static String readPathContent(String path) {
        return read(path);
    }

    /** Reads size bytes from offset of the file into buffer at bufferOffset; true when all were read. */
    public static boolean readData(String path, long offset, int size, byte[] buffer, int bufferOffset) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            file.seek(offset);
            file.readFully(buffer, bufferOffset, size);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(file);
        }
    }

    public static long getSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        return file.isDirectory() ? getFileSize(file) : file.length();
    }

    /** Size of a file, or of all files below a directory. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    /** The name after the last '/'. */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The name after the last '/' without its extension. */
    public static String getNameNoPostfix(String path) {
        String name = getName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension after the last '.' of the name, as written; "" when there is none. */
    public static String getExt(String path) {
        String name = getName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /** The directory part of a path, ending with '/'. */
    public static String getPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public static boolean isApk(String path) {
        return "apk".equalsIgnoreCase(getExt(path));
    }

    /** The highest integer-named subdirectory of dir, or -1. */
    public static int getMaxVersion(String dir) {
        int max = -1;
        for (int v : listVersions(dir)) {
            max = Math.max(max, v);
        }
        return max;
    }

    /** The path (ending with '/') of the highest version subdirectory, or null. */
    public static String getMaxVersionDir(String dir) {
        int max = getMaxVersion(dir);
        return max < 0 ? null : withSlash(dir) + max + "/";
    }

    /** The paths of all version subdirectories below the highest one. */
    public static List<String> getVersionDirBelowMax(String dir) {
        List<String> list = new ArrayList<String>();
        int max = getMaxVersion(dir);
        for (int v : listVersions(dir)) {
            if (v < max) {
                list.add(withSlash(dir) + v + "/");
            }
        }
        return list;
    }

    private static List<Integer> listVersions(String dir) {
        List<Integer> versions = new ArrayList<Integer>();
        File[] files = TextUtils.isEmpty(dir) ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    try {
                        versions.add(Integer.parseInt(f.getName()));
                    } catch (NumberFormatException e) {
                        // not a version directory
                    }
                }
            }
        }
        return versions;
    }

    private static String withSlash(String dir) {
        return dir.endsWith("/") ? dir : dir + "/";
    }
}
