/*
 * Static helpers for deleting, moving and reading files, extracting zip entries, setting and
 * reading fields by reflection, and killing sibling processes. Deletion goes through removeFile,
 * which renames a path to a timestamped sibling via moveFile and then deletes that sibling.
 * deleteDirectory and clearDirectory recurse depth-first so children go before their parent. Both
 * zip readers skip entry names containing "../". The two reflection helpers walk from the runtime
 * class up the superclass chain to find a declared field.
 */
package com.torbedor.hotfix;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class FileUtils {

    /**
     * Returns false for an empty path, a directory or a missing file, and otherwise the result of
     * the delete.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        boolean res = false;
        File file = new File(path);
        if (file.isFile()) {
            if (file.exists()) {
                res = file.delete();
            }
        }
        return res;
    }

    /**
     * Depth-first: each child directory is emptied and removed before its parent, since a
     * non-empty directory cannot be deleted. A null or non-directory argument does nothing, and a
     * null listing still tries to remove the directory itself.
     */
    public static void deleteDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        File temp = null;
        if (files != null) {
            for (File temp2 : files) {
                temp = temp2;
                if (temp.isDirectory()) {
                    deleteDirectory(temp);// 递归调用
                } else {
                    removeFile(temp);
                }
            }
        }
        removeFile(dir);
    }

    /**
     * Appends the current millis to the absolute path, e.g. /a/b.so becomes /a/b.so12345, renames
     * to it, then deletes the renamed path. If the rename fails, the original stays and the delete
     * finds nothing.
     */
    public static void removeFile(File dir) {
        File temp = new File(dir.getAbsolutePath()
                + System.currentTimeMillis());
        FileUtils.moveFile(dir.getAbsolutePath(),
                temp.getAbsolutePath());
        temp.delete();
    }

    /**
     * Chunk size for the copy loops in both zip readers.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * A name ending in "/" is taken as a directory and created itself. Otherwise its parent is
     * created, e.g. "a/b/c.txt" creates and returns a/b.
     */
    public static File ensureParentDir(String fileName) {
        File file = new File(fileName);
        if (!fileName.endsWith("/")) {
            file = file.getParentFile();
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }

    /**
     * 删除给定目录下的文件和文件夹
     *
     * @param path
     */
    public static void clearDirectory(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    FileUtils.removeFile(file);
                } else if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                }
            }
        }
    }

    /**
     * Directories and empty paths both count as not existing.
     */
    public static boolean isFileExists(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;

        File f = new File(filePath);
        if (!f.isDirectory()) {
            return f.exists();
        }
        return false;
    }

    /**
     * 利用反射获取
     *
     * @param clazzObj 对象
     * @param fieldKey 目标值
     */
    public static Object getFieldValue(Object clazzObj, String fieldKey) {
        if (clazzObj == null)
            return null;

        Class<?> clazz = clazzObj.getClass();
        Field field = null;
        while (field == null && clazz != null) {
            try {
                field = (Field) clazz.getDeclaredField(fieldKey);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            // A field missing at this level leaves field null and moves one class up. The loop
            // ends once the superclass becomes null above Object.
            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }

        Object result = null;
        if (field != null) {
            try {
                result = field.get(clazzObj);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
        return result;
    }

    /**
     * 从后向前遍历，找到最后一个点的位置
     */
    public static String insertSuffixBeforeExtension(String path, String content) {
        if (TextUtils.isEmpty(content))
            return path;

        try {
            String paxStringFile = path.substring(0, path.lastIndexOf("."));
            String suffix = path.substring(path.lastIndexOf("."));
            return paxStringFile + content + suffix;
        } catch (Throwable e) {
            LOG.e(e);
            return path;
        }
    }

    /**
     * A whitespace-only string counts as blank.
     */
    public static boolean isBlank(String str) {
        return (str == null || str.trim().length() == 0);
    }

    /**
     * Decodes as UTF-8 in 2048-char chunks until end of stream. The stream is not closed here;
     * readFileToString closes it in its finally.
     */
    public static String readStream(InputStream is) throws IOException {
        char[] buf = new char[2048];
        Reader r = new InputStreamReader(is, "UTF-8");
        StringBuilder s = new StringBuilder();
        while (true) {
            int n = r.read(buf);
            if (n < 0)
                break;
            s.append(buf, 0, n);
        }
        return s.toString();
    }

    public static String readFileToString(String filePath) throws IOException {
        FileInputStream inputStream = new FileInputStream(new File(filePath));
        try {
            return readStream(inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static void ensureDirectory(String dirPath) {
        File ff = new File(dirPath);
        if (!ff.exists()) {
            ff.mkdirs();
        }
    }

    /**
     * Returns false for an empty source or destination, and otherwise the result of renameTo.
     */
    public static boolean moveFile(String srcPatch, String dstPatch) {
        if (TextUtils.isEmpty(srcPatch)) {
            return false;
        }
        if (TextUtils.isEmpty(dstPatch)) {
            return false;
        }

        boolean isOk = false;
        // An existing file at the destination is removed first so that the rename does not collide
        // with it. A directory there is left alone.
        deleteFile(dstPatch);
        File frompath = new File(srcPatch);
        File topath = new File(dstPatch);
        File parent = topath.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        isOk = frompath.renameTo(topath);
        return isOk;
    }

    /**
     * Kills every running process that shares this app's uid, leaving the calling process alive.
     */
    public static void killOtherProcesses(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        int myUid = Process.myUid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.uid == myUid && runningAppProcessInfo.pid != Process.myPid()) {
                Process.killProcess(runningAppProcessInfo.pid);
            }
        }
    }

    /**
     * Uses the same superclass walk as getFieldValue. A failed set is logged, and a field not
     * found anywhere is reported on standard error.
     */
    public static void setFieldValue(Object instance, String fieldName, Object value) {
        if (instance == null || TextUtils.isEmpty(fieldName))
            return;
        Field field = null;
        Class<?> clazz = instance.getClass();
        while (field == null && clazz != null) {
            try {
                field = (Field) clazz.getDeclaredField(fieldName);
                if (field != null)
                    field.setAccessible(true);
            } catch (Throwable e) {
            }
            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }

        if (field != null) {
            try {
                field.set(instance, value);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            System.err.print(fieldName + " is not found in " + instance.getClass().getName());
        }
    }

    /**
     * 解压Zip文件中以指定前缀开头的条目
     *
     * @param zipFile
     * @param destPath
     * @param zipEntryNamePrefix
     * @param extraFileSuffix
     */
    public static boolean extractZipEntries(String zipFile, String destPath, String zipEntryNamePrefix, String extraFileSuffix) {
        boolean bExtracted = false;
        FileInputStream fis = null;
        ZipInputStream zin = null;
        byte[] buf = new byte[BUFFER_SIZE];
        int nReadLen = -1;

        try {
            File sourceFile = new File(zipFile);
            fis = new FileInputStream(sourceFile);

            // zip文件的输入流
            zin = new ZipInputStream(fis);
            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze == null) {
                    break;
                }
                String name = ze.getName();
                if (name != null && !name.contains("../")) {
                    String outFilePath = insertSuffixBeforeExtension(destPath + name, extraFileSuffix);
                    if (name.startsWith(zipEntryNamePrefix)) {
                        File outputFile = new File(destPath);
                        // Only when destPath is an existing directory does each entry get its own
                        // file. Otherwise every match is written to destPath itself, so later
                        // matches overwrite earlier ones.
                        if (outputFile.isDirectory()) {
                            ensureParentDir(outFilePath);
                            outputFile = new File(outFilePath);
                        }
                        // A directory entry such as "lib/" maps to a path ending in "/".
                        // ensureParentDir has just created it, so nothing is left to write.
                        if (ze.isDirectory()) {
                            continue;
                        }
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        try {
                            nReadLen = -1;
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so the copy stops at entry boundaries.
                            while ((nReadLen = zin.read(buf, 0, BUFFER_SIZE)) != -1) {
                                fos.write(buf, 0, nReadLen);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                }
            }
            bExtracted = true;
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Close failures are ignored so they cannot change the returned result.
            try {
                fis.close();
                zin.close();
            } catch (Exception e) {
            }
        }
        return bExtracted;
    }

    /**
     * 提取zip文件中的某个路径的文件成字符串
     *
     * @param zipFile
     * @param zipEntryName
     */
    public static String readZipEntryAsString(String zipFile, String zipEntryName) {
        FileInputStream fis = null;
        ZipInputStream zin = null;
        String strText = null;
        byte[] buf = new byte[BUFFER_SIZE];
        int nReadLen = -1;
        ByteArrayOutputStream baos = null;
        try {
            File sourceFile = new File(zipFile);
            fis = new FileInputStream(sourceFile);
            // zip文件的输入流
            zin = new ZipInputStream(fis);
            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze == null) {
                    break;
                }
                String name = ze.getName();
                if (name != null && !name.contains("../")) {
                    if (name.equals(zipEntryName)) {
                        // Each match gets a fresh buffer, so an earlier empty match leaves nothing
                        // behind.
                        baos = new ByteArrayOutputStream();
                        nReadLen = -1;
                        int fileSize = 0;
                        while ((nReadLen = zin.read(buf, 0, BUFFER_SIZE)) != -1) {
                            baos.write(buf, 0, nReadLen);
                            fileSize += nReadLen;
                        }
                        // 内容为空时继续查找同名条目
                        if (fileSize > 0) {
                            strText = baos.toString();
                            break;
                        }
                    }
                }

            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            try {
                closeQuietly(fis);
                closeQuietly(zin);
                closeQuietly(baos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return strText;
    }

    /**
     * 将String内容写入到filePath中
     *
     * @param filePath
     * @param content
     */
    public static boolean writeStringToFile(String filePath,String content){
        boolean result=true;
        FileOutputStream fileOutputStream=null;
        File outputFile=new File(filePath);
        try{
            if(!outputFile.exists()){
                outputFile.createNewFile();
            }
            fileOutputStream=new FileOutputStream(outputFile);
            fileOutputStream.write(content.getBytes());
        }catch(Exception e){
            LOG.e(e);
            result=false;
        }finally{
            if(fileOutputStream!=null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return result;
    }

    /**
     * A null argument is ignored, and any Throwable from close is logged instead of thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
