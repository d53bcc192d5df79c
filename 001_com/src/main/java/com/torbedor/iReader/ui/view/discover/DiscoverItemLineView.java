/*
 * Adds to ItemLineView a way to load its left icon from a URL through VolleyLoader. The view's tag
 * under R.id.bitmap_str_key records the key of the latest request. The response callback applies a
 * bitmap only when the bitmap is usable and its cache key still matches that tag.
 */
package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.read.edu.R;

public class DiscoverItemLineView extends ItemLineView {

	public DiscoverItemLineView(Context context) {
		super(context);
	}

	public DiscoverItemLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLeftIcon(String iconUrl) {
		if (TextUtils.isEmpty(iconUrl)) {
			// An empty or null URL changes nothing: the current icon and tag are kept.
			return;
		}
		final String key = FileDownloadConfig.getDownloadFullIconPathHashCode(iconUrl);
		// The tag is written before the request, so a late response for an earlier URL carries a
		// different key and is ignored.
		setTag(R.id.bitmap_str_key, key);
		ImageListener imageListener = new ImageListener() {
			// Load errors are ignored, and the current icon stays.
			public void onErrorResponse(ErrorVolley error) {
			}

			public void onResponse(ImageContainer response, boolean isInCache) {
				Bitmap bm = response.mBitmap;
				if (!com.torbedor.iReader.tools.BitmapUtil.isUnusable(bm)
						&& response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
					setIconDrawable(new BitmapDrawable(bm));
				}
			}
		};
		VolleyLoader.getInstance().get(iconUrl, key, imageListener);
	}

}
