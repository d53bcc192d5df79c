/*
 * Abstract base for book engines. Most capability queries return fixed defaults, and bookmark data
 * is read from or deleted in the database by the book's row id. Touch callbacks stamp bookItem
 * with the current time and then insert or update its row. open records a state of 1 and the
 * Handler before calling openBook. Messages go to that Handler only while it is attached, and
 * onClose resets the state to 0 and detaches the Handler.
 */
package com.torbedor.iReader.read.Book;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.util.ArrayList;

import app.core.Annotation;
import app.core.StreamWriter;

public abstract class BookEngineBase extends BookBase implements StreamWriter
{

	public BookEngineBase(String bookPath)
	{
		super(bookPath);
	}

	@Override
	public boolean isReady()
	{
		return isOpen();
	}

	@Override
	public boolean hasMedia()
	{
		return false;
	}

	@Override
	public boolean hasIdeas()
	{
		return false;
	}

	@Override
	public boolean canTurnPage()
	{
		return false;
	}

	@Override
	public void onTouchDown(float x, float y)
	{
		
		// No reading activity is recorded for a book that is not open.
		if(!isOpen())
			return;
		// update the read time
		bookItem.mReadTime = System.currentTimeMillis();
		// An mID of -1 marks a book with no database row yet, so it is inserted; any other id
		// updates the existing row.
		if (bookItem.mID == -1)
			DBAdapter.getInstance().insertBook(bookItem);
		else
			DBAdapter.getInstance().updateBook(bookItem);
	}

	@Override
	public void onTouchEvent(Object eventObj, float x, float y)
	{
		if(!isOpen())
			return;
		 // update the read time
		bookItem.mReadTime = System.currentTimeMillis();
		// Same insert-or-update as onTouchDown, except that the update branch also moves the book
		// to the front of the shelf when the shelf sorts by time; a freshly inserted book is not
		// reordered here.
		if (bookItem.mID == -1)
			DBAdapter.getInstance().insertBook(bookItem);
		else
		{
			DBAdapter.getInstance().updateBook(bookItem);
			if (BookSHUtil.isTimeSort())
				DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);

		}
	}

	/** Records where the reader is in the page view and saves the book row. */
	public void updatePosition(Object view, float x, float y)
	{
		// Passes the view and coordinates straight through, so what gets stored is whatever the
		// concrete onTouchEvent writes.
		onTouchEvent(view, x, y);
	}

	/** Writes the book row with its reading position and read time. */
	public void saveProgress()
	{
		// The coordinates are placeholders; onTouchDown in this class does not read them.
		onTouchDown(0, 0);
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	@Override
	public boolean isPageLoaded()
	{
		return false;
	}

	@Override
	public String getChapterContent(String charset)
	{
		bookItem.mCharset = charset;
		return charset;
	}

	public abstract ChapterItem getCurrentChapter(Object aux);

	/**
	 * Set to 1 by open and to 0 by onClose.
	 */
	public int state;

	@Override
	public boolean isFineBook()
	{
		return false;
	}

	public boolean addBookmark(Object aux, String path)
	{
		return false;
	}

	public boolean isBookmarked(Object bufPath)
	{
		return false;
	}

	@Override
	public boolean isLayoutDone()
	{
		return false;
	}

	/**
	 * Target for sendMessageWhat and postMessage; it is null before open and after onClose.
	 */
	public Handler handler;

	public Thread workThread;

	/**
	 * The Handler is stored before openBook runs, so messages posted while opening already have a
	 * target.
	 */
	public void open(Handler handler)
	{
		state = 1;
		this.handler = handler;
		openBook();
	}

	@Override
	public boolean onPressAt(String bookMarkPos, float x, float y)
	{

		return false;
	}

	public abstract String convertText(String sourceText);

	/** The address the page view loads for a page of the book. */
	public String getUrl(String path)
	{
		return convertText(path);
	}

	public abstract String resolveResource(String title);

	public abstract void loadContent() throws IOException;

	public final void sendMessageWhat(int what)
	{
		// Without an attached Handler the message is dropped silently.
		if (handler != null)
			handler.sendEmptyMessage(what);
	}

	public final void postMessage(Message msg)
	{
		if (handler != null)
			handler.sendMessage(msg);
	}

	@Override
	public boolean onLongPress(String bookMarkPos, float x, float y)
	{

		return false;
	}

	@Override
	public ArrayList<BookHighLight> getBookHighLight()
	{
		return null;
	}

	@Override
	public ArrayList<BookMark> getBookMarkList()
	{
		return DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
	}

	@Override
	public int getChapterCount()
	{
		return 0;
	}

	@Override
	public ArrayList<ChapterItem> getChapters(boolean flag)
	{
		return null;
	}

	@Override
	public ArrayList<Annotation> getLocalIdeas()
	{
		return null;
	}

	@Override
	public String getCharset()
	{
		return bookItem.mCharset;
	}

	@Override
	public void onClose()
	{
		// If no Handler is attached, the removeMessages call throws; the exception is caught and
		// logged, and state has already been set to 0.
		try
		{
			state = 0;
			handler.removeMessages(401);
			handler = null;
			
		} catch (Exception e)
		{
			LOG.e(e);
		}
	}

	@Override
	public boolean addBookMark(BookMark item)
	{
		return DBAdapter.getInstance().deleteBookMark(item.mID);
	}

	@Override
	public boolean removeBookMarks(ArrayList<BookMark> mBookMarks)
	{
		return DBAdapter.getInstance().deleteBookMarks(mBookMarks);
	}

	@Override
	public StreamWriter getMediaStream()
	{
		return null;
	}

	@Override
	public boolean hasBookMarks()
	{
		return false;
	}

	@Override
	public Positon locatePosition(String idea)
	{
		return null;
	}


}
