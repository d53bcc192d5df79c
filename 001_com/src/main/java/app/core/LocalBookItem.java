/*
 * Describes one book file on local storage, with its path, numeric type code, sizes, times and
 * pinyin sort key, and answers the type and file questions of OpenableBookFile. Fastjson writes
 * only title, under the name "name"; every other field is marked serialize = false, and the
 * transient ones are also skipped by Java serialization. Type checks read bookType alone, while
 * exists and isReadable ask the file system on each call.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;

public final class LocalBookItem implements Serializable, OpenableBookFile
{
	@JSONField(serialize = false)
	private static final long serialVersionUID = 6684529284334181044L;
	/**
	 * The one field fastjson writes; it appears in JSON as "name", not "title".
	 */
	@JSONField(name = "name")
	public String title;
	@JSONField(serialize = false)
	public String path = "";
	@JSONField(serialize = false)
	public long size;
	@JSONField(serialize = false)
	public int bookType;
	@JSONField(serialize = false)
	public long lastModified;
	@JSONField(serialize = false)
	public long lastReadTime;
	@JSONField(serialize = false)
	public long createdTime;
	@JSONField(serialize = false)
	public transient boolean readable;
	@JSONField(serialize = false)
	public transient boolean hidden;
	@JSONField(serialize = false)
	public transient char separator;
	@JSONField(serialize = false)
	public String pinYin;

	@JSONField(serialize = false)
	public static final transient int FLAG_ON = 1;
	@JSONField(serialize = false)
	public static final transient int FLAG_OFF = 0;
	@JSONField(serialize = false)
	public transient boolean loaded;
	@JSONField(serialize = false)
	public transient boolean flagged;
	/**
	 * Holds FLAG_ON or FLAG_OFF; isOpened is true only for FLAG_ON, so any other stored number
	 * reads as not opened.
	 */
	@JSONField(serialize = false)
	public transient int state = FLAG_OFF;
	@JSONField(serialize = false)
	public transient String fileName;
	@JSONField(serialize = false)
	public int pageCount;
	/** Bytes of a Wi-Fi send so far and in all (WifiUploadManager). */
	@JSONField(serialize = false)
	public transient long transferredSize;
	@JSONField(serialize = false)
	public transient long totalSize;

	/**
	 * A book counts as local only when bookType lies in 14 through 22 inclusive; code 12, the
	 * directory code, and every other value give false.
	 */
	@Override
	@JSONField(serialize = false)
	public boolean isLocal()	{
		// book types 14 to 22
		switch (bookType) {
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return true;
		default:
			return false;
		}
	}

	@JSONField(serialize = false)
	public boolean isFlagged() {
		return loaded;
	}

	@JSONField(serialize = false)
	public boolean isOpened() {
		return state == FLAG_ON ? true : false;
	}

	@Override
	@JSONField(serialize = false)
	public boolean isChm() {
		return BookFile.isChmType(bookType);
	}

	@Override
	@JSONField(serialize = false)
	public boolean isHtml() {
		return BookFile.isHtmlType(bookType);
	}

	@Override
	@JSONField(serialize = false)
	public boolean isDirectory() {
		return (bookType == 12);
	}

	@Override
	@JSONField(serialize = false)
	public boolean exists() {
		// Builds a fresh File from path on each call, so the answer reflects the disk now and not
		// the readable field.
		return new File(path).exists();
	}

	@Override
	@JSONField(serialize = false)
	public boolean isReadable() {
		return new File(path).canRead();
	}

	/**
	 * A null file leaves every field untouched. If getPinYinStr fails, the failure is logged, and
	 * path and fileName stay set.
	 */
	@JSONField(serialize = false)
	public void updatePinYin(File bookFile) {
		if (bookFile == null) {
			return;
		}
		try {
			path = bookFile.getAbsolutePath();
			// fileName is the file name without its extension, and that name, not title, is what
			// the pinyin key is built from.
			fileName = FILE.getNameNoPostfix(path);
			pinYin = core.getPinYinStr(fileName);
		} catch (Exception e) {
			LOG.e(e);
		}

	}

	@Override
	@JSONField(serialize = false)
	public String getAbsolutePath() {
		return path;
	}

	@Override
	@JSONField(serialize = false)
	public int getBookType() {
		return bookType;
	}

	@JSONField(serialize = false)
	public String getDirName() {
		// Keeps everything up to and including the last slash, so "/sdcard/books/a.txt" gives
		// "/sdcard/books/"; a path with no slash gives an empty string, since -1 + 1 is 0.
		return path.substring(0, path.lastIndexOf("/") + 1);
	}

	@JSONField(serialize = false)
	public File getFile() {
		// For a path ending in ".zyepub" the parent directory is returned instead, so
		// "/b/x/book.zyepub" gives "/b/x"; any other path maps to its own File.
		if (path.endsWith(".zyepub")) {
			return new File(path).getParentFile();
		}
		return new File(path);
	}

	@Override
	@JSONField(serialize = false)
	public String getFullPath() {
		return path;
	}

	@JSONField(serialize = false)
	public int getViewMode() {
		// Returns bookType unchanged, so view mode and book type share one numeric code.
		return bookType;
	}

	@JSONField(serialize = false)
	public boolean isType3() {
		return bookType == 3;
	}

	@JSONField(serialize = false)
	public boolean isType4() {
		return bookType == 4;
	}
}
