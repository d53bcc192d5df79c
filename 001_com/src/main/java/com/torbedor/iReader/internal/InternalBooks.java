/*
 * Puts a starter set of books on the shelf. It first asks the server for the list. If the request
 * fails, the reply has a nonzero code, the body yields no books or handling throws, it reads the
 * same JSON array format from a bundled asset instead. Both paths parse each element's
 * section.books into ShelfBook objects and pass them to addToShelf. That method routes albums and
 * courses to the plugin and records plain books in the local database through saveBookToShelf,
 * which moves an existing record between shelf folders or inserts a new one, and may then push it
 * to the front of the order.
 */
package com.torbedor.iReader.internal;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.ShelfBook;

public class InternalBooks {
    /**
     * Adds the books from last to first and ignores each result. Message 10110 is sent once at the
     * end, even when the list is empty or every add fails.
     */
    private static void shelveBooks(List<ShelfBook> books) {
        int size = books.size();
        for (int i = size - 1; i >= 0; i--) {
            addToShelf(books.get(i));
        }

        APP.sendEmptyMessage(10110);
    }

    public static boolean saveBookToShelf(HashMap<String, String> map, String bookShlefFolder, boolean savePath) {
        if (map == null)
            return false;

        // A missing or non-numeric id parses to -1, so it, like any zero or negative id, makes the
        // method return false before anything is written.
        int bookId = Util.parseStr2IntValue(map.get("bookId"), -1);
        String name = map.get("bookName");
        if (bookId <= 0)
            return false;
        // The folder is created only when the caller also asks for the path to be saved.
        if (bookShlefFolder != null && savePath) {
            if (!PluginRely.isHaveBookFolder(bookShlefFolder))  //没有此文件夹，建一个
                PluginRely.createBookShlefFolder(bookShlefFolder);
        }
        // An existing record is looked up first. A new record is inserted only when none exists.
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        long id;
        if (book != null) {
            id = book.mID;
            String fromClass;
            // An empty class on either side counts as the root shelf "书架", so null, empty and the
            // root all compare equal. For example, a book in folder "A" saved with a null folder
            // moves to the root with bookOrAuthor 1, while a move into any named folder uses 3.
            if (TextUtils.isEmpty(book.mClass))
                fromClass = "书架";
            else
                fromClass = book.mClass;
            String toClass;
            if (TextUtils.isEmpty(bookShlefFolder))
                toClass = "书架";
            else
                toClass = bookShlefFolder;
            if (!fromClass.equals(toClass)) {
                book.mClass = toClass;
                DBAdapter.getInstance().updateBook(book);
                int bookOrAuthor = "书架".equals(toClass) ? 1 : 3;
                DBAdapter.getInstance().updateShelfItemAll(book.mID,toClass,1000001,-1,bookOrAuthor);
                // Runs after the record and the shelf items have been updated, so the old folder
                // is checked once this book has left it.
                DBAdapter.getInstance().deleteFolderIfIsEmpty(fromClass);
            }
        } else {
            book = new BookItem();
            book.mBookID = bookId;
            book.mName = name;
            // A new record gets a random UUID as its file value, and its class stays unset when it
            // goes to the root shelf.
            book.mFile = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(bookShlefFolder))
                book.mClass = bookShlefFolder;
            id = DBAdapter.getInstance().insertBook(book, bookShlefFolder);
        }
        // Applies to both branches, using the database id that was either found or returned by
        // insertBook.
        if (BookSHUtil.isTimeSort()) {// 插到第一位
            DBAdapter.getInstance().pushBookToFirstOrder(id);
        }
        return true;
    }

    /**
     * 添加书籍到书架
     *
     * @param book 待添加书籍
     * @return 如果书籍添加成功，返回true; 否则，返回false
     */
    public static boolean addToShelf(ShelfBook book) {
        if (book == null || book.getIntId() <= 0)
            return false;

        if (book.isAlbum()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", String.valueOf(book.getResType()));
            map.put("albumId", book.id);
            map.put("player", book.author);
            map.put("albumName", book.name);
            map.put("pic", book.pic);
            return PluginRely.add2Bookshelf(map);
        } else if (book.isCourse()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", "29");
            map.put("courseId", book.id);
            map.put("speaker", book.author);
            map.put("showName", book.name);
            // A course with no cover gets an empty string so the map never holds null for it,
            // while the album branch passes pic unchanged.
            map.put("cover", TextUtils.isEmpty(book.pic) ? "" : book.pic);
            return PluginRely.add2Bookshelf(map);
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("bookId", book.id);
            map.put("bookName", book.name);
            // Plain books go to the root shelf. An existing record is reused rather than inserted
            // again.
            return saveBookToShelf(map, null, false);
        }
    }

    /**
     * 添加多本书到书架
     *
     * @param books 待添加书籍列表
     */
    public static void addBooksToShelf(List books) {
        shelveBooks(books);
    }

    /**
     * 解析书籍的 json
     *
     * @param json json
     * @return 书籍
     */
    private static ShelfBook parseBook(JSONObject json) {
        if (json == null)
            return null;

        ShelfBook book = new ShelfBook();
        // optString and optInt give empty text or 0 for absent keys, so a sparse entry still
        // yields a book.
        book.id = json.optString("id");
        book.name = json.optString("name");
        book.feeUnit = json.optInt("fee_unit");
        book.wfType = json.optString("wf_type");
        book.pic = json.optString("pic");
        book.author = json.optString("author");
        return book;
    }

    private static List<ShelfBook> parseBookList(JSONArray json) {
        // Returns null for a null or empty array, but an empty list when the elements hold no
        // books. The callers treat both cases the same way.
        if (json == null || json.length() == 0)
            return null;
        List<ShelfBook> bookList = new ArrayList<ShelfBook>();
        try {
            JSONArray books;
            for (int i = 0; i < json.length(); i++) {
                // An element without "section" throws here, and the catch ends the whole loop but
                // still returns the books gathered so far. Entries that are not objects become
                // null books, which addToShelf later rejects.
                books = json.optJSONObject(i).optJSONObject("section").optJSONArray("books");
                if (books != null && books.length() > 0) {
                    for (int j = 0; j < books.length(); j++) {
                        bookList.add(parseBook(books.optJSONObject(j)));
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return bookList;
    }


    /**
     * 获取本地内置书籍，并添加到书架
     */
    private static void getBooksLocal() {
        BufferedReader br = null;
        String line;
        // Lines are joined without separators, which is enough for JSON. The builder starts with a
        // preset capacity and is cleared in finally.
        StringBuilder text = new StringBuilder(15948);
        try {
            AssetManager am = APP.getAppContext().getAssets();
            InputStream is = am.open("internal_book");
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            // The asset holds the same array shape as the server body, so it goes through the same
            // parser.
            List<ShelfBook> books = InternalBooks.parseBooks(new JSONArray(text.toString()));
            if (books != null && books.size() != 0)
                addBooksToShelf(books);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            text.delete(0, text.length());
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * 获取内置书籍，服务器接口失败时改用本地内置书籍
     */
    public static void getInternalBooks() {
        CacheHttpClient c = new CacheHttpClient();
        c.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel client, int event, Object param) {
                // Event 0 falls back to the asset, and event 5 carries the reply text as param.
                // Every other event is ignored, so neither path runs for it.
                switch (event) {
                    case 0:
                        fallbackToLocalBooks();
                        break;
                    case 5:
                        try {
                            JSONObject json = new JSONObject((String) param);
                            // Only code 0 with at least one parsed book uses the server list. A
                            // missing code defaults to -1 and falls back.
                            if (json.optInt("code", -1) == 0) {
                                List<ShelfBook> books = InternalBooks.parseBooks(json
                                        .optJSONArray("body"));
                                if (books != null && books.size() != 0)
                                    InternalBooks.addBooksToShelf(books);
                                else
                                    InternalBooks.fallbackToLocalBooks();
                            } else
                                InternalBooks.fallbackToLocalBooks();
                        } catch (Throwable e) {
                            // Bad JSON or a failure while shelving also falls back, so books
                            // shelved before the failure go through addToShelf again from the
                            // asset, and plain books reuse their existing records.
                            LOG.e(e);
                            fallbackToLocalBooks();
                        }
                        break;
                }
            }
        });
        c.get2(URL.appendURLParam(URL.URL_INTERNAL_BOOKS));
    }

    public static void fallbackToLocalBooks() {
        getBooksLocal();
    }

    public static List parseBooks(JSONArray body) {
        return parseBookList(body);
    }
}
