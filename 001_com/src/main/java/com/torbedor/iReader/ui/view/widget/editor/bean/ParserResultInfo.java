/*
 * Collects the result of parsing editor content. It keeps the display text, a builder for the text
 * to publish, and the books and images found, which the parser adds one span at a time. The
 * formatting methods turn the collected books and images into comma-separated strings. The whole
 * result can cross a Parcel, so the collected lists survive being passed between components.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.ui.view.widget.editor.extItem.BookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.EditorImageSpan;

import java.util.ArrayList;
import java.util.List;

/*************************************************************************
 * 描述： 解析结果
 *************************************************************************/

public class ParserResultInfo implements Parcelable {
    public String  		content = "";//显示数据
    public StringBuilder    contentBuilder = new StringBuilder();//发布的数据
    /**
     * Both lists stay null until the first accepted add, so readers must handle null as well as
     * empty.
     */
    public List<BookInsertInfo> bookList =null;
    public List<ImgInsertInfo>  picList = null;
    public String               draftExt;//草稿扩展信息

    public ParserResultInfo() {
    }
 
    /**
     * Accepts a span only when it has a source and that source's bookId is positive. It returns
     * the list size after adding, which is the 1-based position of this book, or -1 when rejected.
     * Example: adding ids 7 then 9 returns 1 then 2; a bookId of 0 returns -1 and the list is
     * unchanged.
     */
    public int addBook(BookSpan book) {
        if(book != null && book.getSource() != null && book.getSource().bookId > 0){
            if (bookList == null){
                bookList = new ArrayList<>();
            }

            bookList.add(book.getSource());
            return bookList.size();
        }
   
        return -1;
    }

    /**
     * Unlike addBook, there is no content check: any non-null source is appended, and duplicates
     * are kept. Returns the new count, or -1.
     */
    public int addImg(EditorImageSpan img) {
        if(img != null  && img.getSource() != null){
            if (picList == null){
                picList = new ArrayList<>();
            }

            picList.add(img.getSource());
            return picList.size();
        }
      
        return -1;
    }

	/**
	 * 格式化所有的书
	 */
    public String getBooksFormated(){
        if(bookList != null && bookList.size() > 0){
            StringBuilder sb = new StringBuilder();
            // Prefixes each id with "B" and separates entries with commas. Example: ids 12 and 34
            // give "B12,B34"; an empty or null list gives "".
            for (BookInsertInfo book:bookList){
                if (sb.length() > 0){
                    sb.append(",");
                }
                sb.append("B").append(book.bookId) ;
            }
            return sb.toString();
        }

        return "";
    }
  /**
	 * 格式化所有的图片
	 */
    public String getImgsFormated(){
        if(picList != null && picList.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (ImgInsertInfo img:picList){
                if (sb.length() > 0){
                    sb.append(",");
                }
                // Joins the upload URLs, not the display URLs, in insertion order.
                sb.append(img.saveImgurl) ;
            }
            return sb.toString();
        }
        return "";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(content);
        // StringBuilder is Serializable, so the builder travels as a serialized object, and the
        // constructor casts it back.
        parcel.writeSerializable(contentBuilder);
        parcel.writeTypedList(bookList);
        parcel.writeTypedList(picList);
        parcel.writeString(draftExt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParserResultInfo> CREATOR = new Creator<ParserResultInfo>() {
        public ParserResultInfo createFromParcel(Parcel in) {
            return new ParserResultInfo(in);
        }

        public ParserResultInfo[] newArray(int size) {
            return new ParserResultInfo[size];
        }
    };

    public ParserResultInfo(Parcel in) {
        content = in.readString();
        contentBuilder = (StringBuilder)in.readSerializable();
        bookList = in.createTypedArrayList(BookInsertInfo.CREATOR);
        picList = in.createTypedArrayList(ImgInsertInfo.CREATOR);
        draftExt = in.readString();
    }
}
