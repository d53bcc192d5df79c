/*
 * Manages one chapter-pack download at a time as a singleton. downloadPack asks the server for
 * pack info for the book, and parsePackInfo stores the max chapter id and download URL in a
 * DisplayItem. It then starts a PackDownloadTask that fetches a zip from label + "&startChapID=" +
 * marginBottom. On finish, the zip is split into per-chapter files and the start chapter is moved
 * past chapters that need no repair. Another pack is then requested until the pack is complete or
 * the start reaches the max, with progressListener told after each round. packTasks is keyed by
 * fee URL, and cancelPack stops both the info request and the current task.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import app.core.DisplayItem;
import app.core.FeeStrings;
import app.core.HttpEventListener;
import app.core.OnlineBookReader;
import app.core.PackDownloadProgressListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

/**
 * Singleton for downloading chapter packs as zip files. DisplayItem fields hold pack state: text is
 * the fee URL, label the download URL, marginBottom the next start chapter, marginLeft the max
 * chapter id, marginTop the download count, marginRight the extracted count, viewType the
 * requested chapter.
 */
public class PackDownloadManager {
    private static volatile PackDownloadManager instance;

    /**
     * downloadPack clears this before adding its own item, so only the current pack is held.
     */
    public LinkedHashMap<String, DisplayItem> packTasks = new LinkedHashMap<String, DisplayItem>();
    private PackDownloadProgressListener progressListener;
    /**
     * Replaced on each round. cancelPack cancels it whatever fee URL it is given.
     */
    private PackDownloadTask currentTask;
    /**
     * A fee URL is added on every notifyFinish, even after a failed extraction, so entries can
     * repeat.
     */
    private ArrayList<String> finishedBooks = new ArrayList<String>();
    private CacheHttpClient httpClient;

    public class PackDownloadTask extends com.torbedor.iReader.core.download.DownloadTask {
        private DisplayItem packInfo;
        /**
         * Set by cancel so notifyFinish stops the chain instead of requesting the next pack.
         */
        private boolean cancelled2 = false;
        /**
         * Set by an entry named "end" or by a chapter id at or beyond marginLeft. It stops further
         * rounds.
         */
        private boolean complete = false;

        public PackDownloadTask(DisplayItem info) {
            packInfo = info;
            cancelled2 = false;
        }

        @Override
        public void cancel() {
            cancelled2 = true;
            super.cancel();
        }

        /**
         * After base error handling, the pack's state is dropped and a failure toast is shown.
         */
        @Override
        public void notifyError() {
            super.notifyError();
            getInstance().cancelPack(packInfo.text);
            APP.showToast(FeeStrings.DOWNLOAD_FAILED);
        }

