/*
 * Fetches, for one book, the ids of the chapters marked as assets in a cartoon asset listing and
 * passes them to a listener. Only getBookIds does network work; the other loading and downloading
 * overrides do nothing, and isDownloaded always returns false. setChapterRange must be called
 * first with non-zero bounds, or getBookIds returns without ever calling the listener. File
 * operations and storage paths come from VoiceDownloadManager for the inherited bookId.
 */
package com.torbedor.iReader.cartoon.download;

import androidx.annotation.NonNull;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.DownloadOperations;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActionCancelListener;
import app.core.AdDownloadTask;
import app.core.DownloadResult;
import app.core.HttpEventListener;
import app.core.PathProvider;
import app.core.StringUtil;

public class ChapterAssetLoader extends AdDownloadTask {

    public static final String TAG = "f";
    private String bookIds;
    private int startChapter;
    private int endChapter;

    public ChapterAssetLoader(int bookId, int singleBookId) {
        super(bookId, singleBookId);
        // singleBookId, not bookId, becomes the bookIds query value.
        this.bookIds = String.valueOf(singleBookId);
    }

    /**
     * Expects res.bookAssetList[0].chapterAssetList, with asset and cId fields. If the book's
     * asset flag is true, every cId is kept; otherwise only chapters whose own flag is true are
     * kept. For example, book asset false with chapters {cId 5, asset true} and {cId 6, asset
     * false} gives [5]. Null is returned for an empty string, any missing or empty level, or a
     * JSONException; a list that matched nothing comes back empty, not null.
     */
    private List<Integer> parseChapterIds(String jsonString) {
        if (StringUtil.isEmpty(jsonString)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString).optJSONObject("res");
            if (jsonObject == null) {
                return null;
            }
            JSONArray bookAssetArray = jsonObject.optJSONArray("bookAssetList");
            if (bookAssetArray == null || bookAssetArray.length() == 0) {
                return null;
            }
            // Only the first book is read. A non-object element throws ClassCastException, which
            // is caught not here but by the catch block in getBookIds, leading to onActionFailed.
            JSONObject book = (JSONObject) bookAssetArray.get(0);
            if (book == null) {
                return null;
            }
            boolean isAssetEntireBook = book.optBoolean("asset");
            JSONArray chapterAssetArray = book.optJSONArray("chapterAssetList");
            if (chapterAssetArray == null || chapterAssetArray.length() == 0) {
                return null;
            }
            List<Integer> assetChapterIdList = new ArrayList<>();
            for (int i = 0; i < chapterAssetArray.length(); i++) {
                JSONObject chapter = (JSONObject) chapterAssetArray.get(i);
                if (chapter != null) {
                    if (!isAssetEntireBook) {
                        boolean isAssetChapter = chapter.optBoolean("asset");
                        // optInt gives 0 when cId is missing, so a flagged chapter without one
                        // adds id 0.
                        int singleChapterId = chapter.optInt("cId");
                        if (isAssetChapter) {
                            assetChapterIdList.add(singleChapterId);
                        }
                    } else {
                        assetChapterIdList.add(chapter.optInt("cId"));
                    }
                }
            }
            return assetChapterIdList;
        } catch (JSONException e) {
            LOG.e(e);
        }
        return null;
    }

    @Override
    public void loadChapter(int requestBookId, final PluginRely.OnChapterLoadListener listener) {
        // no opration.
    }

    @Override
    public void loadChapterAt(int requestBookId, int chapIdx, String hdUrl, final PluginRely.OnChapterLoadListener listener) {
        // no operation.
    }

    @Override
    public void downloadBook(int requestBookId, String bookName, int coverId, String coverUrl) {
        //  non operation.
    }

    @Override
    public boolean isDownloaded(int requestBookId, int chapCount) {
        // non operation.
        return false;
    }

    @Override
    public void loadBookInfo(int requestBookId, PluginRely.OnLoadBookInfoListener listener) {
        // no operation.
    }

    @Override
    public void downloadChapterList(boolean isWait, ArrayList<Integer> chapters, String bookName, int coverId, ActionCancelListener<DownloadResult> listener, int singleBookId) {
        // no operation
    }

    @Override
    public void downloadChapter(boolean isWait, int chapterId, String bookName, int coverId, ActionCancelListener<DownloadResult> listener, int singleBookId) {
        // no operation.
    }

    @Override
    public void getBookIds(final ActionCancelListener<List<Integer>> listener) {
        // Unset bounds are 0, so without setChapterRange no request is sent and the listener never
        // hears back.
        if (startChapter == 0 || endChapter == 0) {
            return;
        }
        String bookAssetUrl = URL.appendURLParam(URL.URL_CARTOON_ASSET + "bookIds=" + bookIds + "&sid=" + startChapter + "&eid=" + endChapter);
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int eventId, Object param) {
                // 0：网络错误，5：请求完成
                switch (eventId) {
                    // Event ids other than 0 and 5 are ignored, so the listener is called only for
                    // these two.
                    case 0:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onActionFailed(null);
                            }
                        });
                        break;
                    case 5:
                        try {
                            String result = (String) param;
                            // Parsing runs inside the HTTP callback; only the listener calls are
                            // posted through handler. A null parse result becomes onActionFailed,
                            // but an empty list still counts as success.
                            final List<Integer> chapterIdList = parseChapterIds(result);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (chapterIdList != null) {
                                        listener.onActionSuccess(chapterIdList);
                                    } else {
                                        listener.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LOG.e(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onActionFailed(null);
                                }
                            });
                        }

                        break;
                }
            }
        });
        client.getWithCacheFlags(bookAssetUrl, CacheHttpClient.CacheStrategy.NET_ONLY.ordinal(), 1);
    }

    @NonNull
    @Override
    public DownloadOperations getFileManager() {
        // Both lookups use the inherited bookId, not singleBookId.
        return VoiceDownloadManager.getInstance().getOperations(bookId);
    }

    @NonNull
    @Override
    public PathProvider getStroageManager() {
        return VoiceDownloadManager.getInstance().getPaths(bookId);
    }

    public void setChapterRange(int startChapter, int endChapter) {
        this.startChapter = startChapter;
        this.endChapter = endChapter;
    }
}
