/*
 * One page request. It builds its cache file path from the MD5 of the URL and, when the disk entry
 * can't be used, fetches the URL with CacheHttpClient through startNetwork. A network response is
 * written to a temporary ".ip" file through the dispatcher's PageDiskCache and renamed onto the
 * cache path, then decoded and passed to the page listener with Source.Net. setDiskBaseCache must
 * run before a response arrives while the disk cache is on, because processResponse saves through
 * that cache.
 */
package com.torbedor.net.httpCache;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.CacheHttpClient;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import app.core.HttpEventListener;

class PageTask implements Comparable<PageTask> {
    private static final String FILE_PREFIX = "http_";
    public String url;

    public ResultType responseType;

    private PageDiskCache diskCache;

    /**
     * Boxed and set by setSequence. compareTo unboxes it, so a task must have a sequence before it
     * is queued.
     */
    private Integer sequenceNumber;

    /**
     * Set by startNetwork and cleared by cancel. The HTTP callback reads the response headers from
     * it.
     */
    private CacheHttpClient connection;
    private boolean cancelled;

    public boolean useDiskCache;

    public boolean acceptStale;

    private PageEventListener pageListener;

    private UIPageHttpEventListener uiListener;

    public String cacheFilePath;

    /**
     * Temporary file that the response is written to before commitCacheFile renames it onto
     * cacheFilePath.
     */
    private String ipPath;


    /**
     * Defaults to using the disk cache with acceptStale on, and creates the base directory when it
     * is missing. A base ending in "/" gets the hex name directly; otherwise "http_" is added
     * after the separator, e.g. "/c" gives "/c/http_<32 hex chars>".
     */
    public PageTask(String url, String baseCacheDir, ResultType responseType) {
        this.responseType = responseType;
        this.url = url;
        this.useDiskCache = true;
        this.acceptStale = true;


        String fileName = hashKey(this.url);
        File file = new File(baseCacheDir);
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdir();
        }

        if (baseCacheDir.endsWith("/")) {
            cacheFilePath = baseCacheDir + fileName;
        }
        else {
            cacheFilePath = baseCacheDir + File.separator + FILE_PREFIX + fileName;
        }

