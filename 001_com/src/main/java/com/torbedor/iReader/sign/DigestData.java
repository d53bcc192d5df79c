/*
 * Holds one bookshelf digest entry parsed from a server JSON response, with its picture, card
 * texts, audio address and display time window. The string parser checks the response's code and
 * body, hands field copying to the JSONObject parser, then drops entries whose end time has
 * already passed by server or phone time. isExpired and isDisplayAudio are small checks run on a
 * parsed entry.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class DigestData extends PlayTasker implements Serializable {
	/**
	 * Starts as an empty string, so an entry that was never parsed does not hold a null ID.
	 */
	public String mID = "";
	public String mName;
	public int mType;
	public String mDigest;
	public String mPic;
	public String mCardPic;
	public String mCardTitle;// 卡片标题
	public String mCardRecLag;// 卡片推荐语

	public String mAudioUrl;
	/**
	 * The three STATE_ constants below are the values this field takes; it starts as loaded.
	 */
	public int mState = STATE_LOAD_COMPLETE;
	public String mStartTime;
	public String mEndTime;
	public String mShowTime;
	public String mDesc;

	public static final int STATE_LOAD_COMPLETE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOAD_ERROR = 2;

	public boolean isDefault;
	public int mDefaultImgIndex = -1;

	public static DigestData parseBookDigest(String digestJsonStr) {
		if (TextUtils.isEmpty(digestJsonStr)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(digestJsonStr);
			int code = jsonObj.getInt("code");
			JSONObject objBody = jsonObj.optJSONObject("body");
			// Rejects a nonzero code, a missing body, or a body whose id is absent or JSON null. A
			// missing code key makes getInt throw, and the catch below turns that into a null
			// result.
			if (code != 0 || objBody == null || objBody.isNull("id")) {
				return null;
			}
			DigestData digestData = parseBookDigest(objBody);
			if (isExpired(digestData.mEndTime)) {
				return null;
			}
			return digestData;
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}


	/**
	 * An end time that Util.stringToDate cannot turn into a date counts as not expired, so the
	 * entry is kept. Otherwise an end strictly before the current time marks it expired.
	 */
	public static boolean isExpired(String end) {
		Date endDate = Util.stringToDate(end, "yyyy-MM-dd HH:mm:ss");
		if (endDate == null) {
			return false;
		}
		final long time = endDate.getTime();
		long curTime = Util.getServerTimeOrPhoneTime();
		if (time < curTime) return true;
		return false;
	}

	public boolean isDisplayAudio() {
		// Needs a non-empty audio address and a type other than 1.
		if (!TextUtils.isEmpty(mAudioUrl) && mType != 1) {
			return true;
		}
		return false;
	}

	public static DigestData parseBookDigest(JSONObject digestJsonObj) {
		DigestData digestData = new DigestData();
		digestData.mID = digestJsonObj.optString("id");
		digestData.mName = digestJsonObj.optString("name");
		digestData.mType = digestJsonObj.optInt("type");
		// The same audio address is stored twice, as mAudioUrl and as the mUrl field inherited
		// from PlayTasker.
		digestData.mAudioUrl = digestData.mUrl = digestJsonObj.optString("audioAddress");
		digestData.mDigest = digestJsonObj.optString("shelfRecLag");
		digestData.mPic = digestJsonObj.optString("pic");
		digestData.mCardPic = digestJsonObj.optString("cardPic");
		digestData.mCardTitle = digestJsonObj.optString("cardTitle");
		digestData.mCardRecLag = digestJsonObj.optString("cardRecLag");
		digestData.mStartTime = digestJsonObj.optString("startTime");
		digestData.mShowTime = digestJsonObj.optString("showTime");
		digestData.mDesc = digestJsonObj.optString("desc");
		digestData.mEndTime = digestJsonObj.optString("endTime");
		return digestData;
	}
}
