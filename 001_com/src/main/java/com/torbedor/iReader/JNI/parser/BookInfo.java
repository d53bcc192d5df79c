/*
 * Holds the metadata for one book as public mutable fields with no behaviour: identifiers,
 * descriptive strings, and boolean and int flags for type, DRM, trial reading and layout.
 */
package com.torbedor.iReader.JNI.parser;

public class BookInfo {

	/**
	 * Unassigned ints and booleans stay 0 and false, and unassigned strings stay null.
	 */
	public int mBookID;
	public int mMagaID;
	public int mBookType;
	public String mMagaName;
	public String mTitle;
	public String mCoverPath;
	public String mAuthor;
	public String mCreator;
	public String mPublisher;
	public String mIdentifier;
	public String mSubject;
	public String mDate;
	public String mCopyright;
	public String mDescription;
	public String mLanguage;
	public boolean mHasToken;
	public boolean mIsTorbeDorEpub;
	public String mCartChapName;
	public int mCartChapID;
	public boolean mIsFromEBK3Book;
	public boolean mIsDRM;
	public int mBookProperty;
	public int mLayoutType;
	public boolean mIsTrail;// 是否试读本
	public int mProhibitFlag;// 禁止标志

	public boolean mIsComics; // 是否是漫画；
	public boolean mIsSerialFineBook; // 是否是连载精品书；

	public boolean mIsPictureStoryBook; // 是否图说；

}
