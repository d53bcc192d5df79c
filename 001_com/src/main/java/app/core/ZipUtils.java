/*
 * Writes the given files and directories into one zip archive, walking directories recursively.
 * zipFiles opens an output chain of file stream, CRC32 checksum stream and zip stream, then hands
 * each source path to addToZip. addToZip stores a regular file as one entry named by its path
 * below the source, and recurses into a directory's children with a longer prefix. Any failure,
 * including a missing source path, becomes a RuntimeException, and closeQuietly releases streams
 * while ignoring close errors.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipFiles(String zipFilePath, String... filesPath) {
        File destZipFile = new File(zipFilePath);


        ZipOutputStream zipCos = null;
        CheckedOutputStream csum = null;
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(destZipFile);
            csum = new CheckedOutputStream(dest, new CRC32());
            zipCos = new ZipOutputStream(csum);
            for (String sourceFilePath : filesPath) {
                File srcFile = new File(sourceFilePath);
                // A missing source aborts the whole call, even after earlier sources have already
                // been written.
                if (!srcFile.exists())
                    throw new RuntimeException(sourceFilePath + "不存在！");
                // Top-level sources start with an empty prefix, so a directory named docs gives
                // entries such as docs + separator + a.txt.
                addToZip(srcFile, zipCos, "");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The zip stream is closed first so it can finish the archive before the streams
            // beneath it are closed.
            closeQuietly(zipCos);
            closeQuietly(csum);
            closeQuietly(dest);
        }
    }

    public static void addToZip(File srcFile, ZipOutputStream zipCos, String parentDirStr) {
        if (srcFile.isDirectory()) {
            // The prefix grows by one directory name per level. Directories themselves get no
            // entry, so an empty directory leaves nothing in the archive.
            String _parentDir = parentDirStr + srcFile.getName() + File.separator;
            //如果是文件夹的话需要递归
            if (srcFile.exists()) {
                for (File file : srcFile.listFiles()) {
                    addToZip(file, zipCos, _parentDir);
                }
            }
        } else {
            if (InsightLog.debug) InsightLog.log("ApmInsight", "压缩：" + parentDirStr + srcFile.getName());
            if (srcFile.exists()) {
                BufferedInputStream in = null;
                FileInputStream fis = null;
                ZipEntry zipEntry = null;
                try {
                    fis = new FileInputStream(srcFile);
                    in = new BufferedInputStream(fis);
                    zipEntry = new ZipEntry(parentDirStr + srcFile.getName());
                    zipCos.putNextEntry(zipEntry);
                    int count;
                    // Copies in 8192-byte chunks until read returns -1. The entry is closed by the
                    // next putNextEntry or by closing the zip stream.
                    byte[] buffer = new byte[8192];
                    while ((count = in.read(buffer, 0, 8192)) != -1) {
                        zipCos.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(fis);
                }
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
