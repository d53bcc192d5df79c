/*
 * Selects crash log files from the log directory for upload, keeping the running size total under
 * maxUploadBytes. listFiles uses a FileFilter for its side effects: each accepted file is appended
 * to a list, and its length is added to the inherited batchLimit total. This method does not reset
 * batchLimit. It returns null if the directory is missing, otherwise a possibly empty list.
 */
package com.torbedor.iReader.crashcollect;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import app.core.LogFileUploader;

public class CrashLogUploader extends LogFileUploader
{
    /**
     * Any file whose absolute path ends with this is skipped, even if it carries the collector's
     * log suffix.
     */
    public static final String SUFFIX = ".cshiz";
    
    /**
     * 检测crash日志文件，总大小不超过maxUploadBytes
     */
    @Override
    public List<File> listFiles()
    {
        final List<File> crashFiles = new ArrayList<>();
        File startupDir = new File(PATH.getLogDir());
        if (!startupDir.exists())
        {
            // A missing directory gives null, not an empty list.
            return null;
        }
        // The array returned here is unused; the result is crashFiles.
        startupDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                if (pathname == null)
                {
                    return false;
                }
                long length = pathname.length();
                // Empty files are rejected and add nothing to the total.
                if (length <= 0)
                {
                    return false;
                } else
                {
                    // This is the total the batch would reach if this file were taken.
                    long size = batchLimit + length;
                    // Files are taken in listing order while the total stays below maxUploadBytes. With
                    // a limit of 100 and files of 60, 50 and 30, the 60 and 30 files are taken and
                    // the 50 file is skipped.
                    if (pathname.getName().endsWith(CrashCollector.logSuffix) && pathname.canRead() && size < maxUploadBytes && !pathname.getAbsolutePath().endsWith(SUFFIX))
                    {
                        batchLimit = size;
                        crashFiles.add(pathname);
                        return true;
                    }
                }
                return false;
            }
        });
        return crashFiles;
    }
}
