/*
 * Reads an integer from ThemeManager by resId when typeName is "integer" and sets it as the view's
 * visibility. Values other than the three visibility constants leave the view as it was.
 */
package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * 主题可见性属性
 * 仅支持integer资源的设置，且仅限visibility可识别的值：可见、不可见和隐藏
 */
public class ThemeVisibilityAttribute extends ThemeApplier {
	@Override
	public void apply(View view, boolean isNightMode) {
		if ("integer".equals(typeName)) {
			int visibility = ThemeManager.getInstance().getInteger(resId);
			if (visibility == View.VISIBLE ||
					visibility == View.INVISIBLE ||
					visibility == View.GONE) {
				view.setVisibility(visibility);
			}
		}
	}
}
