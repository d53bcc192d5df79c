/*
 * Describes one page image of a chapter and downloads it into a .tmp file next to its pageIndex
 * path. It compares the file size with the length the HTTP client reported, renames the file to
 * its final path and signals a PageLocker with the result. The final path depends on chapterHead:
 * a loaded chapter names the file by the head's lineIndex, otherwise by pageIndex, and
 * getFromDiskCache reads that same path. compareTo puts special open priorities first, then higher
 * priority, then the newer timestamp. isWebp checks for the RIFF/WEBP signature at the start of
 * the pageIndex file.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.core.HttpEventListener;

/**
 * 图片的内容的本地和远程路径的计算与下载
 */
public class PaintPage implements Comparable<PaintPage>
{

    private final static int ZERO = 0;
    /**
     * 资源定位符:原始地址
     */
    public String url;
    /**
     * 资源缓存名
     */
    public String cacheKey;
    /**
     * 章节id
     */
    public int chapterId;
    /**
     * 图书id
     */
    public String bookId;
    /**
     * 第几页
     */
    public int pageIndex;
    /**
     * 当前章节的页数
     */
    public int pageNum;
    /**
     * 下载优先级
     */
    public int priority;
    /**
     * 任务的时间戳
     */
    public long timestamp;
    /**
     * 在多线程的情况下，需要对这个锁进行锁定
     */
    private PageLocker locker;
    /**
     * 章节头部信息的关联
     */
    public CartoonChapter.Page chapterHead;
    /**
     * 图片内容的长度
     */
    private int contentLength;
    /** Image size in bytes from the chapter head (0 when unknown). */
    public int length;
    private final Object lock = new Object();

    /**
     * The timestamp is taken here; updateTimestamp moves a page ahead of others with equal
     * priority, since newer pages sort first.
     */
    public PaintPage(String url, String bookId, int chapterId, int pageIndex, int pageNum, int priority, String cacheKey)
    {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
        this.pageNum = pageNum;
        this.priority = priority;
        this.url = url;
        this.cacheKey = cacheKey;
        updateTimestamp();
    }

    /**
     * 图片下载完毕
     *
     * @param success
     */
    private void notifyLocker(boolean success)
    {
        // setPageLocker must be called first. Unlike PaintHeadTask.setLockerState, this wakes a
        // single waiter through notify.
        synchronized (locker)
        {
            locker.notified = true;
            locker.done = success;
            locker.notify();
        }
    }

