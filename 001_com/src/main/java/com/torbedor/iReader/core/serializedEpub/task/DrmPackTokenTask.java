/*
 * Fetches DRM tokens for several chapters of one book in a single POST and stores each token as a
 * small JSON file. markRunning checks the network, builds signed form data from the book id,
 * device id, chapter id list and user name, then posts it. parseResponse walks every entry of the
 * response body and writes one file per chapter through writeDrmFile. Each write holds the
 * per-chapter lock from DrmTokenTask.getLockObject, so it cannot overlap a readDrmTokenBytes call
 * on the same chapter. A successful parse calls resetTask; anything else calls restartTask.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsClient;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.core.DrmPaths;
import app.core.NetCallback;

final class DrmPackTokenTask extends EpubTask {

    private HttpsClient request;
    public int bookId;
    /**
     * Sent to the server as given and also part of getKey, so two tasks for the same book differ
     * only by this list.
     */
    private String chapterIds;
    private final String tokenKey = "token";
    private final String msgTypeKey = "msgtype";
    private final String vipCodeKey = "vipCode";
    private final String bookIdKey = "bookId";
    private final String devIdKey = "devId";
    private final String userNameKey = "usrName";
    private final String chapterIdsKey = "chapterIds";
    private final String fidKey = "fid";

    public DrmPackTokenTask(int bookId, String chapterIds) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
    }

    /**
     * @return POST data
     */
    private final Map<String, String> getPostDataForToken() {
        Map<String, String> map = new ArrayMap<String, String>();
        map.put(bookIdKey, String.valueOf(bookId));
        map.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        map.put(chapterIdsKey, String.valueOf(chapterIds));
        map.put(userNameKey, Account.getInstance().getUserName());
        // fid is put into the map after signParamsWithHash has run on it.
        AccountLoginBase.signParamsWithHash(map);
        map.put(fidKey, String.valueOf(41));
        return map;
    }

    private void createParentDir() {
        // Chapter 0's token path is used only to find the token directory, which is created before
        // any chapter file is written. The directory is everything before the last separator.
        String fileName = DrmPaths.getEpubNextPath(bookId, 0);
        String dir = fileName.substring(0, fileName.lastIndexOf(File.separator));
        FILE.createDir(dir);
    }

    private boolean parseResponse(String json) {
        Boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                JSONObject body = jsonObject.optJSONObject("body");
                // Each body key stands for one chapter and maps to an object holding token, type
                // and vipCode.
                Iterator<String> it = body.keys();
                createParentDir();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONObject valJson = (JSONObject) body.opt(key);
                    String token = valJson.optString("token");
                    int type = valJson.optInt("type");
                    String vipCode = valJson.optString("vipCode");
                    // The chapter id is the text after the last underscore, so key "k_57" gives
                    // 57. A key with no underscore is parsed whole. A non-numeric id throws and
                    // makes the whole parse return false, even if earlier chapters were already
                    // written.
                    String numStr = key.substring(key.lastIndexOf("_") + 1, key.length());
                    writeDrmFile(Integer.parseInt(numStr), token, type, vipCode);
                }
                // Reached only for code 0; any other code returns false without writing anything.
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("DRM_PACK", "parseDRMPackToken: " + e.getMessage());
            result = false;
        }
        return result;
    }

    private void writeDrmFile(int chapterId, String token, int msgtype, String vipCode) {
        try {
            JSONObject json = new JSONObject();

            json.putOpt(tokenKey, token);
            json.putOpt(msgTypeKey, msgtype);
            json.putOpt(vipCodeKey, vipCode);

            final String tokenExpandPath = DrmPaths.getEpubNextPath(bookId, chapterId);
            // getLockObject gives null for bookId <= 0 or a negative chapter id, and then nothing
            // is written and no error is logged.
            final Object exlock = DrmTokenTask.getLockObject(bookId, chapterId);
            if (exlock != null) {
                synchronized (exlock) {
                    FILE.writeFile(json.toString().getBytes(), tokenExpandPath);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("DRM_PACK", "writeDrmFile");
        }
    }

    @Override
    public int getBookId() {
        return bookId;
    }

    @Override
    public String getKey() {
        return "DrmPackTokenTask_" + bookId + "_DRM_" + chapterIds;
    }

    @Override
    public void markRunning() {
        super.markRunning();
        // Net type -1 ends the task through restartTask before any request is built.
        if (Device.getNetType() == -1) {
            restartTask();
            return;
        }
        Map<String, String> params = getPostDataForToken();
        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int resultCode, Object resultObj) {
                // Result code 5 carries the response body as a String, and code 0 is logged and
                // restarts the task. Any other code is ignored by this callback.
                switch (resultCode) {
                    case 5:
                        if (Boolean.valueOf(parseResponse((String) resultObj))) {
                            resetTask();
                        } else {
                            restartTask();
                        }
                        break;
                    case 0:
                        LOG.E("DRM_PACK", (resultObj == null) ? "" : (String) resultObj);
                        restartTask();
                        break;
                }
            }
        });
        request.postForm(URL.appendURLParamNoSign(URL.URL_DRM_PACK_TOKEN_DOWNLOAD), params);
    }
}
