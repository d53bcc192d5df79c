/*
 * Holds the theme appliers for one weakly referenced view and applies them to it. Each apply
 * method runs only if the list is non-empty, the view is still reachable, and either force is set
 * or themeMask shares a bit with the current theme mode. Example: mask 0b011 applies in mode 0b010
 * but not in 0b100. The three methods differ in which appliers they run and the flag they pass.
 */
package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Theme items for one weakly held view. Nothing is applied unless forced, or unless themeMask
 * shares a bit with the current theme mode.
 */
public class ThemeSkinGroup {

	public List<ThemeApplier> items = new ArrayList<ThemeApplier>();
	public WeakReference<View> viewRef;
	/**
	 * 需要适配当前那个主题色更新
	 */
	public int themeMask;

	public void clearItems() {
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * True as soon as any non-null applier reports isMatched.
	 */
	public boolean hasActiveItem() {
		if (items != null) {
			for (ThemeApplier applier : items) {
				if (applier != null && applier.isMatched()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs only appliers that are not matched, always passing true.
	 */
	public void applyUnmatched(boolean force) {
		if (items != null && items.size() > 0) {
			if (force || (themeMask & ThemeManager.getInstance().getThemeMode()) != 0) {
				for (ThemeApplier applier : items) {
					if (applier != null && !applier.isMatched() && viewRef != null && viewRef.get() != null) {
						applier.apply(viewRef.get(), true);
					}
				}
			}
		}
	}

	/**
	 * Runs only matched appliers, always passing true.
	 */
	public void applyThemeDeferred(boolean force) {
		if (items != null && items.size() > 0) {
			if (force || (themeMask & ThemeManager.getInstance().getThemeMode()) != 0) {
				for (ThemeApplier applier : items) {
					if (applier != null && applier.isMatched() && viewRef != null && viewRef.get() != null) {
						applier.apply(viewRef.get(), true);
					}
				}
			}
		}
	}

	/**
	 * Runs every applier and passes force through as given.
	 */
	public void applyTheme(boolean force) {
		if (items != null && items.size() > 0) {
			if (force || (themeMask & ThemeManager.getInstance().getThemeMode()) != 0) {
				for (ThemeApplier applier : items) {
					if (viewRef != null && viewRef.get() != null) {
						applier.apply(viewRef.get(), force);
					}
				}
			}
		}
	}
}
