/*
 * Records network failures and reports them to a logging endpoint as signed POST requests.
 * reportHttpError takes an error description as a JSON string and works on a private background
 * thread: it drops the report when the switch is off, when there is no network, or when the same
 * host, path and type were sent within two minutes, then adds local addresses, DNS and, for most
 * types, a ping result before sending. reportNetError builds a report from a URL plus an exception
 * or HTTP code and sends it at once on the caller's thread. Both end in upload, which wraps the
 * data with device and user fields, signs the parameters and logs the server's answer.
 */
package com.torbedor.iReader.networkDiagnose.errorUpload;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DeviceInfoUtil;
import app.core.HttpResult;
import app.core.NetworkUtil;
import app.core.Pinger;
import app.core.StringUtil;

/**
 * 说明：网络超时和异常上报和记录
 */
public class NetworkErrorUploader {
    /**
     * 每次上报间隔
     */
    private static final long DUPLICATE_INTERVAL_MS = 120000;
    /**
     * Hold the values last read by appendLocalNetInfo; each call overwrites them and they only
     * serve to fill the report.
     */
    private String localIp;
    private String localDnsInfo;
    private String gatewayIp;
    private String dns1;
    private String dns2;
    /**
     * 上报线程Handler
     */
    private HandlerThread uploadThread;
    /**
     * Runs the reportHttpError work; upload does its network I/O synchronously, so posting here
     * keeps that work off the caller's thread.
     */
    private Handler uploadHandler;

    /**
     * Key: host + api + "_" + type，Value: 上次上报时间
     */
    private ArrayMap<String, Long> lastUploadTimes;

    /**
     * The holder defers construction, and with it the thread start, until getInstance is first
     * called.
     */
    public static class Holder {
        public static final NetworkErrorUploader INSTANCE = new NetworkErrorUploader();

        private Holder() {
        }
    }

    private NetworkErrorUploader() {
        // The map is read and written only inside runnables posted to uploadHandler, so all access
        // stays on that one thread; ArrayMap does no locking of its own.
        lastUploadTimes = new ArrayMap<>();
        // 10：后台线程优先级
        uploadThread = new HandlerThread("NetworkErrorUploader", 10);
        CrashHandler.getInstance().wrapIgnoreThread(uploadThread);
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
    }

    public static NetworkErrorUploader getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 上报客户端异常
     *
     * @param jsonObject 数据实体（注意: 不包含 '"data"' 等外围数据结构）
     */
    private void uploadClientException(JSONObject jsonObject) {

        // Every report from this class goes out under this one topic.
        upload(jsonObject, "ireader.client.exception");
    }

