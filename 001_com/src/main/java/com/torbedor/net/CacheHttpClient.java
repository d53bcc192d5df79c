/*
 * Extends HttpChannel with a response cache. The cache key is the URL with some parameters
 * stripped, plus a version and an optional post body. Each request method first calls tryLoadCache
 * and then goes to the network according to the FLAG_* bits, and each network entry point rewrites
 * the host through DnsManager first. Responses reach the caller through HttpEventDispatcher. It
 * turns byte bodies into text when textResponse is set, forwards the event, and then saves bodies
 * to the cache or closes the store. requestFlags, cacheKey and cacheStore are overwritten by every
 * request, so the dispatcher always works with the latest request's values.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;

import java.io.UnsupportedEncodingException;

import app.core.CacheChecker;
import app.core.CacheFile;
import app.core.HttpEventListener;
import app.core.LogHandler;
import app.core.NetworkTypeProvider;
import app.core.ProtoCacheStore;
import app.core.UrlSchemeUpgrader;

/**
 * 带缓存的网络请求
 */
public class CacheHttpClient extends HttpChannel {
    public enum CacheStrategy {
        CACHE_THEN_NET,
        CACHE_ELSE_NET,
        CACHE_ONLE,
        NET_ONLY;

        /**
         * Maps to FLAG_* sums: CACHE_ONLE 1 = read only; NET_ONLY 10 = write + net always;
         * CACHE_ELSE_NET 13 = read + net if miss + write; any other value, CACHE_THEN_NET, 11 =
         * read + net always + write.
         */
        public int getRequstType() {
            switch (this) {
                case CACHE_ONLE:
                    return 1;
                case NET_ONLY:
                    return 10;
                case CACHE_ELSE_NET:
                    return 13;
                default:
                    return 11;
            }
        }
    }

    /**
     * Bits OR'ed together into the requestType the request methods take.
     */
    public static final int FLAG_READ_CACHE = 1;
    public static final int FLAG_NET_ALWAYS = 1 << 1;
    public static final int FLAG_NET_IF_MISS = 1 << 2;
    public static final int FLAG_WRITE_CACHE = 1 << 3;
    private int requestFlags = 0;
    /**
     * Set in tryLoadCache to buildCacheUrl(url) + version + post. The dispatcher uses it to create
     * a store when saving with none open.
     */
    private String cacheKey = "";
    /**
     * Null after tryLoadCache unless the read flag was set; the dispatcher creates it lazily when
     * writing.
     */
    private CacheFile cacheStore;
    /**
     * Can reject a loaded body; when null, any non-empty cached body counts as loaded.
     */
    private CacheChecker cacheChecker;
    private HttpEventDispatcher eventDispatcher = new HttpEventDispatcher();
    private boolean rawUrlMode = false;
    /**
     * Stays set across requests until getBytesWithCache clears it.
     */
    private boolean textResponse = false;

    @Override
    public LogHandler getLogHandler() {
        // A new handler is made on each call; it only forwards to LOG.
        return new LogHandler() {
            @Override
            public void info(String tag, String message) {
                LOG.I(tag, message);
            }

            @Override
            public void error(String tag, String message) {
                LOG.E(tag, message);
            }
        };
    }

    @Override
    public void setOnHttpEventListener(HttpEventListener listener) {
        // The caller's listener becomes the delegate and the dispatcher is registered with
        // HttpChannel, so every event passes through the cache logic first.
        eventDispatcher.setOriginalHttpEvent(listener);
        super.setOnHttpEventListener(eventDispatcher);
    }

    @Override
    public NetworkTypeProvider getNetWorkHandler() {
        return new NetworkTypeProvider() {
            @Override
            public int getNetWorkType() {
                return Device.getNetType();
            }
        };
    }

    public void setOnHttpCacheAvailableListener(CacheChecker checker) {
        this.cacheChecker = checker;
    }

    /** The cache flags (FLAG_*) of the next request, as getWithCache takes them. */
    public void setRequestType(int requestType) {
        this.requestFlags = requestType;
    }

    /** A body received as bytes is handed on as the text the cache keeps (event 5), as string requests read it. */
    public void enableCache() {
        this.textResponse = true;
    }

    /** Readies the client for a request read as text: as enableCache, until getBytesWithCache asks for the bytes. */
    public void prepare() {
        enableCache();
    }

    public void setRawUrlMode(boolean flag) {
        this.rawUrlMode = flag;
    }

    @Override
    public String resolveUrl(String url) {
        // With rawUrlMode the URL is returned unchanged; otherwise it goes through
        // UrlSchemeUpgrader.upgradeToHttps.
        if (rawUrlMode) {
            return url;
        } else {
            return UrlSchemeUpgrader.upgradeToHttps(url);
        }
    }

