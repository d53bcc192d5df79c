/*
 * Extends UICore with rules for the open book. It lazily builds a Book_Property from the BookInfo
 * that UICore reports. It records the effect mode and auto-scroll state before passing each call
 * on to UICore, and it adjusts the enable-flag bits depending on whether the book is marked fine.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.BookInfo;

public class LayoutCore extends UICore {
	private boolean mFineBook;
	private int currentEffectMode;
	public boolean mIsAutoScrolling;

	private Book_Property mBookProperty = null;

	public Book_Property getBookProperty() {
		// Built on the first call and then reused; while getBookInfo returns null this stays null
		// and is retried on the next call.
		if (mBookProperty == null) {
			BookInfo bookInfo = getBookInfo();
			if (bookInfo != null) {
				mBookProperty = new Book_Property(bookInfo);
			}
		}
		return mBookProperty;
	}

	@Override
	public boolean isDebugAble() {
		return false;
	}

	@Override
	public void onStopAutoScroll() {
		mIsAutoScrolling = false;
		super.onStopAutoScroll();
	}

	@Override
	public void onTryStartAutoScroll() {
		mIsAutoScrolling = true;
		super.onTryStartAutoScroll();
	}

	public LayoutCore(JNIHandler handler) {
		super(handler);
		
		// 4x4 手势区域：左列、中间两列、右列
		setGestureArea(5, new int[] { 1, 5, 9, 13 }, new int[] { 2, 6, 10, 14, 3, 7, 11, 15 }, new int[] { 4, 8, 12, 16 });
	}

	public static Book_Property getFileBookProperty(String full_name) {
		BookInfo bookInfo = core.getFileBookInfo(full_name);
		if (null == bookInfo) {
			return null;
		}
		return new Book_Property(bookInfo);
	}

	public int getcurrentEffectMode() {
		return currentEffectMode;
	}

	public boolean appendChap(String title, int bookType, ZLError err) {
		// Type 5 goes through appendEpub, which takes no error object, so err is left untouched in
		// that case.
		if (bookType == 5) {
			return super.appendEpub(title);
		} else {
			return super.appendChap(title, err);
		}

	}

	@Override
	public void setConfigEffectMode(int effectMode) {
		currentEffectMode = effectMode;
		super.setConfigEffectMode(effectMode);
	}

	@Override
	public void setConfigEnableFlag(int flags) {
		// For a fine book, bit 0x2 is cleared and 0x10 and 0x20 are set, so flags 0x3 become 0x31.
		// Otherwise, if book info exists and its type is not 24, bit 0x200 is cleared; with no
		// book info the flags pass through unchanged.
		if (mFineBook) {
			flags = (flags & ~0x2) | 0x10 | 0x20;
		} else if (getBookInfo() != null && getBookInfo().mBookType != 24) {
			flags &= ~0x200;
		}
		super.setConfigEnableFlag(flags);
	}

	public void setFineBook(boolean isFine) {
		mFineBook = isFine;
	}

	/** The gallery the page shows under galleryId, or null. */
	public JNIGalleryImageInfo getCurGalleryInfo(int galleryId) {
		// Passes the pointer from getNativePtr to the native lookup.
		return getCurGalleryInfo(getNativePtr(), galleryId);
	}

	private native JNIGalleryImageInfo getCurGalleryInfo(long ptr, int galleryId);

}
