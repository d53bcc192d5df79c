package com.torbedor.net.httpCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Each page is its own file at the key path: an optional header (magic, etag, dates, response
 * headers) followed by the body bytes. Multi-byte fields are little-endian.
 */
class PageDiskCache {
    /** Total amount of space currently used by the cache in bytes. */
    private long size = 0;

    /** The maximum size of the cache in bytes. */
    private final int maxSize;

    /** Default maximum disk usage in bytes. */
    static final int MAX_CACHE_SIZE = 5 * 1024 * 1024;

    /** Magic number for current version of cache file format. */
    private static final int MAGIC_NUMBER = 0x20150121;

    /**
     * Constructs an instance of the PageDiskCache with the default maximum size.
     */
    public PageDiskCache() {
        this.maxSize = MAX_CACHE_SIZE;
    }

    public void clear() {

    }

    public void trimMemory() {
    }

    /**
     * Returns true if the given number of bytes can be fit inside the cache.
     * @param bytes number of bytes to check
     * @return true if the number of bytes will fit in the cache
     */
    private boolean hasRoomFor(int bytes) {
        // Strict comparison: with size 0 and maxSize 5,242,880, exactly 5,242,880 bytes does not
        // fit.
        return size + bytes < maxSize;
    }

    /**
     * Reads a cache header from the stream, or returns null if the magic number does not match.
     */
    public static CacheEntry readHeader(InputStream is) throws IOException {
        CacheEntry e = new CacheEntry();
        int magic = HttpCacheUtils.readInt(is);
        if (magic != MAGIC_NUMBER) {
            return null;
        }
        e.etag = HttpCacheUtils.readString(is);
        if (e.etag.equals("")) {
            e.etag = null;
        }
        e.serverDate = HttpCacheUtils.readLong(is);
        e.softTtl = HttpCacheUtils.readLong(is);
        e.ttl = HttpCacheUtils.readLong(is);
        e.responseHeaders = HttpCacheUtils.readHeaders(is);

        return e;
    }

    /**
     * The key is a file path. A null or empty key (including "null") or null data writes nothing.
     * On IOException the partial file is deleted.
     */
    public synchronized void save(String key, PageCacheEntry entry) {
        if (HttpCacheUtils.isNullOrEmptyString(key)
                || entry == null) {
            return;
        }

        if(entry.data == null) {
            return;
        }

        int dataLen = entry.data.length;
        hasRoomFor(dataLen);

        File file = new File(key);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            final CacheEntry e = new CacheEntry(key, entry);
            final boolean isOK = e.writeTo(fos);
            // Throwing routes a failed header write to the cleanup in the catch.
            if (!isOK) {
                fos.close();
                throw new IOException();
            }

            fos.write(entry.data);
        } catch (IOException e) {
            // Closed before deleting so the file is not held open; the finally block closes it
            // again.
            HttpCacheUtils.closeQuietly(fos);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            HttpCacheUtils.closeQuietly(fos);
        }
    }

    /**
     * A null or empty key is ignored; a missing file is not an error.
     */
    public synchronized void delete2(String key) {
        if (HttpCacheUtils.isNullOrEmptyString(key)) {
            return;
        }

        final File file = new File(key);
        file.delete();
    }

    /**
     * Counts bytes read so read() can work out how many body bytes follow the header.
     */
    public static class CountingInputStream extends FilterInputStream {
        private int count = 0;
        private int markPosition = 0;

        /** Returns the total number of bytes that have been read. */
        public static int getCount(CountingInputStream countingInputStream) {
            return countingInputStream.count;
        }

        private CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            final int result = super.read();
            if (result != -1) {
                count++;
            }
            return result;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            final int result = super.read(buffer, offset, count);
            if (result != -1) {
                this.count += result;
            }
            return result;
        }

        @Override
        public synchronized void mark(int readlimit) {
            markPosition = readlimit;
            super.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            count = markPosition;
            super.reset();
        }
    }

    /**
     * On-disk header. It is written only when there are response headers.
     */
    public static final class CacheEntry {
        /** File signature. */
        private static final int CACHE_MAGIC = 538247457;

        public String etag;

        public long serverDate;

        public long ttl;

        public long softTtl;

        public Map<String, String> responseHeaders;

        private CacheEntry() { }

        /**
         * Instantiates a new CacheEntry from the specified key and entry.
         * @param key The key that identifies the cache entry.
         * @param entry The entry coming in from the network.
         */
        public CacheEntry(String key, PageCacheEntry entry) {
            this.etag = entry.etag;
            this.serverDate = entry.serverDate;
            this.softTtl = entry.expiresAt;
            this.ttl = entry.softExpiresAt;
            this.responseHeaders = entry.responseHeaders;
        }

        /**
         * Returns null if the first four bytes don't match CACHE_MAGIC; those bytes are already
         * consumed from the stream.
         */
        public static CacheEntry readEntry(InputStream is) throws IOException {
            CacheEntry e = new CacheEntry();
            int magic = HttpCacheUtils.readInt(is);
            if (magic != CACHE_MAGIC) {
                return null;
            }
            e.etag = HttpCacheUtils.readString(is);
            if (e.etag.equals("")) {
                e.etag = null;
            }
            e.serverDate = HttpCacheUtils.readLong(is);
            e.softTtl = HttpCacheUtils.readLong(is);
            e.ttl = HttpCacheUtils.readLong(is);
            e.responseHeaders = HttpCacheUtils.readHeaders(is);

            return e;
        }

        /**
         * Writes this header to the stream; nothing is written when there are no headers.
         * @return false if writing failed
         */
        public boolean writeTo(OutputStream os) {
            // With no headers the file holds only the body, and read() then treats the whole file
            // as data.
            if (responseHeaders == null || responseHeaders.isEmpty()) {
                return true;
            }

            try {
                HttpCacheUtils.writeInt(os, CACHE_MAGIC);
                HttpCacheUtils.writeString(os, etag == null ? "" : etag);
                HttpCacheUtils.writeLong(os, serverDate);
                HttpCacheUtils.writeLong(os, softTtl);
                HttpCacheUtils.writeLong(os, ttl);
                HttpCacheUtils.writeHeaders(responseHeaders, os);
                os.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public PageCacheEntry toPageCacheEntry(byte[] data) {
            PageCacheEntry e = new PageCacheEntry();
            e.data = data;
            e.etag = etag;
            e.serverDate = serverDate;
            e.expiresAt = softTtl;
            e.softExpiresAt = ttl;
            e.responseHeaders = responseHeaders;
            return e;
        }

    }

    /**
     * Body length is file length minus the bytes the header consumed. Example: a 300-byte file
     * with a 120-byte header gives a 180-byte body. Any IOException, such as a missing or
     * truncated file, deletes the file and returns null.
     */
    public PageCacheEntry read(String key) {
        boolean isNull = HttpCacheUtils.isNullOrEmptyString(key);
        if ( isNull ) {
            return null;
        }

        InputStream cis = null;
        try {
            File file = new File(key);
            cis = new CountingInputStream(new FileInputStream(file));
            CacheEntry entry = null;
            entry = CacheEntry.readEntry(cis);
            if (entry == null) {
                // No header: reread the whole file as data.
                cis.close();
                cis = new CountingInputStream(new FileInputStream(file));
                entry = new CacheEntry();
            }
            return entry.toPageCacheEntry(HttpCacheUtils.readFully(cis, (int) (file.length() - CountingInputStream.getCount(((CountingInputStream) cis)))));
        } catch (IOException e) {
            delete2(key);
            return null;
        } finally {
            HttpCacheUtils.closeQuietly(cis);
        }
    }
}
