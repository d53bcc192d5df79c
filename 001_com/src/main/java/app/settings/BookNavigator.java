/*
 * Opens a book from an id and a type code. Types 26 and 27 open the club player page. Other types
 * open a locally stored book through ReaderLauncher. A book not in the database is fetched by
 * requestCommand, which runs the first command returned by the server. Both network paths show a
 * toast and stop when Device.getNetType() returns -1.
 */
package app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bookload.BookLoadState;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import app.reader.ReaderLauncher;
import app.router.PageRouter;

public class BookNavigator {

    public static final int NONE_TYPE = 0;

    /**
     * 打开俱乐部广播播放页
     */
    public static void openClubPlayer(int i, int i2) {
        // Any failure while building the bundle or routing is logged, not thrown. Nothing opens
        // when there is no current Activity.
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("albumId", i);
            bundle.putInt("reqType", i2);
            Activity currActivity = APP.getCurrActivity();
            if (currActivity != null) {
                PageRouter.open(currActivity, "page://main/ClubPlayerActivity", bundle);
            }
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    public static void requestCommand(String url, final int id) {
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int type, Object obj) {
                // Type 5 carries the response text in obj, and type 0 clears the loading flag for
                // id.
                switch (type) {
                    case 5:
                        if (obj == null) return;
                        try {
                            String result = (String) obj;
                            JSONObject jsonObject = new JSONObject(result);
                            String code = jsonObject.optString("code");
                            // Only code "0" is handled. The body array is then scanned, the first
                            // item with a non-empty cmd is executed, and the listener returns, so
                            // any later commands are ignored.
                            if ("0".equals(code)) {
                                JSONArray jsonArray = jsonObject.getJSONArray("body");
                                if (jsonArray == null) return;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = (JSONObject) jsonArray.get(i);
                                    String cmd = item.getString("cmd");
                                    if (TextUtils.isEmpty(cmd)) continue;
                                    PluginRely.invokeJavascriptActionDoCommend(cmd);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure or missing key clears the loading flag, as event
                            // type 0 does.
                            BookLoadState.setLoading(id, false);
                        }
                        break;
                    case 0:
                        BookLoadState.setLoading(id, false);
                        break;
                }
            }
        });
        // The URL gets the app's common parameters, without a signature, before the GET.
        url = URL.appendURLParamNoSign(url);
        request.get2(url);
    }


    public static void openBook(int i, int i2, String url) {
        // These two types skip the local database lookup.
        if (26 == i2 || 27 == i2) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            openClubPlayer(i, i2);
            return;
        }

        BookItem queryBookID = DBAdapter.getInstance().queryBookID(i, i2);
        if (queryBookID != null) {
            // A local copy opens without any network check.
            ReaderLauncher.open(queryBookID);
        } else {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            requestCommand(url, i);
        }
    }

    public static void openBookByType(int i, int i2, String str2) {
        // With NONE_TYPE the database is asked first. When a record is found, its stored mType
        // replaces 0 before openBook runs.
        if (i2 == NONE_TYPE) {
            BookItem queryBookID = DBAdapter.getInstance().queryBookID(i, i2);
            if (queryBookID != null) {
                openBook(i, queryBookID.mType, str2);
            } else {
                openBook(i, i2, str2);
            }
        } else {
            openBook(i, i2, str2);
        }
    }
}
