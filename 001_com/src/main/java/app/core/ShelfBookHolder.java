/*
 * Holds one bookshelf book's metadata, reading position and shelf state. Only bName, author, pic,
 * rName, readTime, bType, bId and totalSize reach fastjson output, under those keys; every other
 * field is marked serialize = false. equals and hashCode both use bookPath, bookType and
 * lastModified, so two holders for one file with different modification times are not equal. The
 * path and pinyin getters fill an empty field on their first call and keep that value afterwards.
 */
package app.core;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.UUID;

public class ShelfBookHolder {

	/** The booklist row id (_id), which shelfitem.shelfItemId refers to. */
	@JSONField(serialize = false)
	public long id;

	@JSONField(serialize = false)
	public String sourceUrl;
	@JSONField(serialize = false)
	public String fileMd5;
	@JSONField(serialize = false)
	public int chapterCount;

	@JSONField(name = "bName")
	public String bookName = "";
	@JSONField(serialize = false)
	public String bookDesc = "";
	@JSONField(serialize = false)
	public String bookPath = "";
	@JSONField(name = "author")
	public String author = "";
	@JSONField(name = "pic")
	public String coverUrl;
	@JSONField(name = "rName")
	public String resourceName;
	@JSONField(serialize = false)
	public String localUrl;

	@JSONField(serialize = false)
	public long addTime;
	@JSONField(serialize = false)
	public String sortKey = "";
	@JSONField(serialize = false)
	public String pinYin = "";
	@JSONField(serialize = false)
	public String pinYinAll = "";

	@JSONField(serialize = false)
	public String isbn;
	@JSONField(serialize = false)
	public String publisher;

	@JSONField(serialize = false)
	public int progress;
	@JSONField(serialize = false)
	public int lastPage;
	@JSONField(serialize = false)
	public int lastChapter;
	@JSONField(serialize = false)
	public int lastOffset;
	@JSONField(serialize = false)
	public String lastReadText;
	@JSONField(serialize = false)
	public int chapterIndex;
	@JSONField(serialize = false)
	public int percent;

	@JSONField(serialize = false)
	public int readCount = 0;
	@JSONField(serialize = false)
	public long lastModified;
	@JSONField(serialize = false)
	public boolean hasBookmark;
	@JSONField(serialize = false)
	public String tagList = "";
	@JSONField(serialize = false)
	public String tagText;
	@JSONField(serialize = false)
	public String sourceFrom = "";
	@JSONField(serialize = false)
	public String summary;
	@JSONField(serialize = false)
	public BookCoverInfo extra;
	@JSONField(serialize = false)
	public String category;
	@JSONField(name = "readTime")
	public String readTime;
	@JSONField(serialize = false)
	public long minValue = 100000000;
	@JSONField(serialize = false)
	public long maxValue = 100000000;

	@JSONField(serialize = false)
	public byte flag;
	@JSONField(serialize = false)
	public boolean isDeleted;
	@JSONField(serialize = false)
	public boolean isTop;
	@JSONField(serialize = false)
	public int sortOrder;
	@JSONField(serialize = false)
	public boolean isHidden;
	@JSONField(serialize = false)
	public int readState;
	@JSONField(serialize = false)
	public int downloadState;
	@JSONField(serialize = false)
	public boolean isLocal = false;
	@JSONField(serialize = false)
	public boolean isSelected;
	@JSONField(serialize = false)
	public String coverPath;
	@JSONField(serialize = false)
	public String fileFormat;

	@JSONField(serialize = false)
	public int version;

	@JSONField(name = "bType")
	public int bookType;
	@JSONField(name = "bId")
	public int bookId;
	@JSONField(name = "totalSize")
	public int totalSize;

	/**
	 * Example: the same bookPath and bookType with lastModified 100 versus 200 gives false. Other
	 * fields, such as bookName, are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ShelfBookHolder other = (ShelfBookHolder) obj;
		// A null bookPath equals only another null; an empty string counts as its own value here,
		// even though getBookPath treats it as missing.
		if (bookPath == null) {
			if (other.bookPath != null)
				return false;
		} else if (!bookPath.equals(other.bookPath))
			return false;
		if (bookType != other.bookType)
			return false;
		if (lastModified != other.lastModified)
			return false;

		return result;
	}

	/**
	 * A null or empty path gets a random UUID stored in the field, so later calls return that same
	 * value. equals and hashCode results change after this first call.
	 */
	public String getBookPath() {
		if (TextUtils.isEmpty(bookPath)) {
			bookPath = UUID.randomUUID().toString();
		}

		return bookPath;
	}

	public String getPinYin() {
		if (TextUtils.isEmpty(pinYin)) {
			// Cached from bookName on first use. Changing bookName later keeps the old value until
			// pinYin is emptied.
			pinYin = core.getPinYinStr(bookName);
		}

		return pinYin;
	}

	public String getPinYinAll() {
		if (TextUtils.isEmpty(pinYinAll)) {
			// Uses the same caching as getPinYin, but builds the value with SearchLocalBookUtil
			// instead of the core call.
			pinYinAll = SearchLocalBookUtil.getPinYin(bookName);
		}

		return pinYinAll;

	}

	@Override
	public int hashCode() {
		int result = 1;

		result = 31 * result + ((bookPath == null) ? 0 : bookPath.hashCode());
		result = 31 * result + bookType;
		// Folds the 64-bit time into an int by XORing its two halves. For 0x100000002 this gives
		// 0x100000003, which becomes 3 after the cast.
		result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));

		return result;

	}

	/**
	 * True only when bookId is 0, the int default when no id was set or parsed.
	 */
	public boolean isUnassigned() {
		boolean result = false;

		if (bookId == 0) {
			result = true;
		}

		return result;
	}

}
