/*
 * Checks magazine books on the shelf for newer issues and records the result in each book's
 * mNewChapCount. applySettings stores the server's flag, URL, maximum count and magazine URL, and
 * checkUpdate does nothing until the flag is "y" and the URL is set. checkUpdate asks the
 * UpdateQuery for candidate books, keeps them in updateItems and posts their ids as JSON. The
 * response handler parses magazine id and version pairs and compares each version with the highest
 * cached issue number. cancel aborts the request, drops updateItems and sets a flag that stops any
 * further database updates from this instance.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.MagazineBookInfo;
import app.core.StringUtil;
import app.core.UpdateQuery;

public class BookUpdateChecker {
	private static final String urlKey = "BookUpdateCheckURL";
	private static final String maxNumKey = "BookUpdateCheckMaxNum";
	private static final String flagKey = "BookUpdateCheckFlag";
	private static final String magicUrlKey = "BookUpdateCheckMagicUpdateURL";
	private CacheHttpClient httpRequest;
	private ArrayList<MagicIndex> updateItems;
	private UpdateQuery updateQuery;
	/**
	 * Only cancel sets this and nothing resets it, so a cancelled checker never updates books
	 * again and a new instance is needed.
	 */
	private boolean cancelled = false;

	// 清除设置为默认值
	private void clearSettings(){
		SPHelperTemp.getInstance().setInt(maxNumKey, 0);
		SPHelperTemp.getInstance().setString(urlKey, "");
		SPHelperTemp.getInstance().setString(flagKey, "");
		SPHelperTemp.getInstance().setString(magicUrlKey, "");
	}
	// 更新杂志类
	private void updateMagazineItem(MagicIndex item){
		if(cancelled){
			return;
		}
		int magicID = item.getIndex("magicId");
		if(magicID == -1){
			return;
		}
		int vserverID = getMaxIssueNum(magicID);
		// The cached maximum is 0 when no usable chapter list is cached, so any positive server
		// version counts as new; for example, server 12 against cached 10 gives true.
		boolean needUpdate = item.vs > vserverID;
		// Maps the magazine id back through the items saved by the last buildRequestIds call; 0
		// means no match and the book is left untouched.
		int bookID = findBookIdByMagicId(magicID);
		if(bookID == 0){
			return;
		}

		BookItem book = DBAdapter.getInstance().queryBookID(bookID);
		if(book == null){
			return;
		}
		// A version that is not newer writes 0, which clears an earlier new-chapter count.
		book.mNewChapCount = needUpdate?item.vs:0;
		DBAdapter.getInstance().updateBook(book);
		
		if(needUpdate){
			// Cancellation is checked again after the database write, so a cancel that arrives
			// during the write skips the sync mark.
			if(cancelled){
				return;
			}
			CloudSyncManager.getInstance().markDataChanged();
		}
	}
	private void processItems(ArrayList<MagicIndex> checkList) {
		int size = checkList == null ? 0:checkList.size();
		for (int i = 0; i < size; i++) {
			MagicIndex item = checkList.get(i);
			switch (item.sourceType) {
			case MAGIC:
				updateMagazineItem(item);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Returns the largest numeric vid in the cached chapter list, or 0 when there is no cache or
	 * its code is empty or not "0".
	 */
	private int getMaxIssueNum(int magicID){
		ChapListUpdater updater = new ChapListUpdater();
		ChapListUpdater.ChapListHandler holder = updater.loadCachedChapList(magicID);
		if(holder == null){
			return 0;
		}
		if(StringUtil.isEmpty(holder.code)){
			return 0;
		}else if(!holder.code.equals("0")){
			return 0;
		}
		int max = 0;
		ArrayList<MagazineBookInfo> vlist = holder.books;
		int size = vlist == null ? 0:vlist.size();
		for (int i = 0; i < size; i++) {
			MagazineBookInfo info = holder.books.get(i);
			// An empty vid counts as issue 0.
			int  issueNum = StringUtil.isEmpty(info.vid)? 0:Integer.parseInt(info.vid);
			
			if(max < issueNum){
				max = issueNum;
			}
		}
		return max;
	}

	private int findBookIdByMagicId(int magicID){
		int size = updateItems == null ? 0:updateItems.size();
		for(int i = 0; i < size; i++){
			MagicIndex item = updateItems.get(i);
			if(item.sourceType == MagicIndex.SourceType.MAGIC 
					&& item.getIndex("magicId") == magicID){
				return item.id;
			}
		}
		return 0;
	}
	private boolean isUpdateEnabled(){
		String flag = SPHelperTemp.getInstance().getString(flagKey, "");
		// The flag is case-insensitive, and the empty default left by clearSettings disables
		// checking.
		return flag.equalsIgnoreCase("y");
	}
	private int getCheckMaxNums(){
		return SPHelperTemp.getInstance().getInt(maxNumKey, 0);
	}
	private String getCheckURL(){
		return SPHelperTemp.getInstance().getString(urlKey, "");
	}

	public static final String getCheckUpdateMagicURL() {
		return SPHelperTemp.getInstance().getString(magicUrlKey, "");
	}

	private void parseResponse(String jsonHttpResult) {
		ArrayList<MagicIndex> checkList = new ArrayList<MagicIndex>();
		if (!StringUtil.isEmpty(jsonHttpResult)) {
			try {
				JSONObject json = new JSONObject(jsonHttpResult);
				String code = json.optString("code","");
				// This return sits inside the try, so a non-"0" code skips processItems and no
				// book is updated or reset.
				if (!code.equals("0")) {
					return;
				}
				JSONObject body = json.optJSONObject("body");
				if (null != body) {
					body.optJSONArray("ebk3");
					JSONArray maeList = body.optJSONArray("magazine");
					int size = maeList == null?0:maeList.length();
					for (int i = 0; i < size; i++) {
						JSONObject jmae = maeList.getJSONObject(i);
						int magicId = jmae.optInt("id", 0);
						int vserverId = jmae.optInt("vId", 0);
						// Entries without an id are dropped; a missing vId becomes 0, which never
						// beats the cached maximum and so resets the book's count.
						if(magicId != 0){
							MagicIndex item = new MagicIndex();
							item.vs = vserverId;
							item.sourceType = MagicIndex.SourceType.MAGIC;
							item.putIndex("magicId", magicId);
							checkList.add(item);
						}
					}
				}
			} catch (JSONException e1) {
				// After a parse error, the items collected before it still reach processItems.
				LOG.e(e1);
			}
		}
		processItems(checkList);
	}
	private String buildRequestIds() {
		if(updateQuery == null){
			return "";
		}
		// Storing the list in updateItems is a side effect the response handler relies on to find
		// book ids, so this must run before the request is sent.
		ArrayList<MagicIndex> checkList = updateItems = updateQuery.queryUpdateBooks(getCheckMaxNums());
		int size = checkList == null?0:checkList.size();
		if(size == 0){
			return "";
		}
		JSONObject obj = new JSONObject();
		// The body is JSON of the form {"ebk3":[1,2],"magazine":[4]}, sent as "ids=" followed by
		// that text.
		JSONArray books   = new JSONArray();//[1,2,3]
		JSONArray maeList = new JSONArray();//[4,5,6]
		for (int i = 0; i < size; i++) {
			MagicIndex item = checkList.get(i);
			switch (item.sourceType) {
			case EBK3:
				books.put(item.id);
				break;
			case MAGIC:
				int magicId = item.getIndex("magicId");
				if(magicId != -1){
					maeList.put(magicId);
				}
				break;
			default:
				break;
			}
		}
		try {
			obj.put("ebk3", books);
			obj.put("magazine", maeList);
		} catch (JSONException e1) {
			LOG.e(e1);
		}
		return obj.toString();
	}
	private void cancelRequest() {
		if (null != httpRequest) {
			httpRequest.cancel();
		}
		httpRequest = null;
	}
	private void saveSettings(int maxNum,String url,String flag){
		SPHelperTemp.getInstance().setInt(maxNumKey, maxNum);
		SPHelperTemp.getInstance().setString(urlKey, url);
		SPHelperTemp.getInstance().setString(flagKey, flag);
	}
	private void setCheckUpdateMagicURL(String url){
		SPHelperTemp.getInstance().setString(magicUrlKey, url);
	}
	
	
	//公开方法
	public void checkUpdate(UpdateQuery query){
		// Any earlier request is cancelled first, so only the latest check can deliver a response.
		cancelRequest();
		String checkURL = getCheckURL();
		if (!isUpdateEnabled()) {
			return;
		}
		this.updateQuery = query;
		String ids = buildRequestIds();
		if (StringUtil.isEmpty(ids) || StringUtil.isEmpty(checkURL)) {
			return;
		}
		String params = "ids="+ids;

		httpRequest = new CacheHttpClient();
		httpRequest.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpChannel channel,
					int evt, Object arg) {
				// Only event 5 is handled; its argument is cast to String and parsed.
				if (evt == 5) {
					parseResponse((String) arg);
				}
			}

		});
		try {
			String convert = params;
			httpRequest.postBytes(checkURL, convert.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.e(e);
		}
	}
	public void cancel(){
		cancelRequest();
		updateItems = null;
		cancelled = true;
	}
	/**
	 * Expects JSON such as {"flag":"y","maxNum":20,"url":"…","magazine":{"updateUrl":"…"}}. Any
	 * other flag value, or unparsable JSON, resets all four keys, which turns checking off.
	 */
	public void applySettings(String jsonResult){
		if(StringUtil.isEmpty(jsonResult)){
			return;
		}
		try {
			JSONObject json = new JSONObject(jsonResult);
			String flag = json.optString("flag");
			if (!flag.equalsIgnoreCase("y")) {
				clearSettings();
				return;
			}
			int maxNum = json.optInt("maxNum",0);
			String url = json.optString("url",  "");
			JSONObject maJSON = json.optJSONObject("magazine");
			setCheckUpdateMagicURL(maJSON == null ? "" : maJSON.optString("updateUrl", ""));
			saveSettings(maxNum, url, flag);
		} catch (JSONException e) {
			LOG.e(e);
			clearSettings();
		}
	}
}
