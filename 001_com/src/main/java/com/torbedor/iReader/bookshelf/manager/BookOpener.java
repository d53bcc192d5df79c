/*
 * Opens a book by id and type. Types 26 and 27 open the club player page. Other types open the
 * local database record through BookLauncher, or, when the database has no record, request the
 * club URL and pass the first "cmd" in its reply to PluginRely's JavaScript command handler.
 * Without a network connection, both the player path and the server path show an error toast.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.protocol.BookDownloadProtocol;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.PageRouter;

public class BookOpener {
    /**
     * Same value as the literal 0 that open checks before looking up the stored type.
     */
    public final static int TYPE_DEFAULT = 0;

    /**
     * With type 0, a stored record's mType replaces the type. For example, book 100 stored with
     * mType 26 goes to the player. If there is no record, 0 is kept and the book falls through to
     * the database or server path.
     */
    public static void open(int bookId, int type, String clubUrl){
        if (0 == type) {
            BookItem item = DBAdapter.getInstance().queryBookID(bookId, type);
            if (item != null) {
                openItem(bookId, item.mType, clubUrl);
            } else {
                openItem(bookId, type, clubUrl);
            }
        } else {
            openItem(bookId, type, clubUrl);
        }
    }

    private static void openItem(int bookId, int type, String clubUrl){
        // A net type of -1 shows tip_net_error instead of opening the player.
        if(26 == type  || 27 == type){
            if(Device.getNetType() == -1){
                APP.showToast(R.string.tip_net_error);
            } else {
                openClubPlayer(bookId, type);
            }
        }else{
            // The lookup repeats with the type that has now been resolved; a record found here
            // goes straight to BookLauncher.
            BookItem item = DBAdapter.getInstance().queryBookID(bookId, type);

            if (item != null) {
                BookLauncher.openBookItem(item);
            } else {
                if(Device.getNetType() == -1){
                    APP.showToast(R.string.tip_net_error);
                } else {
                    loadBookFromServer(clubUrl, bookId);
                }
            }
        }
    }

    /**
     * Event 0 reports a failed download for bookId. Event 5 carries the reply string, which must
     * have code "0" and a "body" array. A non-zero code, or no non-empty cmd, returns without
     * reporting anything, while any parse exception reports failure.
     */
    public static void loadBookFromServer(String clubUrl, final int bookId){
        HttpChannel client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener(){
            @Override public void onHttpEvent(HttpChannel task, int event, Object data) {
                switch (event) {
                    case 0:
                        BookDownloadProtocol.sendDownloadResult(bookId, false);
                        break;
                    case 5:
                        if (data == null) return;

                        try {
                            String result = (String)data;
                            JSONObject json = new JSONObject(result);
                            if (!"0".equals(json.optString("code"))) {
                                return;
                            }
                            JSONArray array = json.getJSONArray("body");
                            if (array == null) {
                                return;
                            }
                            String cmd = "";
                            // Takes the first element with a non-empty "cmd". Elements that are
                            // not JSONObjects, or that lack "cmd", throw into the catch, which
                            // reports failure.
                            for (int i = 0; i < array.length(); i++) {
                                json = (JSONObject)array.get(i);
                                cmd = json.getString("cmd");
                                if(!TextUtils.isEmpty(cmd)){
                                    break;
                                }
                            }
                            if(TextUtils.isEmpty(cmd)){
                                return;
                            }
                            PluginRely.invokeJavascriptActionDoCommend(cmd);
                        } catch (Exception e){
                            BookDownloadProtocol.sendDownloadResult(bookId, false);
                        }
                        break;
                }
            }
        });
        // The club URL passes through URL.appendURLParamNoSign and is fetched with get2 on a
        // CacheHttpClient.
        client.get2(URL.appendURLParamNoSign(clubUrl));
    }

    /**
     * The id is sent as "albumId" and the type as "reqType". When there is no current activity
     * nothing opens, and exceptions are logged rather than rethrown.
     */
    public static void openClubPlayer(int bookId, int type){
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("albumId", bookId);
            bundle.putInt("reqType", type);
            Activity activity = APP.getCurrActivity();
            if(activity != null){
                PageRouter.openUrl(activity, "page://main/ClubPlayerActivity", bundle);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
