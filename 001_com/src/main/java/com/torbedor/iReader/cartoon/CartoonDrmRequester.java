/*
 * Requests a DRM token for one chapter of a cartoon book and blocks the calling thread until a
 * network or DRMHelper callback writes the outcome into the shared DrmResultHolder. requestToken
 * builds signed POST parameters, adds the msgtype and vipCode saved from an earlier token for the
 * same chapter, posts them and waits on the holder's monitor. On a code-0 response the token is
 * Base64-decoded into the chapter's DRM part file, and a JSON record is written that the next
 * request reads back. requestTimeStamp follows the same wait and notify pattern. The holder has to
 * be in state -1 before a request, otherwise waitForResult returns at once.
 */
package com.torbedor.iReader.cartoon;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DRMHelper;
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
import com.torbedor.iReader.threadpool.SharedThreadPool;

import app.core.NetCallback;
import app.core.StatusListener;
import app.core.StringUtil;

public class CartoonDrmRequester {
    //the response json's
    public static final String KEY_TOKEN = "token";
    public static final String KEY_MSG_TYPE = "msgtype";
    private final String vipCodeKey = "vipCode";
    //the request key's
    private static final String KEY_BOOK_ID = "bookId";
    private static final String KEY_CHAPTER_ID = "chapterId";
    private static final String KEY_DEV_ID = "devId";
    private static final String KEY_USER_NAME = "usrName";
    private static final String KEY_TYPE = "type";
    private static final String KEY_FID = "fid";
    private static final String KEY_VIP_CODE = "vipCode";
    public static final int STATE_OK = 1;
    private String bookId;
    private int chapterIndex;
    private boolean useCache;
    /**
     * Shared with the caller and used as the lock for every wait and notify.
     */
    public DrmResultHolder result;
    /**
     * code, errorMessage and status are filled by parseTokenJson and read by the request callback
     * for failure reports.
     */
    private int code;
    private String errorMessage;
    private int status;
    private int msgType;
    public String vipCode;
    private HttpsClient request;


    public CartoonDrmRequester(String bookId, int chapterIndex, boolean useCache, DrmResultHolder result) {
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
        this.useCache = useCache;
        this.result = result;
    }

    /**
     * Cuts the path at its last separator; a path without one makes lastIndexOf return -1 and
     * substring throw.
     */
    private void ensureParentDir(String filePath) {
        String dir = filePath.substring(0, filePath.lastIndexOf(File.separator));
        FILE.createDir(dir);
    }

    private void waitForResult() {
        synchronized (result) {
            try {
                // State is checked under the same lock the callback uses, so a result set before
                // this point skips the wait instead of blocking forever; an interrupt is logged
                // and the method returns with the holder unchanged.
                if (result.state == -1)
                    result.wait();
            } catch (InterruptedException e) {
                LOG.e(e);
            }
        }
    }

    private void setResult(int state, int code, String message) {
        synchronized (result) {
            result.state = state;
            result.code = code;
            result.message = message;
            result.notify();
        }
    }

    private void getDrmMsgTypeAndVipCode() {
        // Reset first so a missing or unreadable file sends type 0; vipCode is not reset and keeps
        // any earlier value.
        msgType = 0;
        // bookId must be a decimal integer string, since parseInt sits outside the try.
        String filePath = DrmPaths.getNextChapterPath(Integer.parseInt(bookId), chapterIndex);
        if (FILE.isExist(filePath)) {
            String fileText = FILE.read(filePath);
            try {
                JSONTokener jsonParser = new JSONTokener(fileText);
                JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                msgType = jsonObject.optInt(KEY_MSG_TYPE);
                vipCode = jsonObject.optString(vipCodeKey);
            } catch (Exception e) {
                LOG.E("CartoonDRM", "getDrmMsgTypeAndVipCode");
            }
        }
    }

    //获取token的请求参数
    private Map<String, String> getTokenPostData() {
        Map<String, String> map = new ArrayMap<>();
        map.put(KEY_BOOK_ID, bookId);
        map.put(KEY_CHAPTER_ID, String.valueOf(chapterIndex));
        map.put(KEY_DEV_ID, Util.urlEncode(DeviceInfor.getDeviceId()));
        map.put(KEY_USER_NAME, Account.getInstance().getUserName());
        // The map is signed before type, fid and vipCode are put in.
        AccountLoginBase.signParamsWithHash(map);
        getDrmMsgTypeAndVipCode();
        map.put(KEY_TYPE, String.valueOf(msgType));
        map.put(KEY_FID, String.valueOf(41));
        if (!StringUtil.isEmpty(vipCode)) {
            map.put(KEY_VIP_CODE, vipCode);
        }
        return map;
    }

