/*
 * Builds request URLs and signed parameter maps for the book-list and search endpoints, and turns
 * their JSON replies into result holders. The static builders read the user name from the Account
 * singleton, and each signed map is passed to AccountLoginBase.signParamsWithHash once every entry
 * is in place. The parse methods all follow one pattern: read "code" and "msg", stop when code is
 * non-zero, then walk "body" into item arrays. Each parser has its own rule for null, non-String
 * and malformed input, so callers must check the code, a null result and a missing value
 * separately.
 */
package com.torbedor.iReader.online.query;

import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.SearchSuggestion;
import app.core.CacheEntry;
import app.core.IndexedValue;
import app.core.DetectResult;
import app.core.ItemInfo;
import app.core.IsbnBookInfo;

public class BookListQuery {

    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final String BOOKLIST_BASE_URL = URL.URL_UC_BASE + "/cmnt/booklist/client";
    public static final String CREATE_BOOKLIST_URL = BOOKLIST_BASE_URL + "/client_add_booklist";
    public static final String ADD_BOOKS_URL = BOOKLIST_BASE_URL + "/client_add_books_v1";
    public static final String PHP_API_URL = URL.URL_BASE_PHP + "/zybook3/u/p/api.php";

    // search book
    private static final String KEY_ORDER = "order";
    private static final String KEY_PAGE = "page";
    private static final String KEY_CURRENT_PAGE = "currentPage";
    private static final String KEY_TOTAL_PAGE = "totalPage";
    private static final String KEY_TOTAL_RECORD = "totalRecord";
    private static final String KEY_PAGE_SIZE = "pageSize";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_BODY = "body";
    private static final String KEY_BK_LIST = "bkList";

    private static final String KEY_BOOK = "book";
    private static final String KEY_DATAS = "datas";
    private static final String KEY_DATA_TYPE = "data_type";
    private static final String KEY_DATA_INFO = "data_info";

    /**
     * Type 1 picks the favorites path, 2 the user's own lists and 3 the show list; any other type
     * selects no path before the URL is passed to appendURLParamNoSign.
     */
    public static String getBookListUrlByType(int type) {
        String url = "";
        switch (type) {
            case 1:
                url = BOOKLIST_BASE_URL + "/client_get_favorite_v1";
                break;
            case 2:
                url = BOOKLIST_BASE_URL + "/client_my_list_v1";
                break;
            case 3:
                url = BOOKLIST_BASE_URL + "/client_my_showbk_list_v1";
                break;
        }
        return URL.appendURLParamNoSign(url);
    }

    /**
     * Builds the book-list search query on the PHP API, encoding only the keyword with Uri.encode;
     * for example ("a b", 2, 20, 0) gives
     * "?Act=searchMultiple&keyWord=a%20b&type=bkList&pageSize=20&currentPage=2&suggestType=0"
     * after PHP_API_URL.
     */
    public static String getSearchBookListUrl(String word, int pageNo, int pageSize, int suggestType) {
        StringBuilder sb = new StringBuilder();
        sb.append(PHP_API_URL);
        sb.append("?Act=searchMultiple");
        sb.append("&keyWord=").append(Uri.encode(word));
        sb.append("&type=").append("bkList");
        sb.append("&pageSize=").append(pageSize);
        sb.append("&currentPage=").append(pageNo);
        sb.append("&suggestType=").append(suggestType);
        return sb.toString();
    }

    public static String getAddBookToBookListUrl() {
        return URL.appendURLParamNoSign(ADD_BOOKS_URL);
    }

    public static String getCreateBookListUrl() {
        return URL.appendURLParamNoSign(CREATE_BOOKLIST_URL);
    }

    /**
     * Only the word is sent, so the server's reply to this URL is what parseSuggestionPage reads.
     */
    public static String getSuggestionUrl(String word) {
        StringBuilder sb = new StringBuilder();
        sb.append(PHP_API_URL);
        sb.append("?Act=getSuggestionWithType");
        sb.append("&word=").append(Uri.encode(word));
        return sb.toString();
    }

    /**
     * Same query shape as getSearchBookListUrl, but with type=book and an extra filterAuthor=1;
     * the reply is read by parseBookSearchPage.
     */
    public static String getSearchBookUrl(String word, int pageNo, int pageSize, int suggestType) {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(PHP_API_URL);
        sb.append("?Act=searchMultiple");
        sb.append("&keyWord=").append(Uri.encode(word));
        sb.append("&type=").append("book");
        sb.append("&pageSize=").append(pageSize);
        sb.append("&currentPage=").append(pageNo);
        sb.append("&filterAuthor=").append("1");
        sb.append("&suggestType=").append(suggestType);
        return sb.toString();
    }

