package com.torbedor.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import app.core.IdName;

/**
 * Single consumer of LogQueue. It appends batches of lines to integer-named files in the monitor
 * log directory and keeps about five files of roughly 200 KB each.
 */
public class LogWriterThread extends Thread {

    private static final int MAX_LOG_FILES = 5;
    private static final int MAX_FILE_SIZE = 200 * 1024;
    private static final int MAX_BATCH = 50;
    private static final int MAX_PENDING = 10000;

    private StringBuilder batch = new StringBuilder();
    private OutputStream outputStream;
    private String currentPath;
    private boolean stopped;
    private IdName currentEntry;

    private volatile boolean flushRequested;
    private volatile boolean flushed;
    private Object lock = new Object();

    /**
     * Blocks the caller for up to 5 seconds until the writer has drained and written the queue.
     * The entry with a null name only wakes a blocked take and adds no text.
     */
    public void requestFlush() {
        try {
            synchronized (lock) {
                flushRequested = true;
                LogQueue.getInstance().enqueue(new IdName(1, null));
                lock.wait(5000);
            }
        } catch (Exception e) {

        }
    }

    public LogWriterThread() {
        setName("Thread_Monitor");
    }

    private String collectBatch() {
        batch.delete(0, batch.length());
        try {
            int batchCount = 0;
            // Takes up to 50 non-empty entries. Each take blocks, so a batch returns only after 50
            // lines or a flush request.
            while (!stopped && batchCount < MAX_BATCH) {
                currentEntry = LogQueue.getInstance().take();
                if (currentEntry != null && !TextUtils.isEmpty(currentEntry.name)) {
                    batch.append(currentEntry.name);
                    batch.append("\r\n");
                    batchCount++;
                }
                // 如果是主动进行日志flush操作，则把所有缓存日志都写入到文件
                if (flushRequested) {
                    flushRequested = false;
                    flushed = true;

                    // The drained entries are not capped by MAX_BATCH and include everything
                    // queued at this moment.
                    LinkedList<IdName> list = new LinkedList<IdName>();
                    LogQueue.getInstance().drainTo(list);
                    for (IdName entry : list) {
                        if (entry != null && !TextUtils.isEmpty(entry.name)) {
                            batch.append(entry.name);
                            batch.append("\r\n");
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
        return batch.toString();
    }

    public void onIdle() {

    }

    private void writeBytes(OutputStream output, byte[] data) {

        if (output != null && data != null) {
            try {
                output.write(data);
                output.flush();
            } catch (IOException e) {
                LOG.e(e);
            }
        }

        // Notifies only after a flush batch has been written, so requestFlush returns once the
        // data reached the file.
        if (flushed) {
            flushed = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    private OutputStream getLogFile() {
        String dir = PATH.getMonitorLogPath();
        LogFileInfo lfi = findLogFileInfo(dir);

        String path = null;
        int size = (int)FILE.getSize(lfi.latestPath);
        // Once the newest file is over the limit and five or more files exist, the oldest is
        // deleted before a new one starts. E.g. with files 3 to 7 and 7 over 200 KB, 3 is deleted
        // and 8 is created.
        boolean exceed = (size > MAX_FILE_SIZE && lfi.fileCount >= MAX_LOG_FILES);
        if (exceed) {
            FILE.delete(lfi.oldestPath);
        }

        boolean fitable = !TextUtils.isEmpty(lfi.latestPath) && (size < MAX_FILE_SIZE);
        if (fitable) {
            path = lfi.latestPath;
        } else {
            // With no numbered files maxIndex is -1, so the first file is named 0. The directory
            // must end with a separator, because paths are built by plain concatenation.
            path = dir + (lfi.maxIndex + 1);
        }

        File out = null;
        try {
            // Reuses the open stream while the target file is unchanged.
            if (outputStream != null && path.equals(currentPath)) {
                return outputStream;
            }
            out = new File(path);

            if (out != null && !out.exists()) {
                if (!out.createNewFile()) {
                    throw new IOException();
                }
            }
            LOG.E("LOG", "LogFile:" + path);
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
                outputStream = null;
            }
            currentPath = path;
            outputStream = new BufferedOutputStream(new FileOutputStream(out, true));
            return outputStream;
        } catch (Exception e) {
            return null;
        }
    }

    private LogFileInfo findLogFileInfo(String path) {
        File file = new File(path);
        LogFileInfo lfi = new LogFileInfo();
        if (file.exists() && file.isDirectory()) {

            File[] files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });

            if (files == null) {
                return lfi;
            }

            String name = "";
            for (int i = 0; i < files.length; i++) {
                try {
                    name = files[i].getName();
                    // Names that are not integers are skipped and not counted.
                    int curName = Integer.parseInt(name);
                    lfi.fileCount++;
                    if (curName > lfi.maxIndex) {
                        lfi.maxIndex = curName;
                        lfi.latestPath = path + name;
                    }

                    if (curName < lfi.minIndex || lfi.minIndex == -1) {
                        lfi.minIndex = curName;
                        lfi.oldestPath = path + name;
                    }
                } catch (Exception e) {
                }
            }
        }
        return lfi;
    }

    @Override
    public void run() {

        while (!stopped) {
            String logBatch = collectBatch();
            if (TextUtils.isEmpty(logBatch)) {
                writeBytes(null, null);
                continue;
            }
            try {
                // Lines are written to the file as UTF-8.
                byte[] data = logBatch.getBytes("utf-8");
                OutputStream os = getLogFile();
                OutputStream lls = new MappedOutputStream(os);
                writeBytes(lls, data);

            } catch (Exception e) {
            }
        }
    }

    public class LogFileInfo {
        public String latestPath;
        public String oldestPath;
        public int fileCount;
        public int minIndex = -1;
        public int maxIndex = -1;

        public LogFileInfo() {

        }
    }
}
