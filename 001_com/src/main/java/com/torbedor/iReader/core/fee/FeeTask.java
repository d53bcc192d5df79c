/*
 * Checks a charge with the server before a paid download and routes the answer by task type.
 * startRequest records path, type and URL and runs one GET at a time through CacheHttpClient; its
 * listener hands the body from event 5 to handleResponse, clears the matching download task on
 * event 0 and follows "hybrid" redirects on event 10. handleResponse reads the
 * Data/Charging/DownloadInfo JSON and may chain a type 5 order request, switch to type 8, stop
 * auto-ordering or pass the raw answer on as message 600. complete then starts the download, or a
 * whole-book ebk3 download when setEbk3Info left a nonzero id.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.Entrance.WeixinEntrance;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackRangeDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.core.AutoOrderFeeManager;
import app.core.ChapUnzipManager;
import app.core.ChapterCacheManager;
import app.core.ChapterManager;
import app.core.ChargeResponse;
import app.core.FeeStrings;
import app.core.HttpEventListener;
import app.core.StringUtil;

public class FeeTask {
    public static final int TASK_TYPE_0 = 0;
    public static final int TASK_TYPE_1 = 1;
    public static final int TASK_TYPE_10 = 10;
    public static final int TASK_TYPE_11 = 11;
    public static final int TASK_TYPE_2 = 2;
    public static final int TASK_TYPE_3 = 3;
    public static final int TASK_TYPE_4 = 4;
    public static final int TASK_TYPE_5 = 5;
    public static final int TASK_TYPE_6 = 6;
    public static final int TASK_TYPE_7 = 7;
    public static final int TASK_TYPE_8 = 8;
    public static final int TASK_TYPE_9 = 9;
    private String contentType;
    /**
     * Extra arguments for the whole-book download in complete, filled by setEBK3MagazineInfo;
     * complete overwrites getDRMAuth with false and bookVersion with 0 before using them.
     */
    public HashMap<String, Object> ebk3Params = new HashMap();
    /**
     * Nonzero means a whole-book ebk3 download is pending for types 2–5, or for type 8 it is the
     * book ID handed to ChapUnzipManager; reset, cancel and every path through complete set it
     * back to 0.
     */
    private int ebk3FeeId;
    private String ebk3DownloadUrl;
    private String ebk3PathName;
    private String feeInfo;
    private String feeUrl;
    /**
     * Key of the task in the download managers and the only input to the ".epub" checks; it also
     * yields the chapter ID used for chapter limits.
     */
    private String filePathName;
    /**
     * Holds the one live request; startRequest cancels the previous one before replacing it.
     */
    private CacheHttpClient httpTask;
    /**
     * Set by setDownloadURL or from the response's DownloadUrl; auto-ordered chapters get "&ao=1"
     * appended, and complete then downloads that URL.
     */
    private String downloadUrl;
    /**
     * One of the TASK_TYPE values given to startRequest; handleResponse can move it to 5 by
     * chaining a request, or to 8.
     */
    private int type;

    /**
     * Clears only the ebk3 id, so a following complete takes the chapter path again for types 2–5.
     */
    public void reset() {
        this.ebk3FeeId = 0;
    }

    public void cancel() {
        if (this.httpTask != null) {
            this.httpTask.cancel();
        }
        this.ebk3FeeId = 0;
        // The cartoon types 9, 10 and 11 also have a CartoonHeadManager task keyed by
        // filePathName, which is cancelled as well.
        if (this.type == 9 || this.type == 11 || this.type == 10) {
            CartoonHeadManager.getInstance().cancelTask(this.filePathName);
        }
    }

    public String getEBK3DownloadURL() {
        return this.ebk3DownloadUrl;
    }

    public String getEBK3PathName() {
        return this.ebk3PathName;
    }

    public String getFeeInfo() {
        return this.feeInfo;
    }

    public String getFeeUrl() {
        return this.feeUrl;
    }

    public String getFilePathName() {
        return this.filePathName;
    }

    public int getType() {
        return this.type;
    }

    public boolean isFeeActive() {
        return this.ebk3FeeId != 0;
    }

    /**
     * Type 3 keeps the progress dialog and, further down, shows no download progress either.
     */
    public void complete() {
        if (this.type != 3) {
            APP.hideProgressDialog();
        }
        int ebk3FeeId;
        switch (this.type) {
            case 1:
                Ebk3DownloadManager.getInstance().saveTaskUrl(this.filePathName, this.downloadUrl);
                Ebk3DownloadManager.getInstance().startTaskWithUrl(this.filePathName, this.downloadUrl);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // With ebk3 info set, the chapter download is replaced by a whole-book one: the
                // old book file and its cache file are deleted first, and since this branch
                // returns early it clears ebk3FeeId itself.
                if (this.ebk3FeeId != 0) {
                    ebk3FeeId = this.ebk3FeeId;
                    FILE.delete(this.ebk3PathName);
                    FILE.delete(PATH.getBookCachePathNamePostfix(this.ebk3PathName));
                    this.ebk3Params.put("getDRMAuth", Boolean.valueOf(false));
                    this.ebk3Params.put("bookVersion", Integer.valueOf(0));
                    Ebk3DownloadManager.getInstance().downloadBook(ebk3FeeId, this.ebk3PathName, 0, null, this.ebk3DownloadUrl, this.ebk3Params);
                    this.ebk3FeeId = 0;
                    return;
                }
                // Without ebk3 info the chapter is fetched from downloadUrl, as left by
                // handleResponse or setDownloadURL.
                ChapDownloadManager.getInstance().saveTask(this.filePathName);
                ChapDownloadManager.getInstance().startTaskWithUrl(this.filePathName, this.downloadUrl);
                if (this.type != 3) {
                    ChapDownloadManager.showDownloadProgress(FeeStrings.downloadingTip, this.filePathName);
                    break;
                }
                break;
            case 6:
                // handleResponse's type 6 branch calls complete directly when Charging.status is
                // -1, so the pack download starts right after that answer.
                PackRangeDownloadManager.getInstance().showDownloadProgress(FeeStrings.downloadingTip, this.filePathName);
                PackRangeDownloadManager.getInstance().startTask(this.filePathName);
                break;
            case 7:
                ChapterCacheManager.getInstance().startTaskWithUrl(this.filePathName, this.downloadUrl);
                break;
            case 8:
                // Here ebk3FeeId is the book ID stored by handleResponse for type 7, which already
                // queued the unzip task with the Banch URL.
                ChapUnzipManager.getInstance().startTask(this.ebk3FeeId);
                break;
        }
        this.ebk3FeeId = 0;
    }

    public void setDownloadURL(String url) {
        this.downloadUrl = url;
    }

    /**
     * Merges into ebk3Params: keys already present are overwritten, the others are kept.
     */
    public void setEBK3MagazineInfo(HashMap<String, Object> params) {
        for (String key : params.keySet()) {
            this.ebk3Params.put(key, params.get(key));
        }
    }

    /**
     * The id argument is kept as the book path name; an ebk3FeeId of 0 makes complete ignore all
     * three values.
     */
    public void setEbk3Info(int ebk3FeeId, String id, String url) {
        this.ebk3FeeId = ebk3FeeId;
        this.ebk3PathName = id;
        this.ebk3DownloadUrl = url;
    }

    /**
     * Each call replaces the current request, and handleResponse calls it again for types 3 and 4
     * to chain an order request as type 5 on the same path.
     */
    public void startRequest(String getUrl, final String bookName, final int method) {
        if (this.httpTask != null) {
            this.httpTask.cancel();
        }
        this.filePathName = bookName;
        this.type = method;
        this.feeUrl = getUrl;
        this.httpTask = new CacheHttpClient();
        // The listener reads type and path from the object when an event arrives, so after a
        // chained startRequest it sees the new type; only the redirect case uses the captured
        // bookName.
        this.httpTask.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                switch (event) {
                    // Event 0 drops the pending task and tells the app: type 1 posts 120, types 4
                    // and 5 post -119 for an epub path and 112 otherwise, 6 posts 119, 7 posts
                    // nothing, 9–11 resume the cartoon task with an empty URL and false, and any
                    // other type, such as 2 or 3, posts 112 after removing the chapter task.
                    case 0:
                        switch (FeeTask.getType(FeeTask.this)) {
                            case 1:
                                Ebk3DownloadManager.getInstance().removeTask(FeeTask.getFilePathName(FeeTask.this));
                                APP.sendMessage(120, FeeTask.getFilePathName(FeeTask.this));
                                return;
                            case 4:
                            case 5:
                                if (FeeTask.getFilePathName(FeeTask.this).endsWith(".epub")) {
                                    ChapDownloadManager.getInstance().removeTask(FeeTask.getFilePathName(FeeTask.this));
                                    APP.sendMessage(-119, FeeTask.getFilePathName(FeeTask.this));
                                    return;
                                } else {
                                    ChapDownloadManager.getInstance().removeTask(FeeTask.getFilePathName(FeeTask.this));
                                    APP.sendMessage(112, FeeTask.getFilePathName(FeeTask.this));
                                    return;
                                }
                            case 6:
                                PackRangeDownloadManager.getInstance().removeTask(FeeTask.getFilePathName(FeeTask.this));
                                APP.sendMessage(119, FeeTask.getFilePathName(FeeTask.this));
                                return;
                            case 7:
                                ChapterCacheManager.getInstance().removeTask(FeeTask.getFilePathName(FeeTask.this));
                                return;
                            case 9:
                            case 10:
                            case 11:
                                CartoonHeadManager.getInstance().resumeTask("", FeeTask.getFilePathName(FeeTask.this), false);
                                return;
                            default:
                                ChapDownloadManager.getInstance().removeTask(FeeTask.getFilePathName(FeeTask.this));
                                APP.sendMessage(112, FeeTask.getFilePathName(FeeTask.this));
                                return;
                        }
                    case 5:
                        // Here data is the response text; its content type and body are stored
                        // before it is handled.
                        FeeTask.setContentType(FeeTask.this, FeeTask.getHttpTask(FeeTask.this).getResponseHeader("content-type"));
                        FeeTask.setFeeInfo(FeeTask.this, (String) data);
                        FeeTask.dispatchResult(FeeTask.this, FeeTask.getFeeInfo2(FeeTask.this));
                        return;
                    case 10:
                        try {
                            // Only redirects whose location contains "hybrid" in any letter case
                            // are handled: the location is opened as an order login entry, book
                            // and chapter tasks for bookName are dropped whatever the type, and
                            // the request is cancelled; a data value of the wrong shape lands in
                            // the catch and is only logged.
                            if (FeeTask.getHttpTask(FeeTask.this).isRedirect()) {
                                String location = (String) ((HashMap) data).get("location");
                                if (!StringUtil.isEmpty(location) && location.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(location));
                                    WeixinEntrance.handleLaunchIntent(null, intent, LoginEntrySource.ORDER);
                                    Ebk3DownloadManager.getInstance().removeTask(bookName);
                                    ChapDownloadManager.getInstance().removeTask(bookName);
                                    APP.hideProgressDialog();
                                    FeeTask.getHttpTask(FeeTask.this).cancel();
                                    return;
                                }
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            LOG.e(e);
                            return;
                        }
                    default:
                        return;
                }
            }
        });
        this.httpTask.get2(getUrl);
    }

    /**
     * Static accessors used by the listener above; the setters return the value they store.
     */
    public static CacheHttpClient getHttpTask(FeeTask obj) {
        return obj.httpTask;
    }

    public static String setContentType(FeeTask obj, String content) {
        obj.contentType = content;
        return content;
    }

    public static String setFeeInfo(FeeTask obj, String info) {
        obj.feeInfo = info;
        return info;
    }

    public static void dispatchResult(FeeTask obj, String info) {
        obj.handleResponse(info);
    }

    public static String getFeeInfo2(FeeTask obj) {
        return obj.feeInfo;
    }

    public static int getType(FeeTask obj) {
        return obj.type;
    }

    public static String getFilePathName(FeeTask obj) {
        return obj.filePathName;
    }

    /**
     * Interprets the body by type; missing keys throw org.json exceptions, which each parsing
     * branch turns into its own cleanup.
     */
    private void handleResponse(String result) {
        switch (this.type) {
            case 1:
            case 2:
            case 5:
            case 9:
                APP.hideProgressDialog();
                APP.sendMessage(600, result);
                return;
            case 3:
            case 4:
                try {
                    // Expects Data with Charging (FeeType, optional NextCacheMaxNum, OrderUrl) and
                    // DownloadInfo (FileId, DownloadUrl); any missing key ends in the catch, which
                    // drops the chapter task and posts 112.
                    JSONObject dataObj = ((JSONObject) new JSONTokener(result).nextValue()).getJSONObject("Data");
                    JSONObject chargingObj = dataObj.getJSONObject("Charging");
                    JSONObject downloadInfoObj = dataObj.getJSONObject("DownloadInfo");
                    int bookID = downloadInfoObj.getInt("FileId");
                    int feeType = chargingObj.getInt("FeeType");
                    // An epub skips the fee checks and goes straight to the order URL as type 5,
                    // whose answer then leaves as message 600.
                    if (this.filePathName.endsWith(".epub")) {
                        startRequest(URL.appendURLParam(chargingObj.getString("OrderUrl")), this.filePathName, 5);
                        return;
                    }
                    this.downloadUrl = URL.appendURLParam(downloadInfoObj.getString("DownloadUrl"));
                    if (chargingObj.has("NextCacheMaxNum")) {
                        ChapterCacheManager.getInstance().setNextCacheChapMaxNum(chargingObj.getInt("NextCacheMaxNum"));
                    }
                    boolean isLegalBook = ChapterManager.getInstance().isLegalBook(bookID);
                    // A book that ChapterManager reports as legal only stops the fee run.
                    if (isLegalBook) {
                        AutoOrderFeeManager.getInstance().stopFee(this.filePathName);
                        return;
                    } else if (feeType != 4 || this.type != 4) {
                        int chapID = PATH.getChapIDByChapPathName(this.filePathName);
                        // feeType -1, or 2 with auto-order on for the book, ends in stopFee
                        // without an order request; for 2 the URL also gets "&ao=1" and 607 is
                        // posted.
                        if (feeType == -1 || (feeType == 2 && AutoOrderFeeManager.isAutoOrder(bookID))) {
                            if (feeType == 2) {
                                // Trace: type 3, feeType 2, auto-order on and a chapter limit of 0
                                // removes the book's waiting tasks and returns before stopFee; the
                                // same answer on type 4 goes on to update the limit, post 607 and
                                // append "&ao=1".
                                if (ChapDownloadManager.getInstance().getChapLimit(bookID) == 0) {
                                    ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookID, 1);
                                    if (this.type != 4) {
                                        return;
                                    }
                                }
                                if (chapID > 0) {
                                    ChapDownloadManager.getInstance().updateChapLimit(bookID, chapID);
                                }
                                APP.sendEmptyMessage(607);
                                this.downloadUrl += "&ao=1";
                            }
                            AutoOrderFeeManager.getInstance().stopFee(this.filePathName);
                            return;
                        }
                        // Any other feeType without auto-order: a type 4 task chains the order
                        // request as type 5, while a type 3 task drops this chapter and the book's
                        // waiting tasks and posts 117.
                        if (chapID > 0) {
                            ChapDownloadManager.getInstance().updateChapLimit(bookID, chapID);
                        }
                        if (this.type == 4) {
                            startRequest(URL.appendURLParam(chargingObj.getString("OrderUrl")), this.filePathName, 5);
                            return;
                        } else {
                            ChapDownloadManager.getInstance().removeTask(this.filePathName);
                            ChapDownloadManager.getInstance().removeWaitingTasksByBook(bookID, 1);
                            APP.sendEmptyMessage(117);
                            return;
                        }
                    } else {
                        AutoOrderFeeManager.getInstance().stopFee(this.filePathName);
                        return;
                    }
                } catch (Exception e) {
                    LOG.E("json", "FEE_TPYE_CHAP_BACKGROUND");
                    if (this.type == 3 || this.type == 4) {
                        ChapDownloadManager.getInstance().removeTask(this.filePathName);
                        APP.sendMessage(112, this.filePathName);
                        return;
                    }
                    return;
                }
            case 6:
                try {
                    // Only Result "chapPackDownload" is accepted; Charging.status 0 reports
                    // success, -1 starts the pack download at once through complete, and any other
                    // status or shape goes to the catch, which drops the pack task and posts 119.
                    JSONObject it = new JSONObject(result);
                    if (it.getString("Result").equals("chapPackDownload")) {
                        int status = it.getJSONObject("Data").getJSONObject("Charging").getInt("status");
                        if (status == 0) {
                            APP.showToast(FeeStrings.feeSuccessTip);
                            PackRangeDownloadManager.getInstance().setFeeSuccess(true);
                            APP.sendEmptyMessage(601);
                            return;
                        } else if (status == -1) {
                            complete();
                            return;
                        } else {
                            throw new Exception();
                        }
                    }
                    throw new Exception();
                } catch (Exception e2) {
                    PackRangeDownloadManager.getInstance().removeTask(this.filePathName);
                    APP.sendMessage(119, this.filePathName);
                    return;
                }
            case 7:
                try {
                    // Same Data layout as types 3 and 4, plus an optional Banch object whose Url
                    // can move the work to an unzip task.
                    JSONObject dataObj2 = ((JSONObject) new JSONTokener(result).nextValue()).getJSONObject("Data");
                    JSONObject chargingObj2 = dataObj2.getJSONObject("Charging");
                    JSONObject downloadInfoObj2 = dataObj2.getJSONObject("DownloadInfo");
                    this.downloadUrl = URL.appendURLParam(downloadInfoObj2.getString("DownloadUrl"));
                    JSONObject banchObj = dataObj2.optJSONObject("Banch");
                    int bookID2 = downloadInfoObj2.getInt("FileId");
                    int feeType2 = chargingObj2.getInt("FeeType");
                    // NextCacheMaxNum defaults to 0 here and is set on every answer, unlike types
                    // 3 and 4, which leave the old value when it is absent.
                    int nextCacheMax = 0;
                    if (chargingObj2.has("NextCacheMaxNum")) {
                        nextCacheMax = chargingObj2.getInt("NextCacheMaxNum");
                    }
                    ChapterCacheManager.getInstance().setNextCacheChapMaxNum(nextCacheMax);
                    // The auto-order case also needs the cache manager's nextCacheChapMaxNum, just
                    // given NextCacheMaxNum, to be nonzero; e.g. feeType 2 with auto-order on but
                    // no NextCacheMaxNum passes 0, fails this test and reaches the catch, which
                    // resets the cache limit and drops the task.
                    if (feeType2 == -1 || (feeType2 == 2 && AutoOrderFeeManager.isAutoOrder(bookID2) && ChapterCacheManager.getInstance().nextCacheChapMaxNum != 0)) {
                        // A nonempty Banch Url turns this into type 8: the book ID goes into
                        // ebk3FeeId and the cache task is swapped for an unzip task, so complete
                        // starts ChapUnzipManager instead.
                        if (banchObj != null) {
                            String ebk3AutoDownloadUrl = banchObj.optString("Url", "");
                            if (ebk3AutoDownloadUrl != null && !ebk3AutoDownloadUrl.equals("")) {
                                this.downloadUrl = ebk3AutoDownloadUrl;
                                this.type = 8;
                                this.ebk3FeeId = bookID2;
                                ChapterCacheManager.getInstance().removeTask(this.filePathName);
                                ChapUnzipManager.getInstance().addTask(bookID2, this.downloadUrl);
                                AutoOrderFeeManager.getInstance().stopFee(this.filePathName);
                                return;
                            }
                        }
                        // Otherwise complete's type 7 path downloads the original URL with
                        // "&ao=1".
                        this.downloadUrl += "&ao=1";
                        AutoOrderFeeManager.getInstance().stopFee(this.filePathName);
                        return;
                    }
                    throw new Exception();
                } catch (Exception e3) {
                    ChapterCacheManager.getInstance().setNextCacheChapMaxNum(0);
                    ChapterCacheManager.getInstance().removeTask(this.filePathName);
                    return;
                }
            case 8:
            default:
                return;
            case 10:
            case 11:
                try {
                    // Cartoon answers: feeType 2 first marks the max fee paint for this path;
                    // feeType -1 or an auto-ordered 2 resumes the cartoon task with the download
                    // URL and true.
                    JSONObject dataObj3 = new JSONObject(result).getJSONObject("Data");
                    JSONObject chargingObj3 = dataObj3.getJSONObject("Charging");
                    JSONObject downloadObj = dataObj3.getJSONObject("DownloadInfo");
                    int feeType3 = chargingObj3.getInt("FeeType");
                    int bookId = downloadObj.getInt("FileId");
                    if (chargingObj3.has("NextCacheMaxNum")) {
                        ChapterCacheManager.getInstance().setNextCacheChapMaxNum(chargingObj3.getInt("NextCacheMaxNum"));
                    }
                    String downloadPaintUrl2 = URL.appendURLParam(downloadObj.getString("DownloadUrl"));
                    if (feeType3 == 2) {
                        CartoonHeadManager.getInstance().setMaxFeePaintId(this.filePathName);
                    }
                    boolean autoOrder = AutoOrderFeeManager.isAutoOrder(bookId);
                    if (feeType3 == -1 || (autoOrder && feeType3 == 2)) {
                        AutoOrderFeeManager.getInstance().stopFee(this.filePathName);
                        CartoonHeadManager.getInstance().resumeTask(downloadPaintUrl2, this.filePathName, true);
                        return;
                    } else if (this.type != 11) {
                        throw new JSONException("");
                    } else {
                        String url = chargingObj3.getString("OrderUrl");
                        CartoonHeadManager.getInstance().setMaxFeePaintId(this.filePathName);
                        if (!TextUtils.isEmpty(url) && feeType3 != -1) {
                            AutoOrderFeeManager.getInstance().saveCharge(this.filePathName, new ChargeResponse(result));
                            APP.hideProgressDialog();
                            APP.sendMessage(600, result);
                            return;
                        } else {
                            throw new JSONException("");
                        }
                    }
                } catch (Exception e4) {
                    CartoonHeadManager.getInstance().resumeTask("", this.filePathName, false);
                    return;
                }
        }
    }
}
