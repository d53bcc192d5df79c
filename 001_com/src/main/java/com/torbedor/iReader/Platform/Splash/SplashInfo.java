/*
 * Parses splash-screen JSON into an entry and keeps its image in a local file named by the MD5 of
 * the image URL. parse sets the timing and action fields, then calls prepareDownload. That either
 * deletes the image, its .tmp copy and the stored length, or registers the entry in SplashCache
 * and starts download. The image is fetched into the .tmp path and renamed only when its size
 * matches the length recorded under fileKey in SPHelperTemp.
 */
package com.torbedor.iReader.Platform.Splash;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.CacheHttpClient;

import java.io.Serializable;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.IndexCount;
import app.core.StringUtil;

public class SplashInfo implements Serializable {
    private static final long serialVersionUID = -7735804057137253410L;
    //开始时间
    private long startTime;
    //结束时间
    public long endTime;
    //开屏图片展示时长
    public long showTime;
    //图片地址
    private String imageUrl;
    //开屏图缓存路径
    public String filePath;

    //开屏图片点击之后的跳转类型
    public String actionType;
    //开屏图片点击之后的跳转数据
    public String actionData;

    public int resultCode;

    /**
     * True unless both times are nonzero and the current time is not past endTime.
     */
    public boolean expired;

    /**
     * With 3, event 0 restarts the download at most three times, so up to four attempts, before
     * the entry leaves SplashCache.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private int retryCount;

    //文件key（图片地址的md5）
    public String fileKey;
    private String tempPath;

    private CacheHttpClient downloader;

    public SplashInfo() {

    }

    //下载命令
    private void download() {
        // A retry replaces the earlier transfer rather than running beside it.
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
        //如果不是稳定的，就回到未下载
        if (SPHelperTemp.getInstance().getInt(fileKey, 0) == 0) {
            FILE.delete(tempPath);
        }
        if (FILE.isExist(filePath)) {
            return;
        }
        //开启新的
        downloader = new CacheHttpClient();
        downloader.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel sender, int event, Object arg2) {
                if (event == 7) {
                    // The temp file is kept only if its size equals the length stored on event 4:
                    // with 20480 stored, a 20480-byte file is renamed, while a 10240-byte one is
                    // deleted and the length reset to 0.
                    if (FILE.isExist(tempPath)) {
                        long bookCoverfilesize = FILE.getSize(tempPath);
                        if ((int)bookCoverfilesize != SPHelperTemp.getInstance().getInt(fileKey, 0)) {//文件大小不对，
                            FILE.delete(tempPath);
                            SPHelperTemp.getInstance().setInt(fileKey, 0);
                        } else {//重命名
                            FILE.rename(tempPath, filePath);
                        }
                    }
                    SplashCache.remove(filePath); //下载结束，删除缓存
                } else if (event == 0) {
                    // retryCount belongs to this instance and is not reset between attempts.
                    if (retryCount < MAX_RETRY_COUNT) {
                        retryCount++;
                        download();
                    } else {
                        SplashCache.remove(filePath);
                    }
                } else if (event == 4) { //更新记录稳定的文件长度
                    // Only the first reported length is stored, so a nonzero value survives later
                    // attempts.
                    if (SPHelperTemp.getInstance().getInt(fileKey, 0) == 0) {
                        IndexCount inde = (IndexCount) arg2;
                        SPHelperTemp.getInstance().setInt(fileKey, inde.count);
                    }
                }
            }
        });

        downloader.download(imageUrl, tempPath);
    }

    private void prepareDownload() {
        // Recomputed from the filePath set by parse on each call.
        tempPath = filePath + ".tmp";
        // Expired or URL-less entries clear the cached image and reset its recorded length.
        if (expired || StringUtil.isEmpty(imageUrl)) {
            FILE.delete(filePath);
            FILE.delete(tempPath);
            SPHelperTemp.getInstance().setInt(fileKey, 0);
        } else {
            // Skips when this path is already downloading or already on disk; otherwise registers
            // this instance first.
            if (SplashCache.contains(filePath))
                return;
            if (FILE.isExist(filePath))
                return;
            SplashCache.put(filePath, this);
            download();
        }
    }

    /**
     * 解析开屏信息
     */
    public boolean parse(String splashInfo) {
        boolean mParseFlag = false;
        // Starts true, so empty input leaves the entry expired.
        expired = true;
        if (StringUtil.isEmpty(splashInfo))
            return mParseFlag;
        try {
            JSONObject json = new JSONObject(splashInfo);
            imageUrl = json.optString("splashurl", "");
            startTime = json.optLong("starttime", 0);
            endTime = json.optLong("endtime", 0);
            showTime = json.optLong("showtime", 0);

            String actionType = json.optString("action", "");
            String actionData = json.optString("data", "");
            long currTime = Util.getServerTimeOrPhoneTime();
            // With currTime 1000, start 500 and end 2000 the entry is live; currTime 2500, or a
            // zero start or end, expires it, while a currTime before start does not.
            expired = currTime > endTime || startTime == 0 || endTime == 0;
            // Both must be non-empty, or earlier values stay.
            if (!StringUtil.isEmpty(actionType) && !StringUtil.isEmpty(actionData)) {
                this.actionType = actionType;
                this.actionData = actionData;
                LOG.I("LOG", "Splash Data Action:" + this.actionType + "ActionData:" + this.actionData);
            }

            //图片文件名称
            fileKey = MD5.getMD5(imageUrl);
            //图片保存路径
            filePath = PATH.getSkinDir() + fileKey;
        } catch (Exception e) {
            // Fields set before the failure remain, and prepareDownload still runs.
            LOG.e(e);
        }
        // Success needs positive times and a URL; expiry does not affect it.
        mParseFlag = startTime > 0 && endTime > 0 && !StringUtil.isEmpty(imageUrl) ? true : false;
        prepareDownload();
        return mParseFlag;
    }
}