        /**
         * Writes each "<bookId>_<chapId>.cap" entry to its chapter path, shifting the one-based id
         * in the name to zero-based, e.g. "123_5.cap" goes to PATH.getChapPathName(123, 4).
         * Returns true only when no exception occurred and at least one entry was handled.
         */
        private boolean unzipChapters(String zipFile, String targetDir, int bookId) {
            InputStream inputStream = null;
            ZipInputStream zipInputStream = null;
            int BUFFER = 4096;
            byte data[] = new byte[BUFFER];
            boolean retRes = true;
            boolean isSucc = false;
            int maxChap = packInfo.marginBottom;
            try {
                inputStream = new FileInputStream(new File(zipFile));
                zipInputStream = new ZipInputStream(inputStream);
                ZipEntry entry;

                while ((entry = zipInputStream.getNextEntry()) != null) {
                    String tmpEntryName = entry.getName();
                    // Entries whose names contain "../" are skipped.
                    if (tmpEntryName == null || tmpEntryName.contains("../"))
                        continue;
                    if (tmpEntryName.equalsIgnoreCase("end")) {
                        complete = true;
                        continue;
                    }
                    if ((!targetDir.endsWith("/")))
                        targetDir += File.separator;

                    // 获取chapId
                    String[] ids = tmpEntryName.split("_");
                    // A name without "_" or ".cap" throws here. The outer catch then ends
                    // extraction and returns false.
                    int tmpBookId = Integer.parseInt(ids[0]);
                    int tmpChapID = Integer.parseInt(ids[1].substring(0, ids[1].indexOf(".cap")));

                    if (!complete) {
                        complete = tmpChapID >= packInfo.marginLeft; // 实际下载完
                    }
                    if (tmpChapID > maxChap)
                        maxChap = tmpChapID;
                    // Incremented for every parsed entry, before the directory check.
                    packInfo.marginRight += 1; // 称为已下载章的序列
                    tmpChapID--; // 从零起

                    String chapFilePath = null;
                    chapFilePath = PATH.getChapPathName(tmpBookId, tmpChapID);
                    File file = null;
                    try {
                        file = new File(chapFilePath);
                        if (!entry.isDirectory()) {
                            if (!file.exists()) {
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                int count;
                                while ((count = zipInputStream.read(data, 0, BUFFER)) != -1) {
                                    fileOutputStream.write(data, 0, count);
                                }
                            } finally {
                                fileOutputStream.close();
                            }
                        } else {
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                        isSucc = true;
                    } catch (IOException e) {
                        retRes = false;
                        LOG.e(e);
                        // A partly written chapter file is deleted and extraction stops at the
                        // first I/O failure.
                        if (file != null && file.exists()) { // 删除不完整文件，
                            file.delete();
                        }
                        break;
                    }
                }
                zipInputStream.close();
                inputStream.close();
            } catch (Exception e) {
                retRes = false;
                LOG.e(e);
                try {
                    if (zipInputStream != null)
                        zipInputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e2) {
                    LOG.e(e2);
                }
            }

            // If no entry raised maxChap above the start chapter, marginLeft (the max) drops to
            // it, which ends the chain in notifyFinish. Otherwise marginBottom moves to the
            // highest extracted id, e.g. start 10 and entries up to 30 gives 30.
            if (packInfo.marginBottom == maxChap) {
                packInfo.marginLeft = maxChap;
            } else {
                packInfo.marginBottom = maxChap;
            }
            return retRes && isSucc;
        }

        @Override
        public void notifyFinish() {
            // A failed extraction deletes the pack file. Chapters written before the failure
            // remain.
            boolean unzipRes = unzipChapters(mDownloadInfo.filePathName, PATH.getChapDir(), packInfo.id);
            finishedBooks.add(packInfo.text);
            if (!unzipRes) {
                FILE.delete(mDownloadInfo.filePathName);
            }
            // Cancellation is checked after extraction, so chapters from this pack stay on disk.
            if (cancelled2) {
                cancelPack(packInfo.text);
                return;
            }
            // Moves marginBottom forward while needsRepair is false for chapter marginBottom - 1.
            // For example, at 30, if 29 and 30 need no repair and 31 does, the loop stops at 32.
            while (true) {
                if (OnlineBookReader.needsRepair(packInfo.text, packInfo.marginBottom - 1)) {
                    break;
                } else {
                    packInfo.marginBottom += 1;
                }
            }
            // Continue only while not complete and the start is still below the max chapter id.
            if (!complete && packInfo.marginBottom < packInfo.marginLeft) { // 未下载完
                if (progressListener != null) {
                    progressListener.onEventProgress(packInfo, false);
                }
                startPackDownload(packInfo);
            } else {
                cancelPack(packInfo.text);
                if (progressListener != null) {
                    progressListener.onEventProgress(packInfo, true);
                }
            }
        }
    }

    private PackDownloadManager() {
    }

