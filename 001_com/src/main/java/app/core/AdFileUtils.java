/*
 * Static helpers for the local file system: checking and sizing files, reading a whole file as
 * UTF-8 text, writing a byte array, moving and deleting. The helpers keep no shared state.
 * Failures come back as false, 0 or null. moveFile relies on deleteFile to clear the destination,
 * and readFileToString closes its streams through closeQuietly.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AdFileUtils {
    /**
     * 是否存在指定的文件
     *
     * @param filePath 文件路径
     * @return boolean
     */
    public static boolean isExistingFile(String filePath) {

        // An empty or null path counts as missing without touching the file system, and a
        // directory at the path also gives false.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File f = new File(filePath);

        return (!f.isDirectory() && f.exists());
    }

    /**
     * 读取文本文件
     *
     * @param fileName 文件名称
     * @return null或文件内容
     */
    public static String readTextFile(String fileName) {

        return !TextUtils.isEmpty(fileName) ? readFileToString(new File(fileName)) : null;
    }


    /**
     * 读取文本文件
     *
     * @param fileName 文件
     * @return null或文件内容
     */
    public static String readFileToString(File fileName) {

        if (!fileName.isFile() || !fileName.exists()) {
            return null;
        }

        InputStream inStream = null;
        ByteArrayOutputStream outStream = null;

        try {

            outStream = new ByteArrayOutputStream();

            inStream = new BufferedInputStream(new FileInputStream(fileName));

            byte[] buffer = new byte[4096];
            int length;

            // Reads 4096-byte chunks until read returns -1; a 10000-byte file arrives as 4096,
            // 4096 and 1808 bytes.
            while ((length = inStream.read(buffer, 0, 4096)) > 0) {
                outStream.write(buffer, 0, length);
            }

            // An empty file gives null rather than an empty string, and any exception while
            // reading also falls through to null.
            if (outStream.size() > 0) {
                return new String(outStream.toByteArray(), "UTF-8");
            }

        } catch (Exception e) {
        } finally {
            closeQuietly(inStream);
            closeQuietly(outStream);
        }

        return null;
    }

    /**
     * 取得文件大小（为0时说明不是文件或者文件为空）
     *
     * @param filePath 文件路径
     * @return 文件大小
     */
    public static long getFileSize(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        File file = new File(filePath);

        return file.isFile() ? file.length() : 0;
    }

    /**
     * 移动文件
     *
     * @param currPath 移动对象路径
     * @param destPath 移动结果路径
     * @return boolean
     */
    public static boolean moveFile(String currPath, String destPath) {

        if (TextUtils.isEmpty(currPath)) {
            return false;
        }

        if (TextUtils.isEmpty(destPath)) {
            return false;
        }

        // Any existing regular file at destPath is removed first; directories and missing paths
        // are left as they are.
        deleteFile(destPath);

        File file = new File(currPath);

        File newFile = new File(destPath);

        //如果文件的目录不存在，则需要先创建目录
        File parent = newFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        return file.renameTo(newFile);
    }

    /**
     * 创建文件，并写入二进制数据
     *
     * @param data     写入的数据
     * @param fileName 存入文件名
     * @return boolean
     */
    public static boolean writeBytesToFile(byte[] data, String fileName) {

        OutputStream out = null;

        try {

            final File file = new File(fileName);

            // Either branch leaves the path ready for FileOutputStream, which creates or truncates
            // the file when opened.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            out = new BufferedOutputStream(new FileOutputStream(fileName));

            out.write(data);

            out.flush();

        } catch (Exception er) {
            // A failure to create, open or write returns false, while a failure only in close is
            // logged and still returns true.
            return false;
        } finally {

            if (out != null) {

                try {
                    out.close();
                } catch (Exception er) {
                    LOG.e(er);
                }
            }
        }

        return true;
    }


    /**
     * 删除文件
     */
    public static boolean deleteFile(String fileName) {

        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        File file = new File(fileName);

        // False for directories, missing files or a failed delete.
        return file.isFile() && file.exists() && file.delete();
    }

    /**
     * 已安静的方式关闭资源流
     *
     * @param c Closeable
     */
    public static final void closeQuietly(Closeable c) {

        // Any Throwable from close is logged and swallowed, so cleanup in finally blocks does not
        // throw.
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

}
