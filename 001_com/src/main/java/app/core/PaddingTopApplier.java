package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * paddingTop from a theme dimension; the other paddings are kept.
 */
public class PaddingTopApplier extends ThemeApplier {

    @Override
    public boolean isMatched() {
        return true;
    }

    @Override
    public void apply(View view, boolean force) {
        if ("dimen".equals(typeName)) {
            int paddingTop = ThemeManager.getInstance().getDimensionPixelSize(resId);
            view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
        }
    }
}
