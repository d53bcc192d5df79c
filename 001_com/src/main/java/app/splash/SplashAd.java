/*
 * Parses one splash-ad JSON record and keeps its image file in step with it. parseData fills the
 * fields, marks the ad expired when the end time has passed or either time is zero, and puts the
 * local path under the skin directory, named by the MD5 of the image URL. prepareDownload then
 * deletes the files of an expired or URL-less ad, or starts a download into a ".tmp" file. The
 * expected length is stored in SPHelperTemp under urlMd5 and is checked before the temp file is
 * renamed into place. SplashCache holds the path while a download runs, so a second parse for the
 * same URL does not start another.
 */
package app.splash;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.Serializable;

import org.json.JSONObject;

import app.core.IndexCount;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

import app.core.StringUtil;

//开屏广告数据
public class SplashAd implements Serializable {
    public static final long serialVersionUID = -7735804057137253410L;
    // 开始时间
    public long startTime;
    // 结束时间
    public long endTime;
    // 显示时间
    public long showTime;
    // 广告 图片url
    public String splashUrl;
    // 跳转动作
    public String action;
    // 跳转动作携带的数据
    public String actionData;
    // 广告url md5
    public String urlMd5;
    // 广告失效
    public boolean expired;
    // 图片本地路径
    public String localPath;
    // 下载临时文件路径
    public String tempPath;
    // 下载任务
    public CacheHttpClient downloadTask;
    public int errorCode;
    //重试次数
    public int retryCount = 0;
    /**
     * Counts retries after the first attempt, so at most four attempts are made, since retryCount
     * is never reset on this object.
     */
    public static final int maxRetry = 3;

    public SplashAd() {

    }

    /**
     * Any earlier request is cancelled before the file checks, so only one listener at a time
     * renames or resets this ad's files.
     */
    private void download() {
        if (downloadTask != null) {
            // 取消之前的请求
            downloadTask.cancel();
            downloadTask = null;
        }

        // A zero stored length means the temp file can't be checked later, so it is deleted; a
        // nonzero length leaves it in place.
        int tag = SPHelperTemp.getInstance().getInt(urlMd5, 0);

        if (tag == 0) {
            FILE.delete(tempPath);
        }
        if (FILE.isExist(this.localPath)) {
            return;
        }

        downloadTask = new CacheHttpClient();
        downloadTask.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int msgID, Object result) {
                if (msgID == 7) {
                    // 下载完成，校验文件长度
                    if (FILE.isExist(tempPath)) {
                        // The file size is cast to int and compared with the stored length. A
                        // mismatch deletes the file and clears the length, so the next try starts
                        // from nothing.
                        if ((int) FILE.getSize(tempPath) != SPHelperTemp.getInstance().getInt(urlMd5, 0)) {
                            FILE.delete(tempPath);
                            SPHelperTemp.getInstance().setInt(urlMd5, 0);
                        } else {
                            FILE.rename(tempPath, localPath);
                        }
                    }
                    // The cache entry is removed whether or not the rename happened, so a later
                    // parseData for this URL may try again.
                    SplashCache.remove(localPath);
                } else if (msgID == 0) {
                    // 下载失败，重试
                    if (retryCount < maxRetry) {
                        retryCount++;
                        download();
                    } else {
                        SplashCache.remove(localPath);
                    }
                } else if (msgID == 4) {
                    // The length is stored only while none is recorded, so the first length
                    // reported stays in force across retries.
                    int defValue = SPHelperTemp.getInstance().getInt(urlMd5, 0);
                    if (defValue == 0) {
                        // 文件总长度
                        IndexCount dpro = (IndexCount) result;
                        SPHelperTemp.getInstance().setInt(urlMd5, dpro.contentLength);
                    }
                }
            }
        });
        downloadTask.download(splashUrl, tempPath);
    }

    private void prepareDownload() {
        // For example, a localPath ending in "abc" gives a tempPath ending in "abc.tmp".
        tempPath = localPath + ".tmp";

        if (expired || StringUtil.isEmpty(splashUrl)) {
            FILE.delete(localPath);
            FILE.delete(tempPath);
            // Clearing the stored length means a later download of the same URL deletes any
            // leftover temp file first.
            SPHelperTemp.getInstance().setInt(urlMd5, 0);
        } else {
            // Nothing starts while this path is registered by a running download, or once the
            // final image is present.
            if (SplashCache.contains(localPath)) {
                return;
            }
            if (FILE.isExist(localPath)) {
                return;
            }
            SplashCache.add(localPath, this);
            download();
        }
    }


	public boolean parseData(String data) {
        boolean ok = true;
        // Set before parsing, so empty input or a JSON error leaves the ad marked expired.
        expired = true;
        if (StringUtil.isEmpty(data)) {
            return false;
        }

        try {
            JSONObject object = new JSONObject(data);

            this.splashUrl = object.optString("splashurl", "");
            this.startTime = object.optLong("starttime", 0);
            this.endTime = object.optLong("endtime", 0);
            this.showTime = object.optLong("showtime", 0);
            String action = object.optString("action", "");
            String actionData = object.optString("data", "");
            // With the current time at 2000, an endTime of 1500 gives expired true, and the image
            // and temp files are then deleted.
            expired = (Util.getServerTimeOrPhoneTime() > endTime) || startTime == 0 || endTime == 0;

            // Action and data are kept only as a pair; if either is empty, both fields keep their
            // earlier values.
            if (!StringUtil.isEmpty(action) && !StringUtil.isEmpty(actionData)) {
                this.action = action;
                this.actionData = actionData;
                LOG.I("LOG", "Splash Data Action:" + this.action + "ActionData:" + this.actionData);
            }

            this.urlMd5 = MD5.getMD5(splashUrl);
            this.localPath = PATH.getSkinDir() + this.urlMd5;
        } catch (Exception e) {
            LOG.e(e);
        }
        // The result only reports missing fields; the expiry check doesn't affect it.
        if (startTime <= 0 || endTime <= 0 || StringUtil.isEmpty(splashUrl)) {
            ok = false;
        }

        // This runs for every non-empty input, even when ok is false.
        prepareDownload();

        return ok;
    }
}
