/*
 * Rewrites URLs whose host passes the URL class's host check so that their account query
 * parameters match the current user. For each URL it remembers the user key the URL was last
 * resolved under. resolveUrl passes other hosts through unchanged. For a cached or DNS-resolved
 * URL it rebuilds the query when the stored key differs from the current one; for any other URL it
 * does so only when APP's switch-user flag is set. The result is then recorded.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

public class UserUrlHelper {
    /**
     * Maps each URL to the user key it was recorded under; the key is "" when there was no
     * session.
     */
    private static Map<String, String> cachedUrls = new HashMap<>();

    private static boolean isCachedUrl(String url) {
        return !TextUtils.isEmpty(url) && cachedUrls.containsKey(url);
    }

    public static boolean needsUserRefresh(String url) {
        if (StringUtil.isEmpty(url)) return false;
        String cachedUserKey = cachedUrls.get(url);
        String newUserKey = getUserKey();
        if (StringUtil.isEmpty(cachedUserKey)) cachedUserKey = "";
        // A URL never seen counts as stored under "", so with a signed-in user it needs a refresh;
        // an empty current key never does.
        if (!TextUtils.isEmpty(newUserKey) && !cachedUserKey.equals(newUserKey)) {
            return true;
        }
        return false;
    }

    public static final String resolveUrl(String url) {
        try {
            if (StringUtil.isEmpty(url))
                return "";

            if (!URL.isIreaderHost(url))
                return url;

            if (isCachedUrl(url) || DnsManager.getInstance().isResolvedHost(url)) {
                String cachedUserKey = cachedUrls.get(url);
                if(TextUtils.isEmpty(cachedUserKey)) cachedUserKey = "";
                // Example: stored under "" while the user now has key "abc", so the query is
                // rebuilt with the new account params.
                if (!cachedUserKey.equals(getUserKey())) {
                    APP.setSwitchUser(false);
                    removeCachedUrl(url);
                    // The old entry is dropped because the rewritten string, not the original, is
                    // what gets cached and returned.
                    url = replaceUrlParams(url);
                }
            } else {
                if (APP.isSwitchUser()) {
                    APP.setSwitchUser(false);
                    removeCachedUrl(url);
                    url = replaceUrlParams(url);
                }
            }

            updateCache(url);
        } catch (Exception e){
            LOG.e(e);
        }
        return url;
    }

    public static final void removeCachedUrl(String url) {
        if (TextUtils.isEmpty(url)) return;
        if (cachedUrls != null) cachedUrls.remove(url);
    }

    /**
     * Result is path + "?" + account params + the original params that don't start with usr, rgt,
     * zysid, zyeid or p1=. Example: "h/a?usr=1&x=2" becomes "h/a?" + account params + "&x=2". With
     * no "?", the whole url is taken as the path.
     */
    public static String replaceUrlParams(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            int queryIndex = url.indexOf("?");
            int urlLength = url.length();
            sb.append(url.substring(0, queryIndex >= 0 ? queryIndex : urlLength));
            sb.append("?");
            sb.append(Account.getInstance().getUrlParam());
            // A "?" at index 0 leaves an empty path and keeps none of the original parameters.
            if (queryIndex > 0) {
                String originQuery = url.substring(queryIndex + 1, urlLength);
                String[] paramArr = originQuery.split("&");
                for (String param : paramArr) {
                    // Matching is by prefix, so a parameter such as "usrname=x" is dropped too.
                    if (!param.startsWith("usr") && !param.startsWith("rgt") && !param.startsWith("zysid") && !param.startsWith("zyeid") && !param.startsWith("p1=")) {
                        sb.append("&");
                        sb.append(param);
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the input url is returned unchanged.
            sb.setLength(0);
            sb.append(url);
        }
        return sb.toString();
    }

    private static String getUserKey() {
        return UserUrlHelper.nullToEmpty(Account.getInstance().getUserSSID());
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static final void clearCache() {
        if (cachedUrls != null)
            cachedUrls.clear();
    }

    private static void updateCache(String url) {
        if (TextUtils.isEmpty(url)) return;
        String userKey = getUserKey();
        // Without a session the entry is stored under "" even if an SSID exists.
        if (StringUtil.isEmpty(userKey) || !Account.getInstance().hasSession())
            userKey = "";
        cachedUrls.put(url, userKey);
    }
}
