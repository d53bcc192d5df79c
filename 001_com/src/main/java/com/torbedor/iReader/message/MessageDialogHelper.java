package com.torbedor.iReader.message;

import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.PageRouter;
import app.core.StringUtil;

public class MessageDialogHelper {
    public static final String KEY_DIALOG_CONTENT = "JSON_KEY_DIALOG_CONTENT";
    public static final String KEY_DIALOG_URL = "JSON_KEY_DIALOG_URL";

    /**
     * Both values are required. If either is empty, nothing is written and any earlier saved info
     * is kept.
     */
    public static void saveDialogInfo(String content, String url) {
        if (StringUtil.isEmpty(content) || StringUtil.isEmpty(url)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_DIALOG_CONTENT, content);
            json.put(KEY_DIALOG_URL, url);
            // The JSON is written to a "_tmp" file first and then renamed onto the real path, so
            // the real path is never written in place.
            String temp = getPathDialogInfo() + "_tmp";
            FILE.writeFile(json.toString().getBytes(), temp);
            FILE.rename(temp, getPathDialogInfo());
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * The dialog shows at most once while the marker file exists, because canShowDialog then
     * always returns false.
     */
    public static void showDialogIfNeeded(String currentPageTag) {
        if (!canShowDialog(currentPageTag)) {
            return;
        }
        JSONObject json = getDialogInfo();
        if (json == null) {
            return;
        }
        final String content = json.optString(KEY_DIALOG_CONTENT);
        final String url = json.optString(KEY_DIALOG_URL);
        // optString returns "" for a missing key, so saved info that lacks either field shows
        // nothing.
        if ("".equals(content) || "".equals(url)) {
            return;
        }
        APP.showDialog_custom(APP.getString(R.string.breakpay_dialog_title),
                content, R.array.break_pay, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object value) {
                        // Only event type 11 opens the saved url. Every other event is ignored
                        // here.
                        if (type == 11) {
                            if (APP.getCurrActivity() == null) {
                                return;
                            }
                            PageRouter.openUrl(APP.getCurrActivity(), url, null);
                        }
                    }
                }, false, null);
        // The marker is written as soon as the dialog is requested, not when the user acts on it.
        markNotificationShown();
    }

    public static boolean isNotificationShown() {
        return FILE.isExist(getPathShowNotification());
    }

    private static JSONObject getDialogInfo() {
        String line = FILE.read(getPathDialogInfo());
        if (!StringUtil.isEmpty(line)) {
            try {
                return new JSONObject(line);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return null;
    }

    private static String getDir() {
        // Context.getDir creates the private "push" directory if needed. The trailing separator
        // lets file names be appended directly.
        File dir = APP.getAppContext().getDir("push", Context.MODE_PRIVATE);
        return dir.getAbsolutePath() + File.separator;
    }

    private static String getPathDialogInfo() {
        return getDir() + "push_breakpay_dialog_info";
    }

    private static String getPathShowNotification() {
        return getDir() + "push_breakpay_show_notification";
    }

    public static boolean canShowDialog(String currentPageTag) {
        if (isNotificationShown()) {
            return false;
        }
        // Only the bookshelf and bookstore pages qualify. The bookstore is matched by a literal
        // class name, so renaming that class stops the match.
        return currentPageTag != null
                && (BookShelfFragment.class.getSimpleName().equals(currentPageTag) || "BookStoreFragment"
                .equals(currentPageTag));
    }

    public static void markNotificationShown() {
        if (isNotificationShown()) {
            return;
        }
        // A failed createNewFile is only logged, so the dialog can be shown again later.
        File file = new File(getPathShowNotification());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }
}
