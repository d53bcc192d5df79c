/*
 * Share constants and static helpers: channel identifiers, position and type strings, and key
 * names used in web and post payloads. The parse methods read a JSON payload and pick display
 * text, with fallbacks. They then build a message entry and hand it to the Share singleton for the
 * current activity from APP, together with a status callback. Other helpers pick a random default
 * sentence, save the default cover to the cache directory, send a request to the share-receive
 * address and open a poster dialog. Every member is static, and the class has no mutable state.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.StringUtil;

/**
 * 分享工具类  
 *
 */
public final class ShareUtil {
	

    // 分享方式
	/** 微信 **/
    public final static String TYPE_WX = "weixin";
    
    /** 微信好友 **/
    public final static String TYPE_WXP = "weixin_friend";
    
    /** QQ **/
    public final static String TYPE_QQ = "qq";
    
    /** QQ空间 **/
    public final static String TYPE_QQZONE = "qq_zone";
    
    /** 新浪微博 **/
    public final static String TYPE_SINA = "sina";
        
    /** 短信 **/
    public final static String TYPE_SMS = "sms";
    
    /** 钉钉 **/
    public final static String TYPE_DING = "dingding";
    
    /** 支付宝 **/
    public final static String TYPE_AP = "alipay";
    
    /** 海报 **/
    public final static String TYPE_POSTER = "poster";
    
    /** 空分享渠道 **/
    public final static String TYPE_NONE_GROUP="none_group";
    
    /** 其它 **/
    public final static String TYPE_OTHER = "other";

    // 分享类别(分组形类别)，位置
    public static String getPosShelf(){
    	//书架页分享
    	return "bookshelf";
    }
    
    public static String getPosReading(){
    	//阅读页分享
    	return "reading";
    }
    
    public static String getPosReadinglast(){
    	//阅读结束页分享
    	return "readinglast";
    }
    
    public static String getPosCloudnote(){
    	//云笔记分享
    	return "cloudnote";
    }
    
    public static String getPosExp(){
    	//经验值分享
		return "exp";
    }
    
    public static String getPosReadingMenu(){
    	return "readingmenu";
    }
    
    public static String getPosBookViewMenu(){
    	return "bookviewmenu";
    }
    
    public static String getPosBookViewDrawMenu(){
    	return "drawmenu";
    }
    
    public static String getPosCartoonMenu(){
    	return "cartoon";
    }

    // 分享类型
    public static String getTypeBook(){
    	//分享书籍
    	return "book";
    }
    public static String getTypeNote(){
    	//分享笔记
    	return "note";
    }
    public static String getTypeImage(){
    	//分享图片
    	return "image";
    }
    
    public static String getTypeExp(){
    	//经验值分享类型
    	return "readexp";
    }
    
 
    
    // ***常用的参数变量通例***////////////////////////////////
    public final static String WEB_SHARE_TYPE = "shareType";
   
    public final static String WEB_SPEAKER = "Speaker";
    
    // 分享地址
    public final static String WEB_URL = "url";  

    // 标题
    public final static String WEB_TITLE = "title";

    // 属于哪个类型的分享
    public final static String WEB_TYPE = "type"; 

    // 分享位置
    public final static String WEB_POS = "pos";
    
    // 分享时是否编辑    编辑：true,不编辑：false
    public final static String WEB_ISEDIT = "isEdit";

    // 最终生成 分享图片的地址
    public final static String WEB_PICURL = "picUrl"; 

    // 吸引语
    public final static String WEB_ATTRACT = "attract"; 

    public final static String WEB_CIRCLE = "circle";

    // 分享图片带的文字
    public final static String WEB_CONTENT = "content";

    // 摘要
    public final static String WEB_SUMMARY = "summary"; 

    // ID
    public final static String WEB_ID = "id";
    
    public  final static String WEB_POSTER_URL="posterUrl";
    
   
    
    
    
