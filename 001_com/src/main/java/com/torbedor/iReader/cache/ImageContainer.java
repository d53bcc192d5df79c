/*
 * Carries one image request's result: the bitmap (null while loading), the url, the base cache
 * key, the size-qualified task key and the listener. Containers built with a null listener, as
 * ImageLoader does for filled results, make cancelRequest return early.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

public class ImageContainer {
	private final String requestUrl;
    public final ImageListener mListener;
    public final String mCacheKey;
    public final String mTaskCacheKey;
    public Bitmap mBitmap;
    public boolean isCache;
    
    public ImageContainer(Bitmap bitmap, String requestUrl,
            String cacheKey,String taskCacheKey, boolean isCache, ImageListener listener) {
        this.mBitmap = bitmap;
        this.requestUrl = requestUrl;
        this.mListener = listener;
        this.mCacheKey = cacheKey;
        this.mTaskCacheKey = taskCacheKey;
        this.isCache = isCache;
    }
    
    /** 取消本次请求 **/
    public void cancelRequest() {
        if (mListener == null) {
            return;
        }
        VolleyLoader.getInstance().cancelImage(this);
    }
    
    public Bitmap getBitmap(){
    	return mBitmap;
    }

    public String getRequestUrl(){
        return requestUrl;
    }
    
    /** 获取本地图片文件存储路径 **/
    public String getDiskFilePath() {
        // The cache key is also the file path that ImageLoader writes the downloaded bitmap to.
        return mCacheKey;
    }
}
