/*
 * initTask turns zero-based chapter ids into a pack URL and resets per-run state, and the download
 * layer later calls notifyFinish or notifyError. notifyFinish unzips the pack, raises
 * nextStartChapId to the highest chapter seen, and passes the task to
 * PackRangeDownloadManager.startPackDownload to chain the next pack. While the book file does not
 * exist yet, startHeaderDownload fetches it with a CacheHttpClient and appends the opened chapter
 * to it. The opened chapter is reported through notifyChapReady, which reaches the manager only
 * while the task is enabled. The manager's task map is keyed by pack file path, so cancel and
 * notifyError remove the keys of both the opening pack and the current pack.
 */
package com.torbedor.iReader.core.ebk3;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.EbookFileChecker;
import app.core.HttpEventListener;

/**
 * Downloads one chapter pack (a zip of chapter files) for a book and unpacks it into the chapter
 * directory. It then asks PackRangeDownloadManager for the next pack until an "end" entry arrives or
 * the range is covered. Chapter ids in this class are zero-based.
 */
public class PackDownloadTask extends DownloadTask {
    public static final int BUFFER_SIZE = 8192;
    private int bookId;
    private String bookFullPath;
    /**
     * Header request in flight; null means none, which lets notifyFinish start a new one.
     */
    private CacheHttpClient httpRequest;
    /**
     * Chapter the reader opened; it is copied unchanged into every follow-up task and keys both
     * the opening pack path and the chapter path handed to the manager.
     */
    private int openChapId;
    /**
     * First chapter covered by this task's pack; it equals openChapId only for the first pack of a
     * run.
     */
    private int startChapId;
    private int endChapId;
    /**
     * When false, notifyChapReady does not call the manager; follow-up tasks inherit this through
     * startPackDownload.
     */
    private boolean enabled = true;
    private boolean bookFileExists = false;
    private boolean unzipOk = false;
    /**
     * Set when the pack holds an "end" entry, which stops the chain in notifyFinish.
     */
    private boolean packDownloadEnd = false;
    /**
     * Highest zero-based chapter id unzipped so far, starting at startChapId; the follow-up pack
     * starts from it.
     */
    private int nextStartChapId;
    private String downURLSite;

    /**
     * The argument only gates the call: null or empty returns early, and the path passed on is
     * rebuilt from bookId and openChapId.
     */
    private synchronized void notifyChapReady(final String chapPath) {
        if (chapPath == null || chapPath.equals("")) {
            return;
        }
        if (enabled) {
            PackRangeDownloadManager.getInstance().onChapDownloaded(bookFullPath, PATH.getChapPathName(bookId, openChapId),
                    bookId, openChapId);
        }
    }

