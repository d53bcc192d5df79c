/*
 * Posts one analytics event to the event endpoint, taking its payload from whichever source a
 * constructor filled: a raw string, a JSON object, or a string map that buildParams turns into
 * JSON. The payload goes under "datapoint" and the topic under "topic" in the POST parameters. A
 * 200 response calls reportSuccess. No network, any other status, a null result or an exception
 * calls reportFailure instead, which may store the event through BEvent. setConfig must come
 * before run for the config to take effect.
 */
package app.core;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时事件上传任务类。
 * 将埋点事件参数封装为 JSON 数据后通过 HTTP POST 上传到服务端，
 * 上传失败时交由 BEvent 记录为失败事件。
 */
public class RealtimeUploadTask implements Runnable {
    /**
     * Input for buildParams, and the first choice when reportFailure records a failed event.
     */
    private Map<String, String> params;
    private String dataString;
    private JSONObject jsonData;
    private boolean dataOnly;
    /**
     * Null means no param-data override and no upload listener.
     */
    private EventConfig config;
    /**
     * Set per instance by the constructor, and by any "topic" entry read in buildParams.
     */
    private String topicName;
    // Key for data parameter
    public static final String DATAPOINT_KEY = "datapoint";
    // Key for topic parameter
    public static final String TOPIC_KEY = "topic";

    public RealtimeUploadTask(String topicName, Map<String, String> params) {
        this.topicName = topicName;
        this.params = params;
    }

    public RealtimeUploadTask(String topicName, Map<String, String> params, boolean dataOnly) {
        this.topicName = topicName;
        this.params = params;
        this.dataOnly = dataOnly;
    }

    public RealtimeUploadTask(String topicName, String dataString) {
        this.topicName = topicName;
        this.dataString = dataString;
    }

    public RealtimeUploadTask(String topicName, JSONObject jsonData) {
        this.topicName = topicName;
        this.jsonData = jsonData;
    }

    public RealtimeUploadTask(String topicName, JSONObject jsonData, boolean dataOnly) {
        this.topicName = topicName;
        this.jsonData = jsonData;
        this.dataOnly = dataOnly;
    }

    /**
     * 安全获取数据字符串，异常时返回空 JSON。
     * @param str 数据字符串
     * @return dataString
     */
    private String safeDataString(String str) {
        // Reached only with a non-null string from run, so in practice an empty string becomes
        // "{}" and anything else is sent as it is.
        try {
            return TextUtils.isEmpty(str) ? "{}" : str;
        } catch (Exception e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    /**
     * 将 JSONObject 转换为字符串。
     * @param jsonObject JSON 数据
     * @return dataString
     */
    private String toDataString(JSONObject jsonObject) {
        // A null object also yields "{}".
        String tmpDataString = "{}";
        try {
            if (jsonObject != null) {
                tmpDataString = jsonObject.toString();
            }
        } catch (Exception e) {
            LOG.e("buildDataParams fail::", e);
        }
        return tmpDataString;
    }

    private String buildParams(Map<String, String> mSegmentation) {
        // A fastjson JSON param data on the config replaces the map entirely, so the map's "topic"
        // entry is then not applied either.
        if (config != null && config.getParamData() instanceof JSON) {
            return config.getParamData().toString();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            if (mSegmentation != null && !mSegmentation.isEmpty()) {
                for (Map.Entry<String, String> object : mSegmentation.entrySet()) {
                    if (!TextUtils.isEmpty(object.getKey()) && object.getValue() != null) {
                        // A "topic" entry is taken out of the payload: {"topic":"t2","a":"1"}
                        // sends {"a":"1"}. Entries with an empty key or a null value are dropped,
                        // and a null or empty map gives "{}".
                        if (TextUtils.equals(TOPIC_KEY, object.getKey())) {
                            topicName = object.getValue();
                        } else {
                            jsonObject.put(object.getKey(), object.getValue());
                        }
                    }
                }
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    /**
     * 上传失败时，若监听器未处理，则将数据交给 BEvent 记录为失败事件。
     */
    public void reportFailure() {
        LOG.d("realtime2 RealTimeUploader onUploadError "
                + "mSegmentation: " + params + " mConfig: " + config);
        // A listener whose onFail returns true suppresses the failed-event record.
        if (config == null || config.getUploadListener() == null
                || !config.getUploadListener().onFail()) {
            // Fallback order: the raw map with any "topic" entry still inside, then jsonData, then
            // a non-empty dataString, then config param data; if none applies, nothing is
            // recorded. By this point topicName already reflects any override made in buildParams.
            if (params != null) {
                BEvent.addRealtimeFailedEvent(topicName, params);
            } else if (jsonData != null) {
                BEvent.addRealtimeFailedEvent(topicName, jsonData.toString());
            } else if (!TextUtils.isEmpty(dataString)) {
                BEvent.addRealtimeFailedEvent(topicName, dataString);
            } else if (config != null && config.getParamData() instanceof JSON) {
                BEvent.addRealtimeFailedEvent(topicName, config.getParamData().toString());
            }
        }
    }

    /**
     * 上传成功回调。
     */
    public void reportSuccess () {
        // Without a config or listener, success has no further effect.
        if(config != null && config.getUploadListener() != null) {
            config.getUploadListener().onSuccess();
        }
    }

    @Override
    public void run() {
        try {
            // A net type of -1 counts as offline, so the failure path runs without sending any
            // request.
            if (Device.getNetType() != -1) {
                HttpRequest httpRequest = new HttpRequest(1);

                // This local map shadows the params field, so the field is passed to buildParams
                // explicitly as this.params.
                ArrayMap<String, String> params = new ArrayMap<>();
                // A non-null dataString wins even when empty, then jsonData, then the map.
                if (dataString != null) {
                    params.put(DATAPOINT_KEY, safeDataString(dataString));
                }
                else if(jsonData != null){
                    params.put(DATAPOINT_KEY, toDataString(jsonData));
                } else {
                    params.put(DATAPOINT_KEY, buildParams(this.params));
                }
                // Set after buildParams so that a map "topic" entry has already replaced
                // topicName.
                params.put(TOPIC_KEY, topicName);
                httpRequest.setPostParams(params);
                HttpResult httpResult = httpRequest.execute(URL.appendURLParam((URL.URL_BEVENT_BASE)));
                // Only exactly 200 counts as success.
                if (httpResult != null && httpResult.code == HttpURLConnection.HTTP_OK) {
                    reportSuccess();
                } else {
                    reportFailure();
                    LOG.e("post realTime event fail because of http response code  is not 200");
                }
            } else {
                reportFailure();
                LOG.e("post realTime event fail because of no network");
            }
        } catch (IOException e) {
            // Failures in the request or in building parameters all end in reportFailure, so the
            // event can still be recorded.
            reportFailure();
            LOG.e("post realTime event fail:", e);
            LOG.E("http",e.getMessage());
        } catch (Exception e) {
            reportFailure();
            LOG.e("post realTime event fail:", e);
        }
    }


    /**
     * Call before run: buildParams, reportSuccess and reportFailure read config only when they
     * execute.
     */
    public void setConfig(EventConfig config) {
        this.config = config;
    }
}
