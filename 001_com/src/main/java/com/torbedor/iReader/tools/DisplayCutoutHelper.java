package com.torbedor.iReader.tools;

import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DisplayCutoutHelper {
	private final static String CLASS_NAME     = "com.huawei.android.view.HwDisplayRegionEx";
	private final static String GET_REGION_METHOD     = "getDisplayRegion";
	private final static String GET_SAFE_INSETS_METHOD = "getSafeInsets";
	private final static String GET_BOUNDS_METHOD      = "getBounds";


	public enum AreaType {
		DISPLAY_AREA_TYPE_UNION,//并集
		DISPLAY_AREA_TYPE_ROUND_CORNER,//圆角
		DISPLAY_AREA_TYPE_SIDE,//侧边
		DISPLAY_AREA_TYPE_CUTOUT,//开孔
	}

	public enum Corner {
		LEFT_TOP,
		LEFT_RIGHT,
		RIGHT_BOTTOM,
		LEFT_BOTTOM

	}

	private Object                displayRegion;
	private Class                 regionClass;
	private Map<Integer, Rect>    safeInsetsCache   = new HashMap<>();
	private Map<Integer, List<Rect>> boundsCache       = new HashMap<>();

	private void loadSafeInsets(int type) {
		try {
			Method method = regionClass.getMethod(GET_SAFE_INSETS_METHOD, new Class[]{int.class});
			Rect   rect   = (Rect) method.invoke(displayRegion, type);
			safeInsetsCache.put(type, rect);

		} catch (Exception e) {
			LOG.e(e);
		}
	}

	private void loadBounds(int type) {
		try {
			Method    method = regionClass.getMethod(GET_BOUNDS_METHOD, new Class[]{int.class});
			List<Rect>list   = (List<Rect>) method.invoke(displayRegion, type);
			if (list != null && !list.isEmpty()) {
				boundsCache.put(type, list);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public Rect getSafeInsets(AreaType type) {
		if (type == null || safeInsetsCache == null || safeInsetsCache.isEmpty()) {
			return null;
		}
		int key = type.ordinal();
		if (!safeInsetsCache.containsKey(key)) {
			return null;
		}
		return safeInsetsCache.get(key);
	}


	public void setWindowInsets(WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= 20) {
			try {
				if (regionClass == null) {
					regionClass = Class.forName(CLASS_NAME);
				}
				Method method = regionClass.getMethod(GET_REGION_METHOD, new Class[]{WindowInsets.class});
				displayRegion = method.invoke(regionClass, insets);
			} catch (Exception e) {
				LOG.e(e);
			}
			if (regionClass == null) {
				return;
			}
			for (int i = 0; i <= 3; i++) {
				loadSafeInsets(i);
			}
			for (int i = 1; i <= 3; i++) {
				loadBounds(i);
			}

		}
	}

	public Rect getDisplayRect(AreaType type, Corner position) {
		if (type == null || position == null || boundsCache == null || boundsCache.isEmpty()) {
			return null;
		}
		int key = type.ordinal();
		if (!boundsCache.containsKey(key)) {
			return null;
		}
		List<Rect> list = boundsCache.get(key);
		if (list == null || list.isEmpty()) {
			return null;
		}
		int index = position.ordinal();
		if (list.size() <= index) {
			return null;
		}
		return list.get(index);
	}

	private DisplayCutoutHelper() {
	}

	public static DisplayCutoutHelper getInstance() {
		return SingletonHolder.getInstance();
	}

	public static class SingletonHolder {
		private static DisplayCutoutHelper instance = new DisplayCutoutHelper();

		private SingletonHolder() {
		}

		public static DisplayCutoutHelper getInstance() {
			return instance;
		}
	}


}
