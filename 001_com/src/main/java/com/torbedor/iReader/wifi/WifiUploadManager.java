/*
 * Queues local books for upload over Wi-Fi to a server whose base URL comes from setServerUrl, and
 * reports progress to the UI through broadcasts posted on the main thread. Callers enqueue items
 * with enqueueUploads or enqueueItems, which mark flagged items as waiting. startNextUpload picks
 * the first waiting item, and startUpload posts it with OkHttp. The upload callback records the
 * result and calls startNextUpload again, and nothing new starts while uploadingItem is set. Each
 * item's pageCount serves as its upload status code. Other requests fetch the supported types,
 * fetch the remote book list to hide local books already there, and report pending titles.
 */
package com.torbedor.iReader.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.iReader.wifi.action.GetBookList;
import com.torbedor.iReader.wifi.action.GetSupportType;
import com.torbedor.iReader.wifi.action.UploadFile;
import com.torbedor.iReader.wifi.action.UploadSendList;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import app.core.HttpEventListener;
import app.core.LocalBookItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

public class WifiUploadManager {
    /**
     * Local book list set by setLocalBooklist and scanned by markExistingBooks.
     */
    private volatile List<LocalBookItem> localBooks;
    /**
     * Items accepted for upload, in order. startNextUpload scans it for the first waiting item,
     * and item broadcasts are dropped for items no longer in it.
     */
    private CopyOnWriteArrayList<LocalBookItem> uploadQueue = new CopyOnWriteArrayList<>();
    /**
     * Current batch shown in the sending counter. enqueueItems appends to it while its last item
     * is unfinished and replaces it once that item has failed or been sent.
     */
    private CopyOnWriteArrayList<LocalBookItem> sendList = new CopyOnWriteArrayList<>();
    /**
     * Books reported by the server, compared against local titles by their md5 field.
     */
    private volatile List<GetBookList.WifiBook> wifiBooks;
    private static WifiUploadManager instance;
    private String serverUrl;
    /**
     * Call of the most recent upload, cancelled by cancelItem, clearUploadQueue and release.
     */
    private Call call;
    /**
     * Item now being uploaded. While it is non-null, startNextUpload starts nothing.
     */
    private volatile LocalBookItem uploadingItem;

    private com.torbedor.iReader.wifi.socket.SocketClient socketServer;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final String DEVICE_KEY = "device";
    public static final String SUPPORT_TYPE_ACTION = GetSupportType.class.getSimpleName();
    public static final String BOOK_LIST_ACTION = GetBookList.class.getSimpleName();
    public static final String UPLOAD_FILE_ACTION = UploadFile.class.getSimpleName();
    public static final String SEND_LIST_ACTION = UploadSendList.class.getSimpleName();
    /**
     * Query parameter that carries the action name. Each action value is the simple name of its
     * action class.
     */
    public static final String ACTION_KEY = "doAction";

    private WifiUploadManager() {
    }

