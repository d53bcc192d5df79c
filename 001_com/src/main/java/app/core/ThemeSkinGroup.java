package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Theme appliers for one weakly held view. Nothing is applied unless forced, or unless themeMask
 * shares a bit with the current theme mode.
 */
public class ThemeSkinGroup {

	public List<ThemeApplier> appliers = new ArrayList<ThemeApplier>();
	public WeakReference<View> viewRef;
	/**
	 * 需要适配当前那个主题色更新
	 */
	public int themeMask;

	public void clearItems() {
		if (appliers != null) {
			appliers.clear();
		}
	}

	public boolean hasActiveItem() {
		if (appliers != null) {
			for (ThemeApplier applier : appliers) {
				if (applier != null && applier.isMatched()) {
					return true;
				}
			}
		}
		return false;
	}

	public void applyUnmatched(boolean force) {
		if (appliers != null && appliers.size() > 0) {
			// e.g. themeMask 0b011 with mode 0b010 applies, while mode 0b100 skips.
			if (force || (themeMask & ThemeManager.getInstance().getThemeMode()) != 0) {
				for (ThemeApplier applier : appliers) {
					// Once the view has been collected, nothing is applied.
					if (applier != null && !applier.isMatched() && viewRef != null && viewRef.get() != null) {
						applier.apply(viewRef.get(), true);
					}
				}
			}
		}
	}

	public void applyMatched(boolean force) {
		if (appliers != null && appliers.size() > 0) {
			if (force || (themeMask & ThemeManager.getInstance().getThemeMode()) != 0) {
				for (ThemeApplier applier : appliers) {
					if (applier != null && applier.isMatched() && viewRef != null && viewRef.get() != null) {
						applier.apply(viewRef.get(), true);
					}
				}
			}
		}
	}

	public void applyAll(boolean force) {
		if (appliers != null && appliers.size() > 0) {
			if (force || (themeMask & ThemeManager.getInstance().getThemeMode()) != 0) {
				for (ThemeApplier applier : appliers) {
					if (viewRef != null && viewRef.get() != null) {
						// Unlike the other two methods, this passes force through to apply instead
						// of always passing true.
						applier.apply(viewRef.get(), force);
					}
				}
			}
		}
	}
}
