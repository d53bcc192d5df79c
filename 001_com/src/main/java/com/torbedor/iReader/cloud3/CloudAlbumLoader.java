/*
 * Fetches the signed-in user's cloud album list over HTTP and hands it to a ListCallback. load()
 * registers a listener on the owned CacheHttpClient and sends a network-only GET to a URL signed
 * with the user name and a fresh timestamp. A text response goes to parseResponse, which turns the
 * "body" array into CloudAlbum objects through parseAlbums. It then reports them with the album
 * type given at construction. cancel() stops the client and drops it, so a loader is used for one
 * load.
 */
package com.torbedor.iReader.cloud3;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import app.core.HttpEventListener;
import app.core.ListCallback;
import app.core.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAlbumLoader {
    private CacheHttpClient client;
    private int albumType;
    private String tag;
    private String sortKey;
    /**
     * May be null, in which case results and failures are silently dropped; otherwise each text
     * response ends in either onSuccess or onError.
     */
    private ListCallback callback;
    private String baseUrl;

    public CloudAlbumLoader(ListCallback callback, int type, String tag, String sortKey, String url) {
        this.baseUrl = url;
        this.tag = tag;
        this.sortKey = sortKey;
        this.albumType = type;
        this.callback = callback;
        this.client = new CacheHttpClient();
    }

    /**
     * Only a non-empty response that parses reaches onSuccess. An empty string, bad JSON or a
     * missing "body" array falls through to onError.
     */
    private void parseResponse(String json) {

        try {
            if (!StringUtil.isNullOrEmpty(json)) {
                LOG.I("Cloud", json);
                JSONObject obj = new JSONObject(json);
                JSONArray albums = obj.getJSONArray("body");
                int size = albums == null ? 0 : albums.length();
                LOG.I("LOG", "size:" + size);
                ArrayList<CloudAlbum> albumList = null;
                // A present but empty "body" array leaves albumList null, so onSuccess is still
                // called, with a null list rather than an empty one.
                if (size > 0) {
                    albumList = parseAlbums(albums);
                }
                if (callback != null) {
                    callback.onSuccess(albumType, albumList, 0, 0);
                }
                return;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        if (callback != null) {
            callback.onError("云端书籍列表获取失败");
        }
    }

    /**
     * Each call takes a new timestamp, so the signed query differs per request. signParamsWithHash
     * gets the map before it is serialized, so whatever it puts there is sent too, joined onto
     * baseUrl with '&'.
     */
    private String getUrl() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("usr", Account.getInstance().getUserName());
        map.put("timestamp", "" + System.currentTimeMillis());
        AccountLoginBase.signParamsWithHash(map);
        return URL.appendURLParam(baseUrl + "&" + Util.getUrledParamStr(map, "usr"));
    }

    public void load() {
        client.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel request, int what, Object obj) {
                switch (what) {
                    // request failed
                    case 0:
                        if (callback != null) {
                            callback.onError("");
                        }
                        break;
                    // response text received
                    case 5:
                        parseResponse((String) obj);
                        break;
                    default:
                        break;
                }
            }
        });
        client.getWithCacheFlags(getUrl(), CacheHttpClient.CacheStrategy.NET_ONLY.getRequstType(), 1);
    }

    /**
     * Returns null for a null or empty array, and may return an empty list when every item is
     * skipped. An item is dropped when its id is not positive, when name, author, player and cover
     * are all empty and flagAsset is not 1, or when any step throws. For example
     * {"id":7,"flagAsset":1} passes the emptiness check but is still dropped because it has no
     * downloadTime.
     */
    public ArrayList<CloudAlbum> parseAlbums(JSONArray albums) {
        ArrayList<CloudAlbum> list = null;

        if (albums != null && albums.length() > 0) {
            list = new ArrayList<CloudAlbum>();
            // SimpleDateFormat is not thread-safe, so one instance is made per call and used only
            // by this loop; times are read in the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            int count = albums.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject item = albums.getJSONObject(i);
                    int id = item.optInt("id");

                    if (item.optInt("id") <= 0)
                        continue;

                    String name = item.optString("name");
                    String author = item.optString("author");
                    String player = item.optString("player");
                    String cover = item.optString("cover");
                    int flagAsset = item.optInt("flagAsset", -1);

                    if (TextUtils.isEmpty(name) && TextUtils.isEmpty(author) && TextUtils.isEmpty(player)
                            && TextUtils.isEmpty(cover) && flagAsset != 1)
                        continue;

                    CloudAlbum album = new CloudAlbum();
                    album.id = id;
                    album.type = item.optInt("type");
                    album.name = name;
                    album.author = author;
                    album.player = player;
                    // getString, not optString: a missing or unparsable downloadTime throws, and
                    // the catch below skips the whole item.
                    album.downloadTime = df.parse(item.getString("downloadTime")).getTime();
                    album.cover = cover;
                    album.flagDel = item.optInt("flagDel", -1);
                    album.flagAsset = item.optInt("flagAsset", -1);

                    list.add(album);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
        return list;
    }

    /**
     * Afterwards client is null, so load() must not be called again on this instance.
     */
    public void cancel() {
        if (client != null) {
            client.cancel();
            client = null;
        }
    }
}
