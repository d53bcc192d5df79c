/*
 * Answers a book-list request by walking the book directory tree and reporting each visible file
 * whose extension matches BookFileFilter.EXTENDED_BOOK_EXTENSIONS, with its name and size in
 * bytes. collectBooks recurses into subdirectories and appends to the bookList field, which it
 * creates on the first match. handle therefore sees null when nothing matched, and then returns
 * code -1.
 */
package com.torbedor.iReader.wifi.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import app.core.ApiResult;
import app.core.BookFileFilter;
import app.core.HttpConnection;

/**
 * bookName: 书籍名
 * bookSize: 书籍大小（字节）
 */
public class GetBookList extends AbsAction {

    /**
     * 收集书籍
     */
    private ArrayList<WifiBook> collectBooks(File pathDir) {
        // listFiles yields null for a missing or unreadable directory; the loop is then skipped
        // and the current bookList is returned.
        File[] fileList = pathDir.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (!fileList[i].isDirectory()) {
                    if (!fileList[i].isHidden()) {

                        String fileName = fileList[i].getName();
                        String extension = FILE.getExt(fileName);

                        boolean exists = false;
                        // The comparison ignores case, so an upper-case extension still matches
                        // its lower-case entry.
                        for (int n = 0; n < BookFileFilter.EXTENDED_BOOK_EXTENSIONS.length; n++) {
                            if (extension.equalsIgnoreCase(BookFileFilter.EXTENDED_BOOK_EXTENSIONS[n])) {
                                exists = true;
                                break;
                            }
                        }

                        if (exists) {
                            WifiBook book = new WifiBook();
                            book.bookName = fileName;
                            book.bookSize = fileList[i].length();

                            if (bookList == null) {
                                bookList = new ArrayList<WifiBook>();
                            }

                            bookList.add(book);
                        }
                    }
                } else {
                    // The recursive result is ignored because nested matches are already added to
                    // the shared field.
                    collectBooks(fileList[i]);
                }
            }
        }

        return bookList;
    }

    public ArrayList<WifiBook> bookList;

	@Override
	public ApiResult handle(String httpConnection, HttpConnection httpCon) {
		ApiResult<ArrayList<WifiBook>> result = new ApiResult<ArrayList<WifiBook>>();

        String pathBase = PATH.getBookDir();

        // 收集路径下的所有书籍
        ArrayList<WifiBook> books = collectBooks(new File(pathBase));
        // Null covers both an empty tree and a tree with no matching file.
        if (books == null || books.size() == 0) {
            result.code = -1;
            result.body = null;
            result.message = "未找到书籍";
        } else {
            result.code = successCode;
            result.body = books;
            result.message = successMessage;
        }

        return result;
	}
	
	/**
	 * Serialized by fastjson under the names given in JSONField; md5 is never set here.
	 */
	public static class WifiBook implements Serializable {

        @JSONField(name = "md5")
        public String md5;

        @JSONField(name = "bookName")
        public String bookName;

        @JSONField(name = "bookSize")
        public long bookSize;

	}
}
