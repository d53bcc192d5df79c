/*
 * Supplies bitmaps for page rendering: nine-patch book-side images drawn into given rectangles,
 * blank bitmaps of a requested size, and background bitmaps built from a file or a colour by
 * BitmapUtil. All methods are static and keep no state.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.RectF;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

public class BitmapMgr {

	public static final String suff = "/res/raw/";

	
	/**
	 * @note 获取书侧面
	 * */
	public static void drawBookSideToBitmap(Canvas recCanvas, RectF left,
			RectF right) {
		// The side image is fetched through VolleyLoader and wrapped as a NinePatch using its own
		// chunk, so draw stretches it to each rectangle's size.
		Bitmap bl = VolleyLoader.getInstance().get(APP.getAppContext(),
				R.drawable.left_side);
		NinePatch npbl = new NinePatch(bl, bl.getNinePatchChunk(), null);
		npbl.draw(recCanvas, left);
		

		Bitmap bm = VolleyLoader.getInstance().get(APP.getAppContext(),
				R.drawable.right_side);
		NinePatch npbm = new NinePatch(bm, bm.getNinePatchChunk(), null);
		npbm.draw(recCanvas, right);
		
	}
	
	/**
	 * @note 生成指定高宽的位图
	 * */
	public static Bitmap getBitmapWH(int width, int height,
			Bitmap.Config config) {
		Bitmap bm = null;
		try {
			// Any Throwable here, such as OutOfMemoryError, is caught. The image loader is asked
			// to free memory and a GC is requested, but there is no retry, so callers get null and
			// must check for it.
			bm = Bitmap.createBitmap(width, height, config);
		} catch (Throwable e) {
			if (null != VolleyLoader.getInstance().getImageLoader())
				VolleyLoader.getInstance().getImageLoader().onLowMemory();
			System.gc();
		}
		return bm;
	}

	public static Bitmap getBitmapWH_BgGL(int width, int height, String file,
			int stretchFlag, RectF argb_is_get_virtual_el_minangle_ret,
			RectF imgPaddingRect, RectF bgPadding) {
		return BitmapUtil.createBgBitmapFromFile(width, height, file, stretchFlag,
				argb_is_get_virtual_el_minangle_ret, imgPaddingRect, bgPadding);
	}
	
	public static Bitmap getBitmapWH_BgGL(int width, int height, int color,int stretchFlag,RectF argb_is_get_virtual_el_minangle_ret,RectF imgPaddingRect,RectF bgPadding) {
		return BitmapUtil.createBgBitmapFromColor(width, height,color,stretchFlag, argb_is_get_virtual_el_minangle_ret, imgPaddingRect, bgPadding);
		
	}
}