    /**
     * Example with requestType 13: a usable cached body means no network call, and a miss calls
     * getIdentity. With 11 the network is always hit, and with 1 it never is.
     */
    public void getWithCache(String url, final int requestType, int version) {
        this.requestFlags = requestType;
        boolean cacheLoaded = tryLoadCache(url, requestType, version, "");
        if ((requestType & FLAG_NET_ALWAYS) == FLAG_NET_ALWAYS
                || ((requestType & FLAG_NET_IF_MISS) == FLAG_NET_IF_MISS && !cacheLoaded)) {
            getIdentity(url);
        }
    }

    /** As getWithCache, the body handed on as its bytes (event 6). */
    public void getBytesWithCache(String url, final int requestType, int version) {
        this.textResponse = false;
        getWithCache(url, requestType, version);
    }

    /** As getBytesWithCache. */
    public void getUrlBytes(String url, final int requestType, int version) {
        getBytesWithCache(url, requestType, version);
    }

    /** As getWithCacheFlags: the body handed on as text (event 5). */
    public void getUrlString(String url, final int requestType, int version) {
        getWithCacheFlags(url, requestType, version);
    }

    /**
     * Same decision as getWithCache, but the network call is get2 and the flags are read back from
     * the field just set.
     */
    public void getWithCacheFlags(String url, final int requestType, int version) {
        this.requestFlags = requestType;
        boolean cacheLoaded = tryLoadCache(url, requestType, version, "");
        if ((requestFlags & FLAG_NET_ALWAYS) == FLAG_NET_ALWAYS
                || ((requestFlags & FLAG_NET_IF_MISS) == FLAG_NET_IF_MISS && !cacheLoaded)) {
            get2(url);
        }
    }

    /**
     * The cache key uses the post body with some parameters removed, while the full body is sent.
     * A null body sends null bytes and, through string concatenation, puts "null" into the key.
     */
    public void postWithCache(String url, String postContent, final int requestType, int version) throws UnsupportedEncodingException {
        this.requestFlags = requestType;
        boolean cacheLoaded = tryLoadCache(url, requestType, version, removeSensitiveParams(postContent));
        if ((requestType & FLAG_NET_ALWAYS) == FLAG_NET_ALWAYS
                || ((requestType & FLAG_NET_IF_MISS) == FLAG_NET_IF_MISS && !cacheLoaded)) {
            postBytes(url, postContent != null ? postContent.getBytes("UTF-8") : null);
        }
    }

