package com.torbedor.analytics;

import android.content.Context;

import com.torbedor.iReader.tools.LOG;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.SuperPropertiesProvider;

/**
 * The analytics client (under the SDK's shrunk names): queues tracked events with the common
 * properties and the login id, and posts them as a JSON array to the configured server.
 */
public class h {
    private static final String TAG = "Analytics";
    private static final h instance = new h();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String anonymousId = UUID.randomUUID().toString();
    private e config;
    private JSONArray pending = new JSONArray();
    private long pendingBytes;
    private long lastFlush = System.currentTimeMillis();
    private String loginId;
    private JSONObject superProperties = new JSONObject();
    private SuperPropertiesProvider dynamicProvider;

    /** Initialises the client; events tracked before this are kept until a server is known. */
    public static void m2(Context context, e config) {
        synchronized (instance) {
            instance.config = config;
        }
    }

    public static h h2() {
        return instance;
    }

    /** The app is leaving: what is queued is sent. */
    public void g2() {
        flush();
    }

    /** Records the app's install/activation. */
    public void a(JSONObject properties) {
        a1("$AppInstall", properties);
    }

    public synchronized void d0(String loginId) {
        this.loginId = loginId;
    }

    public synchronized void g1(JSONObject properties) {
        if (properties == null) {
            return;
        }
        try {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                superProperties.put(key, properties.get(key));
            }
        } catch (Exception ex) {
            LOG.e(ex);
        }
    }

    public synchronized void n0(SuperPropertiesProvider provider) {
        this.dynamicProvider = provider;
    }

    /** Tracks one event; the queue is sent once it reaches the batch size or the flush interval has passed. */
    public void a1(String eventName, JSONObject properties) {
        boolean send;
        synchronized (this) {
            try {
                JSONObject props = new JSONObject(superProperties.toString());
                JSONObject dynamic = dynamicProvider == null ? null : dynamicProvider.getDynamicSuperProperties();
                copy(dynamic, props);
                copy(properties, props);
                JSONObject event = new JSONObject();
                event.put("type", "track");
                event.put("event", eventName);
                event.put("time", System.currentTimeMillis());
                event.put("distinct_id", loginId != null ? loginId : anonymousId);
                event.put("properties", props);
                long size = event.toString().length();
                // A full cache drops the oldest batch rather than growing without bound.
                if (config != null && pendingBytes + size > config.maxCacheSize) {
                    pending = new JSONArray();
                    pendingBytes = 0;
                }
                pending.put(event);
                pendingBytes += size;
            } catch (Exception ex) {
                LOG.e(ex);
            }
            send = config != null && (pending.length() >= config.flushBulkSize
                    || System.currentTimeMillis() - lastFlush >= config.flushInterval);
        }
        if (send) {
            flush();
        }
    }

    /** Sends the queue in the background. */
    public void flush() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                A();
            }
        });
    }

    /** Sends the queue on the calling thread; on failure the events stay queued. */
    public void A() {
        JSONArray batch;
        String server;
        synchronized (this) {
            if (config == null || pending.length() == 0) {
                return;
            }
            batch = pending;
            server = config.serverUrl;
            pending = new JSONArray();
            pendingBytes = 0;
            lastFlush = System.currentTimeMillis();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(batch.toString().getBytes("utf-8"));
            os.close();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new java.io.IOException("status " + code);
            }
        } catch (Exception ex) {
            LOG.I(TAG, "flush failed: " + ex);
            synchronized (this) {
                for (int i = 0; i < batch.length(); i++) {
                    pending.put(batch.opt(i));
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws Exception {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
