/*
 * Keeps a newest-first history of booklist search keywords in memory and on disk, and wraps the
 * network calls for searching booklists, book suggestions and online books, creating a booklist,
 * adding books to one, and fetching the user's booklists. The first getInstance call runs the
 * private constructor, which loads the history file once. After that, every add, remove or clear
 * rewrites the whole list through saveHistory, which starts a background thread that writes under
 * lock. Each network method builds its URL or form parameters with BookListQuery and sends them
 * through PageCacheManager or HttpsClient. It then parses the reply with a fresh BookListQuery and
 * reports to exactly one method of its callback, using code 0 with netErrorTip when the transport
 * fails.
 */
package com.torbedor.iReader.online.query;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.local.item.FileOps;
import app.core.DetectResult;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsClient;
import com.torbedor.net.httpCache.PageCacheManager;
import com.torbedor.net.httpCache.ResultType;
import com.torbedor.net.httpCache.UIPageHttpEventListener;
import com.torbedor.read.edu.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

import app.core.SearchSuggestion;
import app.core.CacheEntry;
import app.core.IndexedValue;
import app.core.NetCallback;
import app.core.SyncState;

import com.torbedor.iReader.cache.base.Response;
public class BookListSearchManager {
    /**
     * Newest keyword sits at index 0 and the list holds at most MAX_HISTORY_SIZE entries;
     * getSearchHistory hands out this same object, so callers see later changes to it.
     */
    private LinkedList<String> searchHistory;
    private static final int MAX_HISTORY_SIZE = 30; // 最大历史记录数量
    /**
     * Held by every write thread for the whole file write, so two writes never interleave their
     * bytes in the history file.
     */
    private Object lock = new Object();
    /**
     * volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile BookListSearchManager instance;
    /**
     * Read once from resources in the constructor; sent as the message alongside code 0 whenever a
     * request fails before a parsable reply exists.
     */
    private final String netErrorTip;
    // The newest history JSON. Each write thread writes this rather than its own copy, so writes
    // that run out of order still leave the newest history in the file.
    private volatile String latestHistoryJson;

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from both constructing, which would
     * load the history file twice.
     */
    public static BookListSearchManager getInstance() {
        if (instance != null)
            return instance;
        synchronized (BookListSearchManager.class) {
            if (instance == null) {
                instance = new BookListSearchManager();
            }
        }
        return instance;
    }

    public interface FetchMyBookListCallback {
        // 获取我的书单列表
        void onFetchMyBookListError(int code, String msg);
        void onFetchMyBookListSuccess(CacheEntry<BookListChannelItemBean[]> myBookListChannelItemBeans);
    }

    public interface BookListCallback {
        // 获取搜索结果列表
        void onBookListError(String keyword, int pageIndex);
        void onBookListSuccess(String keyword,int pageIndex, CacheEntry<BookListChannelItemBean[]> data);
    }

    public interface BookSearchCallback {
        // 搜索书籍结果
        void onSearchError(int code, String msg);
        void onSearchSuccess(String keyword, SearchSuggestion[] bookList);
    }

    public interface OnlineBookInfoCallback {
        // 获取线上书籍列表
        void onBookInfoError(String keyword, int pageIndex);
        void onBookInfoSuccess(String keyword,int pageIndex, CacheEntry<DetectResult[]> data);
    }

    public interface AddBookCallback {
        // 添加书籍到书单
        void onAddBookError(int code, String msg);
        void onAddBookSuccess();
    }

    public interface CreateBookListCallback {
        // 创建书单
        void onCreateError(int code, String msg);
        void onCreateSuccess(IndexedValue<Integer> result);
    }

    /**
     * 构造函数，初始化搜索历史记录列表
     */
    private BookListSearchManager() {
        // Loading happens here on the calling thread, so the first getInstance call does file I/O.
        searchHistory = loadSearchHistory(); // 从文件中加载历史记录
        netErrorTip = APP.getAppContext().getResources().getString(R.string.tip_net_error);
    }

