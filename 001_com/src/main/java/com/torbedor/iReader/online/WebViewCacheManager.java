/*
 * Keeps a local cache of web resources for a WebView and serves cached .css and .js files back to
 * it. fetchConfig requests a JSON config, sends the stored ETag and Last-Modified as conditional
 * headers, and saves any new values from the response headers. A successful body is parsed by
 * applyConfig into up to three domains, one zip bundle and up to fifteen resources, and then
 * refreshCache runs. The refresh deletes cache files the config does not list and downloads the
 * missing ones, either one by one or as the zip bundle when their total size reaches the bundle's.
 * Each download tries the domains in order until one gives a file of the expected size.
 */
package com.torbedor.iReader.online;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.HttpEventListener;

/**
 * WebView本地缓存管理器
 */
public class WebViewCacheManager {

    /** 缓存的http头信息 */
    private static final String CACHE_INFO_KEY = "webview_cache_http";

    /**
     * The stored cache info is "etag;lastModified" joined by this separator.
     */
    private static final String SEPARATOR = ";";

    /**
     * Response headers are looked up under these lower-case names, so the header map delivered
     * with event 10 must use lower-case keys for changes to be seen.
     */
    private static final String ETAG_HEADER = "etag";
    private static final String LAST_MODIFIED_HEADER = "last-modified";

    private static final String IF_NONE_MATCH_HEADER = "If-None-Match";
    private static final String IF_MODIFIED_SINCE_HEADER = "If-Modified-Since";

    // 临时文件后缀
    private static final String TEMP_SUFFIX = ".tmp";
    /** 最多缓存域名数 */
    private static final int MAX_DOMAINS = 3;
    /** 最多缓存资源个数 */
    private static final int MAX_SOURCES = 15;

    /**
     * A domain's list index is its retry order in downloadSource, where index 0 is tried first.
     */
    private List<String> domains; // 缓存的域名列表
    private List<ResourceInfo> resourceList; // 需缓存资源的列表
    /**
     * Keyed by file name. True means the listed file still has to be downloaded, and false means
     * cleanAndDownload found it already in the cache dir. Duplicate names in the config share one
     * entry.
     */
    private HashMap<String, Boolean> fileExistMap; // 资源文件名及是否需要下载
    private ResourceInfo zipResource; // zip包下载信息

    public WebViewCacheManager() {
        this.createCacheDir();
        // Creating the collections here lets applyConfig and cleanAndDownload use them without
        // null checks.
        this.initCollections();
    }

    /**
     * 获取缓存文件路径
     * 
     * @param fileName 文件名称
     * 
     * @return 缓存文件路径
     */
    public static String getCachePath(String fileName) {
        // The name is appended with no separator added, so the result relies on the cache dir path
        // ending in one.
        return PATH.getWebViewCacheDir() + fileName;
    }

    /** 创建缓存文件夹 */
    public void createCacheDir() {
        FILE.createDir(PATH.getWebViewCacheDir());
    }

    /** 初始化列表 */
    public void initCollections() {
        // Only missing collections are created, so calling this again keeps existing contents.
        if (domains == null) {
            domains = new ArrayList<String>();
        }

        if (resourceList == null) {
            resourceList = new ArrayList<ResourceInfo>();
        }

        if (fileExistMap == null) {
            fileExistMap = new HashMap<String, Boolean>();
        }
    }

