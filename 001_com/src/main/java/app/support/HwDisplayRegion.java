/*
 * Reads display-region data, meaning safe insets and corner, side and cutout bounds, from a vendor
 * class through reflection and caches it in two maps keyed by area-type ordinal. initFromInsets
 * must run first: it resolves the class, gets the region object for the given WindowInsets and
 * fills both maps. getAreaRect and getRegionRect only read those caches and return null for
 * anything not loaded. One shared instance is reached through getInstance.
 */
package app.support;

import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HwDisplayRegion {
    public static final String CLASS_HW_DISPLAY_REGION_EX = "com.huawei.android.view.HwDisplayRegionEx";
    public static final String METHOD_GET_DISPLAY_REGION = "getDisplayRegion";
    public static final String METHOD_GET_BOUNDS = "getBounds";
    public static final String METHOD_GET_SAFE_INSETS  ="getSafeInsets";

    /**
     * Lookups and loads use ordinal(), so reordering these constants changes which cached entry
     * each type reads.
     */
    public enum DisplayAreaType {
        DISPLAY_AREA_TYPE_UNION, // 获取全部显示区域区别于安全区域，该区域包含圆角区域和侧面区域
        DISPLAY_AREA_TYPE_ROUND_CORNER, // 圆角区域
        DISPLAY_AREA_TYPE_SIDE, // 侧面区域
        DISPLAY_AREA_TYPE_CUTOUT // 挖孔或刘海区域
    }

    /**
     * getRegionRect uses the ordinal as an index into a bounds list, so this order selects the
     * list position.
     */
    public enum RectPosition {
        LEFT_TOP,      // 左上角
        LEFT_RIGHT,    // 右上角
        RIGHT_BOTTOM,  // 右下角
        LEFT_BOTTOM    // 左下角
    }

    public Class hwClass;
    public Object displayRegion;
    public Map<Integer, Rect> safeInsetsMap = new HashMap<>();
    public Map<Integer, List<Rect>> boundsMap = new HashMap<>();

    /**
     * Null or empty results are skipped and leave no key, so getRegionRect returns null for that
     * type.
     */
    private void loadBounds(int type) {
        try {
            Method getMethod = hwClass.getMethod(METHOD_GET_BOUNDS,
                    new Class[] { int.class });
            List<Rect> value = (List<Rect>) (getMethod.invoke(displayRegion, new Object[]{type}));
            if (value == null || value.isEmpty()) return;
            boundsMap.put(type, value);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void loadSafeInsets(int type) {
        try {
            Method getMethod = hwClass.getMethod(METHOD_GET_SAFE_INSETS,
                    new Class[] { int.class });
            // Unlike loadBounds, this stores the result even when it is null.
            Rect value = (Rect) (getMethod.invoke(displayRegion, new Object[]{type}));
            safeInsetsMap.put(type, value);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public HwDisplayRegion() {
    }

    /**
     * The shared instance is created when this holder class is first initialized.
     */
    public static class InstanceHolder {
        public static HwDisplayRegion INSTANCE = new HwDisplayRegion();
        public static HwDisplayRegion getInstance() {
            return INSTANCE;
        }
    }

    public static HwDisplayRegion getInstance() {
        return HwDisplayRegion.InstanceHolder.getInstance();
    }


    public Rect getRegionRect(DisplayAreaType type, RectPosition position) {
        if (type == null || position == null) return null;
        if (boundsMap == null || boundsMap.isEmpty()) return null;
        int typeKey = type.ordinal();
        if (!boundsMap.containsKey(typeKey)) {
            return null;
        }
        List<Rect> rects = boundsMap.get(typeKey);
        if (rects == null || rects.isEmpty()) return null;

        int positionKey = position.ordinal();
        // A list with no more than positionKey entries gives null, e.g. RIGHT_BOTTOM (ordinal 2)
        // needs at least three rects.
        if (rects.size() <= positionKey) return null;
        return rects.get(positionKey);
    }

    public Rect getAreaRect(DisplayAreaType type) {
        if (type == null) return null;
        if (safeInsetsMap == null || safeInsetsMap.isEmpty()) return null;

        int typeKey = type.ordinal();
        if (!safeInsetsMap.containsKey(typeKey)) {
            return null;
        }
        return safeInsetsMap.get(typeKey);
    }

    // 通过反射读取华为设备的显示区域信息
    public void initFromInsets(WindowInsets insets) {
        // Below API 20 nothing is loaded, since WindowInsets only exists from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        try {
            if (hwClass == null) {
                hwClass = Class.forName(CLASS_HW_DISPLAY_REGION_EX);
            }

            Method getMethod = hwClass.getMethod(METHOD_GET_DISPLAY_REGION,
                    new Class[] { WindowInsets.class });
            displayRegion = getMethod.invoke(hwClass, new Object[]{insets});
        } catch (Exception e) {
            LOG.e(e);
        }

        // Only a failed class lookup stops here; if just the region call failed, the loops still
        // run with whatever displayRegion holds.
        if (hwClass == null) return;

        // Safe insets are loaded for types 0 to 3. The maps are never cleared, so on a repeated
        // call a type whose bounds come back empty keeps its earlier list.
        for (int i = 0; i<= 3; i++) {
            loadSafeInsets(i);
        }

        // Bounds are loaded only for types 1 to 3, so DISPLAY_AREA_TYPE_UNION never has bounds and
        // getRegionRect returns null for it.
        for (int i = 1; i<=3; i++) {
            loadBounds(i);
        }
    }
}
