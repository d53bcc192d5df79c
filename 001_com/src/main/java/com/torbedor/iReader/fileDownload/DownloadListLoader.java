/*
 * Fetches a JSON list of downloadable items from a server and turns it into ThemeItem objects for
 * an OnLoadListener. loadDownloadList, loadDownloadListWithMode and loadDownloadListFromUrl all
 * lead to loadRequestUrl, which starts a CacheHttpClient GET. Its event listener either reports
 * failure or passes the response text to parseDownloadList. Parsing marks items whose files
 * already exist on disk, registers each item with FileDownloadManager, and then calls back once
 * with the whole list. The httpClient field holds only the latest request, and cancelRequest stops
 * that one.
 */
package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.FontFileUtil;
import app.core.HttpEventListener;
import app.core.ThemeItem;

/**
 * 加载下载列表的管理类
 */
public class DownloadListLoader
{
    /**
     * Replaced on every loadRequestUrl call, so cancelRequest reaches only the most recent client.
     */
    private CacheHttpClient httpClient;
    /**
     * Receives every result, success or failure; when null, results are silently dropped.
     */
    private OnLoadListener  callback;

    public DownloadListLoader(OnLoadListener listener)
    {
        this.callback = listener;
    }

    // 加载失败
    static final int LOAD_FAILED               = 0;
    // 加载下载列表
    private static final int LOAD_DOWNLOADLIST = 5;

    /**
     * Called with LOAD_DOWNLOADLIST and the parsed list, or with LOAD_FAILED and null.
     */
    public interface OnLoadListener
    {
        void onLoaded(int type, ArrayList<ThemeItem> result);
    }

    /**
     * Any JSON error abandons the whole list and reports LOAD_FAILED. That includes a missing
     * "Result" array, or a missing required field (Type, ShowName, FileName, DownloadUrl) in any
     * entry. Entries parsed before the bad one stay registered with FileDownloadManager.
     */
    private void parseDownloadList(String json)
    {
        try
        {
            ArrayList<ThemeItem> currList = new ArrayList<ThemeItem>();
            JSONObject root = new JSONObject(json);

            int version; // 插件版本号

            int hide = 0;
            int type = 0;
            String name = "";
            String fileName = "";
            String iconUrl = "";
            String downloadUrl = "";
            String introduce = "";
            String md5sum = "";
            String lowVersion = "";
            String size = "";
            String category = "";
            String previewImg = "";

            JSONArray array = root.getJSONArray("Result");
            // org.json's getJSONArray throws rather than returning null, so a missing array ends
            // up in the catch block.
            int arrayLength = array == null ? 0 : array.length();
            for (int i = 0; i < arrayLength; ++i)
            {
                JSONObject obj = array.getJSONObject(i);
                hide = obj.optInt("Hidden", 0);
                type = obj.getInt("Type");
                version = obj.optInt("ver", 0);
                name = obj.getString("ShowName");
                fileName = obj.getString("FileName");
                iconUrl = obj.optString("ImageUrl", "");
                downloadUrl = obj.getString("DownloadUrl");
                introduce = obj.optString("Introduce", "");
                md5sum = obj.optString("Crc", "");
                lowVersion = obj.optString("LowLimitVersion", "");
                size = obj.optString("Size", "");
                category = obj.optString("Category", "");
                previewImg = obj.optString("PreviewImg");

                // One particular show name gets a fixed local font file name in place of the
                // server's FileName, so the existence check below looks for that file.
                if (!TextUtils.isEmpty(name) && "方正悠黑".equals(name))
                {
                    fileName = "FZYouH.ttf";
                }
                String downloadedPath = FontFileUtil.getDownloadedPath(fileName);

                ThemeItem item = new ThemeItem(type, downloadedPath, 0, downloadUrl, iconUrl, fileName, size, lowVersion, md5sum, introduce, version, name, true, null, category, previewImg);
                item.enabled = true;

                // Only types 1, 7 and 2 are checked against local storage; a match sets status 4.
                // Other types keep the status given by the ThemeItem constructor.
                if (type == 1 || type == 7)
                {
                    if (FILE.isExist(downloadedPath))
                    {
                        item.downloadInfo.downloadStatus = 4;
                    }
                }
                else if (type == 2)
                {
                    // 换肤插件
                    String skinPath = FileDownloadConfig.getSkinUnzipDstPath(name) + File.separator + "zy.skin";
                    // A skin counts as present if either the downloaded file or the unpacked
                    // zy.skin under this name's unzip folder exists.
                    if (FILE.isExist(downloadedPath) || FILE.isExist(skinPath))
                    {
                        item.downloadInfo.downloadStatus = 4;
                    }
                }
                // Registration happens per entry during parsing, before the listener is called.
                FileDownloadManager.getInstance().add(item);
                currList.add(item);
            }
            if (callback != null)
            {
                callback.onLoaded(LOAD_DOWNLOADLIST, currList);
            }
        }
        catch (Exception e)
        {
            if (callback != null)
            {
                callback.onLoaded(LOAD_FAILED, null);
            }
        }
    }

    public void loadDownloadList(int filterType)
    {
        loadDownloadListWithMode(filterType, false);
    }

    /**
     * When isSliently is true, loadRequestUrl adds a mode parameter to the request.
     */
    public void loadDownloadListWithMode(int filterType, boolean isSliently)
    {
        loadRequestUrl(URL.URL_FILE_DOWNLOAD_LIST, filterType, isSliently);
    }

    public void loadDownloadListFromUrl(String url, int filterType)
    {
        loadRequestUrl(url, filterType, false);
    }

    public void cancelRequest()
    {
        if (httpClient != null)
        {
            httpClient.cancel();
        }
        httpClient = null;
    }

    /**
     * A type of 0 returns without making a request or calling back.
     */
    public void loadRequestUrl(String url, final int type, boolean isSliently)
    {
        if (type == 0)
        {
            return;
        }

        // The filter type is concatenated directly onto url, so url must end where that value
        // belongs. For example, a url ending in "type=" with type 3 becomes
        // "...type=3&mode=slient" before appendURLParam is applied.
        String requestUrl = isSliently ? (URL.appendURLParam(url + type + "&mode=slient")) : URL.appendURLParam(url + type);

        httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpChannel hc, int event,
                    Object msg)
            {
                // HTTP event codes are matched against this class's own constants: 0 for failure
                // and 5 for a received body. Any other event is ignored.
                switch (event)
                {
                case LOAD_FAILED:
                    if (callback != null)
                    {
                        callback.onLoaded(LOAD_FAILED, null);
                    }
                    break;
                case LOAD_DOWNLOADLIST:
                    // The message for this event is cast to String and parsed as the JSON body.
                    String downloadListJson = (String) msg;
                    parseDownloadList(downloadListJson);
                    break;
                }
            }
        });
        httpClient.get2(requestUrl);
    }

}
