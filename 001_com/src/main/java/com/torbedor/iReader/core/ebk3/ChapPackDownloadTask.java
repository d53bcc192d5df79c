/*
 * Unpacks a finished zip download into per-chapter files, then moves ChapUnzipManager on to its
 * next queued pack. init clears the target path first. notifyFinish unzips, then calls cancelTask
 * with the pack path and startNext. notifyError makes the same two calls but posts startNext to
 * the application handler, so it runs later on that handler's thread. Each entry name carries a
 * book id and a one-based chapter number, and the file is stored under the zero-based chapter
 * path.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.ChapUnzipManager;

/**
 * app.core.ChapUnzipManager 中单例对象下载包对象unzip 逻辑处理
 */
public final class ChapPackDownloadTask extends DownloadTask {

    public static final int BUFFER_SIZE = 8192;

    @Override
    public void init(String url, String fullPath, int type, boolean usePartial) {
        super.init(url, fullPath, type, usePartial);
        // Removes any file left at fullPath by an earlier run before the download starts.
        FILE.delete(fullPath);
    }

    @Override
    public void notifyError() {
        super.notifyError();
        ChapUnzipManager.getInstance().cancelTask(mDownloadInfo.filePathName);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapUnzipManager.getInstance().startNext();
            }
        });
    }

    @Override
    public void notifyFinish() {
        super.notifyFinish();
        String fPath = mDownloadInfo.filePathName;
        // The queue advances whatever unzipChapters returns; a failed unzip shows only in the log.
        unzipChapters(fPath, PATH.getChapDir());
        ChapUnzipManager.getInstance().cancelTask(fPath);
        ChapUnzipManager.getInstance().startNext();
    }

    /**
     * Returns true only when no exception escaped and at least one entry was written or created as
     * a directory; an empty zip, or one whose every entry is skipped, gives false.
     */
    public boolean unzipChapters(String zipPath, String chapDir) {
        boolean bSucc = true;
        boolean blnUnzipFile = false;
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            String filename;
            File fSourceZip = new File(zipPath);
            is = new FileInputStream(fSourceZip);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                byte[] buffer = new byte[BUFFER_SIZE];
                filename = ze.getName();

                // Entries with no name, or with "../" in it, are skipped and count neither as
                // success nor as failure.
                if (filename == null || filename.contains("../")) {
                    continue;
                }
                if (!chapDir.endsWith("/")) {
                    chapDir += File.separator;
                }
                // A name such as "1234_5.cap" splits into "1234" and "5.cap", giving book 1234 and
                // chapter 5, which is written to getChapPathName(1234, 4). A name with no "_" or
                // no ".cap" throws an index exception, caught below, which ends the whole unzip
                // with false.
                String[] sz = filename.split("_");

                int curBookId = Integer.parseInt(sz[0]);
                int chapId = Integer.parseInt(sz[1].substring(0, sz[1].indexOf(".cap")));
                String chapPath = PATH.getChapPathName(curBookId, chapId - 1);

                File slFile = null;
                try {
                    slFile = new File(chapPath);
                    if (!ze.isDirectory()) {
                        if (!slFile.exists()) {
                            slFile.getParentFile().mkdirs();
                            slFile.createNewFile();
                        }
                        FileOutputStream fileoutputstream = new FileOutputStream(slFile);
                        try {
                            int n;
                            // read returns -1 at the end of the current entry, so only this
                            // entry's bytes are copied.
                            while ((n = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fileoutputstream.write(buffer, 0, n);
                            }
                        } finally {
                            fileoutputstream.close();
                        }
                    } else {
                        if (!slFile.exists()) {
                            if (!slFile.mkdirs()) {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }

                        }
                    }
                    blnUnzipFile = true;
                } catch (IOException e) {
                    LOG.e(e);
                    if (slFile != null && slFile.exists()) {
                        slFile.delete();
                    }
                    bSucc = false;
                    break;
                }
            }
            // 关闭流
            zis.close();
            is.close();
        } catch (Exception e1) {
            LOG.e(e1);
            bSucc = false;
        }
        finally {
            // Closing again here releases the streams when an exception skipped the closes above;
            // closeQuietly skips null and only logs an IOException.
            closeQuietly(zis);
            closeQuietly(is);
            if (!bSucc || !blnUnzipFile)
                bSucc = false;
        }
        return bSucc;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }
}
