/*
 * Adds books to the shelf, either from a JSON catalogue fetched over HTTP or, as a fallback, from
 * the bundled asset "internal_book". Both paths feed parseBookItems, which flattens each section's
 * "books" array into BookshelfItem objects, and then addBookItems. addBookItems hands each item to
 * addBookItem, which routes albums and courses to the plugin and writes plain books to the
 * database through saveBookToShelf. After a batch, message 10110 is sent through APP.
 */
package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import shelf.BookshelfItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import com.torbedor.net.CacheHttpClient;
import app.core.HttpEventListener;

public class InternalBookShelf {
    public static List parseBooks(JSONArray jarray) {
        return parseBookItems(jarray);
    }

    public static void loadInternalBooks() {
        loadBooksFromAssets();
    }

    public static void addBooks(List items) {
        addBookItems(items);
    }

    /**
     * Walks the list from last to first, so under time sorting, where each saved book is pushed to
     * first order, the list's first item is the last one pushed. Message 10110 is sent once per
     * batch, even if every item was rejected.
     */
    public static void addBookItems(List<BookshelfItem> items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            BookshelfItem item = items.get(i);
            addBookItem(item);
        }
        APP.sendEmptyMessage(10110);
    }

    /**
     * Returns false only for a null map or a bookId that does not parse to a positive int; "abc"
     * parses to the default -1 and is rejected. Any other input returns true.
     */
    public static boolean saveBookToShelf(HashMap<String, String> bookProperty, String foldName, boolean isNewFolder) {
        if (bookProperty == null)
            return false;

        int bookID = Util.parseStr2IntValue(bookProperty.get("bookId"), -1);
        String bookName = bookProperty.get("bookName");
        if (bookID <= 0)
            return false;

        // A folder is created only when the caller marks it new and no folder of that name exists.
        if (foldName != null && isNewFolder && !PluginRely.isHaveBookFolder(foldName)) // 新增书架相应位置
            PluginRely.createBookShlefFolder(foldName);

        // The existing record is looked up only when a folder name is given, so a call with a null
        // or empty folder, as from addBookItem, always inserts a new record.
        BookItem book = TextUtils.isEmpty(foldName) ? null : DBAdapter.getInstance().queryBookID(bookID);
        String oldFolder;
        String targetFolder;
        long insertId;
        if (book != null) {
            insertId = book.mID;
            // An empty class and an empty target both count as "书架", so a book already at shelf
            // level is not moved again by a call without a folder. For example, a book with empty
            // mClass saved to folder "A" has oldFolder "书架", targetFolder "A", and is moved.
            oldFolder = TextUtils.isEmpty(book.mClass) ? "书架" : book.mClass;
            targetFolder = TextUtils.isEmpty(foldName) ? "书架" : foldName;

            // 判断是否移动
            if (!oldFolder.equals(targetFolder)) {
                book.mClass = targetFolder;
                DBAdapter.getInstance().updateBook(book);

                boolean isShelf = "书架".equals(targetFolder);
                // The last argument is 1 when the target is "书架" and 3 for any other folder.
                DBAdapter.getInstance().updateShelfItemAll(book.mID, targetFolder, 1000001, -1, isShelf ? 1 : 3);
                // This runs after the book's class and shelf entry have been rewritten, so the
                // folder it left can be found empty.
                DBAdapter.getInstance().deleteFolderIfIsEmpty(oldFolder); // 删除原有文件夹
            }
        } else {
            book = new BookItem();
            book.mBookID = bookID;
            book.mName = bookName;
            // Each new record gets a fresh random file name, so two inserts of the same bookId do
            // not share a local file.
            book.mFile = UUID.randomUUID().toString(); // 随机分配本地文件名
            if (!TextUtils.isEmpty(foldName)) {
                book.mClass = foldName;
            }

            insertId = DBAdapter.getInstance().insertBook(book, foldName); // 插入数据库
        }

        // 移动到首位
        if (BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(insertId);
        }
        return true;
    }

    /**
     * Rejects null items and non-positive ids. Albums and courses go to the plugin as string maps,
     * and their result is passed back unchanged. Any other item becomes a book saved at shelf
     * level.
     */
    public static boolean addBookItem(BookshelfItem item) {
        if (item == null || item.getBookId() <= 0) {
            return false;
        }
        if (item.isAlbum()) {
            HashMap<String, String> albumMap = new HashMap<String, String>();
            albumMap.put("type", String.valueOf(item.getType()));
            albumMap.put("albumId", item.id);
            albumMap.put("player", item.author);
            albumMap.put("albumName", item.name);
            albumMap.put("pic", item.pic);
            return PluginRely.add2Bookshelf(albumMap);

        } else if (item.isCourse()) {
            HashMap<String, String> courseMap = new HashMap<String, String>();
            // Courses are always sent with type "29", and a missing cover is sent as an empty
            // string.
            courseMap.put("type", "29");
            courseMap.put("courseId", item.id);
            courseMap.put("speaker", item.author);
            courseMap.put("showName", item.name);
            courseMap.put("cover", TextUtils.isEmpty(item.pic) ? "" : item.pic);
            return PluginRely.add2Bookshelf(courseMap);
        } else {
            HashMap<String, String> bookProperty = new HashMap<String, String>();
            bookProperty.put("bookId", item.id);
            bookProperty.put("bookName", item.name);

            return saveBookToShelf(bookProperty, null, false);
        }
    }


    /**
     * Joins the asset's lines with no separators and parses the result as one JSON array. On any
     * error the message is logged and nothing is added. An empty or unparsable asset adds nothing
     * and sends no message.
     */
    public static void loadBooksFromAssets() {
        StringBuilder sb = new StringBuilder(15948);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(APP.getAppContext().getAssets().open("internal_book")));
            String l = null;
            while ((l = reader.readLine()) != null) {
                sb.append(l);
            }
            List<BookshelfItem> items = parseBookItems(new JSONArray(sb.toString()));
            if (items != null && items.size() != 0) {
                addBookItems(items);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            sb.delete(0, sb.length());
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * Falls back to the bundled asset for event 0, for a response whose code is not 0, for an
     * empty or missing body, and for any parse error. Only a non-empty body with code 0 is added
     * directly, and other event values do nothing.
     */
    public static void fetchInternalBooks() {
        CacheHttpClient req = new CacheHttpClient();
        req.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel inst, int e, Object msg) {
                switch (e) {
                    case 0: {
                        loadInternalBooks();
                    }
                    break;
                    case 5: {
                        try {
                            JSONObject jobject = new JSONObject((String) msg);
                            if (jobject.optInt("code", -1) == 0) {
                                List list = parseBooks(jobject.optJSONArray("body"));
                                if (list == null || list.size() == 0) {
                                    loadInternalBooks();
                                } else {
                                    addBooks(list);
                                }
                            } else {
                                loadInternalBooks();
                            }
                        } catch (Throwable e2) {
                            LOG.e(e2);
                            loadInternalBooks();
                        }
                    }
                    break;
                }

            }
        });
        req.get2(URL.appendURLParam(URL.URL_INTERNAL_BOOKS));
    }

    /**
     * Missing fields become empty strings, or 0 for fee_unit, rather than null.
     */
    public static BookshelfItem parseBookItem(JSONObject jobject) {
        if (jobject == null) {
            return null;
        }
        BookshelfItem item = new BookshelfItem();
        item.id = jobject.optString("id");
        item.name = jobject.optString("name");
        item.feeUnit = jobject.optInt("fee_unit");
        item.wfType = jobject.optString("wf_type");
        item.pic = jobject.optString("pic");
        item.author = jobject.optString("author");
        return item;
    }

    /**
     * Returns null for a null or empty array. Each element must hold a "section" object whose
     * "books" are flattened in order. Any exception stops parsing and returns the items gathered
     * so far. A null book object is added as a null entry, which addBookItem later rejects.
     */
    public static List<BookshelfItem> parseBookItems(JSONArray jarray) {
        if (jarray == null || jarray.length() == 0) {
            return null;
        }
        List<BookshelfItem> items = new ArrayList<BookshelfItem>();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobject = jarray.optJSONObject(i);
                jobject = jobject.optJSONObject("section");
                JSONArray jbooks = jobject.optJSONArray("books");
                if (jbooks != null && jbooks.length() > 0) {
                    for (int j = 0; j < jbooks.length(); j++) {
                        JSONObject jbook = jbooks.optJSONObject(j);
                        BookshelfItem item = parseBookItem(jbook);
                        items.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return items;
    }
}
