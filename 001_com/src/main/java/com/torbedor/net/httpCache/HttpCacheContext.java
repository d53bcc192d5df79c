package com.torbedor.net.httpCache;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Where the page cache keeps its pages (the app's cache folder), and what follows each page
 * answer: the pages kept stay within the page cache's 5 MB, the oldest going first.
 */
public class HttpCacheContext {
    private static final HttpCacheContext INSTANCE = new HttpCacheContext();

    /** The page cache's maximum disk use, as PageDiskCache gives it. */
    private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024;

    public static HttpCacheContext getInstance() {
        return INSTANCE;
    }

    public String getPageCacheBaseDir() {
        return PATH.getCacheDir();
    }

    /** A page was answered (and stored): the oldest pages go while the pages exceed the limit. */
    public synchronized void onPageResponse() {
        // Page files are named by the MD5 of their URL (with "http_" before it when the folder
        // has no trailing slash); other files of the folder are not pages.
        File[] pages = new File(getPageCacheBaseDir()).listFiles((dir, name) -> name.matches("(http_)?[0-9a-f]{32}"));
        if (pages == null) {
            return;
        }
        long total = 0;
        for (File page : pages) {
            total += page.length();
        }
        Arrays.sort(pages, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < pages.length && total > MAX_CACHE_SIZE; i++) {
            total -= pages[i].length();
            pages[i].delete();
        }
    }
}
