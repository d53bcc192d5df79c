/*
 * Obtains a DRM token for one chapter or for a whole book and keeps it on disk, downloading the
 * chapter file first when needed. One constructor goes straight to the token request. The
 * DownloadInfo constructor first runs a SerializedEpubDownloadTask when the chapter file is absent
 * and requests the token from that task's completion callback. The response is parsed and the
 * token is written as a JSON file, under a per-chapter lock for chapter tokens. The task then ends
 * with resetTask, or with restartTask, which notifies observers with a DrmResultInfo holding the
 * error fields. The static readDrmTokenBytes and getLockObject let other code read those files
 * under the same lock.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsClient;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.core.DrmPaths;
import app.core.NetCallback;
import app.core.StringUtil;
import app.core.TaskCallback;

public class DrmTokenTask extends EpubTask {

    public int bookId;
    private int chapterId;
    private String chapPathName;
    public String vipCode;
    private HttpsClient request;
    /**
     * When true, msgtype and vipCode from an earlier stored token file are sent with the next
     * request.
     */
    private boolean cacheEnabled;
    private SerializedEpubDownloadTask downloadTask;
    /**
     * Holds the status field of a response whose code is not 0, and is passed on in DrmResultInfo.
     */
    public int status3;
    private int errorCode;
    private String errorMessage;
    private int msgType;
    /**
     * Only the three-argument constructor sets this to true. The DownloadInfo constructor leaves
     * it false, which lets requestToken skip the network when a chapter token file already exists.
     */
    private boolean firstRequest;

    private final String msgTypeKey = "msgtype";
    private final String vipCodeKey = "vipCode";
    private final String bookIdKey = "bookId";
    private final String devIdKey = "devId";
    private final String userNameKey = "usrName";
    private final String chapterIdKey = "chapterId";
    private final String typeKey = "type";
    private final String fidKey = "fid";
    private final String vipCodeFieldKey = "vipCode";

    private static final String tokenKey = "token";

    /**
     * Holds one lock object per "bookId_chapterId" string, shared by every reader and writer of
     * that chapter's token file, including DrmPackTokenTask.
     */
    private static ArrayMap<String, Object> lockMap = new ArrayMap<String, Object>();

    /**
     * Discards all lock objects, so later getLockObject calls create fresh ones.
     */
    public static void clearLockMap() {
        synchronized (lockMap) {
            lockMap.clear();
        }
    }

    /**
     * Returns the decoded token bytes or null. The JSON file at getEpubNextPath is tried first and
     * its token is Base64-decoded; if that yields nothing, the raw bytes at getEpubChapterPath are
     * used. When sb is not null, it collects a trace of each step.
     */
    public static byte[] readDrmTokenBytes(int bookId, int chapterId, StringBuilder sb) {
        //获取加密token
        if (sb != null) {
            sb.append("getDrmToken");
            sb.append(",time=");
            sb.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
            sb.append(",bookId=");
            sb.append(bookId);
            sb.append(",chapterId=");
            sb.append(chapterId);
        }

        byte[] byteToken = null;
        final Object exlock = getLockObject(bookId, chapterId);
        // With bookId <= 0 or chapterId < 0 there is no lock, and null is returned without
        // touching any file.
        if (exlock == null) {
            return null;
        }

        synchronized (exlock) {
            final String tokenExpandPath = DrmPaths.getEpubNextPath(bookId, chapterId);
            if (FILE.isExist(tokenExpandPath)) {
                String json = FILE.read(tokenExpandPath);
                try {
                    JSONTokener jsonParser = new JSONTokener(json);
                    JSONObject jsonToken = (JSONObject) jsonParser.nextValue();
                    String stringToken = jsonToken.optString(tokenKey);
                    if (sb != null) {
                        sb.append(",drmExpandToken=");
                        sb.append(stringToken);
                    }
                    if (!StringUtil.isEmptyNull(stringToken)) {
                        byteToken = BASE64.decode(stringToken);
                    }
                } catch (Exception e) {
                    if (sb != null) {
                        sb.append(",Exception=");
                        sb.append(e.getMessage());
                        sb.append(", drm=");
                        // The stored JSON is cut to 2000 characters so the trace stays bounded.
                        sb.append(json.length() > 2000 ? json.substring(0, 2000) : json);
                    }
                }
            }

            // Reached when the JSON file is missing, fails to parse or holds an empty token.
            if (byteToken == null) {
                if (sb != null) {
                    sb.append(",byteToken == null");
                }
                String tokenPath = DrmPaths.getEpubChapterPath(bookId, chapterId);
                if (FILE.isExist(tokenPath)) {
                    byteToken = FILE.readToByte(tokenPath);
                    if (sb != null) {
                        sb.append(",drmToken=");
                        sb.append(BASE64.encode(byteToken));
                    }
                }
            }
        }
        return byteToken;
    }

    /**
     * The object is created under the lockMap monitor, so two threads asking for the same ids get
     * the same object. For example, (12, 3) uses key "12_3", while (0, 3) and (12, -1) return
     * null.
     */
    public static Object getLockObject(int bookId, int chapterId) {
        if (bookId <= 0 || chapterId < 0) {
            return null;
        }
        String s = bookId + "_" + chapterId;
        synchronized (lockMap) {
            Object obj = lockMap.get(s);
            if (obj == null) {
                obj = new Object();
                lockMap.put(s, obj);
            }
            return obj;
        }
    }

    public DrmTokenTask(int bookId, int chapterId, boolean cacheEnabled) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.cacheEnabled = cacheEnabled;
        this.firstRequest = true;

        AccountLoginBase.showLoginIfNeeded();
    }

    /**
     * Creates the directory part of fileName, meaning everything before the last separator.
     */
    private void createParentDir(String fileName) {
        String dir = fileName.substring(0, fileName.lastIndexOf(File.separator));
        FILE.createDir(dir);
    }

    /**
     * Returns true only when the code is 0, a non-empty token is found and writeDrmFile succeeds.
     * Every false path leaves errorMessage set for restartTask to report.
     */
    private boolean parseTokenResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            errorCode = jsonObject.optInt("code");
            if (errorCode == 0) {
                JSONObject body = jsonObject.optJSONObject("body");
                //获取加密token
                boolean chapterTokenType = isChapterToken();
                String token = "";
                int type = 0;
                String vipCode = "";
                // A chapter response wraps the token in an object under the first body key. The
                // whole-book response has token directly in body, with type and vipCode at the top
                // level.
                if (chapterTokenType) {
                    if (body.keys() != null && body.keys().hasNext()) {
                        Object valJson = body.opt(body.keys().next());
                        JSONObject valJsonObject = (JSONObject) valJson;
                        token = valJsonObject.optString(tokenKey);
                        type = valJsonObject.optInt("type");
                        vipCode = valJsonObject.optString("vipCode");
                    }
                } else {
                    token = body.optString(tokenKey);
                    type = jsonObject.optInt("type");
                    vipCode = jsonObject.optString("vipCode");
                }
                if (StringUtil.isEmptyNull(token)) {
                    errorMessage = "on parseDRMTokenType:: STR.isEmptyNull(token)=true";
                    return false;
                }
                boolean isSuccess = writeDrmFile(token, type, vipCode);
                if (!isSuccess) {
                    // Util.testWriteFile() and the message that writeDrmFile left are added for
                    // diagnosis.
                    errorMessage = "on parseDRMTokenType:: writeDrmFile fail ; " + Util.testWriteFile() + " ; token=" + token + " ; mErrorMessage=" + errorMessage;
                }
                return isSuccess;
            } else {
                // A non-zero code records the server's status and msg for DrmResultInfo.
                status3 = jsonObject.optInt("status");
                errorMessage = jsonObject.optString("msg");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "on parseDRMTokenType catch::" + e.getMessage() + " ; json=" + json;
            // Capped at 1000 characters because the whole response is embedded in the message.
            if (errorMessage.length() > 1000) {
                errorMessage = errorMessage.substring(0, 1000);
            }
            return false;
        }
    }

    /**
     * A chapter token is written as JSON to getEpubNextPath under the chapter lock. A whole-book
     * token writes the JSON to getDrmNextPath and the Base64-decoded token bytes to
     * getDrmFilePath, and the error string checked below comes from that second write.
     */
    private boolean writeDrmFile(String token, int msgtype, String vipCode) {
        try {
            boolean chapterTokenType = isChapterToken();
            String ddmFilePath = "";
            if (!chapterTokenType) {
                ddmFilePath = DrmPaths.getDrmFilePath(bookId);
            }
            String errorString = "";
            JSONObject json = new JSONObject();

            json.putOpt(tokenKey, token);
            json.putOpt(msgTypeKey, msgtype);
            json.putOpt(vipCodeKey, vipCode);

            String tokenExpandPath;
            if (chapterTokenType) {
                tokenExpandPath = DrmPaths.getEpubNextPath(bookId, chapterId);
            } else {
                tokenExpandPath = DrmPaths.getDrmNextPath(bookId);
            }
            if (chapterTokenType) {
                createParentDir(tokenExpandPath);
                final Object exlock = getLockObject(bookId, chapterId);
                if (exlock != null) {
                    synchronized (exlock) {
                        errorString = FILE.writeFileReturnError(json.toString().getBytes(), tokenExpandPath);
                    }
                }
            } else {
                FILE.writeFile(json.toString().getBytes(), tokenExpandPath);
                byte[] token_out = BASE64.decode(token);
                errorString = FILE.writeFileReturnError(token_out, ddmFilePath);
            }
            // A non-empty error string from the file helper counts as failure.
            if (!StringUtil.isEmptyNull(errorString)) {
                errorMessage = "writeFileReturnError=" + errorString;
                return false;
            }
            return true;
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            LOG.E("DRM", "writeDrmFile");
            errorMessage = "writeDrmFile=" + e.getMessage();
            return false;
        }
    }

    // chapterId -9527 requests the token of the whole book
    private boolean isChapterToken() {
        return -9527 != chapterId;
    }

    /**
     * Resets msgType and vipCode, then reads them back from the token file only when cacheEnabled
     * is set and the file exists. A parse error leaves the defaults 0 and empty.
     */
    private void getDrmMsgTypeAndVipCode() {
        msgType = 0;
        vipCode = "";
        String drmPath = "";
        boolean chapterTokenType = isChapterToken();
        if (chapterTokenType) {
            drmPath = DrmPaths.getEpubNextPath(bookId, chapterId);
        } else {
            drmPath = DrmPaths.getDrmNextPath(bookId);
        }
        if (cacheEnabled) {
            if (FILE.isExist(drmPath)) {
                String drmJson = FILE.read(drmPath);
                try {
                    JSONTokener jsonParser = new JSONTokener(drmJson);
                    JSONObject json = (JSONObject) jsonParser.nextValue();
                    msgType = json.optInt(msgTypeKey);
                    vipCode = json.optString(vipCodeFieldKey);
                } catch (Exception e) {
                    LOG.E("DRM", "getDrmMsgTypeAndVipCode");
                }
            }
        }
    }

    /**
     * @return POST data
     */
    private final Map<String, String> getPostDataForToken() {
        Map<String, String> map = new ArrayMap<String, String>();

        map.put(bookIdKey, String.valueOf(bookId));

        if (isChapterToken()) {
            map.put(chapterIdKey, String.valueOf(chapterId));
        }

        map.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        map.put(userNameKey, Account.getInstance().getUserName());
        AccountLoginBase.signParamsWithHash(map);
        // Must run before type and vipCode are put, because it sets msgType and vipCode. The
        // vipCode parameter is only sent when it is non-empty.
        getDrmMsgTypeAndVipCode();
        map.put(typeKey, String.valueOf(msgType));
        map.put(fidKey, String.valueOf(41));

        if (!StringUtil.isEmptyNull(vipCode)) {
            map.put(vipCodeFieldKey, vipCode);
        }
        return map;
    }

    @Override
    public int getBookId() {
        return bookId;
    }

    @Override
    public String getKey() {
        return "DrmTokenTask_" + bookId + "_" + chapterId;
    }

    /**
     * Also finishes the inner download. A still-pending request is cancelled and the task reports
     * failure; request is nulled first, so the markFinished call inside restartTask skips this
     * block.
     */
    @Override
    public void markFinished() {
        super.markFinished();
        if (downloadTask != null) {
            downloadTask.markFinished();
        }
        if (request != null) {
            request.cancel();
            request = null;
            errorCode = -1;
            errorMessage = "取消网络请求";
            restartTask();
        }
    }

    @Override
    public void markRunning() {
        super.markRunning();

        // Without a network the task fails at once. When an inner download exists it runs first,
        // and its callback then calls requestToken.
        if (Device.getNetType() == -1) {
            fail("HTTP.NET_TYPE_INVALID");
            return;
        }

        if (downloadTask != null) {
            downloadTask.markRunning();
        } else {
            requestToken();
        }
    }

    private void requestToken() {
        // When this is not the first request for a chapter token, an existing token file ends the
        // task as a success without a network call.
        if (isChapterToken() && !firstRequest && FILE.isExist(DrmPaths.getEpubNextPath(bookId, chapterId))) {
            resetTask();
            return;
        }
        String urlStr = isChapterToken() ? URL.URL_DRM_CHAP_TOKEN_DOWNLOAD : URL.URL_DRM_TOKEN_DOWNLOAD;
        Map<String, String> params = getPostDataForToken();
        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int resultCode, Object resultObj) {
                // Cleared first so that markFinished, reached through restartTask, does not cancel
                // a request that has already answered.
                request = null;
                switch (resultCode) {
                    case 0:
                        LOG.E("DRM", (resultObj == null) ? "" : (String) resultObj);

                        // errorCode is set to -9527 for this case, and the raw result becomes the
                        // message.
                        errorCode = -9527;
                        errorMessage = (resultObj == null) ? null : (String) resultObj;
                        restartTask();
                        break;
                    case 5:
                        // The token file is checked again because it may have been written while
                        // the request was pending.
                        if (isChapterToken() && !firstRequest && FILE.isExist(DrmPaths.getEpubNextPath(bookId, chapterId))) {
                            resetTask();
                            return;
                        }
                        if (parseTokenResponse((String) resultObj)) {
                            resetTask();
                        } else {
                            restartTask();
                        }
                        break;
                }
            }
        });
        request.postForm(URL.appendURLParamNoSign(urlStr), params);
    }

    @Override
    public void restartTask() {
        // The task is finished before observers hear of the failure, and they receive the last
        // errorCode, errorMessage, msgType and status3.
        markFinished();
        notifyObservers(false, new DrmResultInfo(errorCode, errorMessage, bookId, chapterId, msgType, status3));
    }

    @Override
    public void pause() {
        super.pause();
        if (downloadTask != null) {
            downloadTask.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (downloadTask != null) {
            downloadTask.resume();
        }
    }

    /**
     * If the chapter file already exists, or SerializedEpubDownloadTask throws, downloadTask stays
     * null and markRunning requests the token directly. cacheEnabled and firstRequest stay false
     * here.
     */
    public DrmTokenTask(DownloadInfo downloadInfo) {
        bookId = downloadInfo.bookId;
        chapterId = downloadInfo.chapterId;
        chapPathName = PATH.getSerializedEpubChapPathName(bookId, chapterId);
        if (!FILE.isExist(chapPathName)) {
            try {
                downloadTask = new SerializedEpubDownloadTask(bookId, downloadInfo.downloadUrl, chapPathName, true, "epub");
                downloadTask.appendObserver(new TaskCallback() {
                    @Override
                    public void onResult(SerialTask task, boolean isSuccess, Object resultObj) {
                        if (isSuccess) {
                            // With skipDrm set, a finished download ends the task without a token;
                            // a failed download passes its result to fail.
                            if (!downloadInfo.skipDrm) {
                                requestToken();
                            } else {
                                resetTask();
                            }
                        } else {
                            fail(resultObj);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
