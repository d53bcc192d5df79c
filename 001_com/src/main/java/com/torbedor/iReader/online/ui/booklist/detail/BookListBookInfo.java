package com.torbedor.iReader.online.ui.booklist.detail;

import app.core.BookItemBase;

public class BookListBookInfo extends BookItemBase {

	public String commentId;
	public ExtraData extraData = new ExtraData();
	public boolean selected = false;
	public String visibleFlag = "true";
	public int position;
	public String extraInfo;
	public String deletableFlag = "false";
	public String nickName;
	
	public boolean isDeletable() {
		// Matches "true" in any case.
		return "true".equalsIgnoreCase(deletableFlag);
	}
	
	public boolean isVisible() {
		// Unlike isDeletable, only exact lowercase "true" counts.
		return "true".equals(visibleFlag);
	}

	public class ExtraData {
		public boolean flag;
		public String text;
	}

	public String getISBNId() {
		// For example, bookId "123" gives "ISBN:123".
		return "ISBN:" + bookId;
	}
}
