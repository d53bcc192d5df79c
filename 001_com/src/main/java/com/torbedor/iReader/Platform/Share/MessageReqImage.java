/*
 * Extends the share request with an image address, a copy of it kept in mImageURLWeb and an extra
 * url, and turns that address into a bitmap.
 */
package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;

import app.core.StringUtil;

public class MessageReqImage extends MessageReq {

	public String mImageURL;  //分享的图片地址
	public String mImageURLWeb;
	public String mExtraUrl;

	public MessageReqImage(String title, String content, String summary, String pos, String msgType, String url) {
		this(title, content, summary, pos, msgType, url, "");
	}

	public MessageReqImage(String title, String content, String summary, String pos, String msgType, String url, String extraUrl) {
		super(title, content, summary, pos, msgType);
		mImageURL = url;
		mImageURLWeb = url;
		mExtraUrl = extraUrl;
	}

	/**
	 * Addresses starting with "http" are decoded from the network. Other addresses are looked up
	 * through VolleyLoader with 0 width and 0 height. An empty address or any exception gives
	 * null.
	 */
	public Bitmap getImage() {
		Bitmap b = null;
		try {
			if (StringUtil.isEmpty(mImageURL)) {
				return null;
			}
			if (mImageURL.startsWith("http")) {
				b = BitmapUtil.decodeFromUrl(mImageURL);
			} else {
				b = VolleyLoader.getInstance().get(mImageURL, 0, 0);
			}
		} catch (Exception e) {
		}
		return b;
	}

	public boolean hasImage() {
		return isLocal() || isNet();
	}

	public boolean isLocal() {
		return !StringUtil.isEmpty(mImageURL) && FILE.isExist(mImageURL);
	}

	public boolean isNet() {
		return !StringUtil.isEmpty(mImageURL) && (mImageURL.startsWith("http://") || mImageURL.startsWith("https://"));
	}
}
