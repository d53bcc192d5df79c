package com.torbedor.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.report.ReportManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.NetworkUtil;

/**
 * Batches per-host network timing lines for the hosts in the hosts list and posts them gzipped.
 * All state is static and is touched only inside the synchronized methods, which share the class
 * lock.
 */
public class NetworkMetricReporter {

    public static List<String> hosts = new ArrayList<String>();
    public static boolean enabled;

    private static long lastSendTime;

    private static int pendingCount;

    public static JSONObject pendingJson;
    public static JSONObject httpJson;
    public static JSONObject httpsJson;

    public static final int FLUSH_MAX_COUNT = 30;
    public static final int FLUSH_MIN_COUNT = 5;

    public static final int MAX_AGE_MS = 10 * 60 * 1000;

    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    /**
     * Runs only under the class lock from recordMetric. Retries are 0 and the listener ignores
     * every event, so the buffers are cleared whatever the post outcome and a failed post drops
     * the batch.
     */
    private static synchronized void sendPending() {
        if (pendingJson == null)
            return;

        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setMaxRetryCount(0);
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel netRequest, int what, Object obj) {
            }
        });

        byte[] data = gzip(pendingJson.toString());
        // The sign is the MD5 of the uncompressed JSON text plus the salt, so it must come from
        // the same string that was gzipped.
        String url = ReportManager.getRadomHost() + "log_agent/network_metric?sign=" + MD5.getMD5(pendingJson.toString() + SIGN_SALT);

        httpClient.postBytes(url, data);

        lastSendTime = System.currentTimeMillis();
        pendingJson = null;
        httpJson = null;
        httpsJson = null;

        pendingCount = 0;
    }

    /**
     * Returns null for null or empty input and on any stream error. The text is encoded with the
     * platform default charset.
     */
    public static byte[] gzip(String str) {
        if (TextUtils.isEmpty(str)) return null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(bout);
            gout.write(str.getBytes());
            gout.close();
            byte[] gzipdata = bout.toByteArray();
            bout.flush();
            bout.close();
            return gzipdata;
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Expects a JSON string with "scheme", "host" and "data". Hosts not in the hosts list are
     * ignored, and any exception is swallowed, so malformed input is dropped.
     */
    public static synchronized void recordMetric(String str) {
        try {
            if (!enabled)
                return;
            if (hosts == null || hosts.size() <= 0)
                return;
            if (TextUtils.isEmpty(str))
                return;

            JSONObject json = new JSONObject(str);
            String scheme = json.optString("scheme");
            String host = json.optString("host");
            if (TextUtils.isEmpty(host) || !hosts.contains(host))
                return;

            // A new batch starts its age timer here, so MAX_AGE_MS counts from the first accepted
            // entry, not from the last send.
            if (pendingJson == null) {
                lastSendTime = System.currentTimeMillis();
                pendingJson = new JSONObject();
                pendingJson.put("p2", Device.channel);
                pendingJson.put("p3", Device.APP_UPDATE_VERSION);
                pendingJson.put("usr", Account.getInstance().getUserName());
                pendingJson.put("p16", DeviceInfor.urlEncode(DeviceInfor.mModelNumber));

                JSONObject logJson = new JSONObject();
                pendingJson.put("logs", logJson);
                httpJson = new JSONObject();
                httpsJson = new JSONObject();
                logJson.put("http", httpJson);
                logJson.put("https", httpsJson);

                pendingCount = 0;
            }

            // An entry with no scheme still creates the batch header but adds no line and is not
            // counted.
            if (!TextUtils.isEmpty(scheme)) {
                StringBuffer sb = new StringBuffer();
                sb.append(System.currentTimeMillis() + "\t");
                sb.append(NetworkUtil.getWifiIp(APP.getAppContext()) + "\t");
                sb.append(json.optString("data"));

                JSONObject subLogJson;
                // Any scheme other than https, compared case-insensitively, goes to the http
                // bucket.
                if (scheme.equalsIgnoreCase("https")) {
                    subLogJson = httpsJson;
                } else {
                    subLogJson = httpJson;
                }

                if (subLogJson != null) {
                    String oldInfo = subLogJson.optString(host);
                    if (TextUtils.isEmpty(oldInfo)) {
                        subLogJson.put(host, sb.toString());
                    } else {
                        // Repeated entries for one host are joined with newlines into one value,
                        // e.g. two calls give "t1\tip\tdata1\nt2\tip\tdata2".
                        subLogJson.remove(host);
                        subLogJson.put(host, oldInfo + "\n" + sb.toString());
                    }
                    pendingCount++;
                }
            }

            // Sends when the batch is older than ten minutes and holds at least 6 entries, or as
            // soon as it holds 30.
            if ((System.currentTimeMillis() - lastSendTime > MAX_AGE_MS && pendingCount > FLUSH_MIN_COUNT)
                    || pendingCount >= FLUSH_MAX_COUNT) {
                sendPending();
            }

        } catch (Throwable e) {
        }
    }
}
