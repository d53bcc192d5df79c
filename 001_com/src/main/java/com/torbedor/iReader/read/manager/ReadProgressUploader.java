/*
 * Sends each account's reading progress and per-chapter reading time to server endpoints as
 * gzip-compressed JSON POST bodies. Book progress goes out as one request per account. Chapter
 * durations merge in-memory page records with the durations stored in the chapter duration
 * database, and only the first account that yields data is posted. Page sets are compressed into
 * range strings by buildNodeRange, and both kinds of payload carry the common fields from
 * addCommonParams. The static flag DurationStorage.isChapterDurationUploading lets only one
 * chapter upload run at a time: it is set on entry and cleared through storeAndUnlock once the
 * request ends, fails, or nothing is sent.
 */
package com.torbedor.iReader.read.manager;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.duration.ChapterDurationDBAdapter;
import com.torbedor.iReader.duration.DurationStorage;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ChapterDurationValue;
import app.core.HttpEventListener;

public class ReadProgressUploader {

    /**
     * 书籍进度上报接口
     */
    public static void uploadBookProgress(final ConcurrentHashMap<String, ConcurrentHashMap<String, ReadCacheManager.PageRecord>> map, final ProgressUploadListener listener) {
        // An empty map sends nothing and never calls the listener.
        if(map.size() > 0) {
            String url = URL.URL_BOOK_ALL_PROGRESS;
            for(final Map.Entry<String, ConcurrentHashMap<String, ReadCacheManager.PageRecord>> entry : map.entrySet()) {
                final String userName = entry.getKey();
                final ConcurrentHashMap<String, ReadCacheManager.PageRecord> records = entry.getValue();
                // Each account gets its own JSON body and its own request. A failure while
                // building or posting one account is logged, and the loop goes on with the next
                // account.
                final JSONObject json = new JSONObject();
                addCommonParams(json, userName);

                try {
                    final JSONArray jsonArray = new JSONArray();
                    for(Map.Entry<String, ReadCacheManager.PageRecord> node : entry.getValue().entrySet()) {
                        JSONObject detail = new JSONObject();
                        detail.put("bookId", node.getKey());
                        // nodeNum is sent as a string here, whereas buildChapterObject puts
                        // pageCount in as a number.
                        detail.put("nodeNum", String.valueOf(node.getValue().pageCount));
                        detail.put("nowNode", buildNodeRange(node.getValue().pages));
                        jsonArray.put(detail);
                    }
                    // data holds the book array serialized to a string, not a nested JSON array.
                    json.put("data", jsonArray.toString());
                    CacheHttpClient client = new CacheHttpClient();
                    client.setOnHttpEventListener(new HttpEventListener() {
                        @Override
                        public void onHttpEvent(HttpChannel httpRequest, int event, Object obj) {
                            switch (event) {
                                case 6: // 请求完成（字节数组）
                                    try {
                                        String data = new String((byte[]) obj, "UTF-8");
                                        JSONObject jsonObject = new JSONObject(data);
                                        int code = jsonObject.optInt("code", -1);
                                        // Only a parsed response with code 0 counts as success. A
                                        // missing code defaults to -1, and a body that is not JSON
                                        // falls into the catch, so in both cases the listener is
                                        // not called.
                                        if (code == 0 && listener != null) {
                                            listener.onProgressUploaded(userName, records);
                                        }
                                        LOG.e("onHttpEvent EVENT_ON_FINISH_BYTE_ARRAY data:" + data);
                                    } catch (Exception e) {
                                        LOG.e(e);
                                    }
                                    break;
                                case 0: // 请求出错
                                    LOG.e("onHttpEvent EVENT_ON_ERROR data:" + obj);
                                    break;
                                case 5: // 请求完成（字符串）
                                    LOG.e("onHttpEvent EVENT_ON_FINISH_STRING data:" + obj);
                                    break;
                            }
                        }
                    });

                    // The whole JSON body is encoded as UTF-8 and gzip-compressed before posting.
                    byte[] array = Zip.gZip(json.toString().getBytes("UTF-8"));
                    client.postBytesIdentity(URL.appendURLParam(url), array);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * 章节内容阅读时间上报接口
     */
    //传入pageRecords直接按指定的章节进度上传
    public static void uploadPendingDurations(ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>>> pageRecords, ChapterUploadListener listener) {
        // A chapter upload that is still pending makes this call return at once and do nothing.
        // The flag stays set until storeAndUnlock runs.
        if (DurationStorage.isChapterDurationUploading)
            return;
        DurationStorage.isChapterDurationUploading = true;

        if(pageRecords != null && pageRecords.size() > 0) {
            for(Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>>> accountAndRecords : pageRecords.entrySet()) {
                final String userName = accountAndRecords.getKey();
                final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>> records = accountAndRecords.getValue();
                // buildUploadPayload removes entries from this freshly loaded database map as it
                // merges them, so the map is used for this account only.
                Map<String, SparseArray<ChapterDurationValue>> bookChapters = ChapterDurationDBAdapter.getInstance().queryByAccount(userName);
                Set<String> bookIds = new HashSet<>();
                // bookIds collects every book id in records plus every stored book that was added.
                // After a successful upload it selects which stored durations are deleted.
                String params = buildUploadPayload(userName, records, bookChapters, bookIds);
                LOG.W("ChapterDuration", "doUpload\n" + params);
                // Only the first account whose payload is non-empty is sent. The return leaves the
                // uploading flag set, and the request callback clears it later. Remaining accounts
                // wait for a later call.
                if(!TextUtils.isEmpty(params)) {
                    //每次只上传一个账号的数据
                    postChapterDurations(userName, params, records, bookIds, listener);
                    return;
                }
            }
            // This is reached when no account produced data. The flag is cleared here because no
            // request callback will run.
            storeAndUnlock();
        } else {
            storeAndUnlock();
        }
    }

    /**
     * Adds the books left in the database map after buildUploadPayload removed those found in
     * records. Each chapter gets default node fields from buildChapterObject. Books with a null or
     * empty duration array are skipped and are not added to bookIds.
     */
    private static void appendBookChapters(Map<String, SparseArray<ChapterDurationValue>> bookChapters, JSONArray jsonArray, Set<String> bookIds) throws Exception {
        if (bookChapters != null && bookChapters.size() > 0) {
            for (Map.Entry<String, SparseArray<ChapterDurationValue>> entry : bookChapters.entrySet()) {
                String bookId = entry.getKey();
                SparseArray<ChapterDurationValue> durations = entry.getValue();
                if (durations != null && durations.size() > 0) {
                    JSONObject bookData = new JSONObject();
                    bookData.put("bookId", bookId);
                    bookIds.add(bookId);
                    JSONArray chapterData = new JSONArray();
                    appendChapters(durations, chapterData);
                    bookData.put("chapterData", chapterData);
                    jsonArray.put(bookData);
                }
            }
        }
    }

    /**
     * Merges one account's chapter records with its stored durations into the upload JSON string.
     * It returns an empty string when nothing is sent or building fails. Example: records has book
     * A with chapter 3, and the database has A with chapters 3 and 4 plus book B with chapter 1.
     * Then chapter 3 combines record and duration, chapter 4 and B's chapter 1 get defaults plus
     * their durations, and bookIds becomes {A, B}.
     */
    private static String buildUploadPayload(String userName, ConcurrentHashMap<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>> records, Map<String, SparseArray<ChapterDurationValue>> bookChapters, Set<String> bookIds) {
        try {
            JSONArray jsonArray = new JSONArray();
            for(Map.Entry<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>> bookRecords : records.entrySet()) {
                String bookId = bookRecords.getKey();
                ConcurrentHashMap<Integer, ReadCacheManager.PageRecord> chapterRecords = bookRecords.getValue();
                SparseArray<ChapterDurationValue> durations = (bookChapters != null ? bookChapters.get(bookId) : null);
                // The id is recorded even when this book is later left out for having no chapters.
                bookIds.add(bookId);

                JSONObject bookData = new JSONObject();
                bookData.put("bookId", bookId);
                JSONArray chapterData = new JSONArray();
                if(chapterRecords.size() > 0) {
                    for (Map.Entry<Integer, ReadCacheManager.PageRecord> chapterRecord : chapterRecords.entrySet()) {
                        int chapterId = chapterRecord.getKey();
                        // For a chapter present in both sources, the record supplies the node
                        // fields and the stored value supplies time and text count.
                        chapterData.put(buildChapterObject(chapterId, chapterRecord.getValue(), durations == null ? null : durations.get(chapterId)));

                        // Removing the merged chapter leaves only stored chapters that have no
                        // record. appendChapters then adds those with default node fields.
                        if(durations != null)
                            durations.remove(chapterId);
                    }
                }
                appendChapters(durations, chapterData);

                bookData.put("chapterData", chapterData);
                // A book with neither records nor stored durations is left out of the array.
                if(chapterData.length() > 0)
                    jsonArray.put(bookData);

                // Removing the book stops appendBookChapters from adding it a second time.
                if(bookChapters != null)
                    bookChapters.remove(bookId);
            }
            appendBookChapters(bookChapters, jsonArray, bookIds);

            if(jsonArray.length() > 0) {
                JSONObject json = new JSONObject();
                addCommonParams(json, userName);
                json.put("data", jsonArray.toString());
                return json.toString();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * Posts the compressed payload, and its callback ends the upload cycle. Each of the three
     * handled events calls release, which stores the cache and clears the uploading flag. The
     * listener runs, and stored durations for bookIds are deleted, only when the response code is
     * 0.
     */
    private static void postChapterDurations(final String userName, String params, final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>> records, final Set<String> bookIds, final ChapterUploadListener listener) {
        try {
            byte[] array = Zip.gZip(params.getBytes("UTF-8"));
            CacheHttpClient client = new CacheHttpClient();
            client.setMaxRetryCount(1);
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel httpRequest, int event, Object obj) {
                    switch (event) {
                        case 0: // 请求出错
                            LOG.W("ChapterDuration", "data\n" + obj);
                            LOG.e("onHttpEvent uploadChapterReadProgress/ChapterDuration EVENT_ON_ERROR data:" + obj);
                            ReadProgressUploader.release();
                            break;
                        case 6: // 请求完成（字节数组）
                            LOG.W("ChapterDuration", "data\n" + obj);

                            try {
                                String data = new String((byte[]) obj, "UTF-8");
                                LOG.e("onHttpEvent uploadChapterReadProgress/ChapterDuration EVENT_ON_FINISH_BYTE_ARRAY data:" + data);
                                JSONObject json = new JSONObject(data);
                                int code = json.optInt("code", -1);
                                // On success the listener runs before the stored durations of the
                                // sent books are deleted. Any other code keeps them in the
                                // database for a later upload.
                                if (code == 0) {
                                    if(listener != null)
                                        listener.onChapterUploaded(userName, records);

                                    DurationStorage.deleteDuration(userName, bookIds);
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                            // The flag is released after a success, a non-zero code or a parse
                            // error alike, so a bad response does not leave it set.
                            ReadProgressUploader.release();
                            break;
                        case 5: // 请求完成（字符串）
                            LOG.e("onHttpEvent uploadChapterReadProgress/ChapterDuration EVENT_ON_FINISH_STRING data:" + obj);
                            ReadProgressUploader.release();
                            break;
                    }
                }
            });
            client.postBytesIdentity(URL.appendURLParam(URL.URL_BOOK_CHAPTER_PROGRESS), array);
        } catch (Throwable e) {
            LOG.e(e);
            // A throwable while compressing or posting clears the flag here. In this class, the
            // listener's release calls are the only other place where this path clears it.
            storeAndUnlock();
        }
    }

    /**
     * Appends each chapter in the sparse array in ascending key order, with no page record, so
     * each gets default node fields. A null or empty array adds nothing.
     */
    private static void appendChapters(SparseArray<ChapterDurationValue> chapterData, JSONArray chapterArray) throws Exception {
        if (chapterData != null && chapterData.size() > 0) {
            for (int k = 0; k < chapterData.size(); k++) {
                int chapterId = chapterData.keyAt(k);
                ChapterDurationValue value = chapterData.valueAt(k);
                chapterArray.put(buildChapterObject(chapterId, null, value));
            }
        }
    }

    /**
     * With a record, nodeNum is its pageCount, nowNode is the range of its pages, and nowNodeTrue
     * is the range of record.chapters, or "-1" when that range is empty. Without a record, fixed
     * defaults are used. Time and textNum are added only when a stored value exists. If value.json
     * does not parse as a JSON object, the exception reaches buildUploadPayload and the whole
     * payload comes back empty.
     */
    private static JSONObject buildChapterObject(int chapterId, ReadCacheManager.PageRecord record, ChapterDurationValue value) throws Exception {
        JSONObject chapterObject = new JSONObject();
        chapterObject.put("chapterId", chapterId);
        if(record != null) {
            chapterObject.put("nodeNum", record.pageCount);
            chapterObject.put("nowNode", buildNodeRange(record.pages));
            String nodeTrue = buildNodeRange(record.chapters);
            chapterObject.put("nowNodeTrue", !TextUtils.isEmpty(nodeTrue) ? nodeTrue : "-1");
        } else {
            chapterObject.put("nodeNum", 100);
            chapterObject.put("nowNode", "0_9");
            chapterObject.put("nowNodeTrue", "-1");
        }
        if(value != null) {
            if (!TextUtils.isEmpty(value.json)) {
                chapterObject.put("chapterTime", new JSONObject(value.json));
            }
            chapterObject.put("textNum", value.size);
        }
        return chapterObject;
    }

    // 将有序节点压缩为区间字符串，连续节点用"_"连接，区间之间用","分隔
    private static String buildNodeRange(TreeSet<Integer> nodes) {
        // Nodes arrive ascending and distinct, so left is the index where the current run began
        // and right is the previous node. Example {1,2,3,5,7,8}: "1" is written, 2 and 3 extend
        // the run, 5 writes "_3,5", 7 writes ",7", and the last node 8 writes "_8", giving
        // "1_3,5,7_8".
        StringBuilder builder = new StringBuilder();
        // A null or empty set gives an empty string, which buildChapterObject turns into "-1" for
        // nowNodeTrue.
        if (nodes != null && nodes.size() > 0) {
            int index = 0;
            int left = 0;
            int right = 0;
            int sint = nodes.size();
            for (Integer node : nodes) {
                if (index == 0) {
                    builder.append(node);
                    left = index;
                } else {
                    int diff = node - right;
                    // Since nodes are distinct, a diff of 1 or less means the node continues the
                    // current run. Nothing is written until the run ends, except that the last
                    // node closes the run at once.
                    if (diff <= 1) {
                        if (index == sint - 1) {
                            builder.append("_");
                            builder.append(node);
                        }
                    } else {
                        // If the previous node started its own run, it was a lone node and is
                        // already written, so only the new node follows. Otherwise the run's end
                        // "_right" is written first.
                        if (index - left == 1) {
                            builder.append(",");
                            builder.append(node);
                        } else {
                            builder.append("_");
                            builder.append(right);
                            builder.append(",");
                            builder.append(node);
                        }
                        left = index;
                    }
                }
                index++;
                right = node;
            }
        }
        return builder.toString();
    }

    /**
     * The fields pass through AccountLoginBase.signParamsWithHash before being copied. Whatever
     * that call leaves in the map is what lands in the JSON. A failure while copying is logged
     * rather than thrown.
     */
    private static void addCommonParams(JSONObject json, String userName) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("userName", userName);
        params.put("channelId", Device.channelId);
        params.put("device", DeviceInfor.mModelNumber);
        params.put("versionId", Device.APP_UPDATE_VERSION);

        AccountLoginBase.signParamsWithHash(params);

        try {
            for(Map.Entry<String, String> param : params.entrySet()) {
                json.put(param.getKey(), param.getValue());
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * This is the public entry used by the request callbacks in postChapterDurations. It has the
     * same effect as storeAndUnlock.
     */
    public static void release() {
        storeAndUnlock();
    }

    /**
     * Cached durations are persisted to the database first. The uploading flag stays set until
     * that store call has returned.
     */
    private static void storeAndUnlock() {
        DurationStorage.storageCacheToDatabase();
        DurationStorage.isChapterDurationUploading = false;
    }

    /**
     * Called only after a chapter upload got response code 0. It receives the account and the
     * records map that was sent.
     */
    public interface ChapterUploadListener {
        public void onChapterUploaded(String account, ConcurrentHashMap<String, ConcurrentHashMap<Integer, ReadCacheManager.PageRecord>> records);
    }

    /**
     * Called once for each account whose book progress upload got response code 0.
     */
    public interface ProgressUploadListener {
        public void onProgressUploaded(String account, ConcurrentHashMap<String, ReadCacheManager.PageRecord> records);
    }
}
