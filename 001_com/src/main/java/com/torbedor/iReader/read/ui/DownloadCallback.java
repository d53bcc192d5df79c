/*
 * Handles HTTP events for a book download and turns the response string into a local book path
 * plus catalog data. Type 0 shows a network error toast and closes the activity. Type 5 parses the
 * JSON, sets the activity's bookId, builds the file path from the file id and name, flags the
 * catalog with notToast, and posts an ApplyThemeRunnable. Any parse error also shows the toast and
 * closes the activity.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;

public class DownloadCallback implements HttpEventListener {

    public final Activity_BookBrowser_TXT activity;
    public final String path;

    public DownloadCallback(Activity_BookBrowser_TXT activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onHttpEvent(HttpChannel event, int type, Object obj) {
        // Every other type, and type 5 with a null payload, is ignored.
        switch (type) {
            case 0:
                APP.showToast(APP.getString(R.string.online_net_error_tip));
                activity.finish();
                break;
            case 5:
                if (obj == null) {
                    break;
                }
                try {
                    // Expects {"command":{"Data":{"DownloadInfo":{...},"bookCatalog":{...}}}};
                    // getJSONObject throws when "command" or "Data" is missing, which lands in the
                    // catch below.
                    JSONObject json = new JSONObject((String) obj);
                    json = json.getJSONObject("command");
                    JSONObject data = json.getJSONObject("Data");
                    // A missing DownloadInfo gives null here, so the next line throws and is also
                    // caught below.
                    JSONObject downloadInfo = data.optJSONObject("DownloadInfo");
                    // optInt gives 0 when FileId is absent, so the directory is then built for id
                    // 0.
                    activity.bookId = downloadInfo.optInt("FileId");
                    String realName = PATH.getRealSerializedepubBookName(downloadInfo
                            .optString("FileName"));
                    String path = PATH.getSerializedEpubBookDir(activity.bookId) + realName;
                    JSONObject jsonObject = data.optJSONObject("bookCatalog");
                    if (jsonObject != null) {
                        // Changes the catalog inside json, so CatalogHandler later sees the flag
                        // through the command object passed on.
                        jsonObject.put("notToast", true);
                    }
                    // The runnable receives only the "command" object, not the whole response.
                    activity.getHandler().post(new ApplyThemeRunnable(this, path, json));
                } catch (Exception e) {
                    APP.showToast(APP.getString(R.string.online_net_error_tip));
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }
}