    /**
     * Reads the whole cache file into memory, decodes it as UTF-8 and parses it as a JSON array of
     * strings. A missing file gives an empty list. Any exception, such as malformed JSON or an
     * unreadable entry, is swallowed and returns whatever entries were added before the failure.
     */
    private LinkedList<String> loadSearchHistory() {
        LinkedList<String> history = new LinkedList<>();
        String filePath = PATH.getCacheDirInternal()+ "booklist_search_history";
        BufferedInputStream inputStream=null;
        ByteArrayOutputStream bout = null ;
        try {
            // 从文件加载历史记录
            File file = new File(filePath);
            if (FileOps.isExistingFile(filePath)) {
                inputStream = new BufferedInputStream(new FileInputStream(file));

                bout = new ByteArrayOutputStream();
                byte[] read = new byte[4096];
                int len;
                // read returns -1 only at end of stream, so the loop copies every chunk of up to
                // 4096 bytes until then.
                while (-1 < (len = inputStream.read(read, 0, read.length))) {
                    bout.write(read, 0, len);
                }
                String historyJson = new String(bout.toByteArray(), "UTF-8");
                bout.close();
                JSONArray jsonArray = new JSONArray(historyJson);
                // Caps the load: a file with 40 entries yields its first 30, which are the newest
                // because saveHistory writes newest first.
                for (int i = 0; i < jsonArray.length() && i < MAX_HISTORY_SIZE; i++) {
                    history.add(jsonArray.getString(i));

                }
            }
        } catch (Exception e) {
            // 读取失败时返回已读取到的记录
        }finally {
            // Both streams stay null when the file does not exist, so closing goes through
            // Util.close instead of calling close directly.
            Util.close(inputStream);
            Util.close(bout);
        }

        return history;
    }