    /**
     * Lazily creates the shared instance with double-checked locking. release clears it, so the
     * next call builds a fresh manager.
     */
    public static WifiUploadManager getInstance() {
        if (instance == null) {
            synchronized (WifiUploadManager.class) {
                if (instance == null) {
                    instance = new WifiUploadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Appends the action to serverUrl as a query parameter, using '&' if the URL already holds a
     * '?' and '?' otherwise. For BOOK_LIST_ACTION, a base without a query gains
     * "?doAction=GetBookList". setServerUrl must have run first.
     */
    private String buildUrl(String action) {
        String token = serverUrl.contains("?") ? "&" : "?";
        StringBuilder url = new StringBuilder(serverUrl);
        url.append(token).append(ACTION_KEY).append("=").append(action);
        return url.toString();
    }

    /**
     * Asks the UI through a broadcast about items whose epub already exists on the server. Both
     * the matching items and the full selection are sent, and nothing is enqueued here.
     */
    private void broadcastDumpEpub(final ArrayList<LocalBookItem> dumpList, final ArrayList<LocalBookItem> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DUMPEPUB");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", list);
                bundle.putSerializable("dumpList", dumpList);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });

    }

    /**
     * Sent as an ordered broadcast when the last queued item fails, carrying the server code and
     * message. It is skipped for items already removed from the queue.
     */
    private void broadcastLastFail(final LocalBookItem item, final int code, final String msg) {
        if (!uploadQueue.contains(item)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_LAST_FAIL");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("code", code);
                bundle.putString("msg", msg);
                intent.putExtras(bundle);
                ActionManager.sendOrderedBroadcast(intent);
            }
        });
    }

    /**
     * Item broadcasts like this one return early for items no longer in uploadQueue, so a
     * cancelled item produces no further events.
     */
    private void broadcastItemStatus(final LocalBookItem item, final int status) {
        if (!uploadQueue.contains(item)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_STATUS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("status", status);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Computes the counter shown while sending. current is the 1-based position of the last
     * sendList item with status 1, and error counts items with status 4. With no item uploading,
     * current becomes size + 1. For example, 3 items with the second uploading give current 2, and
     * none uploading gives 4.
     */
    private void broadcastSending() {
        int cur = 0;
        int error = 0;
        for (int i = 0; i < sendList.size(); i++) {
            LocalBookItem item = sendList.get(i);
            int b = item.pageCount;
            switch (b) {
                case 1:
                    cur = i + 1;
                    break;
                case 4:
                    error++;
                    break;
            }
        }
        final int current = cur == 0 ? sendList.size() + 1 : cur;
        final int errorCount = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING");
                intent.putExtra("current", current);
                // total is read when the runnable runs on the main thread, so it can differ from
                // the size used to compute current.
                intent.putExtra("total", sendList.size());
                intent.putExtra("error", errorCount);
                ActionManager.sendBroadcast(intent);
            }
        });

    }

    private void broadcastProgress(final LocalBookItem item, final int progress) {
        if (!uploadQueue.contains(item)) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_PROGRESS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("progress", progress);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends the queue list itself as the broadcast payload.
     */
    private void broadcastDataChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DATACHANGED");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", uploadQueue);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Marks the item as uploading, zips a directory first if needed, and posts the file as
     * multipart form field "file". The result arrives in the Callback on an OkHttp thread, which
     * sets the final status and normally calls startNextUpload to continue the chain.
     */
    private void startUpload(final LocalBookItem item) {

        uploadingItem = item;
        item.pageCount = 1;
        broadcastItemStatus(item, item.pageCount);

        String url = buildUrl(UPLOAD_FILE_ACTION);
        File file = item.getFile();
        // A directory is packed into a sibling file named after it with ".zyepubzip" appended. Any
        // earlier archive is replaced first, and the archive is uploaded in place of the
        // directory.
        if (file.isDirectory()) {
            File targetFile = new File(file.getParent() + File.separator + file.getName() + ".zyepubzip");
            if (targetFile.exists()) {
                targetFile.delete();
            }
            try {
                Zip.zipFolder(file.getAbsolutePath(), targetFile.getAbsolutePath());
                file = targetFile;
            } catch (Exception e) {
                LOG.e(e);
                item.pageCount = 4;//4 更新为压缩失败
                broadcastItemStatus(item, 4);
                uploadingItem = null;
                startNextUpload();
                return;
            }
        }
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        final File uploadFile = file;
        // This body streams the file itself so progress can be reported while OkHttp writes it.
        multipartBodyBuilder.addFormDataPart("file", file.getName(), new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() throws IOException {
                return uploadFile.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source bufferedSource = null;
                try {
                    bufferedSource = Okio.source(uploadFile);
                    Buffer buffer = new Buffer();
                    long progress = 0;
                    long readCount;
                    long contentLength = contentLength();
                    int c = 0;
                    // Reads up to 10 KiB per pass. The counter c makes progress fire on the 12th
                    // pass and every 12th after that. For example, 12 full passes give 122880 of
                    // 1000000 bytes, which is 12 percent.
                    while ((readCount = bufferedSource.read(buffer, 10 * 1024)) != -1) {
                        sink.write(buffer, readCount);
                        progress += readCount;
                        if (c++ > 10) {
                            c = 0;
                            item.totalSize = contentLength();
                            item.transferredSize = progress;
                            int val = (int) (item.transferredSize * 100 / item.totalSize);
                            broadcastProgress(item, val);
                        }
                    }
                } catch (Exception e) {
                    LOG.e(e);
                } finally {
                    if (bufferedSource != null) {
                        bufferedSource.close();
                    }
                }
            }
        });
        MultipartBody requestBody = multipartBodyBuilder.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();

        call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!uploadQueue.contains(item)) {
                    startNextUpload();
                    return;
                }
                // A failed transfer also clears flagged, so enqueueItems will not requeue the item
                // until it is flagged again.
                item.pageCount = 4;//失败4
                item.flagged = false;
                broadcastItemStatus(item, 4);
                uploadingItem = null;
                // When the failed item is the last in the queue, the chain stops here and the
                // last-fail broadcast is sent in place of startNextUpload.
                if (uploadQueue.indexOf(item) == uploadQueue.size() - 1) {
                    broadcastLastFail(item, -1, APP.getString(R.string.wifi_client_upload_fail_content));
                } else {
                    startNextUpload();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that cannot be read or parsed counts as code -1. A reply with no code
                // field reads as 0, which means success. Any other code is a failure that carries
                // the server msg.
                String msg = "";
                int code = 0;
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    code = object.optInt("code");
                    msg = object.optString("msg");
                } catch (Exception e) {
                    LOG.e(e);
                    code = -1;
                }
                if (!uploadQueue.contains(item)) {
                    startNextUpload();
                    return;
                }
                if (code != 0) {
                    item.pageCount = 4;//失败4
                    uploadingItem = null;
                    broadcastItemStatus(item, item.pageCount);
                    // Same last-item rule as onFailure. It also refreshes the counter, since
                    // startNextUpload, which would do that, is not called.
                    if (uploadQueue.indexOf(item) == uploadQueue.size() - 1) {
                        broadcastLastFail(item, code, msg);
                        broadcastSending();
                    } else {
                        startNextUpload();
                    }
                } else {
                    item.pageCount = 5;//已发
                    broadcastItemStatus(item, 5);
                    uploadingItem = null;
                    startNextUpload();
                }
            }
        });
    }

    /**
     * Synchronized, so two calls run their check-and-start one after another. It starts the first
     * item with status 3 in queue order, and refreshes the counter after every scan, even when
     * nothing is waiting.
     */
    private synchronized void startNextUpload() {
        if (uploadingItem != null) {
            return;
        }
        for (int i = 0; i < uploadQueue.size(); i++) {
            LocalBookItem item = uploadQueue.get(i);
            if (item.pageCount == 3) {
                startUpload(item);
                break;
            }
        }
        broadcastSending();
    }

    /**
     * Returns the live queue, not a copy. As a copy-on-write list, iterating over it sees a
     * snapshot.
     */
    public List<LocalBookItem> getUploadBooks() {
        return uploadQueue;
    }

    /**
     * Drops the item from both lists and resets it to idle and unflagged. If it is the current
     * upload, uploadingItem is cleared before the call is cancelled, so the upload's callback
     * finds the item gone and starts the next one. The server is then sent the new pending list.
     */
    public void cancelItem(LocalBookItem item) {
        sendList.remove(item);
        uploadQueue.remove(item);
        item.pageCount = 0;
        item.flagged = false;
        if (item == uploadingItem) {
            uploadingItem = null;
            call.cancel();
        }
        reportUploadList(uploadQueue);
        broadcastDataChanged();
        broadcastSending();
    }

    /**
     * Resets every queued item to idle and unflagged before emptying both lists. It then cancels
     * any running call and reports the now empty list to the server.
     */
    public void clearUploadQueue() {
        for (int i = 0; i < uploadQueue.size(); i++) {
            LocalBookItem item = uploadQueue.get(i);
            item.pageCount = 0;
            item.flagged = false;
        }
        uploadQueue.clear();
        sendList.clear();
        uploadingItem = null;
        if (call != null) {
            call.cancel();
        }
        reportUploadList(uploadQueue);
        broadcastDataChanged();
        broadcastSending();
    }

    /**
     * Drops the singleton reference, empties the queue, cancels the upload call and disconnects
     * the socket client.
     */
    public void release() {
        uploadingItem = null;
        instance = null;
        uploadQueue.clear();
        if (call != null) {
            call.cancel();
        }
        if (socketServer != null) {
            socketServer.disconnect();
        }
    }

    /**
     * Fetches the file types the server accepts, with retries set to 0. Event 0 from the client
     * leads to onError with code 0. Event 5 carries the response text in param, parsed as a string
     * array. Every listener call is posted to the main thread.
     */
    public void requestSupportType(final ResultListener<List<String>> listener) {
        String url = buildUrl(SUPPORT_TYPE_ACTION);
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        cacheHttpClient.setMaxRetryCount(0);
        cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object param) {
                switch (event) {
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case 5:
                        try {
                            final List<String> supportList = JsonUtil.parseArray((String) param, String.class);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSuccess(supportList);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(0, "json解析异常");
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        cacheHttpClient.get2(url);
    }

    /**
     * Fetches the server's book list into wifiBooks and then runs markExistingBooks. A parse
     * failure is only logged and leaves the listener uncalled. Unlike requestSupportType, it keeps
     * the client's default retry count.
     */
    public void requestBookList(final ResultListener<Void> listener) {
        String url = buildUrl(BOOK_LIST_ACTION);
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object param) {
                switch (event) {
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case 5:
                        try {
                            wifiBooks = JsonUtil.parseArray((String) param, GetBookList.WifiBook.class);
                            markExistingBooks(listener);
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                }
            }
        });
        cacheHttpClient.get2(url);
    }

    /**
     * Hides each local book with state 0 whose title equals the md5 field of any server book, then
     * reports success on the main thread. If either list is still unset, it returns without
     * calling the listener, so it acts only after both setLocalBooklist and requestBookList have
     * supplied data.
     */
    public void markExistingBooks(final ResultListener<Void> listener) {
        if (wifiBooks == null || localBooks == null) {
            return;
        }
        for (int i = 0; i < localBooks.size(); i++) {
            LocalBookItem item = localBooks.get(i);
            if (item.state == 0) {
                for (int k = 0; k < wifiBooks.size(); k++) {
                    if (wifiBooks.get(k).md5.equals(item.title)) {
                        item.hidden = true;
                        break;
                    }
                }
            }

        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onSuccess(null);
                }
            }
        });
    }

    public void setLocalBooklist(List<LocalBookItem> items) {
        localBooks = items;
    }

    /**
     * Must run before any request, since buildUrl builds on this value. It also opens the socket
     * client to the URL's host on port 10124, and a failure there is logged while the stored URL
     * is kept.
     */
    public void setServerUrl(String url) {
        serverUrl = url;

        try {
            Uri uri = Uri.parse(serverUrl);
            socketServer = new com.torbedor.iReader.wifi.socket.SocketClient(uri.getHost(), 10124);
            socketServer.connect();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Null or empty input is ignored. When dumpEpub is set and the server list is known, an item
     * is collected once for each server book whose md5 equals its title and ends with ".zyepub".
     * If any match, the UI is asked through broadcastDumpEpub and nothing is enqueued; otherwise
     * the items are queued and the chain started.
     */
    public void enqueueUploads(ArrayList<LocalBookItem> items, boolean dumpEpub) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (wifiBooks != null && dumpEpub) {
            ArrayList<LocalBookItem> dumpList = null;
            for (LocalBookItem item : items) {
                for (GetBookList.WifiBook book : wifiBooks) {
                    if (book.md5.equals(item.title) && book.md5.endsWith(".zyepub")) {
                        if (dumpList == null) {
                            dumpList = new ArrayList<>();
                        }
                        dumpList.add(item);
                    }
                }
            }
            if (dumpList != null && dumpList.size() > 0) {
                broadcastDumpEpub(dumpList, items);
            } else {
                enqueueItems(items);
                startNextUpload();
            }
        } else {
            enqueueItems(items);
            startNextUpload();
        }

    }

    /**
     * Only flagged items change status. Idle items (0) become waiting and are appended, and failed
     * items (4) become waiting and move to the end of the queue. Waiting, uploading or sent items
     * keep their status and place.
     */
    public void enqueueItems(List<LocalBookItem> items) {
        if (items == null) {
            return;
        }
        // If sendList is empty or its last item has finished (failed or sent), the batch is
        // replaced; otherwise the new items are appended to the batch in progress.
        if (sendList.size() == 0) {
            sendList.clear();
            sendList.addAll(items);
        } else {
            //0 空闲 1 上传中 3 等待上传 4失败 5已上传
            LocalBookItem lastItem = sendList.get(sendList.size() - 1);
            if (lastItem.pageCount != 4 && lastItem.pageCount != 5) {
                sendList.addAll(items);
            } else {
                sendList.clear();
                sendList.addAll(items);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            LocalBookItem item = items.get(i);
            if (item.flagged) {
                if (item.pageCount == 0) {
                    item.pageCount = 3;//等待上传
                    uploadQueue.add(item);
                } else if (item.pageCount == 4) {
                    item.pageCount = 3;//等待上传
                    uploadQueue.remove(item);
                    uploadQueue.add(item);
                }
            }
        }
        broadcastDataChanged();
        broadcastSending();
        reportUploadList(uploadQueue);
    }

    /**
     * Posts the titles of flagged items that have not yet failed or been sent, as a JSON array.
     * The reply body is closed, and a failed request is ignored.
     */
    public void reportUploadList(List<LocalBookItem> items) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            LocalBookItem item = items.get(i);
            if (!item.flagged) {
                continue;
            }
            if (item.pageCount == 5 || item.pageCount == 4) {
                continue;
            }
            titles.add(item.title);
        }
        final RequestBody body = RequestBody.create(MediaType.parse("text/json"), JSON.toJSONString(titles));
        String url = buildUrl(SEND_LIST_ACTION);
        Request request = new Request.Builder().url(url).post(body).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().close();
            }
        });
    }

    /**
     * Callbacks from requestSupportType, requestBookList and markExistingBooks, each delivered on
     * the main thread.
     */
    public interface ResultListener<T> {
        void onSuccess(T result);

        void onError(int code, String msg);
    }

}
