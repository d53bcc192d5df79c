/*
 * Holds the data for one share request: title, content, summary, message type, position, optional
 * poster and circle details, plus the share source and entry scene. getAttractMap turns the type,
 * position, source and extra attribute string into a sorted string map, together with the caller's
 * user name and open uid.
 */
package com.torbedor.iReader.Platform.Share;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import app.core.StringUtil;

public class MessageReq {
	public String mSummary;
	public String mTitle;
	public String mMsgType;
	public String mContent;
	public String mPosterUrl;  // 海报链接
	public boolean showErrorPoster = true;  // 获取不到海报时是否展示失败海报, 默认true
	public boolean isHideEdit = true;
	
	public ShareEnum mEnum;//分享来源

	public String mAttract;

	public ShareType mShareType; //分享入口场景
	public String mSpeaker;

	public String mPos;
	
	public String mCircleInfo; // 圈子分享

	public MessageReq(String title, String content, String summary, String pos, String msgType) {
		mPos = pos;
		mMsgType = msgType;
		mContent = content;
		mSummary = summary;
		mTitle = title;
		isHideEdit = true;
	}
	
	public void add(String str){
		mAttract = str;
	}
	/**
	 * An empty type or pos becomes "". A null mEnum becomes "null" through String.valueOf, and an
	 * empty mAttract becomes "{}". The TreeMap keeps the keys sorted as attr, open_uid, pos, type,
	 * user_name, way. Any exception is swallowed and the map built up to that point is returned.
	 */
	public Map<String, String> getAttractMap(String userName,String openUid) {
		Map<String, String> datas = new TreeMap<String, String>();
		try {
			datas.put("user_name", userName);
			datas.put("open_uid", openUid);
			String type = this.mMsgType;
			String pos = this.mPos;
			datas.put("type", StringUtil.isEmpty( type)? "" :type);
			datas.put("pos", StringUtil.isEmpty((pos))? "" :pos);
			datas.put("way", String.valueOf(this.mEnum).toLowerCase());

			datas.put("attr", StringUtil.isEmpty(mAttract) ? (new JSONObject()).toString() : mAttract);
		} catch (Exception e) {
		}
		return datas;
	}

	public void setPosterUrl(String url) {
		mPosterUrl = url;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}
}
