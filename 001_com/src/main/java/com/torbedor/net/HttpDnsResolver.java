/*
 * Resolves hostnames for OkHttp through a chain of static, process-wide maps and fallbacks. lookup
 * returns an httpDnsCache entry if present. Otherwise it uses the resolvedCache entry, or a fresh
 * NetUtils.resolveAddresses result for the current dnsMode, and refreshes cached hosts in the
 * background with DnsPrefetchTask. When configDns lists the expected addresses for a host and the
 * first result is not among them, lookup asks the app server's HTTP DNS endpoint through
 * queryDnspod. With nothing resolved it tries dnspod, then baseDns, then the system resolver. The
 * setters swap whole maps, so every instance sees the change.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

import app.core.TaskExecutor;

public class HttpDnsResolver implements Dns{

    /** HTTP DNS is asked of the app's own server (a host from app.URL), never of a fixed IP. */
    private static final String DNSPOD_URL_PATH = "/d?dn=";
    /**
     * Values for dnsMode, passed unchanged to NetUtils.resolveAddresses and, from NetworkClient,
     * to NetUtils.sortAddresses.
     */
    public static final int MODE_LOCAL = 0;
    public static final int MODE_HYBRID = 4;
    public static final int MODE_HTTP = 6;

    /**
     * Expected addresses per host; a lookup whose first address is missing from the host's list is
     * rerouted to queryDnspod.
     */
    private static volatile ConcurrentHashMap<String, List<InetAddress>> configDns = new ConcurrentHashMap<String, List<InetAddress>>();
    /**
     * Answers from queryDnspod; only the mismatch branch of lookup writes here, so the fallback
     * query near the end of lookup is repeated on every call that reaches it.
     */
    private static volatile ConcurrentHashMap<String, InetAddress> dnspodCache = new ConcurrentHashMap<String, InetAddress>();
    /**
     * Full resolveAddresses results, written by lookup on a first miss and by DnsPrefetchTask;
     * entries are overwritten here but never removed.
     */
    private static volatile ConcurrentHashMap<String, InetAddress[]> resolvedCache = new ConcurrentHashMap<String, InetAddress[]>();
    /**
     * A non-null entry here wins over every other source, including the configDns check.
     */
    private static volatile ConcurrentHashMap<String, InetAddress> httpDnsCache = new ConcurrentHashMap<String, InetAddress>();
    private static volatile ConcurrentHashMap<String, List<InetAddress>> baseDns = new ConcurrentHashMap<String, List<InetAddress>>();
    public static volatile int dnsMode = MODE_HYBRID;
    public static volatile List<String> v4UrlList;

    /**
     * Re-resolves one host off the calling thread and stores the result in resolvedCache, so the
     * next lookup sees fresher addresses.
     */
    public static class DnsPrefetchTask implements Runnable {
        private String host;

        public DnsPrefetchTask(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(host)) {
                return;
            }

            try {
                InetAddress[] addresses = NetUtils.resolveAddresses(host, HttpDnsResolver.dnsMode);
                // A null result leaves any older entry in place.
                if (addresses != null) {
                    HttpDnsResolver.getResolvedCache().put(host, addresses);
                }
            } catch (Throwable e) {
                // A failure is reported as monitor type 5 with the host, and the cache is left
                // unchanged.
                NetworkClient.reportMonitor(5, host);
            }
        }
    }

    /**
     * Returns null for an empty domain, a non-200 reply, an empty body or any exception; otherwise
     * the whole body is passed to InetAddress.getByName.
     */
    public static InetAddress queryDnspod(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        try {
            String urlPath = com.torbedor.iReader.app.URL.URL_SYS_BASE + DNSPOD_URL_PATH + domain;
            URL requstUrl = new URL(urlPath);
            HttpURLConnection mConnection = (HttpURLConnection) requstUrl.openConnection();
            // lookup calls this synchronously on OkHttp's thread, so these bounds (10 s connect,
            // 20 s read) cap how long a lookup can block here.
            mConnection.setConnectTimeout(10000);
            mConnection.setReadTimeout(20000);
            mConnection.setUseCaches(false);
            if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = mConnection.getInputStream();
                if (inputStream != null) {
                    String ips = NetUtils.readStream(inputStream);
                    if (!TextUtils.isEmpty(ips)) {
                        InetAddress ip = InetAddress.getByName(ips);
                        return ip;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ConcurrentHashMap getResolvedCache(){
        return resolvedCache;
    }

    /**
     * Null empties the current map in place; any other map replaces the reference and is read
     * directly from then on.
     */
    public static void setBaseDNS(ConcurrentHashMap<String, List<InetAddress>> dns){
        if (dns == null){
            baseDns.clear();
        } else {
            baseDns = dns;
        }
    }

    public static void setConfigDNS(ConcurrentHashMap<String, List<InetAddress>> dns){
        configDns = dns;
    }

    public static void setDNSMode(int mode){
        dnsMode = mode;
    }

    public static void setHttpDNS(ConcurrentHashMap<String, InetAddress> dns){
        httpDnsCache = dns;
    }

    public static void setV4UrlList(List<String> dns){
        v4UrlList = dns;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }

        InetAddress resolvedIp = null;
        InetAddress[] httpIps = null;
        if (httpDnsCache.containsKey(hostname)) {
            resolvedIp = httpDnsCache.get(hostname);
            if (resolvedIp != null) {
                return Collections.singletonList(resolvedIp);
            }
        }

        // The first lookup for a host resolves synchronously. An exception is dropped and leaves
        // httpIps null, so nothing is cached. An empty array is cached but yields no resolvedIp.
        if (!resolvedCache.containsKey(hostname)) {
            try {
                httpIps = NetUtils.resolveAddresses(hostname, dnsMode);
                if (httpIps != null && httpIps.length > 0) {
                    resolvedIp = httpIps[0];
                }
            } catch (Exception e) {
            }
            if (httpIps != null) {
                resolvedCache.put(hostname, httpIps);
            }
        } else {
            httpIps = resolvedCache.get(hostname);
            if (httpIps != null && httpIps.length > 0) {
                resolvedIp = httpIps[0];
            }
            // Every cache hit schedules a refresh, while this call answers from the older entry.
            TaskExecutor.execute(new HttpDnsResolver.DnsPrefetchTask(hostname));
        }

        // A resolved address outside the configured list for the host is treated as hijacked
        if (configDns.containsKey(hostname)) {
            // resolvedIp may be null here, and contains(null) is then false for a list without
            // null, so a failed resolution also takes the dnspod path. Example: list [a] and
            // resolved b gives a hijack log line and the dnspod answer.
            List<InetAddress> configlist = configDns.get(hostname);
            if (configlist != null && !configlist.contains(resolvedIp)) {
                if (resolvedIp != null) {
                    NetworkClient.log(-1, false, "dns hijack::" + resolvedIp.toString());
                }
                // Only a successful answer is cached; a failure reports type 6 and is retried on
                // the next lookup.
                InetAddress dnspodIp = dnspodCache.get(hostname);
                if (dnspodIp == null) {
                    dnspodIp = queryDnspod(hostname);
                    if (dnspodIp != null) {
                        NetworkClient.log(-1, false, "getDnspod ip:" + dnspodIp.toString());
                        dnspodCache.put(hostname, dnspodIp);
                    } else {
                        NetworkClient.reportMonitor(6, hostname);
                    }
                }
                if (dnspodIp != null) {
                    if (resolvedIp != null) {
                        NetworkClient.log(-1, false, "fixdns:" + resolvedIp.toString()
                                + "->" + dnspodIp.toString());
                    }
                    NetworkClient.reportMonitor(1, hostname, resolvedIp, true);
                    // The dnspod address replaces all resolved addresses for this call.
                    return Collections.singletonList(dnspodIp);
                } else {
                    // With no dnspod answer, the unexpected addresses are still returned below.
                    NetworkClient.reportMonitor(1, hostname, resolvedIp, false);
                }
            }
        }

        if (resolvedIp != null) {
            List<InetAddress> inetAddressList = null;
            if (httpIps != null && httpIps.length > 0) {
                // The list is a view of the array held in resolvedCache.
                inetAddressList = Arrays.asList(httpIps);
            } else {
                inetAddressList = Collections.singletonList(resolvedIp);
            }
            return inetAddressList;
        }

        // Nothing resolved: reuse or query dnspod. An answer fetched here is not stored in
        // dnspodCache.
        resolvedIp = dnspodCache.get(hostname);
        if (resolvedIp == null) {
            resolvedIp = queryDnspod(hostname);
        }
        if (resolvedIp != null) {
            return Collections.singletonList(resolvedIp);
        }

        if (baseDns.containsKey(hostname)) {
            return baseDns.get(hostname);
        }

        // Last resort; the system resolver throws UnknownHostException if it also fails.
        return Dns.SYSTEM.lookup(hostname);
    }
}
