/*
 * Adds PDF files to the bookshelf database or refreshes their existing records.
 * addBookToLocalBookStore builds a Book_PDF from a path with timestamps and a pinyin key, then
 * insertOrUpdateRecord decides between update and insert by looking up the path in DBAdapter.
 * Local inserts use the folder holding the file as the shelf class when that folder is not the
 * storage root. Other inserts use the current shelf class from the config. Updates also move the
 * book to the front when the shelf is sorted by time.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Book_PDF;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;
import java.util.Calendar;

/**
 * 
 * 该类同时包含localInsert和insert方法
 * 
 *
 */
public class PDFBooksAdapter
{

    /**
     * Created lazily by getInstance with a double null check under the class lock.
     */
    private static PDFBooksAdapter instance;
    
    public static PDFBooksAdapter getInstance()
    {
        if (instance == null)
        {
            synchronized (PDFBooksAdapter.class)
            {
                if (instance == null)
                {
                    instance = new PDFBooksAdapter();
                }
            }
        }
        return instance;
    }
    
    private  void insertRecord(Book_PDF pdfBook, boolean isLocal)
    {
        BookItem bookItem = pdfBook.toBookItem();
        String currClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        // The current shelf class from the general config is the default; the local branch below
        // can replace it.
        bookItem.mClass = currClass;
        
        if (isLocal)
        {
            // Example: with storage dir "/storage/emulated/0", the path
            // "/storage/emulated/0/Books/a.pdf" gives bookDir "Books", which differs from "0". The
            // class becomes "Books" and localInsertBook is used. For "/storage/emulated/0/a.pdf",
            // bookDir is "0", so insertBook is used.
            String[] splitBookPath =  bookItem.mFile.split("/");
            String[] splitSdcardPath =  SDCARD.getStorageDir().split("/");
            
            // The last segment of the storage path, or "0" if splitting produced no segments.
            String sdcardDir = splitSdcardPath.length > 0 ? splitSdcardPath[splitSdcardPath.length - 1] : "0";
            String bookDir = "0";
            if(splitBookPath.length >= 2)
            {
                bookDir = splitBookPath[splitBookPath.length - 2];
            }
            // The length check keeps bookDir's "0" default from ever being used as a class.
            if(!sdcardDir.equals(bookDir) && splitBookPath.length >= 2)//放在子目录中
            {
                bookItem.mClass = splitBookPath[splitBookPath.length - 2];
                DBAdapter.getInstance().localInsertBook(bookItem, 3);
            }
            else
            {
                DBAdapter.getInstance().insertBook(bookItem);
            }
        }
        else 
        {
            DBAdapter.getInstance().insertBook(bookItem);
        }
    }

    private  void updateRecord(Book_PDF pdfBook)
    {
        DBAdapter.getInstance().updateBook(pdfBook.toBookItem());
        if (BookSHUtil.isTimeSort())
        {
            // Time sorting is the only case in which an updated book is moved to the front of the
            // shelf order.
            DBAdapter.getInstance().pushBookToFirstOrder(pdfBook.toBookItem().mID);
        }
    }

    public Book_PDF addBookToLocalBookStore(String bookPath, boolean isLocal)
    {
        BookItem beforItem = new BookItem(bookPath);
        Book_PDF book = Book_PDF.convertFrom(bookPath, beforItem);
        File file = new File(bookPath);
        // Both the added time and the last-read time are set to the current moment on every call,
        // including when an existing record is updated.
        book.setAddedTime(Calendar.getInstance().getTime().getTime());

        book.setBookName(book.getBookName());
        book.setBookPath(bookPath);
        book.setFileIdentity(bookPath);
        book.setLastReadedTime(System.currentTimeMillis());
        // The pinyin key is computed from the file name, not from the book name.
        book.setPinyinCode(core.getPinYinStr(file.getName()));

        insertOrUpdateRecord(book, isLocal);
        return book;
    }

    public void insertOrUpdateRecord(Book_PDF pdfBook, boolean isLocal)
    {
        // The file path is the key: an existing record for it is updated, otherwise a new record
        // is inserted.
        if(isFileIdentityExist(pdfBook.getBookPath()))
        {
            updateRecord(pdfBook);
        }else
        {
            insertRecord(pdfBook, isLocal);
        }
    }

    public boolean isFileIdentityExist(String path)
    {
        // True whenever DBAdapter returns any record for the path.
        return DBAdapter.getInstance().queryBook(path) == null ? false : true;
    }

    public Book_PDF queryBookByPath(String path)
    {
        BookItem bookItem =  DBAdapter.getInstance().queryBook(path);
        // Null when no record exists for the path; otherwise a Book_PDF is rebuilt from the stored
        // item.
        return bookItem == null ? null : Book_PDF.convertFrom(path, bookItem);
    }

}
