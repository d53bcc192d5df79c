/*
 * Models one book on the cloud shelf, identified only by its numeric id, and derives its display
 * name, local file path and two pinyin keys on first request, caching each in a field. The path
 * depends on the format and the serialized flag, and isDownloadDone checks that same path on disk.
 * The setters overwrite the caches directly.
 */
package app.core;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;

public class CloudShelfBook extends CloudShelfItem implements Serializable {

    public int bookId;
    public int epubFlag;
    public String fileName;
    public long updateTime;
    private String cachedFilePath;
    public int relatedEbkId;
    public int format;
    public String bookName;
    private String cachedPinYin;
    private String cachedPinYinAll;
    public int type;
    public int status;
    public int sourceType;
    public int downloading = 0;
    public String author;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloudShelfBook bookItem4 = (CloudShelfBook) o;
        // Equality rests on bookId alone, matching hashCode, so two records with the same id count
        // as one book in sets and maps.
        return bookId == bookItem4.bookId;
    }

    @Override
    public String getBookId() {
        return String.valueOf(bookId);
    }

    @Override
    public String getBookName() {
        // An empty name falls back to the file name without its extension and is stored, so later
        // calls skip the derivation.
        if (bookName == null || "".equals(bookName)) {
            String name = FILE.getNameNoPostfix(fileName);
            bookName = PATH.getBookNameNoQuotation(name);
        }
        return bookName;
    }

    public String getFilePath() {
        // The computed path is cached, so later changes to fileName, format or epubFlag don't
        // change it unless setFilePath replaces it.
        if (cachedFilePath == null || "".equals(cachedFilePath)) {
            if (CartoonUtil.isOpenTypeTwo(format)) {
                cachedFilePath = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(type));
            } else if (isSerialized()) {
                cachedFilePath = PATH.getSerializedEpubBookDir(bookId) + fileName;
                if (cachedFilePath.endsWith(".epub")) {
                    cachedFilePath = cachedFilePath.replace(".epub", ".zyepub");
                }
                if (cachedFilePath.endsWith(".ebk3")) {
                    cachedFilePath = cachedFilePath.replace(".ebk3", ".zyepub");
                }
            } else {
                cachedFilePath = PATH.getBookDir() + fileName;
            }

        }
        return cachedFilePath;
    }

    @Override
    public String getPinYin() {
        if (cachedPinYin == null || cachedPinYin.equals("")) {
            try {
                cachedPinYin = core.getPinYinStr(getBookName());
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return cachedPinYin;
    }

    public String getPinYinALL() {
        try {
            if (cachedPinYinAll == null || cachedPinYinAll.equals("")) {
                // Any failure is swallowed without logging, leaving the cache empty or null.
                cachedPinYinAll = SearchLocalBookUtil.getPinYin(getBookName());
            }
        } catch (Throwable e) {
        }
        return cachedPinYinAll;
    }

    @Override
    public int hashCode() {
        return bookId;
    }

    /** A finished download has its book file on disk. */
    public boolean isDownloadDone() {
        return FILE.isExist(getFilePath());
    }

    public boolean isSerialized() {
        // Only the value 1 marks a book as serialized.
        return epubFlag == 1;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setFilePath(String filePath) {
        this.cachedFilePath = filePath;
    }

    public void setPinYinAll(String pinYinAll) {
        this.cachedPinYinAll = pinYinAll;
    }

}
