/*
 * Builds and holds one shared OkHttpClient and the helpers around it. On its first call, getClient
 * starts from getDefaultClient's timeouts and adds HttpDnsResolver, a disk cache, a connection
 * pool, retry and cache-control interceptors, and an EventListener. That listener writes each
 * phase's timing into the EventInfo carried as the request tag. safeVerify, read only at that
 * moment, picks OkHttp's default TLS or an SslConfig from createSslConfig. Logging and reports go
 * through one static LogHandler: log prefixes the request id, reportMonitor and reportNetStatus
 * emit JSON lines, and printRequest and printResponse follow the static logLevel.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RequestLine;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONObject;

import app.core.CacheControlInterceptor;
import app.core.EventInfo;
import app.core.LogHandler;
import app.core.RetryInterceptor;

public final class NetworkClient {

    /**
     * Tags under which log, reportMonitor and reportNetStatus write.
     */
    public static final String HTTP_LOG_TAG = "http";
    public static final String MONITOR_TAG = "http_monitor";
    public static final String NET_STATUS_TAG = "http_net_status";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Host suffix tested by isOwnHost, alongside SECONDARY_DOMAIN.
     */
    public static final String PRIMARY_DOMAIN = "mainsite"
            + '.' + "example";

    public static final String SECONDARY_DOMAIN = "appsite"
            + '.' + "example";

    /**
     * Set once by getClient and read by cancelDefaultCalls; it is null until getClient has run.
     */
    public static volatile OkHttpClient client;

    /**
     * synchronized together with the null check, so concurrent first callers build a single client
     * and later calls return that same instance.
     */
    public static synchronized OkHttpClient getClient(EventInfo info) {
        if (client == null) {
            // One resolver instance, but its caches are static and so shared with any other
            // HttpDnsResolver.
            HttpDnsResolver httpDNS = new HttpDnsResolver();
            // Starts from getDefaultClient's 5 s connect and 10 s read/write timeouts. The cache
            // allows 10 * 1024 * 1024 = 10,485,760 bytes, and the pool keeps up to 15 idle
            // connections for 5 minutes each. RetryInterceptor runs as an application interceptor
            // once per call. CacheControlInterceptor, as a network interceptor, sees each network
            // request but not cache hits.
            OkHttpClient.Builder builder = getDefaultClient()
                    .newBuilder()
                    .dns(httpDNS)
                    .cache(new Cache(new File(PATH.getCacheDirInternal() + "OkHttpCache"), 10L * 1024 * 1024))
                    .connectionPool(new ConnectionPool(15, 5, TimeUnit.MINUTES))
                    .addInterceptor(new RetryInterceptor())
                    .addNetworkInterceptor(new CacheControlInterceptor())
                    .eventListener(new EventListener() {

                        // Every hook casts the request tag to EventInfo; for a request without
                        // one, the cast throws inside the try and that timing is skipped. Each
                        // timing field first holds a System.nanoTime() stamp and is later
                        // overwritten with elapsed milliseconds.
                        @Override
                        public void callStart(Call call) {
                            super.callStart(call);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                mti.startTime = System.nanoTime();
                                log(mti.requestId, false, "--> START HTTP " + call.request().url().toString());
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void callEnd(Call call) {
                            super.callEnd(call);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                // startTime becomes the whole call's duration in ms; e.g. stamps
                                // of 1,000,000,000 and 1,250,000,000 ns give 250.
                                mti.startTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mti.startTime);
                            } catch (Throwable e) {
                            }
                        }


                        @Override
                        public void dnsStart(Call call, String domainName) {
                            super.dnsStart(call, domainName);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                // maxTime carries the DNS start stamp until dnsEnd.
                                mti.maxTime = System.nanoTime();
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                            super.dnsEnd(call, domainName, inetAddressList);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();

                                if (inetAddressList != null && inetAddressList.size() > 0) {
                                    // Only the first address after NetUtils.sortAddresses (by
                                    // dnsMode and host) is kept, as sourceName for logs and
                                    // reportNetStatus.
                                    InetAddress[] inetAddresses = NetUtils.sortAddresses(inetAddressList, HttpDnsResolver.dnsMode, mti.targetName);
                                    if (inetAddresses != null && inetAddresses.length > 0) {
                                        mti.sourceName = inetAddresses[0].getHostAddress();
                                    }
                                }
                                mti.maxTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mti.maxTime);
                                log(mti.requestId, false, "--> DNS END DnsTime: " + mti.maxTime + "ms, HOST: " + mti.targetName + ", IP: " + mti.sourceName);
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            super.secureConnectStart(call);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                // durationMs times the TLS handshake; for plain http these hooks
                                // do not fire and the field keeps its earlier value.
                                mti.durationMs = System.nanoTime();
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void secureConnectEnd(Call call, Handshake handshake) {
                            super.secureConnectEnd(call, handshake);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                mti.durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mti.durationMs);
                                log(mti.requestId, false, "TlsTime: " + mti.durationMs + "ms");
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void responseBodyStart(Call call) {
                            super.responseBodyStart(call);
                        }


                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                // sumTime spans from requestHeadersEnd to the end of the body, in
                                // ms.
                                mti.sumTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mti.sumTime);
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void requestHeadersEnd(Call call, Request request) {
                            super.requestHeadersEnd(call, request);
                            try {
                                EventInfo evt = (EventInfo) call.request().tag();
                                // The stamp is taken before the apConfig hook and the logging, so
                                // both count in sumTime. The request passed here is the one sent
                                // on the wire, including headers added by network interceptors.
                                evt.sumTime = System.nanoTime();
                                if (evt.apConfig != null) {
                                    evt.apConfig.onRequest(request);
                                }
                                logRequest(request);
                            } catch (Throwable e) {}
                        }

                        @Override
                        public void responseHeadersEnd(Call call, Response response) {
                            super.responseHeadersEnd(call, response);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();

                                // E.g. an https call over HTTP/2 yields "h2 + https"; a plain http
                                // call over HTTP/1.1 yields "http/1.1".
                                mti.message = response.protocol().toString();
                                if (! TextUtils.isEmpty(response.request().url().toString()) && response.request().url().toString().startsWith("https")) {
                                    mti.message += " + https";
                                }
                                log(mti.requestId, false, "Protocol: " + mti.message);

                                // minTime was restarted at connectEnd or, for a pooled connection,
                                // at connectionAcquired, so this is the time to response headers
                                // after the connection was ready.
                                mti.minTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mti.minTime);
                                log(mti.requestId, false, "RequestTime: " + mti.minTime + "ms");

                                logResponse(response);

                                if (mti.apConfig != null){
                                    mti.apConfig.onResponse(response);
                                }

                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                            super.connectStart(call, inetSocketAddress, proxy);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                // Cleared so that connectionAcquired, which follows connectEnd for
                                // a new connection, keeps the minTime stamp set there. Pooled
                                // connections skip connectStart, so connectionAcquired acts only
                                // when enabled was already true.
                                mti.enabled = false;
                                mti.endTime = System.nanoTime();
                                // state holds the connected IP; reportNetStatus prefers it over
                                // sourceName.
                                mti.state = inetSocketAddress.getAddress().getHostAddress();
                                log(mti.requestId, false, "ConnectStart-IP: " + inetSocketAddress.getAddress().getHostAddress());
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                            super.connectEnd(call, inetSocketAddress, proxy, protocol);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                // OkHttp fires the secureConnect events between connectStart and
                                // connectEnd, so endTime includes the TLS handshake.
                                mti.endTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mti.endTime);
                                mti.minTime = System.nanoTime();
                                log(mti.requestId, false, "ConnectTime: " + mti.endTime + "ms");
                            } catch (Throwable e) {}
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            super.connectionAcquired(call, connection);
                            try {
                                EventInfo mti = (EventInfo) call.request().tag();
                                if (mti.enabled){
                                    mti.minTime = System.nanoTime();
                                    mti.state = connection.route().socketAddress().getAddress().getHostAddress();
                                    log(mti.requestId, false, "ConnectionAcquired-IP: " + connection.route().socketAddress().getAddress().getHostAddress());
                                }
                            } catch (Throwable e) {}
                        }
                    });
            // With safeVerify true, the builder keeps OkHttp's default TLS. Otherwise
            // createSslConfig with all nulls picks trustAllManager, which hands each check to the
            // platform trust manager, and allowAllHostnames hands hostname checks to
            // OkHostnameVerifier. Any setup exception falls back to the default build.
            if (safeVerify) {
                client = builder.build();
            } else {
                try {
                    SslConfig config = createSslConfig(null, null, null, null);
                    client = builder.hostnameVerifier(allowAllHostnames).sslSocketFactory(config.socketFactory, config.trustManager).build();
                } catch (Exception e) {
                    client = builder.build();
                    e.printStackTrace();
                }

            }
        }
        return client;

    }

    /**
     * Read only when the client is first built; calling setSafeVerify afterwards does not affect
     * that client.
     */
    private static boolean safeVerify = true;

    /**
     * Returns the first X509TrustManager in the array, or null if there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (int i = 0, length = trustManagers.length; i < length; i++) {
            TrustManager trustManager = trustManagers[i];
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        return null;
    }

    /**
     * Holds the pair that OkHttp's sslSocketFactory(factory, trustManager) needs; the trust
     * manager is the one the factory's context was initialised with.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Loads a BKS keystore with the password used both to open it and to unlock its keys. Returns
     * null unless both stream and password are given, and leaves the stream open.
     */
    private static KeyManager[] loadKeyManagers(InputStream clientCertStream, String clientCertPw) throws Exception {
        if (clientCertStream != null && clientCertPw != null) {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(clientCertStream, clientCertPw.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, clientCertPw.toCharArray());
            KeyManager[] managers = keyManagerFactory.getKeyManagers();
            return managers;
        } else {
            return null;
        }
    }

    /**
     * Each stream is parsed as one X.509 certificate, stored under alias "0", "1" and so on, then
     * closed. Returns null for a null or empty array, which is what createSslConfig passes on when
     * certStreams is null.
     */
    private static TrustManager[] loadTrustManagers(InputStream... certStreamsArray) throws Exception {
        if (certStreamsArray != null && certStreamsArray.length > 0) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty keystore; setCertificateEntry fails on a keystore that
            // was never loaded.
            keyStore.load(null);

            int index = 0;
            for (InputStream certStream : certStreamsArray) {
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certStream));
                if (certStream != null) {
                    try {
                        certStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            return trustManagers;
        } else {
            return null;
        }
    }

    private static LogHandler logger;

    /**
     * Cached default trust manager; concurrent first calls may each build one, and the last write
     * stays.
     */
    private static volatile X509TrustManager platformTrustManager;

    private static X509TrustManager getPlatformTrustManager() {
        X509TrustManager manager = platformTrustManager;
        if (manager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default CA set.
                factory.init((KeyStore) null);
                manager = findX509TrustManager(factory.getTrustManagers());
                platformTrustManager = manager;
            } catch (GeneralSecurityException e) {
                // A failure is not cached, so the next call tries again.
                return null;
            }
        }
        return manager;
    }

    /**
     * Each check is passed to the platform trust manager; without one, client and server checks
     * throw CertificateException.
     */
    public static X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {
            X509TrustManager manager = getPlatformTrustManager();
            if (manager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            manager.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {
            X509TrustManager manager = getPlatformTrustManager();
            if (manager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            manager.checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509TrustManager manager = getPlatformTrustManager();
            // No platform manager means no accepted issuers.
            return manager == null ? new X509Certificate[0] : manager.getAcceptedIssuers();
        }

    };

    public static HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to OkHttp's standard hostname check.
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    };

    /**
     * SSLContext.init gets a null SecureRandom, so the default source is used. Key managers are
     * null without a client certificate, so none is presented.
     */
    public static SslConfig createSslConfig(X509TrustManager x509TrustManager, InputStream clientCertStream, String clientCertPw, InputStream[] certStreams) throws Exception {
        SslConfig config = new SslConfig();

        KeyManager[] keyManagers = loadKeyManagers(clientCertStream, clientCertPw);
        TrustManager[] trustManagers = loadTrustManagers(certStreams);

        if (x509TrustManager == null) {
            // The given manager wins, then the first X509TrustManager from certStreams, then
            // trustAllManager; e.g. all-null arguments give trustAllManager.
            x509TrustManager = (trustManagers != null) ? findX509TrustManager(trustManagers) : NetworkClient.trustAllManager;
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{x509TrustManager}, null);
        config.socketFactory = sslContext.getSocketFactory();
        config.trustManager = x509TrustManager;

        return config;
    }


    /**
     * Suffix match on either domain; e.g. "api.appsite.example" is true through the second test,
     * and a blank host is false. The non-short-circuit | evaluates both tests.
     */
    public static boolean isOwnHost(String host) {
        if (NetUtils.isBlank(host)) {
            return false;
        }
        return host.endsWith(PRIMARY_DOMAIN) | host.endsWith(SECONDARY_DOMAIN);
    }

    public static void setSafeVerify(boolean safe) {
        safeVerify = safe;
    }

    

    /**
     * Keeps an existing logger; only setLog replaces one.
     */
    public static void setDefaultLog(LogHandler log) {
        if (logger == null) {
            logger = log;
        }
    }

    public static void setLog(LogHandler logHandler) {
        logger = logHandler;
    }

    public static LogHandler getLog() {
        return logger;
    }

    /**
     * E.g. requestId 42 with "TlsTime: 80ms" is written as "42>TlsTime: 80ms" under HTTP_LOG_TAG.
     * Nothing happens without a logger.
     */
    public static void log(long requestId, boolean error, String msg) {
        if (logger == null) {
            return;
        }

        String mark = requestId + ">" + msg;

        if (error) {
            logger.error(HTTP_LOG_TAG, mark);
        } else {
            logger.info(HTTP_LOG_TAG, mark);
        }
    }

    /**
     * Writes e and then each cause's stack trace into one string, and also to stderr. Puts
     * error_detail and error_name into obj; failures inside are only printed.
     */
    public static void recordException(Throwable e, JSONObject obj) {
        if (e == null) {
            return;
        }
        PrintWriter printWriter = null;
        try {
            StringWriter mError = new StringWriter();
            printWriter = new PrintWriter(mError);
            e.printStackTrace(printWriter);
            e.printStackTrace();
            Throwable mThro = e.getCause();
            while (mThro != null) {
                mThro.printStackTrace(printWriter);
                mThro.printStackTrace();
                mThro = mThro.getCause();
            }
            // Closing flushes the PrintWriter, so the StringWriter holds the full text before it
            // is read.
            printWriter.close();
            String errorStr = mError.toString();
            String errorMsgs = "";
            // Checked on the untruncated text, so a marker beyond char 2000 is still reported.
            if (errorStr.contains("CertificateNotYetValidException")) {
                errorMsgs += "CertificateNotYetValidException";
            }
            if (errorStr.contains("CertificateExpiredException")) {
                errorMsgs += "CertificateExpiredException";
            }

            // E.g. a 3500-char trace containing CertificateExpiredException becomes its first 2000
            // chars followed by "CertificateExpiredException".
            if (errorStr.length() >= 2000) {
                errorStr = errorStr.substring(0, 2000);
            }
            if (!TextUtils.isEmpty(errorMsgs)) {
                errorStr += errorMsgs;
            }
            obj.put("error_detail", errorStr);
            obj.put("error_name", e.getClass());
        } catch (Throwable e1) {
            e1.printStackTrace();
        } finally {
            NetUtils.closeQuietly(printWriter);
        }
    }

    /**
     * Keeps 0..60000 ms; e.g. 75000 becomes 0, -3 becomes 0, and 60000 stays. A field still
     * holding a raw nanoTime stamp, because its phase never ended, is far above the limit and so
     * becomes 0.
     */
    public static long sanitizeDuration(long t) {
        if (t > 60 * 1000 || t < 0) {
            t = 0;
        }
        return t;
    }

    /**
     * An instance method, but logLevel is static, so it changes the level for printRequest and
     * printResponse everywhere.
     */
    public void setLevel(LogLevel level) {
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        } else {
            logLevel = level;
        }
    }

    /**
     * Cancels queued calls first, then running ones, whose request tag matches by tag.equals; tag
     * must not be null.
     */
    public static void cancelCalls(OkHttpClient client, Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static void cancelDefaultCalls(Object tag) {
        // Uses the shared client, so getClient must have run first.
        cancelCalls(client, tag);
    }

    /**
     * Builds a new client on each call, with 5 s connect and 10 s read and write timeouts.
     */
    public static OkHttpClient getDefaultClient() {
        OkHttpClient okHttpClient = new okhttp3.OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        return okHttpClient;
    }

    public static void logRequest(Request request) {
        printRequest(request);
    }

    /**
     * Logs the status line, e.g. "<-- 200 OK", at every level, and adds headers and the END marker
     * only at HEADERS. A tag that isn't an EventInfo ends in the catch, which logs with requestId
     * 0.
     */
    private static Response printResponse(Response response) {
        long requestId = 0;
        try {
            requestId = ((EventInfo) response.request().tag()).requestId;
            boolean logHeaders = logLevel == LogLevel.HEADERS;
            log(requestId, false, "<-- " + response.code() + " " + response.message());
            if (logHeaders) {
                Headers headers = response.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    log(requestId, false, headers.name(i) + ": " + headers.value(i));
                }
                log(requestId, false, "<-- END HTTP");
            }
        } catch (Exception e) {
            log(requestId, false, "<-- END HTTP logResponse error: " + e);
        }
        return response;
    }

    /**
     * Logs only at HEADERS: first the request line with method, target and protocol, then each
     * header on its own line.
     */
    private static void printRequest(Request request) {
        long requestId = 0;
        try {
            requestId = ((EventInfo) request.tag()).requestId;
            boolean logHeaders = logLevel == LogLevel.HEADERS;
            if (logHeaders) {
                log(requestId, false, RequestLine.INSTANCE.get(request, Proxy.Type.HTTP));
                Headers headers = request.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    String value = headers.value(i);
                    log(requestId, false, name + ": " + value);
                }
            }
        } catch (Exception e) {
            log(requestId, false, "--> END " + request.method() + " logRequest error: " + e);
        }

    }

    public static Response logResponse(Response response) {
        return printResponse(response);
    }

    public static void reportNetStatus(EventInfo evt) {
        try {
            StringBuffer buffer = new StringBuffer("");
            if (!TextUtils.isEmpty(evt.state)) {
                buffer.append(evt.state + "\t");
            }else{
                if(!TextUtils.isEmpty(evt.sourceName)){
                    buffer.append(evt.sourceName + "\t");
                }
            }
            buffer.append(NetworkClient.sanitizeDuration(evt.maxTime) + "\t")
                    .append(NetworkClient.sanitizeDuration(evt.endTime) + "\t")
                    .append(NetworkClient.sanitizeDuration(evt.durationMs) + "\t")
                    .append(NetworkClient.sanitizeDuration(evt.sumTime) + "\t")
                    .append(evt.sequence + "\t")
                    .append(evt.retryCount + "\t")
                    .append(evt.flags + "\t")
                    .append(evt.stackInfo);
            JSONObject obj = new JSONObject();
            obj.put("data", buffer.toString());
            obj.put("scheme", evt.tagName);
            obj.put("host", evt.targetName);
            logger.info(NET_STATUS_TAG, obj.toString());
        } catch (Throwable e) {
        }
    }

    /** A redirect (its code in retryCount) is logged as a net status line. */
    public static void reportRedirect(EventInfo evt) {
        reportNetStatus(evt);
    }

    /**
     * Fills JSON fields from paras in order, by type, and logs them at error level under
     * MONITOR_TAG. Type 2 logs nothing, and an unlisted type logs only "type". E.g.
     * reportMonitor(1, host, ip, true) from HttpDnsResolver gives host, ip, fixed=true and type 1.
     * Too few paras throw inside the try, so the fields put so far are logged without "type".
     */
    public static void reportMonitor(int errorType, Object... paras) {
        if (logger == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            switch (errorType) {
                case 1:
                    obj.put("host", paras[0]);
                    obj.put("ip", paras[1]);
                    obj.put("fixed", paras[2]);
                    break;
                case 2:
                    return;
                case 3:
                    obj.put("ip", paras[0]);
                    obj.put("api", paras[1]);
                    obj.put("host", paras[2]);
                    break;
                case 4:
                    obj.put("code", paras[0]);
                    obj.put("api", paras[1]);
                    obj.put("ip", paras[2]);
                    obj.put("host", paras[3]);
                    break;
                case 5:
                    obj.put("host", paras[0]);
                    break;
                case 6:
                    obj.put("host", paras[0]);
                    break;
                case 999:
                    obj.put("ip", paras[0]);
                    obj.put("more", paras[1]);
                    obj.put("host", paras[2]);
                    obj.put("api", paras[3]);
                    try {
                        // paras[4] is optional: a missing fifth argument is caught here so the
                        // report still goes out, and only a Throwable is expanded by
                        // recordException.
                        if (paras[4] instanceof Throwable) {
                            recordException((Throwable) paras[4], obj);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
            obj.put("type", errorType);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        logger.error(MONITOR_TAG, obj.toString());
    }

    /**
     * Treats as text any "text" type or a subtype containing form-urlencoded, json, xml or html,
     * matching the subtype case-insensitively. E.g. application/vnd.api+json gives true, image/png
     * false and null false.
     */
    public static boolean isTextBody(MediaType contentType) {
        if (contentType == null) {
            return false;
        } else if (contentType.type() != null && contentType.type().equals("text")) {
            return true;
        } else {
            String subtype = contentType.subtype();
            if (subtype != null) {
                subtype = subtype.toLowerCase();
                if (subtype.contains("x-www-form-urlencoded") ||
                        subtype.contains("json") ||
                        subtype.contains("xml") ||
                        subtype.contains("html"))
                    return true;
            }
            return false;
        }
    }

    /**
     * Only HEADERS is tested: it adds request lines and all headers, while any other level still
     * logs the response status line.
     */
    public enum LogLevel {
        NONE,
        BASIC,
        HEADERS
    }

    /**
     * Shared default, so logging stays at full header detail until setLevel changes it.
     */
    private static volatile LogLevel logLevel = LogLevel.HEADERS;
}
