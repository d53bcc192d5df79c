package com.torbedor.net.httpCache;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Where the page cache keeps its pages (the app's cache folder), and what follows each page
 * answer: the pages kept stay within the page cache's 5 MB, the oldest going first.
 */
public class HttpCacheContext {
    private static final HttpCacheContext INSTANCE = new HttpCacheContext();

    public static HttpCacheContext getInstance() {
        return INSTANCE;
    }

    public String getPageCacheBaseDir() {
        return PATH.getCacheDir();
    }

    /** A page was answered (and stored): the oldest pages go while the pages exceed the limit. */
    public synchronized void onPageResponse() {
        // Page files are named by the MD5 of their URL, as the share icons and avatar frames kept in
        // the same folder are: a page is told by the cache header it starts with.
        File[] pages = new File(getPageCacheBaseDir()).listFiles(HttpCacheContext::isPage);
        if (pages == null) {
            return;
        }
        long total = 0;
        for (File page : pages) {
            total += page.length();
        }
        Arrays.sort(pages, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < pages.length && total > PageDiskCache.MAX_CACHE_SIZE; i++) {
            total -= pages[i].length();
            pages[i].delete();
        }
    }

    private static boolean isPage(File file) {
        if (!file.getName().matches("(http_)?[0-9a-f]{32}")) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            return PageDiskCache.CacheEntry.readEntry(in) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
