package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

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
	
	public boolean isIsbn() {
		// deletableFlag holds the server's is_isbn. Matches "true" in any case.
		return "true".equalsIgnoreCase(deletableFlag);
	}
	
	public boolean canAddToBookshelf() {
		// visibleFlag holds the server's can_add_bookshelf. Unlike isIsbn, only exact lowercase
		// "true" counts.
		return "true".equals(visibleFlag);
	}

	public class ExtraData implements Serializable {
		public boolean edited;
		public String text;
	}

	public String getISBNId() {
		// For example, bookId "123" gives "ISBN:123".
		return "ISBN:" + bookId;
	}
}