    /**
     * The key strings repeat: this one is the same "pos" as WEB_POS, and PSOT_BODY_MSGTYPE,
     * WEB_TYPE and SHARE_TYPE_TYPE are all "type". Code that matches only on the key string cannot
     * tell these fields apart.
     */
    public static final String PSOT_BODY_POS = "pos";

	public static final String PSOT_BODY_TIMESTAMP = "timestamp";

	public static final String PSOT_BODY_SIGN = "sign";

	public static final String PSOT_BODY_USERNAME = "user_name";

	public static final String PSOT_BODY_MSGTYPE = "type";

	public static final String PSOT_BODY_OPENUID = "open_uid";
	
	public static final String PSOT_BODY_WAY = "way";
	
	public static final String PSOT_BODY_ID = "id";
	
	public static final String PSOT_BODY_ATTRACT = "attr";
    
	//海报
	public static final String LOCAL_SHOW_ERR_POSTER = "localErrPoster";
 	
    
    /**
     * isDefaultWebSpeaker tests for this marker, ignoring case, so "none" also counts as the
     * default.
     */
    public final static String defaultWebSpeaker(){// 默认分享语句标识
    	return "NONE";
    }
	
	public static final String SHARE_TYPE_ICONURL = "iconUrl";
	public static final String SHARE_TYPE_NAME = "name";
	public static final String SHARE_TYPE_SORT = "sort";
	public static final String SHARE_TYPE_TYPE = "type";
	
	
	/**
	 * 获取随机分享语句
	 */
    public final static String getDefault() {
        // nextInt(49) gives 0 to 48, and integer division by 10 maps that to 0 to 4. For example,
        // 37 becomes index 3. Only the first five entries of the array are ever picked, so the
        // array must hold at least five.
        String title = APP.getResources().getStringArray(R.array.sinaShareSentence)[new Random().nextInt(49) / 10];
        return title;
    }
	/**
	 * 将默认书籍封面保存到缓存目录，返回保存路径，失败时返回空串
	 */
	public final static String getDefaultCoverPath() {
		Bitmap mbitmap = null;
		String filePath = "";
		try {
			// Every Throwable from decoding or saving is swallowed, so a failure at any step
			// leaves filePath as the empty string.
			mbitmap = BitmapFactory.decodeResource(APP.getResources(), R.drawable.book_cover_default);
			if (!com.torbedor.iReader.tools.BitmapUtil.isBitmapInvalid(mbitmap)) {
				// The file name is fixed, so each call overwrites the same cached file rather than
				// creating a new one.
				String savePath = PATH.getCacheDir() + "share_DefaultBitmap";
				com.torbedor.iReader.tools.BitmapUtil.saveBitmapToFile(mbitmap, savePath);
				filePath = savePath;
			}
		} catch (Throwable e) {
		}
		return filePath;
	}
	/**
	 * 获取默认分享URL
	 */
	public final static String getDefaultShareURL() {
		return URL.URL_PAGE_INDEX;
	}
	/**
	 * 书城默认封面地址
	 */
	public final static String getDefualtCoverStore() {
		return "http://img.example/i/l/jpg/200266/0000000.jpg";
	}
	/**
	 * 是否使用的默认语句
	 */
	public final static boolean isDefaultWebSpeaker(String speak){
		// An empty or null input returns false before the comparison. Otherwise the result matches
		// the marker from defaultWebSpeaker, ignoring case.
		return !StringUtil.isEmpty(speak) && "NONE".equalsIgnoreCase(speak);
	}
	

	
	
	
	/**
	 * 解析书评数据并分享
	 */
	public static void parseCommentShare(JSONObject content){
		String mBookName = content.optString("book_name", "");
		String mBookId = content.optString("book_id", "");
		String mAuthor = content.optString("author", "");
		String mImageURL = content.optString("book_pic_url", "");
		String mBookUrl = content.optString("book_url", "");
		
		String mShortDesc = content.optString("short_desc", "");
		String mLongDesc = content.optString("long_desc", "");
		String mContent = content.optString("content", "");
		String mRecommend = content.optString("recommend_lan", "");
		int mVoteNum = content.optInt("vote_num", 0);
		
		
        String mTitle="";
        // Text fallback order: the "content" field, then "long_desc", then the built-in
        // recommendation string. For example, content "" with long_desc "abc" gives "abc". Since
        // the result is never empty, the extra fallback inside shareBookCommentPic does not
        // trigger from this path.
        String mText = TextUtils.isEmpty(mContent)? (TextUtils.isEmpty(mLongDesc) ? APP
                .getString(R.string.share_recommend_default) : mLongDesc)
                : mContent;
        
                    JSONObject attractObj = content.optJSONObject("attract");
                    String mType = attractObj == null ? "" : attractObj.optString("type","");
                    String mPos = attractObj == null ? "" : attractObj.optString("pos","");
                    //文案
                    JSONObject contentObj = attractObj == null ? null : attractObj.optJSONObject("attr");
                    mTitle = contentObj == null ? "" : contentObj.optString("action","");

					final String iconName = mImageURL.hashCode()+"";
					String path = PATH.getCacheDir()+iconName;
					// Only the book fields and the chosen text are passed on. The title and the
					// attract values read above do not reach the share entry.
					shareBookCommentPic(mBookName, mBookId, mText,mAuthor,mBookUrl, mImageURL,mVoteNum);
	}
	public static final void parserOldShare(String json, JSONObject obj){
		// Nothing happens unless the method name is non-empty, obj is non-null and obj has a
		// "Data" object. The name is compared ignoring case.
		if ((!StringUtil.isEmpty(json)) && obj != null) {
			String title = "";
			JSONObject data = obj.optJSONObject("Data");
			if (data == null)
				return;
			try {
				MessageReq eq=null;
				if (json.equalsIgnoreCase("weiboshare")) {
				    String content = data.optString("content", "");
					String contenturl = data.optString("contenturl", "");
					String shareType = data.optString("sharetype", "");
					// The numeric share type is mapped to a label: "1" gives "sign", "2" gives
					// "dashi", and any other value, including missing, gives "".
					if(shareType.equals("1")){
						shareType="sign";
					}else if(shareType.equals("2")){
						shareType="dashi";
					}else{
						shareType="";
					}
					String mTitle="书城分享";//新浪微博应该发送给UI层的参数
					String Way = "bookshop";
					String pos = "activity";
					eq = new ImageEntry(mTitle, content,content, Way, pos, contenturl, "");
					//向新浪微博增加扩展访问，sharetype
					JSONObject object = new JSONObject();
					// The mapped label is attached as a JSON extra under "sub_type". It is added
					// as a string to the entry.
					object.put("sub_type", shareType);
					eq.add(object.toString());
					
				} else if (json.equalsIgnoreCase("weixinshare")) {
					// Integer.valueOf throws NumberFormatException when "bid" is empty or not
					// numeric. The catch below then logs it, and nothing is shared.
					int bid = Integer.valueOf(data.optString("bid", ""));
					String bname = data.optString("bookName", "");
					title = bname;
					String mAuthor = data.optString("bookAuthor", "");
					String mImageURL = data.optString("bookPicUrl", "");
					String mBookUrl = data.optString("bookUrl", "");
					
					String mTitle = title;
					String Content = title;
					String Way = "bookshop";
					String Pos = "book";
					
					LocalImageEntry entry  = new LocalImageEntry(mTitle, Content, title, Way, Pos, mBookUrl, mImageURL,"");
					entry.url = bname;
					entry.label = mAuthor;

					//增加扩展参数，bid
					JSONObject object = new JSONObject();
					// The extra JSON carries the numeric book id under the "id" key together with
					// a fixed version string. It is added as a string to the entry.
					object.put(ShareUtil.PSOT_BODY_ID, bid);
					object.put("version", "3.3_ed");
					entry.add(object.toString());
					eq = entry;
				}
				// Both branches share through ShareEnum.NONE with a BookShareStatus callback. The
				// target activity is read at this moment, not when parsing began.
				Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.NONE, eq, new BookShareStatus());
			} catch (Exception e) {
				LOG.e(e);
			}
		}
	}

	@Deprecated
	public static void parserNewShare(String json, JSONObject obj) {
	}

	/**
	 * 书籍分享，分享方式为书评大图
	 */
	public static void shareBookCommentPic(String mBookName, final String mBookId, 
			String mContent,final String mAuthor,final String mBookUrl, final String mImageURL,final int mVoteNum) {
		final Activity localActivity = APP.getCurrActivity();
	    // With no current activity, the method returns without building or sharing anything.
	    if(localActivity==null)
	        return;
		
		final String pos = getPosReading();
		String InforType = getTypeNote();
		
		
		// The icon path is the cache directory plus the hash code of the image URL, so the same
		// URL always maps to the same cache file.
		String path = PATH.getCacheDir() + mImageURL.hashCode();
		// An empty content falls back to the built-in recommendation string.
		String shareText = TextUtils.isEmpty(mContent)? APP.getResources().getString(
                R.string.share_recommend_default)
                : mContent;
		MessageReqNote entry = new MessageReqNote("", "", shareText, pos, InforType, "");
		// The entry is marked as a comment share with editing shown, and it carries the book
		// metadata used to draw the comment image.
		entry.mShareType = ShareType.SHARE_TYPE_COMMENT;
        entry.isHideEdit = false;
        entry.mBookName = mBookName;
        entry.mBookId = mBookId;
        entry.mAuthor = mAuthor;
        entry.mBookUrl = mBookUrl;
        entry.mImageURL = mImageURL;
        entry.mIconPath = path;
        entry.mVoteNum = mVoteNum;
        
        
        Share mShare = Share.getInstance();

        // Unlike parserOldShare, this goes through ShareEnum.NOTE with a plain ShareStatus
        // callback.
        mShare.onShare(localActivity, ShareEnum.NOTE, entry, new ShareStatus());
	}
	
	
	/**
	 * 向分享接收地址发起请求
	 * @param id
	 */
	public static void requestShareBook(String id){
		// The id is appended directly to the receive address, and appendURLParam then adds the
		// common request parameters.
		String url = URL.URL_SHARE_RECEIVE+id;
		url=URL.appendURLParam(url);
		CacheHttpClient httpClient=  new CacheHttpClient();
		httpClient.setOnHttpEventListener(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(com.torbedor.net.HttpChannel httpItem, int eventType,
					Object param) {
				
				// Only event type 5 is handled, and its param is cast to a String. Other event
				// types, including any failure events, are ignored.
				switch (eventType) {
				case 5:
					String json = (String) param;
					// A malformed response body is only logged. The parsed "code" value does not
					// affect any state.
					try {
						JSONObject json2 = new JSONObject(json);
						"0".equals(json2.optString("code"));
					} catch (JSONException e) {
						LOG.e(e);
					}
					break;
				}
			}
		});
		httpClient.get2(url);
	}
	
	/**
	 * 分享海报
	 * @param item
	 * @param shareText
	 */
	public static void showPosterDialog(MessageReq item,String shareText ) {
		// The poster dialog needs a current activity and is skipped without one. The keyword is
		// only taken when the item is an ImageEntry; otherwise null is passed.
		if (APP.getCurrActivity() != null) {
			PosterShareDialog dialog = new PosterShareDialog(APP.getCurrActivity());
			String keyword = null;
			if (item instanceof ImageEntry) {
				keyword = ((ImageEntry) item).keyword;
			}
			dialog.setPosterData(item.mPosterUrl, item.mTitle, keyword);
			dialog.show();
		}
		
		// The toast is shown independently of the dialog check, so it appears even when no dialog
		// opened.
		if(!TextUtils.isEmpty(shareText)){
			APP.showToast(shareText);
		}
	}
}