    /**
     * Double-checked locking. The volatile field makes a fully built instance visible to threads
     * that skip the lock.
     */
    public static PackDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PackDownloadManager.class) {
                if (instance == null) {
                    instance = new PackDownloadManager();
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * Each round deletes the previous pack file at cacheDir + bookId + ".pack" and starts a fresh
     * task from the current marginBottom.
     */
    private void startPackDownload(DisplayItem item) {

        currentTask = new PackDownloadTask(item);
        String savePath = PATH.getCacheDir() + item.id + ".pack";
        FILE.delete(savePath);
        String url = item.label + "&startChapID=" + item.marginBottom;
        url = URL.appendURLParam(url);
        currentTask.init(url, savePath, 0, true);
        currentTask.start();
    }

    /**
     * Stops the info request and the current task, then forgets the pack. finishedBooks is left
     * unchanged.
     */
    public synchronized void cancelPack(String feeUrl) {
        if (httpClient != null)
            httpClient.cancel();
        if (currentTask != null)
            currentTask.cancel();

        packTasks.remove(feeUrl);
        if (currentTask != null)
            currentTask.cancel();
    }

    public boolean isFinished(String feeUrl) {
        return finishedBooks.contains(feeUrl);
    }

    public boolean isPending(String feeUrl) {
        return packTasks.containsKey(feeUrl);
    }

    /**
     * A repeat call for the same fee URL only shows a toast. A new fee URL cancels whatever is
     * running and clears all pending packs first.
     */
    public synchronized void downloadPack(int bookId, int chapId, final String feeUrl, int chapterCount) {
        if (packTasks.containsKey(feeUrl)) {
            APP.showToast(FeeStrings.ALREADY_DOWNLOADING);
            return;
        } else {
            cancelPack(feeUrl); // 清除其它任务
            packTasks.clear();
        }

        // Stored in packTasks right away, so isPending is true while pack info is being fetched.
        // label is "" until parsePackInfo fills it.
        final DisplayItem item = createTask(bookId, feeUrl, chapId, 0, 0, "");
        httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int eventType, Object Param) {
                switch (eventType) {
                case 0: // request failed
                    cancelPack(item.text);
                    APP.hideProgressDialog();
                    APP.showToast(FeeStrings.NET_ERROR);
                    break;
                case 5: // response string received
                    String mRefturnMsg = (String) Param;
                    parsePackInfo(mRefturnMsg, item);
                    break;
                }
            }
        });
        APP.showProgressDialog(FeeStrings.LOADING, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object Param) {
                cancelPack(item.text);
            }
        }, feeUrl);

        String url = URL.URL_EBK3_KEY_DOWNLOAD + item.id;
        url = URL.appendURLParam(url);
        httpClient.get2(url);
    }

    /**
     * totalCount goes to marginLeft, savedCount to marginTop and cp to label. chapId sets both
     * viewType (the requested chapter) and marginBottom (the start).
     */
    private DisplayItem createTask(int bookId, String feeUrl, int chapId, int totalCount, int savedCount, String cp) {
        DisplayItem packInfo = new DisplayItem();
        packInfo.id = bookId;
        packInfo.text = feeUrl;
        packInfo.marginTop = savedCount;
        packInfo.label = cp;
        packInfo.marginLeft = totalCount;

        packInfo.viewType = chapId;
        packInfo.marginBottom = chapId;
        packTasks.put(packInfo.text, packInfo);
        return packInfo;
    }

    /**
     * Starts a download only for code 0, a non-zero type and a requested chapter below maxChapId.
     * Any other result, a missing body or a missing field ends in the catch, which removes the
     * pack and shows a toast. The fields are written to the item before the check.
     */
    private void parsePackInfo(String packInfo, DisplayItem displayItem) {
        APP.hideProgressDialog();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(packInfo);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.optString("msg", "");
            JSONObject body = jsonObject.optJSONObject("body");
            int chapid = body.optInt("maxChapId", 0);
            int type = body.getInt("type");
            String downUrl = body.getString("downUrl");
            String AssetInfo = body.getString("assetInfo");
            String FileName = body.getString("fileName");

            int maxChapId = chapid;
            int tmpVer = body.optInt("downloadCount", 0);
            displayItem.marginLeft = maxChapId;
            displayItem.label = downUrl;
            displayItem.marginTop = tmpVer;
            if (code == 0 && displayItem.viewType < maxChapId && type != 0) {
                startPackDownload(displayItem);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            packTasks.remove(displayItem.text);
            APP.showToast(FeeStrings.REQUEST_FAILED);
        }
    }

    /**
     * The listener gets onEventProgress(item, false) after each intermediate round and
     * onEventProgress(item, true) when the chain ends.
     */
    public synchronized void setEBK3DownloadProgressListener(PackDownloadProgressListener listener3) {
        progressListener = listener3;
    }
}