    /**
     * 上报网络异常错误
     *
     * @param url       请求的Url链接
     * @param exception 捕获到的异常
     * @param code      请求的HTTP返回结果
     */
    public void reportNetError(String url, Throwable exception, int code) {
        if (StringUtil.isBlank(url)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            if (exception != null) {
                // An exception wins over the code: with both given, type 999 and the stack are
                // sent and the code is dropped; with neither, the report carries no type.
                jsonObject.put("type", 999);
                jsonObject.put("more", "Monitor log net error");
                appendErrorDetail(exception, jsonObject);
            } else {
                if (code != 0) {
                    jsonObject.put("type", 4);
                    jsonObject.put("code", code);
                }
            }
            String host;
            String api;
            // A malformed URL throws here, and the report is dropped after logging.
            URL url1 = new URL(url);
            host = url1.getHost();
            api = url1.getPath();
            jsonObject.put("host", host);
            jsonObject.put("api", api);

            // Unlike reportHttpError, this path applies no switch and no duplicate window and
            // sends on the calling thread.
            uploadClientException(jsonObject);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 将异常及其原因的堆栈写入上报数据
     */
    private void appendErrorDetail(Throwable err, JSONObject payload) {
        if (err == null) {
            return;
        }
        PrintWriter pw = null;
        try {
            StringWriter sw = new StringWriter();
            pw = new PrintWriter(sw);
            // The trace goes both into the report buffer and to standard error; each cause in the
            // chain is then written the same way.
            err.printStackTrace(pw);
            err.printStackTrace();

            Throwable cause = err.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause.printStackTrace();
                cause = cause.getCause();
            }
            pw.close();

            String error = sw.toString();
            // The text is cut to its first 2000 characters, so a 2500-character trace sends 2000.
            if (error.length() >= 2000) {
                error = error.substring(0, 2000);
            }
            payload.put("error_detail", error);

            payload.put("error_name", err.getClass());
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            FILE.close(pw);
        }
    }

    /**
     * 上传普通网络异常
     *
     * @param urlStr 描述异常请求的JSON字符串
     */
    public void reportHttpError(final String urlStr) {

        if (StringUtil.isEmpty(urlStr)) {
            return; // 不用上报
        }
        // The switch is read on the calling thread and counts as on when it was never stored.
        boolean httpErrorSwitch = SPHelper.getInstance().getBoolean("httpErrorSwitch", true);
        if (!httpErrorSwitch) {//关闭了网络请求异常上报
            return;
        }
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Device.getNetType() == -1) // 无网络情况下的异常不纳入上传范围,不传直接返回
                        return;

                    JSONObject jsonObject = new JSONObject(urlStr);
                    // A missing type reads as -1, which falls through to the ping branch below.
                    int type = jsonObject.optInt("type", -1);
                    String host = jsonObject.optString("host", null);
                    if (StringUtil.isEmpty(host)) {
                        return;
                    }
                    String paramUrl = jsonObject.optString("api", "");

                    // The key joins host, path and type: host a.com, api /x and type 5 give
                    // a.com/x_5, so a different type on the same path is tracked apart.
                    boolean duplicate = lastUploadTimes.containsKey(host + paramUrl + "_" + type);
                    // 仅考虑最近两分钟内是否已上传过
                    if (duplicate) {
                        long lastTime = lastUploadTimes.get(host + paramUrl + "_" + type);
                        // With a last upload at T, a report at T+60,000 ms is skipped and one at
                        // T+130,000 ms goes out, since only gaps under 120,000 ms count as
                        // duplicates.
                        duplicate = System.currentTimeMillis() - lastTime < DUPLICATE_INTERVAL_MS;

                        // 已在DUPLICATE_INTERVAL_MS内上传过, 不再重复上传
                        if (duplicate) {
                            LOG.d("skip.." + host + paramUrl + "_" + type);
                            return;
                        }
                    }

                    appendLocalNetInfo(jsonObject); // 记录本地网络数据信息

                    // Types 2 and 5 go out without a ping; every other type gets one, taken on
                    // this thread before the upload.
                    if (type == 2 || type == 5) {

                        uploadClientException(jsonObject);
                        lastUploadTimes.put(host + paramUrl + "_" + type, System.currentTimeMillis());
                    } else {

                       if (type == 999 || type == 998) {
                            String more = "";
                            try {
                                more = jsonObject.optString("more");
                                // Reports whose more text contains "Socket closed" are dropped and
                                // not recorded in the map, so a later one is not held back.
                                if (!StringUtil.isEmpty(more) && more.contains("Socket closed")) {
                                    return;
                                }
                            } catch (Throwable e) {
                                LOG.e(e);
                            }
                       }

                       appendPingInfo(jsonObject); // 记录Ping数据信息
                       uploadClientException(jsonObject);
                       // The time is stored once upload returns, whether or not the server
                       // accepted the report, since upload passes no result back.
                       lastUploadTimes.put(host + paramUrl + "_" + type, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    /**
     * 记录远程主机的Ping数据
     */
    private void appendPingInfo(JSONObject situation) {

        appendPingResult(situation);
    }

    /**
     * 将当前域名现场的Ping结果记录到错误信息中
     */
    private void appendPingResult(JSONObject situationObject) {
        try {
            StringBuilder pingResultInfo = new StringBuilder(500);

            // 开始ping操作
            Pinger pinger = new Pinger(4);
            // 获取域名的Ping结果
            String ipInPing = situationObject.optString("host", null);
            if (!StringUtil.isEmpty(ipInPing)) {
                pingResultInfo.append("ping HostIP " + ipInPing + "...  ");
                pingResultInfo.append(pinger.ping(ipInPing));
            }
            // The ping key is written even when the host is empty; exceptions other than
            // JSONException pass to the caller.
            situationObject.put("ping", pingResultInfo.toString());
        } catch (JSONException e) {
            LOG.e("getPingResult fail because of JSONException");
        }
    }

    /**
     * 记录客户端所处本地网络环境的信息
     *
     * @param situation 日志信息集
     */
    public void appendLocalNetInfo(JSONObject situation) {
        try {
            if (Device.getNetType() == 3) { // 连接的是WiFi
                localIp = NetworkUtil.getWifiIp(APP.getAppContext());
                gatewayIp = NetworkUtil.getGatewayIp(APP.getAppContext());
                situation.put("localIP", localIp);
                situation.put("localGateway", gatewayIp);
            } else {
                // Every other network type records only a local IP and no gateway.
                localIp = NetworkUtil.getLocalIpByMobile();
                situation.put("localIP", localIp);
            }

            dns1 = NetworkUtil.getSystemProp("dns1");
            dns2 = NetworkUtil.getSystemProp("dns2");
            // If either lookup returns null, string concatenation writes the text null in its
            // place, for example dns1:null ,dns2:null.
            localDnsInfo = "dns1:" + dns1 + " ,dns2:" + dns2;
            situation.put("localDNS", localDnsInfo);
        } catch (JSONException e) {
            LOG.e("recordLocalNetEnvironmentInfo fail because of JSONException");
        }
    }

    /**
     * 上报客户端异常的网络数据
     *
     * @param data  异常上报的数据内容
     * @param topic 异常上报的Key信息
     */
    public void upload(JSONObject data, String topic) {

        if (Device.getNetType() != -1) {
        } else { // 无网络提供的错误数据默认放弃上传
            return;
        }

        try {
            String dataStr = buildRequestBody(data);

            HttpRequest httpRequest = new HttpRequest(1);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("data", dataStr);
            params.put("public_params", buildPublicParams());
            params.put("topic", topic);
            params.put("sign_type", "MD5");
            // The sign is computed once the other four entries are in the map and before the sign
            // entry itself is added.
            params.put("sign", DeviceInfoUtil.signParams(params, "topic"));
            httpRequest.setPostParams(params);
            // The request runs synchronously; success needs HTTP 200 plus a code of 0 in the JSON
            // reply, and every outcome is only logged.
            HttpResult result = httpRequest.execute(com.torbedor.report.ReportManager.getRadomHost() + "log_agent/rlog");
            if (result != null && result.code == HttpURLConnection.HTTP_OK) {
                String response = result.text;
                JSONObject json = new JSONObject(response);
                int code = json.optInt("code", -1);
                if (code == 0) {
                    LOG.d("upload success");
                } else {

                    LOG.e("upload fail because of return code is not zero");
                }
            } else {

                LOG.e("upload fail because of HTTP code is not 200");
            }

        } catch (IOException e) {

            // Only IOException, JSONException and NullPointerException are caught here; other
            // exceptions reach the caller.
            LOG.e("upload fail because of IOException");
        } catch (JSONException e) {

            LOG.e("upload fail because of JSONException");
        } catch (NullPointerException e) {

            LOG.e("upload fail because of NullPointerException");
        }

    }

    /**
     * 构造POST包的data内容
     *
     * @param body 业务上层数据（及{}内容）
     * @return 整合后的POST请求的data包内容
     */
    private String buildRequestBody(JSONObject body) throws JSONException {
        // Produces the shape {event_id, params:{data, time, p3, usr, net, p16, p26}}, with the
        // caller's JSON nested as params.data and p16 and p26 holding the device model and SDK
        // level.
        JSONObject dataObject = new JSONObject();
        dataObject.put("data", body);
        dataObject.put("time", System.currentTimeMillis());
        dataObject.put("p3", Device.getP3());
        dataObject.put("usr", Account.getInstance().getUserName());
        dataObject.put("net", Device.getNetType());
        dataObject.put("p16", Build.MODEL);
        dataObject.put("p26", Build.VERSION.SDK_INT);

        JSONObject bodyObject = new JSONObject();
        bodyObject.put("event_id", "android.ireader.http.error");
        bodyObject.put("params", dataObject);
        return bodyObject.toString();
    }

    /**
     * 构造POST包的public_params内容
     *
     * @return 整合后的POST请求的public_params包内容
     */
    private String buildPublicParams() {
        // If any put fails, the method logs and falls back to an empty string for public_params.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceInfoUtil.getUtdid(BEvent.getAppContext()));
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            jsonObject.put("channel_id", Device.channel);
            jsonObject.put("app_platform", "501603");
            jsonObject.put("ts", "" + System.currentTimeMillis());
            return jsonObject.toString();

        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }

        return "";
    }

}
