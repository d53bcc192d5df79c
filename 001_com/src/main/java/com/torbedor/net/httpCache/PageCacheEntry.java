package com.torbedor.net.httpCache;

import java.util.Collections;
import java.util.Map;

/**
 * Cached HTTP response body with its validator and expiry times; an expiry time of 0 means the
 * entry never expires.
 */
public class PageCacheEntry {
    public String etag;
    public byte[] data;
       public Map<String, String> responseHeaders = Collections.emptyMap();
       public long expiresAt;
       public long softExpiresAt;
       public  long serverDate;

    public PageCacheEntry() {
    }

    // Header dates are not parsed; the current time is returned instead.
    public static  long currentTime(String dateStr){
        return System.currentTimeMillis();
    }

    /**
     * Header names are looked up in lower case only. Returns null when the response forbids
     * caching; any other failure yields an entry that never expires.
     */
    public static final PageCacheEntry fromResponse(byte[] data, Map<String, String> headers) {
        final long now = System.currentTimeMillis();
        long serverExpires = 0;
        long serverDate = 0;
        String serverEtag = null;
        long softExpire = 0;
        long finalExpire = 0;
        String headerValue;
        try {
        headerValue = headers.get("date");
        if (headerValue != null) {
            serverDate = currentTime(headerValue);
        }
        long maxAge = 0;
        boolean hasCacheControl = false;
        headerValue = headers.get("cache-control");
        if (headerValue != null) {
            hasCacheControl = true;
            String[] tokens = headerValue.split(",");
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();

                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // An unparsable max-age keeps the previous value.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (Exception e) {

                    }
                } else if (token.equals("must-revalidate")
                        || token.equals("proxy-revalidate")) {
                    maxAge = 0;
                }

            }
        }
        headerValue = headers.get("expires");
        if (headerValue != null) {
            serverExpires = currentTime(headerValue);
        }
        serverEtag = headers.get("etag");

        if (hasCacheControl) {
            // Seconds to millis, e.g. max-age=60 gives now + 60000. A Cache-Control without
            // max-age gives now, so the entry is stale at once.
            softExpire = now + maxAge * 1000;
            finalExpire = softExpire;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            // Both dates come from the clock, so this span is only the millis elapsed between the
            // two reads.
            softExpire = now + (serverExpires - serverDate);
            finalExpire = softExpire  ;
        } else {
            softExpire = 0;
            finalExpire = 0;
        }}catch (Exception e){

            softExpire = 0;
            finalExpire = 0;
        }
        PageCacheEntry entry = new PageCacheEntry();
        entry.data = data;
        entry.etag = serverEtag;
        entry.softExpiresAt = softExpire;
        entry.expiresAt = finalExpire;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;
            return entry;
    }

    public  boolean isSoftExpired(){

          return softExpiresAt !=0 && softExpiresAt <System.currentTimeMillis();

    }
    public boolean isExpired(){

        return  expiresAt !=0 && expiresAt < System.currentTimeMillis();
    }


}