    private void setResultDetailed(int state, int code, String message, int status, int msgType) {
        synchronized (result) {
            result.state = state;
            result.code = code;
            result.message = message;
            result.status = status;
            result.detail = msgType;
            result.notify();
        }
    }

    private String parseTokenJson(String data) {
        String token = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing code or body throws into the catch, so the method returns null and the
            // caller reports failure.
            code = jsonObject.getInt("code");
            if (code == 0) {
                JSONObject bodyJsonObj = jsonObject.getJSONObject("body");
                token = bodyJsonObj.getString(KEY_TOKEN);
                // The response's own type and vipCode are saved and become the values sent with
                // the next request for this chapter.
                saveToken(token, jsonObject.optInt(KEY_TYPE), jsonObject.optString(KEY_VIP_CODE));
            } else {
                status = jsonObject.optInt("status");
                errorMessage = jsonObject.optString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("CartoonDRM", "parseDRMTokenType");
        }
        return token;
    }

    //保存token到文件夹
    private boolean saveToken(String token, int msgType, String vipCode) {
        try {
            // The token is stored decoded as raw bytes, while the JSON record below keeps the
            // Base64 text.
            FILE.writeFile(BASE64.decode(token), DrmPaths.getDrmPartPath(Integer.parseInt(bookId), chapterIndex));
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt(KEY_TOKEN, token);
            jsonObject.putOpt(KEY_MSG_TYPE, msgType);
            jsonObject.putOpt(KEY_VIP_CODE, vipCode);
            String filePath = DrmPaths.getNextChapterPath(Integer.parseInt(bookId), chapterIndex);
            ensureParentDir(filePath);
            FILE.writeFile(jsonObject.toString().getBytes(), filePath);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("CartoonDRM", "writeDrmFile");
            return false;
        }
    }

    //申请token
    public void requestToken() {
        Map<String, String> map = getTokenPostData();
        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int state, Object msg) {
                // Only states 5 and 0 set the holder; any other state leaves it pending, so
                // requestToken keeps waiting.
                switch (state) {
                    case 5:
                        String data = parseTokenJson((String) msg);
                        // A non-empty token means success, reported as STATE_TOKEN_REQUEST with
                        // code 0.
                        if (!TextUtils.isEmpty(data)) {
                            setResult(DrmResultHolder.STATE_TOKEN_REQUEST, 0, "");
                        } else {
                            setResultDetailed(DrmResultHolder.STATE_FAILED, code, errorMessage, msgType, status);
                        }
                        break;
                    case 0:
                        setResult(DrmResultHolder.STATE_FAILED, -1, msg == null ? null : (String) msg);
                        break;
                }
            }
        });
        request.postParams(URL.appendURLParamNoSign(URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD), map);
        // The callback may fire before this call; the state check inside waitForResult covers that
        // order.
        waitForResult();
    }

    /** Requests the token on a pool thread, since requestToken blocks until the answer. */
    public void execute() {
        // The pool thread does the blocking; the caller learns the outcome only through the
        // holder.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                requestToken();
            }
        });
    }

    public void requestTimeStamp() {
        DRMHelper helper = new DRMHelper();
        helper.setDRMTimeStampListener(new StatusListener() {
            @Override
            public void onError(String error) {
                // Any timestamp error maps to STATE_ERROR with code 4352 and no message.
                setResult(DrmResultHolder.STATE_ERROR, 4352, "");
            }

            @Override
            public void onStatus(String data) {
                setResult(DrmResultHolder.STATE_TIMESTAMP, 0, "");
            }
        });
        helper.getTimeStamp();
        waitForResult();
    }

    /**
     * state -1 means pending, and waitForResult depends on it. Call cancel() before reusing a
     * holder.
     */
    public static class DrmResultHolder {
        public static final int STATE_SUCCESS = 1;
        public static final int STATE_TOKEN_REQUEST = 2;
        public static final int STATE_TIMESTAMP = 3;
        public static final int STATE_FAILED = 4;
        public static final int STATE_ERROR = 5;
        public int code;
        public String message;
        public int state = -1;
        public int status;
        public int detail;

        /**
         * Puts every field back to -1 and the message to empty, which re-arms waitForResult for
         * the next request.
         */
        public void cancel() {
            state = -1;
            code = -1;
            message = "";
            status = -1;
            detail = -1;
        }
    }
}
