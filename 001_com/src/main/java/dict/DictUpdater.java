/*
 * Asks a server which dictionary data files are current and queues downloads for the ones not yet
 * on disk. checkDictUpdates posts a fixed version query built by buildVersionQuery and
 * getRequestBytes. Its listener hands the first non-empty "data" entry of the reply to
 * startDownloads. startDownloads names each file by type plus version under the market directory.
 * When a file already exists, it only records its version in preferences under "FileVers" plus the
 * type, which is the key StarDictDb and WordDbAdapter read when picking which database file to
 * open.
 */
package dict;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import app.core.StringUtil;

public class DictUpdater {

    /**
     * Used as the string key "2" that wraps the query array in the request body.
     */
    public static final int DATA_KEY = 2;

    public static void checkDictUpdates(){
        CacheHttpClient httpRequest = new CacheHttpClient();
        // Only event type 6 is handled: its argument is cast to a byte array and decoded as UTF-8
        // JSON, and every other type falls through and is ignored.
        HttpEventListener listener = new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel event, int type, Object arg) {
                    switch (type) {
                        case 6:
                            try {
                                String json = new String((byte[]) arg, "UTF-8");
                                JSONObject jsonObject = new JSONObject(json);
                                // optInt returns 0 when "code" is absent, so a reply without a
                                // code is processed the same as one with code 0.
                                int code = jsonObject.optInt("code");
                                if (code == 0) {
                                    JSONArray array = jsonObject.optJSONArray("body");
                                    // A missing or non-array "body" gives a length of 0, so the
                                    // loop does nothing and no download starts.
                                    int len = array == null ? 0 : array.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        if (object != null) {
                                            String dataJson = object.optString("data");
                                            if (!TextUtils.isEmpty(dataJson)) {
                                                String data = object.optString("data", "");
                                                // The "data" value is itself a JSON array in string
                                                // form, which startDownloads parses a second time.
                                                startDownloads(data);
                                                return;//只下载第一个有效的更新
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                LOG.e(e);
                            }
                            break;

                    }
                }
        };
        httpRequest.setOnHttpEventListener(listener);

        String url = URL.URL_GLOBAL_FILEDOWNLOAD + "&sn=" + Account.getInstance().getUserId();
        url = URL.appendURLParam(url);
        byte[] dataBytes = getRequestBytes();
        httpRequest.postBytes(url, dataBytes);
    }

    /**
     * Builds the request payload, for example
     * {"2":[{"type":"star","version":0},{"type":"word","version":0},{"type":"dict.utf8.xdb","version":0}]},
     * with every version sent as 0. A failure while filling one entry is logged and only that
     * entry is left out, while a failure at the outer level is logged and returns "".
     */
    public static String buildVersionQuery(){
        try {
            JSONArray array = new JSONArray();
            JSONObject js = new JSONObject();
            try {
                js.put("type", "star");
                js.put("version", 0);
                array.put(js);
            } catch (Throwable e) {
                LOG.e(e);
            }
            JSONObject js4 = new JSONObject();
            try {
                js4.put("type", "word");
                js4.put("version", 0);
                array.put(js4);
            } catch (Throwable e) {
                LOG.e(e);
            }
            JSONObject js5 = new JSONObject();
            try {
                js5.put("type", "dict.utf8.xdb");
                js5.put("version", 0);
                array.put(js5);
            } catch (Throwable e) {
                LOG.e(e);
            }
            JSONObject object = new JSONObject();
            object.put(DATA_KEY + "", array);

            return object.toString();
        }catch (Throwable e){
            LOG.e(e);
            return "";
        }
    }

    /**
     * Prefixes the query with "data=" as a form field, and getBytes() with no argument encodes it
     * in the platform default charset.
     */
    public static byte[] getRequestBytes() {
        String dataStr = DictUpdater.buildVersionQuery();
        String data = "data=" + dataStr;
        byte[] dataBytes = data.getBytes();
        return dataBytes;
    }

    /**
     * For each entry the local file name is the market directory plus Util.getLegalFileName(type)
     * plus the version, so a version 3 entry ends in 3. A missing file gets a download task,
     * reusing one already registered under that path or else creating and adding one, and it is
     * started with autoStart set. An existing file instead stores its version under "FileVers" +
     * type. Because the whole loop sits in one try, an element that is not a JSON object stops all
     * later entries.
     */
    public static void startDownloads(String data) {
        try {
            if (StringUtil.isEmpty(data)) {
                return;
            }
            JSONArray array = new JSONArray(data);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                String type = object.optString("type", "");
                int version = object.optInt("version", 0);
                String downloadUrl = object.optString("downloadUrl", "");
                String showName = object.optString("showName", "");
                String fullName = PATH.getMarketDir() + Util.getLegalFileName(type) + version;
                if (!FILE.isExist(fullName)) {
                    DownloadTask task = FileDownloadManager.getInstance().getProperty(fullName);
                    if (task == null) {
                        task = new DownloadTask(16, fullName, 0, downloadUrl, "", type, "", "", "", "", version, showName, true, null);
                        FileDownloadManager.getInstance().add(task);
                    }
                    task.autoStart = true;
                    FileDownloadManager.getInstance().start(fullName);
                } else {
                    SPHelper.getInstance().setInt("FileVers" + type, version);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }


}
