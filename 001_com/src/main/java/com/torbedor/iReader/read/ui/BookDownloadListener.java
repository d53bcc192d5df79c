/*
 * Handles the server response to Activity_BookBrowser_TXT.downloadBook. Status 0 shows a
 * network-error toast and closes the activity. Status 5 with a body is parsed from
 * command.Data.DownloadInfo into a new bookId and a local epub path, and DownloadSuccessRunnable
 * is posted to the activity's handler with the command. Any parse failure is treated like a
 * network error, and other statuses are ignored.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.HttpEventListener;

class BookDownloadListener implements HttpEventListener {

    public final Activity_BookBrowser_TXT activity;
    public final String filePath;

    public BookDownloadListener(Activity_BookBrowser_TXT activityBookBrowserTXT, String str) {
        activity = activityBookBrowserTXT;
        filePath = str;
    }

    @Override
    public void onHttpEvent(HttpChannel netRequest, int statusCode, Object obj) {
        switch (statusCode) {
            case 0:
                APP.showToast(APP.getString(R.string.online_net_error_tip));
                activity.finish();
                return;
            default:
                if (statusCode == 5 && obj != null) {
                    try {
                        JSONObject command = new JSONObject((String) obj).getJSONObject("command");
                        JSONObject data = command.getJSONObject("Data");
                        JSONObject downloadInfo = data.optJSONObject("DownloadInfo");
                        // A missing DownloadInfo object makes this line throw, which lands in the
                        // catch below: toast and finish.
                        activity.bookId = downloadInfo.optInt("FileId");
                        // The local path is the book's serialized-epub directory plus the real
                        // file name derived from FileName.
                        String epubfilename = PATH.getSerializedEpubBookDir(activity.bookId) + PATH.getRealSerializedepubBookName(downloadInfo.optString("FileName"));
                        JSONObject chapterInfo = data.optJSONObject("bookCatalog");
                        if (chapterInfo != null) {
                            // Sets the flag inside the command object itself, which later travels
                            // to the protocol handler's downloadBook.
                            chapterInfo.put("notToast", true);
                        }
                        activity.getHandler().post(new DownloadSuccessRunnable(this, epubfilename, command));
                    } catch (Exception e) {
                        APP.showToast(APP.getString(R.string.online_net_error_tip));
                        activity.finish();
                    }
                    return;
                }
                return;
        }
    }
}