    /**
     * 保存搜索记录到文件
     *
     */
    private void saveHistory(LinkedList<String> searchHistory) {
        // Serializes the list in its current order, so a history of "b" then "a" becomes
        // ["b","a"].
        JSONArray historyArray = new JSONArray();
        for (String historyItem : searchHistory) {
            historyArray.put(historyItem);
        }
        String historyJson = historyArray.toString();
        writeHistoryFile(historyJson);
    }
    /**
     * 将历史记录保存到文件
     *
     */
    private void writeHistoryFile(String historyJson) {
        // Set on the caller's thread before the new thread starts, so the thread reads at least
        // this value when it later takes the lock.
        latestHistoryJson = historyJson;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath = PATH.getCacheDirInternal() + "booklist_search_history";
                File jsonFile = new File(filePath);
                synchronized (lock) {
                    FileOutputStream fos = null;
                    try {
                        if (!jsonFile.exists()) {
                            jsonFile.createNewFile();
                        }
                        // Opening a FileOutputStream truncates existing content, so after each
                        // write the file holds exactly one JSON array.
                        fos = new FileOutputStream(jsonFile);
                        // Android's default charset is UTF-8, which matches the decoding in
                        // loadSearchHistory.
                        fos.write(latestHistoryJson.getBytes());

                    } catch (Exception e) {
                        // A failed write is only logged; the in-memory list keeps the change even
                        // though the file does not.
                        LOG.e(e);
                    } finally {
                        if(fos != null){
                            try {
                                fos.close();
                            } catch (IOException e) {
                                LOG.e(e);
                            }
                        }

                    }
                }


            }
        });
        thread.start();

    }

    /**
     * 添加搜索记录
     *
     */
    public void addSearchHistory(String keyword) {
        // Null or empty keywords are ignored and nothing is saved.
        if(TextUtils.isEmpty(keyword)){
            return;
        }
        // 如果关键字已经存在于搜索记录中，则移除原来的记录
        for (int i = searchHistory.size() - 1; i >= 0; i--) {
            String item = searchHistory.get(i);
            if (item == null || item.equals(keyword)) {
                searchHistory.remove(i);
            }
        }

        // 将新关键字添加到搜索记录的头部
        searchHistory.addFirst(keyword);
        // 如果搜索记录数量超过最大限制，则移除最旧的记录
        if (searchHistory.size() > MAX_HISTORY_SIZE) {
            searchHistory.removeLast();
        }

        // 将更新后的搜索记录保存到文件
        saveHistory(searchHistory);
    }

    /**
     * 清空搜索记录
     *
     */
    public void clearSearchHistory() {
        // Saving the empty list writes [] to the file rather than deleting it.
        searchHistory.clear();

        // 将更新后的搜索记录保存到文件
        saveHistory(searchHistory);
    }

    /**
     * 获取搜索历史记录
     *
     */
    public LinkedList<String> getSearchHistory() {
        // Returns the live list, not a copy.
        return searchHistory;
    }

    /**
     * 查找包含关键字的历史记录，按关键字出现的位置排序返回
     *
     */
    public String[] matchSearchHistory(String pattern) {
        LinkedList<String> matchedHistory = new LinkedList<>();
        LinkedList<Integer> indexHistory = new LinkedList<>();
        for (String historyItem : searchHistory) {
            int index = historyItem.indexOf(pattern);
            if(index != -1){
                // 将该元素插入到合适的位置
                int num = 0;
                // indexHistory stays sorted ascending, so counting up to the first larger position
                // gives the insertion slot after all equal ones.
                for (int historyIndex : indexHistory) {
                    if(historyIndex <= index){
                        num++;
                    }else{
                        break;
                    }
                }
                // Both lists get the same slot, which keeps each position aligned with its
                // keyword.
                indexHistory.add(num,index);
                // 搜索记录按照索引排序
                matchedHistory.add(num,historyItem);

            }
        }

        // 将匹配结果转换为数组并返回
        return matchedHistory.toArray(new String[0]);
    }

    /**
     * 移除指定索引位置的搜索记录
     *
     */
    public void removeSearchHistory(int index) {
        // index refers to the order in getSearchHistory, not in a matchSearchHistory result; an
        // out-of-range index throws here before anything is saved.
        searchHistory.remove(index);

        // 将更新后的搜索记录保存到文件
        saveHistory(searchHistory);
    }

    /**
     * 搜索书单
     *
     */
    public void fetchSearchResults(final String keyword, int sort, final int pageIndex, int limit, final BookListCallback callback) {

        // Invalid input returns silently; the callback is never called.
        if(TextUtils.isEmpty(keyword)|| callback == null){
            return;
        }
        String url = BookListQuery.getSearchBookListUrl(keyword, pageIndex, limit, sort);


        // 发起请求返回搜索结果
        PageCacheManager.getInstance().requestPageWithPolicy(URL.appendURLParam(url), PATH.getCacheDir(), false, true, ResultType.Strings, new UIPageHttpEventListener() {

            @Override
            public void onUIHttpEvent(String currpage, String currUrl,
                                      ResultType mCacheResultType,
                                      Object result, UIPageHttpEventListener.Source response) {
                if(mCacheResultType != ResultType.Strings){
                    // 网络请求错误
                    callback.onBookListError(keyword,pageIndex);
                    return;
                }
                BookListQuery httpJSONUtil = new BookListQuery();
                CacheEntry<BookListChannelItemBean[]> cache = httpJSONUtil.parseBookListPage(result);
                // A null parse result, a nonzero code or a null value all count as failure, and
                // only keyword and pageIndex are reported, so the caller can match the error to
                // its request.
                if(cache == null || cache.code != 0 || cache.value == null){
                    // 请求结果错误
                    callback.onBookListError(keyword,pageIndex);
                }else{

                    // 请求结果正确，返回书单列表
                    callback.onBookListSuccess(keyword,pageIndex,cache);
                }

            }
        });
    }

    /**
     * 搜索书籍
     *
     */
    public void searchBooks(final String bookName, final BookSearchCallback callback) {
        // Invalid input returns silently without calling the callback.
        if(TextUtils.isEmpty(bookName)|| callback == null){
            return;
        }
        String url = BookListQuery.getSuggestionUrl(bookName);
        // 发起搜索请求返回搜索结果
        PageCacheManager.getInstance().requestPageWithPolicy(URL.appendURLParam(url), PATH.getCacheDir(), false, true, ResultType.Strings, new UIPageHttpEventListener() {

            @Override
            public void onUIHttpEvent(String currpage, String currUrl,
                                      ResultType mCacheResultType,
                                      Object result, UIPageHttpEventListener.Source response) {
                if(mCacheResultType != ResultType.Strings){
                    // 网络请求错误
                    callback.onSearchError(0,netErrorTip);
                    return;
                }
                BookListQuery httpJSONUtil = new BookListQuery();
                IndexedValue<SearchSuggestion[]> bookItem2s = httpJSONUtil.parseSuggestionPage(result);
                // A nonzero code forwards the server's code and message; on zero the parsed
                // suggestions are passed with the original bookName.
                if(bookItem2s.code != 0){
                    // 请求结果错误
                    callback.onSearchError(bookItem2s.code,bookItem2s.msg);
                }else{
                    // 请求结果正确，返回搜索列表
                    callback.onSearchSuccess(bookName,bookItem2s.value);
                }
            }
        });
    }

    /**
     * 拿线上书籍列表
     *
     */
    public void fetchBookList(String intro, int sort, final int pageIndex, int limit, final OnlineBookInfoCallback callback){
        // Follows the same pattern as fetchSearchResults, but parses the reply into DetectResult
        // entries and reports through OnlineBookInfoCallback.
        if(TextUtils.isEmpty(intro)|| callback == null){
            return;
        }
        String url = BookListQuery.getSearchBookUrl(intro, pageIndex, limit,sort);


        // 发起请求返回书籍列表
        PageCacheManager.getInstance().requestPageWithPolicy(URL.appendURLParam(url), PATH.getCacheDir(), false, true, ResultType.Strings, new UIPageHttpEventListener() {

            @Override
            public void onUIHttpEvent(String currpage, String currUrl,
                                      ResultType mCacheResultType,
                                      Object result, UIPageHttpEventListener.Source response) {
                if(mCacheResultType != ResultType.Strings){
                    // 网络请求错误
                    callback.onBookInfoError(intro,pageIndex);
                    return;
                }
                BookListQuery httpJSONUtil = new BookListQuery();
                CacheEntry<DetectResult[]> cache = httpJSONUtil.parseBookSearchPage(result);
                if(cache == null || cache.code != 0 || cache.value == null){
                    // 请求结果错误
                    callback.onBookInfoError(intro,pageIndex);
                }else{

                    // 请求结果正确，返回书籍列表
                    callback.onBookInfoSuccess(intro,pageIndex,cache);
                }

            }
        });

    }

    public void createBookList(int sort, final String bookListName, String bookListSIntro, String[] bookIds, final CreateBookListCallback callback) {
        // 参数检查
        if (TextUtils.isEmpty(bookListName)|| callback == null) {
            return;
        }
        String url = BookListQuery.getCreateBookListUrl();
        Map<String, String> paramters = BookListQuery.buildCreateBookListParams(sort, bookListName, bookListSIntro, bookIds);
        // 发起创建新书单的网络请求
        new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int error, Object data) {
                // HttpsClient reports 0 for failure and 5 for a completed response; any other
                // value falls out of the switch and no callback is called.
                switch (error) {
                    case 0:
                        // 请求失败
                        callback.onCreateError(0,netErrorTip);
                        return;
                    case 5:
                        // 请求完成
                        if(data == null){
                            callback.onCreateError(0,netErrorTip);
                            return;
                        }
                        BookListQuery httpJSONUtil = new BookListQuery();
                        // A completed response's data is cast to String before parsing.
                        IndexedValue<Integer> createBookListIndexedValue = httpJSONUtil.parseAddResult((String) data);
                        if(createBookListIndexedValue.code != 0){
                            // Code 31203 has its message replaced with a localized string
                            // resource; other nonzero codes pass the server's message through
                            // unchanged.
                            if(createBookListIndexedValue.code == 31203){
                                createBookListIndexedValue.msg = APP.getResources().getString(R.string.book_list__create_book_list__error);
                            }
                            callback.onCreateError(createBookListIndexedValue.code,createBookListIndexedValue.msg);
                        }else{
                            //创建成功
                            callback.onCreateSuccess(createBookListIndexedValue);
                        }
                        return;
                }
            }
        }).postForm(url, paramters);
    }

    // 实现添加书籍到书单的具体逻辑
    public void addBookToBookList(int booklist_id, String[] bookIds, final AddBookCallback callback) {
        // 参数检查
        if (bookIds == null || bookIds.length == 0) {
            return;
        }
        String url = BookListQuery.getAddBookToBookListUrl();
        Map<String, String> paramters = BookListQuery.buildAddBooksParams(booklist_id, bookIds);
        // 发起添加书籍到书单的网络请求
        new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int error, Object data) {
                // Uses the same 0 and 5 handling as createBookList, except that success carries no
                // value.
                switch (error) {
                    case 0:
                        // 请求失败
                        callback.onAddBookError(0,netErrorTip);
                        return;
                    case 5:
                        // 请求完成
                        if(data == null){
                            callback.onAddBookError(0,netErrorTip);
                            return;
                        }
                        BookListQuery httpJSONUtil = new BookListQuery();
                        IndexedValue<Integer> addBookListIndexedValue = httpJSONUtil.parseAddResult((String) data);
                        if(addBookListIndexedValue.code != 0){
                            callback.onAddBookError(addBookListIndexedValue.code,addBookListIndexedValue.msg);
                        }else{
                            //添加成功
                            callback.onAddBookSuccess();
                        }
                        return;
                }
            }
        }).postForm(url, paramters);
    }

    // 实现获取我的书单列表的具体逻辑
    public void fetchMyBookList(int sort,final int pageIndex,int limit,final String bookId, final FetchMyBookListCallback callback) {
        // When bookId is given, it is appended to the URL as book_id and is also passed to the
        // parser below.
        String url = BookListQuery.getBookListUrlByType(sort);
        if(!TextUtils.isEmpty(bookId)){
            url = url + "&book_id=" + bookId;
        }
        // The paging values travel as POST form fields, not in the URL.
        Map<String, String> paramters = BookListQuery.buildPageParams(pageIndex, limit);
        // 发起获取我的书单列表的网络请求
        new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int error, Object data) {
                switch (error) {
                    case 0:
                        // 请求失败
                        callback.onFetchMyBookListError(0,netErrorTip);
                        return;
                    case 5:
                        // 请求完成
                        if(data == null){
                            callback.onFetchMyBookListError(0,netErrorTip);
                            return;
                        }
                        BookListQuery httpJSONUtil = new BookListQuery();
                        // The parser also receives bookId, which may be null or empty when none
                        // was given.
                        CacheEntry<BookListChannelItemBean[]> bookListChannelItemBeans = httpJSONUtil.parseBookListResult((String) data,bookId);
                        if(bookListChannelItemBeans.code != 0){
                            callback.onFetchMyBookListError(bookListChannelItemBeans.code,bookListChannelItemBeans.msg);
                        }else{
                            //获取成功
                            callback.onFetchMyBookListSuccess(bookListChannelItemBeans);
                        }
                        return;
                }
            }
        }).postForm(url, paramters);
    }
}
