package com.torbedor.net;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

import app.core.CountedLabel;
import app.core.EventInfo;
import app.core.ErrorHandler;
import app.core.HttpEventListener;
import app.core.ItemRecord;
import app.core.MonitorListener;
import app.core.NetworkTypeProvider;

public abstract class HttpChannel extends NetHandlerBase {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 32;//32kb

    public String encodedPath;
    public String host;

    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    private static long sRequestId = 0;

    private boolean ifModifiedSince;
    private String lastModified;

    private int statusCode;

    private String cdnUrl;//记录下来主要是用于如果是301/302下一次请求的

    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;

    private byte postData[];

    private int method = 0;// 0 = GET, 1 = POST, 2 = HEAD
    private int mode = 0;//0=text,1=bytes,2=file,3=head

    private int maxRetryCount = 3;
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    private String filePath;
    private boolean keepFile;
    private boolean fileUpload = false;
    private int downloadedBytes = 0;
    private int contentLength;
    public EventInfo requestInfo;
    public HttpEventListener eventListener;
    private Call currentCall;
    private ErrorHandler exceptionListener;

    private Map<String, String> formParams;

    private Object addedData;

    public HttpChannel() {
        requestHeaders = new LinkedHashMap<>();
        responseHeaders = new LinkedHashMap<>();
        formParams = new HashMap<>();
        init(getNetWorkHandler());
    }


    /**
     * 透传provider
     *
     * @param networkTypeProvider
     */
    public HttpChannel(NetworkTypeProvider networkTypeProvider) {
        requestHeaders = new LinkedHashMap<>();
        responseHeaders = new LinkedHashMap<>();
        formParams = new HashMap<>();
        init(networkTypeProvider);
    }

    private void init(NetworkTypeProvider networkTypeProvider) {
        NetworkClient.setDefaultLog(logHandler = getLogHandler());
        //set provider
        this.networkHandler = networkTypeProvider;

        synchronized (HttpChannel.class) {
            if (requestInfo == null) {
                requestInfo = new EventInfo();
            }
            if (sRequestId == 0) {
                NetworkClient.log(1, false, "===ApplicationFirstChannel===");
            }
            requestInfo.requestId = ++sRequestId;
        }
    }

    private boolean isCancelled() {
        boolean isCancelled = true;
        try {
            isCancelled = (currentCall == null || currentCall.isCanceled());
        } catch (Throwable ignored) {
        }
        return isCancelled;
    }

    /**
     * 转换url，方便重新定制resolveUrl。该回调在performRequest的时候
     *
     * @param url 原始url
     * @return 转换后的url
     */
    public String resolveUrl(String url) {
        return url;
    }

