/*
 * Static helpers empty directories, count a directory's children and test whether a path is an
 * existing non-directory. Two of them queue cleanup work on SharedThreadPool: one empties the book
 * detail directories, the other deletes week-old cache files and database files from older
 * versions. Instance methods copy, move and delete files or whole trees. Between steps they check
 * the public stopped flag, so another thread can call setStop to end a long operation early.
 * copyRecursively creates the target directories and hands each file to copyFile, while removeFile
 * and removeFileOrDir descend through removeFileOrDir.
 */
package com.torbedor.iReader.local.item;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.core.StarDbHelper;
import app.core.WordDatabaseHelper;

/**
 * 文件操作类，实现文件从一个目录到另一个目录的移动，复制
 * 可通过 void setStop(boolean stopped); boolean isStopped(); 中途取消操作
 */
public final class FileOps {
    /**
     * Age limit used by clearExpiredCache: 1000 × 3600 × 24 × 7 = 604,800,000 ms.
     */
    public static final long ONE_WEEK_MILLIS = 1000L * 3600 * 24 * 7;

    /**
     * Read through isStopped. Once true, every copy or delete loop stops at its next check, and
     * nothing here resets it.
     */
    public boolean stopped = false;

    /**
     * 清空文件夹，不删除本身
     */
    public static void clearDirectory(File directory) throws IOException {
        // listFiles is called only for its filter callback: each child is deleted inside accept
        // and the returned array is discarded. A subdirectory is emptied first because File.delete
        // fails on a non-empty directory.
        directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                try {
                    if (pathname.isDirectory()) {
                        clearDirectory(pathname);
                    }
                    pathname.delete();
                } catch (IOException e) {
                }
                return true;
            }
        });
    }

    /**
     * Returns 0 for a plain file, a missing path, or a directory that listFiles cannot read (null
     * result).
     */
    public static final int countChildren(File f) {
        int length = 0;
        if (f.isDirectory()) {
            File list[] = f.listFiles();
            length = list == null ? 0 : list.length;
        }
        return length;
    }

    /**
     * 文件是否存在
     *
     * @return true：文件存在；false：文件不存在
     */
    public static boolean isExistingFile(String filePath) {
        // A null or empty path returns false without touching the file system.
        if (TextUtils.isEmpty(filePath))
            return false;

        File file = new File(filePath);
        // A directory at the path gives false, so only non-directory entries count as existing.
        return (!file.isDirectory() && file.exists());
    }

    /**
     * 清除BookDir详情缓存
     */
    public static void clearBookDirs() {
        // Runs off the caller's thread. Errors are logged, not thrown, so the caller gets no
        // signal of success or failure.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // One try covers both calls, so if the first one throws, the cartoon directory
                    // is not cleared.
                    FILE.deleteFilesInDirectory(PATH.getBookDir());
                    FILE.deleteFilesInDirectory(PATH.getBookCartoonDir());
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        };
        SharedThreadPool.execute3(runnable);
    }

    /** A rest-reminder screen covers the app: the app counts as locked until it is unlocked. */
    public static void onAppLocked() {
        APP.appIsLock = true;
    }

    /**
     * 清除缓存
     */
    public static void clearExpiredCache() {
        //清除缓存
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only regular files directly inside the cache directory are aged out;
                // subdirectories are skipped, not descended.
                File temdir = new File(PATH.getCacheDir());
                File[] files = temdir.listFiles();
                int cnt = files == null ? 0 : files.length;
                for (int i = 0; i < cnt; i++) {
                    if (!files[i].isFile())
                        continue;
                    long now = System.currentTimeMillis();
                    // Math.abs also removes files stamped more than a week in the future. A file
                    // modified 8 days ago gives 691,200,000 > 604,800,000 and is deleted; one
                    // modified 6 days ago is kept.
                    if (Math.abs(now - files[i].lastModified()) > ONE_WEEK_MILLIS) {
                        files[i].delete();
                    }
                }

                // The same one-week rule is applied to the internal cache directory.
                temdir = new File(PATH.getCacheDirInternal());
                files = temdir.listFiles();
                cnt = files == null ? 0 : files.length;
                for (int i = 0; i < cnt; i++) {
                    if (!files[i].isFile())
                        continue;
                    long now = System.currentTimeMillis();
                    if (Math.abs(now - files[i].lastModified()) > ONE_WEEK_MILLIS) {
                        files[i].delete();
                    }
                }

                // Deletes the files of every version below the current one, plus their -journal
                // files. With DB_VERSION 3 this removes star1, star1-journal, star2 and
                // star2-journal; the current version's file is never touched.
                for (int i = 1; i < StarDbHelper.DB_VERSION; i++) {
                    FILE.delete(PATH.getMarketDir() + "star" + i);
                    FILE.delete(PATH.getMarketDir() + "star" + i + "-journal");
                }
                // The same pruning is applied to the word database, bounded by
                // WordDatabaseHelper.DATABASE_VERSION.
                for (int i = 1; i < WordDatabaseHelper.DATABASE_VERSION; i++) {
                    FILE.delete(PATH.getMarketDir() + "word" + i);
                    FILE.delete(PATH.getMarketDir() + "word" + i + "-journal");
                }
            }
        };
        SharedThreadPool.execute3(runnable);
    }

    /**
     * Copies in 4096-byte chunks through file channels; FileOutputStream creates or truncates dst.
     * Returns true at end of input, and false on an IOException or a stop request. In both false
     * cases dst is left partly written.
     */
    public boolean copyFile(File src, File dst) {
        ByteBuffer bb = ByteBuffer.allocate(4096);
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(src.getPath());
            output = new FileOutputStream(dst.getPath());
            FileChannel in = input.getChannel();
            FileChannel out = output.getChannel();
            boolean result = true;
            while (true) {
                // The stop flag is checked only after a read that did not hit end of stream, so a
                // chunk read just before stopping is never written.
                if ((-1 ==(in.read(bb)))) {
                    result = true;
                    break;
                } else if (isStopped()) {
                    result = false;
                    break;
                }
                // flip turns the buffer from filling to draining, so write sends exactly the bytes
                // just read; clear readies it for the next read.
                bb.flip();
                out.write(bb);
                bb.clear();
            }
            // Closing on the normal path is repeated in finally; closing an already closed stream
            // has no effect under the Closeable contract.
            in.close();
            out.close();
            input.close();
            output.close();
            return result;
        } catch (IOException e) {
            return false;
        } finally {
            // Closing a stream also closes its channel.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Behaves like removeFileOrDir(in, false): a file is deleted, and a directory is emptied but
     * kept.
     */
    public boolean removeFile(File in) {
        if(!in.exists()){
            // A missing path counts as success.
            return true;
        }
        if (in.isDirectory()) {
            File files[] = in.listFiles();
            int length = files == null ? 0 : files.length;
            // If stopped, the loop ends early with the remaining children left in place, and a
            // directory still returns true.
            for (int i = 0; i < length && !isStopped(); i++) {
                // Child directories are removed whole through removeFileOrDir and abort with false
                // on failure; a failed delete of a child file is ignored.
                if (files[i].isDirectory() && !removeFileOrDir(files[i], true)) {
                    return false;
                }
                files[i].delete();
            }
        }

        if(in.isFile()){
            if (!in.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除文件，或清空文件夹的内容；deleteFolder 为 true 时文件夹本身也一并删除
     */
    public boolean removeFileOrDir(File in, boolean deleteFolder) {
        if(!in.exists()){
            return true;
        }
        if (in.isDirectory()) {
            File files[] = in.listFiles();
            int length = files == null ? 0 : files.length;
            for (int i = 0; i < length && !isStopped(); i++) {
                if (files[i].isDirectory() && !removeFileOrDir(files[i], true)) {
                    return false;
                }
                files[i].delete();
            }
        }

        // A leftover child makes deleting the directory fail. That happens after a stop or a
        // failed file delete, and the method then returns false.
        if(in.isFile() || deleteFolder){
            if (!in.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A directory is mirrored by creating dst and recursing into each child at dst/name; a file
     * goes to copyFile. src/a/b.txt therefore lands at dst/a/b.txt. A stop ends a directory's loop
     * with true.
     */
    public boolean copyRecursively(File src, File dst) {
        if (src.isDirectory()) {
            File tmpFolder = new File(dst.getPath() + "/");
            // An existing dst directory is reused, and copyFile overwrites same-named files in it.
            if (!tmpFolder.exists()) {
                if (!tmpFolder.mkdirs()) {
                    return false;
                }
            }
            File list[] = src.listFiles();
            int length = list == null ? 0 : list.length;
            for (int i = 0; i < length && !isStopped(); i++) {
                if (!copyRecursively(list[i], new File(dst.getPath() + "/" + list[i].getName()))) {
                    return false;
                }
            }
        } else {
            return copyFile(src, dst);
        }
        return true;
    }

    /**
     * 删除文件夹下所有的文件，可选是否删除文件夹本身。
     */
    public void deleteRecursive(String pExportFolderPath, boolean deleteDirectroy) {
        // Same walk as removeFileOrDir, but every delete result is ignored and nothing is
        // reported.
        File tmpFolder = new File(pExportFolderPath);
        if (!tmpFolder.exists()) {
            return;
        }

        if (tmpFolder.isDirectory()) {
            File list[] = tmpFolder.listFiles();
            int length = list == null ? 0 : list.length;
            for (int i = 0; i < length && !isStopped(); i++) {
                if (list[i].isDirectory()) {
                    deleteRecursive(list[i].getAbsolutePath(), true);
                }
                list[i].delete();
            }
        }

        if (deleteDirectroy) {
            tmpFolder.delete();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Only renameTo is tried, with no copy fallback, so a failed rename returns false. After a
     * successful rename src no longer exists, so removeFileOrDir returns at once.
     */
    public boolean moveFile(File src, File dst) {
        boolean result;
        if (src.renameTo(dst)) {
            removeFileOrDir(src, true);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 用来同步操作时中途取消
     */
    public void setStop(boolean stopped) {
        // After a cancel, call setStop(false) before reusing the instance, or every later
        // operation stops at its first check.
        this.stopped = stopped;
    }
}
