/*
 * An image share request that adds note and book details such as the note type, book name, author,
 * ids, vote count and link. All of these fields are public.
 */
package com.torbedor.iReader.Platform.Share;

public class MessageReqNote extends MessageReqImage {
	public int mNoteType;
	public String mBookName;
	public String mAuthor;
	public String mIconPath;
	public String mBookId, mChapterId;
	public int mVoteNum;
	public String mBookUrl;

	public MessageReqNote(String title, String content, String summary, String pos, String type, String url) {
		super(title, content, summary, pos, type, url);
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getBookName() {
		return mBookName;
	}
}
