/*
 * Requests, for one book and chapter, the list of chapter ids that the asset service reports, and
 * hands it to an ActionCallback. requestAssets builds the query from the stored ids and sends it
 * through a new CacheHttpClient. The response text is parsed with parseAssetList inside the HTTP
 * listener, and success or failure is posted through the inherited handler, so the callback itself
 * runs on the handler rather than inside the listener. Both ids must be non-zero, set by the
 * constructor or setIds, before requestAssets does anything. Chapter and book-info sources are
 * resolved from SourceFactory by the inherited sourceType.
 */
package cartoon.asset;

import android.support.annotation.NonNull;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

import app.core.StringUtil;

import callback.ActionCallback;

import loader.BookInfoSource;
import loader.BookLoader;
import loader.ChapterSource;
import loader.SourceFactory;

import result.LoadResult;

/**
 * 漫画资产的请求
 */
public class CartoonAssetLoader extends BookLoader {
    /**
     * The Book id.
     */
    public int bookId;
    /**
     * The Chapter id.
     */
    public int chapterId;

    /**
     * Chapter id as text, set once in the constructor; it leads the query string built in
     * requestAssets.
     */
    public String idText;


    /**
     * Passes both ids to BookLoader and also keeps its own copies in the public fields that
     * requestAssets reads.
     */
    public CartoonAssetLoader(int bookId, int chapterId) {
        super(bookId,chapterId);
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.idText = String.valueOf(chapterId);
    }

    @Override
    public void reportChapter(int id, String text, int index, String extra) {

    }

    @Override
    public void downloadChapter(boolean flag, int id, String text, int count, ActionCallback<LoadResult> callback, int mode) {

    }

    @Override
    public void downloadChapters(boolean flag, ArrayList<Integer> ids, String text, int count, ActionCallback<LoadResult> callback, int mode) {

    }

    @Override
    public boolean hasChapter(int bookId, int chapterId) {
        return false;
    }

    @Override
    public void loadBookInfo(int bookId, PluginRely.OnLoadBookInfoListener onLoadBookInfoListener) {

    }

    @Override
    public void loadChapterList(int bookId, PluginRely.OnChapterLoadListener onChapterLoadListener) {

    }

    @Override
    public void loadChapter(int bookId, int chapterId, String text, PluginRely.OnChapterLoadListener onChapterLoadListener) {

    }

    public static final String EMPTY_TAG = "";


    /**
     * Replaces the ids checked and sent by the next requestAssets call; a request already sent
     * keeps the URL it was built with.
     */
    public void setIds(int bookId, int chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    @NonNull
    @Override
    public ChapterSource getChapterSource() {
        // Looked up from the SourceFactory singleton on every call, so a change to sourceType
        // takes effect on the next call.
        return SourceFactory.getInstance().getChapterSource(sourceType);
    }

    @NonNull
    @Override
    public BookInfoSource getBookInfoSource() {
        // Same lookup as getChapterSource, for the book-info source.
        return SourceFactory.getInstance().getBookInfoSource(sourceType);
    }

    /**
     * Asset info.
     *
     * @param callback the callback
     */
    @Override
    public void requestAssets(final ActionCallback<List<Integer>> callback) {
        // With either id zero the method returns without sending a request and without calling the
        // callback, so the caller gets neither success nor failure.
        if (bookId == 0  || chapterId == 0) {
            return;
        }
        // The query appends idText, bookId and chapterId, joined by EMPTY_TAG, to
        // URL_CARTOON_ASSET, and the whole string is then passed through URL.appendURLParam.
        String url = URL.appendURLParam(URL.URL_CARTOON_ASSET + "bookIds=" + this.idText + EMPTY_TAG + this.bookId + EMPTY_TAG + this.chapterId);
        CacheHttpClient httpRequest = new CacheHttpClient();
        // The listener is attached before requestUrl is called; msg values other than 5 and 0 fall
        // through the switch and produce no callback.
        httpRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int msg, Object obj) {
                // 5: 收到返回数据; 0: 请求失败
                switch (msg) {
                    case 5:
                        try {
                            String result = (String) obj;
                            final List<Integer> idList = parseAssetList(result);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null list means parseAssetList rejected the response, so
                                    // it is reported as a failure rather than as an empty success.
                                    if (idList != null) {
                                        callback.onActionSuccess(idList);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any exception while parsing is logged and reported as a failure,
                            // including a ClassCastException from a non-object array element,
                            // which parseAssetList itself does not catch.
                            LOG.e(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                    case 0:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                }
            }
        });
        // The network mode is passed as the enum's ordinal, so reordering
        // CacheHttpClient.NetworkMode would change which mode is requested.
        httpRequest.requestUrl(url, CacheHttpClient.NetworkMode.NET_ONLY.ordinal(), 1);

    }

    /**
     * Parse asset list.
     *
     * @param s the response text
     * @return the list
     */
    private List<Integer> parseAssetList(String s) {
        // Reads res.bookAssetList[0].chapterAssetList and returns the ids collected from it. It
        // returns null on empty text, a missing res, a missing or empty array, or a JSONException.
        if (StringUtil.isEmpty(s)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(s);
            JSONObject res = obj.optJSONObject("res");
            if (res == null) {
                return null;
            }
            JSONArray bookAssetList = res.optJSONArray("bookAssetList");
            if (bookAssetList == null || bookAssetList.length() == 0) {
                return null;
            }
            // Only the first bookAssetList element is read; any further books in the response are
            // ignored.
            JSONObject top0 = ((JSONObject) bookAssetList.get(0));
            if (top0 == null) {
                return null;
            }
            // When the book-level asset flag is true, every chapter entry's id is kept; otherwise
            // only entries whose own asset flag is true are kept. For example, with the book flag
            // false and entries flagged true, false, true, two ids are returned.
            boolean bookAssetMatchHold = top0.optBoolean("asset");
            JSONArray chapterAssetList = top0.optJSONArray("chapterAssetList");
            if (chapterAssetList == null || chapterAssetList.length() == 0) {
                return null;
            }
            List<Integer> idList = new ArrayList<>();
            for (int i = 0; i < chapterAssetList.length(); i++) {
                JSONObject obji = ((JSONObject) chapterAssetList.get(i));
                if (obji == null) {
                    continue;
                }
                if (!bookAssetMatchHold) {
                    boolean chapeterAssetHold = obji.optBoolean("asset");
                    int idTag = obji.optInt(EMPTY_TAG);
                    if (chapeterAssetHold) {
                        idList.add(idTag);
                    }
                } else {
                    int idTag = obji.optInt(EMPTY_TAG);
                    idList.add(idTag);
                }
            }
            return idList;
        } catch (JSONException e) {
            LOG.e(e);
        }
        return null;
    }

}
