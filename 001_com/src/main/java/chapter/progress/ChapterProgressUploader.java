/*
 * Sends reading progress to the server as gzip-compressed JSON posts. uploadPendingProgress pairs
 * each pending page map with stored chapter durations from ChapterDurationDao. buildUploadJson
 * merges them into one request body with help from appendBookData, appendChapterData,
 * buildChapterJson and formatChapterRanges, and postChapterProgress posts it and reports success
 * through UploadCallback. The static DurationCache.isBuffering flag lets only one such upload run
 * at a time: it is set before building and cleared by resetUploadState after a response, an error
 * or a send failure. uploadAllProgress is a separate path that posts page ranges for each outer
 * entry without that flag.
 */
package chapter.progress;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

import com.torbedor.iReader.account.AccountLoginBase;

import app.duration.ChapterDurationDao;
import app.duration.DurationCache;
import app.duration.DurationValue;

import chapter.progress.ChapterCache.PageEntry;

public class ChapterProgressUploader {

    /**
     * Called from each handled branch of the response listener in postChapterProgress, so the next
     * uploadPendingProgress call is no longer rejected.
     */
    public static void finishUpload() {
        ChapterProgressUploader.resetUploadState();
    }

    /**
     * Outer keys of pendingPages are used both to query durations and as the userName sent to the
     * server, and the inner map goes to buildUploadJson keyed by book and then chapter. At most
     * one request is sent per call: the first outer entry that yields a non-empty body is posted
     * and the method returns at once, leaving isBuffering set until postChapterProgress finishes.
     * Later entries wait for a later call.
     */
    public static void uploadPendingProgress(ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>>> pendingPages,
                                             UploadCallback callback) {
        // A call made while a request is in flight returns without doing anything, so callers
        // cannot start overlapping uploads.
        if (DurationCache.isBuffering) {
            return;
        }
        DurationCache.isBuffering = true;
        if (pendingPages != null && pendingPages.size() > 0) {
            for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>>> entry : pendingPages.entrySet()) {
                String bookId = entry.getKey();
                ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> userData = entry.getValue();
                // buildUploadJson removes matched chapters and books from this map while it builds
                // the body, so the map is changed by this call.
                Map<String, SparseArray<DurationValue>> durations = ChapterDurationDao.getInstance().queryDurations(bookId);
                // Collects every book key placed into the body; DurationCache.reportKeys receives
                // the set only after the server answers with code 0.
                Set<String> reportKeys = new HashSet<String>();
                String json = ChapterProgressUploader.buildUploadJson(bookId, userData, durations, reportKeys);
                LOG.W("ChapterDuration", "doUpload\n" + json);
                // An empty string means there was nothing to send or a JSON error occurred, and
                // the loop moves on to the next outer entry.
                if (!TextUtils.isEmpty(json)) {
                    postChapterProgress(bookId, json, userData, reportKeys, callback);
                    return;
                }
            }
        }
        // Reached when the map is null or empty or no entry produced a body; without this, the
        // flag set above would stay true and block every later upload.
        ChapterProgressUploader.resetUploadState();
    }

    /**
     * The bookId passed here is the outer key, and it comes back with userData through the
     * callback on success. Events 6, 5 and 0 each end with finishUpload, while any other event
     * code leaves the buffering flag as it is.
     */
    public static void postChapterProgress(final String bookId, String json,
                                           ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> userData,
                                           Set<String> reportKeys, final UploadCallback callback) {
        try {
            // The body is UTF-8 encoded and gzip-compressed before posting; postBytesForBytes
            // delivers the reply as a byte array, which case 6 handles.
            byte[] bytes = json.getBytes("UTF-8");
            byte[] jsonBytes = Zip.gZip(bytes);
            CacheHttpClient req = new CacheHttpClient();
            req.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel event, int what, Object obj) {
                    switch (what) {
                        case 6:
                            LOG.W("ChapterDuration", "data\n" + obj);
                            try {
                                String result = new String((byte[]) obj, "UTF-8");
                                LOG.e("onHttpEvent uploadChapterReadProgress/ChapterDuration EVENT_ON_FINISH_BYTE_ARRAY data:" + result);
                                // optInt yields -1 when the code is missing, so only an explicit 0
                                // counts as success.
                                int code = new JSONObject(result).optInt("code", -1);
                                if (code == 0) {
                                    if (callback != null) {
                                        // On success the callback gets the same userData that was
                                        // serialized; a non-zero code skips both the callback and
                                        // reportKeys.
                                        callback.onUploaded(bookId, userData);
                                    }
                                    DurationCache.reportKeys(bookId, reportKeys);
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                            // Placed after the try so that a parse failure or a non-zero code
                            // still clears the buffering flag.
                            finishUpload();
                            break;
                        case 5:
                            LOG.e("onHttpEvent uploadChapterReadProgress/ChapterDuration EVENT_ON_FINISH_STRING data:" + obj);
                            finishUpload();
                            break;
                        case 0:
                            LOG.W("ChapterDuration", "data\n" + obj);
                            LOG.e("onHttpEvent uploadChapterReadProgress/ChapterDuration EVENT_ON_ERROR data:" + obj);
                            finishUpload();
                            break;
                        default:
                            break;
                    }
                }
            });
            String urlWithParams = URL.appendURLParam(URL.URL_BOOK_CHAPTER_PROGRESS);
            req.postBytesForBytes(urlWithParams, jsonBytes);
        } catch (Throwable e) {
            LOG.e(e);
            ChapterProgressUploader.resetUploadState();
        }
    }

    /**
     * userId is used only for the common params. For each book, every chapter with a PageEntry is
     * written together with its matching duration, and matched durations are removed from the
     * SparseArray so that only time-only chapters remain to be appended. Example: pages for
     * chapters 1 and 2 plus durations for 2 and 5 give chapter 1 (pages only), chapter 2 (pages
     * and time), then chapter 5 (placeholder pages and time). Returns "" when no book has chapter
     * data or on any exception.
     */
    public static String buildUploadJson(String userId,
                                         ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> userBookData,
                                         Map<String, SparseArray<DurationValue>> userDurations,
                                         Set<String> reportKeys) {
        try {
            JSONArray bookJsonArray = new JSONArray();

            for (Map.Entry<String, ConcurrentHashMap<Integer, PageEntry>> bookEntry : userBookData.entrySet()) {
                String bookId = bookEntry.getKey();
                ConcurrentHashMap<Integer, PageEntry> chapterPages = bookEntry.getValue();
                SparseArray<DurationValue> durationsByChapter = null;
                if (userDurations != null) {
                    durationsByChapter = userDurations.get(bookId);
                }
                // The key is recorded even when the book ends up with no chapters and is left out
                // of the body.
                reportKeys.add(bookId);

                JSONObject bookObj = new JSONObject();
                bookObj.put("bookId", bookId);
                JSONArray chapterArray = new JSONArray();

                if (chapterPages.size() > 0) {
                    for (Map.Entry<Integer, PageEntry> chapterEntry : chapterPages.entrySet()) {
                        int chapterId = chapterEntry.getKey();
                        PageEntry pageEntry = chapterEntry.getValue();
                        DurationValue durationValue = durationsByChapter == null ? null : durationsByChapter.get(chapterId);
                        chapterArray.put(buildChapterJson(chapterId, pageEntry, durationValue));
                        if (durationsByChapter != null) {
                            // Removing the matched chapter stops appendChapterData below from
                            // writing it a second time.
                            durationsByChapter.remove(chapterId);
                        }
                    }
                }

                // chapters that only have duration data
                appendChapterData(durationsByChapter, chapterArray);
                bookObj.put("chapterData", chapterArray);
                if (chapterArray.length() > 0) {
                    bookJsonArray.put(bookObj);
                }
                if (userDurations != null) {
                    // Dropping the book here leaves userDurations holding only books that have
                    // durations but no page entries, and appendBookData adds those afterwards.
                    userDurations.remove(bookId);
                }
            }

            appendBookData(userDurations, bookJsonArray, reportKeys);
            if (bookJsonArray.length() > 0) {
                JSONObject root = new JSONObject();
                putCommonParams(root, userId);
                // data holds the book array as a JSON string rather than a nested array, so it is
                // encoded twice in the final body.
                root.put("data", bookJsonArray.toString());
                return root.toString();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * Turns each remaining book with at least one duration into a book object made only of
     * placeholder-page chapters and records its key; books with null or empty arrays are skipped
     * and not recorded.
     */
    public static void appendBookData(Map<String, SparseArray<DurationValue>> userDurations,
                                      JSONArray bookJsonArray, Set<String> reportKeys) throws Exception {
        if (userDurations != null && userDurations.size() > 0) {
            for (Map.Entry<String, SparseArray<DurationValue>> durationEntry : userDurations.entrySet()) {
                String bookId = durationEntry.getKey();
                SparseArray<DurationValue> durations = durationEntry.getValue();
                if (durations != null && durations.size() > 0) {
                    JSONObject bookObj = new JSONObject();
                    bookObj.put("bookId", bookId);
                    reportKeys.add(bookId);
                    JSONArray chapterArray = new JSONArray();
                    appendChapterData(durations, chapterArray);
                    bookObj.put("chapterData", chapterArray);
                    bookJsonArray.put(bookObj);
                }
            }
        }
    }

    /**
     * SparseArray keeps its keys in ascending order, so chapters are written sorted by chapter id;
     * null or empty input adds nothing.
     */
    public static void appendChapterData(SparseArray<DurationValue> durations, JSONArray chapterArray) throws Exception {
        if (durations != null && durations.size() > 0) {
            for (int i = 0; i < durations.size(); i++) {
                int chapterId = durations.keyAt(i);
                DurationValue value = durations.valueAt(i);
                // A null PageEntry makes buildChapterJson write placeholder page fields.
                chapterArray.put(buildChapterJson(chapterId, null, value));
            }
        }
    }

    /**
     * Only these four values are passed to AccountLoginBase.signParams, and callers add data to
     * the JSON object later, outside this map. Whatever entries the map holds after signing are
     * copied as top-level fields; a JSON failure is logged and leaves root partly filled.
     */
    public static void putCommonParams(JSONObject root, String userId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userName", userId);
        params.put("channelId", Device.channel);
        params.put("device", DeviceInfor.mModelNumber);
        params.put("versionId", Device.APP_UPDATE_VERSION);
        AccountLoginBase.signParams(params);
        try {
            for (Map.Entry<String, String> item : params.entrySet()) {
                root.put(item.getKey(), item.getValue());
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * nowNode and nowNodeTrue are range strings built by formatChapterRanges from pages and
     * visiblePages, and an empty visible set is sent as "-1". Without a PageEntry, the fixed
     * values nodeNum 100 and nowNode "0_9" are used. When a duration exists, its json text becomes
     * a nested chapterTime object (skipped when empty) and its size becomes textNum; malformed
     * json throws, and buildUploadJson turns that into "".
     */
    public static JSONObject buildChapterJson(int chapterId, PageEntry pageEntry, DurationValue durationValue) throws Exception {
        JSONObject chapterObj = new JSONObject();
        chapterObj.put("chapterId", chapterId);
        if (pageEntry != null) {
            chapterObj.put("nodeNum", pageEntry.pageCount);
            chapterObj.put("nowNode", ChapterProgressUploader.formatChapterRanges(pageEntry.pages));
            String nowNodeTrue = ChapterProgressUploader.formatChapterRanges(pageEntry.visiblePages);
            chapterObj.put("nowNodeTrue", !TextUtils.isEmpty(nowNodeTrue) ? nowNodeTrue : "-1");
        } else {
            chapterObj.put("nodeNum", 100);
            chapterObj.put("nowNode", "0_9");
            chapterObj.put("nowNodeTrue", "-1");
        }
        if (durationValue != null) {
            if (!TextUtils.isEmpty(durationValue.json)) {
                chapterObj.put("chapterTime", new JSONObject(durationValue.json));
            }
            chapterObj.put("textNum", durationValue.size);
        }
        return chapterObj;
    }

    /**
     * Common end point for every upload outcome: flushes DurationCache events, then clears the
     * flag that guards uploadPendingProgress.
     */
    public static void resetUploadState() {
        DurationCache.flushEvents();
        DurationCache.isBuffering = false;
    }

    /**
     * There is no in-flight guard here: each outer entry is posted as its own request in one pass,
     * so several requests may be pending at once. The outer key becomes userName through
     * putCommonParams, and each inner key is written under bookId with its page count as a string
     * and its nowNode ranges. No durations or visible pages are sent, and a null map throws at the
     * size check.
     */
    public static void uploadAllProgress(ConcurrentHashMap<String, ConcurrentHashMap<String, PageEntry>> pendingUploadData,
                                         BookUploadCallback callback) {
        if (pendingUploadData.size() <= 0) {
            return;
        }
        final String url = URL.URL_BOOK_ALL_PROGRESS;
        for (Map.Entry<String, ConcurrentHashMap<String, PageEntry>> entry : pendingUploadData.entrySet()) {
            final String bookId = entry.getKey();
            final ConcurrentHashMap<String, PageEntry> chapterLastPageMap = entry.getValue();
            JSONObject body = new JSONObject();
            ChapterProgressUploader.putCommonParams(body, bookId);
            try {
                JSONArray jsonArray = new JSONArray();
                for (Map.Entry<String, PageEntry> chapterEntry : entry.getValue().entrySet()) {
                    JSONObject chapterObj = new JSONObject();
                    chapterObj.put("bookId", chapterEntry.getKey());
                    chapterObj.put("nodeNum", String.valueOf(chapterEntry.getValue().pageCount));
                    chapterObj.put("nowNode", ChapterProgressUploader.formatChapterRanges(chapterEntry.getValue().pages));
                    jsonArray.put(chapterObj);
                }
                body.put("data", jsonArray.toString());
                CacheHttpClient req = new CacheHttpClient();
                // Only a byte-array reply with code 0 reaches the callback; string replies and
                // errors are only logged.
                req.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel event, int what, Object message) {
                        switch (what) {
                            case 6:
                                try {
                                    String result = new String((byte[]) message, "UTF-8");
                                    int code = new JSONObject(result).optInt("code", -1);
                                    if (code == 0 && callback != null) {
                                        callback.onUploaded(bookId, chapterLastPageMap);
                                    }
                                    LOG.e("onHttpEvent EVENT_ON_FINISH_BYTE_ARRAY data:" + result);
                                } catch (Exception e) {
                                    LOG.e(e);
                                }
                                break;
                            case 5:
                                LOG.e("onHttpEvent EVENT_ON_FINISH_STRING data:" + message);
                                break;
                            case 0:
                                LOG.e("onHttpEvent EVENT_ON_ERROR data:" + message);
                                break;
                            default:
                                break;
                        }
                    }
                });
                byte[] compressed = Zip.gZip(body.toString().getBytes("UTF-8"));
                String fullUrl = URL.appendURLParam(url);
                // This path posts with postBytes rather than postBytesForBytes, yet the listener
                // still casts the event 6 payload to a byte array.
                req.postBytes(fullUrl, compressed);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    // Joins sorted values into ranges, e.g. "1_3,5,7_9"
    public static String formatChapterRanges(TreeSet<Integer> pages) {
        // Runs of consecutive values collapse to first_last and isolated values stand alone: {4}
        // gives "4", {4,5} gives "4_5", and null or empty gives "". The TreeSet supplies
        // ascending, distinct values, which the gap test depends on.
        StringBuilder sb = new StringBuilder();
        if (pages != null && pages.size() > 0) {
            int size = pages.size();
            int previousValue = 0;
            int startIndex = 0;
            int currentIndex = 0;
            for (Integer value : pages) {
                if (currentIndex == 0) {
                    sb.append(value);
                    startIndex = currentIndex;
                } else if (value - previousValue > 1) {
                    // If the run started on the previous element it held a single value, so only
                    // the separator and the new value are added; otherwise the run is first closed
                    // with _previousValue. Tracing {1,2,3,5}: at 5, currentIndex 3 minus
                    // startIndex 0 is 3, so "_3,5" is appended.
                    if (currentIndex - startIndex == 1) {
                        sb.append(",");
                        sb.append(value);
                    } else {
                        sb.append("_");
                        sb.append(previousValue);
                        sb.append(",");
                        sb.append(value);
                    }
                    startIndex = currentIndex;
                } else if (currentIndex == size - 1) {
                    sb.append("_");
                    sb.append(value);
                }
                currentIndex++;
                previousValue = value;
            }
        }
        return sb.toString();
    }

    /**
     * pendingData is the inner map given to postChapterProgress, handed back after the server
     * reports code 0.
     */
    public interface UploadCallback {
        void onUploaded(String bookId, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> pendingData);
    }

    /**
     * Receives one outer entry's inner map from uploadAllProgress after a code 0 reply.
     */
    public interface BookUploadCallback {
        void onUploaded(String bookId, ConcurrentHashMap<String, PageEntry> pendingData);
    }
}
