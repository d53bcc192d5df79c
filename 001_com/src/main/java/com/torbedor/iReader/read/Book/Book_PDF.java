/*
 * Wraps a BookItem to present a PDF shelf entry. Most getters and setters read or write the
 * wrapped item's fields, and only the tag and added time are kept here. bookItem must be assigned,
 * for example by convertFrom, before any delegating accessor runs, or those accessors throw
 * NullPointerException. toBookItem stamps the PDF type and a default cover path and returns the
 * same item, not a copy.
 */
package com.torbedor.iReader.read.Book;

import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;

public class Book_PDF
{
    public BookItem bookItem;
    private String tag;
    
    /**
     * 最近添加时间
     */
    private long addedTime;
    
    public Book_PDF()
    {
    	
    }

    public long getAddedTime()
    {
        return addedTime;
    }

    public String getBookName()
    {
        return bookItem.mName;
    }

    public String getBookPath()
    {
        return bookItem.mFile;
    }

    public int getLastPageIndex()
    {
        // The page index lives in mReadPercent; the cast truncates, so 12.0f gives 12.
        return (int) bookItem.mReadPercent;
    }

    public long getLastReadedTime()
    {
        return bookItem.mReadTime;
    }

    public String getPinyinCode()
    {
        return bookItem.getPinYin();
    }
    public void setPinyinCode(String str)
    {
    }

    public String getTag()
    {
        return tag;
    }

    public void setAddedTime(long addedTime)
    {
        this.addedTime = addedTime;
    }

    public void setBookName(String bookName)
    {
    	bookItem.mName = bookName;
    }

    public void setBookPath(String bookPath)
    {
        this.bookItem.mFile = bookPath;
    }

    public void setLastPageIndex(int lastPageIndex)
    {
    	this.bookItem.mReadPercent = lastPageIndex;
    }

    public void setLastReadedTime(long lastReadedTime)
    {
    	bookItem.mReadTime = lastReadedTime;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }
    /**
     * The file identity and the book path are the same field, so setting either one changes both.
     */
    public String getFileIdentity()
    {
        return bookItem.mFile;
    }

    public void setFileIdentity(String fileIdentity)
    {
        this.bookItem.mFile = fileIdentity;
    }

    public String getCoverPath()
    {
        return bookItem.mCoverPath;
    }

    public void setCoverPath(String coverPath)
    {
    	bookItem.mCoverPath=coverPath;
    }
    
    public static Book_PDF convertFrom(String file, BookItem item) {
		Book_PDF book_pdf = new Book_PDF();
		// The given item is stored as is, so changes made through this wrapper are visible in the
		// caller's BookItem.
		book_pdf.bookItem = item;
		return book_pdf;
	}

    
    public BookItem toBookItem()
    {
    	// Type 12 is written on every call and replaces any earlier type.
    	bookItem.mType = 12;
    	
    	// A cover path is derived only when none is set; PATH.getBookCoverPath receives this
    	// wrapper.
    	if(bookItem.mCoverPath==null||"".equals(bookItem.mCoverPath))
    	{
    		bookItem.mCoverPath=PATH.getBookCoverPath(this);
    	}
    	
		return bookItem;
    }

	public String getBookNameWithoutLastfix() {
		String bookname = getBookName();
		
		// The search runs on a lowercased copy so ".PDF" also matches. The last occurrence is
		// used, so "Guide.PDF" gives "Guide" and "a.pdf.pdf" gives "a.pdf".
		String bookname2 = bookname.toLowerCase();
		int end = bookname2.lastIndexOf(".pdf");
		
		if(end < 0 ){
			return bookname;
		}else{
			return bookname.substring(0, end);
		}
	}
	
	
	public boolean setCoverOnImageView(ImageView img)
	{
		return true;
	}
}
