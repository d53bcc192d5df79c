/*
 * Fetches a server time stamp over HTTP and passes it to the native aac and core modules, and
 * saves or restores byte blobs as Base64 strings in SPHelper storage under prefixed keys. The
 * constructor installs internalListener as the active StatusListener. getTimeStamp reports onError
 * straight away when there is no network. Otherwise it sends a GET and turns HTTP event 0
 * (failure) or event 5 (response string) into onStatus or onError. With the internal listener,
 * onStatus applies the server time and sets the static ready flag, while onError falls back to the
 * phone clock in seconds. Because the flag is static, it is shared by every instance.
 */
package com.torbedor.iReader.core.drm;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.StatusListener;

//阅读器帮助类
public class DRMHelper {
    /**
     * Prepended to every key in setDrmCore and getDrmCore so these blobs have their own key space,
     * e.g. key "abc" is stored as "DRM_CORE_PREFIX_abc".
     */
    public static final String DRM_CORE_PREFIX = "DRM_CORE_PREFIX_";
    /**
     * Static, so once any instance applies a server time stamp, later getTimeStamp calls on
     * instances still using internalListener skip the request.
     */
    private static boolean DRM_timeStampReady;
    private app.core.StatusListener listener;
    private CacheHttpClient httpClient;

    /**
     * Returns body.timeStamp only when the top-level code is 0. A non-zero code gives null, and so
     * does a missing field or malformed JSON, because the exception is caught. getTimeStamp treats
     * null or empty as an error.
     */
    private String parseTimeStamp(String httpResult) {
        String TimeStamp = null;
        try {
            JSONObject jsonObject = new JSONObject(httpResult);
            int mCode = jsonObject.getInt("code");
            if (mCode == 0) {
                JSONObject JSONObject = jsonObject.getJSONObject("body");
                TimeStamp = JSONObject.getString("timeStamp");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return TimeStamp;
    }

    public static boolean setTimeStampReady(boolean ready) {
        DRM_timeStampReady = ready;
        return DRM_timeStampReady;
    }

    @Keep
    public static boolean getDrmCore(String key, byte[] data) {
        if (TextUtils.isEmpty(key) || data == null)
            return false;
        key = DRM_CORE_PREFIX + key;
        String data_b64 = SPHelper.getInstance().getString(key, null);
        if (data_b64 == null)
            return false;
        byte[] tmpData = Base64.decode(data_b64, Base64.DEFAULT);
        if (tmpData.length != data.length)
            return false;
        System.arraycopy(tmpData, 0, data, 0, data.length);
        return true;
    }

    /**
     * Default listener. onStatus gives the server time stamp string to both native modules.
     * onError gives them the current phone time in whole seconds instead (milliseconds / 1000).
     * Throwables are caught and logged so a failing native call does not escape into the HTTP
     * callback.
     */
    private app.core.StatusListener internalListener = new app.core.StatusListener() {

        @Override
        public void onError(String msg) {
            try {
                aac.setPhoneCurtTime(System.currentTimeMillis() / 1000);
                core.setPhoneCurtTime(System.currentTimeMillis() / 1000);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }

        @Override
        public void onStatus(String timeStamp) {
            try {
                aac.setMemTime(timeStamp);
                core.setMemTime(timeStamp);
                // Reached only after both native calls returned. If either throws, the flag stays
                // false and the next getTimeStamp asks the server again.
                setTimeStampReady(true);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    };

    public DRMHelper() {
        super();
        // Field initializers run before the constructor body, so internalListener is already
        // non-null here.
        setDRMTimeStampListener(internalListener);
    }

    // 获取时间戳
    public void getTimeStamp() {
        // Skips the request only when a time stamp is ready and the internal listener is active. A
        // caller-supplied listener always gets a fresh request and therefore a callback.
        if (DRM_timeStampReady && internalListener == listener)
            return;
        // A network type of -1 is handled as offline. The listener gets onError(""), which for the
        // internal listener means falling back to phone time.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (listener != null) {
                listener.onError("");
            }
            return;
        }
        // A new client is created on every call and replaces the field.
        httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel event, int eventType, Object Param) {
                switch (eventType) {
                    case 0: // request failed
                        if (listener != null)
                            listener.onError(Param != null ? (String) Param : "");
                        break;
                    case 5: // response string received
                        if (Param != null) {
                            String gotResult = (String) Param;
                            String gotTimeStamp = parseTimeStamp(gotResult);

                            // If the response has no usable time stamp, onError receives the raw
                            // response text as its message.
                            if (!TextUtils.isEmpty(gotTimeStamp) && listener != null) {
                                listener.onStatus(gotTimeStamp);
                            } else {
                                if (listener != null) {
                                    listener.onError(Param != null ? (String) Param : "");
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(Param != null ? (String) Param : "");
                            }
                        }
                        break;
                }
            }

        });
        // The time stamp URL gets the app's parameters appended without a signature.
        String mURl = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);
        httpClient.get2(mURl);
    }

    public void setDRMTimeStampListener(app.core.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Counterpart of getDrmCore, using the same prefix and Base64.DEFAULT flags so the blob
     * decodes back to the same bytes. The key is not checked: a null key is concatenated as
     * "null".
     */
    @Keep
    public static void setDrmCore(String key, byte[] data) {
        key = DRM_CORE_PREFIX + key;
        SPHelper.getInstance().setString(key, new String(Base64.encode(data, Base64.DEFAULT)));
    }

}
