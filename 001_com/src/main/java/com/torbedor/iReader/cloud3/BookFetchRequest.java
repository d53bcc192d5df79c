/*
 * Builds a version request for one book, with default MD5s for notes, scale notes and marks, and
 * sends it through RestoreTask.sendRequest after resetting items.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.cloud3.vo.BookVersionRequest;

import java.util.LinkedHashMap;

import app.core.StringUtil;

/**
 * 用于获取云笔记展示
 * */
public class BookFetchRequest extends RestoreTask {
	
	private String bookId3;
	
	public BookFetchRequest(String bookId, String userId, String deviceId, String act)
	{
		super(userId, deviceId, act);
		this.bookId3 = bookId;
	}

	@Override
	public void execute()
	{
		// An empty book id sends nothing and leaves items as before.
		if(StringUtil.isEmpty(bookId3))
			return;
		items = new LinkedHashMap<>();
		try {
			BookVersionRequest postRequest = new BookVersionRequest();
			// The inherited savePath and tag fields fill user and rightsToken.
			postRequest.user = savePath;
			postRequest.rightsToken = tag;
			
			BookVersionRequest.BookVersion request = new BookVersionRequest.BookVersion();
			request.bookId = bookId3;
			
			request.notesMd5 = CloudUtil.DEFAULT_MD5; 
			request.scaleNotesMd5 = CloudUtil.DEFAULT_MD5;
			request.marksMd5 = CloudUtil.DEFAULT_MD5;
			postRequest.bookVersions = request;
		
			sendRequest(postRequest.getJSONObject().toString());
		} catch (Exception e) {
		}
	}

}