        ipPath = cacheFilePath + ".ip";
    }

    /**
     * MD5 of the URL's bytes in the platform default charset, written as lowercase hex. A null URL
     * or a missing MD5 provider gives "".
     */
    private String hashKey(String url) {
        if (null == url) {
            return "";
        }

        try {
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(url.getBytes());
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Each byte gives two lowercase hex digits. Formatter treats a negative Byte as unsigned, so
     * (byte) -16 gives "f0".
     */
    private String toHex(byte[] key) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < key.length; i++)
            buf.append(String.format("%02x", key[i]));

        return buf.toString();
    }

    private void notifyError() {
        if(pageListener != null) {
            pageListener.onPageResult(this, ResultType.Error, null, UIPageHttpEventListener.Source.Net);
        }
    }

    /**
     * The raw, possibly gzip, bytes and headers are saved before the cancel check, so a cancelled
     * request still caches what arrived. Decompression happens only for delivery: Bytes get the
     * inflated data, Strings are decoded with the header charset, and an exception while decoding
     * or in the listener becomes an Error callback.
     */
    private void processResponse(final byte[] rawData, final UIPageHttpEventListener.Source src, final Map<String, String> responseProperty) {
        final PageCacheEntry entry = PageCacheEntry.fromResponse(rawData, responseProperty);
        // -- 保存到本地磁盘
        if (useDiskCache && entry != null) {
            diskCache.save(ipPath, entry);
            commitCacheFile();
        }

        HttpCacheContext.getInstance().onPageResponse();
        if (isCancelled()) {
            return;
        }

        byte[] data = rawData;
        boolean isGzip = HttpCacheUtils.isGzipEncoded(responseProperty);
        LOG.I("HttpChannelCache", "Cache By Http isGzip" + isGzip);
        if (isGzip) {
            data = HttpCacheUtils.gunzip(rawData);
        }

        try {
            Object result = null;
            switch (responseType) {
            case Bytes:
                result = data;
                break;
            case Strings:
                result = new String(data, HttpCacheUtils.getCharset(responseProperty));
            }

            if(pageListener != null) {
                pageListener.onPageResult(this, responseType, result, src);
            }
        } catch (Exception e) {
            notifyError();
        }
    }

    /**
     * Renames the ".ip" file written by save onto cacheFilePath, so readers find the complete file
     * under the final name. It returns false when the rename fails.
     */
    private boolean commitCacheFile() {
        final File t = new File(ipPath);
        final File d = new File(cacheFilePath);
        if (t.exists()) {
            d.deleteOnExit();
        }
        return t.renameTo(d);
    }

    /**
     * Stops any connection in progress and sets the flag that the dispatcher and the HTTP callback
     * check before delivering.
     */
    public void cancel() {
        if(connection != null) {
            connection.cancel();
        }
        connection = null;
        cancelled = true;
    }

    /**
     * A higher priority sorts first (right ordinal minus left). Equal priorities sort by sequence:
     * two NORMAL tasks with sequences 3 and 5 give 3 - 5 = -2, so task 3 runs first. Since
     * getPriority returns NORMAL here, the queue is FIFO.
     */
    @Override
    public int compareTo(PageTask other) {
        Priority left = this.getPriority();
        Priority right = other.getPriority();

        return left == right ?
                this.sequenceNumber - other.sequenceNumber :
                right.ordinal() - left.ordinal();
    }

    public void disableDiskCache() {
        useDiskCache = false;
    }

    public void disableStale() {
        acceptStale = false;
    }

    public synchronized PageEventListener getPageOnHttpEventListener() {
        return pageListener;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public synchronized UIPageHttpEventListener getUIPageHttpEventListener() {
        return uiListener;
    }

    /**
     * Returns {@code true} if this request has been canceled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean hasCacheFile() {
        File file = new File(cacheFilePath);
        return file.exists();
    }

    /**
     * Creates a new client on each call, replacing connection. Event code 0 reports an error, and
     * code 6 with data passes the bytes and headers to processResponse. Code 6 with null data
     * reports an error, and other codes are ignored.
     */
    public void startNetwork() {
        connection = new CacheHttpClient();
        connection.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel client, int eventCode, Object obj) {
                switch (eventCode) {
                case 0:
                    notifyError();
                    break;

                case 6:
                    // Only this event drops its result after cancel; code 0 still reports an
                    // error.
                    if (isCancelled()) {
                        return;
                    }

                    Object result = obj;
                    if(result != null) {
                        byte[] rawData = (byte[]) result;
                        // The headers come from the same client that delivered the data, and they
                        // decide gzip handling and charset later.
                        final Map<String, String> header = getConnection(PageTask.this)
                                .getResponseProperty();
                        deliver(PageTask.this, rawData,
                                UIPageHttpEventListener.Source.Net, header);
                    }
                    else {
                        notifyError();
                    }
                    break;
                }
            }

        });
        connection.getBytes(url);
    }

    private static void deliver(PageTask task, final byte[] rawData, final UIPageHttpEventListener.Source src, final Map<String, String> responseProperty) {
        task.processResponse(rawData, src, responseProperty);
    }

    private static CacheHttpClient getConnection(PageTask task) {
        return task.connection;
    }

    public void setDiskBaseCache(PageDiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public synchronized void setPageOnHttpEventListener(PageEventListener listener) {
        pageListener = listener;
    }

    /**
     * Sets the sequence number of this request.
     */
    public final void setSequence(int seqeunce) {
        sequenceNumber = seqeunce;
    }

    public synchronized void setUIPageHttpEventListener(UIPageHttpEventListener listener) {
        uiListener = listener;
    }

    /**
     * Priority values.  Requests will be processed from higher priorities to
     * lower priorities, in FIFO order.
     */
    public enum Priority {
        /**
         * Declaration order sets the ordinals that compareTo uses, with LOW lowest, so reordering
         * the values changes queue order.
         */
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    /**
     * Runs the base constructor first, so the path and directory setup still happen, then
     * overrides the two flags.
     */
    public PageTask(String url, String baseCacheDir, boolean useDiskCache, boolean stale, ResultType responseType) {
        this(url, baseCacheDir, responseType);
        this.acceptStale = stale;
        this.useDiskCache = useDiskCache;
    }

}