    /**
     * Looks only at what one read returns, at most 4096 bytes of the pageIndex file; an I/O error
     * or 12 bytes or fewer gives false.
     */
    public boolean isWebp()
    {
        InputStream input = null;
        ByteArrayOutputStream baos = null;
        byte[] data = null;
        try
        {
            input = new FileInputStream(getPath());
            byte[] buffer = new byte[1024 * 4];
            int temp = 0;
            baos = new ByteArrayOutputStream();
            temp = input.read(buffer, 0, buffer.length);
            if (temp > 0)
            {
                baos.write(buffer, 0, temp);
                data = baos.toByteArray();
            }
        }
        catch (IOException ex)
        {
        }
        finally
        {
            FILE.close(baos);
            FILE.close(input);
        }
        // Bytes 0 to 3 must be RIFF and bytes 8 to 11 WEBP; bytes 4 to 7 hold the RIFF chunk size
        // and are not checked.
        if (data != null && data.length > 12)
        {
            return data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
        }
        return false;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    @Override
    public int compareTo(PaintPage another)
    {
        // 优先级不同时按优先级比较，否则按时间戳比较
        if (another.priority != this.priority)
        {
            boolean anotherSpecial = CartoonUtil.isSpecialOpenType(another.priority);
            if (anotherSpecial != CartoonUtil.isSpecialOpenType(this.priority))
                return anotherSpecial ? 1 : -1;
            return (another.priority > this.priority) ? 1 : -1;
        }
        // Equal priority and equal timestamp give 0; otherwise the page with the newer timestamp
        // sorts first.
        if (another.timestamp == this.timestamp)
            return 0;
        return (another.timestamp > this.timestamp) ? 1 : -1;
    }

    /**
     * 更新任务的到来的绝对时间戳
     */
    public void updateTimestamp()
    {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 图片下载
     */
    public void download()
    {
        // The temp file sits beside the pageIndex path even when the final name uses lineIndex.
        final String tempPath = getPath() + ".tmp";
        // url为空，下载失败,并唤醒等待线程
        if (TextUtils.isEmpty(url))
        {
            notifyLocker(false);
            return;
        }
        final CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpChannel request, int eventType, Object param)
            {
                switch (eventType)
                {
                    // 下载失败时删除临时文件
                    case 0:
                        if (FILE.isExist(tempPath))
                            FILE.delete(tempPath);
                        notifyLocker(false);
                        break;
                    // 下载完毕
                    case 7:
                        // 文件大小与内容长度不一致
                        long fileSize = FILE.getSize(tempPath);
                        // contentLength is set by event 10. If that event has not arrived, the
                        // field keeps its earlier value, which is 0 for a new page.
                        if (contentLength != fileSize)
                        {
                            // 那么删除该文件
                            FILE.delete(tempPath);
                            notifyLocker(false);
                            return;
                        }
                        if (!FILE.isExist(tempPath))
                        {
                            notifyLocker(false);
                            return;
                        }
                        // 完整图片
                        String fileDstPath = getFileDstPath();
                        // 防止重复
                        if (FILE.isExist(fileDstPath))
                            FILE.delete(fileDstPath);
                        // A failed rename deletes the temp file so no stale .tmp is left, then
                        // reports failure.
                        if (!FILE.rename(tempPath, fileDstPath))
                        {
                            FILE.delete(tempPath);
                            notifyLocker(false);
                            return;
                        }
                        if (!FILE.isExist(fileDstPath))
                        {
                            notifyLocker(false);
                            return;
                        }
                        notifyLocker(true);
                        break;
                    // Stores the length the client reports, for the size check at completion.
                    case 10:
                        // 记录图片内容的长度
                        contentLength = client.getContentLength();
                        break;
                }
            }
        });
        client.download(url, tempPath);
    }

    // 章节已加载时使用getPathFrist的路径
    public String getFileDstPath()
    {
        // chapterHead must be set. Example: pageIndex 3 with lineIndex 0 is stored under page "0"
        // once the chapter is loaded, and under "3" before that.
        if (this.chapterHead.chapter.isLoaded())
            return getPathFrist();
        return getPath();
    }

    /**
     * 从磁盘中读取图片数据，读取失败时删除本地文件
     *
     * @return
     */
    public byte[] getFromDiskCache()
    {
        String path = getFileDstPath();
        InputStream input = null;
        ByteArrayOutputStream baos = null;
        try
        {
            input = new FileInputStream(path);
            byte[] buffer = new byte[1024 * 4];
            int temp = 0;
            baos = new ByteArrayOutputStream();
            temp = input.read(buffer, 0, buffer.length);
            // Loops until -1, so the whole file is returned and not only one 4 KB chunk.
            while (temp != -1)
            {
                baos.write(buffer, 0, temp);
                temp = input.read(buffer, 0, buffer.length);
            }
            return baos.toByteArray();
        }
        catch (IOException ex)
        {
            // A missing file also arrives here, because FileNotFoundException is an IOException,
            // and the method then returns null.
            if (FILE.isExist(path))
                FILE.delete(path);
        }
        finally
        {
            FILE.close(baos);
            FILE.close(input);
        }
        return null;
    }

    /**
     * 返回页的存储路径
     *
     * @return
     */
    public String getPath()
    {
        // Built from book id, chapter id and page number, each passed as a string; getPathFrist
        // differs only in using lineIndex.
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(pageIndex));
    }

    public String getPathFrist()
    {
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(chapterHead.lineIndex));
    }

    /**
     * 设置图片下载结果的锁
     *
     * @param locker
     */
    public void setPageLocker(PageLocker locker)
    {
        this.locker = locker;
    }

    /**
     * 图片内容下载的时候的锁
     */
    public static class PageLocker
    {
        /**
         * done is false both before any result and after a failure, so waiters must test notified
         * to tell the two apart.
         */
        public boolean done;

        public boolean notified;

        /**
         * Sets both flags without waking any waiting thread.
         */
        public void markDone()
        {
            this.notified = true;
            this.done = true;
        }

        /**
         * Clears both flags so the locker can serve another wait.
         */
        public void reset()
        {
            notified = false;
            done = false;
        }
    }

}
