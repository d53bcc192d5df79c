/*
 * Holds per-book metadata. Name, type and a second type code are plain fields, and everything else
 * sits in a SparseArray keyed by the PROPERTY_KEY_ constants. The typed getters return a stored
 * value only when its runtime class matches and otherwise return the caller's default. One
 * constructor fills the map from a parsed BookInfo; the other sets only the three fields, leaving
 * every property at its default.
 */
package com.torbedor.iReader.JNI.runtime;

import android.util.SparseArray;

import com.torbedor.iReader.JNI.parser.BookInfo;

public class Book_Property {
	public static final int PROPERTY_KEY_BOOK_ID = 0;
	public static final int PROPERTY_KEY_BOOK_AUTHOR = 1;
	public static final int PROPERTY_KEY_ZY_EPUB = 2;
	public static final int PROPERTY_KEY_ZY_EPUB_TRAIL = 3;
	public static final int PROPERTY_KEY_MAGAZINE_ID = 4;
	public static final int PROPERTY_KEY_MAGAZINE_NAME = 5;
	public static final int PROPERTY_KEY_CART_CHAP_ID = 6;
	public static final int PROPERTY_KEY_FORBIDEN_FEATURES = 10;
	public static final int PROPERTY_KEY_LAYOUT_TYPE = 11;

	/**
	 * Bits in the PROPERTY_KEY_FORBIDEN_FEATURES value; a set bit disables that feature.
	 */
	public static final int FORBIDEN_FLAG_TTS = 0x1;
	public static final int FORBIDEN_FLAG_FJC = 0x2;
	
	private int mZYBookType;
	private String mBookName;
	private int mBookType;
	public boolean isFineBookNotFromEbk;
	
	public SparseArray<Object> mPropertyMap = new SparseArray<Object>();

	public Book_Property(BookInfo _bookInfo) {
		mBookName = _bookInfo.mTitle;
		mBookType = _bookInfo.mBookType;
		mZYBookType = _bookInfo.mBookProperty;
		setProperty(PROPERTY_KEY_BOOK_AUTHOR, _bookInfo.mAuthor);
		setProperty(PROPERTY_KEY_BOOK_ID, _bookInfo.mBookID);
		setProperty(PROPERTY_KEY_ZY_EPUB, _bookInfo.mIsTorbeDorEpub);
		setProperty(PROPERTY_KEY_ZY_EPUB_TRAIL, _bookInfo.mIsTrail);
		setProperty(PROPERTY_KEY_MAGAZINE_ID, _bookInfo.mMagaID);
		setProperty(PROPERTY_KEY_MAGAZINE_NAME, _bookInfo.mMagaName);
		setProperty(PROPERTY_KEY_FORBIDEN_FEATURES, _bookInfo.mProhibitFlag);
		setProperty(PROPERTY_KEY_LAYOUT_TYPE, _bookInfo.mLayoutType);
		setProperty(PROPERTY_KEY_CART_CHAP_ID, _bookInfo.mCartChapID);

		// Types 5 and 24 count as fine books unless the info marks them as coming from an EBK3
		// book.
		if ((mBookType == 5 || mBookType == 24) && !_bookInfo.mIsFromEBK3Book) {
			isFineBookNotFromEbk = true;
		} else {
			isFineBookNotFromEbk = false;
		}
	}
	
	/**
	 * Leaves mPropertyMap empty, so every getter returns its default and both feature checks
	 * return true.
	 */
	public Book_Property(String _bookName, int _bookType, int _zyType) {
		mBookName = _bookName;
		mBookType = _bookType;
		mZYBookType = _zyType;
	}

	/**
	 * Allowed unless the FJC bit is set. A flag value of 3 has bits 0x1 and 0x2 set, so this and
	 * canTextToSpeach both return false; a value of 1 blocks only text to speech.
	 */
	public boolean canFanjianConversion() {
		int forbidenFeature = getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0);
		boolean result = ((forbidenFeature & FORBIDEN_FLAG_FJC) == FORBIDEN_FLAG_FJC);

		return !result;
	}

	public boolean canTextToSpeach() {
		int forbidenFeature = getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0);
		boolean result = ((forbidenFeature & FORBIDEN_FLAG_TTS) == FORBIDEN_FLAG_TTS);

		return !result;
	}

	public String getBookAuthor() {
		return getPropertyString(PROPERTY_KEY_BOOK_AUTHOR, null);
	}

	public int getBookId() {
		return getPropertyInt(PROPERTY_KEY_BOOK_ID, 0);
	}

	public int getBookMagazineId() {
		return getPropertyInt(PROPERTY_KEY_MAGAZINE_ID, 0);
	}

	public String getBookMagazineName() {
		return getPropertyString(PROPERTY_KEY_MAGAZINE_NAME, null);
	}

	public String getBookName() {
		return mBookName;
	}

	public int getBookType() {
		return mBookType;
	}

	public int getCartoonPaintId() {
		return getPropertyInt(PROPERTY_KEY_CART_CHAP_ID, 0);
	}
	
	public int getLayoutType() {
		return getPropertyInt(PROPERTY_KEY_LAYOUT_TYPE, 0);
	}

	public boolean getPropertyBoolean(int key, boolean defaultValue) {
		Object value = mPropertyMap.get(key);
		// The boxed type must match exactly: an Integer stored under a key is not returned by
		// getPropertyLong, which gives the default instead.
		if (value != null && (value instanceof Boolean)) {
			return (Boolean) value;
		}
		return defaultValue;
	}

	public int getPropertyInt(int key, int defaultValue) {
		Object value = mPropertyMap.get(key);
		if (value != null && (value instanceof Integer)) {
			return (Integer) value;
		}
		return defaultValue;
	}

	public long getPropertyLong(int key, long defaultValue) {
		Object value = mPropertyMap.get(key);
		if (value != null && (value instanceof Long)) {
			return (Long) value;
		}
		return defaultValue;
	}

	public String getPropertyString(int key, String defaultValue) {
		Object value = mPropertyMap.get(key);
		if (value != null && (value instanceof String)) {
			return (String) value;
		}
		return defaultValue;
	}

	public int getZYBookType() {
		return mZYBookType;
	}

	/**
	 * Online only when the book type is exactly 10.
	 */
	public boolean isOnline() {
		return (mBookType == 10);
	}

	public boolean isZYCartoon() {
		return mZYBookType == 2;
	}

	public boolean isZYEpub() {
		return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB, false);
	}

	public boolean isZYEpubTrail() {
		return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB_TRAIL, false);
	}

	public boolean isZYMagazine() {
		return (mZYBookType == 1);
	}

	/**
	 * Replaces any earlier value under key. A null value is stored too, and it then reads as the
	 * default.
	 */
	public void setProperty(int key, Object value) {
		mPropertyMap.put(key, value);
	}
}