    private void performRequest(boolean isSync, final String url, int method, int mode) {
        try {
            //网络不可用，直接回调错误并return
            if (null != networkHandler && networkHandler.getNetWorkType() == -1) {
                eventListener.onHttpEvent(this, 0, "net invalid");
                return;
            }
            //url is null,直接回调错误并return
            if (NetUtils.isNullString(url)) {
                eventListener.onHttpEvent(this, 0, "url is null");
                return;
            }
            //resolve url
            this.cdnUrl = resolveUrl(url);
            // 当前操作
            this.method = method;
            this.mode = mode;
            // 文件下载前删除旧的临时文件（表单上传除外）
            if ((method != 1 || fileUpload) && mode == 2 && !keepFile) {
                deleteTempFile();
            }


            Request.Builder builder = new Request.Builder()
                    .url(this.cdnUrl)
                    .tag(requestInfo);

            requestInfo.retryLimit = maxRetryCount;
            requestInfo.detail = url;
            //网络类型
            if (networkHandler != null && networkHandler.getNetWorkType() == 3) {
                requestInfo.flags |= 0x1;
            }

            Headers headers = getHeaders();
            if (headers != null) {
                builder.headers(headers);
            }

            // 请求
            switch (method) {
                case 0:
                    builder = builder.get();
                    break;
                case 1:
                    builder = builder.post(getRequestBody());
                    break;
                case 2:
                    builder = builder.head();
                    break;
            }

            requestInfo.apConfig = new MonitorListener() {
                @Override
                public void onRequest(Request request) {

                }

                @Override
                public void onResponse(Response response) {
                    if (null != response) {
                        statusCode = response.code();
                        if (isRedirect() && response.body() != null) {
                            try {
                                Headers headers = (Headers) getFieldValue((RealResponseBody) response.body(), "headers");
                                String location = headers.get("location");
                                if (!TextUtils.isEmpty(location)) {
                                    cdnUrl = location;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (eventListener != null) {
                            setResponseProperty(response.headers());
                            if (ifModifiedSince) {
                                lastModified = responseHeaders.get("last-modified");
                            }
                            eventListener.onHttpEvent(HttpChannel.this, 10, responseHeaders);
                        }
                    }
                }
            };
            //是否信任host,调用拓展方法来判断
            Request request = builder.build();
            HttpUrl httpUrlReal = request.url();
            host = httpUrlReal.host();
            encodedPath = httpUrlReal.encodedPath();
            //构建httpClient
            OkHttpClient httpClient = NetworkClient.getClient(requestInfo);
            //根据是否信任host来设置如何处理sslError
            if (httpUrlReal.isHttps() && !isTrustedHost(httpUrlReal.host())) {
                NetworkClient.SslConfig sslConfig = NetworkClient.createSslConfig(null, null, null, null);
                httpClient = httpClient.newBuilder()
                        .hostnameVerifier(NetworkClient.allowAllHostnames)
                        .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
                        .build();
            }
            currentCall = httpClient.newCall(request);
            if (isSync) {
                Response response = currentCall.execute();
                handleResponse(response);
            } else {
                currentCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (exceptionListener == null || !exceptionListener.handleError(HttpChannel.this, e)) {
                            if (!isCancelled()) {
                                String msg = "call error:" + e;
                                notifyError(msg);
                                NetworkClient.reportMonitor(999, requestInfo.state, e.toString(), host, encodedPath, e);
                                requestInfo.flags |= 0x2;
                                NetworkClient.reportNetStatus(requestInfo);
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResponse(response);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            if (exceptionListener == null || !exceptionListener.handleError(HttpChannel.this, e)) {
                if (!isCancelled()) {
                    String msg = "performRequest error:" + e;
                    notifyError(msg);
                    NetworkClient.reportMonitor(2, host, requestInfo.state, encodedPath, e.getMessage());
                    requestInfo.flags |= 0x2;
                    NetworkClient.reportNetStatus(requestInfo);
                }
            }
        } catch (final Throwable throwable) {
            if (exceptionListener == null || !exceptionListener.handleError(HttpChannel.this, throwable)) {
                if (!isCancelled()) {
                    String throwableMsg = "performRequest error:" + throwable;
                    notifyError(throwableMsg);
                    NetworkClient.reportMonitor(999, requestInfo.state, throwable.toString(), host, encodedPath, throwable);
                    requestInfo.flags |= 0x2;
                    NetworkClient.reportNetStatus(requestInfo);
                }
            }
        }
    }

    private Headers getHeaders() {
        Headers.Builder builder = new Headers.Builder();
        try {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            String msg = "getHeaders error:" + e;
            notifyError(msg);
        }
        return builder.build();
    }

    private RequestBody getRequestBody() {
        RequestBody requestBody = null;
        //这里是bytes类型post data
        if (postData != null) {
            String contentType = requestHeaders.get("Content-Type");
            if (NetUtils.isNullString(contentType)) {
                requestBody = RequestBody.create(FORM_MEDIA_TYPE, postData);
            } else {
                MediaType mediaType = MediaType.parse(contentType);
                requestBody = RequestBody.create(mediaType, postData);
            }
        } else if (!fileUpload && method == 1 && mode == 2) {//以文件上传为post多表单数据时会存在line:2 1 2 情况，line3 file upload
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            //添加post form params
            if (formParams != null && formParams.size() > 0) {
                for (Map.Entry<String, String> entry : formParams.entrySet()) {
                    RequestBody requestBodyTemp = RequestBody.create(null, entry.getValue());
                    builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""), requestBodyTemp);
                }
            }
            File file = new File(filePath);
            if (file.exists()) {
                String fileName = filePath;
                String fileExtension = NetUtils.getMimeType(fileName);
                RequestBody fileBody = RequestBody.create(MediaType.parse(fileExtension), file);
                builder.addFormDataPart("pic", fileName, fileBody);
            }
            requestBody = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            try {
                for (Map.Entry<String, String> entry : formParams.entrySet()) {
                    if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                        builder.add(entry.getKey(), entry.getValue());
                    }

                }
                requestBody = builder.build();
            } catch (Exception e) {
                String msg = "getRequestBody error:" + e;
                notifyError(msg);
            }
        }
        return requestBody;
    }

    private void handleResponse(Response response) {
        try {
            if (isCancelled()) {
                String msg = "call is canceled";
                notifyError(msg);
                return;
            }
            this.statusCode = response.code();
            requestInfo.retryCount = statusCode;
            if (response.isSuccessful()) {
                switch (mode) {
                    case 0:
                        if (!isCancelled()) {
                            if (eventListener != null) {
                                String body = response.body().string();
                                if (body != null) {
                                    requestInfo.sequence = body.length();
                                }
                                NetworkClient.log(requestInfo.requestId, false, "body:" + body);
                                eventListener.onHttpEvent(this, 5, body);
                            }
                        }
                        break;
                    case 1:
                        if (!isCancelled() && eventListener != null) {
                            byte[] buffer = response.body().bytes();
                            if (buffer != null) {
                                requestInfo.sequence = buffer.length;
                            }
                            eventListener.onHttpEvent(this, 6, buffer);
                        }
                        break;
                    case 2:
                        if (!fileUpload && method == 1 && mode == 2) {
                            if (!isCancelled() && eventListener != null) {
                                String body = response.body().string();
                                eventListener.onHttpEvent(this, 5, body);
                            }
                        } else {
                            try {
                                if (!isCancelled()) {
                                    requestInfo.sequence = response.body().contentLength();
                                    if (saveResponseBody(response)) {
                                        notifyEvent(7);
                                    }
                                }
                            } catch (IOException e) {
                                if (!keepFile) {
                                    deleteTempFile();
                                }
                                if (exceptionListener == null || !exceptionListener.handleError(this, e)) {
                                    if (!isCancelled()) {
                                        String msg = "file write error";
                                        notifyError(msg);
                                        if (!isCancelled()) {
                                            NetworkClient.reportMonitor(999, requestInfo.state, e.toString(), host, encodedPath, e);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            } else {
                if (statusCode == 304) {
                    if (!isCancelled() && eventListener != null) {
                        eventListener.onHttpEvent(this, 9, null);
                    }
                }
                if (statusCode >= 400) {
                    if (statusCode != 699) {
                        NetworkClient.reportMonitor(4, statusCode, encodedPath, requestInfo.state, host);
                    }
                    if (!isCancelled() && eventListener != null) {
                        CountedLabel error = new CountedLabel();
                        error.statusCode = statusCode;
                        error.body = response.body() == null ? null : response.body().string();
                        eventListener.onHttpEvent(this, 11, error);
                    }
                    String msg = "status error:" + statusCode;
                    notifyError(msg);
                }
            }
        } catch (Exception e) {
            requestInfo.flags |= 0x2;
            if (exceptionListener == null || !exceptionListener.handleError(HttpChannel.this, e)) {
                if (!isCancelled()) {
                    String msg = "handleResponse error:" + e;
                    notifyError(msg);
                    if (!isCancelled()) {
                        NetworkClient.reportMonitor(999, requestInfo.state, e.toString(), host, encodedPath, e);
                    }
                }
            }
        } finally {
            Util.closeQuietly(response);
            NetworkClient.reportNetStatus(requestInfo);
        }
    }

    private void notifyError(String error) {
        if (!isCancelled()) {
            NetworkClient.log(requestInfo.requestId, true, error);
        }
        if (!keepFile) {
            deleteTempFile();
        }
        //应用侧error处理逻辑
        if (!isCancelled()) {
            if (eventListener != null) {
                eventListener.onHttpEvent(this, 0, error);
            }
        }
    }


    @Deprecated
    public void onProgress(long written, long total) {

    }

    /**
     * 文件下载事件通知
     *
     * @param event
     */
    private void notifyEvent(int event) {
        if (eventListener != null) {
            ItemRecord demo = new ItemRecord();
            demo.filePath = filePath;
            demo.status = contentLength;
            demo.index = downloadedBytes;
            demo.lastModified = lastModified;
            eventListener.onHttpEvent(this, event, demo);
        }
    }

    private boolean saveResponseBody(Response originResponse) throws IOException {
        FileOutputStream output = null;
        InputStream input = null;
        ResponseBody progressResponseBody;
        // 包装一层ResponseBody以获取下载进度
        progressResponseBody = new ProgressResponseBody(originResponse.body(), eventListener, this);

        final Response response = originResponse.newBuilder().body(progressResponseBody).build();
        byte[] buffer = new byte[bufferSize];
        boolean success = true;
        try {
            input = response.body().byteStream();
            contentLength = (int) response.body().contentLength();
            if (!NetUtils.isExistingFile(filePath)) {
                NetUtils.ensureDirectory(filePath);
            }
            output = new FileOutputStream(filePath, true);
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (!isCancelled()) {
                    downloadedBytes += read;
                    output.write(buffer, 0, read);
                    notifyEvent(8);

                } else {
                    success = false;
                    break;
                }
            }
            output.flush();
        } finally {
            Util.closeQuietly(input);
            Util.closeQuietly(output);
            Util.closeQuietly(response);
        }
        return success;
    }

    @Deprecated
    public void delete() {
    }

    /**
     * 设置附加数据
     *
     * @param data
     */
    public void setAddedData(Object data) {
        addedData = data;
    }

    /**
     * HttpRequest的调用者拿到HttpRequest以后可以拿到这个data
     *
     * @return
     */
    public Object getAddedData() {
        return addedData;
    }


    /**
     * 设置HttpTag
     *
     * @param tag
     */
    public void setHttpTag(Object tag) {
        if (requestInfo == null) {
            requestInfo = new EventInfo();
        }
        requestInfo.httpTag = tag;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = Math.max(maxRetryCount, 1);
    }

    /**
     * 设置HttpEvent监听器
     *
     * @param listener
     */
    public void setOnHttpEventListener(HttpEventListener listener) {
        eventListener = listener;
    }

    public void setOnHttpExceptionListener(ErrorHandler onHttpExceptionListener) {
        this.exceptionListener = onHttpExceptionListener;
    }


    /**
     * 设置接收消息时候缓冲区的大小。
     *
     * @param size
     */
    public void setRecvBufSize(int size) {
        if (size <= 0) return;
        bufferSize = size;
    }

    public void setRequestProperty(Map<String, String> requests) {
        if (requests != null) {
            for (Map.Entry<String, String> entry : requests.entrySet()) {
                requestHeaders.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public Map<String, String> getResponseProperty() {
        return responseHeaders;
    }

    public void addRequestHeader(String property, String value) {
        requestHeaders.put(property, value);
    }

    public void addFormParam(String key, String value) {
        formParams.put(key, value);
    }

    public void addFormParams(HashMap<String, String> params) {
        if (params != null)
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                formParams.put(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
    }

    public void cancel() {
        if (!isCancelled()) {
            currentCall.cancel();
            currentCall = null;
            NetworkClient.log(requestInfo.requestId, false, "cancel ");
        }
    }

    public void deleteTempFile() {
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        NetUtils.deleteFile(filePath);
    }


    public boolean isRedirect() {
        boolean ret = (statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                statusCode == HttpURLConnection.HTTP_SEE_OTHER);
        return ret;
    }

    public String getResponseHeader(String property) {
        return responseHeaders.get(property.toLowerCase());
    }

    public int getContentLength() {
        String length = responseHeaders.get("content-length");
        int len = 0;
        try {
            if (!TextUtils.isEmpty(length))
                len = Integer.parseInt(length);
        } catch (Exception e) {
            NetworkClient.log(requestInfo.requestId, true, "parse content-length err:" + e.getMessage());
        }
        return len;
    }

    // http request

    public void get2(String url) {
        performRequest(false, url, 0, 0);
    }

    public void getSync(String url) {
        performRequest(true, url, 0, 0);
    }

    public void postForm(String url, Map<String, String> params) {
        this.formParams = params;
        performRequest(false, url, 1, 0);
    }

    public void postBytes(String url, byte[] data) {
        this.postData = data;
        performRequest(false, url, 1, 0);
    }

    public void postFormSync(String url, Map<String, String> params) {
        this.formParams = params;
        performRequest(true, url, 1, 0);
    }

    public void postBytesSync(String url, byte[] data) {
        this.postData = data;
        performRequest(true, url, 1, 0);
    }

    @Deprecated
    public void getIdentity(String url) {
        requestHeaders.put("Accept-Encoding", "identity");
        performRequest(false, url, 0, 1);
    }

    @Deprecated
    public void postBytesIdentity(String url, byte[] data) {
        this.postData = data;
        requestHeaders.put("Accept-Encoding", "identity");
        performRequest(false, url, 1, 1);
    }

    public void getBytes(String url) {
        performRequest(false, url, 0, 1);
    }

    public void postBytesForBytes(String url, byte[] data) {
        this.postData = data;
        performRequest(false, url, 1, 1);
    }

    /**
     * 下载到文件，下载前删除已有的临时文件。
     *
     * @param url
     * @param filePath
     */
    public void download(String url, String filePath) {
        this.filePath = filePath;
        this.keepFile = false;
        performRequest(false, url, 0, 2);
    }

    /**
     * 同上，但不删除已有的临时文件
     *
     * @param url
     * @param filePath
     */
    public void downloadKeepFile(String url, String filePath) {
        this.filePath = filePath;
        this.keepFile = true;
        performRequest(false, url, 0, 2);
    }

    /**
     * 带If-Modified-Since请求头的文件下载
     *
     * @param url
     * @param filePath
     * @param lastModified 非空时添加到header中
     */
    public void downloadIfModified(String url, String filePath, String lastModified) {
        this.filePath = filePath;
        this.keepFile = false;
        this.ifModifiedSince = true;
        if (lastModified != null && lastModified.length() > 0) {
            addRequestHeader("If-Modified-Since", lastModified);
        }
        performRequest(false, url, 0, 2);
    }

    public void postFormDownload(String url, Map<String, String> params, String filePath, boolean check) {
        this.formParams = params;
        this.filePath = filePath;
        this.keepFile = !check;
        performRequest(false, url, 1, 2);
    }

    /**
     * 以byte形式提交并将响应保存到文件，Content-Type取自Request Property中的Content-Type
     *
     * @param url
     * @param data
     */
    public void postBytesDownload(String url, byte[] data, String filePath) {
        this.postData = data;
        this.filePath = filePath;
        this.keepFile = false;
        this.fileUpload = true;
        performRequest(false, url, 1, 2);
    }

    public void head(String url) {
        performRequest(false, url, 2, 3);
    }

    /**
     * 判断该host是否可信任,如果可信任则后续发现证书错误则不做处理停止请求，否则后续忽略证书错误。
     *
     * @param url 请求的host
     * @return canTrust
     */
    public boolean isTrustedHost(String url) {

        return NetworkClient.isOwnHost(url);
    }


    /**
     * Returns the source address.
     * 返回请求的cdn url
     *
     * @return
     */
    public String getCdnUrl() {
        return cdnUrl;
    }

    public static boolean isModifiedCheck(HttpChannel request) {
        return request.ifModifiedSince;
    }

    public static String setLastModified(HttpChannel request, String newValue) {
        return request.lastModified = newValue;
    }

    public static Map getResponseHeaders(HttpChannel request) {
        return request.responseHeaders;
    }

    private void setResponseProperty(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            responseHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
        }
    }

    public static void applyResponseHeaders(HttpChannel request, Headers headers) {
        request.setResponseProperty(headers);
    }

    public static ErrorHandler getExceptionListener(HttpChannel request) {
        return request.exceptionListener;
    }

    public static boolean checkCancelled(HttpChannel request) {
        return request.isCancelled();
    }

    public static void notifyErrorOf(HttpChannel request, String error) {
        request.notifyError(error);
    }

    public static void processResponse(HttpChannel request, Response response) {
        request.handleResponse(response);
    }

    public static String setCdnUrl(HttpChannel request, String newValue) {
        return request.cdnUrl = newValue;
    }

    public static Object getFieldValue(Object target, String fieldName) {
        if (target == null) return null;
        Class<?> clazz = target.getClass();
        Field field = null;
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(fieldName);
                if (field != null) field.setAccessible(true);
            } catch (Exception e) {
            }
            if (field == null) clazz = clazz.getSuperclass();
        }
        Object value = null;
        if (field != null) {
            try {
                value = field.get(target);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static int setStatusCode(HttpChannel request, int newValue) {
        return request.statusCode = newValue;

    }
}