    public String buildCacheUrl(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            int start = url.indexOf("?");
            int end = url.length();
            String domain = url.substring(0, start);
            sb.append(domain);
            sb.append("?");

            if (start > 0) {
                String param = url.substring(start + 1, end);
                String[] prs = param.split("&");
                for (String pp : prs) {
                    // The left-out prefixes are hidden (empty here): every parameter starts with "", so none is kept.
                    if (!pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("zysid") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("timestamp=") &&
                            !pp.startsWith("sign=") &&
                            !pp.startsWith("zysign=") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("") &&
                            !pp.startsWith("")) {
                        sb.append(pp);
                        sb.append("&");
                    }
                }
            }

            sb.append(Account.getInstance().getUrlParam());

        } catch (Throwable throwable) {
            // On any error the key falls back to the unchanged URL, without the account parameter.
            sb.setLength(0);
            sb.append(url);
        }
        return sb.toString();
    }

    /**
     * Null or empty input is returned as is. Otherwise each kept parameter is followed by '&'. If
     * an error occurs, param is not reassigned, so the original is returned.
     */
    public String removeSensitiveParams(String param) {
        if (!TextUtils.isEmpty(param)) {
            try {
                String[] params = param.split("&");
                int len = params.length;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    String p = params[i];
                    if (!p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("zysid") &&
                            !p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("timestamp=") &&
                            !p.startsWith("sign=") &&
                            !p.startsWith("zysign=") &&
                            !p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("") &&
                            !p.startsWith("")) {
                        sb.append(p).append("&");
                    }
                }
                param = sb.toString();
            } catch (Throwable ignor) {
            }
        }
        return param;
    }

    @Override
    public void head(String url) {
        // This and the overrides below pass the URL through DnsManager's host replacement before
        // handing it to HttpChannel.
        super.head(DnsManager.getInstance().replaceHostWithResolvedIp(url));
    }

    @Override
    public void get2(String url) {
        super.get2(DnsManager.getInstance().replaceHostWithResolvedIp(url));
    }

    @Override
    public void getIdentity(String url) {
        super.getIdentity(DnsManager.getInstance().replaceHostWithResolvedIp(url));
    }

    @Override
    public void postBytes(String url, byte[] bytes) {
        super.postBytes(DnsManager.getInstance().replaceHostWithResolvedIp(url), bytes);
    }

    public void post(String url, byte[] bytes) {
        // Plain alias, so it also gets the DNS rewrite.
        postBytes(url, bytes);
    }

    @Override
    public void postBytesSync(String url, byte[] bytes) {
        super.postBytesSync(DnsManager.getInstance().replaceHostWithResolvedIp(url), bytes);
    }

    @Override
    public void postBytesIdentity(String url, byte[] bytes) {
        super.postBytesIdentity(DnsManager.getInstance().replaceHostWithResolvedIp(url), bytes);
    }

    @Override
    public void postBytesDownload(String url, byte[] bytes, String fileName) {
        super.postBytesDownload(DnsManager.getInstance().replaceHostWithResolvedIp(url), bytes, fileName);
    }

    public long getCacheTime() {
        // Returns 0 when the latest request had no read flag and nothing has been saved since.
        if (cacheStore != null) {
            return cacheStore.getLastModifyTime();
        } else {
            return 0;
        }
    }

    /**
     * Does nothing unless the read or write flag is set. The store is reset to null each time, so
     * an earlier request's store is never saved into. With only the write flag, no store is opened
     * here; the dispatcher creates one when the body arrives. Returns true only for a non-empty
     * cached body that the checker, if any, accepts.
     */
    private boolean tryLoadCache(final String url, final int requestType, int version, String post) {
        boolean cacheLoaded = false;
        if (((requestType & FLAG_READ_CACHE) == FLAG_READ_CACHE) || ((requestType & FLAG_WRITE_CACHE) == FLAG_WRITE_CACHE)) {
            String _url = buildCacheUrl(url);
            cacheKey = _url + version + post;
            cacheStore = null;
            if ((requestType & FLAG_READ_CACHE) == FLAG_READ_CACHE) {
                cacheStore = new ProtoCacheStore(cacheKey);
                String cachedResponse = cacheStore.load();
                if (!TextUtils.isEmpty(cachedResponse)) {
                    if (cacheChecker == null || cacheChecker.isCacheAvailable(cachedResponse)) {
                        cacheLoaded = true;
                    }
                    if (!cacheLoaded) {
                        cacheStore.isOpen();
                    }
                }
            }
        }
        return cacheLoaded;
    }

    public class HttpEventDispatcher implements HttpEventListener {
        public HttpEventListener delegate;

        @Override
        public void onHttpEvent(HttpChannel task, int event, Object data) {
            // Byte bodies are gunzipped, or used raw when unGZip returns null, then decoded as
            // UTF-8 and forwarded as event 5.
            if (textResponse && event == 6 && data instanceof byte[]) {
                byte[] unGZip = Zip.unGZip((byte[]) data);
                try {
                    data = new String(unGZip == null ? (byte[]) data : unGZip, "UTF-8");
                    event = 5;
                } catch (UnsupportedEncodingException e) {
                    LOG.e(e);
                }
            }
            // Without a delegate nothing is forwarded and nothing is cached.
            if (delegate != null) {
                // Runs before the cache step and outside its try, so an exception from the
                // delegate skips the save.
                delegate.onHttpEvent(task, event, data);

                try {
                    switch (event) {
                        case 5:
                        case 6:
                            // The save follows the write flag of the latest request.
                            if ((getRequestFlags(CacheHttpClient.this) & FLAG_WRITE_CACHE) == FLAG_WRITE_CACHE) {
                                if (getCacheStore(CacheHttpClient.this) == null) {
                                    CacheFile cacheFile = new ProtoCacheStore(getCacheKey(CacheHttpClient.this));
                                    setCacheStore(CacheHttpClient.this, cacheFile);
                                }
                                if (data instanceof String) {
                                    getCacheStore(CacheHttpClient.this).save((String) data);
                                } else if (data instanceof byte[]) {
                                    // Bodies forwarded as bytes are still stored as text. data is
                                    // replaced only after the delegate has received the bytes.
                                    byte[] unGZip = Zip.unGZip((byte[]) data);
                                    byte[] realData = unGZip == null ? (byte[]) data : unGZip;
                                    try {
                                        data = new String(realData, "UTF-8");
                                        getCacheStore(CacheHttpClient.this).save((String) data);
                                    } catch (Throwable e) {
                                        LOG.e(e);
                                    }
                                }
                            }
                            break;
                        case 0:
                            // On event 0 any open store is closed.
                            if (getCacheStore(CacheHttpClient.this) != null) {
                                getCacheStore(CacheHttpClient.this).close();
                            }
                            break;
                    }
                } catch (Throwable throwable) {
                    LOG.e(throwable);
                }
            }
        }

        public void setOriginalHttpEvent(HttpEventListener listener) {
            delegate = listener;
        }
    }


    /**
     * These static accessors give the inner dispatcher access to the outer instance's private
     * state.
     */
    public static int getRequestFlags(CacheHttpClient _this) {
        return _this.requestFlags;
    }

    public static CacheFile getCacheStore(CacheHttpClient _this) {
        return _this.cacheStore;
    }

    public static CacheFile setCacheStore(CacheHttpClient _this, CacheFile cacheStore) {
        _this.cacheStore = cacheStore;
        return cacheStore;
    }

    public static String getCacheKey(CacheHttpClient _this) {
        return _this.cacheKey;
    }
}
