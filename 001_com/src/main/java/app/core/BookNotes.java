/*
 * Collects one book's notes. Ideas, highlights and bookmarks each sit in a list that is created on
 * the first add, so a list stays null until something is added to it. Before an idea or highlight
 * is stored, its remark is cleaned and parsed through ZyEditorHelper.fromHtml into remarkFormat.
 * Null entries are still appended.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;

public class BookNotes {
	/**
	 * 书名
	 */
	public String bookName;

	/**
	 * 作者
	 */
	public String bookAuthor;

	/**
	 * 笔记版本号
	 */
	public int bookVersion;

	/**
	 * 书籍ID
	 */
	public String bookId;

	/**
	 * 本地文件
	 */
	public String bookPath;

	/**
	 * 点评
	 */
	public ArrayList<PercentIdea> ideas;

	/**
	 * 高亮
	 */
	public ArrayList<BookHighLight> highlights;

	/**
	 * 书签
	 */
	public ArrayList<BookMark> bookmarks;
	
	/** The restore reply's book name and type (bookbase). */
	public String name;

	public int type;

	public float progress;
	
	public long timestamp;
	
	/**
	 * Returns "" for null or empty input. Otherwise it trims the ends and then deletes every \n,
	 * \r and \t inside, so " a\nb " becomes "ab".
	 */
	private String trimRemark(String remark) {
		if (!TextUtils.isEmpty(remark)) {
			remark = remark.trim().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
			return remark;
		}
		return "";
	}
	
	public void addIdea(PercentIdea note){
		if (ideas == null) {
			ideas = new ArrayList<PercentIdea>();
		}
		if (note != null) {
			note.remarkFormat = ZyEditorHelper.fromHtml(trimRemark(note.remark));
		}
		ideas.add(note);
	}

	public void addHighlight(BookHighLight highlight) {
		if (highlights == null) {
			highlights = new ArrayList<BookHighLight>();
		}
		if (highlight != null) {
			highlight.remarkFormat = ZyEditorHelper.fromHtml(trimRemark(highlight.remark));
		}
		highlights.add(highlight);
	}

	public void addBookmark(BookMark bookmark) {
		if (bookmarks == null) {
			bookmarks = new ArrayList<BookMark>();
		}
		bookmarks.add(bookmark);
	}
}
