/*
 * Compresses and decompresses data in memory with gzip or a single-entry zip, writes files or
 * directory trees into zip archives, and extracts archives to disk through either ZipFile or
 * ZipInputStream. Every extraction routine skips entries whose name is null or contains "../".
 * Those that build the output path from the entry name then check the resolved file with
 * isUnderPath, which compares canonical paths, before writing. The static zip writers recurse
 * through addFileToZip or the static search method. The instance methods unzipStreamToPath, unzip
 * and unzipForPlugin clear and refill the public list field search, read back through getFileList,
 * so that list only describes the latest of those calls on the instance.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.plugin.PluginUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.core.StringUtil;

/**
 * zip文件压缩，解压缩
 */
public final class Zip
{

    /**
     * Buffer length for the ZipInputStream-based extractors; the other methods use their own local
     * 1024- or 4096-byte buffers.
     */
    public static final int BUF_SIZE = 8192;

    /** 日志标签 */
    public static final String TagID = "Zip";

    /**
     * 使用gzip进行压缩
     */
    public static final byte[] gZip(String primStr)
    {
        // Input that StringUtil.isEmpty reports as empty is not compressed; null comes back, so
        // callers must expect null as well as the failure case.
        if (StringUtil.isEmpty(primStr))
        {
            return null;
        }
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below only guards
            // the checked exception that getBytes declares.
            return gZip(primStr.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 使用gzip进行压缩
     */
    public static byte[] gZip(byte[] primByte)
    {
        // Stays null when anything inside the try throws, for example a null primByte making write
        // fail, so null is the failure signal.
        byte[] ret = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(primByte);
            // finish writes the gzip trailer (CRC and uncompressed length); toByteArray is only
            // read after finish and close, so the returned bytes form a complete gzip stream.
            gzip.finish();
            gzip.close();
            ret = bos.toByteArray();
            bos.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Encodes the string as UTF-8 and wraps it in a one-entry zip through zip(byte[]); null comes
     * back for empty input or on any failure.
     */
    public final static byte[] zip(String str) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        try {
            return zip(str.getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * 使用zip进行压缩
     * 
     * @param primByte
     *            压缩前的数据
     * @return 返回压缩后的数据
     * @throws IOException
     */
    public static byte[] zip(byte[] primByte) throws IOException {
        // Despite the throws clause, every exception is caught and logged inside, so callers see
        // null rather than an exception on failure.
        byte[] ret = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bos);
            // The single entry always has the fixed name "zip"; a reader has to look for that name
            // to get the data back.
            ZipEntry entry = new ZipEntry("zip");
            // Records the uncompressed size in the entry header before the data is written.
            entry.setSize(primByte.length);
            zip.putNextEntry(entry);
            zip.write(primByte);
            zip.closeEntry();
            // Closing the stream writes the central directory; the bytes are taken only after
            // that, otherwise the archive would be incomplete.
            zip.close();
            ret = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return ret;
    }

    /**
     * Inflates gzip data fully into memory; invalid gzip data or a null array is logged and yields
     * null.
     */
    public static byte[] unGZip(byte[] primByte) {
        byte[] ret = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(primByte);
            GZIPInputStream gzip = new GZIPInputStream(in);
            byte[] bt = new byte[1024];
            int length = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads up to 1024 bytes per pass until -1; for 2500 inflated bytes the passes return
            // 1024, 1024 and 452, then -1 ends the loop.
            while ((length = gzip.read(bt, 0, bt.length)) != -1) {
                out.write(bt, 0, length);
            }
            ret = out.toByteArray();
            out.flush();
            out.close();
            gzip.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 压缩文件到指定的zip文件中
     * 
     * @param srcPath
     *            待压缩文件绝对路径
     * @param desPath
     *            生成的zip文件绝对路径
     * @throws Exception
     *             如果都文件不能打开，或者所有的文件都不能够压缩，那么抛出异常
     */
    public static void ZipFiles(List<String> srcPath, String desPath) throws Exception
    {
        // The destination file is created or truncated at once, before any source is checked, so
        // it exists even if every source later fails.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(desPath));
        boolean hasZip = false;
        try
        {
            for (int i = 0; i < srcPath.size(); i++)
            {
                String path = srcPath.get(i);
                // Missing sources are skipped silently; the method only fails when none could be
                // added.
                if (FILE.isExist(path) == false)
                {
                    continue;
                }
                if (path == null)
                {
                    continue;
                }
                // Only the bare file name becomes the entry name, so two sources with the same
                // file name from different folders give a duplicate entry, which ZipOutputStream
                // rejects with a ZipException that propagates to the caller.
                String fileName = FILE.getName(path);
                if (fileName == null)
                {
                    continue;
                }
                ZipEntry entry = new ZipEntry(fileName);
                // The source stream is closed in the inner finally even when copying fails.
                FileInputStream in = new FileInputStream(path);
                try
                {
                    out.putNextEntry(entry);
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, len);
                    }
                    out.closeEntry();
                }
                finally
                {
                    in.close();
                }
                // Set only after an entry has been completely written and closed.
                hasZip = true;
            }
            // finish writes the central directory; only then is the archive a readable zip.
            out.finish();
            out.close();
        }
        finally
        {
            FILE.close(out);
        }
        // With no source added, the empty archive is deleted and a bare Exception without a
        // message is thrown; two missing paths in the list end here.
        if (hasZip == false)
        {
            FILE.delete(desPath);
            throw new Exception();
        }
    }

    /**
     * 压缩文件到指定的zip文件中
     * 
     * @param resFileList
     *            待压缩的文件或目录
     * @param zipFile
     *            生成的zip文件
     * @return true : 压缩成功 ； false ： 压缩失败
     */
    public final static boolean zipFiles(Collection<File> resFileList, File zipFile)
    {
        // Each collection item is handed to addFileToZip with an empty base, so top-level entries
        // are named by the item's own name and directories are walked recursively; any exception
        // turns into a false return.
        boolean isProcessSuccess = false;
        ZipOutputStream zipout = null;
        try
        {
            // The file stream is wrapped in a 4096-byte buffer so the many small zip writes do not
            // each reach the file.
            zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 4096));
            for (Iterator<File> i = resFileList.iterator(); i.hasNext();)
            {
                // Items are added in the collection's iteration order, which becomes the entry
                // order in the archive.
                addFileToZip((File) i.next(), zipout, "");
            }
            isProcessSuccess = true;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            // Closing the stream here also writes the central directory, which completes the
            // archive.
            FILE.close(zipout);
        }
        return isProcessSuccess;
    }

    /**
     * 压缩文件到指定的zip文件中
     * 
     * @param resFileList
     *            待压缩的文件或目录
     * @param zipFile
     *            生成的zip文件
     * @param comment
     *            zip文件注释，为空时不设置
     * @return true : 压缩成功 ； false ： 压缩失败
     */
    public final static boolean zipFiles(Collection<File> resFileList, File zipFile, String comment)
    {
        // Same walk as the two-argument zipFiles, with an optional archive comment.
        boolean isProcessSuccess = false;
        ZipOutputStream zipout = null;
        try
        {
            zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 4096));
            for (Iterator<File> i = resFileList.iterator(); i.hasNext();)
            {
                addFileToZip((File) i.next(), zipout, "");
            }
            // The zip comment is stored in the end-of-central-directory record, so it can still be
            // set after all entries are written, as long as the stream has not finished.
            if (StringUtil.isBlank(comment) == false)
            {
                zipout.setComment(comment);
            }
            isProcessSuccess = true;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            FILE.close(zipout);
        }
        return isProcessSuccess;
    }

    /**
     * 压缩文件或目录下的文件到指定的zip文件中
     * 
     * @param file
     *            待压缩文件
     * @param zipout
     *            写入zip文件的输出流
     * @param baseDir
     *            条目名的上级目录
     * @throws IOException
     *             打开或写zip文件失败，异常
     */
    private static final void addFileToZip(File file, ZipOutputStream zipout, String baseDir)
            throws IOException
    {
        // Recursively writes one file or directory tree; an IOException reaches zipFiles, which
        // reports false.
        BufferedInputStream in = null;
        try
        {
            // Builds the entry name from the parent path: base "" and file "a.txt" give "a.txt",
            // base "docs" and file "b.txt" give "docs" plus File.separator plus "b.txt"; a base of
            // only spaces counts as empty because of trim.
            String entryName = baseDir + (baseDir.trim().length() == 0 ? "" : File.separator) + file.getName();
            // The name is used as it is, so all of its characters are kept.
            String decodeFileName = entryName;
            // Directories get no entry of their own; only the files inside them produce entries,
            // with the directory name as a path prefix.
            if (file.isDirectory())
            {
                File[] files = file.listFiles();
                for (File item : files)
                {
                    // The child's entry name becomes the base for the next level, so nesting in
                    // the archive mirrors nesting on disk.
                    addFileToZip(item, zipout, decodeFileName);
                }
            }
            else
            {
                byte[] data = new byte[4096];
                int count;
                in = new BufferedInputStream(new FileInputStream(file), 4096);
                // The entry must be opened before any data is written; the data written before
                // closeEntry belongs to it.
                zipout.putNextEntry(new ZipEntry(decodeFileName));
                while ((count = in.read(data)) != -1)
                {
                    zipout.write(data, 0, count);
                }
                zipout.flush();
                zipout.closeEntry();
            }
        }
        finally
        {
            // Runs on success and failure, so the file opened for a regular file is released
            // before the next sibling is handled.
            FILE.close(in);
        }
    }

    /**
     * 解压指定zip文件到其所在目录
     * 
     * @param zipFile
     *            待解压缩zip文件
     * @return true: 解压成功 ; false: 解压失败
     */
    public final static boolean unZipFile(File zipFile)
    {
        // Extracts every acceptable entry into the directory holding the zip file; if the archive
        // cannot be opened, false comes back and nothing is written.
        boolean isProcessSuccess = false;
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(zipFile);
        }
        catch (ZipException e)
        {
            LOG.e(e);
            return false;
        }
        catch (Exception e)
        {
            LOG.e(e);
            return false;
        }

        // The output root is the zip file's parent directory.
        String filePath = zipFile.getParent();
        ArrayList<File> extractedList = new ArrayList<File>();
        Enumeration<?> entries = zip.entries();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName == null)
                {
                    continue;
                }
                // Traversal segments are filtered by text first; the canonical-path check below
                // then rejects any remaining entry whose resolved location leaves the output root.
                if (entryName.contains("../"))
                {
                    continue;
                }
                String outputName = filePath + File.separator + entryName;
                // The path is used as it is, as in addFileToZip. The base handed to isUnderPath
                // is built the same way, so both sides of the comparison match.
                String decodeFileName = outputName;
                File newFile = new File(decodeFileName);
                if (!isUnderPath(filePath + File.separator, newFile))
                {
                    continue;
                }
                in = zip.getInputStream(entry);
                // Missing parent directories of the output file are created before it is written.
                if (!newFile.exists())
                {
                    File parentDir = newFile.getParentFile();
                    if (!parentDir.exists())
                    {
                        parentDir.mkdirs();
                    }
                }
                // Directory entries write no file and are skipped after the parent check.
                if (entry.isDirectory())
                {
                    continue;
                }
                // createNewFile leaves an existing file in place, and the FileOutputStream below
                // truncates it, so an existing file is overwritten.
                newFile.createNewFile();
                out = new BufferedOutputStream(new FileOutputStream(newFile));
                // The file is recorded before its data is copied, so a file that fails
                // half-written is also removed in the rollback below.
                extractedList.add(newFile);
                byte[] buffer = new byte[4096];
                int readLen = 0;
                // Copies until read reports no more bytes for the current entry.
                while ((readLen = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, readLen);
                }
                FILE.close(in);
                FILE.close(out);
            }
            // Reached only when every entry went through without an IOException; the first failing
            // entry ends the loop.
            isProcessSuccess = true;
        }
        catch (IOException e)
        {
            LOG.e(e);
        }
        finally
        {
            FILE.close(in);
            FILE.close(out);
            if (!isProcessSuccess)
            {
                // Only the files written by this call are removed. The zip file and the other
                // content of its parent directory stay.
                for (File extracted : extractedList)
                {
                    extracted.delete();
                }
            }
            try
            {
                // The ZipFile is closed on every path once it was opened.
                zip.close();
            }
            catch (IOException e)
            {
                LOG.e(e);
            }
        }
        return isProcessSuccess;
    }

    /**
     * 解压指定zip文件
     * 
     * @param zipFile
     *            待解压缩zip文件
     * @param filePath
     *            解压目录
     * @return true: 解压成功 ; false: 解压失败
     */
    public final static boolean unZipFile(File zipFile, String filePath)
    {
        // The target directory is created before the archive is opened, so it remains even when
        // opening fails.
        File df = new File(filePath);
        if (!df.exists())
        {
            df.mkdirs();
        }
        boolean isProcessSuccess = false;
        ZipFile zip;
        try
        {
            zip = new ZipFile(zipFile);
        }
        catch (ZipException e)
        {
            LOG.e(e);
            return false;
        }
        catch (Exception e)
        {
            LOG.e(e);
            return false;
        }

        // Files written by this call, used to undo a partial extraction.
        ArrayList<File> extractedList = new ArrayList<File>();
        Enumeration<?> entries = zip.entries();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName == null)
                {
                    continue;
                }
                // Entries with traversal segments are skipped as in unZipFile(File).
                if (entryName.contains("../"))
                {
                    continue;
                }
                String outputName = filePath + File.separator + entryName;
                // Round-trips the path through the platform default charset.
                String decodeFileName = new String(outputName.getBytes());
                File newFile = new File(decodeFileName);
                // The prefix goes through the same default-charset round trip as the output path,
                // so both sides of the comparison are converted alike.
                if (!isUnderPath(new String((filePath + File.separator).getBytes()), newFile))
                {
                    continue;
                }
                in = zip.getInputStream(entry);
                if (!newFile.exists())
                {
                    File parentDir = newFile.getParentFile();
                    if (!parentDir.exists())
                    {
                        parentDir.mkdirs();
                    }
                }
                if (entry.isDirectory())
                {
                    continue;
                }
                // An existing file is kept by createNewFile and then truncated by the
                // FileOutputStream, so its content is replaced.
                newFile.createNewFile();
                out = new BufferedOutputStream(new FileOutputStream(newFile));
                // Recorded before copying so that a half-written file is removed on failure.
                extractedList.add(newFile);
                byte[] buffer = new byte[4096];
                int readLen = 0;
                while ((readLen = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, readLen);
                }
                FILE.close(in);
                FILE.close(out);
            }
            // Set only when the whole entry list was processed without an IOException.
            isProcessSuccess = true;
        }
        catch (IOException e)
        {
            LOG.e(e);
        }
        finally
        {
            FILE.close(in);
            FILE.close(out);
            if (!isProcessSuccess)
            {
                // Only the files written by this call are removed; content that was in filePath
                // before this call stays.
                for (File extracted : extractedList)
                {
                    extracted.delete();
                }
            }
            try
            {
                zip.close();
            }
            catch (IOException e)
            {
                LOG.e(e);
            }
        }
        return isProcessSuccess;
    }

    /**
     * 解压zip文件中指定目录下的文件
     * 
     * @param zipFilePath
     *            待解压缩zip文件绝对路径
     * @param filePath
     *            解压目录
     * @param dirName
     *            要解压的目录名
     * @return true: 解压成功 ; false: 解压失败
     */
    public final static boolean unZipDirFile(String zipFilePath, String filePath, String dirName)
    {
        // Extracts the files under one directory of the archive into filePath, dropping the first
        // level of each entry name; like the other extractors it returns false if the archive
        // cannot be opened or an entry fails.
        File zipFile = new File(zipFilePath);
        File df = new File(filePath);
        if (!df.exists())
        {
            df.mkdirs();
        }
        boolean isProcessSuccess = false;
        ZipFile zip;
        try
        {
            zip = new ZipFile(zipFile);
        }
        catch (ZipException e)
        {
            LOG.e(e);
            return false;
        }
        catch (Exception e)
        {
            LOG.e(e);
            return false;
        }

        ArrayList<File> zipFileList = new ArrayList<File>();
        // The directory name is matched with a trailing slash, so "assets" becomes "assets/" and
        // no longer matches a file that merely starts with "assets".
        if (!dirName.endsWith("/"))
        {
            dirName = dirName + "/";
        }

        Enumeration<?> entries = zip.entries();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // Starts as the plain directory name and is widened to a full entry path once a
            // matching directory entry is seen.
            String tmpDir = dirName;
            String decodeFileName = null;
            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                in = zip.getInputStream(entry);
                String entryName = entry.getName();
                if (entryName == null)
                {
                    continue;
                }
                if (entryName.contains("../"))
                {
                    continue;
                }
                // 去掉条目名的第一级目录
                String tempFileName = entryName.substring(entryName.indexOf('/') + 1);
                String outputName = filePath + File.separator + tempFileName;
                decodeFileName = outputName;
                File newFile = new File(decodeFileName);
                if (!isUnderPath(filePath + File.separator, newFile))
                {
                    continue;
                }
                // Called for every entry that passes the path check, directory entries included,
                // before they are skipped.
                FILE.createDirWithFile(decodeFileName);
                if (entry.isDirectory())
                {
                    // A directory entry whose name ends with dirName, such as "book/assets/" for
                    // "assets/", becomes the filter for later file entries; which value applies
                    // depends on entry order in the archive.
                    if (entryName.endsWith(dirName))
                    {
                        tmpDir = entryName;
                    }
                    continue;
                }
                // A file is kept when its name contains the filter anywhere, not only at the
                // start: "book/assets/x.png" contains "book/assets/" and is written to filePath
                // plus "assets/x.png".
                if (entryName.indexOf(tmpDir) < 0)
                {
                    continue;
                }
                LOG.i(entryName + "  " + tmpDir);
                out = new BufferedOutputStream(new FileOutputStream(newFile));
                byte[] buffer = new byte[4096];
                int readLen = 0;
                while ((readLen = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, readLen);
                }
                // Added only after its data is fully copied; the rollback below deletes those
                // files.
                zipFileList.add(newFile);
                in.close();
                out.close();
            }
            isProcessSuccess = true;
        }
        catch (IOException e)
        {
            LOG.e(e);
        }
        finally
        {
            FILE.close(in);
            FILE.close(out);
            if (!isProcessSuccess)
            {
                // Removes the files recorded so far when the extraction did not finish.
                for (int i = 0, size = zipFileList.size(); i < size; i++)
                {
                    File zipFile2 = zipFileList.get(i);
                    if (zipFile2.exists())
                    {
                        zipFile2.delete();
                    }
                }
            }
            try
            {
                zip.close();
            }
            catch (IOException e)
            {
                LOG.e(e);
            }
        }
        return isProcessSuccess;
    }

    /**
     * 解压zip文件中指定目录下的文件，不保留目录结构
     * 
     * @param zipFile
     *            待解压缩zip文件
     * @param filePath
     *            解压目录
     * @param dirName
     *            要解压的目录名
     * @return true: 解压成功 ; false: 解压失败
     */
    public final static boolean unZipDirFile(File zipFile, String filePath, String dirName)
    {
        // Writes the selected files straight into filePath; the output name comes from
        // FILE.getName of the entry name instead of the entry path.
        File df = new File(filePath);
        if (!df.exists())
        {
            df.mkdirs();
        }
        boolean isProcessSuccess = false;
        ZipFile zip;
        try
        {
            zip = new ZipFile(zipFile);
        }
        catch (ZipException e)
        {
            LOG.e(e);
            return false;
        }
        catch (Exception e)
        {
            LOG.e(e);
            return false;
        }

        ArrayList<File> zipFileList = new ArrayList<File>();
        // Same trailing-slash rule as the String overload: "assets" is matched as "assets/".
        if (!dirName.endsWith("/"))
        {
            dirName = dirName + "/";
        }

        Enumeration<?> entries = zip.entries();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            String tmpDir = dirName;
            String decodeFileName = null;
            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                in = zip.getInputStream(entry);
                String entryName = entry.getName();
                if (entryName == null)
                {
                    continue;
                }
                if (entryName.contains("../"))
                {
                    continue;
                }
                // Entries that map to the same name are written to the same output file, and the
                // later one replaces the earlier because FileOutputStream truncates.
                String tempFileName = FILE.getName(entryName);
                String outputName = filePath + File.separator + tempFileName;
                decodeFileName = outputName;
                File newFile = new File(decodeFileName);
                if (!isUnderPath(filePath + File.separator, newFile))
                {
                    continue;
                }
                // Directory entries only update the filter; unlike the String overload, no
                // directories are created for them.
                if (entry.isDirectory())
                {
                    if (entryName.endsWith(dirName))
                    {
                        tmpDir = entryName;
                    }
                    continue;
                }
                // Substring test, as in the String overload: the filter may occur anywhere in the
                // entry name.
                if (entryName.indexOf(tmpDir) < 0)
                {
                    continue;
                }
                LOG.i(entryName + "  " + tmpDir);
                out = new BufferedOutputStream(new FileOutputStream(newFile));
                byte[] buffer = new byte[4096];
                int readLen = 0;
                while ((readLen = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, readLen);
                }
                FILE.close(in);
                FILE.close(out);
                // Recorded after the copy finished, so only completed files are deleted on
                // rollback.
                zipFileList.add(newFile);
            }
            isProcessSuccess = true;
        }
        catch (IOException e)
        {
            LOG.e(e);
        }
        finally
        {
            FILE.close(in);
            FILE.close(out);
            if (!isProcessSuccess)
            {
                for (int i = 0, size = zipFileList.size(); i < size; i++)
                {
                    File zipFile2 = zipFileList.get(i);
                    if (zipFile2.exists())
                    {
                        zipFile2.delete();
                    }
                }
            }
            try
            {
                zip.close();
            }
            catch (IOException e)
            {
                LOG.e(e);
            }
        }
        return isProcessSuccess;
    }

    /**
     * Extracts the entries whose names contain fileName and returns the files written; an archive
     * that cannot be opened gives an empty list rather than null.
     */
    public final static ArrayList<File> unZipFile(File zipFile, String filePath, String fileName)
    {
        ArrayList<File> unZipList = new ArrayList<File>();
        File df = new File(filePath);
        if (!df.exists())
        {
            // mkdir creates only the last level here; deeper directories for each output file are
            // created below with mkdirs.
            df.mkdir();
        }
        ZipFile zip;
        try
        {
            zip = new ZipFile(zipFile);
        }
        catch (ZipException e)
        {
            LOG.e(e);
            return unZipList;
        }
        catch (IOException e)
        {
            LOG.e(e);
            return unZipList;
        }
        Enumeration<?> entries = zip.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryName = entry.getName();
            if (entryName == null)
            {
                continue;
            }
            if (entryName.contains("../"))
            {
                continue;
            }
            // Substring match: fileName "cover" selects both "cover.jpg" and "images/cover/"
            // entries.
            if (!entryName.contains(fileName))
            {
                continue;
            }
            InputStream in = null;
            OutputStream out = null;
            // Each entry has its own try, so an IOException is logged and the loop goes on with
            // the next entry instead of stopping.
            try
            {
                String outputName = filePath + File.separator + entryName;
                String decodeFileName = outputName;
                File newFile = new File(decodeFileName);
                if (!isUnderPath(filePath + File.separator, newFile))
                {
                    continue;
                }
                in = zip.getInputStream(entry);
                if (!newFile.exists())
                {
                    File parentDir = newFile.getParentFile();
                    if (!parentDir.exists())
                    {
                        parentDir.mkdirs();
                    }
                }
                if (entry.isDirectory())
                {
                    continue;
                }
                // Existing output files are kept by createNewFile and then truncated by the
                // FileOutputStream.
                newFile.createNewFile();
                out = new FileOutputStream(newFile);
                byte[] buffer = new byte[4096];
                int readLen = 0;
                while ((readLen = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, readLen);
                }
                // Only entries copied without an exception appear in the returned list.
                unZipList.add(newFile);
            }
            catch (IOException e)
            {
                LOG.e(e);
            }
            finally
            {
                FILE.close(out);
                FILE.close(in);
            }
        }
        // The ZipFile is closed after all entries are visited; a close failure is only logged.
        try
        {
            zip.close();
        }
        catch (IOException e)
        {
            LOG.e(e);
        }
        return unZipList;
    }

    /**
     * 获取压缩文件里的条目
     * 
     * @param file
     *            zip文件
     * @return 条目枚举，失败返回null
     */
    public final static Enumeration<?> getEntries(File file) throws IOException
    {
        // Returns the archive's entries, or null when the file cannot be opened or read as a zip.
        ZipFile zf = null;
        try
        {
            zf = new ZipFile(file);
            // Collections.list copies the entries into a list before the finally closes the
            // ZipFile, so the returned enumeration still yields every entry after the file is
            // closed.
            return Collections.enumeration(Collections.list(zf.entries()));
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (zf != null)
            {
                // An IOException from close is not caught and reaches the caller through the
                // throws clause.
                zf.close();
            }
        }
        return null;
    }

    /**
     * 压缩文件夹
     * 
     * @param srcDir
     *            待压缩文件夹
     * @param zipFileName
     *            压缩文件名（zip文件绝对路径）
     * @throws Exception
     */
    public static void zipFolder(String srcDir, String zipFileName) throws Exception
    {

        // The output file is created or truncated before the source folder is walked.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));

        File dir = new File(srcDir);
        try
        {
            // Entry names are relative to the folder's parent, so the folder name itself heads
            // every entry: srcDir "/data/book" gives entries under "book".
            search(dir.getParent() + File.separator, dir.getName(), out);

            out.finish();
            out.close();
        }
        finally
        {
            FILE.close(out);
        }
    }

    /**
     * Recursive walker for zipFolder; parentDir stays fixed while dir grows with each level and
     * becomes the entry name.
     */
    private static void search(String parentDir, String dir, ZipOutputStream out) throws Exception
    {
        if (out == null)
        {
            return;
        }
        File file = new File(parentDir + dir);
        if (file.isFile())
        {
            // Files are stored under their path relative to parentDir, for example "book/ch1.txt".
            ZipEntry entry = new ZipEntry(dir);// 压缩包结构
            FileInputStream in = new FileInputStream(file);
            try
            {
                out.putNextEntry(entry);// 存储至压缩包指定位置
                byte[] buffer = new byte[4096];// 读取待压缩文件
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, len);
                }
            }
            finally
            {
                in.close();
            }
        }
        else
        {
            // Anything that is not a regular file is listed as a directory and its children are
            // visited.
            String[] files = file.list();
            if (files.length <= 0)// 空文件夹
            {
                // An empty folder still gets an entry whose name ends with the separator; with "/"
                // as separator the zip format reads such an entry as a directory.
                ZipEntry entry = new ZipEntry(dir + File.separator);// 压缩包结构
                out.putNextEntry(entry);// 存储至压缩包指定位置
                out.closeEntry();
            }
            for (int i = 0; i < files.length; i++)
            {
                // The child's relative path is built by appending the child name to dir, so the
                // archive keeps the folder layout.
                search(parentDir, dir + File.separator + files[i], out);
            }
        }
        // ZipOutputStream ignores closeEntry when no entry is open, so this extra call after a
        // directory's children is harmless.
        out.closeEntry();
    }

    // ===================================分割线===

    public final boolean unzipStreamToPath(InputStream inStream, String filePath,
            boolean isDeleteOldFile)
    {
        // Extracts a caller-supplied zip stream into filePath; a null stream, null path or empty
        // path gives false before any work.
        if (inStream == null || filePath == null)
        {
            return false;
        }
        if ("".equals(filePath))
        {
            return false;
        }
        byte[] buf_bytes = new byte[BUF_SIZE];// 파일 읽어올 버퍼
        // The shared list is emptied first, so after the call getFileList shows only the files
        // this call wrote, including those written before a failure.
        search.clear();
        boolean isTrue = true;
        boolean isHadFile = false;
        try
        {
            // ZipInputStream reads entries in stream order; read returns -1 at the end of the
            // current entry, not of the whole stream.
            ZipInputStream zip = new ZipInputStream(inStream);
            ZipEntry ze = null;
            while ((ze = zip.getNextEntry()) != null)
            {
                String zeName = ze.getName();
                if (zeName == null)
                {
                    continue;
                }
                if (zeName.contains("../"))
                {
                    continue;
                }
                try
                {
                    File zeFile = new File(filePath + File.separator + zeName);
                    if (!isUnderPath(filePath + File.separator, zeFile))
                    {
                        continue;
                    }
                    // Directory entries are created with mkdirs; a failure to create one is only
                    // logged and does not make the call fail.
                    if (ze.isDirectory())
                    {
                        if (!zeFile.exists())
                        {
                            if (!zeFile.mkdirs())
                            {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }
                        }
                    }
                    else
                    {
                        // With isDeleteOldFile the old file is deleted and recreated empty;
                        // without it the FileOutputStream below truncates it anyway, so the new
                        // content replaces the old in both cases.
                        boolean isFileExist = zeFile.exists();
                        if (isDeleteOldFile && isFileExist)
                        {
                            zeFile.delete();
                            zeFile.createNewFile();
                        }
                        // A new file gets its parent directories first so that it can be created.
                        if (!isFileExist)
                        {
                            File parentDir = zeFile.getParentFile();
                            parentDir.mkdirs();
                            zeFile.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(zeFile);
                        try
                        {
                            int len = 0;
                            while ((len = zip.read(buf_bytes, 0, buf_bytes.length)) != -1)
                            {
                                fos.write(buf_bytes, 0, len);
                            }
                        }
                        finally
                        {
                            fos.close();
                        }
                        // Only regular files are recorded; directories are not added to the list.
                        search.add(zeFile.getAbsolutePath());
                    }
                    // Set for directories as well as files, so an archive whose every entry was
                    // skipped returns false.
                    isHadFile = true;
                }
                catch (IOException e)
                {
                    LOG.e(e);
                    isTrue = false;
                    // The first IOException on an entry stops extraction; files written before it
                    // stay on disk and in the list.
                    break;
                }
            }
            // The method closes the caller's stream too, so callers must not reuse it afterwards.
            zip.close();
            inStream.close();
        }
        catch (Exception e)
        {
            LOG.e(e);
            isTrue = false;
        }
        // True only when at least one entry was extracted and no failure occurred.
        if (!isTrue || !isHadFile)
        {
            return false;
        }
        return true;
    }

    /**
     * Same extraction rules as unzipStreamToPath, but it opens sourceZip itself and releases both
     * streams in the finally.
     */
    public boolean unzip(String sourceZip, String filePath, boolean isDeleteOldFile)
    {
        byte[] buf_bytes = new byte[BUF_SIZE];
        // Emptied first, so the list reflects only this call.
        search.clear();
        boolean isTrue = true;
        boolean isHadFile = false;
        InputStream inStream = null;
        ZipInputStream zip = null;
        try
        {
            File file = new File(sourceZip);
            inStream = new FileInputStream(file);
            zip = new ZipInputStream(inStream);
            ZipEntry ze = null;
            while ((ze = zip.getNextEntry()) != null)
            {
                String zeName = ze.getName();
                if (zeName == null)
                {
                    continue;
                }
                if (zeName.contains("../"))
                {
                    continue;
                }
                try
                {
                    File zeFile = new File(filePath + File.separator + zeName);
                    if (!isUnderPath(filePath + File.separator, zeFile))
                    {
                        continue;
                    }
                    if (ze.isDirectory())
                    {
                        if (!zeFile.exists())
                        {
                            if (!zeFile.mkdirs())
                            {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }
                        }
                    }
                    else
                    {
                        boolean isFileExist = zeFile.exists();
                        if (isDeleteOldFile && isFileExist)
                        {
                            zeFile.delete();
                            zeFile.createNewFile();
                        }
                        if (!isFileExist)
                        {
                            File parentDir = zeFile.getParentFile();
                            parentDir.mkdirs();
                            zeFile.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(zeFile);
                        try
                        {
                            int len = 0;
                            while ((len = zip.read(buf_bytes, 0, buf_bytes.length)) != -1)
                            {
                                fos.write(buf_bytes, 0, len);
                            }
                        }
                        finally
                        {
                            fos.close();
                        }
                        // Absolute paths of the extracted regular files, read back through
                        // getFileList.
                        search.add(zeFile.getAbsolutePath());
                    }
                    isHadFile = true;
                }
                catch (IOException e)
                {
                    LOG.e(e);
                    isTrue = false;
                    break;
                }
            }
            zip.close();
            inStream.close();
        }
        catch (Exception e)
        {
            LOG.e(e);
            isTrue = false;
        }
        finally
        {
            FILE.close(zip);
            FILE.close(inStream);
        }
        if (!isTrue || !isHadFile)
        {
            return false;
        }
        return true;
    }

    /**
     * Filled by unzipStreamToPath, unzip and unzipForPlugin and cleared at the start of each of
     * them.
     */
    public ArrayList<String> search = new ArrayList<String>();

    /**
     * Returns the live list, not a copy; the next extraction call on this instance clears it.
     */
    public final ArrayList<String> getFileList()
    {
        return search;
    }

    /**
     * Extraction like unzip, except that entries ending in ".apk" are renamed on the way out.
     */
    public boolean unzipForPlugin(String name, String fileName, String sourceZip, String filePath,
            boolean isDeleteOldFile)
    {
        byte[] buf_bytes = new byte[BUF_SIZE];
        search.clear();
        boolean isTrue = true;
        boolean isHadFile = false;
        InputStream inStream = null;
        ZipInputStream zip = null;
        try
        {
            File file = new File(sourceZip);
            inStream = new FileInputStream(file);
            zip = new ZipInputStream(inStream);
            ZipEntry ze = null;
            while ((ze = zip.getNextEntry()) != null)
            {
                String zeName = ze.getName();
                if (zeName == null)
                {
                    continue;
                }
                if (zeName.contains("../"))
                {
                    continue;
                }
                // Any ".apk" entry, at any depth, is written as filePath plus fileName plus
                // ".jar": "lib/x.apk" with fileName "reader" becomes "reader.jar" in filePath, and
                // several such entries overwrite the same file.
                if (zeName.endsWith(".apk"))
                {
                    zeName = fileName + ".jar";
                }
                try
                {
                    File zeFile = new File(filePath + File.separator + zeName);
                    if (!isUnderPath(filePath + File.separator, zeFile))
                    {
                        continue;
                    }
                    if (ze.isDirectory())
                    {
                        if (!zeFile.exists())
                        {
                            if (!zeFile.mkdirs())
                            {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }
                        }
                    }
                    else
                    {
                        boolean isFileExist = zeFile.exists();
                        if (isDeleteOldFile && isFileExist)
                        {
                            zeFile.delete();
                            zeFile.createNewFile();
                        }
                        if (!isFileExist)
                        {
                            File parentDir = zeFile.getParentFile();
                            parentDir.mkdirs();
                            zeFile.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(zeFile);
                        try
                        {
                            int len = 0;
                            while ((len = zip.read(buf_bytes, 0, buf_bytes.length)) != -1)
                            {
                                fos.write(buf_bytes, 0, len);
                            }
                        }
                        finally
                        {
                            fos.close();
                        }
                        // Records the renamed path for renamed entries, since zeName was replaced
                        // above.
                        search.add(zeFile.getAbsolutePath());
                    }
                    isHadFile = true;
                }
                catch (IOException e)
                {
                    LOG.e(e);
                    isTrue = false;
                    break;
                }
            }
            zip.close();
            inStream.close();
        }
        catch (Exception e)
        {
            LOG.e(e);
            isTrue = false;
        }
        finally
        {
            FILE.close(zip);
            FILE.close(inStream);
        }
        if (!isTrue || !isHadFile)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the UTF-8 text of the entry whose name equals zeName exactly, reading it fully into
     * memory; a missing entry or any error gives the empty string.
     */
    public String unzipFileToStr(String sourceZip, String zeName)
    {
        byte[] tmp = new byte[BUF_SIZE]; // 存储读取的文件内容
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); // 存储读取到内容
        InputStream in = null;
        ZipInputStream zipIs = null;
        String content = "";
        try
        {
            File sourcefile = new File(sourceZip);
            in = new FileInputStream(sourcefile);
            zipIs = new ZipInputStream(in);
            ZipEntry entry = null;
            while (null != (entry = zipIs.getNextEntry()))
            {
                String zipName = entry.getName();
                if (zipName == null)
                {
                    continue;
                }
                if (zipName.contains("../"))
                {
                    continue;
                }
                // Only the first entry with that exact name is read; the loop stops right after
                // it.
                if (zeName.equals(zipName))
                {
                    int readLength = -1;
                    while (-1 != (readLength = zipIs.read(tmp, 0, BUF_SIZE)))
                    {
                        bos.write(tmp, 0, readLength);
                    }
                    byte[] result = bos.toByteArray();
                    content = new String(result, 0, result.length, "utf-8");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (zipIs != null)
                {
                    zipIs.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return content;
    }

    /**
     * Extracts the entries whose destPath-prefixed name matches regx and returns the absolute path
     * of the last file written, or the empty string when none was.
     */
    public static String unzipFileByReg(String sourceZip, String destPath, String regx, boolean isStopAfterFristFile)
    {
        String resultPath = "";
        ZipInputStream inZip = null;
        InputStream in = null;
        byte[] tmp = new byte[BUF_SIZE];
        Pattern pattern = Pattern.compile(regx);
        // One matcher is created and reset for each entry instead of compiling a new matcher every
        // time.
        Matcher matcher = pattern.matcher("");
        try
        {
            File source = new File(sourceZip);
            in = new FileInputStream(source);
            inZip = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            while (null != (zipEntry = inZip.getNextEntry()))
            {
                String zipName = zipEntry.getName();
                if (zipName == null)
                {
                    continue;
                }
                if (zipName.contains("../"))
                {
                    continue;
                }
                // destPath and the entry name are joined without a separator, so a directory
                // destPath is expected to end with one: "/out/" plus "a.txt" gives "/out/a.txt".
                String fileName = destPath + zipName;
                // find searches the whole joined string, so the pattern is matched against the
                // destPath part too, not only the entry name.
                boolean isMatcher = matcher.reset(fileName).find();
                if (isMatcher)
                {
                    File file = new File(destPath);
                    // When destPath is an existing directory the entry goes to its own path under
                    // it; otherwise destPath itself is used as the output file and each matching
                    // entry replaces its content.
                    if (file.isDirectory())
                    {
                        file = new File(fileName);
                        if (!isUnderPath(destPath, file))
                        {
                            continue;
                        }
                        FILE.createDirWithFile(fileName);
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try
                    {
                        int readLength = -1;
                        while (-1 != (readLength = inZip.read(tmp, 0, BUF_SIZE)))
                        {
                            out.write(tmp, 0, readLength);
                        }
                    }
                    finally
                    {
                        out.close();
                    }
                    resultPath = file.getAbsolutePath();
                    // With the flag set only the first match is extracted; otherwise all matches
                    // are written and the last path is returned.
                    if (isStopAfterFristFile)
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            try
            {
                in.close();
                inZip.close();
            }
            catch (Exception e1)
            {
            }
        }
        return resultPath;
    }

    /**
     * Copies the one entry whose name equals zeName to destFile, returning true as soon as it is
     * written; an empty name, no such entry or an error gives false.
     */
    public static boolean unzipFileToFile(String sourceZip, String destFile, String zeName)
    {
        if ("".equals(zeName))
        {
            return false;
        }
        byte[] tmp = new byte[BUF_SIZE]; // 存储读取的文件内容
        InputStream in = null;
        ZipInputStream zipIs = null;
        try
        {
            File sourcefile = new File(sourceZip);
            in = new FileInputStream(sourcefile);
            zipIs = new ZipInputStream(in);
            ZipEntry entry = null;
            while (null != (entry = zipIs.getNextEntry()))
            {
                String zipName = entry.getName();
                if (zipName == null)
                {
                    continue;
                }
                if (zipName.contains("../"))
                {
                    continue;
                }
                // The output path comes from the caller, not from the entry name, so no
                // isUnderPath check is made here.
                if (zeName.equals(zipName))
                {
                    File file = new File(destFile);
                    // An existing destFile is truncated and overwritten.
                    FileOutputStream out = new FileOutputStream(file);
                    try
                    {
                        int readLength = -1;
                        while (-1 != (readLength = zipIs.read(tmp, 0, BUF_SIZE)))
                        {
                            out.write(tmp, 0, readLength);
                        }
                    }
                    finally
                    {
                        out.close();
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            try
            {
                in.close();
                zipIs.close();
            }
            catch (Exception e1)
            {
            }
        }
        return false;
    }

    /**
     * Extracts the entries whose names start with regx; the test is a plain prefix comparison, not
     * a regular expression.
     */
    public static boolean unzipFileByRegForPlug(String sourceZip, String destPath, String regx, String fileFcType)
    {
        boolean isTrue = false;
        byte[] tmp = new byte[BUF_SIZE];
        ZipInputStream inZip = null;
        InputStream in = null;
        try
        {
            File source = new File(sourceZip);
            in = new FileInputStream(source);
            inZip = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            while (null != (zipEntry = inZip.getNextEntry()))
            {
                String zipName = zipEntry.getName();
                if (zipName == null)
                {
                    continue;
                }
                if (zipName.contains("../"))
                {
                    continue;
                }
                // The output name is worked out by PluginUtil.getFinalSoName from the joined path
                // and fileFcType, for every entry before the prefix test.
                String fileName = PluginUtil.getFinalSoName(destPath + zipName, fileFcType);
                boolean isMatcher = zipName.startsWith(regx);
                if (isMatcher)
                {
                    File file = new File(destPath);
                    // As in unzipFileByReg, a destPath that is not a directory is used itself as
                    // the output file.
                    if (file.isDirectory())
                    {
                        file = new File(fileName);
                        if (!isUnderPath(destPath, file))
                        {
                            continue;
                        }
                        FILE.createDirWithFile(fileName);
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    int readLength = -1;
                    while (-1 != (readLength = inZip.read(tmp, 0, BUF_SIZE)))
                    {
                        out.write(tmp, 0, readLength);
                    }
                    out.close();
                }
            }
            // True once the whole archive has been read without an exception, even when no entry
            // matched.
            isTrue = true;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            try
            {
                in.close();
                inZip.close();
            }
            catch (Exception e1)
            {
            }
        }
        return isTrue;
    }

    /**
     * Returns the content of the entry whose name equals regx exactly, decoded with the platform
     * default charset; a missing file, no match or an empty entry gives null.
     */
    public static String unzipFileStringByRegForPlug(String sourceZip, String regx)
    {
        FileInputStream in = null;
        ZipInputStream inZip = null;
        ByteArrayOutputStream bos = null;
        byte[] tmp = new byte[BUF_SIZE];
        String result = null;
        try
        {
            File source = new File(sourceZip);
            if (!source.exists())
            {
                return null;
            }
            in = new FileInputStream(source);
            inZip = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            while (null != (zipEntry = inZip.getNextEntry()))
            {
                String zipName = zipEntry.getName();
                if (zipName == null)
                {
                    continue;
                }
                if (zipName.contains("../"))
                {
                    continue;
                }
                // Exact name comparison; regx is not used as a pattern here.
                boolean isMatcher = zipName.equals(regx);
                if (isMatcher)
                {
                    bos = new ByteArrayOutputStream();
                    int readLength = -1;
                    int readCount = 0;
                    while (-1 != (readLength = inZip.read(tmp, 0, BUF_SIZE)))
                    {
                        bos.write(tmp, 0, readLength);
                        readCount += readLength;
                    }
                    // A matching entry with no bytes is not accepted, and scanning goes on in case
                    // another entry has the same name.
                    if (readCount > 0)
                    {
                        result = bos.toString();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        finally
        {
            try
            {
                Util.close(in);
                Util.close(inZip);
                Util.close(bos);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Tells whether target resolves to prefix itself or to a path inside it; both sides go through
     * getCanonicalPath, which resolves "." and ".." segments and, where the file system has them,
     * symbolic links.
     */
    private static boolean isUnderPath(String prefix, File target) throws IOException
    {
        String base = new File(prefix).getCanonicalPath();
        String path = target.getCanonicalPath();
        if (path.equals(base))
        {
            return true;
        }
        // getCanonicalPath drops a trailing separator, so it is put back when prefix had one:
        // prefix "/data/out/" gives base "/data/out/", so "/data/out/a" passes and "/data/out2/a"
        // fails; a prefix without a trailing separator is compared as a plain string prefix.
        if ((prefix.endsWith("/") || prefix.endsWith(File.separator)) && !base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return path.startsWith(base);
    }
}
