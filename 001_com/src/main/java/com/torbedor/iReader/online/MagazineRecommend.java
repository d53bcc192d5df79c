/*
 * Fetches recommendation data for a magazine book in two steps. update() stores the book file,
 * save path, version and magazine ID, then requests a query URL built from them plus device and
 * account values. A response with code 0 and a non-empty zip_url starts a download to savePath
 * plus ".tmp", which is renamed to savePath once complete. Any other outcome calls onError with
 * the book file, and code 9005 may first create a delete-signal file. Every update() call
 * overwrites the fields the callbacks read.
 */
package com.torbedor.iReader.online;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.HttpEventListener;

/**
 * 杂志类型只需在请求结果中获得zip的下载地址再加以下载即可
 */
public class MagazineRecommend extends BaseRecommend {

    private static final int ADCMD_MAGAZINE = 1004;
    private static final int ERROR_CODE_DELETE_SIGNAL = 9005;
    private int magazineId;
    private int zipVersion;

    public MagazineRecommend(String url) {
        super(url);
    }

    /**
     * The parameters follow the given URL directly, with no "?" or "&" added, so the URL must
     * already end with one. For example, a base ending in "?" gives
     * "…?adcmd=1004&magazine_id=7&zip_version=2&…". Only the model number is URL-encoded.
     */
    private String buildUrl(String url) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        urlBuilder.append("adcmd=" + ADCMD_MAGAZINE);
        urlBuilder.append("&magazine_id=" + magazineId);
        urlBuilder.append("&zip_version=" + zipVersion);
        urlBuilder.append("&channel_id=" + Device.getP2());
        urlBuilder.append("&version_id=" + Device.getP3());
        urlBuilder.append("&phone_model=" + Util.urlEncode(DeviceInfor.mModelNumber));
        urlBuilder.append("&iusr=" + Account.getInstance().getUserName());
        return urlBuilder.toString();
    }

    @Override
    public void update(BookItem book, String saveFile, int zipVersion) {
        // Invalid input is only logged, and the listener is not called in this case.
        if (book == null || TextUtils.isEmpty(saveFile) || TextUtils.isEmpty(url)) {
            LOG.E("LOG", "MagazineRecomend update fail:BookItem[" + book + "],SaveFile[" + saveFile + "],url[" + url
                    + "]");
            return;
        }
        bookFile = book.mFile;
        this.zipVersion = zipVersion;
        this.savePath = saveFile;
        magazineId = book.mBookID;
        String update_url = buildUrl(url);
        CacheHttpClient httpClient = new CacheHttpClient();
        // httpListener2 is a field initialised at construction, so it is already set before update
        // can run.
        httpClient.setOnHttpEventListener(httpListener2);
        httpClient.get2(update_url);
    }

    private HttpEventListener httpListener2 = new HttpEventListener() {

        @Override
        public void onHttpEvent(HttpChannel r, int event, Object param) {
            switch (event) {
                // Events other than 0 and 5 are ignored.
                case 0:
                    // 请求失败
                    if (listener != null) {
                        listener.onError(bookFile);
                    }
                    break;
                case 5:
                    // 请求成功
                    handleResponse(MagazineRecommend.this, (String) param);
                    break;
            }
        }
    };

    private static void handleResponse(MagazineRecommend magazineRecommend, String json) {
        magazineRecommend.parseResponse(json);
    }

    private void parseResponse(String jsonResult) {
        try {
            JSONObject object = new JSONObject(jsonResult);
            int code = object.getInt("code");
            // Code 0 with an empty zip_url, and any code other than 0 or 9005, breaks out to the
            // onError call below.
            switch (code) {
                case 0:
                    JSONObject bodyObject = object.getJSONObject("body");
                    String zipUrl = bodyObject.getString("zip_url");
                    if (!TextUtils.isEmpty(zipUrl)) {
                        downloadZip(zipUrl);
                        // Returning skips the onError call below. From here the download listener
                        // reports the result.
                        return;
                    }
                    break;
                case ERROR_CODE_DELETE_SIGNAL:
                    // The delete-signal file is created only when a recommendation directory
                    // exists for this book, and the listener is still given onError afterwards.
                    String recommendDir = FILE.getMaxVersionDir(PATH.getBookRecomendPath(bookFile));
                    if (recommendDir != null) {
                        FILE.createEmptyFile(PATH.getBookRecomendDelSignalFile(bookFile));
                    }
                    break;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        if(listener!=null){
            listener.onError(bookFile);
        }
    }

    private void downloadZip(String zipUrl) {
        HttpEventListener httpListener = null;
        // Data goes to a temp name and is renamed to savePath only on event 7. On event 0 the
        // partial temp file is deleted.
        final String tempFile = savePath + ".tmp";
        final String finalFile = savePath;
        CacheHttpClient httpClient = new CacheHttpClient();
        httpListener = new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel r, int event, Object param) {
                switch (event) {
                    case 0:
                        // 下载失败
                        FILE.delete(tempFile);
                        if (listener != null) {
                            listener.onError(bookFile);
                        }
                        break;
                    case 7:
                        // 下载完成
                        FILE.rename(tempFile, finalFile);
                        if (listener != null) {
                            listener.onSuccess(bookFile);
                        }
                        break;
                    default:
                        break;
                }

            }
        };

        httpClient.setOnHttpEventListener(httpListener);
        httpClient.download(zipUrl, tempFile);
    }
}