    /**
     * Uses getString/getInt for most fields, so a missing bookAuthor, bookId, picUrl,
     * bookDescription or displayBookName throws; only fileName and tag may be absent.
     */
    private ItemInfo parseBookInfo(JSONObject json) throws JSONException {
        ItemInfo ret = new ItemInfo();
        ret.title = json.getString("bookAuthor");
        ret.bookId = json.getInt("bookId");
        ret.coverUrl = json.getString("picUrl");
        ret.summary = json.getString("bookDescription");
        ret.fileName = json.optString("fileName");
        ret.bookName = json.getString("displayBookName");
        String tag = json.optString("tag");
        // A comma-separated tag string such as "a,b" becomes {"a","b"}; an empty or missing tag
        // leaves tags unset.
        if (!TextUtils.isEmpty(tag)) {
            ret.tags = tag.split(",");
        }
        return ret;
    }

    // <-----------  book list  ----------->
    public static Map<String, String> buildPageParams(int start, int size) {
        // start and size are sent as decimal strings, and the signing call comes last so that it
        // sees the complete map.
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("start", start + "");
        params.put("size", size + "");
        AccountLoginBase.signParamsWithHash(params);
        return params;
    }

    /**
     * 新建书单
     */
    public static Map<String, String> buildCreateBookListParams(int status, String bookListName,
                                                                String desc, String[] bookId) {

        // The status int becomes the "type" entry and need_filter is always "True".
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("type", status + "");
        params.put("name", bookListName);
        params.put("description", desc);
        params.put("need_filter", "True");

        // Each id becomes {"id": id, "desc": ""}, so {"12","34"} is serialised as
        // [{"id":"12","desc":""},{"id":"34","desc":""}]; an empty array gives "[]".
        JSONArray jsonArray = new JSONArray();
        for (String id : bookId) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("desc", "");
            } catch (JSONException e) {
                // A put failure is only logged, and the object is still added to the array.
                LOG.e(e);
            }
            jsonArray.put(item);
        }
        params.put("books", jsonArray.toString());
        // Signing runs after "books" is added, so the serialised array is part of the signed map.
        AccountLoginBase.signParamsWithHash(params);
        return params;
    }

    /**
     * 加入书到自己书单
     */
    public static Map<String, String> buildAddBooksParams(int bookListId, String[] bookId) {
        // Builds the same books array as buildCreateBookListParams but targets an existing list by
        // its numeric id.
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId + "");
        JSONArray jsonArray = new JSONArray();
        for (String id : bookId) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("desc", "");
            } catch (JSONException e) {
                LOG.e(e);
            }
            jsonArray.put(item);
        }
        params.put("books", jsonArray.toString() + "");
        AccountLoginBase.signParamsWithHash(params);
        return params;
    }


    /**
     * A null reply returns an empty holder; on success the body's "id" goes into value and "times"
     * into index.
     */
    public IndexedValue<Integer> parseAddResult(String res) {
        IndexedValue<Integer> ret = new IndexedValue<Integer>();
        if (res == null) {
            return ret;
        }
        try {
            JSONObject all = new JSONObject(res);
            ret.code = all.getInt(KEY_CODE);
            ret.msg = all.getString(KEY_MSG);
            // A non-zero code returns with only code and msg filled, so value and index stay at
            // their defaults.
            if (ret.code != 0) {
                return ret;
            }
            JSONObject json = all.getJSONObject(KEY_BODY);
            ret.value = json.getInt("id");
            ret.index = json.getInt("times");
        } catch (JSONException e) {
            LOG.e(e);
        }
        return ret;
    }

    /**
     * Returns null for a null reply, unlike parseAddResult; a JSON error forces code to 1 so that
     * callers treating 0 as success see a failure.
     */
    public CacheEntry<BookListChannelItemBean[]> parseBookListResult(String res, String aid) {
        if (res == null) {
            return null;
        }
        CacheEntry<BookListChannelItemBean[]> ret = new CacheEntry<BookListChannelItemBean[]>();
        try {
            JSONObject all = new JSONObject(res);
            ret.code = all.getInt(KEY_CODE);
            ret.msg = all.getString(KEY_MSG);
            if (ret.code != 0) {
                return ret;
            }
            // A missing body is allowed: the entry keeps code 0 with no value or total.
            JSONObject body = all.optJSONObject(KEY_BODY);
            if (body != null) {
                // The body's "total" is stored in retries, alongside the parsed lists.
                ret.retries = body.getInt("total");
                ret.value = parseBookLists(body, aid);
            }
        } catch (JSONException e) {
            ret.code = 1;
            LOG.e(e);
        }
        return ret;
    }

    private BookListChannelItemBean[] parseBookLists(JSONObject json, String aid) {

        LinkedList<BookListChannelItemBean> itemList = new LinkedList<BookListChannelItemBean>();
        // A missing "book_lists" array gives an empty array rather than null.
        JSONArray jsonItems = json.optJSONArray("book_lists");
        if (jsonItems == null) {
            return new BookListChannelItemBean[0];
        }

        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            BookListChannelItemBean item = new BookListChannelItemBean();
            // Every field uses an opt getter, so missing keys become 0, "" or false rather than
            // aborting the list.
            item.bookCount = jsonItem.optInt("count");
            item.updateTime = jsonItem.optString("update_time");
            item.listDescription = jsonItem.optString("description");
            item.createdBy = jsonItem.optString("create_by");
            item.favCount = jsonItem.optInt("fav_num");
            item.listName = jsonItem.optString("name");
            item.id = jsonItem.optString("id");
            item.likeCount = jsonItem.optInt("like");
            item.commentCount = jsonItem.optInt("comment_num");
            item.coverUrl = jsonItem.optString("cover");
            item.type = jsonItem.optString("type");
            item.createTime = jsonItem.optString("create_time");
            item.containsBook = jsonItem.optBoolean("is_contain", false);
            // Every list that reports is_contain calls setBooklistAdded with the same aid, so it
            // can be called several times for one reply.
            if (item.containsBook) {
                PluginUtil.setBooklistAdded(aid);
            }
            itemList.add(item);
        }
        return itemList.toArray(new BookListChannelItemBean[0]);
    }

    /**
     * Null and non-String input return null; only a String is parsed.
     */
    public CacheEntry<BookListChannelItemBean[]> parseBookListPage(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            CacheEntry<BookListChannelItemBean[]> ret = new CacheEntry<BookListChannelItemBean[]>();
            try {
                JSONObject all = new JSONObject((String) object);
                ret.code = all.getInt(KEY_CODE);
                ret.msg = all.getString(KEY_MSG);
                if (ret.code != 0) {
                    return ret;
                }
                JSONObject body = all.getJSONObject(KEY_BODY);

                // The page block is optional; when present, the current page goes into priority,
                // total pages into maxSize, total records into retries and page size into version.
                JSONObject bkList = body.optJSONObject(KEY_BK_LIST);
                if (bkList != null) {
                    JSONObject page = bkList.optJSONObject(KEY_PAGE);
                    if (page != null) {
                        ret.priority = page.optInt(KEY_CURRENT_PAGE);
                        ret.maxSize = page.optInt(KEY_TOTAL_PAGE);
                        ret.retries = page.optInt(KEY_TOTAL_RECORD);
                        ret.version = page.optInt(KEY_PAGE_SIZE);
                    }
                    ret.value = parseBookListDatas(bkList);
                }
            } catch (JSONException e) {
                // A missing body or malformed JSON is logged, and the entry is returned with
                // whatever code and msg were read.
                LOG.e(e);
            }
            return ret;
        }
        return null;
    }


    /**
     * Reads the "datas" entries of a bkList block; unlike parseBookLists it also fills userNick,
     * author and userLevel.
     */
    private BookListChannelItemBean[] parseBookListDatas(JSONObject jsonAll) {
        LinkedList<BookListChannelItemBean> ret = new LinkedList<BookListChannelItemBean>();
        try {
            JSONArray datas = jsonAll.getJSONArray(KEY_DATAS);
            for (int i = 0; i < datas.length(); i++) {
                JSONObject json = datas.getJSONObject(i);
                BookListChannelItemBean info = new BookListChannelItemBean();
                info.listDescription = json.optString("description");
                info.commentCount = json.optInt("comment_num");
                info.createTime = json.optString("create_time");
                info.userNick = json.optString("user_nick");
                info.author = json.optString("user_name");
                info.id = json.optString("id");
                info.listName = json.optString("name");
                info.bookCount = json.optInt("count");
                info.likeCount = json.optInt("like");
                info.coverUrl = json.optString("cover");
                info.userLevel = json.optInt("user_level");
                info.type = json.optString("type");
                info.favCount = json.optInt("fav_num");

                // join tags with "、" and drop the trailing separator
                JSONArray tags = json.optJSONArray("tags");
                if (tags != null) {
                    for (int j = 0; j < tags.length(); j++) {
                        // Tags are appended to whatever info.tagsText already holds, not to a fresh
                        // string.
                        info.tagsText += tags.optString(j) + "、";
                    }
                    // The length check keeps an empty tags array from cutting a character off the
                    // existing tagsText; with tags "x","y" the loop adds "x、y、" and the trim
                    // leaves "x、y".
                    if (tags.length() > 0) {
                        info.tagsText = info.tagsText.substring(0, info.tagsText.length() - 1);
                    }
                }
                ret.add(info);
            }
        } catch (JSONException e) {
        }
        return ret.toArray(new BookListChannelItemBean[0]);
    }
    // <-----------  search book  ----------->


    private IsbnBookInfo parseIsbnBookInfo(JSONObject json) throws JSONException {
        // Every field uses getString/getInt, so one missing key throws to parseSearchItems and
        // ends its loop.
        IsbnBookInfo info = new IsbnBookInfo();
        info.author = json.getString("author");
        info.bookId = json.getInt("book_id");
        info.coverUrl = json.getString("picUrl");
        info.description = json.getString("description");
        info.isbn = json.getString("isbn");
        info.publisher = json.getString("publisher");
        info.score = json.getString("score");
        info.bookName = json.getString("bookName");
        return info;
    }

    private DetectResult[] parseSearchItems(JSONObject jsonAll) {
        LinkedList<DetectResult> ret = new LinkedList<DetectResult>();
        try {
            JSONArray datas = jsonAll.getJSONArray(KEY_DATAS);
            for (int i = 0; i < datas.length(); i++) {
                JSONObject json = datas.getJSONObject(i);
                DetectResult info = null;
                // Both data_type and data_info are required; a missing one throws and stops the
                // loop with the results gathered so far.
                int dataType = json.getInt(KEY_DATA_TYPE);
                JSONObject data = json.getJSONObject(KEY_DATA_INFO);
                switch (dataType) {
                    // Type 0 is parsed as ItemInfo and type 2 as IsbnBookInfo, both stored as
                    // DetectResult; type 1 and unknown types leave info null and are skipped.
                    case 0:
                        info = parseBookInfo(data);
                        break;
                    case 1:
                        break;
                    case 2:
                        info = parseIsbnBookInfo(data);
                        break;
                }
                if (info != null) {
                    ret.add(info);
                }
            }
        } catch (JSONException e) {
        }
        return ret.toArray(new DetectResult[0]);
    }

    /**
     * Mirrors parseBookListPage but reads the "book" block and builds DetectResult items, with the
     * same null, paging and error rules.
     */
    public CacheEntry<DetectResult[]> parseBookSearchPage(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            CacheEntry<DetectResult[]> ret = new CacheEntry<DetectResult[]>();
            try {
                JSONObject all = new JSONObject((String) object);
                ret.code = all.getInt(KEY_CODE);
                ret.msg = all.getString(KEY_MSG);
                if (ret.code != 0) {
                    return ret;
                }
                JSONObject body = all.getJSONObject(KEY_BODY);

                JSONObject bkList = body.optJSONObject(KEY_BOOK);
                if (bkList != null) {
                    JSONObject page = bkList.optJSONObject(KEY_PAGE);
                    if (page != null) {
                        ret.priority = page.optInt(KEY_CURRENT_PAGE);
                        ret.maxSize = page.optInt(KEY_TOTAL_PAGE);
                        ret.retries = page.optInt(KEY_TOTAL_RECORD);
                        ret.version = page.optInt(KEY_PAGE_SIZE);
                    }
                    ret.value = parseSearchItems(bkList);
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
            return ret;
        }
        return null;
    }

    // <-----------  search suggestion  ----------->

    private SearchSuggestion[] parseSuggestions(JSONObject json) throws JSONException {
        // getJSONArray throws if "suggestion" is missing, and parseSuggestionPage catches that and
        // logs it.
        JSONArray jsonItems = json.getJSONArray("suggestion");
        int count = jsonItems.length();
        LinkedList<SearchSuggestion> res = new LinkedList<SearchSuggestion>();
        for (int i = 0; i < count; i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            if (jsonItem != null) {
                SearchSuggestion item = new SearchSuggestion();
                // A missing word gives an empty title and a missing type gives 0.
                item.title = jsonItem.optString("word");
                item.type = jsonItem.optInt("type");
                res.add(item);
            }
        }
        return res.toArray(new SearchSuggestion[0]);
    }

    /**
     * Any non-String input, null included, returns an empty holder rather than null, unlike the
     * two page parsers.
     */
    public IndexedValue<SearchSuggestion[]> parseSuggestionPage(Object object) {
        IndexedValue<SearchSuggestion[]> ret = new IndexedValue<SearchSuggestion[]>();
        if (!(object instanceof String)) {
            return ret;
        }
        try {
            JSONObject all = new JSONObject((String) object);
            ret.code = all.getInt(KEY_CODE);
            ret.msg = all.getString(KEY_MSG);
            // The body is parsed only when code is 0; otherwise value stays unset and the holder
            // carries only code and msg.
            if (ret.code == 0) {
                JSONObject body = all.getJSONObject(KEY_BODY);
                SearchSuggestion[] items = parseSuggestions(body);
                ret.value = items;
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
        return ret;
    }
}
