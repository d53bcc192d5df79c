package app.core;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the ids of the family content blacklist (resType 1 book, 2 video, 3 audio) into a
 * KeywordCache that the cloud shelf filters its lists with.
 */
public class CloudLoader {

    public interface Callback {
        void onError();

        void onSuccess(KeywordCache keywordCache);
    }

    private static final CloudLoader instance = new CloudLoader();

    private final KeywordCache cache = new KeywordCache();
    private final List<Callback> pending = new ArrayList<>();
    private boolean loaded;
    private boolean loading;

    public static CloudLoader getInstance() {
        return instance;
    }

    /** Hands the cache to callback; loads it from the server first when not loaded or forced. */
    public void load(boolean force, Callback callback) {
        synchronized (this) {
            if (loaded && !force) {
                if (callback != null) {
                    callback.onSuccess(cache);
                }
                return;
            }
            if (callback != null) {
                pending.add(callback);
            }
            if (loading) {
                return;
            }
            loading = true;
        }
        request();
    }

    public void load() {
        load(true, null);
    }

    public void refresh() {
        load(true, null);
    }

    /** First load at start-up. */
    public void startCloudLoad() {
        load(false, null);
    }

    /** Forgets the loaded ids (account change). */
    public synchronized void reset() {
        cache.clearAll();
        loaded = false;
    }

    public void resetCloud() {
        reset();
    }

    /** Drops the callbacks still waiting for a load. */
    public synchronized void releaseCloud() {
        pending.clear();
    }

    private void request() {
        Map<String, String> params = new HashMap<>();
        params.put("ku", K12Rely.getKUser());
        AccountLoginBase.signParamsWithHash(params);
        String url = URL.appendURLParam(URL.URL_FAMILY_BLACKLIST_LIST_IDS + "?" + Util.getUrledParamStr(params, "ku"));
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int what, Object data) {
                if (what == 0) {
                    finish(false);
                } else if (what == 5) {
                    finish(data instanceof String && parse((String) data));
                }
            }
        });
        client.get2(url);
    }

    private boolean parse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.optInt("code", -1) != 0) {
                return false;
            }
            JSONObject body = json.optJSONObject("body");
            JSONArray lists = body == null ? null : body.optJSONArray("lists");
            synchronized (this) {
                cache.clearAll();
                for (int i = 0; lists != null && i < lists.length(); i++) {
                    JSONObject item = lists.optJSONObject(i);
                    if (item != null) {
                        cache.addKeyword(item.optInt("resType"), item.optString("bookId"));
                    }
                }
                cache.setLastUpdateTime(System.currentTimeMillis());
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    private void finish(boolean success) {
        List<Callback> callbacks;
        synchronized (this) {
            loading = false;
            loaded = loaded || success;
            callbacks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Callback callback : callbacks) {
            if (success) {
                callback.onSuccess(cache);
            } else {
                callback.onError();
            }
        }
    }
}
