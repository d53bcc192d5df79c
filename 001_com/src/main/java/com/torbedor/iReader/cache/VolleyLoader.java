/*
 * A lazily created singleton that owns the ImageLoader and its LRU memory cache and offers get
 * overloads for resource ids, local paths and async url requests. The constructor calls init with
 * the app cache dir, and init takes effect only once. Resource bitmaps are keyed by id plus the
 * skin name that switchSkinName sets. The View overloads keep each request container in a view
 * tag. They reuse it when its bitmap is loaded at the same size key, and otherwise cancel it and
 * start a new request.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import app.core.BitmapLruCache;
import app.core.MemoryCacheSizer;
import app.core.MemoryTrimCallbacks;

/**
 * 网络图片加载， 内存缓存
 **/
public class VolleyLoader {

	/**
	 * Declared volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile VolleyLoader instance;
	private ImageLoader imageLoader;
	private String cacheDir;

	private String skinName;

	/** 内存缓存 */
	public static final String CACHE_LRU = "lru";
	public static final String CACHE_SOFT = "soft";
	public static final String SUFFIX = "/assets/";

	public static final String SUFFIX_RAW = "/res/raw/";

	private VolleyLoader() {
		this.init(PATH.getCacheDir(), CACHE_LRU);
	}

	public static VolleyLoader getInstance() {
		if (instance == null) {
			synchronized (VolleyLoader.class) {
				if (instance == null) {
					instance = new VolleyLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Joins the hash, width and height with no separator, so a hash of 123 with 10 and 20 gives
	 * "1231020". An empty url gives "".
	 */
	private String makeKey(String url, int width, int height) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		return String.valueOf(url.hashCode()) + width + height;
	}

	public void addCache(String key, Bitmap bitmap) {
		if (CacheUtils.isEmpty(key))
			return;
		if (imageLoader != null) {
			imageLoader.cacheBitmap(key, bitmap);
		}
	}

	public Bitmap get(Context context, int resourceId) {
		if (resourceId == 0 || imageLoader == null) {
			return null;
		}
		// An empty skin name means no skin. Otherwise the key is id plus skin, so 2131165184 with
		// "dark" gives "2131165184dark".
		String currSkin = getCurrSkinName();
		if (CacheUtils.isEmpty(currSkin))
			return imageLoader.loadBitmapById(context, resourceId);
		else {
			return imageLoader.loadBitmapByKey(context, resourceId, resourceId
					+ currSkin);
		}
	}

	public Bitmap get(Context context, int resourceId, String name) {
		if (imageLoader == null)
			return null;
		if (resourceId == 0)
			return null;
		if (CacheUtils.isEmpty(name)) {
			return imageLoader.loadBitmapById(context, resourceId);
		} else {
			// Same key scheme as the skin case, but with a caller-chosen suffix.
			return imageLoader.loadBitmapByKey(context, resourceId, resourceId
					+ name);
		}
	}

	/**
	 * 从本地获取bitmap
	 * 
	 * @param imageFile
	 *            本地文件路径
	 */
	public Bitmap get(String imageFile, int maxAllowW, int maxAllowH) {
		if (CacheUtils.isEmpty(imageFile))
			return null;
		if (imageLoader == null)
			return null;
		return imageLoader
				.loadFileBitmap(imageFile, maxAllowW, maxAllowH);
	}

	public Bitmap get(Context context, String imagePath) {
		if (CacheUtils.isEmpty(imagePath))
			return null;
		if (imageLoader == null)
			return null;

		return imageLoader.loadBitmapFromPath(context, imagePath);
	}

	public Bitmap get(Context context, String imagePath, int width, int height) {
		if (CacheUtils.isEmpty(imagePath))
			return null;
		if (imageLoader == null)
			return null;
		return imageLoader
				.loadScaledBitmap(context, imagePath, width, height);
	}

	public ImageContainer get(View child, final String requestURL,
			String imageName, ImageListener listener) {
		return get(child, requestURL, imageName, listener, 0, 0);
	}

	/**
	 * 异步加载图片，结果缓存在 View 的 tag 中
	 */
	@SuppressWarnings("null")
	public ImageContainer get(View child, final String requestURL,
			String imageName, ImageListener listener, int maxAllowW,
			int maxAllowH) {
		if (imageLoader == null) {
			return null;
		}
		if (CacheUtils.isEmpty(imageName))
			return null;
		ImageContainer container = null;
		// Matches the task key requestImageFull builds from imageName, so a tagged container is
		// reused only at the same size limits.
		String cacheKey = CacheUtils.buildKey(imageName, maxAllowW, maxAllowH);
		int id = child.getId();
		// Views without a positive id, such as View.NO_ID, get no tag and fall back to the url
		// overload.
		if (id > 0) {
				container = (ImageContainer) child.getTag(id);
				if (container != null && !CacheUtils.isInvalidBitmap(container.mBitmap)) {
					//不为空还回缓存
					if (cacheKey.equals(container.mTaskCacheKey)) {
						// Reuse reports isImmediate true, while a fresh memory hit inside
						// ImageLoader reports false.
						listener.onResponse(container, true);
						return container;
					}

				}
				if (container != null) {
					// The view's previous request is cancelled before a new container replaces the
					// tag.
					container.cancelRequest();
					container = null;
				}

				container = imageLoader.requestImageSized(requestURL, imageName, listener, maxAllowW,
	                     maxAllowH);
				child.setTag(id, container);
				return container;
		} else {
			container = get(requestURL, imageName, listener, maxAllowW, maxAllowH);
		}
		return container;

	}

	/**
	 * 异步加载图片，index 用于区分同一 View 上的多个 tag
	 */
	@SuppressWarnings("null")
	public ImageContainer get(View child, final String requestURL,
                              String imageName, ImageListener listener, int maxAllowW,
                              int maxAllowH,int index) {
		if (imageLoader == null) {
			return null;
		}
		if (CacheUtils.isEmpty(imageName))
			return null;

		String cacheKey = CacheUtils.buildKey(imageName, maxAllowW, maxAllowH);
		int id = child.getId();
		if (id > 0) {
			// Gives each image on one view its own tag: id 5 with index 2 uses tag 15, and index 0
			// uses the view id itself.
			int tagId = id *(index + 1) ;
			ImageContainer container = (ImageContainer) child.getTag(tagId);
			if (container != null && !CacheUtils.isInvalidBitmap(container.mBitmap)) {
				//不为空还回缓存
				if (cacheKey.equals(container.mTaskCacheKey)) {
					listener.onResponse(container, true);
					return container;
				}

			}
			if (container != null) {
				container.cancelRequest();
				container = null;
			}
			// containLocal is true here, so a file already saved at imageName is decoded instead
			// of downloaded.
			container = imageLoader.requestImageFull(requestURL,imageName,true,listener,maxAllowW,
					maxAllowH,Bitmap.Config.RGB_565);
			child.setTag(tagId, container);
			return container;
		} else {
			return get(requestURL, imageName, listener, maxAllowW, maxAllowH);
		}

	}

	@Deprecated
	public ImageContainer get(final String requestURL, String imageName,
			ImageListener listener) {
		return get(requestURL, imageName, listener, 0, 0);
	}

	public ImageContainer get(final String requestURL, String imageName,
			ImageListener listener, Bitmap.Config config) {
		return this.get(requestURL, imageName, listener, 0, 0, config);
	}

	public ImageContainer get(final String requestURL, String imageName,
			ImageListener listener, int maxAllowW, int maxAllowH) {
		return get(requestURL, imageName, listener, maxAllowW, maxAllowH, Bitmap.Config.RGB_565);
	}

	public ImageContainer get(String requestURL, String imageName, ImageListener listener, int maxAllowW, int maxAllowH, Bitmap.Config config) {
		if (imageLoader == null) {
			return null;
		}
		// Without an imageName, both the memory key and the disk path become cacheDir plus makeKey
		// of the url.
		String cacheKey = CacheUtils.isEmpty(imageName) ? cacheDir
				+ makeKey(requestURL, maxAllowW, maxAllowH) : imageName;
		return imageLoader.requestImageConfig(requestURL, cacheKey, listener, maxAllowW, maxAllowH,config);

	}

	public ImageLoader getImageLoader(){
		return imageLoader;
	}

	public void onAppExit() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return;
		}
		// Only a MemoryTrimCallbacks loader was registered in init, so only that one is
		// unregistered.
		if (imageLoader != null && imageLoader instanceof MemoryTrimCallbacks) {
			APP.getAppContext().unregisterComponentCallbacks(imageLoader);
		}
	}

	public boolean isCached(String requestURL) {
		if (CacheUtils.isEmpty(requestURL))
			return false;
		return imageLoader.isDiskCached(requestURL);
	}

	public void cancelImage(ImageContainer imgcontainer) {
	}

	public final void init(String directory, String memoryCacheType) {
		// Later calls return early, so the first directory and cache type stay in effect.
		if (imageLoader != null)
			return;
		cacheDir = directory;
		BitmapLruCache memoryCache = null;
		// "lru" in any letter case builds a BitmapLruCache sized by MemoryCacheSizer. Any other
		// type leaves the cache null.
		if (memoryCacheType != null && memoryCacheType.equalsIgnoreCase("lru")){
			MemoryCacheSizer calculator = new MemoryCacheSizer.Builder(APP.getAppContext()).build();
			memoryCache = new BitmapLruCache(calculator.getMemoryCacheSize());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// From API 14 the loader is a MemoryTrimCallbacks registered for component callbacks,
			// so onLowMemory reaches it.
			imageLoader = new MemoryTrimCallbacks(memoryCache);
			APP.getAppContext().registerComponentCallbacks(imageLoader);
		} else {
			imageLoader = new ImageLoader(memoryCache);
		}
	}

	public void pauseLoadBitmap() {

	}

	public void resumeLoadBitmap() {
	}

	/**
	 * 切换皮肤名称
	 **/
	public synchronized void switchSkinName(String skinName) {
		this.skinName = skinName;
	}

	public synchronized String getCurrSkinName() {
		// Null is reported as "", which the get overloads treat as no skin.
		return skinName == null ? "" : skinName;
	}

	public Bitmap getCachedBitmap(String key, int maxAllowW, int maxAllowH) {
		if (imageLoader == null){
			return null;
		}
		// Looks up key + "WxH", so "cover" at 120 by 160 gives "cover120x160".
		return imageLoader.getMemoryBitmapSized(key, maxAllowW, maxAllowH);
	}

	public Bitmap getCachedBitmap(String key) {
		// Finds the entry stored with no size limit, that is, key + "0x0".
		return imageLoader.getMemoryBitmap(key);
	}

}
