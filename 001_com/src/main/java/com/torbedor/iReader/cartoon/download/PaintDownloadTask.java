/*
 * Drives the download of one paint of a cartoon to its PATH.getPaintPath file and reports each
 * lifecycle step to CartoonDownloadManager as an app message. A task is built either with a direct
 * file URL or with head URLs. With head URLs, start2 first runs a PaintHeadTask through
 * CartoonHeadManager, and headListener takes the loaded head's chapterKey as the download URL. The
 * inner PaintDownloader overrides DownloadTask callbacks to forward each state change to the
 * private notify methods.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.CartoonDrmRequester;
import com.torbedor.iReader.cartoon.HeadTaskManager;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.core.DrmPaths;
import app.core.FileDownloadInfo;
import app.core.StringUtil;

public class PaintDownloadTask {
    public String cartoonId;
    public int paintId;
    public String headUrl;
    public String downloadHeadUrl;
    public String tag;
    public String extra;
    private PaintHeadTask headTask;
    private PaintDownloader downloader;
    private boolean sendDownHeadFinish;

    public PaintDownloadTask(String cartoonId, int paintId, String headUrl, String downloadHeadUrl) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.headUrl = headUrl;
        this.downloadHeadUrl = downloadHeadUrl;
        downloader = new PaintDownloader();
        // The file URL starts empty, which makes start2 take the head-request path.
        downloader.init("", PATH.getPaintPath(cartoonId, String.valueOf(paintId)), 0, true);
        sendDownHeadFinish = false;
    }

    public PaintDownloadTask(String cartoonId, int paintId, String fileUrl) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.headUrl = "";
        downloader = new PaintDownloader();
        // headUrl is set empty and downloadHeadUrl stays null; the non-empty file URL lets start2
        // download directly.
        downloader.init(URL.appendURLParam(fileUrl), PATH.getPaintPath(cartoonId, String.valueOf(paintId)), 0, true);
        sendDownHeadFinish = false;
    }

    /**
     * Posts through notifyComplete (910004). Used for an empty URL, a failed or unreadable head,
     * and download errors.
     */
    private void notifyNoUrl() {
        CartoonDownloadManager.getInstance().notifyComplete(this);
    }

    /**
     * Used when the download finishes or the file already exists. It posts through notifyError
     * (910003), then requests a DRM token if the DRM part file is missing. cartoonId must be
     * numeric, or parseInt throws NumberFormatException.
     */
    private void notifyDownloaded() {
        CartoonDownloadManager.getInstance().notifyError(this);
        String drmPath = DrmPaths.getDrmPartPath(Integer.parseInt(cartoonId), paintId);
        if (!FILE.isExist(drmPath)) {
            new CartoonDrmRequester(cartoonId, paintId, false, new CartoonDrmRequester.DrmResultHolder()).requestToken();
        }
    }

    /**
     * Called on each progress update; posts through notifyWaiting (910005).
     */
    private void notifyStatusChanged() {
        LOG.I("1Tasker", " Status:" + getDownload().downloadStatus + " PaintId:" + paintId);
        CartoonDownloadManager.getInstance().notifyWaiting(this);
    }

    /**
     * Posts through notifyCancel (910006) after start, pause, waiting, cancelDownload or cancel.
     */
    private void notifyCancelled() {
        CartoonDownloadManager.getInstance().notifyCancel(this);
    }

    public class PaintDownloader extends DownloadTask {
        private PaintDownloader() {
        }

        @Override
        public void start() {
            // Any exception from super.start is logged and swallowed, and notifyCancelled is then
            // not sent.
            try {
                super.start();
                notifyCancelled();
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        @Override
        public void pause() {
            super.pause();
            notifyCancelled();
        }

        @Override
        public void waiting() {
            super.waiting();
            notifyCancelled();
        }

        @Override
        public void cancelDownload() {
            super.cancelDownload();
            notifyCancelled();
        }

        @Override
        public void cancel() {
            super.cancel();
            notifyCancelled();
        }

        @Override
        public void notifyUpdate() {
            super.notifyUpdate();
            notifyStatusChanged();
        }

        @Override
        public void notifyError() {
            super.notifyError();
            notifyNoUrl();
        }

        @Override
        public void notifyFinish() {
            super.notifyFinish();
            notifyDownloaded();
        }

        @Override
        public void save() {
            // After the base save, reads the stored head file; if it parses, the book entry for
            // this paint is recorded with the chapter name, and if not, that step is skipped.
            super.save();
            String cartoonPaintHeadPath = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId));

            CartoonChapter cartoonChapter = CartoonHeadManager.getInstance().loadHead(cartoonPaintHeadPath);
            /*存储漫画*/
            if (cartoonChapter != null) {
                CartoonUtil.getOrCreateBook(cartoonId, paintId, 1, cartoonChapter.name);
            }
        }
    }

    private void startDownloadFromUrl(String filePath, String downloadUrl) {
        // An existing file skips the network and is reported as finished; only a non-empty URL
        // with no file starts the downloader.
        if (StringUtil.isEmpty(downloadUrl)) {
            notifyNoUrl();
            return;
        } else if (FILE.isExist(filePath)) {
            notifyDownloaded();
        } else {
            if (downloader != null) {
                downloader.setURL(downloadUrl);
                downloader.start();
            }
        }
    }

    // 1：头信息获取成功，2：获取失败，3：暂停
    private CartoonHeadListener headListener = new CartoonHeadListener() {
        @Override
        public void onHeadStateChanged(int eventType, HeadTaskManager.HeadTask headTask) {
            // Event 1 loads the head the head task saved and downloads from its chapterKey into
            // the head task's filePath. When sendDownHeadFinish is set, the head message is also
            // forwarded with the head task's priority.
            if (eventType == 1) {
                CartoonChapter cartoonChapter = CartoonHeadManager.getInstance().loadHead(headTask.path);
                if (cartoonChapter == null) {
                    notifyNoUrl();
                } else {
                    startDownloadFromUrl(headTask.filePath, cartoonChapter.chapterKey);
                    if (sendDownHeadFinish) {
                        CartoonHeadManager.getInstance().sendHeadMessage(headTask.priority, headTask, cartoonChapter);
                    }
                }
            } else if (eventType == 2) {
                notifyNoUrl();
            } else if (eventType == 3) {
                // A paused head request removes the paint from its cartoon's tasker through
                // EVENT_REMOVE_TASK.
                CartoonDownloadManager.getInstance().pauseTask(cartoonId, headTask.paintId);
            }
        }
    };

    public void stop() {
        // Cancels both stages; downloader.cancel also posts the cancel message.
        if (headTask != null) {
            headTask.cancel();
        }

        if (downloader != null) {
            downloader.cancel();
        }
    }

    public FileDownloadInfo getDownload() {
        // Both constructors create downloader, so this returns the downloader's mDownloadInfo.
        return downloader == null ? null : downloader.mDownloadInfo;
    }

    public void pause2() {
        if (downloader != null) {
            downloader.pause();
        }
    }

    public void start2() {
        // A task built with a direct URL goes straight to startDownloadFromUrl; one built with
        // head URLs has an empty URL until a head request supplies chapterKey. Because
        // headListener is a field initializer, it is already set before the constructor body runs.
        if (!StringUtil.isEmpty(downloader.mDownloadInfo.url)) {
            startDownloadFromUrl(PATH.getPaintPath(cartoonId, String.valueOf(paintId)), downloader.mDownloadInfo.url);
        } else {
            String headPath = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId));
            String path = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
            HeadTaskManager.HeadTask headTask = new HeadTaskManager.HeadTask(cartoonId, paintId, 0, path, 11, headPath);
            this.headTask = new PaintHeadTask(headUrl, headTask);
            this.headTask.setDownloadHeadURL(downloadHeadUrl);

            CartoonHeadManager.getInstance().addTask(this.headTask);
            // The listener is attached before startTask, so events from that start reach
            // headListener.
            this.headTask.setCartoonHeadListener(headListener);
            CartoonHeadManager.getInstance().startTask(this.headTask.getPaintHeadPath());
        }
    }

    public void setWaiting() {
        if (downloader != null) {
            downloader.waiting();
        }
    }

    /**
     * When true, a successful head also triggers CartoonHeadManager.sendHeadMessage.
     */
    public void setIsSendDownHeadFinish(boolean sendDownHeadFinish) {
        this.sendDownHeadFinish = sendDownHeadFinish;
    }
}
