/*
 * Theme applier that matches every view and, for a dimen resource, uses that resource's pixel size
 * as the view's bottom padding.
 */
package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class DimenThemeHandler extends ThemeApplier {
    @Override
    public boolean isMatched() {
        return true;
    }

    @Override
    public void apply(View view, boolean isNight) {
        // Other resource type names leave the view untouched; left, top and right padding keep
        // their current values.
        if ("dimen".equals(typeName)) {
            int paddingBottom = ThemeManager.getInstance().getDimensionPixelSize(resId);
            int paddingleft = view.getPaddingLeft();
            int paddingTop = view.getPaddingTop();
            int paddingRight = view.getPaddingRight();
            view.setPadding(paddingleft, paddingTop, paddingRight,
                    paddingBottom);
        }
    }
}
