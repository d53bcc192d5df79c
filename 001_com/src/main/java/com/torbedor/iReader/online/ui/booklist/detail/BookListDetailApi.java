/*
 * Builds and sends the network requests for a book list's detail screen: its pages, books,
 * comments, replies, likes, collection state and edits. Each method creates its own HttpsClient
 * around the caller's NetCallback, so results come back only through that callback and no state is
 * kept between calls. Form parameters go into a fresh ArrayMap, usually with the current account's
 * user name. The map is passed to AccountLoginBase.signParamsWithHash and then posted to an
 * endpoint from URL via appendURLParamNoSign. The one exception is getOneBookInfo, which does a
 * cached GET through CacheHttpClient and reports to an HttpEventListener instead.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpsClient;

import app.core.ShelfBookHolder;
import app.core.BookItemBase;
import app.core.HttpEventListener;
import app.core.NetCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListDetailApi {

    /**
     * Number of entries per page, sent as the "size" parameter by both detail-page requests.
     * Changing it changes how many books each page returns.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Posts the given shelf books as one new book list. Each book is sent with its id, its name
     * with quotation marks handled by PATH.getBookNameNoQuotation, and an empty description.
     */
    public void requestMultiBookShare(ArrayList<ShelfBookHolder> arrayList,
                                      NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());

        // A null or empty list sends no "books" parameter at all, so only the user name goes out.
        if (arrayList != null && arrayList.size() > 0) {
            JSONArray books = new JSONArray();
            for (ShelfBookHolder bookInfo : arrayList) {
                try {
                    JSONObject book = new JSONObject();
                    book.put("id", bookInfo.bookId);
                    book.put("book_name", PATH.getBookNameNoQuotation(bookInfo.bookName));
                    book.put("desc", "");
                    // The object is appended only after all of its fields are set. A book whose
                    // fields throw JSONException is logged and left out, and the rest are still
                    // sent.
                    books.put(book);
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            params.put("books", books.toString());
        }

        String url = URL.URL_CREATE_SUPPOSITIONAL_BOOKLIST;
        // Signing is called only after every parameter is in the map, so anything put in later
        // would not be seen by the signing step. Every method below keeps this order.
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Deletes one comment on a book list. The comment id, book list id and current user name are
     * all sent.
     */
    public void deleteComment(String booklistId, String commentId, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", commentId);
        params.put("booklist_id", booklistId);
        params.put("user_name", Account.getInstance().getUserName());

        String url = URL.URL_COMMENT_DO_DETELE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Likes one comment on a book list. It takes the same three parameters as deleteComment and
     * differs only in the endpoint.
     */
    public void likeComment(String booklistId, String commentId, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", commentId);
        params.put("booklist_id", booklistId);
        params.put("user_name", Account.getInstance().getUserName());

        String url = URL.URL_COMMENT_DO_LIKE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Fetches one page of replies to a comment. Only the comment id and the page, under the key
     * "p", are sent, with no user name.
     */
    public void getCommentReplies(String commentId, int page, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", commentId);
        params.put("p", page + "");
        String url = URL.URL_COMMENT_DETAIL_REPLY;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Fetches one page of a book list's comments by book list id and page "p". No user name is
     * sent.
     */
    public void getCommentList(String booklistId, int page, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", booklistId);
        params.put("p", page + "");
        String url = URL.URL_COMMENT_LIST;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }


    /**
     * Removes one book from a book list owned by the current user.
     */
    public void deleteBookFromBooklist(String booklistId, String book_id, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", booklistId);
        params.put("book_id", book_id);

        String url = URL.URL_BOOKLIST_DELETE_BOOK;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }


    /**
     * Fetches one book's info by plain GET, with the book id appended straight onto the endpoint
     * string. It uses the cached client and appendURLParam rather than the signed-form path used
     * everywhere else, and results reach the listener, not a NetCallback.
     */
    public void getOneBookInfo(String bookID, HttpEventListener listener) {
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        String url = URL.URL_GET_DOWN_ONE_BOOK_INFO + bookID;
        cacheHttpClient.setOnHttpEventListener(listener);
        cacheHttpClient.get2(URL.appendURLParam(url));
    }


    /**
     * Fetches a later page of a book list's detail. The page goes both in the form as "page" and
     * in the query string as "&page=". For example, page 3 yields ".../&page=3" and also page=3 in
     * the body.
     */
    public void getBooklistDetail(String booklistId, int page, String isEdit, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("size", PAGE_SIZE + "");
        params.put("booklist_id", booklistId);
        params.put("page", page + "");
        // is_edit is sent only when isEdit is exactly "true". Null, "True" or "false" all leave it
        // out.
        if ("true".equals(isEdit)) {
            params.put("is_edit", isEdit);
        }

        String url = URL.URL_BOOKLIST_DETAIL_PHP + "&page=" + page;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Fetches the first page of a book list's detail. It sends the same parameters as
     * getBooklistDetail but with no page in the form or the URL.
     */
    public void getBooklistDetailFirstPage(String booklistId, String isEdit, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", booklistId);
        params.put("size", PAGE_SIZE + "");
        if ("true".equals(isEdit)) {
            params.put("is_edit", isEdit);
        }

        String url = URL.URL_BOOKLIST_DETAIL_PHP;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Likes a whole book list as the current user.
     */
    public void likeBooklist(String booklistId, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", booklistId);
        String url = URL.URL_BOOKLIST_DO_LIKE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Removes a book list from the current user's collection, the reverse of addBooklistToCollect.
     */
    public void removeBooklistFromCollect(String booklistId, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", booklistId);
        String url = URL.URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Fetches a comment's detail with one page "p" of its content. It sends the same parameters as
     * getCommentReplies to a different endpoint.
     */
    public void getCommentDetail(String commentId, int page, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cmnt_id", commentId);
        params.put("p", page + "");
        String url = URL.URL_COMMENT_DETAIL;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }


    /**
     * Deletes a supplementary book entry from a book list. The book list id here is sent under
     * "bklist_id", not the "booklist_id" key used by the other methods.
     */
    public void deleteReplenish(String booklistId, String bookId, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("book_id", bookId);
        params.put("bklist_id", booklistId);

        params.put("user_name", Account.getInstance().getUserName());

        String url = URL.URL_BOOKLIST_REPLENISH2_DETELE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Fetches a further page of supplementary entries for a book list. It sends no user name,
     * unlike getReplenish2More.
     */
    public void getReplenishMore(String booklistId, int page, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", booklistId);
        params.put("page", page + "");
        String url = URL.URL_BOOKLIST_REPLENISH_MORE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }


    /**
     * Fetches a further page from the second supplementary endpoint. It adds the current user name
     * to the book list id and page.
     */
    public void getReplenish2More(String booklistId, int page, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", booklistId);
        params.put("page", page + "");

        params.put("user_name", Account.getInstance().getUserName());

        String url = URL.URL_BOOKLIST_REPLENISH2_MORE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Likes one supplementary entry, identified by addition_id within the book list.
     */
    public void likeReplenish2(String booklistId, String addition_id, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", booklistId);
        params.put("addition_id", addition_id);
        String url = URL.URL_BOOKLIST_REPLENISH2_DOLIKE;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }


    /**
     * Posts a comment or reply on a book list. The user name is read once and sent with the book
     * list id. The optional parts are added only when present.
     */
    public void submitReply(String booklistId, String content, String bookInfoList, String parent, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        String userName = Account.getInstance().getUserName();
        params.put("booklist_id", booklistId);
        params.put("user_name", userName);
        // Content is sent only if it is not blank after trimming, but it is sent untrimmed. So "
        // hi " goes out as-is, while "   " is dropped.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            params.put("content", content);
        }
        if (!TextUtils.isEmpty(bookInfoList)) {
            params.put("book_info_list", bookInfoList);
        }

        // A non-empty parent marks this as a reply to that comment. Without it the post has no
        // parent.
        if (!TextUtils.isEmpty(parent)) {
            params.put("parent", parent);
        }

        String url = URL.URL_COMMENT_SUBMIT_REPLY;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Saves edits to a book list: the optional new name and description, the public and can-add
     * settings from data.info, and the edited books. need_filter is always sent as "True".
     */
    public void updateBooklist(String name, String description, BookListData data, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", data.info.id);
        params.put("need_filter", "True");
        // A null name or description is left out, while an empty string is still sent.
        if (name != null) {
            params.put("name", name);
        }
        if (description != null) {
            params.put("description", description);
        }
        params.put("user_name", Account.getInstance().getUserName());
        params.put("is_public", data.info.isPublic);
        params.put("can_add", data.info.canAdd);
        ArrayList<BookItemBase> books = data.books;
        // Only BookListBookInfo items whose extraData.edited is set are written, each with its id
        // and edited text. If books is non-empty but none of them are edited, "books" is still
        // sent as "[]".
        if (books != null && books.size() > 0) {
            JSONArray json = new JSONArray();
            for (BookItemBase item : books) {
                if (item instanceof BookListBookInfo) {
                    try {

                        JSONObject book = new JSONObject();
                        BookListBookInfo info = (BookListBookInfo) item;
                        if (info.extraData.edited) {
                            // ISBN books are identified by getISBNId() instead of bookId.
                            if (info.isIsbn()) {
                                book.put("id", ((BookListBookInfo) item).getISBNId());
                            } else {
                                book.put("id", ((BookListBookInfo) item).bookId);
                            }
                            book.put("desc", ((BookListBookInfo) item).extraData.text);
                            json.put(book);
                        }

                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            }
            params.put("books", json.toString());
        }
        String url = URL.URL_BOOKLIST_UPDATE_INFO;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }

    /**
     * Saves only the book list's own fields, all taken from data.info, to the same update endpoint
     * as updateBooklist. No books and no need_filter are sent.
     */
    public void updateBooklistInfo(BookListData data, NetCallback callback) {
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("booklist_id", data.info.id);
        params.put("name", data.info.name);
        params.put("description", data.info.description);
        params.put("user_name", Account.getInstance().getUserName());
        params.put("is_public", data.info.isPublic);
        params.put("can_add", data.info.canAdd);
        String url = URL.URL_BOOKLIST_UPDATE_INFO;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }


    /**
     * 将书单加入书单库
     */
    public void addBooklistToCollect(String booklistId, NetCallback callback) {
        // Sends the current user name with the book list id, the same shape as
        // removeBooklistFromCollect.
        HttpsClient httpClient = new HttpsClient(callback);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", booklistId);
        String url = URL.URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT;
        AccountLoginBase.signParamsWithHash(params);
        httpClient.postForm(URL.appendURLParamNoSign(url), params);
    }
}