    /** 获取配置 */
    public void fetchConfig() {
        CacheHttpClient httpClient = new CacheHttpClient();

        String httpCache = getCacheInfo();
        // These stay empty when nothing valid is stored. The header listener compares new values
        // against them.
        final String[] cacheHeaders = new String[] { "", "" };
        if (!TextUtils.isEmpty(httpCache)) {
            // String.split drops trailing empty strings. A stored "abc;" therefore gives one
            // element and no conditional headers are sent, while ";Mon" gives two with an empty
            // ETag.
            String[] httpCacheArray = httpCache.split(SEPARATOR);
            if (httpCacheArray != null && httpCacheArray.length == 2) {
                cacheHeaders[0] = httpCacheArray[0];
                cacheHeaders[1] = httpCacheArray[1];
                httpClient.addRequestHeader(IF_NONE_MATCH_HEADER, cacheHeaders[0]);
                httpClient.addRequestHeader(IF_MODIFIED_SINCE_HEADER, cacheHeaders[1]);
            }
        }

        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel r, int event, Object param) {
                switch (event) {
                    // The config must be applied before refreshCache, because the refresh reads
                    // the lists applyConfig fills.
                    case 5:
                        // 请求成功
                        applyConfig((String) param);
                        refreshCache();
                        break;
                    case 10:
                        // 收到响应头
                        if (param != null) {
                            LinkedHashMap<String, String> headers = (LinkedHashMap<String, String>) param;
                            String etag = cacheHeaders[0];
                            String modified = cacheHeaders[1];
                            boolean isChanged = false;
                            // Each header replaces the stored value only when it is present and
                            // different. For example, stored "a;t1" with response etag "b" and
                            // last-modified "t1" saves "b;t1". A header the server omits keeps its
                            // stored value.
                            if (headers != null && headers.containsKey(ETAG_HEADER)
                                    && !headers.get(ETAG_HEADER).equals(etag)) {
                                etag = headers.get(ETAG_HEADER);
                                isChanged = true;
                            }

                            if (headers != null && headers.containsKey(LAST_MODIFIED_HEADER)
                                    && !headers.get(LAST_MODIFIED_HEADER).equals(modified)) {
                                modified = headers.get(LAST_MODIFIED_HEADER);
                                isChanged = true;
                            }
                            if (isChanged) {
                                saveCacheInfo(etag, modified);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        httpClient.get2(com.torbedor.iReader.app.URL.URL_WEBVIEW_CACHE);
    }

    /**
     * 从URL中获取文件名
     * 
     * @param url 资源URL
     * 
     * @return 文件名
     */
    private static String fileNameFromUrl(String url) {
        String res = "";
        if (!TextUtils.isEmpty(url)) {
            try {
                res = new URL(url).getPath().substring(1).replace("/", "_");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /** 取缓存cacheHttp */
    private static String getCacheInfo() {
        return SPHelperTemp.getInstance().getString(CACHE_INFO_KEY, "");
    }

    /**
     * 保存缓存http
     * 
     * @param etag etag头
     * @param lastModified last-modified头
     */
    private static void writeCacheInfo(String etag, String lastModified) {
        // Both values go into one entry so fetchConfig can split them back into the two
        // conditional headers.
        String cacheInfo = etag + SEPARATOR + lastModified;
        if (!TextUtils.isEmpty(cacheInfo)) {
            SPHelperTemp.getInstance().setString(CACHE_INFO_KEY, cacheInfo);
        }
    }

    /**
     * 保存缓存Header信息
     * 
     * @param etag 用户生成上次请求内容的标志符
     * @param lastModified 上次修改时间
     */
    public static void saveCacheInfo(String etag, String lastModified) {
        writeCacheInfo(etag, lastModified);
    }

    /**
     * 应用配置
     * 
     * @param json 配置json
     */
    private void applyConfig(String json) {
        // State is reset first. An empty body, or a parse error before any list is filled, leaves
        // everything empty and the zip null, and cleanAndDownload then does nothing. An error
        // midway keeps whatever was parsed before it.
        domains.clear();
        resourceList.clear();
        fileExistMap.clear();
        zipResource = null;
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject joRoot = new JSONObject(json);
            JSONArray domainArray = joRoot.optJSONArray("domain");
            if (domainArray != null && domainArray.length() > 0) {
                int arrayLen = domainArray.length();
                for (int i = 0; i < arrayLen; i++) {
                    if (!TextUtils.isEmpty(domainArray.optString(i))) {
                        domains.add(domainArray.optString(i));
                    }
                    // The cap is checked after each index, so empty entries do not count toward
                    // the three domains.
                    if (domains.size() == MAX_DOMAINS) {
                        break;
                    }
                }
            }

            JSONObject jo = joRoot.optJSONObject("zip");
            if (jo != null) {
                zipResource = new ResourceInfo();
                // optString and optInt return "" and 0 for missing keys, and a zero size makes
                // downloadSource skip the entry.
                zipResource.url = jo.optString("url");
                zipResource.size = jo.optInt("size");
                zipResource.fileName = jo.optString("fileName");
            }

            JSONArray sourceArray = joRoot.optJSONArray("source");
            if (sourceArray != null && sourceArray.length() > 0) {
                int sourceLen = sourceArray.length();
                for (int j = 0; j < sourceLen; j++) {
                    jo = sourceArray.optJSONObject(j);
                    if (jo != null) {
                        ResourceInfo resourceInfo = new ResourceInfo();
                        resourceInfo.url = jo.optString("url");
                        resourceInfo.size = jo.optInt("size");
                        resourceInfo.fileName = jo.optString("fileName");
                        resourceList.add(resourceInfo);
                        // Each listed file starts out marked as needing download.
                        fileExistMap.put(resourceInfo.fileName, true);
                    }

                    // Non-object entries are skipped, and only added resources count toward the
                    // cap of fifteen.
                    if (resourceList.size() == MAX_SOURCES) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拦截并替换WebView的请求
     * 
     * @param url WebView请求的URL
     * 
     * @return 缓存的响应，没有缓存时为null
     */
    public static WebResourceResponse getCachedResponse(String url) {
        // Only URLs ending exactly in ".css" or ".js" are looked up, so a query string after the
        // extension means no cached response. A null return means nothing cached.
        if (url.endsWith(".css") || url.endsWith(".js")) {
            String name = fileNameFromUrl(url);
            String path = getCachePath(name);
            if (FILE.isExist(path)) {
                try {
                    String mime = "text/javascript";
                    if (url.endsWith(".css")) {
                        mime = "text/css";
                    }
                    // The file stream is handed to the response. If opening it fails, the method
                    // falls through to null.
                    return new WebResourceResponse(mime, "utf-8", new FileInputStream(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 分发下载
     * 
     * @param resourceInfo 要下载的资源
     * @param order 使用的域名序号
     */
    private void downloadSource(final ResourceInfo resourceInfo, final int order) {
        // The recursion ends once order passes the last domain. Entries with no positive size, URL
        // or file name, or whose name resolves outside the cache dir, are never downloaded.
        if (order >= domains.size() || resourceInfo == null || resourceInfo.size <= 0
                || TextUtils.isEmpty(resourceInfo.url) || TextUtils.isEmpty(resourceInfo.fileName)
                || !isInCacheDir(resourceInfo.fileName)) {
            return;
        }
        CacheHttpClient httpClient = new CacheHttpClient();
        // A leftover temp file is not a listed name, so the next cleanAndDownload deletes it.
        final String tempPath = getCachePath(resourceInfo.fileName) + TEMP_SUFFIX;
        HttpEventListener httpListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel r, int event, Object param) {
                switch (event) {
                    case 0:
                        // 下载失败，换下一个域名
                        downloadSource(resourceInfo, order + 1);
                        break;
                    case 7:
                        // 下载完成
                        if (isTempFileValid(tempPath, resourceInfo.size)) {
                            String path = getCachePath(resourceInfo.fileName);
                            FILE.rename(tempPath, path);
                            // The bundle is unpacked into the cache dir and deleted only if
                            // unpacking succeeds. A .zip left behind is not listed, so the next
                            // refresh deletes it.
                            if (resourceInfo.fileName.endsWith(".zip")) {
                                boolean isUnzip = new Zip().unzip(path, PATH.getWebViewCacheDir(), true);
                                if (isUnzip) {
                                    FILE.delete(path);
                                }
                            }
                        } else {
                            FILE.delete(tempPath);
                            downloadSource(resourceInfo, order + 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        httpClient.setOnHttpEventListener(httpListener);
        // The resource URL is appended directly to the domain string.
        httpClient.download(domains.get(order) + resourceInfo.url, tempPath);
    }

    /**
     * 对比文件与headers中文件大小信息，判定是否下载成功
     * 
     * @param fileName 临时文件路径
     * @param fileSize headers中文件大小
     * 
     * @return true为临时文件下载成功
     */
    private boolean isTempFileValid(String fileName, int fileSize) {
        return FILE.isExist(fileName) && FILE.getSize(fileName) == fileSize;
    }

    /**
     * 判断文件名对应的缓存路径是否位于缓存文件夹内
     * 
     * @param fileName 文件名称
     * 
     * @return true为位于缓存文件夹内
     */
    private static boolean isInCacheDir(String fileName) {
        try {
            // Both paths are made canonical, so ".." segments and links are resolved before
            // comparing. For example, a file name of "../x" resolves outside the cache dir and is
            // rejected. Adding the separator to the base stops a sibling such as "/d/cache2/x"
            // from matching a base of "/d/cache".
            String base = new File(PATH.getWebViewCacheDir()).getCanonicalPath();
            String target = new File(getCachePath(fileName)).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the cache dir.
            return false;
        }
    }

    /** 下载清理 */
    public void refreshCache() {
        cleanAndDownload();
    }

    /** 清理缓存，下载资源 */
    private void cleanAndDownload() {
        // Nothing is cleaned or downloaded unless there is at least one domain, one resource and
        // the zip entry.
        if (domains.size() <= 0 || resourceList.size() <= 0 || zipResource == null) {
            return;
        }
        File dir = new File(PATH.getWebViewCacheDir());
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // The filter accepts every name, so all entries in the dir are checked, directories
        // included.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return true;
            }
        });
        if (files != null) {
            for (File f : files) {
                String fileName = f.getName();
                // Listed files already present are marked as not needing download. Every other
                // entry is deleted, including temp files and unpacked files the config no longer
                // lists.
                if (fileExistMap.containsKey(fileName)) {
                    fileExistMap.put(fileName, false);
                } else {
                    f.delete();
                }
            }
        }

        List<ResourceInfo> downloadList = new ArrayList<ResourceInfo>();
        int totalSize = 0;
        boolean isZip = false;
        for (ResourceInfo r : resourceList) {
            if (!fileExistMap.containsKey(r.fileName) || !fileExistMap.get(r.fileName)) {
                continue;
            }
            totalSize += r.size;
            // For example, with a zip size of 100 and missing files of 40, 30 and 50, the running
            // totals are 40 and 70, both added, then 120, which reaches 100. The list is dropped
            // and only the zip is fetched.
            if (totalSize >= zipResource.size) {
                isZip = true;
                break;
            }
            downloadList.add(r);
        }

        // 如果需要下载的文件总大小比整包资源大 直接下载整包资源
        if (isZip) {
            downloadSource(zipResource, 0);
        } else {
            // 如果需要下载的文件总大小比整包资源小 只下载差异部分
            for (ResourceInfo ri : downloadList) {
                // Each missing file starts at domain 0, and each download retries through the
                // domains on its own.
                downloadSource(ri, 0);
            }
        }
    }

    /** 资源信息类 */
    public class ResourceInfo {
        /** 资源url */
        public String url;
        /** 文件大小 */
        public int size;
        /** 文件名 */
        public String fileName;
        /** 文件标签 */
        public String label;

    }
}