    private void startHeaderDownload() {

        String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + bookId);
        httpRequest = new CacheHttpClient();
        // The start chapter id travels with the request as its added data.
        httpRequest.setAddedData(String.valueOf(startChapId));
        httpRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                switch (event) {
                    // Only when both the opened chapter file and the downloaded book file exist is
                    // the chapter appended to the book and reported ready.
                    case 7:
                        String chapPathName = PATH.getChapPathName(bookId, openChapId);
                        boolean isChapExist = FILE.isExist(chapPathName);

                        bookFileExists = FILE.isExist(bookFullPath);
                        if (isChapExist && bookFileExists) {
                            ZLError error = new ZLError();
                            boolean suc = core.appendChapFile(bookFullPath, chapPathName, bookId, error);
                            if (EbookFileChecker.check(bookFullPath)) {
                                // A report is sent only if the book passes EbookFileChecker and
                                // the append failed with an error code other than 205.
                                if (!suc && error.code != 205) {
                                    ArrayMap<String, String> pro = new ArrayMap<>();
                                    pro.put("book_id", String.valueOf(bookId));
                                    pro.put("bookPath", bookFullPath);
                                    // If a copy with the ".error" suffix exists, its path is
                                    // reported instead of the chapter path.
                                    String chapPathForReport = FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName;
                                    pro.put("chapPath", chapPathForReport);
                                    pro.put("scene_reason_code", String.valueOf(error.code));
                                    pro.put("error_msg", "on PackageDownload.headerDownload::" + error.toString());
                                    pro.put("scene_reason", "5");
                                    ReportManager.report(ReportType.OPEN_BOOK, pro);
                                }
                            }
                            notifyChapReady(!isChapExist ? "" : chapPathName);
                        }
                        // Clearing the field lets a later notifyFinish start another header
                        // download.
                        httpRequest = null;
                        break;
                    case 0:
                        unzipOk = false;
                        // Drops every task the manager holds, then runs this task's own error
                        // path.
                        PackRangeDownloadManager.getInstance().clearTaskMap();
                        notifyError();
                        httpRequest = null;
                        break;
                }
            }
        });
        httpRequest.download(url, bookFullPath);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Works like a plain unzip but also reads an "end" marker entry and tracks the highest chapter
     * id. It returns true only when nothing threw and at least one entry was written or created.
     */
    public boolean unzipPack(String zipPath, String chapDir, int bookId) {
        boolean bSucc = true;
        boolean blnDownloadFile = false;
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

                if (filename == null || filename.contains("../")) {
                    continue;
                }

                // The marker is matched without regard to case, produces no file and does not
                // count toward success.
                if (filename.equalsIgnoreCase("end")) {
                    packDownloadEnd = true;
                    continue;
                }

                if (!chapDir.endsWith("/")) {
                    chapDir += File.separator;
                }
                String[] sz = filename.split("_");

                int curBookId = Integer.parseInt(sz[0]);
                // The entry's one-based number becomes zero-based, so "88_7.cap" gives chapter 6
                // of book 88.
                int chapId = Integer.parseInt(sz[1].substring(0, sz[1].indexOf(".cap"))) - 1;
                // Keeps the maximum: entries for chapters 2 then 6 leave nextStartChapId at 6, and
                // a later 4 leaves it there.
                if (chapId >= nextStartChapId) {
                    nextStartChapId = chapId;
                }
                String chapPathTmp = PATH.getChapPathName(curBookId, chapId);
                LOG.I("LOG", "UNZIP chapPathTmp:" + chapPathTmp + " isPackDownLoadEnd:" + packDownloadEnd);

                File slFile = null;
                FileOutputStream fileoutputstream = null;
                try {
                    slFile = new File(chapPathTmp);
                    if (!ze.isDirectory()) {
                        if (!slFile.exists()) {
                            slFile.getParentFile().mkdirs();
                            slFile.createNewFile();
                        }
                        fileoutputstream = new FileOutputStream(slFile);
                        int n;
                        while ((n = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            fileoutputstream.write(buffer, 0, n);
                        }
                        fileoutputstream.close();
                    } else {
                        if (!slFile.exists()) {
                            if (!slFile.mkdirs()) {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }

                        }
                    }
                    blnDownloadFile = true;
                } catch (IOException e) {
                    LOG.e(e);
                    if (fileoutputstream != null) {
                        try {
                            fileoutputstream.close();
                        } catch (IOException e2) {
                            LOG.e(e2);
                        }
                    }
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
            if (!bSucc || !blnDownloadFile)
                bSucc = false;
            // Closing again releases the streams when an exception skipped the closes in the try;
            // an IOException from zis skips closing is.
            try {
                if (zis != null) {
                    zis.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e2) {
                LOG.e(e2);
            }
        }
        return bSucc;
    }

    @Override
    public void cancel() {
        // Cancels the header request and deletes its temporary file, then removes the opening
        // pack's key and cancels the manager's current pack by its path.
        super.cancel();
        if (httpRequest != null) {
            httpRequest.cancel();
            httpRequest.deleteTempFile();
            httpRequest = null;
        }
        String fPath = PATH.getPACKPathName(bookId, openChapId);
        PackRangeDownloadManager.getInstance().removeTask(fPath);
        PackRangeDownloadManager.getInstance().cancelCurrentPack();
    }

    public String getBookFullPath() {
        return bookFullPath;
    }

    public int getBookID() {
        return bookId;
    }

    public String getDownURLSite() {
        return downURLSite;
    }

    public int getEndChapID() {
        return endChapId;
    }

    public int getNextStartChapId() {
        return nextStartChapId;
    }

    public int getOpenBookChapID() {
        return openChapId;
    }

    public int getStartChapID() {
        return startChapId;
    }

    @Override
    public void notifyError() {
        super.notifyError();
        String fPath = PATH.getPACKPathName(bookId, openChapId);
        PackRangeDownloadManager.getInstance().removeTask(fPath);
        // A follow-up pack is registered under its own pack path, so that key goes too.
        PackRangeDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
        APP.sendEmptyMessage(119);
    }

    @Override
    public void notifyFinish() {
        String packFilePath = mDownloadInfo.filePathName;
        // The finished pack leaves the manager's map before unzipping; the pack file itself is
        // deleted once it has been unzipped.
        PackRangeDownloadManager.getInstance().removeTask(packFilePath);

        unzipOk = unzipPack(packFilePath, PATH.getChapDir(), bookId);

        bookFileExists = FILE.isExist(bookFullPath);
        FILE.delete(packFilePath);

        // 只有第一章下载好了后，才显示，以后就不需要判断了

        String openChapPath = PATH.getChapPathName(bookId, openChapId);
        // startChapId equals openChapId only for the first pack, so follow-up packs never report
        // here; the book file must also exist.
        if (bookFileExists && FILE.isExist(openChapPath) && startChapId == openChapId) {
            notifyChapReady(openChapPath);
        }
        // A header download starts only when the book file is missing and no request is already in
        // flight.
        if (!bookFileExists && httpRequest == null) {
            startHeaderDownload();
        }
        // The chain continues only when no end marker came, the highest chapter is still below
        // endChapId and the unzip worked. For example, with endChapId 49 and chapters up to 19
        // unpacked, the next pack starts at 19.
        if (!packDownloadEnd && nextStartChapId < endChapId && unzipOk) {
            PackRangeDownloadManager.getInstance().startPackDownload(this);
        }
        else {
            // Otherwise the chain stops and the opening pack's key is removed.
            String fPath = PATH.getPACKPathName(bookId, openChapId);
            PackRangeDownloadManager.getInstance().removeTask(fPath);
        }
    }

    @Override
    public void setURL(String url) {
        // Rewrites the URL through resolveUrl with the current bookId before the base class stores
        // it.
        url = BookshelfFileManager.getInstance().resolveUrl(url, bookId);
        super.setURL(url);
    }

    public void disable() {
        enabled = false;
    }

    public void initTask(int bookId, int openChapId, int startChapId, int endChapId, String downURLSite, String bookFullPath,
                             String packDownloadPage) {
        // Ids go out one-based: startChapId 0 and endChapId 9 append
        // "bookId=N&startChapID=1&endChapID=10".
        StringBuffer buf = new StringBuffer();
        buf.append("bookId=" + bookId);
        buf.append("&startChapID=" + (startChapId + 1));
        buf.append("&endChapID=" + (endChapId + 1));
        String packDownloadUrl = downURLSite;
        // indexOf > 0 treats a site with no "?", or with "?" only at position 0, as having no
        // query, so "?" becomes the separator.
        if (packDownloadUrl.indexOf("?") > 0) {
            packDownloadUrl = packDownloadUrl + "&" + buf.toString();
        } else {
            packDownloadUrl = packDownloadUrl + "?" + buf.toString();
        }
        packDownloadUrl = URL.appendURLParam(packDownloadUrl);
        // Type 0 and partial download go to the base init; the fields below are set after it
        // returns.
        super.init(packDownloadUrl, packDownloadPage, 0, true);
        this.openChapId = openChapId;
        this.packDownloadEnd = false;
        this.downURLSite = downURLSite;
        this.bookId = bookId;
        this.startChapId = startChapId;
        this.endChapId = endChapId;
        this.bookFullPath = bookFullPath;
        this.nextStartChapId = startChapId;
        LOG.I("LOG", "LOG PackPath startChapID:" + startChapId + " endChapID:" + endChapId + " "
                + packDownloadPage);
        // Any old file at the pack path is deleted before the download.
        FILE.delete(packDownloadPage);
    }

}
