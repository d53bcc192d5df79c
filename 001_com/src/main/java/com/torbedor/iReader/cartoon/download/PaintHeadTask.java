/*
 * Downloads one chapter head file in one of two ways. With a submit url it hands a request to
 * AutoOrderFeeManager; otherwise it fetches downloadUrl into a temporary .th file and renames that
 * file to the head path when done. Outcomes go to the listener set by CartoonHeadManager as
 * complete, failed or canceled, and to an optional PageLocker, which wakes every blocked thread. A
 * head already on disk is reported complete at once, unless its paintId is in the manager's
 * downloadedIds, which forces a fresh fetch. That mark is cleared when the fetch begins.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.HeadTaskManager.HeadTask;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;

import app.core.AutoOrderFeeManager;
import app.core.HttpEventListener;

/**
 * 获取章节对应的图片头部信息的下载任务
 */
public class PaintHeadTask
{
    /**
     * 图片头的后缀名
     */
    private final static String TEMP_SUFFIX = ".th";
    /**
     * 提交到后台下载时使用的地址
     */
    private String url;
    /**
     * 锁定器，用于通知等待图片头下载结果的线程
     */
    private PaintPage.PageLocker locker;
    /**
     * 直接下载时的地址
     */
    private String downloadUrl;
    /**
     * 图片头的信息
     */
    public HeadTask headInfo;
    /**
     * 做下载用的
     */
    private CacheHttpClient httpClient;

    private CartoonHeadListener cartoonHeadListener;

    public PaintHeadTask(String url, HeadTask head)
    {
        this.url = url;
        this.headInfo = head;
    }

    /**
     * Side effect: an existing file is reported complete here, so callers that get false must not
     * report again.
     */
    private boolean needsDownloading()
    {
        if (FILE.isExist(this.headInfo.path))
        {
            notifyComplete(headInfo.path);
            return false;
        }
        return true;
    }

    private void notifyFailed()
    {
        setLockerState(false);
        cartoonHeadListener.onHeadStateChanged(CartoonHeadListener.STATE_FAILED, this.headInfo);
    }

    private void notifyComplete(String filePath)
    {
        setLockerState(true);
        cartoonHeadListener.onHeadStateChanged(CartoonHeadListener.STATE_COMPLETE, this.headInfo);
    }

    /**
     * 不需要强制下载且本地已存在图片头时跳过
     *
     * @return
     */
    private boolean isSkipped()
    {
        // Short-circuit order means needsDownloading, and its completion callback, runs only when
        // the id is not forced.
        return !CartoonHeadManager.getInstance().downloadedIds.contains(headInfo.paintId) && !needsDownloading();
    }

    private void startNetDownload()
    {
        // Same test as isSkipped, so start(true) on an existing, unforced head completes without
        // touching the network.
        if (!CartoonHeadManager.getInstance().downloadedIds.contains(headInfo.paintId) && !needsDownloading())
            return;
        // 后面的情况就是需要下载了
        // 没有下载地址时直接失败
        if (TextUtils.isEmpty(downloadUrl))
        {
            notifyFailed();
            return;
        }
        // 开始下载后移除强制下载的标记
        CartoonHeadManager.getInstance().downloadedIds.remove(Integer.valueOf(headInfo.paintId));
        // A new client for each download; keeping it in the field lets cancel stop the latest one.
        httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpChannel request, int eventType, Object param)
            {
                switch (eventType)
                {
                    // 下载失败
                    case 0:
                        notifyFailed();
                        break;
                    // 下载完成
                    case 7:
                        // When the .th file is absent at completion, no state is reported.
                        if (FILE.isExist(getPaintHeadPath() + TEMP_SUFFIX))
                        {
                            // 名字变更后
                            if (FILE.rename(getPaintHeadPath() + TEMP_SUFFIX, getPaintHeadPath()))
                                notifyComplete(getPaintHeadPath());
                            else
                                notifyFailed();
                        }
                        break;
                }
            }
        });
        // Writing to the .th path keeps partial data away from the head path that needsDownloading
        // and loadHead check.
        httpClient.download(downloadUrl, getPaintHeadPath() + TEMP_SUFFIX);
    }

    /**
     * 取消当前图片头的下载任务
     */
    public void cancel()
    {
        // Cancel also deletes the temp file, wakes waiters with failure and reports
        // STATE_CANCELED, even if no download ever ran.
        if (httpClient != null)
            httpClient.cancel();
        FILE.deleteFileSafe(new File(getPaintHeadPath() + TEMP_SUFFIX));
        setLockerState(false);
        cartoonHeadListener.onHeadStateChanged(CartoonHeadListener.STATE_CANCELED, this.headInfo);
    }

    /**
     * 设置标记位，则表示这个任务已经执行完毕
     *
     * @param isSuccess
     */
    public void setLockerState(boolean isSuccess)
    {
        // No-op without a locker. notified tells waiters that a result exists, done tells them
        // whether it succeeded, and notifyAll wakes all of them.
        if (locker != null)
        {
            synchronized (locker)
            {
                locker.notified = true;
                locker.done = isSuccess;
                locker.notifyAll();
            }
        }
    }

    /**
     * 开始图片头的下载
     *
     * @param isValidate
     */
    public void start(boolean isValidate)
    {
        // false fails at once: waiters wake with failure and the listener gets STATE_FAILED.
        if (isValidate)
            startNetDownload();
        else
            notifyFailed();
    }

    /**
     * 图片头下载器的下载入口
     */
    public void download()
    {
        // 本地已有图片头时跳过
        if (isSkipped())
            return;
        // On this path the method returns without any listener call or locker change.
        if (!TextUtils.isEmpty(url))
        {
            // 优先打开的任务显示打开中的对话框
            if (CartoonUtil.isSpecialOpenType(headInfo.priority))
                CartoonUtil.showOpeningDialog(getPaintHeadPath());
            // bookId stays 0 for a non-numeric id, which forces save_assets=0. Example: id "123"
            // with auto order on yields save_assets=1.
            int bookId = 0;
            try
            {
                bookId = Integer.parseInt(headInfo.bookId);
            }
            catch (Exception ex)
            {
                LOG.e(ex);
            }
            if (bookId != 0 && AutoOrderFeeManager.isAutoOrder(bookId))
                url = URL.replaceUrlParam(url, "save_assets", "1");
            else
                url = URL.replaceUrlParam(url, "save_assets", "0");
            // 提交到后台
            AutoOrderFeeManager.getInstance().addFee(url, getPaintHeadPath(), headInfo.priority);
            return;
        }
        // With no submit url the direct downloadUrl is used, and the task fails at once if that is
        // empty too.
        startNetDownload();
    }

    /**
     * 获取图片头的本地存储的完整地址
     *
     * @return
     */
    public String getPaintHeadPath()
    {
        return headInfo.path;
    }

    public void setCartoonHeadListener(CartoonHeadListener listener)
    {
        cartoonHeadListener = listener;
    }

    public void setDownloadHeadURL(String url)
    {
        downloadUrl = url;
    }

    /**
     * 图片头下载的锁
     *
     * @param locker
     */
    public void setHeadLocker(PaintPage.PageLocker locker)
    {
        this.locker = locker;
    }
}
